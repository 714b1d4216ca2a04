/*
 * Holds the screen state of a PDF library app as StateFlows and turns UI calls into repository
 * work run on viewModelScope. Navigation drives the reader: moving to a Reader route loads the
 * book and resets reader state, and returning to the library clears that state. Two collectors
 * started in init run the global search and the in-book search after a debounce, and the in-book
 * search also picks a current match and page. selectPage and the match navigation methods write
 * the page back to the repository as the book's last read page. When the repository reports an
 * empty library, a small two-language PDF is built in the cache directory and imported.
 */
package com.example.ui

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.Book
import com.example.data.BookRepository
import com.example.data.PdfPage
import com.example.data.SearchMatch
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.PdfWriter
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the Application is available to the repository and to cacheDir in
 * the sample builder. Every coroutine here runs in viewModelScope and is cancelled with the view
 * model.
 */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A single repository built from the application context handles all persistence, search and
     * import for this view model.
     */
    private val repository = BookRepository(application)

    // Routes
    private val _currentRoute = MutableStateFlow<Route>(Route.Library)
    /**
     * navigateTo and goBack are the only writers of this value.
     */
    val currentRoute = _currentRoute.asStateFlow()

    // Book collection
    val books = repository.allBooks.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    // Global search state
    private val _globalSearchQuery = MutableStateFlow("")
    /**
     * Updated on every keystroke through setGlobalSearchQuery. The init collector reads it only
     * after a 350 ms quiet period.
     */
    val globalSearchQuery = _globalSearchQuery.asStateFlow()

    /**
     * Results of the last completed global search. The collector empties this list whenever the
     * trimmed query is shorter than two characters.
     */
    private val _globalSearchResults = MutableStateFlow<List<SearchMatch>>(emptyList())
    val globalSearchResults = _globalSearchResults.asStateFlow()

    /**
     * Set to true only while the repository search call is running.
     */
    private val _isGlobalSearching = MutableStateFlow(false)
    val isGlobalSearching = _isGlobalSearching.asStateFlow()

    // Importing state
    private val _isImporting = MutableStateFlow(false)
    val isImporting = _isImporting.asStateFlow()

    /**
     * Stays null until the first import or update. The final success or failure message stays
     * visible after the busy flag is cleared.
     */
    private val _importProgress = MutableStateFlow<String?>(null)
    val importProgress = _importProgress.asStateFlow()

    // Active Reader state
    private val _activeBook = MutableStateFlow<Book?>(null)
    /**
     * Null whenever the reader is closed. setupReader sets it, and saveActiveBookPageState
     * replaces it with a copy each time a page is saved.
     */
    val activeBook = _activeBook.asStateFlow()

    /**
     * Taken from book.totalPages. selectPage uses it as the exclusive upper bound.
     */
    private val _activeBookPagesTotal = MutableStateFlow(0)
    val activeBookPagesTotal = _activeBookPagesTotal.asStateFlow()

    /**
     * Uses the same numbering as PdfPage.pageNumber. selectPage accepts values from 0 to total
     * minus one.
     */
    private val _currentPage = MutableStateFlow(0)
    val currentPage = _currentPage.asStateFlow()

    /**
     * setZoom keeps this value between 1.0 and 4.0, and it is reset to 1.0 whenever the reader is
     * set up or cleared.
     */
    private val _zoomLevel = MutableStateFlow(1.0f)
    val zoomLevel = _zoomLevel.asStateFlow()

    private val _isFullScreenReader = MutableStateFlow(false)
    val isFullScreenReader = _isFullScreenReader.asStateFlow()

    // In-book local search state
    private val _localSearchQuery = MutableStateFlow("")
    val localSearchQuery = _localSearchQuery.asStateFlow()

    private val _localSearchResults = MutableStateFlow<List<PdfPage>>(emptyList())
    val localSearchResults = _localSearchResults.asStateFlow()

    /**
     * -1 means no match is selected. Any other value is an index into localSearchResults.
     */
    private val _currentMatchIndex = MutableStateFlow(-1)
    val currentMatchIndex = _currentMatchIndex.asStateFlow()

    private val _isLocalSearching = MutableStateFlow(false)
    val isLocalSearching = _isLocalSearching.asStateFlow()

    // Theme & Language states
    private val _isDarkTheme = MutableStateFlow(true) // Default is dark monochrome
    val isDarkTheme = _isDarkTheme.asStateFlow()

    private val _isPersian = MutableStateFlow(true) // Default is Persian RTL
    val isPersian = _isPersian.asStateFlow()

    init {
        // Debounce search query
        viewModelScope.launch {
            // debounce runs before distinctUntilChanged, so a query that returns to the last
            // searched text is dropped. For example, after "ab" is searched, typing "abc" and then
            // deleting back to "ab" within 350 ms emits "ab" again and causes no new search. The
            // comparison uses the untrimmed string.
            _globalSearchQuery
                .debounce(350)
                .distinctUntilChanged()
                .collect { query ->
                    if (query.trim().length < 2) {
                        // For example, " a " trims to "a", which has length 1. The results are
                        // cleared without calling the repository, and the busy flag is left
                        // unchanged.
                        _globalSearchResults.value = emptyList()
                    } else {
                        _isGlobalSearching.value = true
                        // The repository always receives the trimmed query.
                        _globalSearchResults.value = repository.searchAcrossAllBooks(query.trim())
                        _isGlobalSearching.value = false
                    }
                }
        }

        // In-book local search listener
        viewModelScope.launch {
            // Only the book id feeds the combine, and distinctUntilChanged filters it. Page saves
            // replace activeBook with a copy that has the same id, so they do not start a new
            // search. The 250 ms debounce applies to changes in either input.
            _localSearchQuery
                .combine(_activeBook.map { it?.id }.distinctUntilChanged()) { query, bookId ->
                    query to bookId
                }
                .debounce(250)
                .collect { (query, bookId) ->
                    if (bookId == null || query.trim().length < 2) {
                        // With no open book, or a trimmed query shorter than two characters, both
                        // the results and the selection are reset.
                        _localSearchResults.value = emptyList()
                        _currentMatchIndex.value = -1
                    } else {
                        _isLocalSearching.value = true
                        val results = repository.searchLocalBook(bookId, query.trim())
                        _localSearchResults.value = results
                        if (results.isNotEmpty()) {
                            // Prefer a match on the current page, otherwise jump to the first match
                            val currentPageMatchIdx = results.indexOfFirst { it.pageNumber == _currentPage.value }
                            if (currentPageMatchIdx != -1) {
                                _currentMatchIndex.value = currentPageMatchIdx
                            } else {
                                _currentMatchIndex.value = 0
                                // This jump is not passed to saveActiveBookPageState, so the
                                // stored last read page does not change here.
                                _currentPage.value = results[0].pageNumber
                            }
                        } else {
                            _currentMatchIndex.value = -1
                        }
                        _isLocalSearching.value = false
                    }
                }
        }

        // Add sample pre-built data if library is empty!
        viewModelScope.launch {
            // The collector stays active for the life of the view model. Every emitted empty list
            // runs the sample builder, including the one that follows deleting the last book.
            repository.allBooks.collect { list ->
                if (list.isEmpty()) {
                    generateAndImportSampleBook()
                }
            }
        }
    }

    fun toggleLanguage() {
        _isPersian.value = !_isPersian.value
    }

    fun toggleTheme() {
        _isDarkTheme.value = !_isDarkTheme.value
    }

    /**
     * The route changes at once, but setupReader loads the book in a coroutine, so activeBook
     * updates later. Routes other than Reader and Library leave the reader state as it is.
     */
    fun navigateTo(route: Route) {
        _currentRoute.value = route
        if (route is Route.Reader) {
            setupReader(route.bookId, route.initialPage, route.searchQuery)
        } else if (route is Route.Library) {
            clearReader()
        }
    }

    /**
     * Always returns to Library, whatever the current route is.
     */
    fun goBack() {
        _currentRoute.value = Route.Library
        clearReader()
    }

    fun setGlobalSearchQuery(query: String) {
        _globalSearchQuery.value = query
    }

    fun setLocalSearchQuery(query: String) {
        _localSearchQuery.value = query
    }

    // Import book from file
    fun importBook(title: String, pdfUri: Uri, customCoverUri: Uri? = null, sourceUri: Uri? = null, sourceFileName: String? = null) {
        // Import and update share isImporting and importProgress, so the UI shows one busy
        // indicator for both.
        viewModelScope.launch {
            _isImporting.value = true
            _importProgress.value = "Indexing and processing PDF pages..."
            try {
                // Any exception from the repository becomes a failure message built from its
                // localized text.
                repository.importNewBook(title, pdfUri, customCoverUri, sourceUri, sourceFileName)
                _importProgress.value = "Import successful!"
            } catch (e: Exception) {
                Log.e("LibraryViewModel", "Error importing book", e)
                _importProgress.value = "Import failed: ${e.localizedMessage}"
            } finally {
                // The finally block clears the busy flag on success and on failure alike, so the UI
                // never stays stuck in the importing state; the result message stays for the user.
                _isImporting.value = false
            }
        }
    }

    // Edit book details
    fun updateBook(book: Book, newTitle: String, updatedPdf: Uri? = null, updatedCover: Uri? = null, updatedSource: Uri? = null, updatedSourceFileName: String? = null) {
        // Each null Uri argument is passed to the repository unchanged, together with the new
        // title.
        viewModelScope.launch {
            _isImporting.value = true
            _importProgress.value = "Updating book assets..."
            try {
                repository.updateBookDetails(book, newTitle, updatedPdf, updatedCover, updatedSource, updatedSourceFileName)
                _importProgress.value = "Update complete"
            } catch (e: Exception) {
                Log.e("LibraryViewModel", "Error updating book", e)
                _importProgress.value = "Update failed: ${e.localizedMessage}"
            } finally {
                _isImporting.value = false
            }
        }
    }

    fun deleteBook(book: Book) {
        viewModelScope.launch {
            // Nothing in this view model changes books directly. The list reflects whatever
            // repository.allBooks emits after the delete.
            repository.deleteBook(book)
        }
    }

    fun toggleFavorite(book: Book) {
        viewModelScope.launch {
            // Saves a copy of the given book with the favorite flag flipped. All other fields come
            // from the passed instance.
            repository.saveBookState(book.copy(isFavorite = !book.isFavorite))
        }
    }

    // Reader operations
    fun selectPage(index: Int) {
        // Out-of-range indexes are ignored. For example, with 10 pages, index 10 or -1 leaves the
        // page unchanged and saves nothing.
        if (index >= 0 && index < _activeBookPagesTotal.value) {
            _currentPage.value = index
            saveActiveBookPageState(index)
        }
    }

    fun setZoom(level: Float) {
        // For example, 0.5 becomes 1.0 and 5.0 becomes 4.0.
        _zoomLevel.value = level.coerceIn(1.0f, 4.0f)
    }

    fun toggleFullScreen() {
        _isFullScreenReader.value = !_isFullScreenReader.value
    }

    fun navigateToNextMatch() {
        val matches = _localSearchResults.value
        val currIdx = _currentMatchIndex.value
        // Does nothing until a match is selected. The index wraps around, so with 3 matches, index
        // 2 moves to 0.
        if (matches.isNotEmpty() && currIdx != -1) {
            val nextIdx = (currIdx + 1) % matches.size
            _currentMatchIndex.value = nextIdx
            _currentPage.value = matches[nextIdx].pageNumber
            saveActiveBookPageState(matches[nextIdx].pageNumber)
        }
    }

    fun navigateToPrevMatch() {
        val matches = _localSearchResults.value
        val currIdx = _currentMatchIndex.value
        if (matches.isNotEmpty() && currIdx != -1) {
            // Wraps the other way, so with 3 matches, index 0 moves to 2.
            val prevIdx = if (currIdx - 1 < 0) matches.size - 1 else currIdx - 1
            _currentMatchIndex.value = prevIdx
            _currentPage.value = matches[prevIdx].pageNumber
            saveActiveBookPageState(matches[prevIdx].pageNumber)
        }
    }

    /**
     * If no book has this id, the reader state stays unchanged even though the route is already
     * Reader. A negative initialPage resumes at lastReadPage; for example, -1 with lastReadPage 12
     * opens page 12. Setting the local query here lets the search collector run for the new book
     * and prefer a match on this page.
     */
    private fun setupReader(bookId: Long, initialPage: Int, searchQuery: String? = null) {
        viewModelScope.launch {
            val book = repository.getBookById(bookId)
            if (book != null) {
                _activeBook.value = book
                _activeBookPagesTotal.value = book.totalPages
                _currentPage.value = if (initialPage >= 0) initialPage else book.lastReadPage
                _zoomLevel.value = 1.0f
                _isFullScreenReader.value = false
                _localSearchQuery.value = searchQuery ?: ""
                _localSearchResults.value = emptyList()
                _currentMatchIndex.value = -1
            }
        }
    }

    /**
     * Captures the active book when called, then updates the in-memory copy before persisting it.
     * The copy keeps the same id, so the local search does not restart.
     */
    private fun saveActiveBookPageState(pageIndex: Int) {
        val book = _activeBook.value
        if (book != null) {
            viewModelScope.launch {
                val updatedBook = book.copy(lastReadPage = pageIndex)
                _activeBook.value = updatedBook
                repository.saveBookState(updatedBook)
            }
        }
    }

    /**
     * Setting activeBook to null and the query to empty also makes the local search collector
     * clear its results after its debounce.
     */
    private fun clearReader() {
        _activeBook.value = null
        _currentPage.value = 0
        _zoomLevel.value = 1.0f
        _isFullScreenReader.value = false
        _localSearchQuery.value = ""
        _localSearchResults.value = emptyList()
        _currentMatchIndex.value = -1
    }

    // Utility for view typography/RTL display
    fun normalizeText(text: String): String {
        // Delegates to the repository, so reader text and search text are normalized the same way.
        return repository.normalizeText(text)
    }

    // Helper method to sequentially write and import an awesome starter manual
    private suspend fun generateAndImportSampleBook() {
        // Any failure is only logged, and the library stays empty until the next empty emission
        // runs this method again.
        try {
            val cacheDir = getApplication<Application>().cacheDir
            // Uses a fixed name in cacheDir, so an earlier leftover file is deleted before the new
            // one is written.
            val tempFile = File(cacheDir, "minimalist_guide.pdf")

            // If previous temp file exists, delete it
            if (tempFile.exists()) {
                tempFile.delete()
            }

            // Build iText document into the temp file
            val document = Document()
            // The writer must be attached before open; it streams the document into the temp file.
            PdfWriter.getInstance(document, FileOutputStream(tempFile))
            document.open()

            // Page Cover
            val cover = Paragraph("\n\nTHE ART OF SIMPLICITY\nهنر سادگی\n\n")
            cover.alignment = Element.ALIGN_CENTER
            document.add(cover)

            val subtitle = Paragraph("A Guide to Modern Monochrome PDF Libraries\nراهنمای کتابخانه‌های دیجیتال مینیمال مدرن\n\n\n\n\n")
            subtitle.alignment = Element.ALIGN_CENTER
            document.add(subtitle)

            val authors = Paragraph("Written and Designed by Kian Farahani\nطراحی شده توسط کیان فراهانی\n\n")
            authors.alignment = Element.ALIGN_CENTER
            document.add(authors)

            val timestamp = Paragraph("Published: June 2026 (تاریخ انتشار: خرداد ۱۴۰۵)\n")
            timestamp.alignment = Element.ALIGN_CENTER
            document.add(timestamp)

            // Ends the cover page, so the following paragraphs start on page 2.
            document.newPage()

            // Page 2: Strategy content
            document.add(Paragraph("I. Strategy of Minimalism (راز ساده‌زیستی و طراحی مینیمال)\n\n"))
            document.add(Paragraph("In a digital landscape filled with noise, minimalism is a sanctuary. A perfect black-and-white (monochrome) design brings focus directly to the literature, utilizing generous negative space and the elegant Vazir typeface.\n\n" +
                    "در دنیای شلوغ دیجیتال، مینیمالیسم یک پناهگاه برای مطالعه است. طراحی سیاه و سفید به کلمات جان می‌دهد و تمرکز را روی ادبیات می‌گذارد. کتابخوان دیجیتال وزیر با پشتیبانی کامل از زبان فارسی و قلم زیبای وزیر طراحی شده است تا تجربه‌ای بی‌بدیل ارائه دهد. هنر سادگی در حذف زوایاست.\n" +
                    "Highlights of this digital space:\n" +
                    "- Offline PDF Text Stripping and indexing pages in Room database.\n" +
                    "- Multi-level Global search + In-Book word highlights.\n" +
                    "- Support for swiping left/right in the reader to change pages.\n"))
            
            // Starts page 3 for the second section.
            document.newPage()

            // Page 3: Architecture Content
            document.add(Paragraph("II. Engineering and Navigation (مهندسی و ناوبری کتابخوان)\n\n"))
            document.add(Paragraph("This application lists books dynamically, offering high-fidelity page rendering and instantaneous phrase search.\n" +
                    "ویژگی‌های برجسته این نسخه:\n" +
                    "۱. ورق زدن صفحات کتاب با کشیدن دست روی صفحه به چپ و راست (حرکات لمسی راحت)\n" +
                    "۲. سیستم جستجوی پیشرفته کتاب‌ها با پشتیبانی از حروف فارسی و تصحیح خودکار جهت متون\n" +
                    "۳. دکمه تغییر زبان میان انگلیسی و فارسی به همراه چیدمان‌های راست‌چین (RTL) زیبا\n" +
                    "۴. قابلیت بزرگنمایی پویا و حالت مطالعه تمام صفحه به همراه تفکیک بخش‌های دلخواه و نشان کردن کتاب‌ها.\n\n" +
                    "Technical Details (مشخصات فنی):\n" +
                    "Database Version: 1\n" +
                    "Encoding support: UTF-8 and Persian (Vazir fonts integration)\n" +
                    "Target API level: 36 (Android 15+ compatible renderer)\n"))

            // Closing the document finishes the PDF and closes the output stream. The import below
            // must not read the file before this step.
            document.close()

            // Read generated file to import into our repository naturally
            val uri = Uri.fromFile(tempFile)
            // Imports with a title and the file Uri only, so the book has no custom cover or
            // source file.
            repository.importNewBook("The Art of Simplicity.pdf", uri)

            // Delete temp file
            tempFile.delete()

        } catch (e: Exception) {
            Log.e("LibraryViewModel", "Failed generating standard initial manual", e)
        }
    }
}
