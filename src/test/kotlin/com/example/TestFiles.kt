package com.example

import com.itextpdf.text.Document
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.PdfWriter
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes a PDF with one paragraph of text on each page. */
fun writePdf(file: File, vararg pages: String): File {
    val document = Document()
    PdfWriter.getInstance(document, FileOutputStream(file))
    document.open()
    pages.forEachIndexed { i, text ->
        if (i > 0) document.newPage()
        document.add(Paragraph(text))
    }
    document.close()
    return file
}

/** Writes a zip holding one entry, as docx and odt files are. */
fun writeZip(file: File, entry: String, content: String): File {
    ZipOutputStream(FileOutputStream(file)).use {
        it.putNextEntry(ZipEntry(entry))
        it.write(content.toByteArray())
        it.closeEntry()
    }
    return file
}
