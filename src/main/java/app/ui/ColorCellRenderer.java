package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

// renders cells like the default renderer, with a text colour per (row, model column)
class ColorCellRenderer extends DefaultTableCellRenderer {

    private final Map<Point, Color> colors = new HashMap<>();

    void setCellColor(int row, int col, Color color) {
        colors.put(new Point(row, col), color);
    }

    void clearCellColor(int row, int col) {
        colors.remove(new Point(row, col));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        setForeground(null);    // the default renderer would keep the last colour for every cell
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Color color = colors.get(new Point(row, table.convertColumnIndexToModel(column)));
        if (color != null) {
            setForeground(color);
        }
        return this;
    }
}
