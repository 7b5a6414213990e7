/*
 * Tests the data side of the main window: a data file is loaded into the preview, rows are picked,
 * searched and filtered, and one filled PDF is written per row. load opens a generated form and
 * then points the frame at a data file, and loadCsv writes the shared CSV before calling load. The
 * tests then act on the PreviewDialog held in editorWindow and read values back through the field
 * table. Each test ends by clicking closeDataItem, so the next test starts without an open
 * preview.
 */
package app.ui;

import static app.ui.TestSupport.*;
import static org.junit.Assert.*;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/** The data preview and one filled PDF per row */
public class DataTest {

    /**
     * Six columns and three rows, separated by semicolons. Ann's Notes cell is quoted because it
     * holds the separator, and Bob's empty Agree cell is expected to come out as "Off" in his PDF.
     */
    static final String CSV = "Name;Notes;Agree;Choice;Size;Colour\nAnn;\"a; b\";Yes;A;S;Red\nBob;n2;;B;M;Blue\nCy;n3;Yes;A;L;Red\n";

    /** Opens a form and shows the data file in the preview */
    static MainFrame load(File dir, String data) throws Exception {
        // The form comes from makeForm with argument 1, which FormTest shows has six fields with
        // the same names as the CSV headers.
        MainFrame f = mainWindow();
        File form = makeForm(new File(dir, "form.pdf"), 1);
        onEdt(() -> {
            f.openForm(form.getPath());
            // dataPath is set first, so that loadData reads this file and not one left from an
            // earlier test.
            f.dataPath = data;
            f.loadData(false);
            return null;
        });
        return f;
    }

    /**
     * Clicks inside row `row` of the preview's row header. With 16-pixel rows, row 1 gives y = 1 *
     * 16 + 5 = 21, which lies inside the second row.
     */
    static void clickRowHeader(PreviewDialog p, int row) throws Exception {
        JScrollPane tab = (JScrollPane) p.sheetTabs.getSelectedComponent();
        mouse(tab.getRowHeader().getView(), MouseEvent.MOUSE_CLICKED, 5, row * p.table.getRowHeight() + 5, 1);
    }

    static MainFrame loadCsv(File dir) throws Exception {
        File csv = new File(dir, "data.csv");
        Files.write(csv.toPath(), CSV.getBytes());
        return load(dir, csv.getPath());
    }

    /**
     * Reads the Value column of the field table row named `field`, which holds what the chosen
     * data row put into that form field.
     */
    static String value(MainFrame f, String field) {
        return f.getCellText(f.getRow(field), f.valueColumn);
    }

    @Test
    public void csvRowsBecomeOnePdfEach() throws Exception {
        File dir = tempDir();
        MainFrame f = loadCsv(dir);
        PreviewDialog p = f.editorWindow;
        // Picking data row 1 (Bob) copies his cells into the form fields, so Name reads "Bob" and
        // Size reads "M".
        clickRowHeader(p, 1);
        assertEquals("Bob M", onEdt(() -> value(f, "Name") + " " + value(f, "Size")));

        // a click on a cell of column Name names the output after it
        Rectangle cell = onEdt(() -> p.table.getCellRect(0, 0, true));
        // A press and release on cell (0, 0) of the Name column sets the output name pattern to
        // "[Name].pdf" in the data folder.
        mouse(p.table, MouseEvent.MOUSE_PRESSED, cell.x + 5, cell.y + 5, 1);
        mouse(p.table, MouseEvent.MOUSE_RELEASED, cell.x + 5, cell.y + 5, 1);
        assertEquals(new File(dir, "[Name].pdf").getPath(), onEdt(() -> f.destinationBase));

        clickRowHeader(p, 1);
        f.showSuccessBox.setSelected(true);
        onEdt(() -> { p.startButton.doClick(); return null; });
        // The run is started with the success box ticked, so it ends with a success message. That
        // message is read here with a 20 s limit, because a PDF is written for each row.
        assertEquals(PreviewDialog.bundle.getString("DocSaveAllSuccess"), messageOf(closeDialog(20000)));
        // Waits at most 100 × 50 ms = 5 s for Start to be enabled again, which marks the end of
        // the run.
        for (int i = 0; i < 100 && !p.startButton.isEnabled(); i++) Thread.sleep(50);

        // The first three characters of each expected row are the file name, as in Ann.pdf and
        // Bob.pdf. Size is not read back.
        String[] expected = { "Ann|a; b|Yes|A|Red", "Bob|n2|Off|B|Blue" };
        for (String row : expected) {
            PdfReader pdf = new PdfReader(new File(dir, row.substring(0, 3) + ".pdf").getPath());
            AcroFields fields = pdf.getAcroFields();
            assertEquals(row, fields.getField("Name") + "|" + fields.getField("Notes") + "|" + fields.getField("Agree")
                    + "|" + fields.getField("Choice") + "|" + fields.getField("Colour"));
            // Every output carries the DEMO text on its first page.
            assertTrue(new String(pdf.getPageContent(1), "ISO-8859-1").contains("(DEMO)"));
        }
        // Only the first two rows are written, so no file exists for Cy.
        assertFalse(new File(dir, "Cy.pdf").exists());
        onEdt(() -> { f.closeDataItem.doClick(); return null; });
    }

    @Test
    public void findFilterAndResetWorkOnThePreview() throws Exception {
        File dir = tempDir();
        MainFrame f = loadCsv(dir);
        PreviewDialog p = f.editorWindow;

        // The search ignores case: "cy" finds Cy in row 2.
        onEdt(() -> { p.findField.setText("cy"); p.findButton.doClick(); return null; });
        assertEquals(2, p.table.getSelectedRow());
        // Run later instead of through onEdt, so that this thread stays free to close the "not
        // found" dialog.
        SwingUtilities.invokeLater(() -> { p.findField.setText("zzz"); p.findButton.doClick(); });
        assertEquals(PreviewDialog.bundle.getString("notfound_text"), messageOf(closeDialog(5000)));

        JTableHeader header = p.table.getTableHeader();
        // Clicking the header of column 5 (Colour) makes it the filter column. The filter "red"
        // then keeps Ann and Cy, and Cy is second.
        Rectangle colour = onEdt(() -> header.getHeaderRect(5));
        mouse(header, MouseEvent.MOUSE_CLICKED, colour.x + 5, colour.y + 5, 1);
        onEdt(() -> { p.filterField.setText("red"); p.filterButton.doClick(); return null; });
        assertEquals(2, p.table.getRowCount());
        assertEquals("Cy", p.table.getValueAt(1, 0));

        onEdt(() -> { p.resetButton.doClick(); return null; });
        // Reset brings back all three rows. A CSV has one sheet, so the sheet menu has one entry.
        assertEquals(3, f.editorWindow.table.getRowCount());
        assertEquals(1, f.sheetMenu.getItemCount());
        onEdt(() -> { f.closeDataItem.doClick(); return null; });
    }

    @Test
    public void startCanBePressedAgainAfterACancel() throws Exception {
        File dir = tempDir();
        File csv = new File(dir, "data.csv");
        // The data has only a Name column, while the form has six fields.
        Files.write(csv.toPath(), "Name\nAnn\n".getBytes());
        MainFrame f = load(dir, csv.getPath());
        PreviewDialog p = f.editorWindow;
        // the warning that 1 of 6 fields matches a column, declined
        SwingUtilities.invokeLater(() -> { p.table.setRowSelectionInterval(0, 0); p.startButton.doClick(); });
        // The warning that 1 of the 6 fields matches a column is closed without agreeing, and
        // Start must be usable again afterwards.
        assertTrue(messageOf(closeDialog(5000)).contains("1 of 6"));
        for (int i = 0; i < 100 && !p.startButton.isEnabled(); i++) Thread.sleep(50);
        assertTrue(p.startButton.isEnabled());

        // a form without fields: the output folder chooser, cancelled
        File empty = makePlainPdf(new File(dir, "empty.pdf"));
        // A form without fields leads to the output folder chooser instead. It is closed too, and
        // Start must become enabled again.
        onEdt(() -> { f.openForm(empty.getPath()); return null; });
        SwingUtilities.invokeLater(() -> { p.table.setRowSelectionInterval(0, 0); p.startButton.doClick(); });
        assertNotNull(closeDialog(5000));
        for (int i = 0; i < 100 && !p.startButton.isEnabled(); i++) Thread.sleep(50);
        assertTrue(p.startButton.isEnabled());
        onEdt(() -> { f.closeDataItem.doClick(); return null; });
    }

    /** The sheet's name, headers and rows as "name: h1,h2 / v1,v2 / ..." */
    static String sheet(PreviewDialog p, int index) {
        // Row -1 stands for the header row. A cell is preceded by " " if it is the first header
        // cell, " / " if it is the first cell of a data row, and "," otherwise. For example,
        // header Name,Size and row Ann,M give "People: Name,Size / Ann,M".
        JTable t = p.tables[index];
        StringBuilder s = new StringBuilder(p.sheetTabs.getTitleAt(index) + ":");
        for (int r = -1; r < t.getRowCount(); r++) {
            for (int c = 0; c < t.getColumnCount(); c++) {
                s.append(c > 0 ? "," : r < 0 ? " " : " / ");
                s.append(r < 0 ? t.getColumnModel().getColumn(c).getHeaderValue() : t.getValueAt(r, c));
            }
        }
        return s.toString();
    }

    /**
     * Double values become numeric cells and anything else is cast to String; a value of any other
     * type throws ClassCastException.
     */
    static void row(Sheet sheet, int index, Object... values) {
        Row row = sheet.createRow(index);
        for (int c = 0; c < values.length; c++) {
            if (values[c] instanceof Double) row.createCell(c).setCellValue((Double) values[c]);
            else row.createCell(c).setCellValue((String) values[c]);
        }
    }

    @Test
    public void spreadsheetsShowEverySheet() throws Exception {
        File dir = tempDir();
        File xlsx = new File(dir, "data.xlsx");
        // An .xlsx workbook written with POI: two sheets, with a numeric 42.0 in People.
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet people = book.createSheet("People"), other = book.createSheet("Other");
            row(people, 0, "Name", "Size");
            row(people, 1, "Ann", "M");
            row(people, 2, "Bob", 42.0);
            row(other, 0, "Colour");
            row(other, 1, "Blue");
            book.write(out);
        }
        File xls = new File(dir, "data.xls");
        // An .xls workbook written with JXL: two sheets of text Labels, plus the number 7 in cell
        // A3 of the second sheet.
        WritableWorkbook book = jxl.Workbook.createWorkbook(xls);
        String[][][] cells = { { { "Name", "Notes" }, { "Cy", "x" } }, { { "Size" }, { "L" } } };
        for (int s = 0; s < 2; s++) {
            WritableSheet sheet = book.createSheet(s == 0 ? "First" : "Second", s);
            for (int r = 0; r < 2; r++) for (int c = 0; c < cells[s][r].length; c++) sheet.addCell(new Label(c, r, cells[s][r][c]));
            if (s == 1) sheet.addCell(new jxl.write.Number(0, 2, 7));
        }
        book.write();
        book.close();

        MainFrame f = load(dir, xlsx.getPath());
        // The number 42.0 is shown as "42", and every sheet gets its own tab titled with the sheet
        // name.
        assertEquals("People: Name,Size / Ann,M / Bob,42", onEdt(() -> sheet(f.editorWindow, 0)));
        assertEquals("Other: Colour / Blue", onEdt(() -> sheet(f.editorWindow, 1)));

        // Loading the .xls file into the same frame replaces the tabs, and editorWindow is read
        // again only after this load.
        onEdt(() -> { f.dataPath = xls.getPath(); f.loadData(false); return null; });
        PreviewDialog p = f.editorWindow;
        assertEquals("First: Name,Notes / Cy,x", onEdt(() -> sheet(p, 0)));
        assertEquals("Second: Size / L / 7", onEdt(() -> sheet(p, 1)));
        assertEquals(2, f.sheetMenu.getItemCount());
        // The sheet menu has one item per sheet. Choosing the second item selects tab 1 and sets
        // sheetName.
        onEdt(() -> { f.sheetMenu.getItem(1).doClick(); return null; });
        assertEquals(1, p.sheetTabs.getSelectedIndex());
        assertEquals("Second", f.sheetName);

        clickRowHeader(p, 1);
        // Row 1 of sheet Second holds the number 7, which reaches the Size field as the text "7".
        assertEquals("7", onEdt(() -> value(f, "Size")));
        onEdt(() -> { f.closeDataItem.doClick(); return null; });
        // Closing the data drops the preview altogether.
        assertNull(f.editorWindow);
    }
}
