/*
 * Paints a speech-balloon border: outline() builds a closed path from the size, the corner flags
 * and the arrow side, and paintBorder keeps it in cachedShape until the size changes or a setter
 * that alters corners or arrow visibility resets it. Each paint draws translucent offset copies
 * for the shadow, fills the path with a vertical gradient and, if enabled, strokes it.
 * getBorderInsets reserves room for the arrow, the shadow, the stroke and half a corner arc, so
 * the component's content stays inside the body. arrowTop and arrowRight are package-visible and
 * read by both the insets and the outline.
 */
package app.pdf.form;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

import javax.swing.border.AbstractBorder;

// The balloon of a tip: a rounded box with a vertical gradient, a border line, an optional arrow
// (at the top or bottom edge, 20 px from the left or right end) and an optional drop shadow.
public class TipBorder extends AbstractBorder {

    /**
     * Also the width of the arrow's base, which spans ARROW / 2 on each side of the tip, so the
     * arrow is 8 px high and 8 px wide.
     */
    private static final int ARROW = 8;         // arrow height
    /**
     * With arrowRight the tip sits at x = w - 20, otherwise at x = 20.
     */
    private static final int TIP = 20;          // arrow tip distance from the balloon's end
    /**
     * Pixels of shadow offset; paintBorder draws one translucent copy per pixel, and the insets
     * add it to the bottom and right sides only.
     */
    private static final int SHADOW = 3;

    /**
     * Distances from each corner to where its curve starts; arcW / 2 is also added to every inset.
     */
    private final int arcW, arcH;
    private final Color topFill, bottomFill, borderColor;
    /**
     * Only the stroke width and the insets depend on it, so it does not reset cachedShape.
     */
    private int thickness = 1;
    /**
     * Indexed in this order by outline(): 0 top left, 1 top right, 2 bottom right, 3 bottom left.
     */
    private boolean[] rounded = {true, true, true, true};   // top left, top right, bottom right, bottom left
    private boolean arrowVisible;
    private boolean shadowEnabled;
    private boolean borderEnabled = true;
    boolean arrowRight, arrowTop = true;        // the balloon hangs below the point it explains
    /**
     * The outline for shapeW x shapeH; null forces paintBorder to rebuild it.
     */
    Shape cachedShape;
    private int shapeW, shapeH;

    public TipBorder(int arcW, int arcH, Color topFill, Color bottomFill, Color borderColor) {
        this.arcW = arcW;
        this.arcH = arcH;
        this.topFill = topFill;
        this.bottomFill = bottomFill;
        this.borderColor = borderColor;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public void setRoundedCorners(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        rounded = new boolean[] {topLeft, topRight, bottomRight, bottomLeft};
        cachedShape = null;
    }

    public void setArrowVisible(boolean visible) {
        arrowVisible = visible;
        cachedShape = null;
    }

    /**
     * No cache reset is needed: the shadow shrinks w and h in paintBorder, and the size check then
     * rebuilds the shape.
     */
    public void setShadowEnabled(boolean enabled) {
        shadowEnabled = enabled;
    }

    public void setBorderEnabled(boolean enabled) {
        borderEnabled = enabled;
    }

    /**
     * Example: thickness 1, arcW 10, arrow visible at the top, shadow on: pad = 1 + 5 = 6, so the
     * insets are top 14, left 6, bottom 9 and right 9.
     */
    public Insets getBorderInsets(Component c, Insets insets) {
        int arrow = arrowVisible ? ARROW : 0;
        int shadow = shadowEnabled ? SHADOW : 0;
        int pad = thickness + arcW / 2;
        insets.set(pad + (arrowTop ? arrow : 0), pad, pad + (arrowTop ? 0 : arrow) + shadow, pad + shadow);
        return insets;
    }

    // the balloon within w x h, arrow included
    private Shape outline(int w, int h) {
        // Traced clockwise from the end of the top-left curve: top edge (with the arrow notch),
        // right edge, bottom edge (with the arrow notch), left edge. Each rounded corner is a
        // quadratic curve whose control point is the square corner.
        int arrow = arrowVisible ? ARROW : 0;
        int top = arrowTop ? arrow : 0;
        // The body spans top..bottom; the arrow takes the remaining ARROW pixels above or below it
        // and reaches y = 0 or y = h.
        int bottom = arrowTop ? h : h - arrow;
        int tip = arrowRight ? w - TIP : TIP;
        Path2D.Float p = new Path2D.Float();
        p.moveTo(rounded[0] ? arcW : 0, top);
        if (arrowVisible && arrowTop) {
            p.lineTo(tip - ARROW / 2, top);
            p.lineTo(tip, 0);
            p.lineTo(tip + ARROW / 2, top);
        }
        p.lineTo(rounded[1] ? w - arcW : w, top);
        if (rounded[1]) p.quadTo(w, top, w, top + arcH);
        p.lineTo(w, rounded[2] ? bottom - arcH : bottom);
        if (rounded[2]) p.quadTo(w, bottom, w - arcW, bottom);
        if (arrowVisible && !arrowTop) {
            p.lineTo(tip + ARROW / 2, bottom);
            p.lineTo(tip, h);
            p.lineTo(tip - ARROW / 2, bottom);
        }
        p.lineTo(rounded[3] ? arcW : 0, bottom);
        if (rounded[3]) p.quadTo(0, bottom, 0, bottom - arcH);
        p.lineTo(0, rounded[0] ? top + arcH : top);
        if (rounded[0]) p.quadTo(0, top, arcW, top);
        p.closePath();
        return p;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        int shadow = shadowEnabled ? SHADOW : 0;
        // The 1 px off keeps the stroke's right and bottom edges inside the area, and subtracting
        // the shadow leaves room for the offset copies.
        int w = width - 1 - shadow, h = height - 1 - shadow;
        if (cachedShape == null || w != shapeW || h != shapeH) {
            cachedShape = outline(w, h);
            shapeW = w;
            shapeH = h;
        }
        // Works on a copy so the antialiasing hint and the translation do not leak into the
        // caller's Graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.translate(x, y);
        // With SHADOW 3 the alphas are 80 / 3 = 26, 80 / 2 = 40 and 80 / 1 = 80: the farthest copy
        // is the faintest, and the balloon is filled over all of them.
        for (int i = shadow; i > 0; i--) {
            g2.setColor(new Color(51, 51, 51, 80 / i));
            g2.fill(AffineTransform.getTranslateInstance(i, i).createTransformedShape(cachedShape));
        }
        int arrow = arrowVisible ? ARROW : 0;
        // The gradient runs across the body only, from its top edge to its bottom edge, so the
        // arrow takes the end colour on its side.
        g2.setPaint(new GradientPaint(0, arrowTop ? arrow : 0, topFill, 0, arrowTop ? h : h - arrow, bottomFill));
        g2.fill(cachedShape);
        if (borderEnabled) {
            g2.setStroke(new BasicStroke(thickness));
            g2.setColor(borderColor);
            g2.draw(cachedShape);
        }
        g2.dispose();
    }
}
