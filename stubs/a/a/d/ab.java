// Stand-in for the obfuscated PDF library's colour (a.a.d.ab): iText 2.1.7 takes java.awt.Color, so it extends that.
package a.a.d;

import java.awt.Color;

public class ab extends Color {

    // An unparseable colour name (null) gives black, the colour iText draws with when none is set.
    public ab(Color c) {
        super(c == null ? 0xFF000000 : c.getRGB(), true);
    }
}
