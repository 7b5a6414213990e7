/* Stand-in for the outside PDF library's dictionary (app.pdfkit.core, used by FormFiller): iText 2.1.7's PdfDictionary. */
package app.pdfkit.core;

public class PdfDictionary extends com.lowagie.text.pdf.PdfDictionary {
}
