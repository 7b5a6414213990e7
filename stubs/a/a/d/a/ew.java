// Stand-in for the obfuscated PDF library's writer, the type ej.goto_() returns (its name never appears in
// the source): wraps iText 2.1.7's PdfWriter (the stamper's PdfStamperImp).
package a.a.d.a;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

public class ew {

    final PdfWriter writer;

    ew(PdfWriter writer) {
        this.writer = writer;
    }

    // A stamper's getDirectContent() throws in 2.1.7; this cb only serves as the template factory for barcodes.
    public cp aw() { return new cp(new PdfContentByte(writer)); }
}
