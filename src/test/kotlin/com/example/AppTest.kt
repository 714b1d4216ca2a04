package com.example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.closeDatabase
import com.example.ui.LibraryViewModel
import com.example.ui.Locales
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts MainActivity as a user does, on a new database, with the helpers the screen tests share. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val freshDatabaseThenActivity: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = closeDatabase()
    }).around(rule)

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val sample = "The Art of Simplicity.pdf"
    val viewModel get() = ViewModelProvider(rule.activity)[LibraryViewModel::class.java]

    fun t(key: String) = Locales.get(key, true)

    fun books() = runBlocking { AppDatabase.getDatabase(app).bookDao().getAllBooks().first() }

    fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the sample book, and for the repository's start-up re-indexing to pass. */
    fun startLibrary() {
        waitForText(sample)
        Thread.sleep(1500)
        rule.waitForIdle()
    }

    /** Presses a picker's button and answers the system picker with the file. */
    fun pick(button: String, file: File) {
        rule.onNodeWithText(button).performScrollTo().performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    fun screen(): Bitmap {
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(Canvas(bitmap)) }
        return bitmap
    }
}
