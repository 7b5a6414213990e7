/*
 * Drives the reference editor dialog through its Swing components and checks several behaviours.
 * It lists form fields and data columns, builds templates from typed column names and popup items,
 * takes column names dropped with the mouse, searches with wrap-around, refuses a wrong reference
 * file and a demo save, and asks before closing a modified reference. Each test first calls open,
 * which lets ReferenceTest.open write and load the form, data and reference, then opens the editor
 * and keeps it in dialog. Modal messages are answered from the test thread by answer while the
 * event thread waits in the modal loop. close resets the editor and the main window's reference
 * state after every test.
 */
package app.ui;

import static app.ui.TestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.ResourceBundle;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Test;

public class ReferenceDialogTest {

    /**
     * The editor found by open; it stays null if no showing ReferenceDialog was found, and close
     * then skips its cleanup.
     */
    ReferenceDialog dialog;

    /** Opens form, data and reference (if any) and then the reference editor from the main window */
    void open(String reference) throws Exception {
        MainFrame m = ReferenceTest.open(reference);
        dialog = onEdt(() -> {
            m.openReferenceDialog();
            // The editor is picked from the showing windows by its type. If none is showing, null
            // is returned and the later calls on dialog fail.
            for (Window w : Window.getWindows()) if (w instanceof ReferenceDialog && w.isShowing()) return (ReferenceDialog) w;
            return null;
        });
    }

    /** Answers the modal message and returns its text */
    static String answer(int option) throws Exception {
        JDialog d = null;
        // Polls up to 100 times, 50 ms apart (about five seconds), for a showing modal JDialog.
        // The lookup runs on the event thread, which keeps handling events inside the modal loop.
        // If nothing appears, d stays null and the cast below throws.
        for (int i = 0; i < 100 && d == null; i++, Thread.sleep(50)) d = onEdt(() -> {
            for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof JDialog && ((JDialog) w).isModal()) return (JDialog) w;
            return null;
        });
        // The message dialog is taken to be one built by JOptionPane, whose pane is the first
        // child of the content pane.
        JOptionPane pane = (JOptionPane) d.getContentPane().getComponent(0);
        // Setting the pane's value closes a JOptionPane dialog. It is posted so the test thread
        // does not wait on the blocked event thread.
        SwingUtilities.invokeLater(() -> pane.setValue(option));
        while (d.isShowing()) Thread.sleep(50);
        // An empty call on the event thread waits until the events queued by the close have run.
        // The code that asked the question has then gone on with the answer.
        onEdt(() -> null);
        return String.valueOf(pane.getMessage());
    }

    /** Appends to a template: a column name as typed, a template with the popup item of that text */
    void edit(int row, String... parts) throws Exception {
        // Each part gets its own event-thread call. The row's value cell is selected in table2,
        // any popup item whose text equals the part is clicked, and a part that is not a template
        // is appended to the cell text. Example: edit(1, "First", "[[+]]", "Last") appends First,
        // clicks the [[+]] item, then appends Last.
        for (String part : parts) onEdt(() -> {
            dialog.table2.changeSelection(row, dialog.colValue, false, false);
            for (Component c : dialog.popupMenu.getComponents()) {
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(part)) ((JMenuItem) c).doClick();
            }
            if (!part.startsWith("[[")) dialog.setCellValue(dialog.getCellText(row, dialog.colValue) + part, row, dialog.colValue);
            return null;
        });
    }

    /**
     * Joins the text of every row of table in column col, each followed by "|", so an empty cell
     * shows as "||".
     */
    String column(int col) throws Exception {
        return onEdt(() -> {
            String cells = "";
            for (int r = 0; r < dialog.table.getRowCount(); r++) cells += dialog.getCellText(r, col) + "|";
            return cells;
        });
    }

    @After
    public void close() throws Exception {
        MainFrame m = TestSupport.mainWindow();
        // modified is cleared before close so that close does not stop on the save question that
        // the last test answers.
        if (dialog != null) onEdt(() -> {
            dialog.helpDialog.dispose();
            dialog.modified = false;
            dialog.close();
            m.referenceField.setText("");
            m.dataPath = null;
            // The assignment is returned only because onEdt takes a Callable, which must yield a
            // value.
            return m.refValues = new Hashtable();
        });
    }

    @Test
    public void editorListsFieldsAndColumnsLoadsTheReferenceAndTestFillsTheFields() throws Exception {
        open("Name=First[[+ +]]Last\nSize=[[F:{Price}*{Qty}{p:#,##0.00}]]\n");
        // Column 2 holds the six field names and an empty seventh row, column 4 the CSV column
        // names, and column 5 the first data row. Column 3 holds the loaded templates, on the Name
        // row (3) and the Size row (5).
        assertEquals("Agree|Choice|Colour|Name|Notes|Size||First|Last|Title|City|Price|Qty|Member|Ann|Lee||Rome|1234,5|2|y|"
                + "|||First[[+ +]]Last||[[F:{Price}*{Qty}{p:#,##0.00}]]||", column(2) + column(4) + column(5) + column(3));
        edit(4, "Title", "[[?+, +]]", "First", "[[+CR+]]", "City");
        // Row 2 is Colour: City, then ", ", then Title only if non-empty, then Last. Ann's Title
        // is empty, so the result is "Rome, Lee".
        edit(2, "City", "[[+, +]]", "Title", "[[?+ +]]", "Last");
        edit(1, "First", "[[+]]", "Last");
        edit(0, "Member", "[[{On=y}]]"); // a checkbox: its on value
        // The popup item reads On, but the cell gets the checkbox's own on value, Yes, which
        // makeForm gives Agree.
        assertEquals("Member[[{Yes=y}]]", dialog.getCellText(0, dialog.colValue));
        // Test fills the main window's fields from the first data row. Size is 1234,5 × 2 = 2469,
        // printed with #,##0.00 as 2,469.00. Notes drops the "?" part with its ", " because Title
        // is empty, leaving "Ann\rRome".
        onEdt(() -> { dialog.testButton.doClick(); return null; });
        assertEquals("Yes|AnnLee|Rome, Lee|Ann Lee|Ann\rRome|2,469.00|", ReferenceTest.values());
        edit(6, "[[+]]"); // a row below the fields: the template goes in as it is
        assertEquals("[[+]]", dialog.getCellText(6, dialog.colValue));
    }

    @Test
    public void droppingAColumnNameSetsOrAppendsToATemplateAndMarksTheColumn() throws Exception {
        open("");
        // The Name row starts as First[[+ +]], so a dropped name can be shown to append rather
        // than replace.
        edit(3, "First", "[[+ +]]");
        Robot robot = new Robot();
        // Each triple is the row of a column name in colMapped, then the target row and column.
        // Title (row 2) onto row 2's template sets it. Last (row 1) onto row 3 appends it, giving
        // First[[+ +]]Last. City (row 3) onto column 2 changes no template.
        for (int[] d : new int[][] { { 2, 2, 3 }, { 1, 3, 3 }, { 3, 0, 2 } }) { // a column name's row onto row, column
            Point[] at = onEdt(() -> {
                dialog.toFront();
                dialog.table.changeSelection(d[0], dialog.colMapped, false, false);
                Point p = dialog.table.getLocationOnScreen();
                Rectangle a = dialog.table.getCellRect(d[0], dialog.colMapped, true), b = dialog.table.getCellRect(d[1], d[2], true);
                // Both points lie 9 pixels inside the cells' top-left corners, turned into screen
                // coordinates by adding the table's screen location.
                return new Point[] { new Point(p.x + a.x + 9, p.y + a.y + 9), new Point(p.x + b.x + 9, p.y + b.y + 9) };
            });
            robot.mouseMove(at[0].x, at[0].y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            // The pointer travels in 20 steps 30 ms apart instead of one jump, so the table
            // receives a series of drag movements as from a hand.
            for (int i = 1; i <= 20; i++, robot.delay(30)) {
                robot.mouseMove(at[0].x + (at[1].x - at[0].x) * i / 20, at[0].y + (at[1].y - at[0].y) * i / 20);
            }
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.waitForIdle();
            // Waiting for idle and a further 300 ms lets one drop finish before the next drag
            // begins.
            robot.delay(300);
        }
        // Polls up to 50 times, 100 ms apart, because a drop can complete after the robot has
        // released the button.
        for (int i = 0; i < 50 && !"||Title|First[[+ +]]Last||||".equals(column(3)); i++) Thread.sleep(100);
        assertEquals("||Title|First[[+ +]]Last||||", column(3));
        // Only rows 1 and 2 (Last and Title), whose drops reached a template, render red. Row 3
        // (City), dropped onto column 2, does not, and neither does row 0.
        assertEquals("12", onEdt(() -> { // the dropped names turn red
            String rows = "";
            for (int r = 0; r < 4; r++) {
                Component c = dialog.table.prepareRenderer(dialog.table.getCellRenderer(r, dialog.colMapped), r, dialog.colMapped);
                rows += Color.red.equals(c.getForeground()) ? r : "";
            }
            return rows;
        }));
    }

    String find(String text) throws Exception {
        SwingUtilities.invokeLater(() -> { dialog.searchField.setText(text); dialog.findButton.doClick(); });
        Thread.sleep(100);
        return selected();
    }

    String selected() throws Exception {
        return onEdt(() -> dialog.table.getSelectedRow() + "," + dialog.table.getSelectedColumn());
    }

    @Test
    public void findWrapsUnknownFilesAndDemoSavesAreRefusedAndClosingAsks() throws Exception {
        ResourceBundle text = ReferenceDialog.messages;
        open("Name=First\n");
        // "lee" matches Lee in row 1, column 5, the first data row's value.
        assertEquals("1,5", find("lee"));
        find("lee"); // nothing after it: the question, and yes searches from the top again
        assertEquals(text.getString("notfound_end_text"), answer(JOptionPane.YES_OPTION));
        // After the yes, searching from the top finds the same cell again.
        assertEquals("1,5", selected());
        find("zzz");
        assertEquals(text.getString("notfound_text"), answer(0));

        File other = new File(TestSupport.tempDir(), "other.txt");
        Files.write(other.toPath(), "Street=First\n".getBytes());
        SwingUtilities.invokeLater(() -> dialog.loadFile(other));
        // The other reference names Street, which is no field of the form, so the file is refused.
        // The Name row keeps the First loaded by open.
        assertEquals(text.getString("wrong_ref_file"), answer(0));
        assertEquals("First", dialog.getCellText(3, dialog.colValue));

        SwingUtilities.invokeLater(() -> dialog.saveAsButton.doClick());
        // The button is clicked through invokeLater because the warning blocks the event thread
        // until answer closes it.
        assertEquals(text.getString("demo_warning"), answer(0));

        onEdt(() -> { dialog.helpItem.doClick(); return null; });
        assertTrue(dialog.helpDialog.isShowing());
        // The two help labels must carry different texts once the help is shown.
        assertFalse(dialog.helpDialog.helpLabel13.getText().equals(dialog.helpDialog.helpLabel12.getText()));

        // The edit marks the reference modified, so closing now asks whether to save.
        edit(3, "[[+ +]]");
        // Cancel leaves the editor open, which the next round checks. No closes it without saving,
        // which the final assertion checks.
        for (int option : new int[] { JOptionPane.CANCEL_OPTION, JOptionPane.NO_OPTION }) {
            assertTrue(dialog.isShowing());
            SwingUtilities.invokeLater(() -> dialog.closeButton.doClick());
            assertEquals(text.getString("save_ref_message"), answer(option));
        }
        assertFalse(dialog.isShowing());
    }
}
