package app.pdf.form;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

// watches the table's cell editor and runs the action when an edit changed a value;
// the event's source is a copy holding the (view) row and the old and new value
public class ActionCellEditor implements PropertyChangeListener, Runnable {
	private JTable table;
	private Action action;
	private int row = -1, column = -1;
	private Object oldValue, newValue;

	public ActionCellEditor(JTable table, Action action) {
		this.table = table;
		this.action = action;
		table.addPropertyChangeListener("tableCellEditor", this);
	}

	private ActionCellEditor(int row, Object oldValue, Object newValue) {
		this.row = row;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public int getRow() {
		return row;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if (table.isEditing()) {
			// the editing row and column are set after the editor, so read them later
			SwingUtilities.invokeLater(this);
		} else if (row >= 0 && column >= 0) {
			newValue = table.getValueAt(row, column);
			if (!Objects.equals(oldValue, newValue)) {
				ActionCellEditor copy = new ActionCellEditor(row, oldValue, newValue);
				action.actionPerformed(new ActionEvent(copy, ActionEvent.ACTION_PERFORMED, ""));
			}
			row = column = -1;
		}
	}

	// editing started
	@Override
	public void run() {
		row = table.getEditingRow();
		column = table.getEditingColumn();
		oldValue = row >= 0 && column >= 0 ? table.getValueAt(row, column) : null;
	}
}
