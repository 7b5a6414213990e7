package app.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

// glass pane drawing the dragged cells at the drag location; it has no mouse listeners,
// so it never blocks the dialog while it stays visible
class DragCallback extends JComponent {

    private BaseTransferHandler handler;
    private boolean dragging;
    private Point location;

    void setHandler(BaseTransferHandler handler) {
        this.handler = handler;
    }

    void exportStarted(BaseTransferHandler handler) {
        this.handler = handler;
        dragging = true;
    }

    // location in glass pane coordinates, null hides the ghost
    void moveTo(Point location) {
        this.location = location;
        repaint();
    }

    void clear() {
        dragging = false;
        moveTo(null);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (!dragging || location == null || handler == null || handler.dragImages == null) {
            return;
        }
        Graphics2D g2D = (Graphics2D) g.create();
        g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        int y = location.y;
        for (BufferedImage image : handler.dragImages) {
            if (image != null) {
                g2D.drawImage(image, location.x - image.getWidth() / 2, y - image.getHeight() / 2, null);
                y += image.getHeight();
            }
        }
        g2D.dispose();
    }
}
