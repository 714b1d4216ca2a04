/*
 * Opens the three-page sample book in the reader and checks several behaviours: restoring the
 * saved page and saving it after a swipe, in-book search stepping with wrap-around, full-screen
 * mode, double-tap zoom and back navigation. State is read from both the screen and the view model
 * or database.
 */
package com.example.ui

import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.AppTest
import com.example.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReaderScreenTest : AppTest() {
    /**
     * The sample has three pages, so every label is formatted against a total of 3.
     */
    private fun page(number: Int) = t("page_of").format(number, 3)

    private fun openSample() {
        startLibrary()
        rule.onNodeWithText(sample).performClick()
        // Stored pages are zero-based and labels one-based, hence the +1.
        waitForText(page(books().single().lastReadPage + 1))
        rule.waitForIdle()
    }

    @Test
    fun opensAtTheSavedPageAndASwipeSavesTheNewPage() {
        startLibrary()
        // Writes the saved page straight to the database; the library then shows it as page 2.
        runBlocking { AppDatabase.getDatabase(app).bookDao().updateBook(books().single().copy(lastReadPage = 1)) }
        waitForText(t("last_read").format(2))
        openSample()
        rule.onNodeWithText(page(2)).assertExists()
        // Right to left: the next page lies to the left, brought in by a swipe to the right.
        rule.onNodeWithTag("pager").performTouchInput { swipeRight() }
        waitForText(page(3))
        // Page 3 on screen is stored as index 2.
        rule.waitUntil(5_000) { books().single().lastReadPage == 2 }
    }

    @Test
    fun inBookSearchStepsThroughMatchesAndWrapsRound() {
        openSample()
        rule.onNode(hasSetTextAction()).performTextInput("monochrome")
        // The word appears twice, on pages 1 and 2; stepping past the last match wraps to the
        // first, and stepping back before the first wraps to the last.
        waitForText("1 / 2")
        rule.onNodeWithTag("next_match").performClick()
        waitForText("2 / 2")
        rule.onNodeWithText(page(2)).assertExists()
        rule.onNodeWithTag("next_match").performClick()
        waitForText("1 / 2")
        rule.onNodeWithText(page(1)).assertExists()
        rule.onNodeWithTag("previous_match").performClick()
        waitForText("2 / 2")
        rule.onNodeWithText(page(2)).assertExists()
    }

    @Test
    fun fullScreenHidesTheBarsUntilATap() {
        openSample()
        rule.onNodeWithTag("full_screen").performClick()
        rule.waitForIdle()
        // The match buttons disappearing shows the bars are hidden.
        rule.onNodeWithTag("next_match").assertDoesNotExist()
        rule.onNodeWithTag("pager").performTouchInput { click() }
        rule.waitUntil(5_000) { !viewModel.isFullScreenReader.value }
        rule.onNodeWithTag("next_match").assertExists()
    }

    @Test
    fun doubleTapZoomsInAndBack() {
        openSample()
        rule.onNodeWithTag("pager").performTouchInput { doubleClick() }
        // A double tap sets zoom to 2.2 and a second one restores 1.
        rule.waitUntil(5_000) { viewModel.zoomLevel.value == 2.2f }
        rule.onNodeWithTag("pager").performTouchInput { doubleClick() }
        rule.waitUntil(5_000) { viewModel.zoomLevel.value == 1f }
    }

    @Test
    fun backReturnsToTheLibrary() {
        openSample()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitForText(t("delete_book"))
        // The system back press sets the route back to Library, not only the screen.
        assertEquals(Route.Library, viewModel.currentRoute.value)
    }
}
