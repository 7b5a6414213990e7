/*
 * Stand-in for the outside PDF library's page drawing target (app.pdfkit.core, used by FormFiller):
 * a page of an iText 2.1.7 PdfStamper. The over content is fetched lazily, because each
 * getOverContent adds a content stream to the page even when nothing is drawn.
 */
package app.pdfkit.core;

import com.lowagie.text.pdf.PdfContentByte;

public class FieldRef {

    final PdfStamper stamper;
    final int page;
    private PdfContentByte over;

    public FieldRef(PdfStamper stamper, int page) {
        this.stamper = stamper;
        this.page = page;
    }

    public PdfContentByte overContent() {
        if (over == null)
            over = stamper.getOverContent(page);
        return over;
    }
}
