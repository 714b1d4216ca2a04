/*
 * Drives the book-details editor through the running app. One test checks that a saved edit
 * renames the book and replaces the source text that in-book search reads; the other checks that a
 * failed save shows its error and keeps the stored PDF.
 */
package com.example.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.AppTest
import com.example.writePdf
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EditBookScreenTest : AppTest() {

    @Test
    fun editChangesTheTitleAndTheSourceThatInBookSearchReads() {
        startLibrary()
        rule.onNodeWithText(t("edit_details")).performClick()
        waitForText(t("edit_metadata"))
        rule.onNode(hasSetTextAction()).performTextReplacement("Renamed")
        val source = File(app.cacheDir, "new.md").apply { writeText("zebraword stands only here") }
        pick(t("replace_source"), source)
        waitForText(t("copied_source"))
        rule.onNodeWithText(t("keep_file")).assertExists()
        rule.onNodeWithText(t("save")).performClick()
        waitForText("Renamed")
        // Waits for the stored row, not only the screen, to point at a source that kept the .md
        // extension.
        rule.waitUntil(10_000) { books().single().sourceFilePath?.endsWith(".md") == true }
        rule.onNodeWithText("Renamed").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("zebraword")
        // One match shows the reader searches the replacement source, the only place the word
        // appears.
        waitForText("1 / 1")
    }

    @Test
    fun aFailedUpdateLeavesItsMessageOnTheLibrary() {
        startLibrary()
        rule.onNodeWithText(t("edit_details")).performClick()
        waitForText(t("edit_metadata"))
        val pdf = writePdf(File(app.cacheDir, "removed.pdf"), "removed pdf text")
        pick(t("replace_file"), pdf)
        waitForText(t("copied"))
        // Removing the picked PDF before Save is what makes the update fail.
        pdf.delete()
        rule.onNodeWithText(t("save")).performClick()
        waitForText("Update failed", substring = true)
        assertTrue(File(books().single().pdfFilePath).exists())
    }
}
