/*
 * Tests the form window: a generated PDF form is opened, its fields are listed with type codes and
 * icons, values are edited both in the text editor and directly, and the result is saved and read
 * back. A second test checks that a failed open keeps the current form with its edited values, and
 * that saving into a missing folder returns false.
 */
package app.ui;

import static app.ui.TestSupport.*;
import static org.junit.Assert.*;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** Open a PDF form, edit its values and save it */
public class FormTest {

    @Test
    public void opensEditsAndSavesAForm() throws Exception {
        MainFrame f = mainWindow();
        File dir = tempDir();
        File form = makeForm(new File(dir, "form.pdf"), 1);
        onEdt(() -> { f.openForm(form.getPath()); return null; });

        String[] names = { "Agree", "Choice", "Colour", "Name", "Notes", "Size" };
        // Type codes returned by getTypeCode for each field. Name and Notes are both text fields
        // in the form, yet they get different codes, 4 and 8.
        int[] types = { 2, 3, 6, 4, 8, 5 };
        for (int i = 0; i < names.length; i++) {
            int row = f.getRow(names[i]);
            assertEquals(names[i], types[i], f.getTypeCode(row));
            // The renderer of column 0 is asked for its component for each row, and that component
            // must show an icon.
            JLabel cell = onEdt(() -> (JLabel) f.fieldTable.prepareRenderer(f.fieldTable.getCellRenderer(row, 0), row, 0));
            assertNotNull(names[i], cell.getIcon());
        }
        assertEquals(names.length, f.fieldTable.getRowCount());
        // Per-field extras read from the form: the on-state of the check box, the states of the
        // radio group, and the options of the combo box.
        assertEquals("[Yes]", Arrays.toString(f.checkboxValues.get("Agree")));
        assertEquals("[A, B]", Arrays.toString(f.radioStates.get("Choice")));
        assertEquals("[Red, Blue]", Arrays.toString(f.choiceOptions.get("Colour")));

        // a double click on a value opens the text editor, whose text becomes the value
        int notes = f.getRow("Notes");
        Rectangle r = onEdt(() -> f.fieldTable.getCellRect(notes, f.valueColumn, true));
        // A press with click count 2 on Notes' value cell opens the TextDialog. The loop waits up
        // to 5 s for it to show.
        mouse(f.fieldTable, MouseEvent.MOUSE_PRESSED, r.x + 5, r.y + 5, 2);
        TextDialog text = null;
        for (int i = 0; i < 100 && text == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) if (w instanceof TextDialog && w.isShowing()) text = (TextDialog) w;
        }
        assertTrue(text.titleLabel.getText().contains("Notes"));
        TextDialog editor = text;
        // Closing the editor writes its text, newline included, into the Notes value.
        onEdt(() -> { editor.textArea.setText("line 1\nline 2"); editor.closeButton.doClick(); return null; });
        onEdt(() -> {
            f.setCellValue("Ann", f.getRow("Name"), f.valueColumn);
            f.setCellValue("Yes", f.getRow("Agree"), f.valueColumn);
            f.setCellValue("B", f.getRow("Choice"), f.valueColumn);
            f.setCellValue("M", f.getRow("Size"), f.valueColumn);
            f.setCellValue("Blue", f.getRow("Colour"), f.valueColumn);
            f.destinationField.setText(new File(dir, "out.pdf").getPath());
            f.compressBox.setSelected(true);
            f.showSuccessBox.setSelected(true);
            return null;
        });

        // Item 1 of the first menu must be Save; its label is checked before it is clicked.
        JMenuItem save = f.getJMenuBar().getMenu(0).getItem(1);
        assertEquals(MainFrame.bundle.getString("main.save"), save.getText());
        // Clicked later, so that this thread can close the success message, which names out.pdf.
        SwingUtilities.invokeLater(save::doClick);
        assertTrue(messageOf(closeDialog(10000)).contains("out.pdf"));
        f.compressBox.setSelected(false);

        PdfReader pdf = new PdfReader(new File(dir, "out.pdf").getPath());
        AcroFields fields = pdf.getAcroFields();
        assertEquals("Ann|line 1\nline 2|Yes|B|M|Blue", fields.getField("Name") + "|" + fields.getField("Notes") + "|"
                + fields.getField("Agree") + "|" + fields.getField("Choice") + "|" + fields.getField("Size") + "|"
                + fields.getField("Colour"));
        assertTrue(new String(pdf.getPageContent(1), "ISO-8859-1").contains("(DEMO)"));
        // With compression ticked, the saved file uses a cross-reference stream.
        assertTrue("compressed", pdf.isNewXrefType());
    }

    @Test
    public void badInputLeavesTheFormAndReportsFailure() throws Exception {
        MainFrame f = mainWindow();
        File dir = tempDir();
        // makeForm with argument 2 adds a Page2 field to the six named fields, giving the 7 rows
        // checked below.
        File form = makeForm(new File(dir, "form.pdf"), 2);
        File notPdf = new File(dir, "notes.pdf");
        Files.write(notPdf.toPath(), "plain text".getBytes());
        onEdt(() -> {
            f.openForm(form.getPath());
            f.setCellValue("kept", f.getRow("Page2"), f.valueColumn);
            // Ticking column 3 of Page2 and then calling applyRowStates puts Page2 into
            // checkedNames.
            f.fieldTable.setValueAt(Boolean.TRUE, f.getRow("Page2"), 3);
            f.applyRowStates();
            return null;
        });
        assertEquals("[Page2]", f.checkedNames.toString());

        // A text file with a .pdf name fails to open and shows an error naming its path. The open
        // form, its rows and the edited value all stay as they were.
        SwingUtilities.invokeLater(() -> f.openForm(notPdf.getPath()));
        assertTrue(messageOf(closeDialog(5000)).contains(notPdf.getPath()));
        assertEquals(form.getPath(), onEdt(() -> f.currentPath));
        assertEquals(7, f.fieldTable.getRowCount());
        assertEquals("kept", f.getCellText(f.getRow("Page2"), f.valueColumn));

        f.destinationField.setText(new File(dir, "missing/out.pdf").getPath());
        // Saving into a folder that does not exist returns false.
        assertFalse(onEdt(() -> f.saveDocument(false, null)));
    }
}
