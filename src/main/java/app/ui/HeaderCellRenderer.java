/*
 * Renders table cells to look like the table's header: centred text, a raised bevel, and the
 * header's font and colours. Selected rows switch to the table's selection background. The class
 * also reads text from the table it was built with, finding a column by its header value.
 */
package app.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;

import javax.swing.JTable;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class HeaderCellRenderer extends DefaultTableCellRenderer {
	JTable table;
	HeaderCellRenderer(JTable table) {
		this.table = table;
		setHorizontalAlignment(CENTER);
		setOpaque(true);
		setPreferredSize(new Dimension(80, 20));
		setBorder(new BevelBorder(BevelBorder.RAISED, null, SystemColor.control, null, SystemColor.control));
		setFont(table.getTableHeader().getFont());
		setBackground(table.getTableHeader().getBackground());
		setForeground(table.getTableHeader().getForeground());
	}
	/**
	 * One component serves every cell, so the background is reset on each call; otherwise a cell
	 * would keep the previous cell's colour.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (isSelected) {
			setBackground(table.getSelectionBackground());
		} else {
			setBackground(table.getTableHeader().getBackground());
		}		
		setText((value == null) ? "" : value.toString());
		return (this);
	}
	// value of the selected row in the column headed name, or null
	String valueFor(String name) {
		return valueAt(table.getSelectedRow(), columnFor(name));
	}
	int columnFor(String name) {
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (name.equals(table.getColumnModel().getColumn(i).getHeaderValue())) return i;
		}
		return -1;
	}
	String valueAt(int row, int col) {
		// Catches the -1 from columnFor and the -1 from getSelectedRow when no row is selected, so
		// both cases give null.
		if (row < 0 || col < 0 || row >= table.getRowCount() || col >= table.getColumnCount()) return null;
		Object value = table.getValueAt(row, col);
		return value == null ? null : value.toString();
	}
}
