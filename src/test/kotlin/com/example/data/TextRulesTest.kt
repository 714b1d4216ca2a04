/*
 * Calls BookRepository's text helpers directly, with no UI: turning visually ordered Arabic-script
 * text into logical order, normalising letter variants, listing search variants and cutting
 * snippets around a match; tearDown closes the database after each test.
 */
package com.example.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TextRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = BookRepository(app)

    @After
    fun tearDown() = closeDatabase()

    @Test
    fun visualOrderBecomesLogicalLineByLine() {
        // Each line is handled on its own: the Arabic-script line is reversed, while the Latin
        // line after the break is left as it is.
        assertEquals("کتاب\nabc", repository.convertVisualToLogical("باتک\nabc"))
        // Presentation forms become base letters first; lam-alef expands to two before the run turns.
        assertEquals("ال", repository.convertVisualToLogical("\uFEFB"))
        assertEquals("abc def", repository.convertVisualToLogical("abc def"))
    }

    @Test
    fun normalisationUnifiesLetterVariants() {
        assertEquals("کتابی", repository.normalizeText("كتاب\u200Cي"))
        assertEquals("اااه", repository.normalizeText("\uFE8Dأآة"))
        assertEquals("", repository.normalizeText("  "))
        // The trimmed query comes first, then the same word with Arabic kaf replaced by Persian
        // keheh; assertEquals also checks this order.
        assertEquals(listOf("كتاب", "کتاب"), repository.getSearchVariants(" كتاب "))
    }

    @Test
    fun snippetsKeepFiftyCharactersEachSide() {
        val content = "a".repeat(100) + "needle" + "b".repeat(100)
        // With 100 characters on each side of the match, 50 are kept each way and both cuts are
        // marked with dots.
        assertEquals("..." + "a".repeat(50) + "needle" + "b".repeat(50) + "...", repository.generateSnippet(content, "needle"))
        assertEquals("needle" + "b".repeat(50) + "...", repository.generateSnippet(content.drop(100), "needle"))
        assertEquals("x".repeat(120) + "...", repository.generateSnippet("x".repeat(200), "needle"))
    }
}
