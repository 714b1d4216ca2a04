/*
 * Keeps a library of PDF books in the app's private files directory, with one database row per
 * book and a text index of its pages used for search. Importing or updating a book copies the
 * chosen files into the books, covers and sources folders, reads the page count with PdfRenderer,
 * copies or renders a cover, and saves the row through bookDao before calling indexBookContent.
 * Indexing first clears the book's stored pages. It then either aligns text from an attached
 * source document to PDF pages by word overlap, or extracts each PDF page with iText and turns
 * visually ordered Arabic-script text into logical order. Search expands a query into raw and
 * normalized variants, collects the matching pages from the DAO and cuts a snippet around each
 * match. Every construction also starts a background pass that re-indexes each book whose PDF file
 * still exists.
 */
package com.example.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.UUID
import java.util.regex.Pattern
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context supplies filesDir for stored copies and contentResolver for reading picked URIs.
 * Most suspend methods switch to Dispatchers.IO themselves, so callers do not need to pick a
 * dispatcher.
 */
class BookRepository(internal val context: Context) {
    private val appDatabase = AppDatabase.getDatabase(context)
    /**
     * Internal so that other code in the same module can reach the DAO directly.
     */
    internal val bookDao = appDatabase.bookDao()

    /**
     * Obtained once at construction. The init job reads only the first list this flow emits.
     */
    val allBooks: Flow<List<Book>> = bookDao.getAllBooks()

    init {
        // Runs in a new scope on the IO dispatcher that no caller owns. The constructor returns at
        // once, and each new instance starts its own pass.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Waits 1200 ms before the first read, so re-indexing starts only after that
                // pause.
                delay(1200)
                // first() takes a single snapshot, so books added after it are not covered by this
                // pass.
                val books = allBooks.first()
                for (book in books) {
                    val pdfFile = File(book.pdfFilePath)
                    // A book whose PDF file is missing is skipped, and its old page rows stay as
                    // they are.
                    if (pdfFile.exists()) {
                        Log.d("BookRepository", "Auto re-indexing book for optimal search: ${book.title}")
                        // indexBookContent deletes the book's page rows before inserting, so
                        // repeating this pass on every start does not duplicate them.
                        indexBookContent(
                            bookId = book.id,
                            pdfFile = pdfFile,
                            sourceFilePath = book.sourceFilePath,
                            totalPagesCount = book.totalPages
                        )
                    }
                }
            } catch (e: Exception) {
                // One catch surrounds the whole loop, so an exception from one book ends the pass
                // and the books after it are not re-indexed.
                Log.e("BookRepository", "Failed background auto re-indexing", e)
            }
        }
    }

    /**
     * Emits null while no row with this id exists.
     */
    fun getBookByIdFlow(id: Long): Flow<Book?> = bookDao.getBookByIdFlow(id)

    suspend fun getBookById(id: Long): Book? {
        return bookDao.getBookById(id)
    }

    /**
     * Returns the saved book with its generated id. A failure to copy the PDF throws before any
     * row is written. Failures in counting pages or in copying the cover or source are logged and
     * leave 0 or null in the row.
     */
    suspend fun importNewBook(
        title: String,
        pdfUri: Uri,
        customCoverUri: Uri? = null,
        sourceFileUri: Uri? = null,
        sourceFileName: String? = null
    ): Book = withContext(Dispatchers.IO) {
        // One UUID names the PDF, cover and source of this import, so all three files of one book
        // share it.
        val uniqueId = UUID.randomUUID().toString()

        // 1. Setup directories
        val booksDir = File(context.filesDir, "books")
        // mkdirs returns false without error when the folder already exists, so this can run on
        // every import.
        booksDir.mkdirs()
        val coversDir = File(context.filesDir, "covers")
        coversDir.mkdirs()
        val sourcesDir = File(context.filesDir, "sources")
        sourcesDir.mkdirs()

        // 2. Copy PDF file to internal storage
        val pdfFileName = "pdf_${uniqueId}.pdf"
        val destPdfFile = File(booksDir, pdfFileName)
        // Throws IllegalArgumentException when the resolver gives no stream. That ends the import
        // before the database is touched.
        copyUriToFile(pdfUri, destPdfFile)

        // Count pages using PdfRenderer
        var totalPages = 0
        // If PdfRenderer cannot open the copy, totalPages stays 0 and the book is still saved with
        // that count.
        try {
            val pfd = ParcelFileDescriptor.open(destPdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            // The descriptor is closed here only when the PdfRenderer constructor fails. Otherwise
            // it is closed after the renderer, and the exception is rethrown to the outer catch.
            val renderer = try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }
            totalPages = renderer.pageCount
            renderer.close()
            pfd.close()
        } catch (e: Exception) {
            Log.e("BookRepository", "Failed to count PDF pages", e)
        }

        // 3. Copy custom cover image if provided
        val coverFileName = "cover_${uniqueId}.jpg"
        val destCoverFile = File(coversDir, coverFileName)
        // Stays null only if neither the custom copy nor the rendered preview succeeds.
        var coverImagePath: String? = null
        if (customCoverUri != null) {
            try {
                // The picked image is copied byte for byte under a .jpg name, whatever its real
                // format.
                copyUriToFile(customCoverUri, destCoverFile)
                coverImagePath = destCoverFile.absolutePath
            } catch (e: Exception) {
                Log.e("BookRepository", "Failed to copy custom cover image", e)
            }
        }

        // 4. If no cover image was provided or copied, generate cover preview from PDF page 0
        if (coverImagePath == null) {
            // Also runs when the custom copy threw. It writes to the same destCoverFile, and
            // FileOutputStream truncates whatever the failed copy left there.
            val success = generateCoverImageFromPdf(destPdfFile, destCoverFile)
            if (success) {
                coverImagePath = destCoverFile.absolutePath
            }
        }

        // 5. Copy optional source file to internal storage
        var sourceFilePath: String? = null
        // A source is stored only when both the URI and the file name are given. Either one alone
        // is ignored.
        if (sourceFileUri != null && sourceFileName != null) {
            // The extension keeps its case: "notes.DOCX" gives "DOCX", and a name with no dot,
            // such as "notes", gives "txt". extractTextFromSourceUri lowercases it later.
            val sourceExt = sourceFileName.substringAfterLast('.', "txt")
            val sourceFinalName = "source_${uniqueId}.${sourceExt}"
            val destSourceFile = File(sourcesDir, sourceFinalName)
            try {
                copyUriToFile(sourceFileUri, destSourceFile)
                sourceFilePath = destSourceFile.absolutePath
            } catch (e: Exception) {
                Log.e("BookRepository", "Failed to copy optional source document", e)
            }
        }

        // 6. Save book to database
        val newBook = Book(
            title = title,
            coverImagePath = coverImagePath,
            pdfFilePath = destPdfFile.absolutePath,
            totalPages = totalPages,
            sourceFilePath = sourceFilePath
        )
        // insertBook returns the generated row id. The copy carries it because newBook still holds
        // the default id.
        val bookId = bookDao.insertBook(newBook)
        val insertedBook = newBook.copy(id = bookId)

        // 7. Index Text (either from custom source or directly from PDF)
        indexBookContent(bookId, destPdfFile, sourceFilePath, totalPages)

        // Returned only after indexBookContent finishes, so the book's pages are searchable once
        // this call returns. An exception thrown while indexing propagates even though the row is
        // already stored.
        return@withContext insertedBook
    }

    /**
     * Starts from the stored book with the new title and replaces only the parts whose URI is
     * given. The database is written before re-indexing, and the returned Book is what was saved.
     */
    suspend fun updateBookDetails(
        book: Book,
        newTitle: String,
        newPdfUri: Uri? = null,
        newCoverUri: Uri? = null,
        newSourceUri: Uri? = null,
        newSourceFileName: String? = null
    ): Book = withContext(Dispatchers.IO) {
        // Other fields, lastReadPage among them, carry over unchanged unless a new PDF resets
        // them.
        var updatedBook = book.copy(title = newTitle)
        val booksDir = File(context.filesDir, "books")
        booksDir.mkdirs()
        val coversDir = File(context.filesDir, "covers")
        coversDir.mkdirs()
        val sourcesDir = File(context.filesDir, "sources")
        sourcesDir.mkdirs()

        // Set when a new PDF or a new source is stored. A change of title or cover alone leaves
        // the page index as it is.
        var needsReindexing = false
        // Tracks which PDF file indexing reads: the old one unless a replacement is copied.
        var currentPdfFile = File(book.pdfFilePath)

        // 1. Copy replaced PDF file
        if (newPdfUri != null) {
            // A fresh UUID for each replacement keeps the name from clashing with the import's
            // file or with earlier replacements.
            val newPdfFileName = "pdf_replaced_${UUID.randomUUID()}.pdf"
            val newPdfFile = File(booksDir, newPdfFileName)
            // A failed copy throws out of the whole update, so nothing is saved to the database.
            copyUriToFile(newPdfUri, newPdfFile)
            
            // Update path
            updatedBook = updatedBook.copy(pdfFilePath = newPdfFile.absolutePath)
            currentPdfFile = newPdfFile

            // Update pages count
            try {
                val pfd = ParcelFileDescriptor.open(newPdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
                val renderer = try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }
                // lastReadPage is reset only when the page count is read. If PdfRenderer
                // fails, the old totalPages and reading position are kept with the new file.
                updatedBook = updatedBook.copy(totalPages = renderer.pageCount, lastReadPage = 0)
                renderer.close()
                pfd.close()
            } catch (e: Exception) {
                Log.e("BookRepository", "Failed to count PDF pages on replace", e)
            }

            // Regenerate cover page 0 if no new custom cover is explicitly provided
            if (newCoverUri == null) {
                val coverFileName = "cover_updated_${UUID.randomUUID()}.jpg"
                val destCoverFile = File(coversDir, coverFileName)
                // If rendering fails, the book keeps its previous cover path.
                val success = generateCoverImageFromPdf(newPdfFile, destCoverFile)
                if (success) {
                    updatedBook = updatedBook.copy(coverImagePath = destCoverFile.absolutePath)
                }
            }
            needsReindexing = true
        }

        // 2. Copy replaced custom cover image
        if (newCoverUri != null) {
            val coverFileName = "cover_updated_${UUID.randomUUID()}.jpg"
            val destCoverFile = File(coversDir, coverFileName)
            try {
                copyUriToFile(newCoverUri, destCoverFile)
                updatedBook = updatedBook.copy(coverImagePath = destCoverFile.absolutePath)
            } catch (e: Exception) {
                Log.e("BookRepository", "Failed to copy custom cover image on update", e)
            }
        }

        // 3. Copy replaced optional source document
        if (newSourceUri != null && newSourceFileName != null) {
            // Same rule as on import: "a.odt" gives "odt", and a name with no dot gives "txt".
            val sourceExt = newSourceFileName.substringAfterLast('.', "txt")
            val sourceFinalName = "source_updated_${UUID.randomUUID()}.${sourceExt}"
            val destSourceFile = File(sourcesDir, sourceFinalName)
            try {
                copyUriToFile(newSourceUri, destSourceFile)
                updatedBook = updatedBook.copy(sourceFilePath = destSourceFile.absolutePath)
                // Set only after a successful copy, so a failed source copy alone does not trigger
                // re-indexing.
                needsReindexing = true
            } catch (e: Exception) {
                Log.e("BookRepository", "Failed to copy optional source document on update", e)
            }
        } else if (newPdfUri != null && book.sourceFilePath == null) {
            needsReindexing = true
        }

        // 4. Update DB
        bookDao.updateBook(updatedBook)

        // 5. Re-index content if source or PDF changed
        if (needsReindexing) {
            // Uses book.id because the id never changes. It passes updatedBook's source path and
            // page count so that a source or PDF copied above is the one indexed.
            indexBookContent(
                bookId = book.id,
                pdfFile = currentPdfFile,
                sourceFilePath = updatedBook.sourceFilePath,
                totalPagesCount = updatedBook.totalPages
            )
        }

        return@withContext updatedBook
    }

    /**
     * Writes every field of the given Book as it stands, so the caller must pass a complete,
     * current copy.
     */
    suspend fun saveBookState(book: Book) {
        withContext(Dispatchers.IO) {
            bookDao.updateBook(book)
        }
    }

    private suspend fun extractTextFromSourceUri(fileName: String, uri: Uri): String = withContext(Dispatchers.IO) {
        try {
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
                        searchContent = normalizeText(logicalText)
                    )
                )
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

    /**
     * The PDF file is deleted wherever its path points. The cover and source files are removed
     * only under the rule in the comment below.
     */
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
            // Page rows are removed first, then the book row.
            bookDao.deletePagesByBookId(book.id)
            bookDao.deleteBook(book)
        }
    }

    /**
     * Returns one SearchMatch per distinct matching page. Books that no longer exist are dropped.
     */
    suspend fun searchAcrossAllBooks(query: String): List<SearchMatch> = withContext(Dispatchers.IO) {
        // Blank or whitespace-only queries return nothing without querying the DAO.
        if (query.isBlank()) return@withContext emptyList()
        val queryVariants = getSearchVariants(query)
        val pageMatches = mutableListOf<PdfPage>()
        for (v in queryVariants) {
            // Each variant is a separate DAO query, so a page matching both variants is collected
            // twice until the distinctBy below.
            pageMatches.addAll(bookDao.searchPages(v))
        }
        // distinctBy keeps the first occurrence, so the results follow the order of the first
        // variant's matches and then the new pages from the second.
        val uniquePageMatches = pageMatches.distinctBy { it.id }
        val results = mutableListOf<SearchMatch>()
        // Scoped to one call. getOrPut also stores a null lookup, so a missing book is fetched
        // only once per search.
        val bookCache = mutableMapOf<Long, Book?>()
        for (page in uniquePageMatches) {
            val book = bookCache.getOrPut(page.bookId) {
                bookDao.getBookById(page.bookId)
            }
            if (book != null) {
                // Prefers a variant that appears verbatim in the original page text, ignoring
                // case. If none does, for example when only the normalized form matches, the raw
                // query is passed and findMatchIndexInOriginal locates it through normalization.
                val matchingVariant = queryVariants.find { page.content.contains(it, ignoreCase = true) } ?: query
                val snippet = generateSnippet(page.content, matchingVariant)
                results.add(SearchMatch(book, page.pageNumber, snippet))
            }
        }
        results
    }

    /**
     * Normalizes presentation linguistic character ligatures into standard unicode
     * variants so that user queries and document texts compare perfectly irrespective
     * of font decoding variability outputs.
     */
    private fun normalizeArabicPresentationForms(text: String): String {
        // Maps each presentation-form code point to its base letter. Every mapping emits one char,
        // except the lam-alef ligatures, which emit two. All other chars are copied unchanged, so
        // the output can be longer than the input and its indexes need not line up with it.
        val sb = StringBuilder()
        for (c in text) {
            when (c) {
                // Arabic Presentation Forms-A
                '\uFB56', '\uFB57', '\uFB58', '\uFB59' -> sb.append('\u067E') // peh
                '\uFB7A', '\uFB7B', '\uFB7C', '\uFB7D' -> sb.append('\u0686') // tcheh
                '\uFB88', '\uFB89' -> sb.append('\u0648')
                '\uFB8A', '\uFB8B' -> sb.append('\u0698') // jeh
                '\uFB8E', '\uFB8F', '\uFB90', '\uFB91' -> sb.append('\u06AF') // keheh forms -> gaf
                '\uFB92', '\uFB93', '\uFB94', '\uFB95' -> sb.append('\u06AF') // gaf
                '\uFBD3', '\uFBD4', '\uFBD5', '\uFBD6' -> sb.append('\u0648')
                '\uFBFC', '\uFBFD', '\uFBFE', '\uFBFF', '\uFEEF', '\uFEF0' -> sb.append('\u06CC') // farsi yeh

                // Arabic Presentation Forms-B
                '\uFE8D', '\uFE8E' -> sb.append('\u0627') // alef
                '\uFE8F', '\uFE90', '\uFE91', '\uFE92' -> sb.append('\u0628') // beh
                '\uFE93', '\uFE94' -> sb.append('\u0629') // teh marbuta
                '\uFE95', '\uFE96', '\uFE97', '\uFE98' -> sb.append('\u062A') // teh
                '\uFE99', '\uFE9A', '\uFE9B', '\uFE9C' -> sb.append('\u062B') // theh
                '\uFE9D', '\uFE9E', '\uFE9F', '\uFEA0' -> sb.append('\u062C') // jeem
                '\uFEA1', '\uFEA2', '\uFEA3', '\uFEA4' -> sb.append('\u062D') // hah
                '\uFEA5', '\uFEA6', '\uFEA7', '\uFEA8' -> sb.append('\u062E') // khah
                '\uFEA9', '\uFEAA' -> sb.append('\u062F') // dal
                '\uFEAB', '\uFEAC' -> sb.append('\u0630') // thal
                '\uFEAD', '\uFEAE' -> sb.append('\u0631') // reh
                '\uFEAF', '\uFEB0' -> sb.append('\u0632') // zain
                '\uFEB1', '\uFEB2', '\uFEB3', '\uFEB4' -> sb.append('\u0633') // seen
                '\uFEB5', '\uFEB6', '\uFEB7', '\uFEB8' -> sb.append('\u0634') // sheen
                '\uFEB9', '\uFEBA', '\uFEBB', '\uFEBC' -> sb.append('\u0635') // sad
                '\uFEBD', '\uFEBE', '\uFEBF', '\uFEC0' -> sb.append('\u0636') // dad
                '\uFEC1', '\uFEC2', '\uFEC3', '\uFEC4' -> sb.append('\u0637') // tah
                '\uFEC5', '\uFEC6', '\uFEC7', '\uFEC8' -> sb.append('\u0638') // zah
                '\uFEC9', '\uFECA', '\uFECB', '\uFECC' -> sb.append('\u0639') // ain
                '\uFECD', '\uFECE', '\uFECF', '\uFED0' -> sb.append('\u063A') // ghain
                '\uFED1', '\uFED2', '\uFED3', '\uFED4' -> sb.append('\u0641') // feh
                '\uFED5', '\uFED6', '\uFED7', '\uFED8' -> sb.append('\u0642') // qaf
                '\uFED9', '\uFEDA', '\uFEDB', '\uFEDC' -> sb.append('\u0643') // kaf
                '\uFEDD', '\uFEDE', '\uFEDF', '\uFEE0' -> sb.append('\u0644') // lam
                '\uFEE1', '\uFEE2', '\uFEE3', '\uFEE4' -> sb.append('\u0645') // meem
                '\uFEE5', '\uFEE6', '\uFEE7', '\uFEE8' -> sb.append('\u0646') // noon
                '\uFEE9', '\uFEEA', '\uFEEB', '\uFEEC' -> sb.append('\u0647') // heh
                '\uFEED', '\uFEEE' -> sb.append('\u0648') // waw
                '\uFEF1', '\uFEF2', '\uFEF3', '\uFEF4' -> sb.append('\u064A') // yeh
                '\uFEF5', '\uFEF6', '\uFEFB', '\uFEFC' -> sb.append("\u0644\u0627") // lam-alef ligature -> lam + alef
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Helper to swap/reverse character sequences of RTL runs in digital text extraction streams
     * to convert visual presentation extraction into logical semantic text reading matching.
     */
    private fun reverseRtlRuns(text: String): String {
        // Scans left to right and reverses each maximal run that starts at an RTL letter, or at a
        // neutral char followed by one. Other chars are copied in place. Example, with A and B as
        // RTL letters: "x AB. y" triggers at the space, because hasRtlAhead finds A. The run then
        // covers " AB. " and stops at y. Only " AB" is reversed to "BA ", the trailing ". " is
        // copied as is, and the result is "xBA . y".
        val out = StringBuilder()
        var i = 0
        val len = text.length

        while (i < len) {
            val c = text[i]
            // A neutral starts a run only when RTL text follows it across other neutrals. Spaces
            // between two LTR words never start one.
            val isTrigger = isRtlChar(c) || (isRtlNeutral(c) && hasRtlAhead(len, text, i))

            if (!isTrigger) {
                out.append(c)
                i++
            } else {
                // i has not moved yet, so the loop below always takes the trigger char into the
                // run.
                val runStart = i
                var lastRtlIndex = i
                while (i < len) {
                    val curr = text[i]
                    if (isRtlChar(curr)) {
                        lastRtlIndex = i
                        i++
                    } else if (isRtlNeutral(curr)) {
                        i++
                    } else {
                        break
                    }
                }
                // Neutrals after the last RTL letter are left out of the reversal and appended in
                // their original order, so trailing punctuation and spaces keep their place.
                val actualEnd = lastRtlIndex + 1
                out.append(text.substring(runStart, actualEnd).reversed())
                if (actualEnd < i) {
                    out.append(text.substring(actualEnd, i))
                }
            }
        }
        return out.toString()
    }

    /**
     * Covers the Arabic, Arabic Supplement and both Arabic Presentation Forms blocks. Hebrew and
     * digits fall outside, so a digit ends a run and is never reversed.
     */
    private fun isRtlChar(c: Char): Boolean {
        return c in '\u0600'..'\u06FF' || c in '\u0750'..'\u077F' ||
               c in '\uFB50'..'\uFDFF' || c in '\uFE70'..'\uFEFF'
    }

    /**
     * Whitespace, zero-width joiners, common ASCII punctuation and the Arabic comma, semicolon and
     * question mark. These can sit inside an RTL run without breaking it.
     */
    private fun isRtlNeutral(c: Char): Boolean {
        return c.isWhitespace() || c == '\u200C' || c == '\u200B' ||
               c == '.' || c == ',' || c == '\u060C' || c == '\u061B' ||
               c == '\u061F' || c == '!' || c == '-' || c == '(' || c == ')' ||
               c == '[' || c == ']' || c == '{' || c == '}' || c == ':' ||
               c == '"' || c == '\'' || c == '/' || c == '\\' || c == '*' ||
               c == '+' || c == '='
    }

    /**
     * Walks forward from startIdx over neutrals. It returns true at the first RTL letter, and
     * false at any other char or at the end of the text.
     */
    private fun hasRtlAhead(len: Int, text: String, startIdx: Int): Boolean {
        for (idx in startIdx until len) {
            val c = text[idx]
            if (isRtlChar(c)) return true
            if (!isRtlNeutral(c)) return false
        }
        return false
    }

    /**
     * Converts visually ordered extracted text into logical order, line by line.
     */
    internal fun convertVisualToLogical(text: String): String {
        // Presentation forms are mapped first, so ligatures are expanded before any run is
        // reversed.
        val normalized = normalizeArabicPresentationForms(text)
        // Splitting on '\n' keeps runs from crossing lines and preserves the line count of the
        // extracted page.
        return normalized.split('\n').joinToString("\n") { line ->
            reverseRtlRuns(line)
        }
    }

    /**
     * Normalizes text so that equivalent character variants compare equal in searches.
     */
    fun normalizeText(text: String): String {
        // Used both for the stored searchContent and for queries, so both sides map to the same
        // letters. Whitespace-only input also becomes "". Example: text with U+064A and U+0643
        // comes out with U+06CC and U+06A9, and zero-width chars are removed, which shortens the
        // string.
        if (text.isBlank()) return ""
        
        // 1. Map presentation forms to unicodes
        val unlinked = normalizeArabicPresentationForms(text)
        
        // 2. Replace standard character variations with clean standard forms!
        return unlinked
            // Strip Arabic connecting/directional non-printables and spacing separators
            .replace("\u200C", "") // Zero-width non-joiner
            .replace("\u200B", "") // Zero-width space
            // Uniform consonant equivalents
            .replace('\u064A', '\u06CC') // ي -> ی
            .replace('\u0643', '\u06A9') // ك -> ک
            .replace('\u0625', '\u0627') // إ -> ا
            .replace('\u0623', '\u0627') // أ -> ا
            .replace('\u0622', '\u0627') // آ -> ا
            .replace('\u0629', '\u0647') // ة -> ه
    }

    /**
     * Optimizes search terms / inputs dynamically for typed strings.
     */
    fun normalizeQueryText(text: String): String {
        // Identical to normalizeText, so a typed query and stored page text always pass through
        // the same mapping.
        return normalizeText(text)
    }

    /**
     * Safe search word generation
     */
    internal fun getSearchVariants(query: String): List<String> {
        // Example: " X " where X contains U+0643 gives ["X", X with U+06A9]. A query that
        // normalization leaves unchanged gives a single element, because of distinct().
        val trimmedQuery = query.trim()
        if (trimmedQuery.isEmpty()) return emptyList()

        val normalizedQuery = normalizeQueryText(trimmedQuery)
        return listOf(trimmedQuery, normalizedQuery).distinct()
    }

    /**
     * Deep search inside a single book with the query string directly in the SQL DAO at the pages database level.
     */
    suspend fun searchLocalBook(bookId: Long, query: String): List<PdfPage> = withContext(Dispatchers.IO) {
        // Whitespace-only queries return an empty list before the DAO is called. Otherwise both
        // variants go to the DAO in one call.
        val variants = getSearchVariants(query)
        if (variants.isEmpty()) return@withContext emptyList()
        bookDao.searchPagesInBook(bookId, variants)
    }

    /**
     * Extracts and indexes the text of each PDF page.
     */
    private suspend fun indexPdfPages(bookId: Long, pdfFile: File) = withContext(Dispatchers.IO) {
        // Created outside the try, so a PDF that iText cannot open throws to indexBookContent's
        // caller and no pages are stored.
        val pdfReader = PdfReader(pdfFile.absolutePath)
        try {
            val total = pdfReader.numberOfPages
            // iText numbers pages from 1, while stored pageNumber starts at 0.
            for (i in 1..total) {
                try {
                    val rawText = PdfTextExtractor.getTextFromPage(pdfReader, i) ?: ""
                    val processedText = convertVisualToLogical(rawText)
                    bookDao.insertPage(
                        PdfPage(
                            bookId = bookId,
                            pageNumber = i - 1, // 0-indexed internal array reference
                            content = processedText,
                            searchContent = normalizeText(processedText)
                        )
                    )
                } catch (e: Exception) {
                    // A page whose extraction fails still gets an empty row, so every page from 0
                    // to total-1 has exactly one row.
                    Log.e("BookRepository", "Failed to extract text from page $i", e)
                    bookDao.insertPage(
                        PdfPage(
                            bookId = bookId,
                            pageNumber = i - 1,
                            content = "",
                            searchContent = ""
                        )
                    )
                }
            }
        } finally {
            // Runs even when an insert throws.
            pdfReader.close()
        }
    }

    /**
     * Helper to resolve where a search query appears inside an original text based on its normalized format.
     */
    private fun findMatchIndexInOriginal(content: String, query: String): Int {
        // Returns an index into the original content, or -1 when the normalized query does not
        // occur in the normalized content or is blank.
        val normQuery = normalizeText(query)
        if (normQuery.isBlank()) return -1
        val normContent = normalizeText(content)
        
        // Compares normalized forms first, so a match that exists only after normalization still
        // counts.
        val normIndex = normContent.indexOf(normQuery, startIndex = 0, ignoreCase = true)
        if (normIndex == -1) return -1
        
        // A verbatim hit ignoring case is exact and returned at once.
        val directIndex = content.indexOf(query, startIndex = 0, ignoreCase = true)
        if (directIndex != -1) return directIndex
        
        if (normContent.isEmpty()) return -1
        // Scales the normalized index back by the length ratio. Example: a content of 200 chars
        // that normalizes to 190, with normIndex 95, gives ratio ≈1.053 and an estimate of 100.
        val ratio = content.length.toDouble() / normContent.length
        val estimatedStart = (normIndex * ratio).toInt().coerceIn(0, content.length - 1)
        
        val searchRadius = 50
        val leftStart = (estimatedStart - searchRadius).coerceAtLeast(0)
        // A window of 50 chars on each side of the estimate, plus the query length, clamped to the
        // content.
        val rightEnd = (estimatedStart + normQuery.length + searchRadius).coerceAtMost(content.length)
        
        for (i in leftStart..rightEnd) {
            // Tries substrings up to 10 chars longer than the normalized query, to absorb
            // zero-width chars that normalization removed. The first start in the window whose
            // substring contains the query wins, so it can sit a few chars before the actual
            // match.
            for (len in normQuery.length..(normQuery.length + 10)) {
                if (i + len <= content.length) {
                    val sub = content.substring(i, i + len)
                    if (normalizeText(sub).contains(normQuery, ignoreCase = true)) {
                        return i
                    }
                }
            }
        }
        
        // No substring in the window matched, so the proportional estimate is used as it is.
        return estimatedStart
    }

    /**
     * Helper to build clean snippet surrounding query string.
     */
    internal fun generateSnippet(content: String, query: String): String {
        val index = findMatchIndexInOriginal(content, query)
        // With no match, the first 120 chars are shown and "..." is appended.
        if (index == -1) return content.take(120) + "..."

        val range = 50
        val start = (index - range).coerceAtLeast(0)
        // Example: index 30, a 5-char query and content of 300 chars give start 0 and end 85.
        // There is no leading "...", and a trailing "..." is added because 85 < 300.
        val end = (index + query.length + range).coerceAtMost(content.length)

        // Line breaks become spaces so the snippet fits on one line.
        var snippet = content.substring(start, end).replace('\n', ' ')
        if (start > 0) snippet = "...$snippet"
        if (end < content.length) snippet = "$snippet..."

        return snippet.trim()
    }

    internal fun readTextFromUri(uri: Uri): String {
        // A null stream gives "". bufferedReader decodes UTF-8 by default, and the whole file is
        // read into memory.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return ""
        return inputStream.use { stream ->
            stream.bufferedReader().use { reader -> 
                reader.readText() 
            }
        }
    }

    internal fun parseHtmlFromUri(uri: Uri): String {
        val rawText = readTextFromUri(uri)
        // Clean out scripts and style elements
        val cleanScripts = rawText.replace(Regex("<script[\\s\\S]*?>[\\s\\S]*?<\\/script>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("<style[\\s\\S]*?>[\\s\\S]*?<\\/style>", RegexOption.IGNORE_CASE), " ")
        
        // Strip out HTML/XML tags
        val stripped = cleanScripts.replace(Regex("<[^>]*>"), " ")
        
        // Unescape common HTML entities
        return stripped.replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&nbsp;", " ")
    }

    internal fun parseRtfFromUri(uri: Uri): String {
        val rawText = readTextFromUri(uri)
        val sb = StringBuilder()
        val length = rawText.length
        var i = 0
        var ignoreDepth = 0

        while (i < length) {
            val c = rawText[i]
            // Only the chars right after '{' are checked. "\*" marks an optional destination in
            // RTF, and those are skipped together with the font, color, style and info tables.
            if (c == '{') {
                i++
                if (i < length && (
                    rawText.startsWith("\\fonttbl", i) ||
                    rawText.startsWith("\\colortbl", i) ||
                    rawText.startsWith("\\stylesheet", i) ||
                    rawText.startsWith("\\info", i) ||
                    rawText.startsWith("\\*", i) ||
                    rawText.startsWith("\\themeData", i) ||
                    rawText.startsWith("\\colorscheme", i)
                )) {
                    ignoreDepth++
                }
                continue
            }
            if (c == '}') {
                // Any closing brace lowers a positive ignoreDepth. Outside ignored groups, braces
                // produce no output.
                if (ignoreDepth > 0) ignoreDepth--
                i++
                continue
            }
            if (ignoreDepth > 0) {
                i++
                continue
            }
            if (c == '\\') {
                i++
                if (i >= length) break
                val next = rawText[i]
                // "\\", "\{" and "\}" are escaped literals and are kept as the second char.
                if (next == '\\' || next == '{' || next == '}') {
                    sb.append(next)
                    i++
                } else if (next == '\'') {
                    // Skips the quote and two hex digits of a \'hh escape, so those chars do not
                    // appear in the output.
                    i += 3
                } else if (next.isLetter()) {
                    // Reads the letters of the control word, an optional '-' and digits as its
                    // parameter, then one delimiting space, which belongs to the control word.
                    val startCmd = i
                    while (i < length && rawText[i].isLetter()) i++
                    val cmd = rawText.substring(startCmd, i)
                    val startNum = i
                    if (i < length && rawText[i] == '-') i++
                    while (i < length && rawText[i].isDigit()) i++
                    val numStr = rawText.substring(startNum, i)
                    if (i < length && rawText[i] == ' ') i++

                    if (cmd == "u" && numStr.isNotEmpty()) {
                        try {
                            var code = numStr.toInt()
                            if (code < 0) code += 65536
                            sb.append(code.toChar())
                            if (i < length && rawText[i] == '?') {
                                i++
                            }
                        } catch (e: Exception) {
                            // malformed code point is skipped
                        }
                    } else if (cmd == "par" || cmd == "line") {
                        sb.append("\n")
                    }
                } else {
                    // Other control symbols, such as "\~", are consumed and produce nothing.
                    i++
                }
                continue
            }
            // Plain chars are copied, including raw line breaks present in the RTF source.
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    internal fun parseDocxFromUri(uri: Uri): String {
        // A null stream gives "". Otherwise the file is read as a ZIP and only word/document.xml
        // is used.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return ""
        return inputStream.use { stream ->
            ZipInputStream(stream).use { zipInput ->
                var entry = zipInput.nextEntry
                var documentXml = ""
                while (entry != null) {
                    if (entry.name == "word/document.xml") {
                        // Reading from zipInput reads only the current entry. This reader is left
                        // open because closing it would close the ZIP stream, which use closes
                        // afterwards.
                        documentXml = BufferedReader(InputStreamReader(zipInput, Charsets.UTF_8)).readText()
                        break
                    }
                    entry = zipInput.nextEntry
                }
                // use is inline, so this return exits parseDocxFromUri and still closes both
                // streams.
                if (documentXml.isEmpty()) return ""
                val sb = StringBuilder()
                
                // Parse XML with a simple regex to find paragraphs and text nodes
                val pattern = Pattern.compile("<w:t[^>]*>(.*?)</w:t>|<w:p\\b|</w:p>")
                val matcher = pattern.matcher(documentXml)
                while (matcher.find()) {
                    val group = matcher.group()
                    if (group.startsWith("<w:t")) {
                        val textContent = matcher.group(1) ?: ""
                        val unescaped = textContent
                            .replace("&amp;", "&")
                            .replace("&lt;", "<")
                            .replace("&gt;", ">")
                            .replace("&quot;", "\"")
                            .replace("&apos;", "'")
                        sb.append(unescaped)
                    } else if (group == "</w:p>") {
                        sb.append("\n")
                    }
                }
                sb.toString()
            }
        }
    }

    internal fun parseOdtFromUri(uri: Uri): String {
        // Same ZIP handling as parseDocxFromUri, but reads content.xml.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return ""
        return inputStream.use { stream ->
            ZipInputStream(stream).use { zipInput ->
                var entry = zipInput.nextEntry
                var contentXml = ""
                while (entry != null) {
                    if (entry.name == "content.xml") {
                        contentXml = BufferedReader(InputStreamReader(zipInput, Charsets.UTF_8)).readText()
                        break
                    }
                    entry = zipInput.nextEntry
                }
                if (contentXml.isEmpty()) return ""
                val sb = StringBuilder()

                // Strip the XML tags while turning paragraph and heading ends into line breaks
                var inTag = false
                val tagBuffer = StringBuilder()
                // A char-level state machine: chars inside <...> collect into tagBuffer, and chars
                // outside are text. Entities are decoded only after the tags are stripped, so an
                // escaped "&lt;" in the text cannot start a tag.
                for (c in contentXml) {
                    when {
                        c == '<' -> {
                            inTag = true
                            tagBuffer.clear()
                            tagBuffer.append(c)
                        }
                        c == '>' -> {
                            inTag = false
                            tagBuffer.append(c)
                            val tag = tagBuffer.toString()
                            // Only these exact closing tags add a newline. A self-closing empty
                            // paragraph adds none.
                            if (tag == "</text:p>" || tag == "</text:h>") {
                                sb.append("\n")
                            }
                        }
                        inTag -> tagBuffer.append(c)
                        else -> sb.append(c)
                    }
                }

                // Unescape standard XML entities
                sb.toString()
                    .replace("&amp;", "&")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                    .replace("&apos;", "'")
            }
        }
    }

    /**
     * Picks a parser by lowercased extension. A name with no dot is treated as "txt", and "docm"
     * goes through the DOCX parser since it uses the same ZIP layout.
     */
    suspend fun extractTextFromSourceUri(uri: Uri, fileName: String): String = withContext(Dispatchers.IO) {
        val ext = fileName.substringAfterLast('.', "txt").lowercase()
        when (ext) {
            "docx", "docm" -> parseDocxFromUri(uri)
            "odt" -> parseOdtFromUri(uri)
            "rtf" -> parseRtfFromUri(uri)
            "html", "htm", "xhtml" -> parseHtmlFromUri(uri)
            else -> readTextFromUri(uri) // Default fallback handles txt, json, xml
        }
    }

    private fun chunkSourceText(text: String, totalPages: Int): List<String> {
        val cleanedText = text.trim()
        if (cleanedText.isEmpty()) return List(totalPages) { "" }
        if (totalPages <= 1) return listOf(cleanedText)

        // Try splitting by paragraphs to avoid splitting sentences in the middle
        val paragraphs = cleanedText.split("\\n+".toRegex())
        if (paragraphs.size >= totalPages) {
            val chunks = MutableList(totalPages) { StringBuilder() }
            val paraPerPage = paragraphs.size.toDouble() / totalPages
            for (i in paragraphs.indices) {
                val pageIdx = (i / paraPerPage).toInt().coerceIn(0, totalPages - 1)
                chunks[pageIdx].append(paragraphs[i]).append("\n")
            }
            return chunks.map { it.toString().trim() }
        }

        // Fallback: divide into exactly totalPages chunks snapping to nearest spaces
        val chunks = mutableListOf<String>()
        val totalLen = cleanedText.length
        val step = totalLen / totalPages
        var startIdx = 0

        for (i in 0 until totalPages) {
            if (i == totalPages - 1) {
                chunks.add(cleanedText.substring(startIdx))
                break
            }

            val nextBoundary = startIdx + step
            if (nextBoundary >= totalLen) {
                chunks.add(cleanedText.substring(startIdx))
                startIdx = totalLen
            } else {
                // Snap to next space or nearest space to avoid cutting words
                var searchIdx = cleanedText.indexOf(' ', nextBoundary)
                if (searchIdx == -1 || searchIdx - nextBoundary > 100) {
                    searchIdx = cleanedText.lastIndexOf(' ', nextBoundary)
                }
                
                if (searchIdx != -1 && searchIdx > startIdx) {
                    chunks.add(cleanedText.substring(startIdx, searchIdx))
                    startIdx = searchIdx + 1
                } else {
                    // if no space found, just cut word
                    chunks.add(cleanedText.substring(startIdx, nextBoundary))
                    startIdx = nextBoundary
                }
            }
        }

        // Pad chunks if needed to match exact totalPages
        while (chunks.size < totalPages) {
            chunks.add("")
        }
        return chunks
    }

    /**
     * Returns the distinct normalized words of at least 3 chars, ready for overlap counting.
     * \p{Punct} in Java regex covers only ASCII punctuation, so Arabic punctuation stays attached
     * to words.
     */
    private fun tokenizeAndNormalize(text: String): Set<String> {
        if (text.isBlank()) return emptySet()
        val normalized = normalizeText(text)
        // Split by any whitespace or punctuation
        return normalized.split("[\\s\\p{Punct}]+".toRegex())
            .map { it.trim() }
            .filter { it.length >= 3 } // Filter out too short words like "و", "در", "به"
            .toSet()
    }

    /**
     * Returns exactly totalPages strings. Each source paragraph goes to the PDF page whose words
     * overlap it most. Pages that receive no paragraph fall back to their own extracted PDF text.
     */
    private fun alignSourceTextToPdfPages(sourceText: String, pdfFile: File, totalPages: Int): List<String> {
        // Split source text into natural paragraphs
        val paragraphs = sourceText.split("\\n+".toRegex())
            .map { it.trim() }
            .filter { it.isNotBlank() }

        // With no paragraphs, every page gets "" instead of PDF text.
        if (paragraphs.isEmpty() || totalPages <= 0) {
            return List(totalPages) { "" }
        }

        // 1. Extract PDF text per page
        val pdfPageTokens = try {
            // If iText cannot open the PDF, every page has an empty token set, so every paragraph
            // takes the linear fallback below.
            val pdfReader = PdfReader(pdfFile.absolutePath)
            try {
                List(totalPages) { pageIndex ->
                    val rawText = try {
                        PdfTextExtractor.getTextFromPage(pdfReader, pageIndex + 1) ?: ""
                    } catch (_: Exception) {
                        ""
                    }
                    // Uses the same conversion as PDF indexing, so page tokens are comparable with
                    // tokens from the source text.
                    val logicalPageText = convertVisualToLogical(rawText)
                    tokenizeAndNormalize(logicalPageText)
                }
            } finally {
                try { pdfReader.close() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            Log.e("BookRepository", "Failed to open PDF for page alignment", e)
            List(totalPages) { emptySet<String>() }
        }

        // 2. Map paragraphs
        val paragraphsByPage = mutableMapOf<Int, MutableList<String>>()
        var lastMappedPage = 0

        paragraphs.forEachIndexed { idx, para ->
            val paraTokens = tokenizeAndNormalize(para)
            var bestPage = -1
            var maxOverlap = 0

            if (paraTokens.isNotEmpty()) {
                for (pageIdx in 0 until totalPages) {
                    val pageTokens = pdfPageTokens[pageIdx]
                    val overlap = paraTokens.intersect(pageTokens).size
                    // Strict > means a tie keeps the lowest page index that reached the count.
                    if (overlap > maxOverlap) {
                        maxOverlap = overlap
                        bestPage = pageIdx
                    }
                }
            }

            // 3. Fallback to linear mapping if no overlap found or paragraph has insufficient tokens
            if (maxOverlap < 1 || bestPage == -1) {
                // Places the paragraph by its position in the source. Example: paragraph 5 of 20
                // with 8 pages gives progress 0.25 and page 2.
                val progress = idx.toFloat() / paragraphs.size.coerceAtLeast(1)
                bestPage = (progress * totalPages).toInt().coerceIn(0, totalPages - 1)
                // Prevent jumping back
                if (bestPage < lastMappedPage) {
                    bestPage = lastMappedPage
                }
            }

            // Updated after every paragraph, so the next fallback cannot go below this page.
            lastMappedPage = bestPage
            paragraphsByPage.getOrPut(bestPage) { mutableListOf() }.add(para)
        }

        // 4. Assemble text for each page with fallbacks
        val pageTexts = mutableListOf<String>()
        var openedPdfReader: PdfReader? = null
        try {
            // A second reader serves the pages that got no paragraph. If it fails to open, it
            // stays null and those pages become "".
            openedPdfReader = PdfReader(pdfFile.absolutePath)
        } catch (_: Exception) {}

        try {
            for (pageIdx in 0 until totalPages) {
                val mapped = paragraphsByPage[pageIdx]
                if (mapped != null && mapped.isNotEmpty()) {
                    // Paragraphs placed on the same page are joined by a blank line, in source
                    // order.
                    pageTexts.add(mapped.joinToString("\n\n"))
                } else {
                    // Fallback to raw standard PDF text for this page
                    val rawPageText = if (openedPdfReader != null) {
                        try {
                            PdfTextExtractor.getTextFromPage(openedPdfReader, pageIdx + 1) ?: ""
                        } catch (_: Exception) {
                            ""
                        }
                    } else {
                        ""
                    }
                    // Each iteration adds exactly one entry, so the list size equals totalPages.
                    pageTexts.add(convertVisualToLogical(rawPageText))
                }
            }
        } finally {
            try { openedPdfReader?.close() } catch (_: Exception) {}
        }

        return pageTexts
    }

    /**
     * Page rows are deleted first, whichever path runs. The source path is used only when the file
     * exists and yields non-blank text. Otherwise, or if it throws, the PDF path runs.
     */
    suspend fun indexBookContent(bookId: Long, pdfFile: File, sourceFilePath: String?, totalPagesCount: Int) = withContext(Dispatchers.IO) {
        // Clear any previously indexed pages for this book to prevent duplication
        bookDao.deletePagesByBookId(bookId)

        if (sourceFilePath != null && File(sourceFilePath).exists()) {
            // Use custom source file text mapped to pages
            val sourceFile = File(sourceFilePath)
            try {
                // A file Uri lets the same contentResolver-based parsers read the stored copy.
                val sourceUri = Uri.fromFile(sourceFile)
                val fullSourceText = extractTextFromSourceUri(sourceUri, sourceFile.name)
                if (fullSourceText.isNotBlank()) {
                    Log.d("BookRepository", "Indexing from attached source file and aligning with PDF: ${sourceFile.name}")
                    // With totalPagesCount 0, the aligned list is empty, so no pages are stored
                    // and the PDF path is not reached.
                    val alignedPageTexts = alignSourceTextToPdfPages(fullSourceText, pdfFile, totalPagesCount)

                    // pageNumber is the list index, matching the 0-based numbering used by
                    // indexPdfPages.
                    val pagesToInsert = alignedPageTexts.mapIndexed { index, pageText ->
                        PdfPage(
                            bookId = bookId,
                            pageNumber = index, // 0-indexed
                            content = pageText,
                            searchContent = normalizeText(pageText)
                        )
                    }
                    
                    // Insert into database in batches of 50
                    pagesToInsert.chunked(50).forEach { chunk ->
                        bookDao.insertPages(chunk)
                    }
                    // Returning here skips the PDF path once source text has been stored.
                    return@withContext
                }
            } catch (e: Exception) {
                // Any exception while reading or aligning the source falls through to the PDF
                // extraction below.
                Log.e("BookRepository", "Failed to index from source file $sourceFilePath, falling back to PDF", e)
            }
        }

        // Fall back to PDF parsing
        indexPdfPages(bookId, pdfFile)
    }

    internal fun copyUriToFile(uri: Uri, destFile: File) {
        // Throws IllegalArgumentException when the resolver returns no stream. Callers that catch
        // it treat it like any other failed copy.
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Cannot open stream for Uri: $uri")
        // FileOutputStream truncates an existing destFile, so a retry overwrites the earlier
        // content.
        inputStream.use { input ->
            FileOutputStream(destFile).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Renders page 0 into a fixed 450×600 bitmap and writes it as a JPEG at quality 85. Returns
     * false when the PDF has no pages or any step throws.
     */
    private fun generateCoverImageFromPdf(pdfFile: File, outputFile: File): Boolean {
        try {
            val fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = try { PdfRenderer(fileDescriptor) } catch (e: Exception) { fileDescriptor.close(); throw e }
            if (renderer.pageCount > 0) {
                val page = renderer.openPage(0)
                val width = 450
                val height = 600
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The bitmap is filled with white before rendering, so transparent page areas come
                // out white in the JPEG.
                canvas.drawColor(Color.WHITE)
                
                // With no clip rectangle and no transform, the page is mapped onto the whole
                // bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                page.close()
                renderer.close()
                fileDescriptor.close()
                
                val outStream = FileOutputStream(outputFile)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream)
                outStream.flush()
                outStream.close()
                return true
            }
            renderer.close()
            fileDescriptor.close()
        } catch (e: Exception) {
            Log.e("BookRepository", "Failed generating PDF preview cover", e)
        }
        return false
    }
}
