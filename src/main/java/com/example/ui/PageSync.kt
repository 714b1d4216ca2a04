/*
 * Pushes the pager's visible page into the view model, calling selectPage only when it differs
 * from the page already held in state.
 */
package com.example.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

@OptIn(ExperimentalFoundationApi::class)
suspend fun pageSync(pagerState: PagerState, viewModel: LibraryViewModel, currentPage: State<Int>) {
    if (pagerState.currentPage != currentPage.value) {
        viewModel.selectPage(pagerState.currentPage)
    }
}
