/*
 * Handles drag-and-drop onto a JTable by hand. While a drag moves, the cell under the cursor is
 * selected and a ghost on the glass pane follows it, and the drag is accepted only over a row in
 * column 3. A drop there is accepted, and its RowPayload is read through PAYLOAD_FLAVOR and passed
 * to the handler's importPayload. The cancelled flag is set by cancelDrag and reset on each
 * dragEnter; while it is set, the rest of that drag is rejected and the ghost does not move.
 */
package app.ui;

import java.awt.Point;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.IOException;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

// replaces Swing's drop support on the table: drops are taken only into the template column 3
class TableDropTarget extends DropTarget {

    private final BaseTransferHandler handler;
    private final DragCallback glassPane;
    private boolean cancelled;

    TableDropTarget(BaseTransferHandler handler, DragCallback glassPane) {
        this.handler = handler;
        this.glassPane = glassPane;
    }

    // selects the cell under the cursor, true if it may take the drop
    private boolean selectCell(JTable table, Point p) {
        int row = table.rowAtPoint(p);
        int col = table.columnAtPoint(p);
        if (cancelled || row < 0 || col != 3) {
            return false;
        }
        // The selection follows the cursor, so over column 3 the highlighted cell is the one a
        // drop would land on.
        table.changeSelection(row, col, false, false);
        return true;
    }

    @Override
    public synchronized void dragEnter(DropTargetDragEvent dtde) {
        cancelled = false;
        dragOver(dtde);
    }

    @Override
    public synchronized void dragOver(DropTargetDragEvent dtde) {
        JTable table = (JTable) getComponent();
        if (!cancelled) {
            glassPane.moveTo(SwingUtilities.convertPoint(table, dtde.getLocation(), glassPane));
        }
        if (selectCell(table, dtde.getLocation())) {
            dtde.acceptDrag(dtde.getDropAction());
        } else {
            dtde.rejectDrag();
        }
    }

    @Override
    public synchronized void dragExit(DropTargetEvent dte) {
        glassPane.moveTo(null);
    }

    @Override
    public synchronized void drop(DropTargetDropEvent dtde) {
        JTable table = (JTable) getComponent();
        if (!selectCell(table, dtde.getLocation())
                || !dtde.isDataFlavorSupported(StringTransferable.PAYLOAD_FLAVOR)) {
            dtde.rejectDrop();
            glassPane.clear();
            return;
        }
        // The drop is accepted before its data is read, as the AWT drop protocol expects.
        dtde.acceptDrop(dtde.getDropAction());
        try {
            RowPayload payload = (RowPayload) dtde.getTransferable()
                    .getTransferData(StringTransferable.PAYLOAD_FLAVOR);
            // The action is stored on the handler before the import is called.
            handler.dropAction = dtde.getDropAction();
            handler.importPayload(table, payload);
            dtde.dropComplete(true);
        } catch (UnsupportedFlavorException | IOException e) {
            // A failed read still ends the drop, marked as unsuccessful.
            dtde.dropComplete(false);
        }
        glassPane.clear();
    }

    // ESC: drop the ghost and ignore the drop of the running drag
    void cancelDrag(JTable table) {
        cancelled = true;
        glassPane.clear();
        table.repaint();
    }
}
