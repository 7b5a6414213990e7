// Stand-in for the obfuscated PDF library's base font (a.a.d.a.as): extends app.pdfkit.core.BaseFontRef,
// which wraps iText 2.1.7's BaseFont (abstract, factory-made).
package a.a.d.a;

import app.pdfkit.core.BaseFontRef;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;
import java.io.IOException;

public class as extends BaseFontRef {

    public as(BaseFont font) {
        super(font);
    }

    public static as a(String name, String encoding, boolean embedded) throws DocumentException, IOException {
        return new as(BaseFont.createFont(name, encoding, embedded));
    }
}
