/*
 * Room row holding one page's text for a book, plus a separate search text defaulting to empty.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pdf_pages")
data class PdfPage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookId: Long,
    val pageNumber: Int,
    val content: String,
    val searchContent: String = ""
)
