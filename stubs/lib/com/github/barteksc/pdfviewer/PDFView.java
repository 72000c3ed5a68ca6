/*
 * Unlike the library's PDFView, which renders pages, this one is a TextView that only shows a text
 * summary.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the android-pdf-viewer library (not served here). It renders nothing: a plain view
 * that takes the document and shows how many pages and bytes it holds.
 */
public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public Configurator fromStream(InputStream stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            setText(e.toString());
        }
        return new Configurator(out.toByteArray());
    }

    public class Configurator {

        private final byte[] document;

        Configurator(byte[] document) {
            this.document = document;
        }

        public void load() {
            String text = new String(document, StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF-")) {
                setText("Not a PDF document");
                return;
            }
            int pages = text.split("/Type\\s*/Page[^s]", -1).length - 1;
            setText("PDF document: " + pages + " page(s), " + document.length + " bytes");
        }
    }
}
