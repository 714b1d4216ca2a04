/*
 * Pairs a book with a page number and a text snippet.
 */
package com.example.data

data class SearchMatch(
    val book: Book,
    val pageNumber: Int,
    val snippet: String
)
