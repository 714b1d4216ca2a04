/*
 * Moves the pager to the page held in state without animation, and only when the two disagree.
 */
package com.example.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

@OptIn(ExperimentalFoundationApi::class)
suspend fun scrollToCurrentPage(pagerState: PagerState, currentPage: State<Int>) {
    if (pagerState.currentPage != currentPage.value) {
        pagerState.scrollToPage(currentPage.value)
    }
}
