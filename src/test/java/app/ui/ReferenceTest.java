/*
 * Checks that a reference file, whose lines map form fields to templates over CSV columns, fills
 * the main window's fields when a preview row is clicked. It also checks that Start writes one PDF
 * per selected row, named after the clicked column. open writes the form, the semicolon-separated
 * data and the reference into a new temporary directory, then loads them on the event thread.
 * click opens the preview on first use and posts a press and a release on one cell. values reads
 * back the field column. closeData disposes the preview and clears the data path and reference
 * after each test; ReferenceDialogTest reuses open and values.
 */
package app.ui;

import static app.ui.TestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Hashtable;
import javax.swing.JDialog;
import org.junit.After;
import org.junit.Test;

public class ReferenceTest {

    /**
     * The data is semicolon-separated and Price uses a decimal comma (1234,5). Ann's Title is
     * empty so "?" parts can drop out, and Member y/n drives the checkbox.
     */
    static final String CSV = "First;Last;Title;City;Price;Qty;Member\nAnn;Lee;;Rome;1234,5;2;y\nBob;Ray;Dr;Oslo;3;4;n\n";

    /** Writes form.pdf, data.csv and ref.txt, opens the form, chooses the data and sets the reference (if any) */
    static MainFrame open(String reference) throws Exception {
        MainFrame m = TestSupport.mainWindow();
        File dir = TestSupport.tempDir(), csv = new File(dir, "data.csv"), ref = new File(dir, "ref.txt");
        File form = TestSupport.makeForm(new File(dir, "form.pdf"), 1);
        Files.write(csv.toPath(), CSV.getBytes());
        Files.write(ref.toPath(), reference.getBytes());
        onEdt(() -> {
            m.openForm(form.getPath());
            m.dataPath = csv.getPath();
            // The reference file is always written but only set on the window when it has content.
            // An empty one leaves the editor with no templates.
            if (reference.length() > 0) m.setFilePath(ref.getPath());
            return null;
        });
        return m;
    }

    /** Opens the data in the preview and clicks a cell: its row fills the fields, its column names the output */
    static void click(MainFrame m, int row, int col) throws Exception {
        // The preview is opened only if none is open; closeData sets editorWindow back to null so
        // each test opens it afresh.
        if (m.editorWindow == null) onEdt(() -> { m.loadData(false); return null; });
        PreviewDialog p = m.editorWindow;
        Rectangle r = onEdt(() -> p.table.getCellRect(row, col, true));
        TestSupport.mouse(p.table, MouseEvent.MOUSE_PRESSED, r.x + 2, r.y + 2, 1);
        // Press and release are posted 2 pixels inside the cell. The empty event-thread call below
        // waits until both have been handled.
        TestSupport.mouse(p.table, MouseEvent.MOUSE_RELEASED, r.x + 2, r.y + 2, 1);
        onEdt(() -> null);
    }

    /** The field values: Agree|Choice|Colour|Name|Notes|Size| */
    static String values() throws Exception {
        MainFrame m = TestSupport.mainWindow();
        return onEdt(() -> {
            String values = "";
            for (int r = 0; r < m.fieldTable.getRowCount(); r++) values += m.getCellText(r, m.valueColumn) + "|";
            return values;
        });
    }

    @After
    public void closeData() throws Exception {
        MainFrame m = TestSupport.mainWindow();
        onEdt(() -> {
            if (m.editorWindow != null) m.editorWindow.dispose();
            m.editorWindow = null;
            m.dataPath = null;
            m.referenceField.setText("");
            // The assignment is returned only because onEdt takes a Callable, which must yield a
            // value.
            return m.refValues = new Hashtable();
        });
    }

    @Test
    public void choosingARowFillsTheFieldsThroughTheTemplatesAndStartNamesTheFiles() throws Exception {
        MainFrame m = open("# every template form\nName=First[[+ +]]Last\n"
                + "Notes=Title[[?+, +]]First[[+CR+]]City\nSize=[[F:{Price}*{Qty}{p:#,##0.00}]]\n"
                + "Colour=[[{DATE.F:yyyy}]]\nAgree=Member[[{Yes=y}]]\nChoice=[[C:{City} ({First})]]\n");
        // The year is read at run time because DATE.F:yyyy prints the current date.
        String year = "" + Calendar.getInstance().get(Calendar.YEAR);
        click(m, 0, 1);
        // Row 0 with column 1 (Last) clicked: Member y gives Yes, 1234,5 × 2 prints as 2,469.00,
        // and the empty Title removes ", " from Notes.
        assertEquals("Yes|Rome (Ann)|" + year + "|Ann Lee|Ann\rRome|2,469.00|", values());
        click(m, 1, 1);
        // For Bob, Member n leaves the checkbox Off, Title Dr keeps the separator ("Dr, Bob"), and
        // 3 × 4 prints as 12.00.
        assertEquals("Off|Oslo (Bob)|" + year + "|Bob Ray|Dr, Bob\rOslo|12.00|", values());
        File dir = new File(m.dataPath).getParentFile();
        // Clicking column 1 made Last the name part of the output file.
        assertEquals(new File(dir, "[Last].pdf").getPath(), m.destinationBase);
        // the Output field does not reach destinationBase, so the date part is set here
        m.destinationBase = new File(dir, "out/[Last]_[{DATE.F:yyyy}].pdf").getPath();
        PreviewDialog p = m.editorWindow;
        onEdt(() -> { p.table.setRowSelectionInterval(0, 1); p.startButton.doClick(); return null; });
        // Waits up to 20 seconds for the success message of writing both rows.
        assertEquals(MainFrame.bundle.getString("DocSaveAllSuccess"), TestSupport.messageOf(TestSupport.closeDialog(20000)));
        // [Last] becomes Ray and the date part the current year, inside the out directory.
        PdfReader ray = new PdfReader(new File(dir, "out/Ray_" + year + ".pdf").getPath());
        assertEquals("Dr, Bob\rOslo", ray.getAcroFields().getField("Notes"));
        assertTrue(new File(dir, "out/Lee_" + year + ".pdf").exists());
    }

    @Test
    public void aValueEndingWithAnEqualsSignIsKept() throws Exception {
        // Only the first "=" splits a line, so a trailing "=" stays in the value and "Size=" maps
        // to an empty string.
        MainFrame m = open("Notes=1+1=\nSize=\n");
        assertEquals("1+1=", m.refValues.get("Notes"));
        assertEquals("", m.refValues.get("Size"));
        click(m, 0, 0); // the preview reads the reference too
        assertEquals("1+1=", m.editorWindow.settings.get("Notes"));
    }

    @Test
    public void anOptionWithoutAnExportValueShowsTheWrongReferenceMessage() throws Exception {
        // The option template lacks an export value before its "=", so the preview reports the
        // reference wrong and names the field Agree.
        click(open("Name=First\nAgree=Member[[{y}]]\n"), 0, 0);
        JDialog error = TestSupport.closeDialog(5000);
        assertEquals(PreviewDialog.bundle.getString("wrong_ref") + "Agree", TestSupport.messageOf(error));
        while (error.isShowing()) Thread.sleep(50);
        onEdt(() -> null);
        // Agree shows "error" while Name still gets Ann. The other fields show what they hold
        // without a template.
        assertEquals("error|Off|Red|Ann||S|", values());
    }
}
