// Stand-in for the host's PDF renderer (android.graphics.pdf.PdfRenderer), which has no
// implementation under Robolectric. Registered as a shadow in robolectric.properties: the page
// count is read from the file with iText's PdfReader, and a page renders as a plain white page.
package com.example.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.itextpdf.text.pdf.PdfReader
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    private var pageCount = 0

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val reader = PdfReader(FileInputStream(input.fileDescriptor))
        pageCount = reader.numberOfPages
        reader.close()
    }

    @Implementation
    fun getPageCount(): Int = pageCount

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until pageCount) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    /**
     * Closing does nothing here, whereas the real renderer throws IllegalStateException once
     * closed.
     */
    @Implementation
    fun close() {
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
    }

    @Implementation
    fun getIndex(): Int = index

    /**
     * Every page reports 612 by 792 here, while the real Page gives that page's own size in
     * points.
     */
    @Implementation
    fun getWidth(): Int = 612

    @Implementation
    fun getHeight(): Int = 792

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        Canvas(destination).drawColor(Color.WHITE)
    }

    @Implementation
    fun close() {
    }
}
