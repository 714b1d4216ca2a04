package com.example.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Reads and writes of the reader's gesture state, shared by the gesture helpers.
internal fun readScale(scale: MutableState<Float>): Float = scale.value

internal fun writeScale(scale: MutableState<Float>, value: Float) {
    scale.value = value
}

internal fun writeOffsetX(offsetX: MutableState<Float>, value: Float) {
    offsetX.value = value
}

internal fun writeOffsetY(offsetY: MutableState<Float>, value: Float) {
    offsetY.value = value
}

internal fun readCurrentPage(currentPage: State<Int>): Int = currentPage.value

internal fun State<Boolean>.readFullScreen(): Boolean = value
