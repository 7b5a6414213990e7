/*
 * Main window that lists the fields of a PDF form in a table, fills them by hand or from a data
 * file (xlsx, xls or delimited text) through a reference file of field-name templates, and writes
 * the filled PDFs. openForm fills the table rows (type code, name, value, keep flag) and the
 * per-field option tables; saveDocument and the export both write through openStamper and
 * setFields, which read the values back out of the table. The export runs on its own thread: for
 * each document it selects a row in the preview on the event thread, fills the table through
 * fillRow from the reference read by setFilePath, and reports progress with invokeLater. Fonts and
 * the font manager are static and shared application-wide.
 */
package app.ui;

import app.DelimitedReader;
import app.licensing.LicenseManager;
import app.licensing.ParentFrame;
import app.licensing.ProxySettingsDialog;
import app.pdf.form.FormFiller;
import app.pdf.form.StyledToolTipUI;
import app.pdf.form.TipPopup;
import app.pdfkit.core.PdfReader;
import app.pdfkit.core.PdfStamper;
import app.ui.dialogs.FileChooser;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import jxl.Sheet;
import jxl.Workbook;
import spreadsheet.ReferenceSource;

/**
 * The main window: lists the fields of a PDF form, fills them from a data file through a
 * reference, and writes the filled forms.
 */
public class MainFrame extends ParentFrame {

    /**
     * Loaded when the class initializes; every key this window looks up must exist in it, because
     * getString throws on a missing key.
     */
    public static final ResourceBundle bundle = ResourceBundle.getBundle("resources/main");

    /**
     * Rebuilt by initFonts, all from sansFontName.
     */
    public static Font labelFont, boldFont, buttonFont, headerFont;
    public static String osName = System.getProperty("os.name");
    public static PdfFontManager fontManager;

    public String sansFontName = "SansSerif";
    public String serifFontName = "Serif";
    public String monoFontName = "Monospaced";
    /**
     * Filled in the constructor from the local graphics environment.
     */
    public String[] fontFamilies;

    // The PDF form and its fields
    public String currentPath;
    public String fileName;
    public JTextField pathField = new JTextField();
    public boolean hasFields;
    public JTable fieldTable;
    /**
     * Model column indexes; isCellEditable compares against valueColumn, so the value and keep
     * columns are editable and the type and name columns are not.
     */
    public int nameColumn = 1, valueColumn = 2;
    /**
     * Names of the fields whose keep box is ticked; applyRowStates replaces the whole vector, and
     * fillRow leaves these fields unchanged when their data value is null.
     */
    Vector<String> checkedNames = new Vector<String>();
    /**
     * For each checkbox field, its appearance states with "Off" removed; radioStates holds the
     * same for radio fields. These maps and choiceOptions are cleared on each successful openForm.
     */
    Hashtable<String, String[]> checkboxValues = new Hashtable<String, String[]>();
    Hashtable<String, String[]> radioStates = new Hashtable<String, String[]>();
    /**
     * Export values of list and combo fields, an empty array when the form defines none.
     */
    Hashtable<String, String[]> choiceOptions = new Hashtable<String, String[]>();

    // Data, preview and reference
    public PreviewDialog editorWindow;
    /**
     * Set by openReferenceDialog, and only for an xlsx data file; null otherwise.
     */
    ReferenceSource dataSource;
    /**
     * Path of the open data file, null when none; loadData(false) then returns without doing
     * anything.
     */
    String dataPath;
    String sheetName;
    JMenu sheetMenu;
    JMenuItem closeDataItem;
    JLabel statusLabel;
    public JTextField referenceField = new JTextField();
    /**
     * hasTableRef is set by setFilePath and makes the export write one document per batch of rows
     * instead of one per row.
     */
    boolean multiMode, hasTableRef;
    /**
     * Field name to template string, replaced wholesale by each setFilePath.
     */
    Map refValues = new Hashtable();
    FileChooser fileChooser;

    // Output
    public JTextField destinationField = new JTextField();
    /**
     * Output path pattern that may hold [Column] and [{DATE...}] tokens; set by openForm and when
     * the destination field loses focus. saveDocument reads the field text directly, while the
     * export expands this pattern.
     */
    public String destinationBase;
    JCheckBoxMenuItem showSuccessBox, autoSaveCheckBox, compressBox, proxyItem, hintItem;
    /**
     * When null, the export's success message uses the bundle's title.
     */
    String successTitle;
    String projectFile;
    boolean printing;
    /**
     * Non-modal, so the event thread keeps running while the export thread reports progress into
     * it.
     */
    JDialog progressDialog;
    JProgressBar progressBar = new JProgressBar();
    boolean showResultDialog = true;
    /**
     * Set only after ScriptBridge.loadScript succeeds; while it is null the export keeps every
     * document without asking the script.
     */
    public String scriptPath;
    public boolean demoMode;

    private DefaultTableModel fieldModel;
    private TipPopup tipPopup;

    /**
     * The typeIcons instance initializer has already run before this body, so the type renderer
     * has its icons; demoMode is set before setTitle reads it.
     */
    public MainFrame() {
        fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        fontManager = new PdfFontManager();
        // Demo mode unless the license check returns exactly "alert0"; comparing on the literal
        // also counts a null result as demo.
        demoMode = !"alert0".equals(LicenseManager.checkLicense(40));
        fileChooser = new FileChooser(this);
        initComponents();
        setTitle(bundle.getString("main.title") + (demoMode ? bundle.getString("main.demo") : ""));
    }

    public static void main(String[] args) {
        // Builds and shows the window on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new MainFrame().setVisible(true);
            }
        });
    }

    /** Builds the static UI fonts from the chosen families */

    public void initFonts() {
        // All four fonts come from sansFontName at 12 pt; serifFontName and monoFontName are not
        // used here.
        labelFont = new Font(sansFontName, Font.PLAIN, 12);
        boldFont = new Font(sansFontName, Font.BOLD, 12);
        buttonFont = new Font(sansFontName, Font.PLAIN, 12);
        headerFont = new Font(sansFontName, Font.BOLD, 12);
        StyledToolTipUI.register(labelFont);
        // The null check lets this run before the table exists; once it does, the table body and
        // header get the new fonts too.
        if (fieldTable != null) {
            fieldTable.setFont(labelFont);
            fieldTable.getTableHeader().setFont(headerFont);
        }
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setIconImage(new ImageIcon(getClass().getResource("/images/Icon1-16.png")).getImage());

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu(bundle.getString("main.menu.file"));
        // The chooser starts in the folder of the form already open, if any.
        addItem(fileMenu, "main.open_form", e -> {
            String path = chooseFile(0, bundle.getString("main.open_form"), "pdf", currentPath);
            if (path != null) openForm(path);
        });
        addItem(fileMenu, "main.save", e -> saveDocument(true, null));
        fileMenu.addSeparator();
        addItem(fileMenu, "main.open_data", e -> loadData(true));
        sheetMenu = new JMenu(bundle.getString("main.sheets"));
        fileMenu.add(sheetMenu);
        // Starts disabled, and closeData disables it again.
        closeDataItem = addItem(fileMenu, "main.close_data", e -> closeData());
        closeDataItem.setEnabled(false);
        fileMenu.addSeparator();
        addItem(fileMenu, "main.reference", e -> openReferenceDialog());
        addItem(fileMenu, "main.script", e -> openScript());
        addItem(fileMenu, "main.fillable", e -> {
            String path = chooseFile(0, bundle.getString("main.fillable"), "txt", currentPath);
            if (path != null) createFillableForm(new File(path));
        });
        menuBar.add(fileMenu);

        JMenu optionsMenu = new JMenu(bundle.getString("main.menu.options"));
        showSuccessBox = new JCheckBoxMenuItem(bundle.getString("main.success"), true);
        autoSaveCheckBox = new JCheckBoxMenuItem(bundle.getString("main.autosave"));
        compressBox = new JCheckBoxMenuItem(bundle.getString("main.compress"));
        proxyItem = new JCheckBoxMenuItem(bundle.getString("main.proxy"));
        // Only ticking the option opens the settings dialog; unticking just leaves it off. The
        // dialog gets this frame as its ParentFrame and can untick the option through
        // setProxyEnabled.
        proxyItem.addActionListener(e -> {
            if (proxyItem.isSelected()) new ProxySettingsDialog(this, true).setVisible(true);
        });
        hintItem = new JCheckBoxMenuItem(bundle.getString("main.hints"));
        for (JMenuItem item : new JMenuItem[] { showSuccessBox, autoSaveCheckBox, compressBox, proxyItem, hintItem }) {
            optionsMenu.add(item);
        }
        addItem(optionsMenu, "main.fonts", e -> openFontDialog());
        menuBar.add(optionsMenu);
        setJMenuBar(menuBar);
        for (JMenu menu : new JMenu[] { fileMenu, sheetMenu, optionsMenu }) { // open above the hint bubble
            // Lightweight popups paint inside the layered pane, beneath the glass pane that holds
            // the hint bubble.
            menu.getPopupMenu().setLightWeightPopupEnabled(false);
        }

        // Form, reference and output paths
        JPanel pathPanel = new JPanel(new GridBagLayout());
        JLabel formLabel = new JLabel(bundle.getString("main.form"));
        pathField.setEditable(false);
        JButton browseButton = new JButton("...");
        browseButton.addActionListener(e -> browseReference());
        // Row 0 is the form path beside formLabel, row 1 the reference file with the browse
        // button, row 2 the output path.
        JTextField[] fields = { pathField, referenceField, destinationField };
        // No key for row 0, which uses formLabel because the hint bubble points at that label.
        String[] labels = { null, "main.reference_file", "main.output" };
        for (int i = 0; i < fields.length; i++) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = i;
            c.insets = new Insets(2, 4, 2, 4);
            c.anchor = GridBagConstraints.EAST;
            // The same constraints object is reused: the label goes in anchored east, then fill
            // and weight are added for the text field beside it.
            pathPanel.add(i == 0 ? formLabel : new JLabel(bundle.getString(labels[i])), c);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            pathPanel.add(fields[i], c);
            if (i == 1) {
                c.weightx = 0;
                pathPanel.add(browseButton, c);
            }
        }
        referenceField.setEditable(false);
        destinationField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                destinationBase = destinationField.getText();
            }
        });

        // Columns: 0 type code (Integer), 1 field name, 2 value, 3 keep flag (Boolean); every row
        // is added by openForm in this order.
        fieldModel = new DefaultTableModel(new Object[0][], new String[] { "T",
                bundle.getString("Field_Name"), bundle.getString("main.value"), bundle.getString("main.keep") }) {
            public Class<?> getColumnClass(int column) {
                // The Boolean class makes JTable render and edit the keep column as a checkbox.
                return column == 0 ? Integer.class : column == 3 ? Boolean.class : String.class;
            }

            public boolean isCellEditable(int row, int column) {
                return column >= valueColumn;
            }
        };
        fieldTable = new JTable(fieldModel);
        fieldTable.getColumnModel().getColumn(0).setMaxWidth(30);
        fieldTable.getColumnModel().getColumn(3).setMaxWidth(50);
        // Shows only an icon for the type code: code n uses typeIcons[n - 1], so 4 shows Text.gif;
        // codes outside 1..9 show nothing.
        fieldTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                // An empty string is passed so the number itself is never drawn.
                super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
                // The cast requires every type cell to hold an Integer, which openForm and the
                // column class guarantee.
                int type = (Integer) value;
                setIcon(type >= 1 && type <= typeIcons.length ? typeIcons[type - 1] : null);
                setHorizontalAlignment(CENTER);
                return this;
            }
        });
        // A double press on the value column opens the text dialog instead of editing in the cell.
        fieldTable.addMouseListener(new MouseAdapter() {
            // on the press: the second press starts the cell editor, which then takes the click
            public void mousePressed(MouseEvent e) {
                int row = fieldTable.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0 && fieldTable.columnAtPoint(e.getPoint()) == valueColumn) {
                    // The first press may already have started the cell editor; cancelling
                    // discards its edit so it cannot overwrite the dialog's result.
                    if (fieldTable.isEditing()) fieldTable.getCellEditor().cancelCellEditing();
                    editValue(row);
                }
            }
        });
        initFonts();

        statusLabel = new JLabel(" ");
        statusLabel.setToolTipText(bundle.getString("dataLabel.Tooltip"));
        getContentPane().add(pathPanel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(fieldTable), BorderLayout.CENTER);
        getContentPane().add(statusLabel, BorderLayout.SOUTH);

        // Hint bubble over the window, pointing at the form label
        tipPopup = new TipPopup(formLabel, getLayeredPane(), null, bundle.getString("main.hint"));
        // The bubble becomes the glass pane; it is given the layered pane so the events it
        // receives reach the menu bar and the content beneath.
        setGlassPane(tipPopup);
        // Each toggle of the hint option repositions the bubble below the middle of the form
        // label's bottom edge, in root pane coordinates.
        hintItem.addItemListener(e -> tipPopup.placeAt(SwingUtilities.convertPoint(formLabel,
                formLabel.getWidth() / 2, formLabel.getHeight(), getRootPane())));
        hintItem.addItemListener(tipPopup);

        progressBar.setStringPainted(true);
        // Shared by every export; the export shows it and hides it again when done.
        progressDialog = new JDialog(this, bundle.getString("main.progress"), false);
        progressDialog.getContentPane().add(progressBar);
        progressDialog.setSize(400, 70);

        setSize(570, 520);
        setLocationRelativeTo(null);
    }

    /**
     * Icons for type codes 1..9: codes 1 to 7 follow the AcroFields field types (push button,
     * checkbox, radio, text, list, combo, signature), and 8 and 9 are the multiline and password
     * text codes that openForm derives.
     */
    private static final String[] TYPE_ICONS = { "Button.gif", "Checkbox.gif", "Radio.gif", "Text.gif",
            "List.gif", "Choice.gif", "pen.png", "Multiline.gif", "Password.gif" };

    private final ImageIcon[] typeIcons = new ImageIcon[TYPE_ICONS.length];
    {
        for (int i = 0; i < TYPE_ICONS.length; i++) {
            typeIcons[i] = new ImageIcon(getClass().getResource("/images/" + TYPE_ICONS[i]));
        }
    }

    /**
     * Returns the item so a caller can keep it, as closeDataItem does.
     */
    private JMenuItem addItem(JMenu menu, String key, ActionListener action) {
        JMenuItem item = new JMenuItem(bundle.getString(key));
        item.addActionListener(action);
        menu.add(item);
        return item;
    }

    /** Asks for a file (mode 0) and returns its full path, or null */

    String chooseFile(int mode, String title, String extension, String near) {
        // The shared chooser is reset on each call; it starts in near's parent folder, or in the
        // working directory when near is null.
        fileChooser.setDialogTitle(title);
        fileChooser.setMode(mode);
        fileChooser.setDefaultName("");
        fileChooser.setStartDir(near == null ? System.getProperty("user.dir") : new File(near).getParent());
        fileChooser.setExtension(extension);
        fileChooser.setOpenMode(true);
        String name = fileChooser.getSelectedName();
        // A null name means nothing was chosen; otherwise the name is joined to the folder the
        // chooser ended in.
        return name == null ? null : new File(fileChooser.getCurrentDir(), name).getPath();
    }

    // ------------------------------------------------------------------ the PDF form

    /** Opens a PDF form and lists its fields; a file that is not a PDF leaves the table as it was */

    void openForm(String path) {
        // iText's reader, written out in full because app.pdfkit.core.PdfReader is imported under
        // the same simple name.
        com.lowagie.text.pdf.PdfReader reader;
        try {
            reader = new com.lowagie.text.pdf.PdfReader(path);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, bundle.getString("main.not_pdf") + path,
                    bundle.getString("main.error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        AcroFields form = reader.getAcroFields();
        // The table and option maps are cleared only after the file parsed, so a file that fails
        // to open leaves the previous form's state as it was.
        fieldModel.setRowCount(0);
        checkboxValues.clear();
        radioStates.clear();
        choiceOptions.clear();
        // A TreeSet sorts the field names, so the rows appear in alphabetical order.
        for (Object key : new TreeSet(form.getFields().keySet())) {
            String name = (String) key;
            int type = form.getFieldType(name);
            if (type == AcroFields.FIELD_TYPE_TEXT) {
                PdfDictionary merged = form.getFieldItem(name).getMerged(0);
                PdfNumber flags = merged.getAsNumber(PdfName.FF);
                int ff = flags == null ? 0 : flags.intValue();
                // Text fields are split by their Ff flags: bit 4096 (multiline) gives 8, bit 8192
                // (password) gives 9, otherwise 4. Example: Ff = 12288 has both bits and gives 8,
                // since multiline is tested first.
                type = (ff & 4096) != 0 ? 8 : (ff & 8192) != 0 ? 9 : 4;
            } else if (type == AcroFields.FIELD_TYPE_CHECKBOX || type == AcroFields.FIELD_TYPE_RADIOBUTTON) {
                ArrayList<String> states = new ArrayList<String>(Arrays.asList(form.getAppearanceStates(name)));
                // Removes the first "Off", leaving the on-states: [Off, Yes] becomes [Yes].
                states.remove("Off");
                (type == AcroFields.FIELD_TYPE_CHECKBOX ? checkboxValues : radioStates)
                        .put(name, states.toArray(new String[0]));
            } else if (type == AcroFields.FIELD_TYPE_LIST || type == AcroFields.FIELD_TYPE_COMBO) {
                String[] options = form.getListOptionExport(name);
                choiceOptions.put(name, options == null ? new String[0] : options);
            }
            fieldModel.addRow(new Object[] { type, name, form.getField(name), Boolean.FALSE });
        }
        // Everything needed has been copied into the table and the maps by now; saving opens the
        // file again.
        reader.close();
        currentPath = path;
        fileName = new File(path).getName();
        pathField.setText(path);
        hasFields = fieldModel.getRowCount() > 0;
        // Strips the extension: "/docs/form.pdf" gives "/docs/form_filled.pdf". A path whose last
        // dot is at index 0, or that has no dot, is used whole.
        String base = path.substring(0, path.lastIndexOf('.') > 0 ? path.lastIndexOf('.') : path.length());
        destinationBase = base + "_filled.pdf";
        destinationField.setText(destinationBase);
    }

    public String getCellText(int row, int col) {
        // Model coordinates; null for a cell outside the table or holding null.
        if (row < 0 || col < 0 || row >= fieldModel.getRowCount() || col >= fieldModel.getColumnCount()) return null;
        Object value = fieldModel.getValueAt(row, col);
        return value == null ? null : value.toString();
    }

    /** Sets a cell of the field table, on the event thread also when an export's worker thread calls it */

    public void setCellValue(Object value, int row, int col) {
        // invokeAndWait throws when called on the event thread, so that case writes directly.
        if (SwingUtilities.isEventDispatchThread()) {
            fieldModel.setValueAt(value, row, col);
            return;
        }
        try {
            // Blocks the worker until the model has changed, so the stamper then reads the new
            // value; an interruption or a failure in the update is rethrown as
            // IllegalStateException.
            SwingUtilities.invokeAndWait(() -> fieldModel.setValueAt(value, row, col));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int getTypeCode(int row) {
        // The cast relies on column 0 always holding an Integer.
        return (Integer) fieldModel.getValueAt(row, 0);
    }

    public int getTypeValue(int row) {
        return getTypeCode(row);
    }

    public int getRow(String name) {
        // Linear search returning the first row whose name matches, or -1; name must not be null.
        for (int i = 0; i < fieldModel.getRowCount(); i++) {
            if (name.equals(getCellText(i, nameColumn))) return i;
        }
        return -1;
    }

    /** The fields whose "keep" box is ticked keep their value for every row */

    public void applyRowStates() {
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < fieldModel.getRowCount(); i++) {
            // Reads the Boolean keep column; openForm stores FALSE in every new row, so no cell is
            // null.
            if ((Boolean) fieldModel.getValueAt(i, 3)) names.add(getCellText(i, nameColumn));
        }
        checkedNames = names;
    }

    private void editValue(int row) {
        // Modal, so setVisible returns only after the dialog closes, and its text is then written
        // back to the value cell.
        TextDialog dialog = new TextDialog(this, true);
        dialog.setTitle(getCellText(row, nameColumn));
        dialog.setMessage(getCellText(row, valueColumn));
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        setCellValue(dialog.getMessage(), row, valueColumn);
    }

    /** Writes the form with the table's values to the output path; true when written */

    public boolean saveDocument(boolean interactive, PreviewDialog dialog) {
        // Messages are shown over the preview dialog when one is passed, otherwise over this
        // window.
        Component owner = dialog == null ? this : dialog;
        String outPath = destinationField.getText();
        try {
            // The stamper is closed in the finally block even when setting a field throws; any
            // failure returns false and shows its message only in interactive mode.
            PdfStamper stamper = openStamper(outPath);
            try {
                setFields(stamper);
            } finally {
                stamper.close();
            }
        } catch (Exception e) {
            if (interactive) {
                JOptionPane.showMessageDialog(owner, e.getMessage(), bundle.getString("main.error"),
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        // The success box depends both on interactive mode and on the Options menu item.
        if (interactive && showSuccessBox.isSelected()) {
            JOptionPane.showMessageDialog(owner, bundle.getString("main.saved") + outPath,
                    bundle.getString("DocSaveSuccessTitle"), JOptionPane.INFORMATION_MESSAGE);
        }
        return true;
    }

    /** Opens the form on a stamper writing outPath, with the watermark in demo mode */

    private PdfStamper openStamper(String outPath) throws Exception {
        // Read from the form currently open, so openForm must have succeeded first.
        com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(currentPath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outPath);
            // The same iText reader is wrapped twice, once for the stamper and once for the
            // watermark's page loop.
            PdfStamper stamper = new PdfStamper(new PdfReader(reader), out);
            if (demoMode) stampDemoWatermark(stamper, new PdfReader(reader));
            if (compressBox.isSelected()) stamper.setFullCompression();
            // On success the caller owns the stamper and must close it.
            return stamper;
        } catch (Exception e) {
            // On failure the output stream and the reader are closed here, since no stamper exists
            // to close them.
            if (out != null) out.close();
            reader.close();
            throw e;
        }
    }

    /** Sets the form's fields from the table's values */

    private void setFields(PdfStamper stamper) throws Exception {
        AcroFields form = stamper.getAcroFields();
        for (int i = 0; i < fieldModel.getRowCount(); i++) {
            String value = getCellText(i, valueColumn);
            int type = getTypeCode(i);
            // Skips null values, type 1 (push button) and 7 (signature), and empty values of
            // checkboxes and radios. fillRow turns an empty checkbox value into "Off", so
            // checkboxes filled from data are still written.
            if (value == null || type == 1 || type == 7 || (value.length() == 0 && (type == 2 || type == 3))) continue;
            form.setField(getCellText(i, nameColumn), value);
        }
    }

    /** Marks every page as written by the demo version */

    public static void stampDemoWatermark(PdfStamper stamper, PdfReader reader) throws DocumentException, IOException {
        BaseFont font = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);
        // Page numbers are 1-based; each page gets the word centred on its crop box, in 60 pt
        // Helvetica Bold, light grey, turned 45 degrees.
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            com.lowagie.text.Rectangle box = reader.unwrap().getCropBox(i);
            PdfContentByte over = stamper.getOverContent(i);
            over.beginText();
            over.setFontAndSize(font, 60);
            over.setColorFill(new Color(200, 200, 200));
            over.showTextAligned(Element.ALIGN_CENTER, "DEMO", (box.getLeft() + box.getRight()) / 2,
                    (box.getBottom() + box.getTop()) / 2, 45);
            over.endText();
        }
    }

    /** 1 when the text can be written with Cp1250, else the text needs Identity-H */

    public static int detectScriptType(String text) {
        // Builds a fresh encoder each call; an empty string can always be encoded and gives 1.
        return Charset.forName("Cp1250").newEncoder().canEncode(text) ? 1 : 0;
    }

    // ------------------------------------------------------------------ data and reference

    /** Shows the data file in the preview; choose asks for the file */

    public void loadData(boolean choose) {
        // With choose false the previous data path is reused, and nothing happens when there is
        // none.
        if (choose || dataPath == null) {
            String path = choose ? chooseFile(0, bundle.getString("main.open_data"), null, dataPath) : null;
            if (path == null) return;
            dataPath = path;
        }
        // The previous preview is replaced by a new one, and its sheet menu items are removed.
        if (editorWindow != null) editorWindow.dispose();
        sheetMenu.removeAll();
        editorWindow = new PreviewDialog(this, false, new File(dataPath).getName());
        String lower = dataPath.toLowerCase();
        try {
            // The extension picks the reader: .xlsx through ReferenceSource on sheet 0, .xls
            // through jxl, and anything else as delimited text together with its row count.
            if (lower.endsWith(".xlsx")) {
                editorWindow.loadData(new ReferenceSource(dataPath, 0), null, null, 0);
            } else if (lower.endsWith(".xls")) {
                editorWindow.loadData(null, Workbook.getWorkbook(new File(dataPath)), null, 0);
            } else {
                DelimitedReader reader = openReader();
                try {
                    editorWindow.loadData(null, null, reader, reader.rowCount());
                } finally {
                    // The delimited reader is closed once the preview has loaded from it.
                    reader.close();
                }
            }
        } catch (Exception e) {
            // Any failure while loading drops the new preview, so editorWindow is null afterwards.
            editorWindow.dispose();
            editorWindow = null;
            JOptionPane.showMessageDialog(this, bundle.getString("main.no_data") + dataPath,
                    bundle.getString("main.error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        editorWindow.startButton.setEnabled(true);
        statusLabel.setText(dataPath);
        // A reference already chosen is applied to the new preview.
        if (referenceField.getText().length() > 0) editorWindow.loadSettings(referenceField.getText());
        editorWindow.setVisible(true);
    }

    private DelimitedReader openReader() throws Exception {
        String header;
        // Only the first line is read, with the platform charset, to guess the delimiter: "a;b;c"
        // gives ';', and an empty file gives "" and so ','.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataPath)))) {
            header = in.readLine();
        }
        return new DelimitedReader(dataPath, DelimitedReader.guessDelimiter(header == null ? "" : header),
                Charset.defaultCharset());
    }


    /** Reloads the data, bringing back the rows that a filter removed */

    public void refreshData() {
        // Reads dataPath again without asking for a file.
        loadData(false);
    }

    public void addMenuItem(final int index, String sheetName) {
        JMenuItem item = new JMenuItem(sheetName);
        // The index is captured per item, so each menu item selects its own sheet tab.
        item.addActionListener(e -> {
            if (editorWindow != null) editorWindow.sheetTabs.setSelectedIndex(index);
        });
        sheetMenu.add(item);
    }

    private void closeData() {
        if (editorWindow != null) editorWindow.dispose();
        editorWindow = null;
        dataPath = null;
        sheetMenu.removeAll();
        closeDataItem.setEnabled(false);
        statusLabel.setText(" ");
    }

    /** Records the reference file and reads its values; called from worker threads too */

    public void setFilePath(String path) {
        PropertyFileReader reader = new PropertyFileReader(0);
        reader.load(path);
        // The previous reference's templates are dropped.
        refValues = reader.entries;
        try {
            // A reference counts as a table reference when any line starts with "TableRef=true"; a
            // file that cannot be read gives false.
            hasTableRef = new String(Files.readAllBytes(Paths.get(path)), Charset.defaultCharset()).lines()
                    .anyMatch(l -> l.startsWith("TableRef=true"));
        } catch (Exception e) {
            hasTableRef = false;
        }
        // The text field is set on the event thread because worker threads call this method too.
        SwingUtilities.invokeLater(() -> referenceField.setText(path));
    }

    private void browseReference() {
        String path = chooseFile(0, bundle.getString("open_ref_title"), "txt", currentPath);
        if (path == null) return;
        setFilePath(path);
        // Already on the event thread here, so the field is set right away as well.
        referenceField.setText(path);
        if (editorWindow != null) editorWindow.loadSettings(path);
    }

    /** Opens the reference editor on the open form and data */

    void openReferenceDialog() {
        // Without an open form there is nothing to map.
        if (currentPath == null) return;
        String refPath = referenceField.getText();
        ReferenceDialog dialog = new ReferenceDialog(this, false, refPath);
        DelimitedReader reader = null;
        Workbook book = null;
        try {
            Sheet sheet = null;
            // Uses the sheet tab selected in the preview, or sheet 0 when no preview is open.
            int index = editorWindow == null ? 0 : editorWindow.sheetTabs.getSelectedIndex();
            String lower = dataPath == null ? "" : dataPath.toLowerCase();
            // At most one of dataSource, sheet and reader ends up non-null; all three stay null
            // when no data file is open.
            dataSource = lower.endsWith(".xlsx") ? new ReferenceSource(dataPath, index) : null;
            if (lower.endsWith(".xls")) {
                book = Workbook.getWorkbook(new File(dataPath));
                sheet = book.getSheet(index);
            } else if (dataSource == null && dataPath != null) {
                reader = openReader();
            }
            dialog.loadTable(dataSource, sheet, reader);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, bundle.getString("main.no_data") + dataPath,
                    bundle.getString("main.error"), JOptionPane.ERROR_MESSAGE);
        } finally {
            // The workbook and the delimited reader are closed once the dialog has loaded the
            // table; a failure closing the reader is ignored.
            if (book != null) book.close();
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
            }
        }
        if (refPath.length() > 0) dialog.loadFile(new File(refPath));
        dialog.setVisible(true);
    }

    /** Chooses and loads the JavaScript file */

    public void openScript() {
        String path = chooseFile(0, bundle.getString("Javascript_file"), "js", scriptPath);
        // scriptPath stays unchanged when the choice is cancelled or the script does not load.
        if (path != null && ScriptBridge.loadScript(path) != null) scriptPath = path;
    }

    // ------------------------------------------------------------------ export

    /** Writes one PDF per selected row (or per batch of a table reference) with the script's hooks */

    public void startExportWithProgress() {
        final PreviewDialog preview = editorWindow;
        if (preview == null || currentPath == null) return;
        final JTable table = preview.table;
        final HeaderCellRenderer renderer = (HeaderCellRenderer) table.getTableHeader().getDefaultRenderer();
        int[] rows = table.getSelectedRows();
        // A selected column in the preview, or a table reference, exports every row instead of the
        // selected ones.
        if (preview.columnSelected || hasTableRef) {
            rows = new int[table.getRowCount()];
            for (int i = 0; i < rows.length; i++) rows[i] = i;
        }
        final int batch = hasTableRef ? batchSize() : 1;
        // Ceiling division: 10 rows with batch 3 give 4 documents starting at rows 0, 3, 6 and 9.
        // Without a table reference each selected row is its own document.
        final int[] firstRows = hasTableRef ? new int[(rows.length + batch - 1) / batch] : rows;
        for (int i = 0; hasTableRef && i < firstRows.length; i++) firstRows[i] = i * batch;
        // Nothing to export: the start button is enabled again and no thread starts.
        if (firstRows.length == 0) {
            preview.startButton.setEnabled(true);
            return;
        }
        progressBar.setMaximum(firstRows.length);
        progressBar.setValue(0);
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setVisible(true);
        new Thread() {
            public void run() {
                boolean saved = true;
                for (int d = 0; d < firstRows.length; d++) {
                    final int row = firstRows[d];
                    try {
                        // renderer.valueFor(name) in fillRow gets no row, so the worker selects
                        // the row first and waits for it.
                        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
                        String outPath = outputName(preview, row);
                        ScriptBridge.clearCaches();
                        ScriptBridge.setMainFrame(MainFrame.this);
                        ScriptBridge.setPreviewDialog(preview);
                        ScriptBridge.setDocumentId(fileName);
                        ScriptBridge.setBasePath(new File(outPath).getParent());
                        // Per-document state for the script; the column offset is the first row
                        // only for a table reference.
                        ScriptBridge.setRowOffset(row);
                        ScriptBridge.setColumnOffset(hasTableRef ? row : 0);
                        // Creates the output folder, which [Column] tokens may have made new.
                        new File(outPath).getAbsoluteFile().getParentFile().mkdirs();
                        PdfStamper stamper = openStamper(outPath);
                        ScriptBridge.setPdfStamper(stamper);
                        // Stays false if filling throws, so the partly written output is deleted
                        // below.
                        boolean keep = false;
                        try {
                            fillRow(renderer, row);
                            setFields(stamper);
                            if (hasTableRef && scriptPath != null) ScriptBridge.checkBeforeBatch(d + 1);
                            // Without a script every document is kept; with one, checkBefore
                            // decides for document number d + 1, counting from 1.
                            keep = scriptPath == null || ScriptBridge.checkBefore(d + 1);
                        } finally {
                            ScriptBridge.setPdfStamper(null);
                            stamper.close();
                            if (!keep) new File(outPath).delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        saved = false;
                    }
                    final int done = d + 1;
                    // The progress bar is updated on the event thread; done is final so the lambda
                    // can capture it.
                    SwingUtilities.invokeLater(() -> progressBar.setValue(done));
                }
                ScriptBridge.clearCaches();
                final boolean success = saved;
                SwingUtilities.invokeLater(() -> {
                    progressDialog.setVisible(false);
                    if (success && showSuccessBox.isSelected()) {
                        JOptionPane.showMessageDialog(preview, bundle.getString("DocSaveAllSuccess"),
                                successTitle == null ? bundle.getString("DocSaveSuccessTitle") : successTitle,
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                    // Puts the unexpanded pattern back into the output field.
                    destinationField.setText(destinationBase);
                    preview.startButton.setEnabled(true);
                    preview.viewOutputButton.setEnabled(success);
                });
            }
        }.start();
    }

    /** Sets the field values of one document from its row, through the reference's templates */

    private void fillRow(HeaderCellRenderer renderer, int row) {
        // Reads the keep flags before filling, so the values a user kept survive rows with no data
        // for them.
        applyRowStates();
        for (int i = 0; i < fieldModel.getRowCount(); i++) {
            String name = getCellText(i, nameColumn);
            String template = (String) refValues.get(name);
            String value;
            if (template != null && template.length() > 0) {
                value = ScriptBridge.resolveTemplate(renderer, null, null, row, name, template);
                Matcher m = Pattern.compile("(.+)_(\\d+)").matcher(template);
                // Fallback for table references: a template such as "Price_2" for the document
                // starting at row 6 reads row 6 + 2 - 1 = 7 of column Price. The greedy group
                // makes "Unit_Price_3" read column Unit_Price.
                if (value == null && hasTableRef && m.matches()) {
                    value = renderer.valueAt(row + Integer.parseInt(m.group(2)) - 1, renderer.columnFor(m.group(1)));
                }
            } else {
                // Fields with no template take the value of the data column bearing their name.
                value = renderer.valueFor(name);
            }
            // An empty or missing checkbox value becomes "Off", so setFields writes it and unticks
            // the box.
            if ((value == null || value.length() == 0) && getTypeValue(i) == AcroFields.FIELD_TYPE_CHECKBOX) value = "Off";
            if (value != null) {
                setCellValue(value, i, valueColumn);
            } else if (!checkedNames.contains(name)) {
                setCellValue("", i, valueColumn);
            }
        }
    }

    /** Rows per document of a table reference: the highest Name_N index */

    private int batchSize() {
        // Starts at 1 so a reference without indexes gives one row per document.
        int size = 1;
        for (Object value : refValues.values()) {
            // Takes the highest number after an underscore in any template: "Qty_4" and "Name_2"
            // give 4.
            Matcher m = Pattern.compile("_(\\d+)").matcher((String) value);
            while (m.find()) size = Math.max(size, Integer.parseInt(m.group(1)));
        }
        return size;
    }

    /** The output path with each [Column] replaced by the row's value and [{DATE...}] by the date */

    String outputName(PreviewDialog preview, int row) {
        // Each bracketed part is looked up as a preview column first; a part that is no column and
        // holds {DATE or {TIME is formatted, and any other part stays as written without its
        // brackets. Example: "out/[Name].pdf" with Name "Ann" gives "out/Ann.pdf".
        Matcher m = Pattern.compile("\\[([^\\]]+)\\]").matcher(destinationBase);
        StringBuffer name = new StringBuffer();
        while (m.find()) {
            String part = m.group(1);
            int col = preview.findColumn(part);
            String value = col >= 0 ? preview.getCellText(row, col)
                    : part.contains("{DATE") || part.contains("{TIME") ? DateTokenFormatter.formatToken(part) : part;
            // quoteReplacement keeps '$' and '\' in cell values literal; a null cell becomes "".
            m.appendReplacement(name, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(name);
        return name.toString();
    }

    // ------------------------------------------------------------------ other commands

    /** Turns an MS Access report description into a fillable PDF and says where it went */

    void createFillableForm(File report) {
        String outPath = null;
        try (BufferedReader in = new BufferedReader(new FileReader(report))) {
            // The first line is skipped; the second names the source file, and the output is
            // expected next to it with "_Fillable.pdf" in place of its extension.
            in.readLine();
            String source = in.readLine();
            if (source != null && source.lastIndexOf('.') > 0) {
                outPath = source.substring(0, source.lastIndexOf('.')) + "_Fillable.pdf";
            }
        } catch (Exception e) {
        }
        // lastModified gives 0 for a missing file, so a newly created output also counts as
        // changed.
        long before = outPath == null ? 0 : new File(outPath).lastModified();
        boolean filled = new FormFiller().fillForm(this, report);
        // Success needs the filler to report true and the expected output to have a new
        // modification time; an unreadable report leaves outPath null and shows the failure
        // message.
        if (filled && outPath != null && new File(outPath).lastModified() != before) {
            JOptionPane.showMessageDialog(this, bundle.getString("main.fillable_done") + outPath);
        } else {
            JOptionPane.showMessageDialog(this, bundle.getString("main.fillable_none"),
                    bundle.getString("main.error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void openFontDialog() {
        // Modal; the dialog opens with the three current families at 11 pt.
        FontDialog dialog = new FontDialog(this, true);
        dialog.setSansFont(new Font(sansFontName, Font.PLAIN, 11));
        dialog.setSerifFont(new Font(serifFontName, Font.PLAIN, 11));
        dialog.setMonoFont(new Font(monoFontName, Font.PLAIN, 11));
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    @Override
    public void setProxyEnabled(boolean on) {
        // setSelected fires no ActionEvent, so unticking from here does not reopen the proxy
        // dialog.
        proxyItem.setSelected(on);
    }
}
