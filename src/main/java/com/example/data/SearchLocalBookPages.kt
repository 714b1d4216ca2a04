package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BookRepository.searchLocalBook(
    query: String,
    bookId: Long
): List<PdfPage> = withContext(Dispatchers.IO) {
    if (query.isBlank()) return@withContext emptyList()
    val variants = getSearchVariants(query)
    val allPages = mutableListOf<PdfPage>()
    // Each variant is queried separately, so a page matching several variants is added once per
    // match.
    for (variant in variants) {
        val pages = bookDao.searchPagesInBook(bookId, variant)
        allPages.addAll(pages)
    }
    // Remove duplicates by id
    allPages.distinctBy { it.id }
}
