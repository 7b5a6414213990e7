// Stand-in for the obfuscated PDF library's EAN + supplement barcode (a.a.d.a.c_2): extends iText 2.1.7's
// BarcodeEANSUPP. The frame/mirror options are read from its EAN part, where the caller sets them.
package a.a.d.a;

import a.a.d.ab;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BarcodeEANSUPP;
import com.lowagie.text.pdf.PdfContentByte;

public class c_2 extends BarcodeEANSUPP {

    public c_2(d7 ean, d7 supp) {
        super(ean, supp);
    }

    public Image a(PdfContentByte cb, ab bar, ab text) throws DocumentException {
        d7 main = (d7) ean;
        return d7.barcode(this, cb, bar, text, main.outline ? main.getX() : 0, main.mirror);
    }
}
