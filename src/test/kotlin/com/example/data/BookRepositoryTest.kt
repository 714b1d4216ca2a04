package com.example.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.writePdf
import com.example.writeZip
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
// The member updateBookDetails hides the extension of the same name.
import com.example.data.updateBookDetails as updateBookDetailsInternal

@RunWith(AndroidJUnit4::class)
class BookRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var repository: BookRepository
    private lateinit var dir: File

    @Before
    fun setUp() {
        dir = File(app.cacheDir, "in").apply { mkdirs() }
        repository = BookRepository(app)
        // The repository re-indexes the books it finds 1.2 s after it starts: let that pass first.
        Thread.sleep(1500)
    }

    @After
    fun tearDown() = closeDatabase()

    private fun pdf(vararg pages: String) = Uri.fromFile(writePdf(File(dir, "book.pdf"), *pages))

    private fun import(title: String, vararg pages: String, source: File? = null) = runBlocking {
        repository.importNewBook(title, pdf(*pages), null, source?.let { Uri.fromFile(it) }, source?.name)
    }

    private fun pagesWith(book: Book, query: String) =
        runBlocking { repository.searchLocalBook(book.id, query) }.map { it.pageNumber }

    @Test
    fun importCopiesThePdfCountsPagesIndexesTextAndMakesACover() {
        val book = import("Guide", "first page words", "second page words")
        val stored = runBlocking { repository.getBookById(book.id) }!!
        assertEquals("Guide", stored.title)
        assertEquals(2, stored.totalPages)
        assertTrue(stored.pdfFilePath.startsWith(File(app.filesDir, "books").path) && File(stored.pdfFilePath).exists())
        assertTrue(File(stored.coverImagePath!!).length() > 0)
        assertEquals(listOf(1), pagesWith(book, "second"))
    }

    @Test
    fun importPlacesTheSourceDocumentTextOnThePdfPages() {
        val pages = arrayOf("alpha bravo charlie", "delta echo foxtrot")
        val sources = listOf(
            writeZip(File(dir, "s.docx"), "word/document.xml",
                "<w:body><w:p><w:r><w:t>alpha bravo charlie docxone</w:t></w:r></w:p><w:p><w:r><w:t>delta echo foxtrot docxtwo</w:t></w:r></w:p></w:body>"),
            writeZip(File(dir, "s.odt"), "content.xml",
                "<office:text><text:p>alpha bravo charlie odtone</text:p><text:h>delta echo foxtrot odttwo</text:h></office:text>"),
            File(dir, "s.rtf").apply { writeText("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\f0 alpha bravo charlie rtfone\\par delta echo foxtrot rtftwo\\par}") },
            File(dir, "s.html").apply { writeText("<html><style>p{}</style><body><p>alpha bravo charlie htmlone</p>\n<p>delta echo foxtrot htmltwo</p></body></html>") },
            File(dir, "s.txt").apply { writeText("alpha bravo charlie txtone\n\ndelta echo foxtrot txttwo") }
        )
        for (source in sources) {
            val kind = source.extension
            val book = import(kind, *pages, source = source)
            assertTrue(kind, File(book.sourceFilePath!!).exists())
            assertEquals(kind, listOf(0), pagesWith(book, "${kind}one"))
            assertEquals(kind, listOf(1), pagesWith(book, "${kind}two"))
            assertEquals(kind, emptyList<Int>(), pagesWith(book, "fonttbl"))
        }
    }

    @Test
    fun globalSearchFindsPagesWithSnippetsAndPersianThroughItsNormalisedForm() {
        val english = import("English", "nothing here", "the quick brown fox jumps")
        val persian = import("Persian", "one", source = File(dir, "fa.txt").apply { writeText("این کتاب خوب است") })
        val hits = runBlocking { repository.searchAcrossAllBooks("brown") }
        assertEquals(listOf(english.id to 1), hits.map { it.book.id to it.pageNumber })
        assertEquals("the quick brown fox jumps", hits[0].snippet)
        // Arabic kaf and yeh in the query stand for the Persian letters stored on the page.
        val persianHits = runBlocking { repository.searchAcrossAllBooks("اين كتاب") }
        assertEquals(listOf(persian.id to 0), persianHits.map { it.book.id to it.pageNumber })
        assertTrue(runBlocking { repository.searchAcrossAllBooks("absent") }.isEmpty())
    }

    @Test
    fun inBookSearchStaysInsideTheBook() {
        val first = import("One", "shared word", "other")
        val second = import("Two", "nothing", "shared word")
        assertEquals(listOf(0), pagesWith(first, "shared"))
        assertEquals(listOf(1), pagesWith(second, "SHARED"))
    }

    @Test
    fun updateChangesTheTitleAndReindexesFromTheNewSource() {
        val book = import("Old", "alpha page", "beta page")
        val source = File(dir, "new.txt").apply { writeText("alpha page newword\nbeta page") }
        val updated = runBlocking {
            repository.updateBookDetails(book, "New", null, null, Uri.fromFile(source), source.name)
        }
        val stored = runBlocking { repository.getBookById(book.id) }!!
        assertEquals("New", stored.title)
        assertEquals(updated.sourceFilePath, stored.sourceFilePath)
        assertEquals(listOf(0), pagesWith(book, "newword"))
    }

    @Test
    fun anUpdateWhosePdfCannotBeCopiedKeepsTheOldPdf() {
        val book = import("Kept", "kept page")
        val missing = Uri.fromFile(File(dir, "missing.pdf"))
        assertThrows(Exception::class.java) {
            runBlocking { repository.updateBookDetailsInternal(book, "Kept", missing, null, null, null) }
        }
        assertTrue(File(book.pdfFilePath).exists())
    }

    @Test
    fun deleteRemovesTheFilesAndTheRows() {
        val book = import("Gone", "doomed text", source = File(dir, "g.txt").apply { writeText("doomed text") })
        runBlocking { repository.deleteBook(book) }
        assertNull(runBlocking { repository.getBookById(book.id) })
        assertFalse(File(book.pdfFilePath).exists())
        assertFalse(File(book.coverImagePath!!).exists())
        assertFalse(File(book.sourceFilePath!!).exists())
        assertTrue(pagesWith(book, "doomed").isEmpty())
    }

    @Test
    fun aNewRepositoryReindexesTheBooksAlreadyStored() {
        val book = import("Kept", "kept words")
        runBlocking { repository.bookDao.deletePagesByBookId(book.id) }
        assertTrue(pagesWith(book, "kept").isEmpty())
        BookRepository(app)
        Thread.sleep(2500)
        assertEquals(listOf(0), pagesWith(book, "kept"))
    }

    @Test
    fun sourceParagraphsGoToThePagesSharingTheirWordsAndOtherPagesKeepTheirPdfText() {
        val pdf = writePdf(File(dir, "b.pdf"), "alpha bravo charlie", "middle page lonely", "delta echo foxtrot")
        val source = File(dir, "s.txt").apply { writeText("delta echo foxtrot zulu\nalpha bravo charlie yankee\nunmatched xray") }
        val book = runBlocking { repository.importNewBook("Rules", Uri.fromFile(pdf), null, Uri.fromFile(source), source.name) }
        fun pages(q: String) = runBlocking { repository.searchLocalBook(book.id, q) }.map { it.pageNumber }
        assertEquals(listOf(2), pages("zulu"))
        assertEquals(listOf(0), pages("yankee"))
        // No shared words: placed by its position in the source.
        assertEquals(listOf(2), pages("xray"))
        assertEquals(listOf(1), pages("lonely"))
        assertTrue(pages("alpha bravo").contains(0))
    }
}

/** Closes and deletes the process's database, so the next test starts with an empty one. */
fun closeDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.let { database ->
        val path = database.openHelper.writableDatabase.path!!
        database.close()
        SQLiteDatabase.deleteDatabase(File(path))
    }
    field.set(null, null)
}
