// Stand-in for the obfuscated PDF library's QR code (a.a.d.a.cq): iText 2.1.7 has none, so it follows iText 5's
// BarcodeQRCode(String, int, int, Map) / getImage() on ZXing core.
package a.a.d.a;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;
import java.util.Map;

public class cq {

    private final BitMatrix matrix;

    // width/height are the minimum size in points (1 pt per module, 4-module quiet zone); null hints = EC level L
    public cq(String content, int width, int height, Map<EncodeHintType, ?> hints) {
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            throw new RuntimeException(e);
        }
    }

    // A new 1-bit gray image each call (bit 1 = light module), so it can serve as its own mask.
    public Image a() throws BadElementException {
        int w = matrix.getWidth(), h = matrix.getHeight(), stride = (w + 7) / 8;
        byte[] data = new byte[stride * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!matrix.get(x, y)) data[y * stride + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return Image.getInstance(w, h, 1, 1, data);
    }
}
