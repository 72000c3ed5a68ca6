/*
 * Checks that each legal link opens the right PDF. On the splash login form, the
 * general-conditions and user-licence texts reveal an in-place PDF panel. On the GDPR screen, the
 * Terms of Use span starts a PDF screen. Each check compares the viewer's text with a summary
 * built from the bytes that LegalStandIn.document returns for that document's path.
 */
package com.dradevio.quarorix.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.gdpr.GDPRActivity;
import com.dradevio.quarorix.gdpr.PDFActivity;

import org.junit.Test;

import standin.LegalStandIn;

/** A7: the Terms / EULA of the login form and the GDPR screen's Terms of Use link show the PDF. */
public class LegalDocumentsTest extends QuarorixStart {

    private static final String DOCS = "/legal.example/2keep_legal_doc/";

    /**
     * Builds the text the viewer is expected to show: one page and the byte length of the document
     * at that path. For example, a 1234-byte file gives "PDF document: 1 page(s), 1234 bytes".
     */
    private static String shown(String path) {
        return "PDF document: 1 page(s), " + LegalStandIn.document(path).length + " bytes";
    }

    @Test
    public void termsAndEulaOfTheLoginForm() {
        SplashScreen splash = launch(SplashScreen.class, null);
        // The view is looked up once and read again after the licence tap, so the second assertion
        // sees the same TextView after it has been refilled.
        TextView pdf = splash.findViewById(R.id.pdfView);
        splash.findViewById(R.id.textViewGenConditions).performClick();
        settle();
        show(splash, "a7-terms");
        assertTrue(splash.findViewById(R.id.relativeLayoutPDF).isShown());
        assertEquals(shown(DOCS + "Terms_of_Service.pdf"), pdf.getText().toString());
        // The panel is closed first, so the second isShown check depends on the licence tap
        // reopening it.
        splash.findViewById(R.id.imageButtonClose).performClick();
        splash.findViewById(R.id.textViewUserLicence).performClick();
        settle();
        assertTrue(splash.findViewById(R.id.relativeLayoutPDF).isShown());
        assertEquals(shown(DOCS + "EULA.pdf"), pdf.getText().toString());
    }

    @Test
    public void termsOfUseLinkOfTheGdprScreen() {
        GDPRActivity gdpr = SignUpTest.signUp(launch(SplashScreen.class, null), "ida@example.com");
        TextView terms = gdpr.findViewById(R.id.tv_terms);
        Spanned text = (Spanned) terms.getText();
        // The Terms of Use link is a ClickableSpan inside the text, not a view of its own, so the
        // first clickable span is fetched and clicked directly; this relies on it being the first
        // span in the text.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        PDFActivity pdf = follow(gdpr);
        show(pdf, "a7-terms-of-use");
        assertEquals(shown(DOCS + "Terms_of_Service.pdf"), ((TextView) pdf.findViewById(R.id.pdf_view)).getText().toString());
    }
}
