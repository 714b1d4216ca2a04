package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per imported book, with the paths of its copied files and the reader's state.
 */
@Entity(tableName = "books")
data class Book(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val coverImagePath: String?,
    val pdfFilePath: String,
    val totalPages: Int,
    val sourceFilePath: String?,
    val lastReadPage: Int = 0,
    val isFavorite: Boolean = false
)
