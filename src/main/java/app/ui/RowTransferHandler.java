/*
 * Drags a cell value from column 4 of one table and drops it into column 3 of a selected row, with
 * a rendered preview image and, on a move, a red mark on the source cell. createTransferable
 * records the selected row and columns, renders the previews, notifies the callback, then
 * buildPayload packs the values with the source table's name, row and first column. On import the
 * values are written into the target model, and markDragSource finds the source table among
 * componentSource's items by name to highlight it.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

class RowTransferHandler extends BaseTransferHandler {

    private final ListSource componentSource;
    public JTable table;
    /**
     * Set by createTransferable and read by buildPayload and captureRowImages, so they hold the
     * state of the current export only.
     */
    private int selectedRow;
    private int[] selectedColumns;
    private final DragCallback callback;
    private ColorCellRenderer highlighter;

    RowTransferHandler(DragCallback callback, ListSource componentSource,
                        ColorCellRenderer highlighter) {
        this.callback = callback;
        this.componentSource = componentSource;
        this.highlighter = highlighter;     
    }

    @Override
    protected Transferable createTransferable(JComponent component) {
        JTable table = (JTable) component;
        selectedRow = table.getSelectedRow();
        selectedColumns = table.getSelectedColumns();    
        
        // only column 4 may be dragged
        for (int i=0; i<selectedColumns.length; i++) {
            // Returning null refuses the drag; a selection covering, say, columns 3 and 4 is
            // rejected as a whole.
            if (selectedColumns[i] != 4) {return null;}
        }
        
        captureRowImages(table);
        callback.exportStarted(this);  
        
        return buildPayload(component);
    }

    @Override
    protected Transferable buildPayload(JComponent component) {
        JTable table = (JTable) component;
        Object[] dragged = new Object[selectedColumns.length];
        for (int i=0; i<selectedColumns.length; i++) {
            dragged[i] = table.getValueAt(selectedRow, selectedColumns[i]);
        }
        
        // Only the first selected column is recorded; markDragSource starts colouring from it.
        RowPayload payload = new RowPayload(dragged, table.getName(), 
                             selectedRow, selectedColumns[0]);
        
        return new StringTransferable(payload);
    }
    
    @Override
    protected void importPayload(JComponent component, RowPayload payload) {
        table = (JTable) component;
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        
        Object[] dropped = payload.getValues();
        // di walks right from the selected column, one step per dropped value, and only the step
        // where it equals 3 writes; with column 3 selected, only the first value lands.
        int di = table.getSelectedColumn();
        int numColumns = table.getColumnCount();
        
        for (int i = 0; i < dropped.length; i++) {
           if (di < numColumns) {
               // drops are accepted only into column 3; values containing "]]" get appended to
               if (di == 3) {
                    // A cell holding ]] is appended to, so contents a]] with value b becomes a]]b;
                    // otherwise the value replaces the cell. In both cases markDragSource runs
                    // before the write.
                    String contents = (String)model.getValueAt(table.getSelectedRow(), di);
                    if (contents == null || !contents.contains("]]")) {
                        markDragSource(payload);  
                        model.setValueAt(dropped[i], table.getSelectedRow(), di);             
                    } else {   
                        markDragSource(payload);
                        model.setValueAt(contents + dropped[i], table.getSelectedRow(), di);
                    }
               }
            } di++; 
        }
    
        // di ends one past the last column used, so it steps back; one value dropped at column 3
        // leaves di at 4, and the selection returns to column 3, clamped to the last column.
        di--;
        table.changeSelection(table.getSelectedRow(), (di < numColumns) ? di : numColumns-1, false, true);      
    }

    private void captureRowImages(JTable table) {
        if (selectedColumns != null) {
            try {
                dragImages = new BufferedImage[selectedColumns.length];
                for (int i = 0; i < selectedColumns.length; i++) {
                    // Each preview uses column 4's cell rectangle and renderer, the only draggable
                    // column, while the value comes from the selected column.
                    Rectangle position = table.getCellRect(selectedRow, 4, true);
                    TableCellRenderer renderer = table.getCellRenderer(selectedRow, 4);
                    JComponent component = (JComponent) renderer.getTableCellRendererComponent(
                            table, table.getValueAt(selectedRow, selectedColumns[i]), false, false,
                            selectedRow, 4);
                    component.setBounds(position);
                    BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
                    Graphics2D g2D = image.createGraphics();
                    component.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
                    component.paint(g2D);
                    g2D.dispose();
                    dragImages[i] = image;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }   
   
    void markDragSource(RowPayload payload) {
         // Only a move marks the source; a copy leaves it untouched.
         if (dropAction != MOVE) {return;}
         
         JTable table = null;
         // Matching uses component names, so each table from componentSource needs a non-null,
         // distinct name; the first match wins.
         for (JComponent c : (List<JComponent>) componentSource.getItems()) {
            if(c.getName().equals(payload.getSourceName())) { // find the source table by name
                table = (JTable)c;
                break;
            }
         }         
      
         if (table != null) {
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            Object[] objects = payload.getValues();
            int column = payload.getColumn();
            int numColumns = table.getColumnCount();           
            
            for (int i = 0; i < objects.length; i++) {
                if (column < numColumns) {
                    // Records red for the source cell in the highlighter, installs it as column
                    // 4's renderer, and writes the unchanged value back so the model fires a cell
                    // update and the cell repaints.
                    highlighter.setCellColor(payload.getRow(), column, Color.red);
                    table.getColumnModel().getColumn(4).setCellRenderer(highlighter);
                    String contents = (String)model.getValueAt(payload.getRow(), column);
                    model.setValueAt(contents, payload.getRow(), column);
                }  column++;
            }
         }
    }
}
