package app.pdf.form;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

// Passes the mouse events that reach the tip (a glass pane) on to the component beneath it in
// the window's content pane, so the tip does not block the window (the tutorial's CBListener).
class TipMouseHandler extends MouseInputAdapter {

    private final TipPopup tip;
    private final Container contentPane;

    // label, the component the tip points at, gets its events like any other component beneath
    TipMouseHandler(JLabel label, TipPopup tip, Container contentPane) {
        this.tip = tip;
        this.contentPane = contentPane;
    }

    private void redispatch(MouseEvent e) {
        Point p = SwingUtilities.convertPoint(tip, e.getPoint(), contentPane);
        Component target = SwingUtilities.getDeepestComponentAt(contentPane, p.x, p.y);
        if (target != null) {
            target.dispatchEvent(SwingUtilities.convertMouseEvent(tip, e, target));
        }
    }

    public void mouseClicked(MouseEvent e) {
        redispatch(e);
    }

    public void mousePressed(MouseEvent e) {
        redispatch(e);
    }

    public void mouseReleased(MouseEvent e) {
        redispatch(e);
    }

    public void mouseEntered(MouseEvent e) {
        redispatch(e);
    }

    public void mouseExited(MouseEvent e) {
        redispatch(e);
    }

    public void mouseMoved(MouseEvent e) {
        redispatch(e);
    }

    public void mouseDragged(MouseEvent e) {
        redispatch(e);
    }
}
