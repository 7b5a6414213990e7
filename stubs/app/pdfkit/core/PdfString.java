/* Stand-in for the outside PDF library's string (app.pdfkit.core, used by FormFiller): iText 2.1.7's PdfString. */
package app.pdfkit.core;

public class PdfString extends com.lowagie.text.pdf.PdfString {

    public PdfString(String value) {
        super(value);
    }
}
