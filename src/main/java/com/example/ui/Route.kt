/*
 * Closed set of screen destinations: the library list, a reader and a book editor.
 */
package com.example.ui

sealed class Route {
    object Library : Route()
    data class Reader(val bookId: Long, val initialPage: Int = -1, val searchQuery: String? = null) : Route()
    data class EditBook(val bookId: Long) : Route()
}
