/*
 * Handles taps on the zoomable content: a double tap switches between unzoomed and 2.2x zoom, and
 * a single tap calls toggleFullScreen only while full screen is active.
 */
package com.example.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.tapGestures(
    gestureScale: MutableState<Float>,
    gestureOffsetX: MutableState<Float>,
    gestureOffsetY: MutableState<Float>,
    viewModel: LibraryViewModel,
    isFullScreen: State<Boolean>
) {
    detectTapGestures(
        onDoubleTap = {
            if (gestureScale.value > 1.05f) {
                // This uses the same 1.05 threshold as the pinch gesture, and it resets the scale
                // and both offsets together.
                gestureScale.value = 1f
                gestureOffsetX.value = 0f
                gestureOffsetY.value = 0f
            } else {
                gestureScale.value = 2.2f
            }
        },
        onTap = {
            if (isFullScreen.value) {
                viewModel.toggleFullScreen()
            }
        }
    )
}
