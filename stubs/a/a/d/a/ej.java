// Stand-in for the obfuscated PDF library's stamper (a.a.d.a.ej): extends app.pdfkit.core.PdfStamper
// (itself iText 2.1.7's PdfStamper), so the export's one stamper serves both names of the library.
package a.a.d.a;

import app.pdfkit.core.PdfReader;
import app.pdfkit.core.PdfStamper;
import com.lowagie.text.DocumentException;
import java.io.IOException;
import java.io.OutputStream;

public class ej extends PdfStamper {

    public ej(t reader, OutputStream os) throws DocumentException, IOException {
        super(new PdfReader(reader), os);
    }

    public t do__2() { return (t) getReader(); }

    public ew goto_() { return new ew(getWriter()); }

    public cp do_(int page) { return new cp(getOverContent(page)); }

    public void a(ed field, int page) { addAnnotation(field.field, page); }
}
