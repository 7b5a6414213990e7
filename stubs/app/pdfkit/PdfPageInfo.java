/* Stand-in for the outside PDF library's page rectangle (app.pdfkit, used by FormFiller): iText 2.1.7's Rectangle. */
package app.pdfkit;

import com.lowagie.text.Rectangle;

public class PdfPageInfo extends Rectangle {

    public PdfPageInfo(float llx, float lly, float urx, float ury) {
        super(llx, lly, urx, ury);
    }
}
