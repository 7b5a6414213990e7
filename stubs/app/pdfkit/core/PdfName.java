/* Stand-in for the outside PDF library's name (app.pdfkit.core, used by FormFiller for PdfName.AUTHOR etc.): iText 2.1.7's PdfName. */
package app.pdfkit.core;

public class PdfName extends com.lowagie.text.pdf.PdfName {

    public PdfName(String name) {
        super(name);
    }
}
