package com.example.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class BookRepository(private val context: Context, private val bookDao: BookDao) {

    private suspend fun extractTextFromSourceUri(fileName: String, uri: Uri): String = withContext(Dispatchers.IO) {
        try {
            // A name without a dot gives an empty extension and falls through to plain-text
            // reading.
            val extension = fileName.substringAfterLast('.', "").lowercase()
            when (extension) {
                "docx" -> {
                    parseDocxFromUri(uri)
                }
                "txt" -> {
                    readTextFromUri(uri)
                }
                "md" -> {
                    readTextFromUri(uri)
                }
                "rtf" -> {
                    parseRtfFromUri(uri)
                }
                "odt" -> {
                    parseOdtFromUri(uri)
                }
                "html", "htm" -> {
                    parseHtmlFromUri(uri)
                }
                else -> {
                    readTextFromUri(uri)
                }
            }
        } catch (e: Exception) {
            Log.e("BookRepository", "Error parsing optional source file: $fileName", e)
            ""
        }
    }

    // Stores the text of every page, inserting in batches of 50 to keep memory bounded
    private suspend fun indexPdfPages(pdfFile: File, bookId: Long) = withContext(Dispatchers.IO) {
        var reader: PdfReader? = null
        try {
            reader = PdfReader(pdfFile.absolutePath)
            val numberOfPages = reader.numberOfPages
            val pagesToInsert = mutableListOf<PdfPage>()
            for (pageNum in 1..numberOfPages) {
                val rawText = PdfTextExtractor.getTextFromPage(reader, pageNum) ?: ""
                val logicalText = convertVisualToLogical(rawText)
                pagesToInsert.add(
                    PdfPage(
                        bookId = bookId,
                        pageNumber = pageNum - 1,
                        content = logicalText,
                        normalizedContent = normalizeText(logicalText)
                    )
                )
                // With 120 pages this inserts 50, 50, then the remaining 20 after the loop.
                if (pagesToInsert.size >= 50) {
                    bookDao.insertPages(pagesToInsert)
                    pagesToInsert.clear()
                }
            }
            if (pagesToInsert.isNotEmpty()) {
                bookDao.insertPages(pagesToInsert)
            }
        } catch (e: Exception) {
            Log.e("BookRepository", "Error parsing PDF for indexing", e)
        } finally {
            try {
                reader?.close()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    suspend fun deleteBook(book: Book) {
        withContext(Dispatchers.IO) {
            val pdfFile = File(book.pdfFilePath)
            if (pdfFile.exists()) {
                pdfFile.delete()
            }
            // Only files inside the app's private storage are removed
            book.coverImagePath?.let { path ->
                val coverFile = File(path)
                if (coverFile.exists() && path.contains(context.filesDir.absolutePath)) {
                    coverFile.delete()
                }
            }
            book.sourceFilePath?.let { path ->
                val sourceFile = File(path)
                if (sourceFile.exists() && path.contains(context.filesDir.absolutePath)) {
                    sourceFile.delete()
                }
            }
            // Pages are deleted before the book row, and files go first, so a failure here leaves
            // rows whose files are already gone.
            bookDao.deletePagesByBookId(book.id)
            bookDao.deleteBook(book)
        }
    }

    suspend fun searchAcrossAllBooks(query: String): List<SearchMatch> = withContext(Dispatchers.IO) {
        if (query.isBlank()) return@withContext emptyList()
        val queryVariants = getSearchVariants(query)
        val pageMatches = mutableListOf<PdfPage>()
        for (v in queryVariants) {
            pageMatches.addAll(bookDao.searchPages(v))
        }
        // Several variants can match the same page, so duplicates are dropped by page id, keeping
        // first-found order.
        val uniquePageMatches = pageMatches.distinctBy { it.id }
        val results = mutableListOf<SearchMatch>()
        val bookCache = mutableMapOf<Long, Book?>()
        for (page in uniquePageMatches) {
            // Caching nulls too means a missing book is looked up once, and its pages are skipped.
            val book = bookCache.getOrPut(page.bookId) {
                bookDao.getBookById(page.bookId)
            }
            if (book != null) {
                // A page may have been found through any variant, so the snippet centres on the
                // first variant present in the page text, falling back to the raw query when none
                // matches case-insensitively.
                val matchingVariant = queryVariants.find { page.content.contains(it, ignoreCase = true) } ?: query
                val snippet = generateSnippet(page.content, matchingVariant)
                results.add(SearchMatch(book, page.pageNumber, snippet))
            }
        }
        results
    }
}
