/* Stand-in for the outside PDF library's page handle (app.pdfkit.core, used by FormFiller): wraps the stamper's iText 2.1.7 PdfWriter. */
package app.pdfkit.core;

import com.lowagie.text.pdf.PdfWriter;

public class PdfPage {

    private final PdfWriter writer;

    public PdfPage(PdfWriter writer) {
        this.writer = writer;
    }

    public PdfWriter getWriter() {
        return writer;
    }
}
