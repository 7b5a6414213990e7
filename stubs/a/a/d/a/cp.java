// Stand-in for the obfuscated PDF library's content byte (a.a.d.a.cp): wraps iText 2.1.7's PdfContentByte.
// It also draws the barcodes' vendor options (frame and mirror) that iText 2.1.7 lacks.
package a.a.d.a;

import a.a.d.az;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import java.awt.Color;

public class cp {

    final PdfContentByte cb;

    cp(PdfContentByte cb) {
        this.cb = cb;
    }

    public void b() { cb.saveState(); }
    public void q() { cb.beginText(); }
    public void a(as font, int size) { cb.setFontAndSize(font.unwrap(), size); }
    public void a(Color c) { cb.setColorFill(c); }
    public void if__8(int align, String text, float x, float y, float rotation) { cb.showTextAligned(align, text, x, y, rotation); }
    public void f() { cb.endText(); }
    public void else__2() { cb.restoreState(); }
    public void a(az img) throws DocumentException { cb.addImage(img.unwrap()); }

    // createImageWithBarcode, plus a frame of line width `frame` (0 = none; one module) that keeps a
    // 10-module quiet zone left and right (2 above and below), and a left-right mirror of the symbol.
    static az barcode(Barcode b, cp cb, Color bar, Color text, float frame, boolean mirror) throws DocumentException {
        if (frame == 0 && !mirror) return new az(b.createImageWithBarcode(cb.cb, bar, text));
        Rectangle s = b.getBarcodeSize();
        float px = 11 * frame, py = 3 * frame, w = s.getWidth() + 2 * px, h = s.getHeight() + 2 * py;
        PdfTemplate tp = cb.cb.createTemplate(w, h);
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
        return new az(Image.getInstance(tp));
    }
}
