/*
 * Gives a table a header column of row numbers. The list model keeps no copy of the rows: its size
 * is read live from the table, and each element is its index plus one. Changes to the table model
 * and to the table's "model" and "rowHeight" properties all go through tableChanged, which resizes
 * the cells and then tells the list to repaint everything.
 */
package app.ui;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

// row numbers 1..n beside a table, in the look of its header; follows the table's rows
class RowHeaderList extends JList<Integer> implements TableModelListener {

    private final JTable table;
    private final Rows rows = new Rows();

    private class Rows extends AbstractListModel<Integer> {
        public int getSize() {
            // JTable.getRowCount counts view rows, so the numbers follow filtering by a row
            // sorter.
            return table.getRowCount();
        }
        public Integer getElementAt(int i) {
            return i + 1;
        }
        void changed() {
            // With an empty table the range stays 0..0 instead of becoming 0..-1.
            fireContentsChanged(this, 0, Math.max(getSize() - 1, 0));
        }
    }

    RowHeaderList(JTable table) {
        this.table = table;
        setModel(rows);
        setFocusable(false);
        JTableHeader header = table.getTableHeader();
        setBackground(header.getBackground());
        JLabel cell = new JLabel("", JLabel.CENTER);
        cell.setOpaque(true);
        cell.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        cell.setFont(header.getFont());
        cell.setForeground(header.getForeground());
        cell.setBackground(header.getBackground());
        // The same label is returned for every index, and the selected and focus flags are
        // ignored, so no row ever looks selected.
        setCellRenderer((list, value, index, selected, focus) -> {
            cell.setText(String.valueOf(value));
            return cell;
        });
        table.getModel().addTableModelListener(this);
        // When the model is swapped, the listener moves from the old model to the new one, so
        // events from the replaced model stop reaching this list.
        table.addPropertyChangeListener(e -> {
            if ("model".equals(e.getPropertyName())) {
                ((TableModel) e.getOldValue()).removeTableModelListener(this);
                ((TableModel) e.getNewValue()).addTableModelListener(this);
            }
            if ("model".equals(e.getPropertyName()) || "rowHeight".equals(e.getPropertyName())) {
                tableChanged(null);
            }
        });
        tableChanged(null);
    }

    public void tableChanged(TableModelEvent e) {
        setFixedCellHeight(table.getRowHeight());
        // The width comes from the largest number shown; for example, 250 rows measure "250" plus
        // 12 pixels, but never less than 40.
        int width = getFontMetrics(table.getTableHeader().getFont()).stringWidth(String.valueOf(table.getRowCount()));
        setFixedCellWidth(Math.max(40, width + 12));
        rows.changed();
    }

    // index of the row at p, or -1
    int rowAt(Point p) {
        int i = locationToIndex(p);
        // locationToIndex also returns the nearest cell for points below the last row, so the
        // bounds check turns those points into -1.
        Rectangle cell = i < 0 ? null : getCellBounds(i, i);
        return cell != null && cell.contains(p) ? i : -1;
    }
}
