/*
 * Base for drag-and-drop handlers: subclasses build the exported payload and import a RowPayload,
 * while this class offers copy or move and, once an export ends, clears the ghost drawing.
 * dragImages and dropAction are shared with subclasses, and the glass pane reads dragImages while
 * painting.
 */
package app.ui;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

abstract class BaseTransferHandler extends TransferHandler {

    // ghost images of the dragged cells, drawn by the glass pane
    protected BufferedImage[] dragImages;
    // action of the drop being imported (COPY or MOVE)
    protected int dropAction;

    @Override
    protected Transferable createTransferable(JComponent component) {
        return buildPayload(component);
    }

    protected abstract Transferable buildPayload(JComponent component);

    protected abstract void importPayload(JComponent component, RowPayload payload);

    @Override
    public int getSourceActions(JComponent component) {
        return COPY_OR_MOVE;
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        Component glassPane = source.getRootPane().getGlassPane();
        // Any other kind of glass pane is left as it is.
        if (glassPane instanceof DragCallback) {
            ((DragCallback) glassPane).clear();
        }
    }
}
