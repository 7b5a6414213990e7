// Stand-in for the obfuscated PDF library's text field (a.a.d.a.b0): extends iText 2.1.7's TextField.
package a.a.d.a;

import a.a.d.w;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.TextField;
import java.awt.Color;
import java.io.IOException;

public class b0 extends TextField {

    // 2.1.7 values of the old library's option bits 1, 2, 4, 8, ... 256 (its MULTILINE was 4)
    private static final int[] OPTIONS = {READ_ONLY, REQUIRED, MULTILINE, DO_NOT_SCROLL, PASSWORD,
        FILE_SELECTION, DO_NOT_SPELL_CHECK, EDIT, COMB};

    public b0(ew writer, w box, String name) {
        super(writer.writer, box, name);
    }

    public void do__5(int oldOptions) {
        int o = 0;
        for (int i = 0; i < OPTIONS.length; i++) {
            if ((oldOptions & (1 << i)) != 0) o |= OPTIONS[i];
        }
        setOptions(o);
    }

    public void char_(int maxLength) { setMaxCharacterLength(maxLength); }
    public void if__5(Color c) { setBackgroundColor(c); }
    public void a(Color c) { setBorderColor(c); }
    public void do__3(Color c) { setTextColor(c); }
    // null (no script font yet) leaves iText's default Helvetica
    public void a(as font) { setFont(font == null ? null : font.unwrap()); }
    public void a(float width) { setBorderWidth(width); }
    public void do__4(String text) { setText(text); }
    public ed q() throws IOException, DocumentException { return new ed(getTextField()); }
}
