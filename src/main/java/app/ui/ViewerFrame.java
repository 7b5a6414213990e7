/*
 * Shows a PDF one page at a time and copies a chosen table value into the rows that match the form
 * fields selected on that page. The constructor reads the path and fonts from MainFrame, builds
 * the window, places it beside the ReferenceDialog and calls loadDocument. loadDocument creates
 * one PdfPagePanel per page and attaches a CanvasItem for each widget position of every form field
 * to its page. It then displays page index 0 through goToPage, the single routine that swaps the
 * visible panel and updates the page field, the status text and the navigation buttons.
 * applyFieldValue reads and writes the parent dialog's table state directly.
 */
package app.ui;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import com.sun.pdfview.PDFFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Viewer main frame with PDF document and field mapping forms.
 */

public class ViewerFrame extends JFrame {
	
	/**
	 * Source of the document path and of the shared fonts, read once in the constructor.
	 */
	private MainFrame mainFrame;
	/**
	 * Owning dialog: gives the screen position and parents the error dialogs, and applyFieldValue
	 * reads and updates its table.
	 */
	private ReferenceDialog parent;
    /**
     * Panel now shown in pageContainer, or null before the first goToPage; it is the only panel
     * made selectable.
     */
    public PdfPagePanel currentPage = null;
    /**
     * Path of the loaded document, also used as the window title.
     */
    public String title;
    /**
     * Renderer-side document parsed from the raw file bytes; set to null when that parse fails,
     * while the page panels and regions from iText still stand.
     */
    public PDFFile pdfFile = null;
    /**
     * Reset to 0 by loadDocument and not read anywhere in this class.
     */
    private int pageCounter;
   
    /**
     * Copied from mainFrame.osName in the constructor.
     */
    public String fileName;
    /**
     * PdfPagePanel objects in page order, so a Vector index equals a zero-based page index.
     */
    private Vector pages;
 
    /**
     * Static and shared by every ViewerFrame; each constructor overwrites these fonts with the
     * MainFrame values before initComponents reads them.
     */
    public static Font labelFont;
    public static Font textFont;
    public static Font buttonFont;
    public static Font headerFont;
    public int zoom;
    
    /**
     * Resolved once per class and used for every label, tooltip and status string below.
     */
    private static final ResourceBundle resourceBundle 
		= ResourceBundle.getBundle("resources/Bundle");
    
	/**
	 * Loaded from the classpath at construction; getIconImage returns it.
	 */
	private ImageIcon icon = new ImageIcon(getClass().getResource("/images/Icon1-16.png"));
	/**
	 * Set back to null whenever goToPage changes the visible page.
	 */
	public BufferedImage pageImage = null;
	public JButton applyButton;
	public JButton closeButton;
	public JPanel contentPanel;
	public JLabel positionLabel;
	public JPanel positionPanel;
	public JPanel bottomPanel;
	public JPanel headerPanel;
	public JToolBar fieldToolBar;
	public JTextField pageField;
	public JButton previousButton;
	public JPanel pageContainer;
	public JLabel fieldNameLabel;
	protected JTextField fieldValueField;
	public JButton firstButton;
	public JButton nextButton;
	public JButton infoButton;
	public JToolBar infoToolBar;
	public JButton lastButton;
	protected JScrollPane scrollPane;
	public JPanel spacerPanel;
	public JLabel statusLabel;
	public JToolBar.Separator firstSeparator;
	public JToolBar.Separator secondSeparator;
	public JToolBar.Separator thirdSeparator;

	/**
	 * Constructs the Viewer frame.
	 */

    public ViewerFrame(MainFrame mainFrame, ReferenceDialog parent) {
    	
    	// The window is built without a title here; setTitle follows once the path is known.
    	super();
    	
    	this.mainFrame = mainFrame;
    	this.parent = parent;
    	
		// The path comes from the main frame, and the same value is passed to loadDocument at the
		// end of the constructor.
		title = this.mainFrame.currentPath;
		fileName = this.mainFrame.osName;
		pages = new Vector();
		
    	// These statics must be set before initComponents, which applies them to labels and
    	// buttons.
    	labelFont = this.mainFrame.labelFont;
        textFont = this.mainFrame.boldFont;
        buttonFont = this.mainFrame.buttonFont;
        headerFont = this.mainFrame.headerFont;

    	initComponents();

    	// The info button is created and wired up but kept hidden.
    	infoButton.setVisible(false);
     
 		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
 		
 		// getLocationOnScreen needs the parent dialog to be showing on screen at this point,
 		// otherwise AWT throws IllegalComponentStateException.
 		Point location = new Point(this.parent.getLocationOnScreen());	
 		Rectangle bounds = this.parent.getBounds();
 		Rectangle thisBounds = this.getBounds();
 		// Places this frame flush against the parent's right edge; e.g. screen width 1920, parent
 		// at x 800 and 600 wide gives 1400, and because 1400 + 657 exceeds 1920 the next check
 		// moves it to 1263.
 		int xPos = location.x + bounds.width;

 		if (dimension.width < xPos + thisBounds.width) {
 			xPos = dimension.width - thisBounds.width;
 		}
 		
 		// Keeps the y, width and height chosen in initComponents and replaces only the x.
 		this.setBounds(xPos, thisBounds.y, thisBounds.width, thisBounds.height);
    	this.setTitle(title);
  	
    	// Loading runs inside the constructor, so the panels and the first page are in place
    	// before the caller shows the frame.
    	loadDocument(title);
    }

    /**
     * Builds the header toolbar, the scrolling page area and the bottom button bar, and sends
     * their events to one shared EventHandler.
     */
    private void initComponents() {

    	contentPanel = new JPanel();

    	headerPanel = new JPanel();
    	fieldToolBar = new JToolBar();
    	fieldNameLabel = new JLabel();
    	firstSeparator = new JToolBar.Separator();
    	fieldValueField = new JTextField();
    	secondSeparator = new JToolBar.Separator();
    	firstButton = new JButton();
    	previousButton = new JButton();
    	pageField = new JTextField();
    	nextButton = new JButton();
    	lastButton = new JButton();
    	thirdSeparator = new JToolBar.Separator();
    	statusLabel = new JLabel();
    	infoToolBar = new JToolBar();
    	infoButton = new JButton();
    	
    	scrollPane = new JScrollPane();
       	pageContainer = new JPanel();

    	bottomPanel = new JPanel();
    	positionPanel = new JPanel();
    	positionLabel = new JLabel();
    	applyButton = new JButton();
    	closeButton = new JButton();
    	spacerPanel = new JPanel();

        // One handler serves all the controls; it tells them apart by comparing the event source
        // with these fields.
        EventHandler handler = new EventHandler();

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Calls the overridden getIconImage, which returns the icon loaded into the icon field.
        setIconImage(getIconImage());
        // A one-cell GridLayout makes contentPanel fill the whole frame.
        getContentPane().setLayout(new GridLayout(1, 0, 0, 0));

        contentPanel.setLayout(new BorderLayout(0,0));
        
        headerPanel.setBorder(BorderFactory.createEtchedBorder());
        headerPanel.setLayout(new BorderLayout(0,0));
        
        fieldToolBar.setBorder(null);
        fieldToolBar.setFloatable(false);
        fieldToolBar.setRollover(true);
        fieldToolBar.setFocusable(false);
        fieldToolBar.setMaximumSize(new Dimension(550, 30));
        fieldToolBar.setMinimumSize(new Dimension(550, 30));
        fieldToolBar.setPreferredSize(new Dimension(550, 30));
        
        fieldNameLabel.setFont(labelFont);
        fieldNameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        fieldNameLabel.setText(resourceBundle.getString("FieldName"));
        fieldNameLabel.setMaximumSize(new Dimension(80, 14));
        fieldNameLabel.setMinimumSize(new Dimension(80, 14));
        fieldNameLabel.setPreferredSize(new Dimension(80, 14));
        fieldNameLabel.setRequestFocusEnabled(false);
        fieldToolBar.add(fieldNameLabel);
        
        firstSeparator.setForeground(SystemColor.control);
        firstSeparator.setMaximumSize(new Dimension(6, 0));
        firstSeparator.setRequestFocusEnabled(false);
        firstSeparator.setVerifyInputWhenFocusTarget(false);
        fieldToolBar.add(firstSeparator);
        
        // Read-only and unfocusable; nothing in this class writes into this field.
        fieldValueField.setEditable(false);
        fieldValueField.setFont(labelFont);
        fieldValueField.setFocusable(false);
        fieldValueField.setMaximumSize(new Dimension(133, 20));
        fieldValueField.setMinimumSize(new Dimension(133, 20));
        fieldValueField.setPreferredSize(new Dimension(133, 20));
        fieldToolBar.add(fieldValueField);
        
        secondSeparator.setForeground(SystemColor.control);
        secondSeparator.setMaximumSize(new Dimension(20, 0));
        secondSeparator.setPreferredSize(new Dimension(20, 0));
        secondSeparator.setRequestFocusEnabled(false);
        secondSeparator.setVerifyInputWhenFocusTarget(false);
        fieldToolBar.add(secondSeparator);
        
        firstButton.setBackground(SystemColor.control);
        firstButton.setFont(new Font("Dialog", 0, 8));
        firstButton.setIcon(new ImageIcon(getClass().getResource("/images/Actions-go-first-view-icon.png")));
        firstButton.setToolTipText(resourceBundle.getString("FieldView.firstButton.toolTipText"));

        firstButton.setAlignmentX(0.5F);
        firstButton.setBorderPainted(false);
        // The navigation buttons and the page field start disabled; goToPage enables them once a
        // page is shown.
        firstButton.setEnabled(false);
        firstButton.setFocusPainted(false);
        firstButton.setFocusable(false);
        firstButton.setHorizontalTextPosition(SwingConstants.CENTER);
        firstButton.setIconTextGap(0);
        firstButton.setMargin(new Insets(0, 0, 0, 0));
        firstButton.setRequestFocusEnabled(false);
        firstButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        firstButton.addMouseListener(handler);
        firstButton.addActionListener(handler);
        fieldToolBar.add(firstButton);
        
        previousButton.setBackground(SystemColor.control);
        previousButton.setFont(new Font("Dialog", 0, 8));
        previousButton.setIcon(new ImageIcon(getClass().getResource("/images/Actions-go-previous-icon.png")));
        previousButton.setAlignmentX(0.5F);
        previousButton.setBorderPainted(false);
        previousButton.setEnabled(false);
        previousButton.setFocusPainted(false);
        previousButton.setFocusable(false);
        previousButton.setHorizontalTextPosition(SwingConstants.CENTER);
        previousButton.setIconTextGap(0);
        previousButton.setMargin(new Insets(0, 0, 0, 0));
        previousButton.setRequestFocusEnabled(false);
        previousButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        previousButton.addMouseListener(handler);
        previousButton.addActionListener(handler);
        fieldToolBar.add(previousButton);
        
        pageField.setFont(labelFont);
        pageField.setHorizontalAlignment(SwingConstants.CENTER);
        pageField.setEnabled(false);
        pageField.setMaximumSize(new Dimension(40, 21));
        pageField.setMinimumSize(new Dimension(20, 21));
        pageField.setPreferredSize(new Dimension(40, 21));
        // Only key presses are handled: Enter in this field jumps to the typed page.
        pageField.addKeyListener(handler);
        fieldToolBar.add(pageField);
        
        nextButton.setBackground(SystemColor.control);
        nextButton.setFont(new Font("Dialog", 0, 8));
        nextButton.setIcon(new ImageIcon(getClass().getResource("/images/Actions-go-next-icon.png")));
        nextButton.setAlignmentX(0.5F);
        nextButton.setBorderPainted(false);
        nextButton.setEnabled(false);
        nextButton.setFocusPainted(false);
        nextButton.setFocusable(false);
        nextButton.setHorizontalTextPosition(SwingConstants.CENTER);
        nextButton.setIconTextGap(0);
        nextButton.setMargin(new Insets(0, 0, 0, 0));
        nextButton.setRequestFocusEnabled(false);
        nextButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        nextButton.addMouseListener(handler);
        nextButton.addActionListener(handler);
        fieldToolBar.add(nextButton);
        
        lastButton.setBackground(SystemColor.control);
        lastButton.setFont(new Font("Dialog", 0, 8));
        lastButton.setIcon(new ImageIcon(getClass().getResource("/images/Actions-go-last-view-icon.png")));
        lastButton.setAlignmentX(0.5F);
        lastButton.setBorderPainted(false);
        lastButton.setEnabled(false);
        lastButton.setFocusPainted(false);
        lastButton.setFocusable(false);
        lastButton.setHorizontalTextPosition(SwingConstants.CENTER);
        lastButton.setIconTextGap(0);
        lastButton.setMargin(new Insets(0, 0, 0, 0));
        lastButton.setRequestFocusEnabled(false);
        lastButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        lastButton.addMouseListener(handler);
        lastButton.addActionListener(handler);
        fieldToolBar.add(lastButton);
        
        thirdSeparator.setForeground(SystemColor.control);
        thirdSeparator.setMaximumSize(new Dimension(20, 0));
        thirdSeparator.setPreferredSize(new Dimension(20, 0));
        thirdSeparator.setRequestFocusEnabled(false);
        thirdSeparator.setVerifyInputWhenFocusTarget(false);
        fieldToolBar.add(thirdSeparator);
        
        statusLabel.setFont(labelFont);
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusLabel.setText(resourceBundle.getString("FieldView.statusS.text"));
        statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        statusLabel.setMaximumSize(new Dimension(100, 13));
        statusLabel.setMinimumSize(new Dimension(6, 13));
        statusLabel.setPreferredSize(new Dimension(100, 13));
        fieldToolBar.add(statusLabel);
        
        headerPanel.add(fieldToolBar, BorderLayout.WEST);
        
        infoToolBar.setFloatable(false);
        infoToolBar.setRollover(true);
        infoToolBar.setBorderPainted(false);
        infoToolBar.setFocusable(false);
        infoToolBar.setPreferredSize(new Dimension(30, 30));
       
        infoButton.setBackground(SystemColor.control);
        infoButton.setFont(new Font("Dialog", 0, 8));
        infoButton.setIcon(new ImageIcon(getClass().getResource("/images/info.png")));
        infoButton.setAlignmentX(0.5F);
        infoButton.setBorderPainted(false);
        infoButton.setFocusPainted(false);
        infoButton.setFocusable(false);
        infoButton.setHorizontalTextPosition(SwingConstants.CENTER);
        infoButton.setIconTextGap(0);
        infoButton.setMargin(new Insets(0, 0, 0, 0));
        infoButton.setRequestFocusEnabled(false);
        infoButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        infoButton.addMouseListener(handler);
        // The info button gets only the mouse listener, so clicking it never reaches
        // actionPerformed.
        infoToolBar.add(infoButton);
       
        headerPanel.add(infoToolBar, BorderLayout.EAST);
        contentPanel.add(headerPanel, BorderLayout.NORTH);
        
        scrollPane.setBackground(new Color(102, 102, 150));
        scrollPane.setBorder(BorderFactory.createEtchedBorder());
        scrollPane.setMinimumSize(new Dimension(100, 100));
        scrollPane.setOpaque(false);
        scrollPane.setPreferredSize(new Dimension(623, 577));
        scrollPane.getVerticalScrollBar().setBackground(SystemColor.control);
        scrollPane.getHorizontalScrollBar().setBackground(SystemColor.control);
        // Wheel events are listened for on the scroll pane itself, not on its viewport.
        scrollPane.addMouseWheelListener(handler);
        
        pageContainer.setBackground(new Color(102, 102, 150));
        pageContainer.setRequestFocusEnabled(false);
        // A centered FlowLayout holds the single visible page panel with a 3-pixel gap around it.
        pageContainer.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 3));

        // The page panel's preferred size sets the scrollable area.
        scrollPane.setViewportView(pageContainer);
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        
        bottomPanel.setBorder(BorderFactory.createEtchedBorder());
        bottomPanel.setMinimumSize(new Dimension(40, 40));
        bottomPanel.setPreferredSize(new Dimension(10, 40));
        bottomPanel.setLayout(new GridBagLayout());
        
        positionPanel.setMinimumSize(new Dimension(150, 30));
        positionPanel.setPreferredSize(new Dimension(150, 30));
        positionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
        
        positionLabel.setFont(labelFont);
        positionLabel.setText(resourceBundle.getString("FieldView.Position.text"));
        positionLabel.setMaximumSize(new Dimension(200, 30));
        positionLabel.setMinimumSize(new Dimension(150, 30));
        positionLabel.setPreferredSize(new Dimension(200, 30));
        positionPanel.add(positionLabel);
        
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0D;
        // positionPanel on the left and spacerPanel on the right both take weightx 1.0, so the
        // extra width splits evenly and the Apply and Close buttons stay centered between them.
        bottomPanel.add(positionPanel, gridBagConstraints);
        
        applyButton.setFont(buttonFont);
        applyButton.setText(resourceBundle.getString("FieldView.Apply.text"));
        applyButton.setMaximumSize(new Dimension(100, 26));
        applyButton.setMinimumSize(new Dimension(100, 26));
        applyButton.setPreferredSize(new Dimension(120, 26));
        applyButton.addActionListener(handler);
        bottomPanel.add(applyButton, new GridBagConstraints());

        closeButton.setFont(buttonFont);
        closeButton.setText(resourceBundle.getString("FieldView.Close.text"));
        closeButton.setMaximumSize(new Dimension(100, 26));
        closeButton.setMinimumSize(new Dimension(100, 26));
        closeButton.setPreferredSize(new Dimension(120, 26));
        closeButton.addActionListener(handler);
        bottomPanel.add(closeButton, new GridBagConstraints());
   
        spacerPanel.setMinimumSize(new Dimension(150, 30));
        spacerPanel.setPreferredSize(new Dimension(150, 30));
        
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.EAST;
        gridBagConstraints1.weightx = 1.0D;
        bottomPanel.add(spacerPanel, gridBagConstraints1);

        contentPanel.add(bottomPanel, BorderLayout.PAGE_END);
        getContentPane().add(contentPanel);

        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // Starts at 657 by 958 centered on the screen; the constructor then moves only the x
        // position.
        setBounds((dimension.width-657)/2, (dimension.height-958)/2, 657, 958);
    }

	/**
	 * Dispatches by comparing event sources with the component fields; events from any other
	 * source are ignored.
	 */
	private class EventHandler implements ActionListener, KeyListener, MouseListener, MouseWheelListener {
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() == firstButton) {
				goFirstPage(evt);
			} else if (evt.getSource() == previousButton) {
				goPreviousPage(evt);
			} else if (evt.getSource() == nextButton) {
				goNextPage(evt);
			} else if (evt.getSource() == lastButton) {
				goLastPage(evt);
			} else if (evt.getSource() == applyButton) {
				applyFieldValue(evt);
			} else if (evt.getSource() == closeButton) {
				closeViewer(evt);
			}
		}
		public void keyPressed(KeyEvent evt) {
			if (evt.getSource() == pageField) {
				onPageFieldKey(evt);
			}
		}
		public void keyReleased(KeyEvent evt) {
		}
		public void keyTyped(KeyEvent evt) {
		}
		public void mouseClicked(MouseEvent evt) {
		}
		public void mouseEntered(MouseEvent evt) {
			if (evt.getSource() == firstButton) {
				firstButtonEntered(evt);
			} else if (evt.getSource() == previousButton) {
				previousButtonEntered(evt);
			} else if (evt.getSource() == nextButton) {
				nextButtonEntered(evt);
			} else if (evt.getSource() == lastButton) {
				lastButtonEntered(evt);
			} else if (evt.getSource() == infoButton) {
				infoButtonEntered(evt);
			} 
		}
		public void mouseExited(MouseEvent evt) {
			if (evt.getSource() == firstButton) {
				firstButtonExited(evt);
			} else if (evt.getSource() == previousButton) {
				previousButtonExited(evt);
			} else if (evt.getSource() == nextButton) {
				nextButtonExited(evt);
			} else if (evt.getSource() == lastButton) {
				lastButtonExited(evt);
			} else if (evt.getSource() == infoButton) {
				infoButtonExited(evt);
			} 
		}
		public void mousePressed(MouseEvent evt) {
		}
		public void mouseReleased(MouseEvent evt) {
		}
		public void mouseWheelMoved(MouseWheelEvent evt) {
			// Only wheel events from the scroll pane go on to onMouseWheel.
			if (evt.getSource() == scrollPane) {
				onMouseWheel(evt);
			}
		}	
	}   

    private void onMouseWheel(MouseWheelEvent evt) {
    	if (evt.isControlDown()) {
    		if (evt.getWheelRotation() < 0) {
    		} else {
    		}
    	}
    }

	private void firstButtonEntered(MouseEvent evt) {
	}
	private void firstButtonExited(MouseEvent evt) {
	}
	private void goFirstPage(ActionEvent evt) {
		showPage (1);
	}
	/**
	 * Paints the border as a hover cue only on an enabled, unselected button; the matching exit
	 * handler removes it under the same condition.
	 */
	private void previousButtonEntered(MouseEvent evt) {
		JButton button = (JButton) evt.getSource();
		if (button.isEnabled() && button.isSelected() == false) {
			button.setBorderPainted(true);
		}
	}
	private void previousButtonExited(MouseEvent evt) {
		JButton button = (JButton) evt.getSource();
		if (button.isEnabled() && button.isSelected() == false) {
			button.setBorderPainted(false);
		}
	}
    /**
     * The user types a one-based number; it is changed to a zero-based index, and goToPage rejects
     * indexes out of range.
     */
    private void onPageFieldKey(KeyEvent evt) {
        int pageNum;

    	if (evt.getKeyCode() == evt.VK_ENTER) {
        	try {
        		pageNum = Integer.parseInt(pageField.getText());
        	} catch (NumberFormatException e) {
            	// Non-numeric input restores the current page number; e.g. typing "abc" while on
            	// page 3 puts "3" back.
            	pageField.setText("" + (indexOfPage(currentPage) + 1));
            	return;
        	}
        	// Converts to zero-based: typing "2" requests index 1.
        	--pageNum;
        	goToPage(pageNum);
        }
    }
	/**
	 * Same hover border behavior as the previous button.
	 */
	private void nextButtonEntered(MouseEvent evt) {
		JButton button = (JButton) evt.getSource();
		if (button.isEnabled() && button.isSelected() == false) {
			button.setBorderPainted(true);
		}
	}
	private void nextButtonExited(MouseEvent evt) {
		JButton button = (JButton) evt.getSource();
		if (button.isEnabled() && button.isSelected() == false) {
			button.setBorderPainted(false);
		}
	}
	/**
	 * Same hover border behavior as the previous button.
	 */
	private void lastButtonEntered(MouseEvent evt) {
		JButton button = (JButton) evt.getSource();
		if (button.isEnabled() && button.isSelected() == false) {
			button.setBorderPainted(true);
		}
	}
	private void lastButtonExited(MouseEvent evt) {
		JButton button = (JButton) evt.getSource();
		if (button.isEnabled() && button.isSelected() == false) {
			button.setBorderPainted(false);
		}
	}
	private void goLastPage(ActionEvent evt) {
		// showPage is one-based, so passing the count reaches the last index.
		showPage (getPageCount());
	}
	/**
	 * Copies the parent table's selected cell into the value column of every row whose key matches
	 * a field region selected on the current page.
	 */
	private void applyFieldValue(ActionEvent e) {	
		int col, row;
		String text;
		CanvasItem region;
		
		// Requires a visible page with at least one selected region.
		if (currentPage==null || currentPage.selectedRegions.size()==0)
			return;
		// The selection must be in the parent's mapped column; getSelectedColumn gives -1 when
		// nothing is selected.
		row = parent.table.getSelectedRow();
		col= parent.table.getSelectedColumn();
		if (col < 0 || col != parent.colMapped)
			return;
	
		text = parent.getCellText(row, col);
		// Empty or missing cell text leaves the table unchanged.
		if (text==null || text.length()==0)
			return;
		region = null;
		for (int i=0; i<currentPage.selectedRegions.size(); i++){
			region = (CanvasItem) currentPage.selectedRegions.elementAt(i);
			if (region != null){
				// row is reused here: it now holds the table row whose key column equals the
				// region's field name.
				row = parent.findRow(region.name, parent.colKey);
				// With more than one region selected, each gets a numbered suffix by selection
				// order; e.g. text "Name" and two regions give "Name_1" and "Name_2", and tableRef
				// is set on the parent.
				if (currentPage.selectedRegions.size() > 1) {
					parent.setCellValue(text + "_" + (i+1), row, parent.colValue);
					parent.tableRef = true;
				} else {
					parent.setCellValue(text, row, parent.colValue);
				}
				// The parent is refreshed and flagged as modified after each region is written.
				parent.highlightUsedColumns();
				parent.modified = true;
			}
		}
	}
	private void infoButtonEntered(MouseEvent e) {
		
	}
	private void infoButtonExited(MouseEvent e) {
		
	}
	private void closeViewer(ActionEvent evt) {
		// The frame uses DISPOSE_ON_CLOSE, so the Close button and the window close box have the
		// same effect.
		dispose();
	}

	private void goPreviousPage(ActionEvent evt) {
		int pageNum;

		pageNum = getPageCount();
		// The page count assigned just above is replaced here; only the current index is used.
		// indexOfPage gives -1 when no page is shown, and the check below then does nothing.
		pageNum = indexOfPage(currentPage);
		
		if (pageNum>0) {
			pageNum--;
			goToPage(pageNum);
		}
	}
    private void goNextPage(ActionEvent evt) {
    	int pageNum;
        int maxNum;
        
        maxNum = getPageCount();
        // With no current page the index is -1, so Next goes to index 0; on the last index the
        // check fails and nothing changes.
        pageNum = indexOfPage(currentPage);
        
        if (pageNum+1<maxNum) {
        	pageNum++;
        	goToPage(pageNum);
        }
    }

	public Image getIconImage() {
		return icon.getImage();
	}

	/**
	 * One-based entry point: showPage(1) shows index 0.
	 */
	public void showPage(int pageNumber) {
		--pageNumber;
		goToPage(pageNumber);
	}

	/**
	 * Shows the zero-based page pageNum when it is in range; otherwise only puts the current page
	 * number back into pageField.
	 */
	protected void goToPage(int pageNum) {
		int pageCount;
		PdfPagePanel page;
		
		pageCount = getPageCount();
		
		if (pageNum>=0 && pageNum<pageCount) {
			if ((page = getPage(pageNum)) != null) {	
				// Any cached page image belongs to the old page and is dropped.
				pageImage = null;
				if (currentPage != null) {
					// Only one panel is kept in pageContainer; the old one is removed and made
					// unselectable so selections can only be made on the visible page.
					pageContainer.remove(currentPage);
				    currentPage.setSelectable(false);
				}
				pageContainer.repaint();
				currentPage = page;
			    currentPage.setSelectable(true);
				pageContainer.add(page);
				// revalidate is needed after the add so the layout and the scroll pane pick up the
				// new panel's size.
				pageContainer.revalidate();
				// From here pageNum is one-based for display and for the button checks.
				pageNum++;
				pageField.setText("" + pageNum);
				pageField.setEnabled(true);
				// E.g. index 1 of 3 pages gives the "Page_" text, then 2, the "_of_" text, then 3.
				statusLabel.setText(resourceBundle.getString("Page_")+pageNum+resourceBundle.getString("_of_")
						+pageCount);
				// On the first page First and Previous are disabled; with one page the first
				// branch runs and Next and Last stay as they were, which is disabled from
				// initComponents.
				if (pageNum == 1) {
					firstButton.setEnabled(false);
					previousButton.setEnabled(false);
					// The exit handlers only clear the hover border on enabled buttons, so it is
					// cleared here whenever a button's enabled state is changed.
					previousButton.setBorderPainted(false);
					if (pageCount > 1) {
						lastButton.setEnabled(true);
						nextButton.setEnabled(true);
						nextButton.setBorderPainted(false);
					}
				} else if (pageNum == pageCount) {
					lastButton.setEnabled(false);
					nextButton.setEnabled(false);
					nextButton.setBorderPainted(false);
					if (pageCount > 1) {
						firstButton.setEnabled(true);
						previousButton.setEnabled(true);
						previousButton.setBorderPainted(false);
					}
				} else {
					firstButton.setEnabled(true);
					lastButton.setEnabled(true);
					previousButton.setEnabled(true);
					previousButton.setBorderPainted(false);
					nextButton.setEnabled(true);
					nextButton.setBorderPainted(false);
				}
			}
		} else {
        	// Out of range: restores the shown page number, which is "0" when no page is current
        	// because indexOfPage then gives -1.
        	pageField.setText("" + (indexOfPage(currentPage) + 1));
		}
	}

	protected void updateTitle(String string){
		// Prefixes the bundle's main title; e.g. "X" becomes the mainTitle text followed by " -
		// X".
		setTitle(resourceBundle.getString("mainTitle")+" - "+string);
	}

    public void addPage(PdfPagePanel page) {
        // Appends at the end, so pages must be added in page order for indexes to match page
        // numbers.
        pages.addElement(page);
    }

    public PdfPagePanel getPage(int x) {
        // Indexes outside 0 to size-1 give null instead of throwing.
        if (x >= 0 && x < pages.size()) {
            return (PdfPagePanel) pages.elementAt(x);
        }
        return null;
    }

    public int indexOfPage(PdfPagePanel page) {
        // Uses Vector.indexOf, giving -1 for null or for a panel that is not in pages.
        return pages.indexOf(page);
    }

    public int getPageCount() {
        return pages.size();
    }
    
    public PdfPagePanel getCurrentPage(){
    	return currentPage;
    }

    //////////////////////////////////////////////////////////
    //
    // PDF Reading methods
    //
    //////////////////////////////////////////////////////////

    public void loadDocument(String path) {
        int row = -1;
        int idx = -1;
        int prevPageCount;
        int pageNum;
        float frmX, frmY;
        int width;
        int height;
        String fieldName;
        
        // Any failure below is caught at the end, printed and shown in an error dialog parented on
        // the ReferenceDialog.
        try {
            // PdfReader numbers pages from 1, hence the j + 1 in the page loop.
            PdfReader reader = new PdfReader(path);
            pageCounter = 0;
            // pages is cleared first, so prevPageCount is always 0 and the loop creates a new
            // panel for every page.
            pages.clear();
            prevPageCount = getPageCount();
            for (int j = 0; j < reader.getNumberOfPages(); j++) {
                com.lowagie.text.Rectangle cropBox = reader.getCropBox(j + 1);
                com.lowagie.text.Rectangle pageBox = reader.getPageSize(j + 1);
                // pageNum is reused here to hold the page rotation before storing it on the panel.
                pageNum = reader.getPageRotation(j + 1);
                // The panel size is the crop box truncated to whole points, taken before the
                // shifts below.
                width = (int) cropBox.getWidth();
                height = (int) cropBox.getHeight();
                // A negative crop left is moved to 0 by widening right by the same amount, and the
                // page box left is negated.
                if (cropBox.getLeft() < 0) {
                    cropBox.setRight(cropBox.getRight() + (cropBox.getLeft() * -1f));
                    cropBox.setLeft(0);
                    pageBox.setLeft(pageBox.getLeft() * -1f);
                }
                if (cropBox.getBottom() < 0) {
                    cropBox.setTop(cropBox.getTop() + (cropBox.getBottom() * -1f));
                    cropBox.setBottom(0);
                    pageBox.setBottom(pageBox.getBottom() * -1f);
                }
                // The crop offset is the page box corner minus the crop box corner; e.g. page box
                // left 0 and crop left 36 give -36, moving every field 36 points left so it lines
                // up with the cropped view.
                frmX = pageBox.getLeft() - cropBox.getLeft();
                frmY = pageBox.getBottom() - cropBox.getBottom();
                // When both bottoms are equal and positive, the offset becomes the negated bottom;
                // e.g. both at 50 give -50, so a field at y 50 lands on the page bottom.
                if (frmY == 0 && pageBox.getBottom() > 0) {
                    frmY = frmY - pageBox.getBottom();
                }
                if ((j + 1) > prevPageCount) {
                    addPage(new PdfPagePanel(this, j, width, height));
                }
                // The rotation and the crop offsets are stored on each panel and read back when
                // the field regions are placed.
                getPage(j).rotation = pageNum;
                getPage(j).cropOffsetX = frmX;
                getPage(j).cropOffsetY = frmY;
            }
 
            // getAcroFields gives the form's fields; a document without fields just gets its page
            // panels.
            AcroFields fields = reader.getAcroFields();
            if (fields != null) {
                // Field names are copied into a Vector to walk them by index.
                Vector names = new Vector(fields.getFields().keySet());
                float[] values = null;
                int zOrder = 0;
                String s = null;
                for (int k = 0; k < names.size(); k++) {
                    fieldName = (String) names.get(k);
                    // Gives five floats per widget (page, llx, lly, urx, ury), so one field can
                    // have several rectangles, possibly on different pages.
                    values = fields.getFieldPositions(fieldName);
                    if (values != null) {
                        zOrder++;
                        // Number of widgets; idx moves through the array in steps of 5.
                        int n = values.length / 5;
                        int fieldType = fields.getFieldType(fieldName);
                        if (fieldType == 0) {
                            fieldType = 1;
                        }
                        idx = 0;
                        for (int j = 0; j < n; j++) {
                            // Corners in PDF user space with the origin at the bottom left.
                            com.lowagie.text.Rectangle rect = new com.lowagie.text.Rectangle(values[1 + idx], values[2 + idx], values[3 + idx], values[4 + idx]);
                            // Converts the one-based page in the array to the zero-based index
                            // used by pages.
                            pageNum = (int) values[0 + idx] - 1;
                            PdfPagePanel page = getPage(pageNum);
                            // currentPage ends up as the page of the last widget read; goToPage(0)
                            // below then treats that panel as the one being replaced.
                            currentPage = page;
                            
                            float offsetX = page.cropOffsetX;
    		   				float offsetY = page.cropOffsetY;
    		   				fields.getFieldItem(fieldName).getWidget(j);
    		   				
    		   				CanvasItem region = new CanvasItem();
    		   				region.name = fieldName;
    		   				region.pageIndex = pageNum;
    		   				region.viewer = this;
    		   				region.page = page;
    		   				// Shifts x by the crop offset and flips y to a top-down origin; e.g.
    		   				// pageHeight 792, bottom 700, height 20 and offset 0 give y = 72.
    		   				region.setBounds(rect.getLeft()+offsetX,
    								page.pageHeight-(rect.getBottom()+offsetY)-(double) rect.getHeight(),
    								rect.getWidth(),
    								rect.getHeight());
    		   				// Every widget rectangle becomes its own region, each carrying the
    		   				// field name used later to find the table row.
    		   				page.regions.addElement (region);
                            
                            idx += 5;
                        }

                    }
                }
            }

            try {
				// The whole file is read into memory for PDFFile; the length is cast to int, which
				// limits this to files under 2 GB.
				RandomAccessFile raf = new RandomAccessFile(path, "r");
				raf.getChannel();
				byte[] b = new byte[(int)raf.length()];
				raf.readFully(b);
				raf.close();
				ByteBuffer fileBuffer = ByteBuffer.wrap(b);

				pdfFile = new PDFFile(fileBuffer);

				
				// Sets the public PDFFile field makeAnnots to false by reflection; when PDFFile
				// has no such public field the NoSuchFieldException is ignored.
				Class c = PDFFile.class;
				try {
					Field fld = c.getField("makeAnnots");
					if (fld != null) {
						fld.setBoolean(pdfFile, false);
					}
				} catch (NoSuchFieldException nsfe) {
				}
			} catch (Exception e) {
				// A failed renderer load only leaves pdfFile null; the panels and regions built
				// above are kept and the first page is still shown.
				pdfFile = null;
			}
    		
            // Always starts on the first page; with zero pages goToPage only resets the page
            // field.
            goToPage(0);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            aioobe.printStackTrace();
            // The dialog title comes from MainFrame's shared bundle, not this class's
            // resourceBundle.
            JOptionPane.showMessageDialog(parent, aioobe.getMessage(), MainFrame.bundle.getString("main.error"),
                    JOptionPane.ERROR_MESSAGE);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            JOptionPane.showMessageDialog(parent, ioe.getMessage(), MainFrame.bundle.getString("main.error"),
                    JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(parent, e.getMessage(), MainFrame.bundle.getString("main.error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
