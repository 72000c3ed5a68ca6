/*
 * Shows a PDF that is downloaded from a URL passed in the intent. onCreate checks the URL,
 * onResume starts the download unless a document is already loaded, and onPause cancels any
 * request still running. Leaving and returning before the download finishes therefore starts it
 * over. The showPdf extension below is how activities open this screen.
 */
package com.dradevio.quarorix.gdpr

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import com.dradevio.quarorix.R
import com.dradevio.quarorix.helpers.Utils
import com.github.barteksc.pdfviewer.PDFView
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.result.Result

class PDFActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_DOCUMENT_URL = "document_url"
    }

    private var documentUrl: String? = null
    /**
     * Set only after a successful download, so later onResume calls skip fetching again.
     */
    private var documentLoaded = false
    private var request: CancellableRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)
        documentUrl = intent.extras.getString(EXTRA_DOCUMENT_URL, null)

        // Without a URL the activity shows a toast and closes at once.
        if (documentUrl == null) {
            Toast.makeText(this, "Invalid PDF URL", Toast.LENGTH_SHORT).show()
            onBackPressed()
            return
        }

        findViewById<ImageButton>(R.id.img_btn_close).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        if (documentLoaded) {
            return
        }
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        request = documentUrl?.let { Utils.resolveUrl(it) }?.httpGet()?.response { _, _, result -> runOnUiThread {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            // A failed download only hides the spinner and leaves documentLoaded false, so the
            // next onResume tries again.
            if (result is Result.Success) {
                documentLoaded = true
                findViewById<PDFView>(R.id.pdf_view)
                    .fromBytes(result.value)
                    .load()
            }
        } }
    }

    override fun onPause() {
        super.onPause()
        request?.cancel()
        request = null
    }
}

fun Activity.showPdf(url: String) {
    val intent = Intent(this, PDFActivity::class.java)
    // This key must match EXTRA_DOCUMENT_URL, which onCreate reads.
    intent.putExtra("document_url", url)
    startActivity(intent)
}
