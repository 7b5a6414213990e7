/*
 * Shows reference data in a tabbed set of read-only tables, one per sheet, and uses the rows or
 * columns the user picks to fill form field values in the owning MainFrame and to export one PDF
 * per row. loadData fills the tables from a ReferenceSource, a jxl Workbook or a DelimitedReader.
 * Clicking a header selects data and calls fillFromSelection, which matches field names in the
 * parent's field table against column headers, or against name/value pairs that loadSettings reads
 * from a reference text file. startConversion then walks the chosen rows on a background thread,
 * sets the fields, builds each output name from bracketed column names and calls
 * parent.saveDocument. The field `table` follows the selected tab through onTabChanged, and find,
 * filter and fill all act on it.
 */
package app.ui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import app.DelimitedReader;
import com.lowagie.text.pdf.AcroFields;
import spreadsheet.ReferenceSource;
import app.ui.dialogs.FileChooser;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Most state is held in package-private fields that the event handlers and the export thread read
 * and write in turn. The current table, the loaded settings and the selection flags therefore
 * carry meaning from one call to the next.
 */
public class PreviewDialog extends JDialog {

	/**
	 * The owning frame, cast from the constructor argument. Its fonts, field table, destination
	 * field and export methods are used throughout.
	 */
	MainFrame parent;
	
    /** Localization */

    public static final ResourceBundle bundle =
	ResourceBundle.getBundle("resources/main");

    	
    /** Window icon */
    
    private ImageIcon icon = new ImageIcon(
	getClass().getResource("/images/Icon1-16.png"));

	/**
	 * These static fonts are overwritten from the parent each time a dialog is built, so every
	 * instance shares the most recent values.
	 */
	public static Font font, smallFont, buttonFont, tableFont;
	public static String separator = File.separator;

    /**
     * One table per sheet, indexed by sheet number, with previewTable at index 0. Tab i shows
     * tables[i], and sheet indexes must stay below the fixed size of 50.
     */
    protected JTable[] tables = new JTable[50];
    /**
     * The table of the selected tab. onTabChanged reassigns it, and the cell helpers, find, filter
     * and export all read from it.
     */
    protected JTable table;
    TableMouseListener cellClickListener;

    String filePath = "";                      // Reference file name
    /**
     * Reference settings keyed by field name, whose values are templates resolved through
     * ScriptBridge. The field stays null until loadSettings runs, and each load replaces it with a
     * new table.
     */
    Hashtable settings = null;                 // Name/value pairs
    /**
     * Row index of the last row-header click on the first tab, or -1.
     */
    int rowClicked = -1;
    /**
     * Column that applyFilter searches. A header click on the first tab sets it, and a row-header
     * click resets it to -1, which makes applyFilter show the hint message.
     */
    int filterColumn = -1;
    /**
     * Model for previewTable. isCellEditable returns false, so users cannot type into cells, and
     * values arrive only through setValueAt.
     */
    protected DefaultTableModel tableModel = new DefaultTableModel(new Object[][] {},
	  new String[] {}) {
	public boolean isCellEditable(int row, int column) {
	    return false;
	}
    };

    /**
     * loadData sets this to true whenever a sheet's first row is taken as the column headers.
     */
    boolean firstRowHeader = false;            // First row used as column headers
    /**
     * When true and a column is selected, startConversion exports every row rather than only the
     * selected rows.
     */
    boolean columnSelected = false;              // Whole column selected
    /**
     * Once the user answers yes in renameOutputByColumn, the rename warning is not shown again for
     * this dialog.
     */
    boolean nameWarningAccepted = false;       // Renaming output is accepted
    /**
     * Set by a "TableRef=true" line in the reference file. startConversion then exports only row
     * 0.
     */
    boolean tableRef = false;                  // Reference contains table 
    boolean filterActive = false;              // Table filter is in use

    FileChooser fileChooser;                   // File chooser provided by mapper

    /**
     * Search position kept between findNext calls. searchRow is the row where the next scan
     * starts, and lastSearch is the query of the last hit, or empty when there was none.
     */
    int searchRow = 0;
    String lastSearch = "";
    String statusText = "";                    // Table dimensions
    /**
     * Written by the chooser thread in chooseOutputDir and read after join returns.
     */
    String outputDir = null;                   // Output folder

    /**
     * Captured in the constructor so that findNext and applyFilter can restore the table's
     * original selection modes.
     */
    boolean rowSelectionWasAllowed;            // Initial row selection setting
    boolean columnSelectionWasAllowed;         // Initial column selection setting
    /**
     * Filter column remembered by applyFilter. It is reset to -1 when a filter matches no row.
     */
    int lastFilterColumn = -1;
	
    /** Creates new form Preview window */

    public PreviewDialog(Frame parent, boolean modal, String type) {
        // The parent is cast to MainFrame, so passing any other Frame throws ClassCastException.
        super(parent, modal);
        this.parent = (MainFrame)parent;

        // The fonts must be copied before initComponents, which applies them to the components it
        // creates.
        font = this.parent.labelFont;
        smallFont = this.parent.boldFont;
        buttonFont = this.parent.buttonFont;
        tableFont = this.parent.headerFont;
        setFont(font);
        initComponents();
	     
	    // Set title and icon 
        
	    setIconImage(getWindowIcon());
	    // Assigned after initComponents, because the first addTab there fires onTabChanged while
	    // tables[0] is still empty.
	    table = previewTable;
	    
	    // One listener instance is shared by every sheet table. On mouse release it calls
	    // renameOutputByColumn, but only when the source is the current table.
	    cellClickListener = new TableMouseListener();
	    
	    table.addMouseListener(cellClickListener);
	    
	    if(this.parent.printing)
	    {
	    }
	    
	    // Read before MULTIPLE_INTERVAL_SELECTION is set, so these fields hold the table's initial
	    // modes.
	    rowSelectionWasAllowed = table.getRowSelectionAllowed();
	    columnSelectionWasAllowed = table.getColumnSelectionAllowed();
	    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    
	    setTitle(bundle.getString("preview") + " - " + type);

	    // In printing mode the two header texts are replaced with prompts to select rows and
	    // columns.
	    if(this.parent.printing)
	    {
	    	header1Label.setText(bundle.getString("project_select_rows"));
	    	header2Label.setText(bundle.getString("project_select_columns"));
	    }
	    
	    // Headers
	    
	    JTableHeader tableHeader = table.getTableHeader();
	    tableHeader.setFont(font);
	    HeaderCellRenderer headerRend = new HeaderCellRenderer(table);
	    
	    tableHeader.setDefaultRenderer(headerRend);
	    tableHeader.setReorderingAllowed(false);
	    // A header click switches the table to column-only selection. Ctrl alone removes that
	    // column from the selection; any other click makes it the only selected column. The
	    // comparison is exact, so Ctrl combined with Shift takes the else branch.
	    tableHeader.addMouseListener(new MouseAdapter() {
	    	
	    	// Get column number when clicking the header
	    	
	    	public void mouseClicked(MouseEvent e) {
	    		int colIndex = tableHeader.columnAtPoint(e.getPoint());
	    		filterColumn = colIndex;
	    		
	    		int modifiers = e.getModifiersEx();

				if (colIndex != -1) {
					table.setColumnSelectionAllowed(true);
					table.setRowSelectionAllowed(false);

					if(modifiers == MouseEvent.CTRL_DOWN_MASK) 
					{
						table.removeColumnSelectionInterval(colIndex,
								colIndex);
					}

					else
					{
						table.setColumnSelectionInterval(colIndex, colIndex);
					}
					
					columnSelected = true;
					
					// The fields are filled only when the parent is neither printing nor has
					// fields.
					if(!PreviewDialog.this.parent.printing && !PreviewDialog.this.parent.hasFields)

						// Fill fields from table when a column is selected
					
						fillFromSelection(false);
					
					// Shows the column name in the filter label, then clears and enables the
					// filter field so that applyFilter can search filterColumn.
					String colName = (String)table.getColumnModel().getColumn(colIndex).getHeaderValue();
					
					filterColumnLabel.setText(bundle.getString("filter_column.text") + " " + colName);
					filterField.setText("");
					filterField.setEnabled(true);
				}
	    	}
	    });
	    
	    		    
	    RowHeaderList rowHeader = new RowHeaderList(table);
	    
	    // A row-header click switches to row-only selection and adds the row to the current
	    // selection unless Ctrl alone is held, so repeated clicks build up a set of rows. It also
	    // clears filterColumn and puts the filter field back to its disabled hint.
	    rowHeader.addMouseListener(new MouseAdapter() {
	    	
	    	// Get row number when clicking the row header
	    	
	    	public void mouseClicked(MouseEvent e) {
	    		
	    		int rowIndex = rowHeader.rowAt(e.getPoint());
	    		rowClicked = rowIndex;
	    		
	    		int modifiers = e.getModifiersEx();

				if (rowIndex != -1) {
					table.setRowSelectionAllowed(true);
					table.setColumnSelectionAllowed(false);

					if(modifiers != MouseEvent.CTRL_DOWN_MASK) 
					{
						table.addRowSelectionInterval(rowIndex, rowIndex);
					}

					columnSelected = false;
					filterColumn = -1;
					
					// Fill fields from table when a row is selected
					
					fillFromSelection(false);

					filterColumnLabel.setText(bundle.getString("filter_column.text"));
					filterField.setText(bundle.getString("filterField.default"));
					filterField.setEnabled(false);
				}
	    	}
	    });
	    
	    // The row-header list sits beside the table inside the same scroll pane, so it scrolls
	    // with the rows.
	    tableScroll.setRowHeaderView(rowHeader);

	    // Place the preview window
	    
	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    // The parent moves to the left edge at its current height, and the dialog takes the rest
	    // of the screen width to its right with the same height. For example, a 1920-wide screen
	    // and an 800-wide parent give a dialog at x=800 that is 1120 wide.
	    Point location = parent.getLocationOnScreen();

	    Rectangle parBounds = parent.getBounds();
	    parent.setLocation(0, location.y);
	    
	    int width = screenSize.width - parBounds.width;
	    setBounds(parBounds.width, location.y, width, parBounds.height);
	    
	    // Reference file drag'n drop
	    
	    DropHandler dt = new DropHandler();
	    // The same DropHandler serves all five components, so a reference file dropped on any of
	    // them is loaded.
	    mainPanel.setDropTarget(new DropTarget(mainPanel, dt));
	    referencePanel.setDropTarget(new DropTarget(referencePanel, dt));
	    referenceLabel.setDropTarget(new DropTarget(referenceLabel, dt));
	    referenceField.setDropTarget(new DropTarget(referenceField, dt));
	    browseButton.setDropTarget(new DropTarget(browseButton, dt));
	   
	    fileChooser = this.parent.fileChooser;
	    tables[0] = previewTable;

	    // Start is disabled while an export runs, which reads the sheet shown: no other sheet meanwhile
	    startButton.addPropertyChangeListener("enabled", e -> {
	    	// This fires on every change of the enabled property, including the disable at the
	    	// start of startConversion and the re-enable when the export thread ends.
	    	sheetTabs.setEnabled(startButton.isEnabled());
	    	PreviewDialog.this.parent.sheetMenu.setEnabled(startButton.isEnabled());
	    });
	}
    
    /** Set new value for one cell */
    
    void setCellValue(Object value, int rowIndex, int colIndex) {
    	
    	// Writes into the current table, whichever tab is selected.
    	table.setValueAt(value, rowIndex, colIndex);
    }
    
    /** Get value of a cell */
    
    String getCellText(int row, int col) {

		// Returns null for negative indexes. The cast assumes String cells, so any other cell type
		// throws ClassCastException.
		if(row >= 0 && col >= 0)

			return (String) table.getValueAt(row, col);

		else

			return null;
    }
    
    /** Get column index by name */
    
    int findColumn(String name) {
    	
    	// Compares header values with equals and returns the index of the first match, or -1 when
    	// no header has that name.
    	int numColumns = table.getColumnCount();
    	int colLoc = -1;
    	
    	for(int i = 0; i < numColumns; i++) 
    	{
    		String header = (String) table.getColumnModel().getColumn(i).getHeaderValue();
    		
    		if(name.equals(header))

    			return i;
    	}
    	
    	return colLoc;
    }
    
    /** Get the flag stored in the last column of a row */
    
    boolean getLastColumnFlag(JTable tab, DefaultTableModel model, int row) {

		// Unboxes the value in the model's last column, so a null or non-Boolean value in that
		// column throws.
		return (Boolean) tab.getValueAt(row, model.getColumnCount() - 1);
    }
    
    /**
     * Builds a table, scroll pane and row header for one extra sheet. Its header and row-header
     * listeners act on the dialog's current table field rather than on the local table;
     * onTabChanged points that field at this tab's table when the tab is selected.
     */
    void addSheetTab(int sheet, String name) {
    	JTable table = new JTable();
    	JScrollPane tScroll = new JScrollPane();
    	table.setFont(font);
    	table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    	table.setCellSelectionEnabled(true);
    	table.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    	table.setGridColor(SystemColor.controlShadow);

    	// The shared listener acts only when its source equals the current table.
    	table.addMouseListener(cellClickListener);
    	
    	// In printing mode the extra sheets allow row selection only, as the first table does
    	// after loadData.
    	if(parent.printing)
    	{
    		table.setRowSelectionAllowed(true); 
    		table.setColumnSelectionAllowed(false);
    	}
    	
    	tScroll.setViewportView(table);
    	
    	JTableHeader tableHeader = table.getTableHeader();
	    tableHeader.setFont(font);
	    HeaderCellRenderer headerRend = new HeaderCellRenderer(table);
	    
	    tableHeader.setDefaultRenderer(headerRend);
	    tableHeader.setReorderingAllowed(false);
	    tableHeader.addMouseListener(new MouseAdapter() {
	    	
	    	// Get column number when clicking the header
	    	
	    	public void mouseClicked(MouseEvent e) {
	    		int colIndex = tableHeader.columnAtPoint(e.getPoint());

				if (colIndex != -1) {
					// Unlike the first tab's header listener, this one clears the selection first,
					// ignores Ctrl and leaves the filter label and field unchanged.
					PreviewDialog.this.table.clearSelection();
					PreviewDialog.this.table.setColumnSelectionAllowed(true);
					PreviewDialog.this.table.setRowSelectionAllowed(false);

					PreviewDialog.this.table.setColumnSelectionInterval(colIndex, colIndex);
					columnSelected = true;
					
					// Fill fields from table when a column is selected
					
					if(!PreviewDialog.this.parent.printing && !PreviewDialog.this.parent.hasFields)

						fillFromSelection(false);
				}
	    	}
	    });
	    
	    
	    RowHeaderList rowHeader = new RowHeaderList(table);
	    
	    rowHeader.addMouseListener(new MouseAdapter() {
	    	
	    	// Get row number when clicking the row header
	    	
	    	public void mouseClicked(MouseEvent e) {
	    		int rowIndex = rowHeader.rowAt(e.getPoint());

				if (rowIndex != -1) {
					PreviewDialog.this.table.setRowSelectionAllowed(true);
					PreviewDialog.this.table.setColumnSelectionAllowed(false);
					// Rows accumulate across clicks, because each click adds an interval instead
					// of replacing the selection.
					PreviewDialog.this.table.addRowSelectionInterval(rowIndex, rowIndex);

					columnSelected = false;
					
					// Fill fields from table when a row is selected
					
					fillFromSelection(false);
				}
	    	}
	    });
	    
	    tScroll.setRowHeaderView(rowHeader);

	    // Stored before addTab, so the change event that addTab may fire finds the table in place.
	    tables[sheet] = table;
	    
    	sheetTabs.addTab(name, tScroll);
    }
    
    /**
     * The ReferenceSource and workbook branches are independent, so both run when both arguments
     * are given. The delimited reader is used only when the workbook is null. Every sheet treats
     * its first row as column headers.
     */
    void loadData(ReferenceSource data, Workbook xlWorkbook, DelimitedReader delReader, int numRows) throws IOException {

		firstRowHeader = false;
		
		if(data != null)
		{
			int numSheets = data.getSheetCount();
			
			for(int i = 0; i < numSheets; i++)
			{   
				// headerRow is always true here, so the first row always becomes the headers, and
				// iRow only serves to skip that row once.
				int iRow = 0;
				boolean headerRow = true;
				data.selectSheet(i);
				String sheetName = data.getSheetName(i);

				// Sheet 0 reuses the tab made in initComponents and only renames it. Later sheets
				// get new tabs. Every sheet also gets a sheet menu item in the parent.
				if(i > 0) 
				{
					addSheetTab(i, sheetName);
					parent.addMenuItem(i, sheetName);
				}
				
				else
				{
					sheetTabs.setTitleAt(i, sheetName);
					parent.addMenuItem(i, sheetName);
				}

				DefaultTableModel model = null;
				model = (DefaultTableModel)tables[i].getModel();
				int iSheetRows = data.getRowCount();
				int numTableRows = iSheetRows;
				int numColumns = data.getColumnCount();
				String contents = "";
				model.setColumnCount(numColumns);
				
				if(headerRow)
				{
					// The header row is not a table row. For example, 10 sheet rows give 9 table
					// rows. A one-row sheet keeps one table row, but that row stays empty because
					// the loop skips row 0.
					if(numTableRows > 1) numTableRows--;
					firstRowHeader = true;
				}
				model.setRowCount(numTableRows);

				for(int k = 0; k < numColumns; k++)
				{
					// Null header values are shown as "undefined".
					contents = data.getHeaderValue(k);

					if(contents == null) contents = "undefined";
					if(headerRow) tables[i].getColumnModel().getColumn(k).setHeaderValue(contents);
					else tables[i].setValueAt(contents, 0, k);
				}

				// Sheet row k goes to table row k-1. For example, sheet rows 1 to 9 fill table
				// rows 0 to 8.
				for(int k = 0; k < iSheetRows; k++)
				{
					if(iRow == 0 && headerRow)
					{
						iRow++;
						continue;
					}

					for(int p = 0; p < numColumns; p++)
					{
						contents = data.getCellValue(k, p);

						if(contents == null)
							contents = "undefined";
						
						if(headerRow)
							tables[i].setValueAt(contents, k-1, p);

						else
							tables[i].setValueAt(contents, k, p);
					}
				}

				// The status label shows the size of the first sheet only.
				if(i == 0){
					statusText = bundle.getString("rows") + numTableRows + 
						" - " + bundle.getString("columns") + numColumns;
					statusLabel.setText(statusText);
				}
			}
		}
		
		if(xlWorkbook != null) 
		{
	    	
	    	int numSheets = xlWorkbook.getNumberOfSheets();
	    	
	    	for(int i = 0; i < numSheets; i++)
	    	{
	    		int iRow = 0;
	    		boolean headerRow = true;
	    		
	    		Sheet sheet = xlWorkbook.getSheet(i);
		    	String sheetName = sheet.getName();
		    	
		    	if(i > 0) 
		    	{
		    		addSheetTab(i, sheetName);
		    		parent.addMenuItem(i, sheetName);
		    	}
		    	
		    	else
		    	{
		    		sheetTabs.setTitleAt(i, sheetName);
			    	parent.addMenuItem(i, sheetName);
		    	}
		    	
		    	DefaultTableModel model = null;
				model = (DefaultTableModel)tables[i].getModel();
		    	int iSheetRows = sheet.getRows();
		    	int numTableRows = iSheetRows;
		    	int numColumns = sheet.getColumns();
		    	String contents = "";
		    	model.setColumnCount(numColumns);
		    	
				if(headerRow)
				{
					if(numTableRows > 1) numTableRows--;
					firstRowHeader = true;
				}
		    	model.setRowCount(numTableRows);
		    	
		    	for(int k = 0; k < numColumns; k++)
		    	{
		    		// jxl's getCell takes the column first and the row second, so this reads row 0
		    		// of column k.
		    		Cell xlCell = sheet.getCell(k, 0);
		    		
		    		if(xlCell == null) contents = "undefined";
		    		
		    		else contents = xlCell.getContents();
		    		
		    		if(headerRow) tables[i].getColumnModel().getColumn(k).setHeaderValue(contents);
		    		else tables[i].setValueAt(contents, 0, k);

		    	}
		    	
		    	for(int k = 0; k < iSheetRows; k++)
		    	{
		    		if(iRow == 0 && headerRow)
		    		{
		    			iRow++;
		    			continue;
		    		}
		    		
		    		for(int p = 0; p < numColumns; p++)
		    		{
		    			Cell xlCell = sheet.getCell(p, k);
		
		    			if(xlCell == null) contents = "undefined";
		    		
		    			else contents = xlCell.getContents();
		    		
		    			if(headerRow)
	
		    				tables[i].setValueAt(contents, k-1, p);
	
		    			else 
	
		    				tables[i].setValueAt(contents, k, p);
		    		}
		    	}
		    	
		    	if(i == 0) statusLabel.setText(bundle.getString("rows") + numTableRows + 
					" - " + bundle.getString("columns") + numColumns);
	    	}
	    	
    		// The workbook is closed only after all sheets are copied. Tab 0 is then selected and
    		// its title is passed to the parent as sheetName.
    		xlWorkbook.close();
    		sheetTabs.setSelectedIndex(0);
    		
    		String sheetName = sheetTabs.getTitleAt(0);
    		parent.sheetName = sheetName;

		}
		
    	else if(delReader != null)
    	{   		
    		try
    		{
    			// The model gets exactly numRows rows, so numRows must be at least the number of
    			// rows the reader yields.
    			int numDataRows = numRows;
    			int numColumns = delReader.getColumnCount();
    			int iRow = 0;
    			DefaultTableModel model = (DefaultTableModel)table.getModel();
    			model.setRowCount(numDataRows);
    			model.setColumnCount(numColumns);
    			
    			String contents = "";
    			
        		while(delReader.nextRow()) 
    			{
    			    for(int p = 0; p < delReader.getColumnCount(); p++)
    			    {
    					// The header names are set from the first data row only. Each cell value
    					// comes from passing the column's header name to resolveValue for the
    					// current reader row.
    					contents = delReader.getHeader(p);

	    				if(iRow == 0)
	    					table.getColumnModel().getColumn(p).setHeaderValue(contents);
	    				
	    				contents = delReader.resolveValue(contents);
	    				table.setValueAt(contents, iRow, p);
    			    }    			    
    				
    				++iRow;
    			}

        		String sheetName = sheetTabs.getTitleAt(0);
        		parent.addMenuItem(0, sheetName);
        		statusLabel.setText(bundle.getString("rows") + numDataRows + 
					" - " + bundle.getString("columns") + numColumns);
        		
    		} catch (IOException ex)
    		{
    			// The IOException is rethrown, so the caller deals with read failures.
    			throw ex;
    		}
    	}
    	
		// After any load the parent's close-data menu item is enabled.
		parent.closeDataItem.setEnabled(true);

		// In printing mode the current table allows row selection only, so the user picks whole
		// rows to export.
		if(parent.printing) 
		{
			table.setRowSelectionAllowed(true);
			table.setColumnSelectionAllowed(false);
		}
    }

    /**
     * Builds the component tree. mainPanel uses a GridBag with these rows: 0 headers, 1 sheet tabs
     * (which take all extra height), 2 filter label and status, 3 filter, progress and find bar, 4
     * reference panel and buttons. One DialogListener handles every event.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        mainPanel = new javax.swing.JPanel();
        headerPanel = new javax.swing.JPanel();
        header1Label = new javax.swing.JLabel();
        header2Label = new javax.swing.JLabel();
        sheetTabs = new javax.swing.JTabbedPane();
        tableScroll = new javax.swing.JScrollPane();
        previewTable = new javax.swing.JTable();
        bottomPanel = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        findPanel = new javax.swing.JPanel();
        findField = new javax.swing.JTextField();
        findButton = new javax.swing.JButton();
        filterPanel = new javax.swing.JPanel();
        filterField = new javax.swing.JTextField();
        filterButton = new javax.swing.JButton();
        resetButton = new javax.swing.JButton();
        viewOutputButton = new javax.swing.JButton();
        buttonPanel = new javax.swing.JPanel();
        startButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        referencePanel = new javax.swing.JPanel();
        referenceLabel = new javax.swing.JLabel();
        referenceField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        filterColumnLabel = new javax.swing.JLabel();
        statusLabel = new javax.swing.JLabel();
        
        DialogListener listener = new DialogListener();        

        // DISPOSE_ON_CLOSE applies, and windowClosing also runs closeWindow, so the parent's
        // editorWindow is cleared on either kind of close.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("preview"));
        setMinimumSize(new java.awt.Dimension(710, 300));
        addWindowListener(listener);

        getContentPane().setLayout(new java.awt.GridLayout(1, 0));

        mainPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        mainPanel.setLayout(new java.awt.GridBagLayout());

        headerPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createEtchedBorder(), javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        headerPanel.setMinimumSize(new java.awt.Dimension(10, 40));
        headerPanel.setPreferredSize(new java.awt.Dimension(10, 40));
        headerPanel.setLayout(new java.awt.GridLayout(2, 0));

        header1Label.setFont(font);
        header1Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        header1Label.setText(bundle.getString("previewHeader1"));
        header1Label.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        header1Label.setIconTextGap(0);
        headerPanel.add(header1Label);

        header2Label.setFont(font);
        header2Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        header2Label.setText(bundle.getString("previewHeader2"));
        header2Label.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        header2Label.setIconTextGap(0);
        headerPanel.add(header2Label);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 3, 2, 3);
        mainPanel.add(headerPanel, gridBagConstraints1);

        sheetTabs.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 3, 0, 2));
        sheetTabs.setTabPlacement(javax.swing.SwingConstants.BOTTOM);
        sheetTabs.setFont(font);
        sheetTabs.addChangeListener(listener);

        tableScroll.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 1, 1, 1));

        previewTable.setFont(font);
        previewTable.setModel(tableModel);
        previewTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        previewTable.setAutoscrolls(false);
        previewTable.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        previewTable.setGridColor(java.awt.SystemColor.controlShadow);
        previewTable.setMaximumSize(new java.awt.Dimension(1200, 1200));
        previewTable.setRowHeight(18);
        tableScroll.setViewportView(previewTable);

        // This title is a placeholder until loadData renames tab 0 after the first sheet.
        sheetTabs.addTab(bundle.getString("Properties.item_sub1.text"), tableScroll);

        java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 1;
        gridBagConstraints10.gridwidth = 2;
        gridBagConstraints10.fill = java.awt.GridBagConstraints.BOTH;
        // weighty 1.0 gives the tab area all the vertical space left over.
        gridBagConstraints10.weighty = 1.0;
        mainPanel.add(sheetTabs, gridBagConstraints10);

        bottomPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        bottomPanel.setMinimumSize(new java.awt.Dimension(495, 35));
        bottomPanel.setPreferredSize(new java.awt.Dimension(495, 35));
        bottomPanel.setLayout(new java.awt.GridBagLayout());

        progressBar.setFont(font);
        progressBar.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        progressBar.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        progressBar.setMaximumSize(new java.awt.Dimension(32767, 23));
        progressBar.setMinimumSize(new java.awt.Dimension(100, 23));
        progressBar.setPreferredSize(new java.awt.Dimension(250, 23));
        progressBar.setString(bundle.getString("Preview.ProgressBar.string"));
        progressBar.setStringPainted(true);
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.insets = new java.awt.Insets(1, 10, 0, 2);
        bottomPanel.add(progressBar, gridBagConstraints3);

        findPanel.setMaximumSize(new java.awt.Dimension(215, 24));
        findPanel.setMinimumSize(new java.awt.Dimension(215, 24));
        findPanel.setPreferredSize(new java.awt.Dimension(215, 24));
        findPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 6, 0));

        findField.setFont(font);
        findField.setMaximumSize(new java.awt.Dimension(200, 22));
        findField.setMinimumSize(new java.awt.Dimension(150, 22));
        findField.setPreferredSize(new java.awt.Dimension(172, 22));
        // The key listener runs findNext when Enter is pressed in the find field.
        findField.addKeyListener(listener);
        findPanel.add(findField);

        findButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/find24.gif")));
        findButton.setToolTipText(bundle.getString("find"));
        findButton.setBorderPainted(false);
        findButton.setContentAreaFilled(false);
        findButton.setFocusPainted(false);
        findButton.setMaximumSize(new java.awt.Dimension(24, 24));
        findButton.setMinimumSize(new java.awt.Dimension(24, 24));
        findButton.setPreferredSize(new java.awt.Dimension(24, 24));
        findButton.addActionListener(listener);
        findPanel.add(findButton);

        java.awt.GridBagConstraints gridBagConstraints24 = new java.awt.GridBagConstraints();
        gridBagConstraints24.gridx = 3;
        gridBagConstraints24.gridy = 0;
        bottomPanel.add(findPanel, gridBagConstraints24);

        filterPanel.setMaximumSize(new java.awt.Dimension(250, 24));
        filterPanel.setMinimumSize(new java.awt.Dimension(250, 24));
        filterPanel.setPreferredSize(new java.awt.Dimension(250, 24));
        filterPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));

        filterField.setFont(font);
        // The filter field starts disabled and shows the hint text until a header click on the
        // first tab enables it.
        filterField.setText(bundle.getString("filterField.default"));
        filterField.setEnabled(false);
        filterField.setMaximumSize(new java.awt.Dimension(200, 22));
        filterField.setMinimumSize(new java.awt.Dimension(150, 22));
        filterField.setPreferredSize(new java.awt.Dimension(172, 22));
        // A mouse press clears the hint text so the user can type a filter.
        filterField.addMouseListener(listener);
        filterField.addKeyListener(listener);
        filterPanel.add(filterField);

        filterButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/filter.png")));
        filterButton.setToolTipText(bundle.getString("filter"));
        filterButton.setBorderPainted(false);
        filterButton.setContentAreaFilled(false);
        filterButton.setFocusPainted(false);
        filterButton.setMaximumSize(new java.awt.Dimension(24, 24));
        filterButton.setMinimumSize(new java.awt.Dimension(24, 24));
        filterButton.setPreferredSize(new java.awt.Dimension(24, 24));
        filterButton.addActionListener(listener);
        filterPanel.add(filterButton);

        resetButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/reset-24.png")));
        resetButton.setToolTipText(bundle.getString("reset"));
        resetButton.setBorderPainted(false);
        resetButton.setContentAreaFilled(false);
        resetButton.setFocusPainted(false);
        resetButton.setMaximumSize(new java.awt.Dimension(24, 24));
        resetButton.setMinimumSize(new java.awt.Dimension(24, 24));
        resetButton.setPreferredSize(new java.awt.Dimension(24, 24));
        resetButton.addActionListener(listener);
        filterPanel.add(resetButton);

        java.awt.GridBagConstraints gridBagConstraints25 = new java.awt.GridBagConstraints();
        gridBagConstraints25.gridx = 0;
        gridBagConstraints25.gridy = 0;
        bottomPanel.add(filterPanel, gridBagConstraints25);

        viewOutputButton.setBackground(java.awt.SystemColor.control);
        viewOutputButton.setText("...");
        viewOutputButton.setToolTipText(bundle.getString("view_output_button_tooltip"));
        viewOutputButton.setDefaultCapable(false);
        // Enabled only after an export in which every save succeeded.
        viewOutputButton.setEnabled(false);
        viewOutputButton.setFocusPainted(false);
        viewOutputButton.setMaximumSize(new java.awt.Dimension(22, 22));
        viewOutputButton.setMinimumSize(new java.awt.Dimension(22, 22));
        viewOutputButton.setPreferredSize(new java.awt.Dimension(22, 22));
        viewOutputButton.addActionListener(listener);
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 2;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.insets = new java.awt.Insets(0, 0, 0, 8);
        bottomPanel.add(viewOutputButton, gridBagConstraints2);

        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 3;
        gridBagConstraints11.gridwidth = 2;
        gridBagConstraints11.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.weightx = 1.0;
        gridBagConstraints11.insets = new java.awt.Insets(0, 3, 2, 3);
        mainPanel.add(bottomPanel, gridBagConstraints11);

        buttonPanel.setMaximumSize(new java.awt.Dimension(250, 40));
        buttonPanel.setMinimumSize(new java.awt.Dimension(250, 40));
        buttonPanel.setPreferredSize(new java.awt.Dimension(250, 40));
        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 7, 5));

        startButton.setBackground(java.awt.SystemColor.control);
        startButton.setFont(buttonFont);
        startButton.setText(bundle.getString("Start"));
        startButton.setDefaultCapable(false);
        startButton.setEnabled(false);
        startButton.setFocusPainted(false);
        startButton.setMaximumSize(new java.awt.Dimension(120, 26));
        startButton.setMinimumSize(new java.awt.Dimension(80, 26));
        startButton.setPreferredSize(new java.awt.Dimension(100, 26));
        startButton.addActionListener(listener);
        buttonPanel.add(startButton);

        closeButton.setBackground(java.awt.SystemColor.control);
        closeButton.setFont(buttonFont);
        closeButton.setText(bundle.getString("Close"));
        closeButton.setDefaultCapable(false);
        closeButton.setFocusPainted(false);
        closeButton.setMaximumSize(new java.awt.Dimension(120, 26));
        closeButton.setMinimumSize(new java.awt.Dimension(80, 26));
        closeButton.setPreferredSize(new java.awt.Dimension(100, 26));
        closeButton.addActionListener(listener);
        buttonPanel.add(closeButton);

        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 4;
        gridBagConstraints4.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints4.insets = new java.awt.Insets(11, 0, 0, 0);
        mainPanel.add(buttonPanel, gridBagConstraints4);

        referencePanel.setMaximumSize(new java.awt.Dimension(32767, 40));
        referencePanel.setMinimumSize(new java.awt.Dimension(460, 40));
        referencePanel.setPreferredSize(new java.awt.Dimension(460, 40));
        referencePanel.setRequestFocusEnabled(false);
        referencePanel.setVerifyInputWhenFocusTarget(false);
        referencePanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 8));

        referenceLabel.setFont(font);
        referenceLabel.setText(bundle.getString("Reference_file"));
        referenceLabel.setMaximumSize(new java.awt.Dimension(110, 22));
        referenceLabel.setMinimumSize(new java.awt.Dimension(60, 22));
        referenceLabel.setPreferredSize(new java.awt.Dimension(65, 22));
        referencePanel.add(referenceLabel);

        referenceField.setFont(font);
        referenceField.setMaximumSize(new java.awt.Dimension(300, 22));
        referenceField.setMinimumSize(new java.awt.Dimension(300, 22));
        referenceField.setPreferredSize(new java.awt.Dimension(350, 22));
        referenceField.addKeyListener(listener);
        referencePanel.add(referenceField);

        browseButton.setBackground(java.awt.SystemColor.control);
        browseButton.setText("...");
        browseButton.setDefaultCapable(false);
        browseButton.setFocusPainted(false);
        browseButton.setMaximumSize(new java.awt.Dimension(22, 22));
        browseButton.setMinimumSize(new java.awt.Dimension(22, 22));
        browseButton.setPreferredSize(new java.awt.Dimension(22, 22));
        browseButton.addActionListener(listener);
        referencePanel.add(browseButton);

        java.awt.GridBagConstraints gridBagConstraints23 = new java.awt.GridBagConstraints();
        gridBagConstraints23.gridx = 0;
        gridBagConstraints23.gridy = 4;
        gridBagConstraints23.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints23.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints23.insets = new java.awt.Insets(11, 0, 0, 0);
        mainPanel.add(referencePanel, gridBagConstraints23);

        filterColumnLabel.setFont(font);
        filterColumnLabel.setText(bundle.getString("filter_column.text"));
        filterColumnLabel.setMaximumSize(new java.awt.Dimension(400, 22));
        filterColumnLabel.setMinimumSize(new java.awt.Dimension(150, 22));
        filterColumnLabel.setPreferredSize(new java.awt.Dimension(300, 22));
        java.awt.GridBagConstraints gridBagConstraints26 = new java.awt.GridBagConstraints();
        gridBagConstraints26.gridx = 0;
        gridBagConstraints26.gridy = 2;
        gridBagConstraints26.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints26.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints26.insets = new java.awt.Insets(0, 15, 0, 5);
        mainPanel.add(filterColumnLabel, gridBagConstraints26);

        statusLabel.setFont(font);
        statusLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        statusLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        statusLabel.setMaximumSize(new java.awt.Dimension(215, 22));
        statusLabel.setMinimumSize(new java.awt.Dimension(150, 22));
        statusLabel.setPreferredSize(new java.awt.Dimension(215, 22));
        java.awt.GridBagConstraints gridBagConstraints27 = new java.awt.GridBagConstraints();
        gridBagConstraints27.gridx = 1;
        gridBagConstraints27.gridy = 2;
        gridBagConstraints27.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints27.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints27.insets = new java.awt.Insets(0, 4, 0, 5);
        mainPanel.add(statusLabel, gridBagConstraints27);

        getContentPane().add(mainPanel);
    }//GEN-END:initComponents

    /** Event handlers */
    
    private void onCloseButton(ActionEvent evt) {

    	// Shares closeWindow with the window-closing event, passing no event.
    	closeWindow(null);
    }

    private void closeWindow(WindowEvent evt) {
    	
    	if(!parent.hasFields && !parent.printing) {
    	}
    	
    	// Hides and disposes the dialog, then clears the parent's reference to it and resets the
    	// parent's status tooltip.
    	this.setVisible(false);
	    this.dispose();
	    parent.editorWindow = null;
	    parent.statusLabel.setToolTipText(bundle.getString("dataLabel.Tooltip"));
    }
    
    /**
     * Called on mouse release in the current table. It rewrites the parent's destination name to
     * include the clicked column's header in brackets, then copies the selected row's values into
     * matching field rows. In printing mode it needs fields and asks for confirmation once.
     */
    private void renameOutputByColumn(MouseEvent e) {

    	if(parent.printing && !parent.hasFields) return;
    	
    	if(parent.printing && !nameWarningAccepted) {
    	
    		switch(JOptionPane.showConfirmDialog(this,
    				bundle.getString("change_name_warning"), 
    		bundle.getString("change_name_warning_header"), JOptionPane.YES_NO_OPTION)) {
    		
    			case JOptionPane.YES_OPTION: 
    				nameWarningAccepted = true; 
    			break;
    			
    			default: 
    				nameWarningAccepted = false;
					return;
    		}
    	}
    	
    	// Enables both row and column selection, so later clicks select single cells.
    	table.setRowSelectionAllowed(true);
    	table.setColumnSelectionAllowed(true);
    	
    	Point point = e.getPoint();
		int column = table.columnAtPoint(point);
		int row = table.getSelectedRow();
		int[] rows = table.getSelectedRows();
		int[] columns = table.getSelectedColumns();
		int numColumns = table.getColumnCount();
		
    	// Returns without changes when more than one row is selected, when no row is selected, or
    	// when the click lands outside any column.
    	if(rows.length > 1)
    		
    		return;
    	
    	if(row < 0)
    		
    		return;
    	
    	if(column < 0) 
    		
    		return;
    	
    	columnSelected = false;
    	String contents = "";
    	
    	int numNames = parent.fieldTable.getRowCount();
    	boolean[] hasMatch = new boolean[numNames];
    	
    	String outputName = parent.destinationField.getText();
		String colName = (String)table.getColumnModel().getColumn(column).getHeaderValue();
    	String newName = "";
		String subName = "";
		
		// Example with separator "/", "/out/[Name].pdf" and column City: sepLoc=4 and
		// bracketLoc=10. With more than one column selected, the name becomes
		// "/out/[Name]_[City].pdf"; otherwise it becomes "/out/[City].pdf".
		int sepLoc = outputName.lastIndexOf(separator);		
		int bracketLoc = outputName.lastIndexOf("]");
		
		if(bracketLoc > sepLoc && columns.length > 1) {
		
			subName = outputName.substring(0, bracketLoc + 1);			
			newName = subName + "_[" + colName + "]";				
		}
		
		else {
		
			// With no separator, sepLoc is -1, subName is empty and the name becomes just
			// "[City].pdf".
			subName = outputName.substring(0, sepLoc + 1);
			newName = subName + "[" + colName + "]";				
		}
		
		parent.destinationBase = newName + ".pdf";
		parent.destinationField.setText(parent.destinationBase);
    	
    	// Each column fills at most one field row, because of the break, and each field row is
    	// filled at most once, tracked by hasMatch. A header equal to the field name copies the
    	// cell. Otherwise, when settings exist, the field's setting is resolved for the row, and a
    	// null result or a result equal to the name is skipped.
    	for(int i = 0; i < numColumns; i++) {
    		
    		String value = (String)table.getColumnModel().getColumn(i).getHeaderValue();
    		
    		for(int j = 0; j < numNames; j++) {
    		
    			if(hasMatch[j])
    				
					continue;
    		
				if(value.equals(parent.getCellText(j, parent.nameColumn))) {
					
					contents = getCellText(row, i);
				}
				
    			else if(settings != null && settings.size() > 0) {
    				
    				contents = resolveCellValue(parent.getCellText(j, parent.nameColumn), row);

    				if(contents == null) {
    					
    					continue;
    				}
    				
    				else if(contents.equals(parent.getCellText(j, parent.nameColumn))) {
    				
    					continue;
    				}
    			}
				
    			else
    				
    				continue;
    			
    			// Writes into the parent's value column for field row j.
    			parent.setCellValue(contents, j, parent.valueColumn);
    			hasMatch[j] = true;
    			break;
    		}
    	}
    }
    
    /** Fill fields from the selected row */
    
    private void fillFromSelection(boolean modify) {
    	
    	int row = table.getSelectedRow();
		int column = table.getSelectedColumn();
		int[] rows = table.getSelectedRows();
		int[] columns = table.getSelectedColumns();
		int numColumns = table.getColumnCount();
		
    	// Without modify there is nothing to fill unless a row is selected.
    	if(!modify && row < 0) 
    		
    		return;
    	   	
    	String contents = "";
    	
    	int numNames = parent.fieldTable.getRowCount();
    	boolean[] hasMatch = new boolean[numNames];
    	
    	if(modify) {

    		// This is the same bracket renaming as the single-column case in renameOutputByColumn,
    		// for example "/out/old.pdf" with column City giving "/out/[City].pdf".
    		String outputName = parent.destinationField.getText();
    		String colName = (String)table.getColumnModel().getColumn(column).getHeaderValue();
        	String newName = "";
    		String subName = "";

    		int sepLoc = outputName.lastIndexOf(separator);		
    		subName = outputName.substring(0, sepLoc + 1);			
    		newName = subName + "[" + colName + "]";				
    		
    		parent.destinationBase = newName + ".pdf";
    		parent.destinationField.setText(parent.destinationBase);
    	}
    	
    	// Both calls run before any field is set, the same order that startConversion uses for
    	// each exported row.
    	parent.applyRowStates();
    	
    	ScriptBridge.clearCaches();
    	
    	// A non-empty setting for a field name sets skipName, so a column with the same header is
    	// ignored and the setting decides the value. For example, with a column "City" and a line
    	// "City=..." in the reference file, the value comes from resolveCellValue.
    	for(int i = 0; i < numNames; i++) {
    		
    		boolean skipName = false;    
    		
    		String name = "";
    		name = parent.getCellText(i, parent.nameColumn);  
    		
    		if(settings != null && settings.size() > 0) {
    		
    			if(settings.containsKey(name)) {

    				contents = (String)settings.get(name);

    				if(contents != null && contents.length() > 0) {

    					skipName = true;
    				}
    			}
    		}
    		
    		for(int j = 0; j < numColumns; j++) {  			

    			if(hasMatch[i]) {
    				
    				continue;
    			}
    			
				String value = (String)table.getColumnModel().getColumn(j).getHeaderValue();
				boolean matched = false;
				
				if(name.equals(value) && !skipName) {
					
					contents = getCellText(row, j);
					matched = true;
				}
				
    			else if(settings != null && settings.containsKey(name)) {

    				contents = resolveCellValue(parent.getCellText(i, parent.nameColumn), row);
    				
    				matched = contents != null && !contents.equals(name);
    				
    				// Checkbox fields get "Off" when no value is found
    				
    				if((!matched || contents.length() == 0) && parent.getTypeValue(i) == AcroFields.FIELD_TYPE_CHECKBOX) {
    					
    					contents = "Off";
    					matched = true;
    				}
    			}
    			
    			// Unmatched columns are passed over, so the field keeps its current value when no
    			// column or setting matches.
    			if(!matched)
    				
    				continue;
    			
    			parent.setCellValue(contents, i, parent.valueColumn);
    			hasMatch[i] = true;
    			break;
    		}			  		
    	}
    	
		// ScriptBridge.checkTest runs only when the parent has a script path.
		if(parent.scriptPath != null) {
			
			ScriptBridge.checkTest(numNames);
		}
    }

    /** Count field names matched by table columns or reference settings */
    
    private int countMatchingCells() {
    	
    	int settingMatch = 0;
		int numColumns = table.getColumnCount();
    	int numNames = parent.fieldTable.getRowCount();
    	String name = null;
    	String value = null;
    	
    	for(int j = 0; j < numColumns; j++) {
    		
    		value = (String)table.getColumnModel().getColumn(j).getHeaderValue();
    		
    		for(int k = 0; k < numNames; k++) {
    			
    			name = parent.getCellText(k, parent.nameColumn);
    			
    			// A header can match several field rows, and each match adds one, so the total can
    			// exceed the number of fields.
    			if(value.equals(name)) {
    			
    				settingMatch++;
        			continue;    				
    			}
    			
    			if(settings != null && settings.size() > 0 && k == 0) {

    				if(settings.contains(value)) {
    			
    					settingMatch++;
    					continue;
    				}
    				    			
    				else {
    				
    					int index = k + 1;
    					String indexedValue = value + "_" + index;
    				
    					if(settings.contains(indexedValue)) {
    						
    						settingMatch++;
    						continue;
    					}
    					
    					else {
    						
    						name = parent.getCellText(k, parent.nameColumn);

    						if(settings.containsKey(name)) {
    							
    							String settingValue = (String)settings.get(name);
    							
    							if(settingValue != null && settingValue.length() > 0) {
    							
    								settingMatch++;
    								
    							}    							
    						}
    					}
    				}    				
    			}
    		}
    	}
    	
    	return settingMatch;
    }
    

    /** Export the selected rows as PDFs */
    
    private void startConversion(ActionEvent e) {
        
    	if(parent.currentPath == null) return;     // No form to fill
    	
    	// Disabling Start also disables the sheet tabs and menu through the property listener.
    	// Every early return below that aborts re-enables Start.
    	startButton.setEnabled(false);
    	
	    if((!tableRef && parent.scriptPath == null) && !parent.autoSaveCheckBox.isSelected() && !parent.compressBox.isSelected() || parent.projectFile != null) {
	    
	    	if(parent.projectFile != null && parent.printing) {
	    		
	    		parent.startExportWithProgress();
			    
	    		return;
	    	}
	    
    		int currentRow = table.getSelectedRow();
    		int currentColumn = table.getSelectedColumn();
    		int[] columns = table.getSelectedColumns();
    		int[] rows = table.getSelectedRows();
    		int columnCount = table.getColumnCount();
    		int rowCount = table.getRowCount();

    		int numNames = parent.fieldTable.getRowCount();
    		
    		// When fewer than all fields match, the user confirms before export. For example, 3
    		// matches for 5 fields replace %1 with 3 and %2 with 5. Answering no re-enables Start
    		// and returns.
    		int settingMatch = countMatchingCells();
    		
    		if(settingMatch < numNames) {

    			String warning = bundle.getString("maybe_ref");
    			String title = bundle.getString("maybe_ref_header");
    			
    			if(settings != null && settings.size() > 0) {
    				
    				warning = bundle.getString("maybe_ref_1");
    				title = bundle.getString("maybe_ref_header_1");
    			}
    			
    			warning = warning.replace("%1", "" + settingMatch);
    			warning = warning.replace("%2", "" + numNames);
	    		
    			switch(JOptionPane.showConfirmDialog(this, warning, 
    		   		title, JOptionPane.YES_NO_OPTION)) {
    		   		
    				case JOptionPane.YES_OPTION: break;
    	    		default: startButton.setEnabled(true); return; 
    			}
    		}
    	    
    		// Row choice: a table reference exports row 0 only, a selected column exports every
    		// row, and otherwise the selected rows are exported.
    		if(tableRef) {
	    		
	    		rows = new int[1];
	    		rows[0] = 0;
    		}
    		
    		else if(currentColumn >= 0 && columnSelected) {
    			
    			rows = new int[rowCount];
    			
    			for(int i = 0; i < rowCount; i++) {
    				
    				rows[i] = i;
    			}
    		}

    		final int[] exportRows = rows;

    		if(rows.length > 0) {

    			// The per-row filling and saving runs on a new thread. Progress, field values and
    			// the destination field are updated from that thread as it goes.
    			new Thread() {
	    	    	
    				public void run() {
    		        	
    		           	int countRows = exportRows.length;
    			    	int countColumns = columnCount;
    			    	
    			    	String contents = "";

    			    	String valueName = "";
    						    	
    					// Get destination base
    					
    					String pdfName = parent.destinationBase;
    			    		// Splits the destination at the first separator followed by "[".
    			    		// "/out/[Name].pdf" gives path "/out" and outName "/[Name].pdf". A
    			    		// name without a bracket such as "/out/a.pdf" splits at the last
    			    		// separator.
    			    		int locatorPos = pdfName.indexOf(separator + "[");
    					String outName = "";
    					String path = "";
    					
    					if(locatorPos < 0) {
    						
    						outName = pdfName.substring(pdfName.lastIndexOf(separator));
    						path = pdfName.substring(0, pdfName.lastIndexOf(separator));
    					}
    					
    					else {
    						
    						outName = pdfName.substring(locatorPos);
    						path = pdfName.substring(0, locatorPos);
    					}
    					
    					String finalName = null;

    					// When neither fields nor printing apply, the user picks the output
    					// folder, which blocks until the chooser closes. Cancel re-enables Start
    					// and ends the thread. Because outName keeps its leading separator, "/new"
    					// plus "/[Name].pdf" gives "/new/[Name].pdf".
    					if(!parent.hasFields && !parent.printing) {

    						finalName = chooseOutputDir(path);
							
    						if(finalName == null) {
    							
    							startButton.setEnabled(true);
    							return;
    						}

    						pdfName = finalName + outName;
		    				parent.destinationField.setText(finalName + separator + outName);
		    			}

		    			String tempName = "";
		    			String delim = "";

		    			int numNames = 0;
		    			boolean createName = true;
		    			boolean saved = true;
		    			
		    			numNames = parent.fieldTable.getRowCount();
		    			boolean[] hasMatch = new boolean[numNames];
		    			
		    			progressBar.setMinimum(0);
		    			// The maximum is countRows-1 because the value is set to each row index
		    			// from 0, so the last row fills the bar.
		    			progressBar.setMaximum(countRows - 1);
		    			
		    			// Reset field values
		    			
		    			for(int j = 0; j < numNames; j++) {

		    				String query = parent.getCellText(j, parent.nameColumn);
		    				
		    				if(!parent.checkedNames.contains(query)) 
		    					
		    					parent.setCellValue("", j, parent.valueColumn);		    				
		    			}
		    			
		    				    		        	
    					for(int i = 0; i < countRows; i++) {
    			    		
    						// Each exported row starts from the same state: row states are
    						// applied, caches are cleared, hasMatch is reset, and the output name
    						// is built again from the first field that matches.
    						parent.applyRowStates();
    						
    						ScriptBridge.clearCaches();
    						
    						createName = true;
    						
    						for(int j = 0; j < numNames; j++) {
    			    			
    			    			hasMatch[j] = false;
    			    		}
    			    		
		    		    	for(int j = 0; j < numNames; j++) {
		    		    		
		    		    		String name = "";
		    		    		name = parent.getCellText(j, parent.nameColumn);  
		    		    		
		    		    		boolean skipName = false;
		    		    		
		    		    		// As in fillFromSelection, a non-empty setting makes the field
		    		    		// skip a header match. contents is cleared so that no value from
		    		    		// the previous field carries over.
		    		    		if(settings != null && settings.size() > 0) {
		    		    		
		    		    			if(settings.containsKey(name)) {
		    		    				
		    		    				contents = (String)settings.get(name);

		    		    				if(contents != null && contents.length() > 0) {
		    		    					
		    		    					skipName = true;
		    		    					contents = null;
		    		    				} 
		    		    			}
		    		    		}
		    		    		
		    		        	for(int k = 0; k < countColumns; k++) {
		    		        		
		    		        		if(hasMatch[j]) {

		    		        			continue;
		    		        		}
		    		        		
		    		        		boolean matched = false;
		    		        		int workingRow = exportRows[i];
		    		        			    		    	    		
				    		    	String query = parent.getCellText(j, parent.nameColumn);
				    		    	String queryCell = (String)table.getColumnModel().getColumn(k).getHeaderValue();
				    		    	
				    		    	// The field gets its value either from the column with the
				    		    	// same header or, when a setting exists, from the setting
				    		    	// resolved for this row.
				    		    	if(query.equals(queryCell) && !skipName) {
				    		    		
				    		    		contents = getCellText(workingRow, k);
				    		    		matched = true;
				    		    	}
				    		    	
				    		    	else if(settings != null && settings.containsKey(query)) {
				    		    		
				    		    		valueName = (String)table.getColumnModel().getColumn(k).getHeaderValue();
			    		    				
			    		    			contents = resolveCellValue(parent.getCellText(j, parent.nameColumn), workingRow);

			    		    			// If resolution yields null, the raw setting is read as
			    		    			// "<header>_<n>" and takes row n-1 of the current column.
			    		    			// For example, in column Price, "Price_3" gives table row
			    		    			// 2, provided 3 does not exceed the row count.
			    		    			if(contents == null) {
			    		    				
			    		    				matched = false;
			    		    				
			    		    				contents = (String)settings.get(query);
			    		    				
			    		    				if(contents != null) {

				    		    				int numLoc = contents.lastIndexOf('_');
				    		    				
			    		    					if(contents.startsWith(valueName) && numLoc > 0) {
							    		    		
				    		    					int rowNumber = -1;
				    		    							    		    				
				    		    					try {
				    		    				
				    		    						rowNumber = Integer.parseInt(contents.substring(numLoc + 1));
				    		    					}
									    		    						
				    		    					catch(NumberFormatException nfe) {
				    		    				
				    		    						rowNumber = -1;
				    		    					}
				    		    					
			    		    						if(rowNumber > 0 && rowNumber - 1 < rowCount) {
						    		    				
					    		    					contents = getCellText(rowNumber - 1, k);
					    		    					matched = true;
			    		    						}
			    		    					}	    		    					
			    		    				}
			    		    			}
			    		    			
			    		    			else if(contents.equals(query)) {
			    		    				
			    		    				if(parent.getTypeValue(j) == AcroFields.FIELD_TYPE_CHECKBOX) {
			    		    					
					    		    			contents = "Off";
					    		    			matched = true;
			    		    				}
			    		    				
			    		    				else
			    		    				
			    		    					matched = false;
			    		    			}
			    		    			
			    		    			else {
			    		    				
			    		    				matched = true;
			    		    			}		    		    				
			    		    			
			    		    			// Checkbox fields get "Off" when no value is found
			    		    			
			    		    			if((!matched || contents.length() == 0) 
			    		    					&& parent.getTypeValue(j) == AcroFields.FIELD_TYPE_CHECKBOX) {
			    		    				
			    		    				contents = "Off";
			    		    				matched = true;
			    		    			}				    		    			
				    		    	}
		    		    			
				    		    	// Set contents
				    		    	
				    		    	if(matched) {
				    		    		
				    		    		// Remove {i} from value
				    		    		
				    		    		if(contents.startsWith("{i}"))
				    		    			
				    		    			contents = contents.substring(3);
				    		    		
				    		    		parent.setCellValue(contents, j, parent.valueColumn);
				    		    		
				    		        	// Build the output name from the first matched field of this row
				    		        	
				    		        	if(createName) {
				    		        		
				    		        		tempName = "";
				    		        		String bracketName = "";
				    		        		delim = "";
				    		        		
				    		        		// Start after separator before bracket in pdfName
				    		        		
				    		        		int pos = pdfName.indexOf(separator + "[") + 1;
				    		        		createName = false;
				    		        		tempName = pdfName.substring(0, pos);
				    		        		String namePart = pdfName.substring(pos);
				    		        		int bracketCount = 0;
				    		        		
				    		        		// Replace bracketed column names in the file name 
				    		        		
				    		        		for(pos = 0; pos < namePart.length(); pos++) {

				    		        			char ch = namePart.charAt(pos);
				    		        			
				    		        			if(ch != '[' && ch != ']') {
				    		        				
				    		        				if(bracketCount == 0)
				    		        					
				    		        					tempName = tempName + ch;
				    		        				
				    		        				else
				    		        					
				    		        					bracketName = bracketName + ch;
				    		        			}
				    		        				
				    		        			else if(ch == '[' && bracketCount == 0) {
				    		        					
				    		        				bracketCount = 1;
				    		        				bracketName = "";
				    		        				delim = "";						    		        					
				    		        			}
				    		        				
				    		        			else if(ch == '[' && bracketCount == 1) {
				    		        					
				    		        				delim = "" + ch;
				    		        				bracketName = bracketName + ch;
				    		        			}
				    		        				
				    		        			else if(ch == ']' && bracketCount == 1) {
				    		        					
				    		        				if(delim.equals("[")) {
				    		        					
				    		        					delim = "";
				    		        					bracketName = bracketName + ch;
				    		        				}
				    		        					
				    		        				else {
				    		        				
					    		        				bracketCount = 0;
					    		        				
					    		        				// Known column: if its setting contains "DATE" it is
					    		        				// resolved through the settings, otherwise the
					    		        				// exported row's cell is used. Unknown name: a
					    		        				// "{DATE" token is formatted by DateTokenFormatter,
					    		        				// and any other name is inserted literally.
					    		        				int colIndex = findColumn(bracketName);

							    		    			if(colIndex >= 0) {
							    		    						
							    		    				if(settings != null && settings.size() > 0) {

							    		    					String settingValue = (String)settings.get(bracketName);

							    		    					if(settingValue != null && settingValue.contains("DATE"))

							    		    						tempName += resolveCellValue(bracketName, exportRows[i]);
							    		    							
							    		    					else
							    		    								
							    		    						tempName += getCellText(exportRows[i], colIndex);
							    		    				}
							    		    						
							    		    				else if(bracketName.contains("{DATE"))
							    		    								
							    		    					tempName += DateTokenFormatter.formatToken(bracketName);
							    		    					
							    		    				else
							    		    							
							    		    					tempName += getCellText(exportRows[i], colIndex);
							    		    			}
							    		    			
							    		    			else if(bracketName.contains("{DATE"))
							    		    				
							    		    				tempName += DateTokenFormatter.formatToken(bracketName);
							    		    			
							    		    			else
							    		    				
							    		    				tempName += bracketName;
					    		        			}		    		        				
				    		        			}		    		        			
				    		        		}
				    		        		
				    		        		// Create the output folder and find a free file name
				    		        		
				    		        		int sepLoc = tempName.lastIndexOf(separator);
				    		        		// The folder part of the built name is created,
				    		        		// including any missing parents, before the file is
				    		        		// saved.
				    		        		File outDir = new File(tempName.substring(0, sepLoc));
				    		        		
				    		        		if(!outDir.exists())
				    		        			
				    		        			outDir.mkdirs();
				    		        		
				    		        		File outFile = new File(tempName);
				    		        		
				    		        		// When neither fields nor printing apply, an existing
				    		        		// file gets the first free "(n)" suffix. For example,
				    		        		// if "/out/Ann.pdf" exists, "/out/Ann(1).pdf" is
				    		        		// tried, then "(2)". This needs ".pdf" in the built
				    		        		// name.
				    		        		if(!parent.hasFields && !parent.printing) {
				    		        			
				    		        			if(outFile.exists()) {
				    		        				
				    		        				boolean searching = true;
				    		        				int count = 1;
				    		        				String baseName = tempName.substring(0, tempName.indexOf(".pdf"));
				    		        				
				    		        				while(searching) {
				    		        					
				    		        					if(!new File(baseName + "(" + count + ").pdf").exists()) {
				    		        						
				    		        						parent.destinationField.setText(baseName + "(" + count + ").pdf");
				    		        						progressBar.setString(baseName + "(" + count + ").pdf");
				    		        						searching = false;
				    		        					}
				    		        					
				    		        					count++;
				    		        				}
				    		        			}
				    		        			
				    		        			else {
				    		        				
				    		        				parent.destinationField.setText(tempName);
				    		        				progressBar.setString(tempName);
				    		        			}
				    		        		}
				    		        		
				    		        		else {
				    		        			
				    		        			// With fields or printing, the built name is used
				    		        			// even if that file already exists.
				    		        			parent.destinationField.setText(tempName);
				    		        			progressBar.setString(tempName);
				    		        		}
				    		        	}
				    		        	
				    		        	hasMatch[j] = true;
				    		        	break;
				    		    	}
		    		    		}
		    		    	}

		    		    	// saved &= means one failed save makes saved false, while the
		    		    	// remaining rows are still processed. This runs once per row, after
		    		    	// all that row's fields are set.
		    		    	saved &= parent.saveDocument(false, null);
		    		    
		    				progressBar.setValue(i);
		    			}
    					
    					// The success message, when enabled, and the View Output button appear
    					// only if every row was saved.
    					if(saved) {
    						
    						if(parent.showSuccessBox.isSelected()) {
    							
    							String title = parent.successTitle;
    							
    							if(title == null || title.length() == 0)
    								
    								title = bundle.getString("DocSaveSuccessTitle");
    							
    							JOptionPane.showMessageDialog(PreviewDialog.this, 
    									bundle.getString("DocSaveAllSuccess"), title, JOptionPane.INFORMATION_MESSAGE);
    						}
    						
    						viewOutputButton.setEnabled(true);
    					}
    					
    					progressBar.setValue(0);
    					// The bracketed template is put back so the next export builds names from
    					// it again.
    					parent.destinationBase = pdfName;
    					parent.destinationField.setText(pdfName);
		    			startButton.setEnabled(true);
				    }
    			}.start();
    		}
    		
    		else if(currentRow >= 0 && currentColumn >= 0) {
    		
    			parent.saveDocument(true, this);
    		}
    		
    		else {

    			startButton.setEnabled(true);
		    	return;
		    }
	    }
	    
	    else {
	    	
	    	parent.startExportWithProgress();
	    }
    }

    /**
     * Makes the newly selected tab's table current and shows its size. It returns if that index
     * holds no table, as happens for the first addTab in initComponents, which runs before
     * tables[0] is assigned.
     */
    private void onTabChanged(ChangeEvent e) {
    	
    	int index = sheetTabs.getSelectedIndex();
    	table = tables[index];

    	if(table == null) return;
    	
    	int numColumns = table.getColumnCount();
		int numRows = table.getRowCount();

		statusLabel.setText(bundle.getString("rows") + numRows + 
			" - " + bundle.getString("columns") + numColumns);
		
		// tables.length is the fixed size 50, so the parent's sheetName is updated on every tab
		// change that has a table.
		if(tables.length > 1) {
    		
    		String sheetName = sheetTabs.getTitleAt(index);
    		parent.sheetName = sheetName;
		}
    }
    
    private void onFindClicked(ActionEvent evt) {
    	
    	findNext();    	
    }

    private void onFindKeyPressed(KeyEvent evt) {
    	
		// Only Enter starts a search. Other keys just edit the query.
		if(evt.getKeyCode() == KeyEvent.VK_ENTER) 	
			
			findNext();
    }
    
    private void browseReference(ActionEvent evt) {
    	
    	// The chooser starts in the folder of the parent's path field.
    	File modelFile = new File(parent.pathField.getText());
		final String modelDir = modelFile.getParent();
		
    	// The chooser runs on its own thread, and loadSettings is called from that thread with the
    	// chosen file.
    	new Thread() {
	    	
    		public void run() {
	        	FileChooser dialog = fileChooser;
		    	dialog.setDialogTitle(bundle.getString("open_ref_title"));	    			
				dialog.setMode(FileDialog.LOAD);	    			
		    	dialog.setDefaultName("");	    			
		    	dialog.setStartDir(modelDir);
		    	dialog.setExtension("txt");
		    	dialog.setOpenMode(true);	    			
		    	String name = dialog.getSelectedName();
		    	// This local parent is the chosen folder string and hides the frame field inside
		    	// run.
		    	String parent = dialog.getCurrentDir();

		    	if(name != null) {	    			
	    			
	    			// A separator is added only when the folder does not already end with one.
	    			if(parent.endsWith(separator))
	    				
			    		loadSettings(parent + name);
	    			
	    			else
	    				
	    				loadSettings(parent + separator + name);
		    	}
    		}
    	}.start();
	    
    }
    
    private void onReferenceKey(KeyEvent evt) {
    }
    
    private void onFilterKeyPressed(KeyEvent evt) {
    	
		if(evt.getKeyCode() == KeyEvent.VK_ENTER) 	
			
			applyFilter();
    }
    
    private void onFilterClicked(ActionEvent evt) {
    	
    	applyFilter();    	
    }
    
    /**
     * Clears the field only while it still shows the hint, so text the user has typed is kept.
     */
    private void clearFilterHint(MouseEvent evt) {
    	
    	String hint = bundle.getString("filterField.default");
    	
    	if(filterField.getText().equals(hint))
    			
    		filterField.setText("");
    }
    
    private void openOutputFolder(ActionEvent e) {
    	
    	if(Desktop.isDesktopSupported()) {

    		// The folder is the destination text up to its last separator. If the folder cannot be
    		// opened, the IOException is ignored.
    		String outName = parent.destinationField.getText();
    		String folderName = outName.substring(0, outName.lastIndexOf(separator));
    		
    		try {
    			
			    File myFile = new File(folderName);
			    Desktop.getDesktop().open(myFile);
			} 
    		
    		catch (IOException ex) {}
    	}
    }
    
    /**
     * Clears the filter flag and hands the reload to parent.refreshData. This class does not bring
     * back the rows removed by trimRows itself.
     */
    private void resetFilter(ActionEvent e) {
    	
    	filterActive = false;
    	parent.refreshData();
    }
    
    /** Load key/value pairs  */
    
    public void loadSettings(String path) {

    	filePath = path;
    	tableRef = false;
    	
    	referenceField.setText(filePath);
    	
    	// The parent is told the file path only when it has fields.
    	if(parent.hasFields) {
          	
          	parent.setFilePath(filePath);
    	}
    	
		InputStreamReader reader = null;
	    settings = new Hashtable();
	    String rLine = null;
	    FileInputStream fIn = null;
	       
	    try {
	    	
	    	int iPos = 0;
	    	int p = 0;
	    	String name = "";
	    	
	    	fIn = new FileInputStream(filePath);
	    	reader = new InputStreamReader(fIn);
	    	BufferedReader myInput = new BufferedReader(reader); 
	    			
    		while((rLine = myInput.readLine()) != null)
        	{
    			boolean isCommentLine = false;
    			
    			if(rLine.startsWith("#") || rLine.startsWith("//")) {
    			
    				isCommentLine = true;
    			}
    			
    			else if(rLine.startsWith("TableRef=true")) {
    				
    				tableRef = true;
    			}
    			
        		p = rLine.indexOf('=');
		    	iPos = p;
		    	name = "";
		    	
        		if(p > 0 && !isCommentLine)
        		{
    				// A leading quote and a closing quote before "=" are stripped from the name.
    				// For example, "Full name"=x gives the key Full name.
    				if(rLine.startsWith("\""))
    				{
    					name = rLine.substring(1, iPos);
    					
    					if(name.endsWith("\""))
    					
    						name = name.substring(0, name.length() - 1);
    				}
    				
    				else 
    					
    					name = rLine.substring(0, iPos);
    				
    				String value = "";
    				
    				// If the line ends with a quote, the last character is dropped from the value.
    				// "Key=" gives an empty value. Otherwise everything after the first "=" is
    				// kept, for example "City=Oslo" gives Oslo.
    				if(rLine.endsWith("\""))
    				
    					value = rLine.substring(p + 1, rLine.length() - 1);
        			
    				else if(p == rLine.length() - 1) // nothing after the '='
        				
        				value = "";
    				
        			else
        			
        				value = rLine.substring(p + 1);

        			settings.put(name, value);
        		}
        	}
	    	
        	myInput.close();
			reader.close();

		    fIn.close();
	    }
    	
	    catch(Exception ex) {

	    	// Any read failure prints the stack trace and shows an error dialog, and the dialog
	    	// keeps whatever settings were read so far.
	    	ex.printStackTrace();
	    	JOptionPane.showMessageDialog(this, bundle.getString("wrong_ref_file"),
	    			bundle.getString("wrong_ref_file_title"), JOptionPane.ERROR_MESSAGE);
	    }

	    finally {

	    	// The stream is also closed in finally, so it is released when the read fails.
	    	try {

	    		if(fIn != null) fIn.close();
	    	} catch(IOException ex) {}
	    }
    }

    /**
     * Returns null for a null or empty name, and the name itself when it has no non-empty setting.
     * Otherwise it returns ScriptBridge's resolution of the setting for the given row, with this
     * dialog passed in. settings must not be null here, so loadSettings must have run.
     */
    String resolveCellValue(String name, int row) {
    	
    	if(name != null && name.length() != 0) {

    		String value = (String)settings.get(name);

    		if(value != null && value.length() != 0) {

    			String finalName = ScriptBridge.resolveTemplate(null, null, this, row, name, value);
    			return finalName;
    		} 

    		else

    			return name;
    	}
    	
    	else
    		
    		return null;
    }
    
    /**
     * Follows the same rules as resolveCellValue, but passes no dialog to resolveTemplate.
     * settings must be loaded.
     */
    String resolveReference(boolean parse, String key, int row) {
    	
    	if(key != null && key.length() != 0) {
    		
    		String ref = (String)settings.get(key);
    		
    		if(ref != null && ref.length() != 0) {

    			String value = ScriptBridge.resolveTemplate(null, null, null, row, key, ref);
    			return value;
    		}
    		
    		else {
    			
    			return key;
    		}
    	}
    	
    	else {
    		
    		return null;
    	}
    }

    /**
     * True when some setting's key equals filename and its value starts with key. For example,
     * with "a.pdf=DATE_x", the call matchesSetting("a.pdf", "DATE") is true.
     */
    public boolean matchesSetting(String filename, String key) {
    	
        String value;

        for(Object name: settings.keySet()) {

    		value = (String)settings.get(name);
            
        	if(name == null) continue;
            if(((String)name).equals(filename) && value.startsWith(key)) return true;
        }
        
        return false;
    }
    
    /**
     * Finds the next cell, ignoring case, that contains the query, or that equals it when the
     * query is in quotes. The scan resumes at searchRow, in the column after the selected one. A
     * hit selects the cell, scrolls to it and stores the position for the next call.
     */
    private void findNext() {
    	
    	// The first search of a session allows cell selection so a single cell can be highlighted.
    	if(searchRow == 0 && lastSearch.length() == 0) {

    		table.setRowSelectionAllowed(true);
    		table.setColumnSelectionAllowed(true);
    	}
    	
    	int row, column = 0;
    	boolean found = false;
    	boolean atEnd = false;
    	boolean isExact = false;
    	String value = "";
    	String query = findField.getText().trim().toLowerCase();
    	
		if(query.startsWith("\"") && query.endsWith("\"")) {
			
			query = query.substring(1, query.length() - 1);
			isExact = true;
		}
		
    	// A new query drops the memory of the last hit, which changes the end-of-table message
    	// below.
    	if(lastSearch.length() > 0 && !lastSearch.equals(query))
    		
    		lastSearch = "";
    	
    	row = searchRow;
    	
    	while(row < table.getRowCount()) { 
    		
    		// On the starting row the scan begins after the selected cell. For example, with (2,3)
    		// selected in a 5-column table it starts at column 4. It begins at column 0 past the
    		// last column, and on every later row.
    		column = table.getSelectedColumn() + 1;
    		
    		if(column == table.getColumnCount() || atEnd) column = 0;
    		
    		while(column < table.getColumnCount()) {	    		
    			
    			value = (table.getValueAt(row, column) == null
    		  		? "" : table.getValueAt(row, column).toString().toLowerCase());
    			
    			if(value.indexOf(query) != -1) {

    				if(isExact) {
    					
    					if(value.equals(query)) {
	    		    		
				    		table.changeSelection(row, column, false, false);
				    		table.scrollRectToVisible(table.getCellRect(row, column, true));
				    		
							found = true;
				    		break;
    					}
    				}
    				
    				else {
    					
			    		table.changeSelection(row, column, false, false);
			    		table.scrollRectToVisible(table.getCellRect(row, column, true));
			    		
						found = true;
			    		break;
    				}
    			}
    			
    			column++;	
    		}
    		
    		if(found) {
    			
    			searchRow = row;
    			lastSearch = query;
    			// A hit in the last column moves searchRow on, so the next search starts on the
    			// following row.
    			if(column + 1 == table.getColumnCount()) searchRow++;
    			break;
    		}
    		
    		if(column == table.getColumnCount()) atEnd = true;
    		row++;
    	}
    	
		// Reaching the end with no earlier hit shows a not-found message and restores the
		// selection modes. After an earlier hit, the user may restart from the top. Yes clears the
		// selection and searches again from row 0.
		if(!found && row == table.getRowCount()) {

			searchRow = 0;
    		
    		if(lastSearch.length() == 0) {

    			JOptionPane.showMessageDialog(PreviewDialog.this, 
	    			bundle.getString("notfound_text"), 				
	    			bundle.getString("notfound_header"), JOptionPane.ERROR_MESSAGE);
    		
    			table.clearSelection();
    			searchRow = 0;
    			
    			table.setRowSelectionAllowed(rowSelectionWasAllowed);
    			table.setColumnSelectionAllowed(columnSelectionWasAllowed);
    		}
    		
    		else {

    	    	switch(JOptionPane.showConfirmDialog(null, 
    	    			bundle.getString("notfound_end_text"), 
    	    			bundle.getString("notfound_header"),
    	    			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {

    	    		case JOptionPane.YES_OPTION:
    	    			
    	    			table.clearSelection();
    	    			findNext();
    	    			
					break;
    	    		
    	    		default:
    	    			
    	    			table.clearSelection();
    	    			table.setRowSelectionAllowed(rowSelectionWasAllowed);
    	    			table.setColumnSelectionAllowed(columnSelectionWasAllowed);
    	    	}
    		}
		}
		
		else if(!found && lastSearch.length() > 0) {
			
			searchRow = 0;
			
	    	switch(JOptionPane.showConfirmDialog(null, 
	    	    	bundle.getString("notfound_end_text"), 
	    	    	bundle.getString("notfound_header"),
	    	    	JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {

    	    	case JOptionPane.YES_OPTION:
    	    			
    	    		table.clearSelection();
    	    		findNext();
    	    			
				break;
    	    		
    	    	default:
    	    			
    	    		table.clearSelection();
    	    		table.setRowSelectionAllowed(rowSelectionWasAllowed);
    	    		table.setColumnSelectionAllowed(columnSelectionWasAllowed);
	    	}
		}
    }

    // Filter table by selected column
    
    private void applyFilter() {
    	
    	int column = -1; 
    	int colLocation = table.getSelectedColumn();
    	
    	// The first call records the selected column, and later calls keep that value until a
    	// filter matches no row.
    	if(lastFilterColumn < 0) 
    	
    		lastFilterColumn = colLocation;

    	else {
    	
    		colLocation = lastFilterColumn;
    	}
    	
    	column = filterColumn;
    	
    	// Without a column from a first-tab header click, the hint text is shown as an error and
    	// nothing is filtered.
    	if(column < 0) {
    
        	JOptionPane.showMessageDialog(PreviewDialog.this, 
        			bundle.getString("filterField.default"), 				
        			"", JOptionPane.ERROR_MESSAGE);
        	
    		return;
    	}
    	
    	String filter = filterField.getText();
    	
    	if(filter == null || filter.length() == 0) {
    	
    		return;
    	}
    	
		table.clearSelection();
		// Row-only selection is needed so that addRowSelectionInterval marks the rows that
		// trimRows keeps.
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
    	int rowCount = table.getRowCount();
    	String value = "";
    	boolean isExact = false;
    	boolean filtered = false;
    	String query = filter.trim().toLowerCase();
    	
		if(query.startsWith("\"") && query.endsWith("\"")) {
			
			query = query.substring(1, query.length() - 1);
			isExact = true;
		}
		
		row:
		for(int i = 0; i < rowCount; i++) {
			
			value = (table.getValueAt(i, column) == null
			  		? "" : table.getValueAt(i, column).toString().toLowerCase());
			
			if(value.indexOf(query) != -1) {

				if(isExact) {
					
					if(value.equals(query)) {
						
						table.addRowSelectionInterval(i, i);
						columnSelected = false;
						filtered = true;
						continue row;
					}
				}
				
				else {
	    		
					table.addRowSelectionInterval(i, i);
					columnSelected = false;
					filtered = true;
					continue row;
				}
			}
		}
		
		// When nothing matches, the table is left unchanged and the remembered column is cleared.
		if(!filtered) {
		
			lastFilterColumn = -1;
		}
		
		else {
			
			filterActive = true;
			trimRows(rowCount);
		}
		
		// After trimming, the selection is cleared and the original selection modes come back.
		table.clearSelection();
		table.setRowSelectionAllowed(rowSelectionWasAllowed);
		table.setColumnSelectionAllowed(columnSelectionWasAllowed);
    }
    
    /**
     * Removes the first unselected row, then calls itself while more rows remain than are
     * selected. JTable moves the selection down when a row is deleted, so the matched rows stay
     * selected. Example: 5 rows with 1 and 3 selected. Row 0 goes, leaving 0 and 2 selected; then
     * row 1 goes; then row 2 goes, and 2 rows remain.
     */
    private void trimRows(int numRows) {
    	
    	int[] selected = table.getSelectedRows();
    	int[] rows = new int[numRows - selected.length];
    	int currentRow = 0;
    	
    	boolean isSelected = false;

    	row:
    	for(int i = 0; i < numRows; i++) {
    		
    		isSelected = false;
    		
    		for(int j = 0; j < selected.length; j++) {
    			
    			if(selected[j] == i) {
    			
    				isSelected = true;
    			}
    		}
    		
    		if(!isSelected) {

    			((DefaultTableModel) table.getModel()).removeRow(i);
    			break;
    		}
    		
    		else continue;
    	}
    	
    	int numLeft = table.getRowCount();

    	if(numLeft > selected.length) {

    		trimRows(numLeft);
    	}
    }
    
    // Ask for the output folder, starting at the given path 
    
    private String chooseOutputDir(String outName) {
    	
    	String outPath = new File(parent.destinationField.getText()).getParent();
    	
    	if(outName == null)
    	
    		new File(outPath);
    	
    	else {
    		
    		new File(outName);
    		outPath = outName;
    	}
    	
    	final String startPath = outPath;
       	
    	Thread ft = new Thread() {
	    	
	    	public void run() {
	        	
	    		fileChooser.setDialogTitle(bundle.getString("out_dir"));	    			
				fileChooser.setMode(2);	 
				fileChooser.setStartDir(startPath);
		    	fileChooser.setOpenMode(true);	    			
		    	String name = fileChooser.getSelectedPath();

		    	if(name != null)

		    		outputDir = name;
		    	
		    	else
		    	
		    		outputDir = null;
	    	}
    	};
    	
    	ft.start();
    	
    	try {
			
			ft.join();
		
    		return outputDir;
		
    	} catch (InterruptedException e) {}
    	
    	return null;
    }
    
    private String passThrough(String op) {
    	
    	return op;
    }
    
     /**
      * Accepts copy drops that carry a file list and loads the first file as the reference when
      * its name ends in ".txt", ignoring case. Other existing files are accepted but not loaded. A
      * file that does not exist returns before dropComplete is called.
      */
     class DropHandler implements DropTargetListener {
		
	    public DropHandler() {}
	    
	    public void dragEnter(DropTargetDragEvent dte) { }
	    public void dragOver(DropTargetDragEvent dte) { }
	    public void dragExit(DropTargetEvent dte) { }
	    
	    public void drop(DropTargetDropEvent dtde) {
	        
	    		DropTargetContext dtc = dtde.getDropTargetContext();
	        
	        	// Drops that do not offer a copy action are rejected.
	        	if((dtde.getSourceActions() & DnDConstants.ACTION_COPY) != 0) {
	        		
	        	    dtde.acceptDrop(DnDConstants.ACTION_COPY);
	        	   
	                DataFlavor[] dfs = dtde.getCurrentDataFlavors();
	                DataFlavor df = null;

	                	for(int i=0; i < dfs.length; i++) 

	                		if(DataFlavor.javaFileListFlavor.equals(dfs[i])) {
	                			
                    			df = dfs[i];
                    			break;
	                		}
		        		
		        		if(df != null) {
		        			
	                		Transferable tr = dtde.getTransferable(); 
	                		
	                		try {
	                			
		        				List fileList = (List)tr.getTransferData(df);                		
	                			File file = (File)(fileList).get(0);
	                			
	                			if(!file.exists()) return;
	                			
	                			if(file.getName().toLowerCase().endsWith(".txt")) {
	                			
	                				loadSettings(file.getAbsolutePath());
	                			}
	                			
	                			dtc.dropComplete(true);
	            		
	                		} catch(IOException ioe) { dtc.dropComplete(false);
		                	} catch(UnsupportedFlavorException ufe) { dtc.dropComplete(false); }
		        		}
	        	   }
	        	
	        	else dtde.rejectDrop();
	    }
	    
    	public void onDragUpdate(DropTargetDragEvent dte) { }
			
	    public void dropActionChanged(DropTargetDragEvent dte){
		    	
	        // A change of drop action is only written to the error stream.
	        System.err.println("[Target] dropActionChanged");
        }
    }
    
    public Image getWindowIcon() {
    	
    	return icon.getImage();
    }
    
    /**
     * One instance handles buttons, keys, mouse presses, window closing and tab changes. It routes
     * each event by comparing its source with the dialog's components.
     */
    private class DialogListener implements ActionListener, KeyListener, MouseListener, WindowListener, ChangeListener {

    	public void actionPerformed(ActionEvent evt) {
			
        	if(evt.getSource() == findButton)
        
        		onFindClicked(evt);
        	
        	else if(evt.getSource() == filterButton)
        	    
        		onFilterClicked(evt);
        	
        	else if(evt.getSource() == resetButton)
        	    
        		resetFilter(evt);
        	        	
        	else if(evt.getSource() == viewOutputButton)
        	    
        		openOutputFolder(evt);
        	
        	else if(evt.getSource() == startButton)
        		
	    		startConversion(evt);
        
	    	else if(evt.getSource() == closeButton)
        
	    		onCloseButton(evt);
        	
        	else if(evt.getSource() == browseButton)
        		
	    		browseReference(evt);
	    }

		public void keyPressed(KeyEvent evt) {
			
        	if(evt.getSource() == findField)
        
        		onFindKeyPressed(evt);
        	
        	else if(evt.getSource() == filterField)
        	    
        		onFilterKeyPressed(evt);
        	
        	else if(evt.getSource() == referenceField)
        	    
        		onReferenceKey(evt);
        }

		public void keyReleased(KeyEvent evt) { }

		public void keyTyped(KeyEvent evt) { }

		public void mouseClicked(MouseEvent evt) { }

		public void mouseEntered(MouseEvent evt) { }

		public void mouseExited(MouseEvent evt) { }

		/**
		 * Only a press in the filter field does anything, which is to clear the hint.
		 */
		public void mousePressed(MouseEvent evt) {
			
        	if(evt.getSource() == filterField)
        	    
        		clearFilterHint(evt);
        }

		public void mouseReleased(MouseEvent evt) { }

		public void windowActivated(WindowEvent evt) { }

		public void windowClosed(WindowEvent evt) { }
   
		/**
		 * Only closing this dialog runs closeWindow.
		 */
		public void windowClosing(WindowEvent evt) {
        	
        	if(evt.getSource() == PreviewDialog.this)
        	 
        		closeWindow(evt);
    	}

		public void windowDeactivated(WindowEvent evt) { }

		public void windowDeiconified(WindowEvent evt) { }

		public void windowIconified(WindowEvent evt) { }

		public void windowOpened(WindowEvent evt) { }
		
		public void stateChanged(ChangeEvent evt) {
	    	
	    	if(evt.getSource() == sheetTabs) 
	    	 
	    		onTabChanged(evt);	    		
		}		
    }

    /**
     * Component fields assigned in initComponents. They are null until it runs, so the constructor
     * must call it before touching them.
     */
    public JProgressBar progressBar;
    public JButton closeButton;
    public JButton filterButton;
    public JLabel filterColumnLabel;
    public JTextField filterField;
    public JPanel filterPanel;
    public JLabel statusLabel;
    public JLabel referenceLabel;
    public JPanel mainPanel;
    public JPanel headerPanel;
    public JPanel buttonPanel;
    public JPanel bottomPanel;
    public JPanel referencePanel;
    public JScrollPane tableScroll;
    public JButton viewOutputButton;
    public JButton browseButton;
    public JTextField referenceField;
    public JButton resetButton;
    public JButton findButton;
    public JTextField findField;
    public JPanel findPanel;
    public JButton startButton;
    public JTable previewTable;
    public JLabel header1Label;
    public JLabel header2Label;
    public JTabbedPane sheetTabs;
    // End of variables declaration//GEN-END:variables
    
    private class TableMouseListener implements MouseListener {

    	TableMouseListener() {
    		
    	}
    	
    	public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		/**
		 * Releases on any sheet table reach here, but only the current table renames the output
		 * and fills fields.
		 */
		public void mouseReleased(MouseEvent e) {

			if(e.getSource() == table) {
				
				renameOutputByColumn(e);
			}				
		}
    	
    }
}
