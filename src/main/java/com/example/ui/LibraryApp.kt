package com.example.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * The app's content: a black-and-white theme, the layout direction of the chosen language, and
 * the screen of the current route.
 */
@Composable
fun LibraryApp(viewModel: LibraryViewModel) {
    val isDark by viewModel.isDarkTheme.collectAsState()
    val isPersian by viewModel.isPersian.collectAsState()
    val route by viewModel.currentRoute.collectAsState()
    val ink = if (isDark) Color.White else Color.Black
    val paper = if (isDark) Color.Black else Color.White
    val colors = (if (isDark) darkColorScheme() else lightColorScheme()).copy(
        primary = ink, onPrimary = paper, secondary = ink, onSecondary = paper,
        background = paper, onBackground = ink, surface = paper, onSurface = ink,
        surfaceVariant = paper, onSurfaceVariant = ink, primaryContainer = ink, onPrimaryContainer = paper
    )
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(LocalLayoutDirection provides if (isPersian) LayoutDirection.Rtl else LayoutDirection.Ltr) {
            Surface(Modifier.fillMaxSize()) {
                BackHandler(enabled = route != Route.Library) { viewModel.goBack() }
                when (val current = route) {
                    Route.Library -> LibraryScreen(viewModel, isPersian)
                    is Route.Reader -> ReaderScreen(viewModel, isPersian)
                    is Route.EditBook -> EditBookScreen(viewModel, current.bookId, isPersian)
                }
            }
        }
    }
}
