// Stand-in for the obfuscated PDF library's action (a.a.d.a.y): wraps iText 2.1.7's PdfAction.
package a.a.d.a;

import com.lowagie.text.pdf.PdfAction;

public class y {

    final PdfAction action;

    y(PdfAction action) {
        this.action = action;
    }

    public static y a(String code, ew writer) { return new y(PdfAction.javaScript(code, writer.writer)); }
}
