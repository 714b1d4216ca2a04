package com.example.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
    var pdfUri by remember { mutableStateOf<Uri?>(null) }
    var coverUri by remember { mutableStateOf<Uri?>(null) }
    var sourceUri by remember { mutableStateOf<Uri?>(null) }
    val pdfPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { if (it != null) pdfUri = it }
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) coverUri = it }
    val sourcePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { if (it != null) sourceUri = it }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t("edit_metadata"), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(t("book_title")) }, singleLine = true)
        Text(t("modify_pdf"), fontWeight = FontWeight.Bold)
        PickerRow(t("replace_file"), if (pdfUri != null) t("copied") else t("keep_file")) {
            pdfPicker.launch(arrayOf("application/pdf"))
        }
        Text(t("modify_cover"), fontWeight = FontWeight.Bold)
        PickerRow(t("replace_cover"), if (coverUri != null) t("copied") else t("keep_cover")) { coverPicker.launch("image/*") }
        Text(t("modify_source"), fontWeight = FontWeight.Bold)
        PickerRow(t("replace_source"), if (sourceUri != null) t("copied_source") else t("keep_source")) {
            sourcePicker.launch(arrayOf("*/*"))
        }
        Row {
            TextButton(onClick = { viewModel.navigateTo(Route.Library) }) { Text(t("dismiss")) }
            TextButton(onClick = {
                val source = sourceUri
                viewModel.updateBook(book, title, pdfUri, coverUri, source, source?.let { displayName(context, it) })
                viewModel.navigateTo(Route.Library)
            }) { Text(t("save")) }
        }
    }
}
