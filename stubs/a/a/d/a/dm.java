// Stand-in for the obfuscated PDF library's barcode (a.a.d.a.dm): extends iText 2.1.7's BarcodePostnet.
// a(boolean) (frame) and do__3(boolean) (mirror) are vendor options 2.1.7 lacks; d7.barcode draws them.
package a.a.d.a;

import a.a.d.ab;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BarcodePostnet;
import com.lowagie.text.pdf.PdfContentByte;

public class dm extends BarcodePostnet {

    boolean outline, mirror;

    public void a(boolean b) { outline = b; }
    public void do__3(boolean b) { mirror = b; }

    public Image a(PdfContentByte cb, ab bar, ab text) throws DocumentException {
        return d7.barcode(this, cb, bar, text, outline ? getX() : 0, mirror);
    }
}
