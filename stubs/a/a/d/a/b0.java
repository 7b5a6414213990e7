// Stand-in for the obfuscated PDF library's text field (a.a.d.a.b0): extends iText 2.1.7's TextField.
package a.a.d.a;

import a.a.d.w;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.TextField;
import java.awt.Color;
import java.io.IOException;

public class b0 extends TextField {

    public b0(ew writer, w box, String name) {
        super(writer.writer, box, name);
    }

    // the old library's option bits (its MULTILINE was 4)
    public void do__5(int oldOptions) {
        setOptions(app.pdfkit.core.WidgetBuilder.legacyOptions(oldOptions));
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
