/*
 * Updates a book's title and, when new URIs are given, copies a new PDF, cover or source file into
 * the app's files directory. A new PDF is opened with PdfRenderer to read its page count. A new
 * PDF, or a source file that copied successfully, triggers re-indexing. The row is written through
 * the DAO before the replaced files are deleted.
 */
package com.example.data

import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BookRepository.updateBookDetails(
    book: Book,
    newTitle: String,
    newPdfUri: Uri?,
    newCoverUri: Uri?,
    newSourceUri: Uri?,
    newSourceFileName: String?
): Book = withContext(Dispatchers.IO) {
    var updatedBook = book.copy(title = newTitle)
    // One random id per update, so the PDF, cover and source copies made together share the same
    // name suffix.
    val uniqueId = UUID.randomUUID().toString()
    
    var shouldReindex = false

    if (newPdfUri != null) {
        val booksDir = File(context.filesDir, "books")
        booksDir.mkdirs()
        val destPdfFile = File(booksDir, "pdf_${uniqueId}.pdf")
        // This copy has no catch of its own, so an exception from it ends the update before any
        // row change or deletion.
        copyUriToFile(newPdfUri, destPdfFile)

        var totalPages = 0
        try {
            val pfd = ParcelFileDescriptor.open(destPdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            // If the renderer can't be built, the descriptor is closed before rethrowing, and the
            // outer catch leaves totalPages at 0.
            val renderer = try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }
            val count = renderer.pageCount
            renderer.close()
            pfd.close()
            totalPages = count
        } catch (e: Exception) {
            // Page count stays 0 if the PDF can't be opened
        }
        updatedBook = updatedBook.copy(pdfFilePath = destPdfFile.absolutePath, totalPages = totalPages)
        shouldReindex = true
    }

    // A failed cover copy is only logged, and the book keeps its old cover path.
    if (newCoverUri != null) {
        val coversDir = File(context.filesDir, "covers")
        coversDir.mkdirs()
        val destCoverFile = File(coversDir, "cover_${uniqueId}.jpg")
        try {
            copyUriToFile(newCoverUri, destCoverFile)
            updatedBook = updatedBook.copy(coverImagePath = destCoverFile.absolutePath)
        } catch (e: Exception) {
            Log.e("BookRepository", "Failed to copy cover image update", e)
        }
    }

    if (newSourceUri != null && newSourceFileName != null) {
        val sourcesDir = File(context.filesDir, "sources")
        sourcesDir.mkdirs()
        // For example, "notes.md" gives "md", and "notes" (no dot) falls back to "txt".
        val extension = newSourceFileName.substringAfterLast('.', "txt")
        val destSourceFile = File(sourcesDir, "source_${uniqueId}.${extension}")
        try {
            copyUriToFile(newSourceUri, destSourceFile)
            updatedBook = updatedBook.copy(sourceFilePath = destSourceFile.absolutePath)
            shouldReindex = true
        } catch (e: Exception) {
            Log.e("BookRepository", "Failed to copy source file update", e)
        }
    }

    // Indexing uses the original book.id with the updated paths, so a new source alone is
    // re-indexed against the existing PDF. It is skipped if that PDF file is missing.
    if (shouldReindex) {
        val pdfFileObj = File(updatedBook.pdfFilePath)
        if (pdfFileObj.exists()) {
            indexBookContent(
                bookId = book.id,
                pdfFile = pdfFileObj,
                sourceFilePath = updatedBook.sourceFilePath,
                totalPagesCount = updatedBook.totalPages
            )
        }
    }

    bookDao.updateBook(updatedBook)

    // The old files are deleted only once the row names their copies, so an update that fails
    // on the way keeps the book's files on disk.
    // Delete old PDF
    val oldPdf = File(book.pdfFilePath)
    if (updatedBook.pdfFilePath != book.pdfFilePath && oldPdf.exists()) oldPdf.delete()
    // Delete old cover
    if (book.coverImagePath != null && updatedBook.coverImagePath != book.coverImagePath) {
        val oldCover = File(book.coverImagePath)
        // The path must contain the files directory path, so a cover stored elsewhere is left on
        // disk.
        if (oldCover.exists() && book.coverImagePath.contains(context.filesDir.absolutePath)) {
            oldCover.delete()
        }
    }
    // Delete old source
    if (book.sourceFilePath != null && updatedBook.sourceFilePath != book.sourceFilePath) {
        val oldSource = File(book.sourceFilePath)
        if (oldSource.exists() && book.sourceFilePath.contains(context.filesDir.absolutePath)) {
            oldSource.delete()
        }
    }
    // Returns the copy that was written, with its new paths and page count.
    updatedBook
}
