package app.pdf.form;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

// Passes the mouse events that reach the tip (a glass pane) on to the component beneath it in
// the window (the container given: the layered pane, so menu bar and content both), so the tip
// does not block the window (the tutorial's CBListener). The components beneath also get their
// entered/exited events (tooltips need them), and a drag stays with the component pressed.
class TipMouseHandler extends MouseInputAdapter {

    private final TipPopup tip;
    private final Container contentPane;
    private Component under, pressed;

    // label, the component the tip points at, gets its events like any other component beneath
    TipMouseHandler(JLabel label, TipPopup tip, Container contentPane) {
        this.tip = tip;
        this.contentPane = contentPane;
    }

    private void redispatch(MouseEvent e) {
        Point p = SwingUtilities.convertPoint(tip, e.getPoint(), contentPane);
        Component target = e.getID() == MouseEvent.MOUSE_EXITED ? null
                : SwingUtilities.getDeepestComponentAt(contentPane, p.x, p.y);
        if (target != under) {
            send(e, under, MouseEvent.MOUSE_EXITED);
            send(e, target, MouseEvent.MOUSE_ENTERED);
            under = target;
        }
        if (e.getID() == MouseEvent.MOUSE_PRESSED) pressed = target;
        if (pressed != null && (e.getID() == MouseEvent.MOUSE_DRAGGED || e.getID() == MouseEvent.MOUSE_RELEASED)) {
            target = pressed;
        }
        if (e.getID() == MouseEvent.MOUSE_RELEASED) pressed = null;
        if (e.getID() != MouseEvent.MOUSE_ENTERED && e.getID() != MouseEvent.MOUSE_EXITED) send(e, target, e.getID());
    }

    private void send(MouseEvent e, Component target, int id) {
        if (target != null) {
            MouseEvent m = SwingUtilities.convertMouseEvent(tip, e, target);
            target.dispatchEvent(new MouseEvent(target, id, m.getWhen(), m.getModifiersEx(), m.getX(), m.getY(),
                    m.getXOnScreen(), m.getYOnScreen(), m.getClickCount(), m.isPopupTrigger(), m.getButton()));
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
