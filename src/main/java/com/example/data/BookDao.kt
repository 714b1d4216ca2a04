package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class BookDao {
    @Query("SELECT * FROM books ORDER BY id DESC")
    abstract fun getAllBooks(): Flow<List<Book>>

    @Query("SELECT * FROM books WHERE id = :id")
    abstract fun getBookByIdFlow(id: Long): Flow<Book?>

    @Query("SELECT * FROM books WHERE id = :id")
    abstract suspend fun getBookById(id: Long): Book?

    @Insert
    abstract suspend fun insertBook(book: Book): Long

    @Update
    abstract suspend fun updateBook(book: Book)

    @Delete
    abstract suspend fun deleteBook(book: Book)

    @Query("DELETE FROM pdf_pages WHERE bookId = :bookId")
    abstract suspend fun deletePagesByBookId(bookId: Long)

    @Insert
    abstract suspend fun insertPage(page: PdfPage)

    @Insert
    abstract suspend fun insertPages(pages: List<PdfPage>)

    @Query("SELECT * FROM pdf_pages WHERE content LIKE '%' || :query || '%' OR searchContent LIKE '%' || :query || '%' ORDER BY bookId, pageNumber")
    abstract suspend fun searchPages(query: String): List<PdfPage>

    @Query("SELECT * FROM pdf_pages WHERE bookId = :bookId AND (content LIKE '%' || :query || '%' OR searchContent LIKE '%' || :query || '%') ORDER BY pageNumber")
    abstract suspend fun searchPagesInBook(bookId: Long, query: String): List<PdfPage>

    /** Pages of the book that match any of the queries, in page order, each once. */
    open suspend fun searchPagesInBook(bookId: Long, queries: List<String>): List<PdfPage> =
        queries.flatMap { searchPagesInBook(bookId, it) }.distinctBy { it.id }.sortedBy { it.pageNumber }
}
