/*
 * Exercises the library screen through the app that AppTest starts. The tests cover seeding of the
 * sample book, import with and without failure, global search into the reader, favourites,
 * deletion, and the theme and language switches. Results are read back both from the screen and
 * from the stored books, and polling waits cover work that may finish after the UI settles.
 */
package com.example.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.core.app.ActivityScenario
import com.example.AppTest
import com.example.MainActivity
import com.example.writePdf
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryScreenTest : AppTest() {

    @Test
    fun startShowsTheSampleBookAndASecondStartAddsNoCopy() {
        startLibrary()
        File("target").mkdirs()
        // Saves a screenshot of the library to target/library.png, relative to the working
        // directory.
        File("target/library.png").outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Lets a second launch run for about three seconds, so any start-up seeding would have
            // time to add another sample.
            repeat(30) { Thread.sleep(100); rule.waitForIdle() }
        }
        assertEquals(listOf(sample), books().map { it.title })
    }

    @Test
    fun importThroughTheDialogAddsTheBookWithItsSource() {
        startLibrary()
        val pdf = writePdf(File(app.cacheDir, "picked.pdf"), "picked pdf text")
        val source = File(app.cacheDir, "notes.txt").apply { writeText("picked pdf text and its source") }
        rule.onNodeWithText(t("import_pdf")).performClick()
        rule.onNodeWithText(t("book_title")).performTextInput("Picked Book")
        pick(t("select_pdf"), pdf)
        waitForText(t("attached"))
        pick(t("select_source"), source)
        waitForText(t("source_attached"))
        rule.onNodeWithText(t("import")).performClick()
        waitForText("Picked Book")
        val book = books().single { it.title == "Picked Book" }
        // The PDF from writePdf is counted as one page, and the source is copied keeping its .txt
        // extension.
        assertEquals(1, book.totalPages)
        assertTrue(book.sourceFilePath!!.endsWith(".txt") && File(book.sourceFilePath!!).exists())
    }

    @Test
    fun aFailedImportLeavesItsMessageOnTheLibrary() {
        startLibrary()
        val pdf = writePdf(File(app.cacheDir, "removed.pdf"), "removed pdf text")
        rule.onNodeWithText(t("import_pdf")).performClick()
        pick(t("select_pdf"), pdf)
        waitForText(t("attached"))
        // Deleting the picked PDF after it is attached makes the import fail.
        pdf.delete()
        rule.onNodeWithText(t("import")).performClick()
        waitForText("Import failed", substring = true)
        // The failure still clears the importing flag and adds no book.
        assertFalse(viewModel.isImporting.value)
        assertEquals(listOf(sample), books().map { it.title })
    }

    @Test
    fun aGlobalHitOpensTheReaderAtItsPage() {
        startLibrary()
        rule.onNode(hasSetTextAction()).performTextInput("Engineering")
        waitForText(t("matches_found").format(1))
        rule.onNodeWithText(sample).performClick()
        waitForText(t("page_of").format(3, 3))
        // page_of is one-based, so page 3 of 3 matches the zero-based page 2 that the route
        // carries along with the query.
        assertEquals(Route.Reader(books().single().id, 2, "Engineering"), viewModel.currentRoute.value)
    }

    @Test
    fun aQueryUnderTwoCharactersShowsNoResults() {
        startLibrary()
        rule.onNode(hasSetTextAction()).performTextInput("E")
        // Gives any pending search half a second to run before checking that no results header
        // appeared.
        Thread.sleep(500)
        rule.waitForIdle()
        rule.onNodeWithText(t("results_for").format("E")).assertDoesNotExist()
        rule.onNodeWithText(sample).assertExists()
    }

    @Test
    fun favouriteIsShownUnderFavourites() {
        startLibrary()
        rule.onNodeWithContentDescription(t("favorites")).performClick()
        waitForText(t("favorites"))
        assertTrue(books().single().isFavorite)
    }

    @Test
    fun deleteRemovesTheBookAndItsFile() {
        startLibrary()
        val book = books().single()
        rule.onNodeWithText(t("delete_book")).performClick()
        // Polled for up to ten seconds, since the row may be removed after the click returns.
        rule.waitUntil(10_000) { books().none { it.id == book.id } }
        assertFalse(File(book.pdfFilePath).exists())
    }

    @Test
    fun themeAndLanguageToggle() {
        startLibrary()
        val width = rule.activity.window.decorView.width
        // Samples the pixel centred across the screen and 4 pixels above its bottom edge.
        fun background() = screen().let { it.getPixel(it.width / 2, it.height - 4) }
        assertEquals(Color.BLACK, background())
        // The title's right edge lying beyond 90 percent of the width shows a right-to-left layout
        // at start.
        assertTrue(rule.onNodeWithText(t("app_title")).fetchSemanticsNode().boundsInRoot.right > width * 0.9f)
        rule.onNodeWithTag("theme").performClick()
        rule.waitForIdle()
        assertEquals(Color.WHITE, background())
        rule.onNodeWithTag("language").performClick()
        waitForText(Locales.get("app_title", false))
        // After the switch the title sits within the left tenth, so the layout direction has
        // flipped.
        assertTrue(rule.onNodeWithText(Locales.get("app_title", false)).fetchSemanticsNode().boundsInRoot.left < width * 0.1f)
    }
}
