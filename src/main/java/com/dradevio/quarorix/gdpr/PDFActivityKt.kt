package com.dradevio.quarorix.gdpr

import android.app.Activity
import android.content.Intent

/**
 * Opens PDFActivity, passing the URL under the "document_url" extra key.
 */
fun Activity.showPdf(url: String) {
    val intent = Intent(this, PDFActivity::class.java)
    intent.putExtra("document_url", url)
    startActivity(intent)
}
