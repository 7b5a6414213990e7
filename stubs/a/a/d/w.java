// Stand-in for the obfuscated PDF library's rectangle (a.a.d.w): extends iText 2.1.7's Rectangle.
package a.a.d;

import com.lowagie.text.Rectangle;

public class w extends Rectangle {

    public w(float llx, float lly, float urx, float ury) {
        super(llx, lly, urx, ury);
    }

    public float at() { return getWidth(); }
    public float ak() { return getHeight(); }
    public float as() { return getLeft(); }
    public float aq() { return getBottom(); }
    public float aB() { return getRight(); }
    public float ay() { return getTop(); }
    public void n(float v) { setLeft(v); }
    public void j(float v) { setRight(v); }
    public void k(float v) { setBottom(v); }
    public void p(float v) { setTop(v); }
}
