package com.example.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ReaderScreen(viewModel: LibraryViewModel, isPersian: Boolean) {
    fun t(key: String) = Locales.get(key, isPersian)
    val book by viewModel.activeBook.collectAsState()
    val total by viewModel.activeBookPagesTotal.collectAsState()
    val currentPage = viewModel.currentPage.collectAsState()
    val zoomLevel by viewModel.zoomLevel.collectAsState()
    val isFullScreen = viewModel.isFullScreenReader.collectAsState()
    val query by viewModel.localSearchQuery.collectAsState()
    val matches by viewModel.localSearchResults.collectAsState()
    val matchIndex by viewModel.currentMatchIndex.collectAsState()
    val isSearching by viewModel.isLocalSearching.collectAsState()
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }

    LaunchedEffect(scale.value) { viewModel.setZoom(scale.value) }
    LaunchedEffect(zoomLevel) {
        if (zoomLevel == 1f) {
            scale.value = 1f
            offsetX.value = 0f
            offsetY.value = 0f
        }
    }

    Column(Modifier.fillMaxSize()) {
        if (!isFullScreen.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = viewModel::goBack, Modifier.testTag("back")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                }
                Text(book?.title ?: "", Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(t("page_of").format(currentPage.value + 1, total))
                IconButton(onClick = viewModel::toggleFullScreen, Modifier.testTag("full_screen")) {
                    Icon(Icons.Filled.Menu, null)
                }
            }
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = viewModel::setLocalSearchQuery,
                    placeholder = { Text(t("find_text")) },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                if (isSearching) CircularProgressIndicator(Modifier.size(24.dp))
                if (matches.isNotEmpty() && matchIndex >= 0) {
                    Text("${matchIndex + 1} / ${matches.size}", Modifier.padding(horizontal = 8.dp))
                } else if (query.trim().length >= 2 && !isSearching) {
                    Text(t("no_matches"), Modifier.padding(horizontal = 8.dp))
                }
                IconButton(onClick = viewModel::navigateToPrevMatch, Modifier.testTag("previous_match")) {
                    Icon(Icons.Filled.KeyboardArrowUp, null)
                }
                IconButton(onClick = viewModel::navigateToNextMatch, Modifier.testTag("next_match")) {
                    Icon(Icons.Filled.KeyboardArrowDown, null)
                }
            }
        }
        val current = book ?: return@Column
        key(current.id) {
            val pagerState = rememberPagerState(initialPage = currentPage.value) { total }
            LaunchedEffect(pagerState.currentPage) { pageSync(pagerState, viewModel, currentPage) }
            LaunchedEffect(currentPage.value) { scrollToCurrentPage(pagerState, currentPage) }
            HorizontalPager(pagerState, Modifier.fillMaxWidth().weight(1f).testTag("pager")) { index ->
                Box(
                    Modifier.fillMaxSize()
                        .pointerInput(Unit) { pinchZoomInput(scale, offsetX, offsetY) }
                        .pointerInput(Unit) { tapGestures(scale, offsetX, offsetY, viewModel, isFullScreen) }
                        .graphicsLayer(
                            scaleX = scale.value, scaleY = scale.value,
                            translationX = offsetX.value, translationY = offsetY.value
                        )
                ) {
                    val bitmap by produceState<Bitmap?>(null, current.pdfFilePath, index) {
                        value = withContext(Dispatchers.IO) { renderPage(current.pdfFilePath, index) }
                    }
                    bitmap?.let {
                        Image(it.asImageBitmap(), t("page_of").format(index + 1, total), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    }
                }
            }
        }
    }
}

/** Draws one page of the PDF on a white bitmap, or gives null when the file can't be rendered. */
private fun renderPage(path: String, index: Int): Bitmap? = try {
    ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
        val renderer = PdfRenderer(pfd)
        val page = renderer.openPage(index)
        val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        page.close()
        renderer.close()
        bitmap
    }
} catch (e: Exception) {
    Log.e("ReaderScreen", "Failed to render page $index", e)
    null
}
