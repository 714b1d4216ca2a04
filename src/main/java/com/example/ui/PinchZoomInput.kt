/*
 * Restarts pinchZoomGesture for each new gesture, so scale and offsets carry over between touches
 * while tracking begins afresh on every new press.
 */
package com.example.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun PointerInputScope.pinchZoomInput(
    gestureScale: MutableState<Float>,
    gestureOffsetX: MutableState<Float>,
    gestureOffsetY: MutableState<Float>,
) {
    awaitEachGesture {
        pinchZoomGesture(gestureScale, gestureOffsetX, gestureOffsetY)
    }
}
