/*
 * Searches one book's stored pages on the IO dispatcher by querying the DAO once per variant from
 * getSearchVariants and merging the results.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BookRepository.searchLocalBook(
    query: String,
    bookId: Long
): List<PdfPage> = withContext(Dispatchers.IO) {
    // A blank query returns early without touching the DAO.
    if (query.isBlank()) return@withContext emptyList()
    val variants = getSearchVariants(query)
    val allPages = mutableListOf<PdfPage>()
    for (variant in variants) {
        allPages.addAll(bookDao.searchPagesInBook(bookId, variant))
    }
    // Remove duplicates by id
    allPages.distinctBy { it.id }
}
