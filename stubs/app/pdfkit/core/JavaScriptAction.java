/* Stand-in for the outside PDF library's JavaScript action (app.pdfkit.core, used by FormFiller): an iText 2.1.7 PdfAction of type /JavaScript. */
package app.pdfkit.core;

import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfObject;

public class JavaScriptAction extends PdfAction {

    public JavaScriptAction(String code) {
        put(com.lowagie.text.pdf.PdfName.S, com.lowagie.text.pdf.PdfName.JAVASCRIPT);
        put(com.lowagie.text.pdf.PdfName.JS, new com.lowagie.text.pdf.PdfString(code, PdfObject.TEXT_UNICODE));
    }
}
