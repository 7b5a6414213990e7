// Stand-in for the obfuscated PDF library's 2D barcode (a.a.d.a.k): extends iText 2.1.7's BarcodePDF417.
package a.a.d.a;

import com.lowagie.text.pdf.BarcodePDF417;
import java.awt.Color;

public class k extends BarcodePDF417 {

    public void a(String text) { setText(text); }

    public java.awt.Image a(Color foreground, Color background) { return createAwtImage(foreground, background); }
}
