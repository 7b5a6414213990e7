/*
 * Draws one page of the viewer's PDF at the frame's zoom and outlines each form-field region over
 * it. Regions keep rectangles in page units. Mouse points are divided by the scale before
 * hit-testing, and painting scales the graphics by the same factor. The page image is rendered at
 * the zoomed pixel size and cached on the frame. Picking works only after setSelectable(true), and
 * each item's selected flag is kept in step with selectedRegions.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

// One PDF page of the viewer with the form fields' regions; a click selects the region under
// the mouse, Ctrl/Shift or dragging adds to the selection.
public class PdfPagePanel extends JPanel {

    public int rotation;                    // page rotation, as the viewer stores it
    public float cropOffsetX, cropOffsetY;  // crop box offsets added to the field coordinates
    public int pageHeight;
    /**
     * Outlines are painted in this order, and in pick a later region wins where two overlap.
     */
    public Vector<CanvasItem> regions = new Vector<>();
    public Vector<CanvasItem> selectedRegions = new Vector<>();

    private final ViewerFrame frame;
    private final int pageIndex;
    private final int pageWidth;
    private boolean selectable;

    public PdfPagePanel(ViewerFrame frame, int pageIndex0, int width, int height) {
        this.frame = frame;
        pageIndex = pageIndex0;
        pageWidth = width;
        pageHeight = height;
        setBackground(Color.WHITE);
        MouseInputAdapter mouse = new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) {
                pick(e, e.isControlDown() || e.isShiftDown());
            }
            public void mouseDragged(MouseEvent e) {
                pick(e, true);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public void setSelectable(boolean on) {
        selectable = on;
    }

    public void clearSelection() {
        // The flags are reset as well as the list, since select skips any item already flagged.
        for (CanvasItem item : selectedRegions) item.setSelected(false);
        selectedRegions.clear();
    }

    public void selectByLabel(String label) {
        for (CanvasItem item : regions) {
            // Every region with that name is added, the old selection is kept, and nothing is
            // repainted here.
            if (item.name.equals(label)) select(item);
        }
    }

    private void select(CanvasItem item) {
        if (!item.selected) {
            item.setSelected(true);
            selectedRegions.addElement(item);
        }
    }

    private void pick(MouseEvent e, boolean add) {
        if (!selectable) return;
        float scale = scale();
        // Converts back to page units: at zoom 200 a click at (100, 50) tests the point (50, 25).
        Point p = new Point((int) (e.getX() / scale), (int) (e.getY() / scale));
        CanvasItem hit = null;
        for (CanvasItem item : regions) {
            if (item.bounds.contains(p)) hit = item;
        }
        // Without add, a click on empty space still clears the selection; dragging always adds.
        if (!add) clearSelection();
        if (hit != null) {
            select(hit);
            frame.fieldValueField.setText(hit.name);
        }
        repaint();
    }

    // frame.zoom in percent; 0 (never set) shows the page at 100 %
    private float scale() {
        return frame.zoom > 0 ? frame.zoom / 100f : 1f;
    }

    public Dimension getPreferredSize() {
        float scale = scale();
        return new Dimension(Math.round(pageWidth * scale), Math.round(pageHeight * scale));
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Dimension size = getPreferredSize();
        BufferedImage image = frame.pageImage;
        // the frame keeps the shown page's image and drops it on every page change
        if ((image == null || image.getWidth() != size.width) && frame.pdfFile != null) {
            // A cached image of another width is stale after a zoom change, so the page is
            // rendered again at the zoomed size; pages are fetched one-based, hence pageIndex + 1.
            image = frame.pageImage = (BufferedImage) frame.pdfFile.getPage(pageIndex + 1)
                    .getImage(size.width, size.height, null, null, true, true);
        }
        // Works on a copy so the scale set below does not stay on the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        if (image != null) g2.drawImage(image, 0, 0, null);
        // The image is already at the zoomed size, so only the region outlines, held in page
        // units, are scaled.
        g2.scale(scale(), scale());
        for (CanvasItem item : regions) {
            g2.setColor(item.color);
            g2.drawRect(item.bounds.x, item.bounds.y, item.bounds.width, item.bounds.height);
        }
        g2.dispose();
    }
}
