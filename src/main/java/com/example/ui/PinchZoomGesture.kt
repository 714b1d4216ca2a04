/*
 * Tracks one pointer gesture and updates the shared scale and offset states on each event until
 * every pointer has lifted. With two or more pointers it applies pinch zoom, clamped to 1 to 4,
 * together with pan. With one pointer it pans only while zoomed past 1.05, and otherwise leaves
 * the events unconsumed.
 */
package com.example.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.pinchZoomGesture(
    gestureScale: MutableState<Float>,
    gestureOffsetX: MutableState<Float>,
    gestureOffsetY: MutableState<Float>
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {

        val event = awaitPointerEvent()
        // The gesture ends once no pointer is pressed any more
        val released = event.changes.none { it.pressed }

        if (event.changes.size > 1) {

            event.changes.forEach { it.consume() }

            val zoom = event.calculateZoom()
            val pan = event.calculatePan()

            // The scale is multiplied by this event's zoom factor; for example, 3.5 times 1.5
            // gives 5.25, which is clamped to 4.
            gestureScale.value = (gestureScale.value * zoom).coerceIn(1f, 4f)
            if (gestureScale.value > 1.05f) {
                // The pan bounds grow with the scale: at scale 2 the offset stays within ±300
                // horizontally and ±500 vertically.
                val maxX = (gestureScale.value - 1) * 300f
                val maxY = (gestureScale.value - 1) * 500f
                gestureOffsetX.value = (gestureOffsetX.value + pan.x).coerceIn(-maxX, maxX)
                gestureOffsetY.value = (gestureOffsetY.value + pan.y).coerceIn(-maxY, maxY)
            } else {
                // At or near scale 1 the content is re-centred, so offsets do not linger after
                // zooming out.
                gestureOffsetX.value = 0f
                gestureOffsetY.value = 0f
            }
        } else if (gestureScale.value > 1.05f) {

            // Consuming the one-finger drag while zoomed stops other pointer handlers from also
            // acting on it.
            event.changes.forEach { it.consume() }

            val pan = event.calculatePan()
            val maxX = (gestureScale.value - 1) * 300f
            val maxY = (gestureScale.value - 1) * 500f
            gestureOffsetX.value = (gestureOffsetX.value + pan.x).coerceIn(-maxX, maxX)
            gestureOffsetY.value = (gestureOffsetY.value + pan.y).coerceIn(-maxY, maxY)
        }
    } while (!released)
}
