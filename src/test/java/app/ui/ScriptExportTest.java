/*
 * Runs Start in the preview with a JavaScript file. Its checkBefore(n) decides whether row n's
 * document is written and can add text blocks, styled text, a picture, a barcode and a QR code
 * through ScriptBridge. The written PDFs are read back with PdfReader. openFormAndData loads a
 * one-page form and a three-row CSV through the File menu. start names the output after the Name
 * column, presses Start and collects each message up to the success message, then always clears
 * script and reference state and closes the preview. The tests also cover script errors at run and
 * at open time, a table reference that puts several rows in one document, a progress format and a
 * picture scale.
 */
package app.ui;

import static app.ui.TestSupport.closeDialog;
import static app.ui.TestSupport.mainWindow;
import static app.ui.TestSupport.messageOf;
import static app.ui.TestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import org.junit.Test;

public class ScriptExportTest {

    /**
     * checkBefore returns false for row 2, so Ben's document is skipped. For the other rows it
     * adds a text block, red text, the picture whose path String.format puts in '%s', and the two
     * elements the export test looks for.
     */
    static final String SCRIPT = "var SB = Java.type('app.ui.ScriptBridge');\n"
            + "function checkBefore(n) {\n"
            + "  if (n == 2) return false;\n"
            + "  SB.addTextBlock('form.pdf', 1, 'Extra', 'extra ' + n, 300, 300, 150, 30, false, 0, null);\n"
            + "  SB.addTextWithFont('form.pdf', 1, 'Row ' + n, 50, 250, 0, '', 1, 14, 'red');\n"
            + "  SB.addImage('form.pdf', 1, '%s', 50, 100, 1);\n"
            + "  SB.addElement('form.pdf', 1, 1, 0, true, true, false, false, '4006381333931', null, 300, 150,"
            + " 'black', 'black', 0, 0);\n"
            + "  SB.addElement('form.pdf', 1, 16, 0, false, false, false, false, 'hello ' + n, null, 450, 100,"
            + " null, null, 0, 0, 100);\n"
            + "  return true;\n}\n";

    /** Opens form.pdf and a CSV of 3 rows as a user does, returning the preview */
    static PreviewDialog openFormAndData(MainFrame m, File dir) throws Exception {
        // command clicks the File menu item whose text is the bundle entry for the key, then
        // answers its file chooser with the file.
        TestSupport.command(m, "main.open_form", TestSupport.makeForm(new File(dir, "form.pdf"), 1));
        File csv = new File(dir, "data.csv");
        // Header Name,Notes, then three rows; Name later names each output file.
        Files.write(csv.toPath(), "Name,Notes\nAnna,first\nBen,second\nCarl,third\n".getBytes());
        TestSupport.command(m, "main.open_data", csv);
        return m.editorWindow;
    }

    /**
     * Names the output after the Name column (a click on a Name cell), selects rows 0..lastRow, presses
     * Start and returns the dialogs' "title: message" up to the success message; then resets the window.
     */
    static List<String> start(MainFrame m, PreviewDialog p, int lastRow) throws Exception {
        List<String> shown = new ArrayList<String>();
        try {
            onEdt(() -> {
                p.table.changeSelection(0, 0, false, false);
                Rectangle r = p.table.getCellRect(0, 0, true);
                // Selecting cell (0, 0) and sending a release on it names the output after the
                // Name column.
                p.table.dispatchEvent(new MouseEvent(p.table, MouseEvent.MOUSE_RELEASED, 0, 0, r.x + 2, r.y + 2, 1, false));
                // The selection is then widened to rows 0..lastRow, the rows Start writes.
                p.table.setRowSelectionInterval(0, lastRow);
                p.startButton.doClick();
                return null;
            });
            // The list's string form ends with "]", so the loop stops only when the last collected
            // message is the success message. Errors shown first are collected on the way. If no
            // dialog shows within 20 seconds, closeDialog returns null and getTitle throws.
            while (!String.valueOf(shown).endsWith(MainFrame.bundle.getString("DocSaveAllSuccess") + "]")) {
                JDialog dialog = closeDialog(20000);
                shown.add(dialog.getTitle() + ": " + messageOf(dialog));
                while (dialog.isShowing()) Thread.sleep(50);
            }
        } finally {
            // Runs even when the export fails, so the next test starts with no script, table
            // reference or reference text and with the preview closed.
            onEdt(() -> {
                m.scriptPath = null;
                m.hasTableRef = false;
                m.refValues = new Hashtable();
                m.referenceField.setText("");
                p.closeButton.doClick();
                return null;
            });
        }
        return shown;
    }

    static File script(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void startWritesTheKeptRowsWithTheScriptsAdditions() throws Exception {
        MainFrame m = mainWindow();
        File dir = TestSupport.tempDir();
        File picture = new File(dir, "pic.png");
        // A 60 × 40 picture; its width shows up again as /Image60 among the page's XObjects.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
        PreviewDialog p = openFormAndData(m, dir);
        File js = script(dir, "s.js", String.format(SCRIPT, picture.getPath()));
        TestSupport.command(m, "main.script", js);
        assertEquals(js.getPath(), m.scriptPath);
        // nothing selected: nothing written, no message, and Start can be pressed again
        onEdt(() -> {
            p.table.clearSelection();
            p.startButton.doClick();
            return null;
        });
        assertEquals(null, closeDialog(2000));
        assertTrue(p.startButton.isEnabled());
        // The directory still holds only the inputs, so no PDF was written.
        assertEquals(Arrays.asList("data.csv", "form.pdf", "pic.png", "s.js"), Arrays.asList(dir.list()).stream().sorted().toList());
        // the field values are set on the event thread
        AtomicBoolean offEdt = new AtomicBoolean();
        // Records whether any change to the field model arrives off the event thread during the
        // export.
        TableModelListener check = e -> { if (!SwingUtilities.isEventDispatchThread()) offEdt.set(true); };
        m.fieldTable.getModel().addTableModelListener(check);
        // Rows 0 to 2 are exported and the only message is the success message.
        assertEquals(1, start(m, p, 2).size());
        m.fieldTable.getModel().removeTableModelListener(check);
        assertFalse(offEdt.get());
        assertFalse(new File(dir, "Ben.pdf").exists());
        for (int n : new int[] { 1, 3 }) {
            String name = n == 1 ? "Anna" : "Carl";
            PdfReader reader = new PdfReader(new File(dir, name + ".pdf").getPath());
            AcroFields form = reader.getAcroFields();
            assertEquals(name, form.getField("Name"));
            assertEquals("extra " + n, form.getField("Extra"));
            assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Row " + n));
            // the picture, the EAN-13 (a form XObject) and the QR code (an image masked by a copy of itself)
            List<String> objects = new ArrayList<String>();
            PdfDictionary xobjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            for (Object key : xobjects.getKeys()) {
                PdfDictionary x = xobjects.getAsStream((PdfName) key);
                // Each page XObject is summed up as subtype, Width and "m" when it has a Mask
                // entry. A form XObject has no Width key, which gives "/Formnull".
                objects.add(x.get(PdfName.SUBTYPE) + "" + x.get(PdfName.WIDTH) + (x.contains(PdfName.MASK) ? "m" : ""));
            }
            assertTrue(objects.toString(), objects.containsAll(Arrays.asList("/Image60", "/Formnull", "/Image29m")));
        }
    }

    @Test
    public void scriptErrorsShowTheJavaScriptMessage() throws Exception {
        MainFrame m = mainWindow();
        File dir = TestSupport.tempDir();
        // an error inside checkBefore during the export: the message, and the document is not kept
        PreviewDialog p = openFormAndData(m, dir);
        // missing is undefined, so checkBefore throws when the export calls it for the first row.
        TestSupport.command(m, "main.script", script(dir, "fails.js", "function checkBefore(n) { return missing.value; }"));
        List<String> shown = start(m, p, 0);
        // The JavaScript error, then the success message.
        assertEquals(2, shown.size());
        assertTrue(shown.get(0), shown.get(0).matches("JavaScript Error: .*\"missing\" is not defined.*"));
        assertFalse(new File(dir, "Anna.pdf").exists());

        // a syntax error when the script is opened (after an export, too): the message, no script
        TestSupport.command(m, "main.script", script(dir, "bad.js", "function checkBefore(n) {\n  return n +* 2;\n}\n"));
        // The syntax error is reported as soon as the file is chosen, not at the next export.
        JDialog error = closeDialog(5000);
        assertEquals("JavaScript Error", error.getTitle());
        assertTrue(messageOf(error), messageOf(error).contains("Expected an operand but found *"));
        assertEquals(null, m.scriptPath);
    }

    @Test
    public void aTableReferenceWritesOneDocumentPerBatchOfRowsWithoutAScript() throws Exception {
        MainFrame m = mainWindow();
        File dir = TestSupport.tempDir();
        PreviewDialog p = openFormAndData(m, dir);
        // The table reference maps Name and Notes to the Name of the first and second row of a
        // batch.
        TestSupport.choose(() -> p.browseButton.doClick(), script(dir, "ref.txt", "TableRef=true\nName=Name_1\nNotes=Name_2\n"));
        // Polls up to 50 times, 100 ms apart, until the chosen reference has set the table flag.
        for (int i = 0; i < 50 && !m.hasTableRef; i++) Thread.sleep(100);
        assertEquals(1, start(m, p, 0).size());
        AcroFields anna = new PdfReader(new File(dir, "Anna.pdf").getPath()).getAcroFields();
        assertEquals("Anna Ben", anna.getField("Name") + " " + anna.getField("Notes"));
        AcroFields carl = new PdfReader(new File(dir, "Carl.pdf").getPath()).getAcroFields();
        // Although only row 0 is selected, all three rows are written two per document: Anna and
        // Ben go in Anna.pdf, Carl alone in Carl.pdf with Notes empty. No file is named after Ben.
        assertEquals("Carl ", carl.getField("Name") + " " + carl.getField("Notes"));
        assertFalse(new File(dir, "Ben.pdf").exists());
    }

    @Test
    public void aProgressFormatNumbersTheTextBlockAndAScaleEnlargesThePicture() throws Exception {
        MainFrame m = mainWindow();
        File dir = TestSupport.tempDir();
        File picture = new File(dir, "pic.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
        PreviewDialog p = openFormAndData(m, dir);
        // The progress format is set only around the text block, so its empty text becomes "Page 1
        // of 1" for the single exported row. Scale 2 doubles the 60 × 40 picture to 120 × 80.
        TestSupport.command(m, "main.script", script(dir, "s.js", "var SB = Java.type('app.ui.ScriptBridge');\n"
                + "function checkBefore(n) {\n  SB.setProgressFormat('Page %1 of %2');\n"
                + "  SB.addTextBlock('form.pdf', 1, 'Pg', '', 300, 300, 150, 30, false, 0, null);\n"
                + "  SB.setProgressFormat(null);\n"
                + "  SB.addImage('form.pdf', 1, '" + picture.getPath() + "', 50, 100, 2);\n  return true;\n}\n"));
        assertEquals(1, start(m, p, 0).size());
        PdfReader reader = new PdfReader(new File(dir, "Anna.pdf").getPath());
        assertEquals("Page 1 of 1", reader.getAcroFields().getField("Pg"));
        // The picture's matrix is 120 × 80 placed at (50, 100).
        assertTrue(new String(reader.getPageContent(1)).contains("120 0 0 80 50 100 cm"));
    }
}
