// Stand-in for the obfuscated PDF library's image (a.a.d.az): wraps iText 2.1.7's Image (abstract, factory-made).
package a.a.d;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import java.awt.Color;
import java.io.IOException;

public class az {

    private final Image img;

    public az(Image img) {
        this.img = img;
    }

    public Image unwrap() { return img; }

    public static az e(String path) throws DocumentException, IOException {
        return new az(Image.getInstance(path));
    }

    public static az a(java.awt.Image awt, Color color) throws DocumentException, IOException {
        return new az(Image.getInstance(awt, color));
    }

    public float cx() { return img.getPlainWidth(); }
    public float b8() { return img.getPlainHeight(); }
    public float cN() { return img.getScaledWidth(); }
    public float cg() { return img.getScaledHeight(); }
    public void g(float x, float y) { img.setAbsolutePosition(x, y); }
    public void d(float w, float h) { img.scaleAbsolute(w, h); }
    public void M(int degrees) { img.setRotationDegrees(degrees); }
    public void I(int percent) { img.scalePercent(percent); }
    public void cO() throws DocumentException { img.makeMask(); }
    public void for__2(az mask) throws DocumentException { img.setImageMask(mask.img); }
}
