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
            if (readScale(gestureScale) > 1.05f) {
                writeScale(gestureScale, 1f)
                writeOffsetX(gestureOffsetX, 0f)
                writeOffsetY(gestureOffsetY, 0f)
            } else {
                writeScale(gestureScale, 2.2f)
            }
        },
        onTap = {
            if (isFullScreen.readFullScreen()) {
                viewModel.toggleFullScreen()
            }
        }
    )
}
