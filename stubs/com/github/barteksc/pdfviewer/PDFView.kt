// Stand-in for android-pdf-viewer's PDFView, a renderer that can't load here: a plain view that
// keeps the Uri it was asked to show.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var uri: Uri? = null
        private set

    fun fromUri(uri: Uri) = Configurator(uri)

    inner class Configurator internal constructor(private val uri: Uri) {
        fun load() {
            this@PDFView.uri = uri
            invalidate()
        }
    }
}
