// Stand-in for the obfuscated PDF library's barcode (a.a.d.a.d7): extends iText 2.1.7's BarcodeEAN.
// a(boolean) (frame) and do__3(boolean) (mirror) are vendor options 2.1.7 lacks; barcode(...) below draws
// them for all the barcode stand-ins.
package a.a.d.a;

import a.a.d.ab;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import java.awt.Color;

public class d7 extends BarcodeEAN {

    boolean outline, mirror;

    public void a(boolean b) { outline = b; }
    public void do__3(boolean b) { mirror = b; }

    public Image a(PdfContentByte cb, ab bar, ab text) throws DocumentException {
        return barcode(this, cb, bar, text, outline ? getX() : 0, mirror);
    }

    // createImageWithBarcode, plus a frame of line width `frame` (0 = none; one module) that keeps a
    // 10-module quiet zone left and right (2 above and below), and a left-right mirror of the symbol.
    static Image barcode(Barcode b, PdfContentByte cb, Color bar, Color text, float frame, boolean mirror) throws DocumentException {
        if (frame == 0 && !mirror) return b.createImageWithBarcode(cb, bar, text);
        Rectangle s = b.getBarcodeSize();
        float px = 11 * frame, py = 3 * frame, w = s.getWidth() + 2 * px, h = s.getHeight() + 2 * py;
        PdfTemplate tp = cb.createTemplate(w, h);
        tp.saveState();
        tp.concatCTM(mirror ? -1 : 1, 0, 0, 1, mirror ? w - px : px, py);
        b.placeBarcode(tp, bar, text);
        tp.restoreState();
        if (frame > 0) {
            tp.setLineWidth(frame);
            if (bar != null) tp.setColorStroke(bar);
            tp.rectangle(frame / 2, frame / 2, w - frame, h - frame);
            tp.stroke();
        }
        return Image.getInstance(tp);
    }
}
