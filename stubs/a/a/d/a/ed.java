// Stand-in for the obfuscated PDF library's form field (a.a.d.a.ed): wraps iText 2.1.7's PdfFormField.
package a.a.d.a;

import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;

public class ed {

    public static final PdfName jF = PdfAnnotation.AA_JS_KEY;

    final PdfFormField field;

    ed(PdfFormField field) {
        this.field = field;
    }

    public int void__3(int flags) { return field.setFieldFlags(flags); }

    public void a(PdfName key, y action) { field.setAdditionalActions(key, action.action); }
}
