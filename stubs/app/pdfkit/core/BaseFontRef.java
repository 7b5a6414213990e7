/*
 * Stand-in for the outside PDF library's base font, as app.pdfkit names it (used by FormFiller and
 * the font manager). It wraps iText 2.1.7's com.lowagie.text.pdf.BaseFont.
 */
package app.pdfkit.core;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;
import java.io.IOException;

public class BaseFontRef {

    private final BaseFont font;

    public BaseFontRef(BaseFont font) {
        this.font = font;
    }

    public BaseFont unwrap() {
        return font;
    }

    public static BaseFontRef createFont(String name, String encoding, boolean embedded) throws DocumentException, IOException {
        return new BaseFontRef(BaseFont.createFont(name, encoding, embedded));
    }
}
