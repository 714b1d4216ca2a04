package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun EditBookScreen(viewModel: LibraryViewModel, bookId: Long, isPersian: Boolean) {
    fun t(key: String) = Locales.get(key, isPersian)
    val books by viewModel.books.collectAsState()
    val book = books.find { it.id == bookId } ?: return
    val context = LocalContext.current
    var title by remember(book.id) { mutableStateOf(book.title) }
    val pdf = rememberPickedFile("application/pdf")
    val cover = rememberPickedFile("image/*")
    val source = rememberPickedFile("*/*")

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t("edit_metadata"), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(t("book_title")) }, singleLine = true)
        Text(t("modify_pdf"), fontWeight = FontWeight.Bold)
        PickerRow(t("replace_file"), if (pdf.uri != null) t("copied") else t("keep_file"), pdf.pick)
        Text(t("modify_cover"), fontWeight = FontWeight.Bold)
        PickerRow(t("replace_cover"), if (cover.uri != null) t("copied") else t("keep_cover"), cover.pick)
        Text(t("modify_source"), fontWeight = FontWeight.Bold)
        PickerRow(t("replace_source"), if (source.uri != null) t("copied_source") else t("keep_source"), source.pick)
        Row {
            TextButton(onClick = { viewModel.navigateTo(Route.Library) }) { Text(t("dismiss")) }
            TextButton(onClick = {
                viewModel.updateBook(book, title, pdf.uri, cover.uri, source.uri, source.uri?.let { displayName(context, it) })
                viewModel.navigateTo(Route.Library)
            }) { Text(t("save")) }
        }
    }
}
