/* Stand-in for the outside PDF library's annotation (app.pdfkit.core, used by FormFiller): iText 2.1.7's PdfAnnotation, here a /Link running an action. */
package app.pdfkit.core;

import com.lowagie.text.pdf.PdfAnnotation;

public class Annotation extends PdfAnnotation {

    public Annotation(PdfPage page, float llx, float lly, float urx, float ury, JavaScriptAction action) {
        super(page.getWriter(), llx, lly, urx, ury, action);
    }
}
