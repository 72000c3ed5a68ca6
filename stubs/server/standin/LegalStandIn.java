// Stands in for the hosts of the legal documents that the app names by fixed URL: legal.example
// (the Terms of Service and EULA PDFs of the splash and of the GDPR screen's "Terms of Use" link,
// and the privacy text of the GDPR screen) and docs.example (the legal PDFs of the settings). It
// holds each document, a one-page PDF whose text is the document's title or the privacy text as
// plain text, and answers GET /<host>/<path> with it (Utils.resolveUrl sends the fixed URLs here).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class LegalStandIn {

    private static final String PRIVACY_POLICY = "Privacy Policy\n\nWe keep your e-mail address and the readings of "
            + "your devices to show them to you. We share them with nobody.";

    /** The documents by path (without the host). */
    private static final Map<String, byte[]> DOCUMENTS = Map.of(
            "/legal.example/2keep_legal_doc/Terms_of_Service.pdf", pdf("Terms of Service"),
            "/legal.example/2keep_legal_doc/EULA.pdf", pdf("End User Licence Agreement"),
            "/legal.example/2keep_legal_doc/Privacy_Policy.txt", PRIVACY_POLICY.getBytes(UTF_8),
            "/docs.example/legal/Terms_of_Service.pdf", pdf("Terms of Service"),
            "/docs.example/legal/EULA.pdf", pdf("End User Licence Agreement"));

    /** The document held under /<host>/<path>, as it is served. */
    public static byte[] document(String path) {
        return DOCUMENTS.get(path);
    }

    static void register() {
        LabStandIn.outside("legal.example", LegalStandIn::handle);
        LabStandIn.outside("docs.example", LegalStandIn::handle);
    }

    private static void handle(HttpExchange x) throws IOException {
        byte[] document = DOCUMENTS.get(x.getRequestURI().getPath());
        if (document == null || !x.getRequestMethod().equals("GET")) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        String path = x.getRequestURI().getPath();
        x.getResponseHeaders().set("Content-Type", path.endsWith(".pdf") ? "application/pdf" : "text/plain;charset=UTF-8");
        x.sendResponseHeaders(200, document.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(document);
        }
    }

    /** A valid one-page PDF that shows the title. */
    static byte[] pdf(String title) {
        String text = "BT /F1 24 Tf 72 720 Td (" + title + ") Tj ET";
        List<String> objects = List.of("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        write(out, table + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(ISO_8859_1));
    }
}
