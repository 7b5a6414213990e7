/*
 * Drives the Swing UI on the event thread through TestSupport.onEdt. Before each test, a two-page
 * form and a one-row CSV are loaded into the main window, the reference editor is opened, and its
 * View button is clicked to build the viewer. After each test, the viewer is closed, the editor
 * disposed and the data closed. The tests cover page navigation and painting, mouse selection of
 * field frames, applying a data column to the editor's template, and a form without fields.
 */
package app.ui;

import static app.ui.TestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ViewerTest {

    /**
     * Set in openViewer and used by close(); aFormWithoutFieldsShowsItsFirstPage replaces viewer,
     * so close() acts on the viewer that test opened.
     */
    private MainFrame main;
    private ReferenceDialog ref;
    private ViewerFrame viewer;

    /** Form of two pages and a data file, the reference editor, then its View button */
    @Before
    public void openViewer() throws Exception {
        main = TestSupport.mainWindow();
        File dir = TestSupport.tempDir();
        File form = TestSupport.makeForm(new File(dir, "form.pdf"), 2);
        File data = new File(dir, "data.csv");
        try (PrintWriter out = new PrintWriter(data)) {
            out.println("First;Last");
            out.println("Ann;Lee");
        }
        // The editor is found among the showing windows; if none is a showing ReferenceDialog,
        // shown stays null and doClick throws a NullPointerException.
        ref = onEdt(() -> {
            main.openForm(form.getPath());
            main.dataPath = data.getPath();
            main.loadData(false);
            main.openReferenceDialog();
            ReferenceDialog shown = null;
            for (Window w : Window.getWindows()) {
                if (w instanceof ReferenceDialog && w.isShowing()) shown = (ReferenceDialog) w;
            }
            shown.viewButton.doClick();
            return shown;
        });
        // Read after onEdt returns, once the View click has set viewerFrame.
        viewer = ref.viewerFrame;
    }

    @After
    public void close() throws Exception {
        onEdt(() -> {
            viewer.closeButton.doClick();
            ref.dispose();
            main.closeDataItem.doClick();
            return null;
        });
    }

    /**
     * Sorting makes the comparison independent of region order; duplicates are kept, so two Choice
     * regions give two entries.
     */
    private static List<String> names(List<CanvasItem> regions) {
        List<String> names = new ArrayList<>();
        for (CanvasItem r : regions) names.add(r.name);
        names.sort(null);
        return names;
    }

    /**
     * The panel must already have a nonzero size, because BufferedImage rejects a width or height
     * of 0.
     */
    private static BufferedImage paint(PdfPagePanel page) {
        BufferedImage image = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
        page.paint(image.getGraphics());
        return image;
    }

    @Test
    public void viewerShowsEachPageWithItsFieldFrames() throws Exception {
        onEdt(() -> {
            assertEquals(2, viewer.getPageCount());
            PdfPagePanel one = viewer.getPage(0), two = viewer.getPage(1);
            assertEquals(one, viewer.currentPage);
            assertEquals("Page 1 of 2", viewer.statusLabel.getText());
            assertEquals(List.of("Agree", "Choice", "Choice", "Colour", "Name", "Notes", "Size"), names(one.regions));
            // PDF (100,700)-(300,720) on an A4 page of 842 points: 122 from the top
            Rectangle name = new Rectangle(100, 122, 200, 20);
            // Name is the only field whose position is checked on page one; the next lines check
            // page two's single field at the same place.
            assertEquals(name, one.regions.stream().filter(r -> r.name.equals("Name")).findFirst().get().bounds);
            assertEquals(List.of("Page2"), names(two.regions));
            assertEquals(name, two.regions.get(0).bounds);
            BufferedImage image = paint(one);
            // Point (100,130) lies on the left edge of the Name frame (x 100, y 122 to 142), so an
            // unselected frame is drawn in black.
            assertEquals(Color.BLACK.getRGB(), image.getRGB(100, 130));
            boolean text = false; // "Test form" drawn from the PDF at the top left
            // Any non-white pixel in the area from (36,36) to (89,69) counts as drawn text.
            for (int x = 36; x < 90 && !text; x++) {
                for (int y = 36; y < 70 && !text; y++) text = image.getRGB(x, y) != Color.WHITE.getRGB();
            }
            assertTrue(text);

            viewer.nextButton.doClick();
            assertEquals(two, viewer.currentPage);
            assertEquals(two.getParent(), viewer.pageContainer);
            // A z-order of -1 means page one is no longer a child, so only the current page sits
            // in the container.
            assertEquals(-1, viewer.pageContainer.getComponentZOrder(one));
            assertEquals("Page 2 of 2", viewer.statusLabel.getText());
            assertEquals("2", viewer.pageField.getText());
            assertFalse(viewer.nextButton.isEnabled());
            viewer.previousButton.doClick();
            assertEquals("Page 1 of 2", viewer.statusLabel.getText());

            // the page field: Enter goes to the page; a wrong number puts the shown page back
            assertTrue(viewer.pageField.isEnabled());
            // Starting on page 1, "2" moves to page 2. Then "7" (above the page count), "x" (not a
            // number) and "0" (below 1) each leave page 2 shown and put "2" back in the field.
            for (String typed : new String[] { "2", "7", "x", "0" }) {
                viewer.pageField.setText(typed);
                viewer.pageField.dispatchEvent(new KeyEvent(viewer.pageField, KeyEvent.KEY_PRESSED,
                        0, 0, KeyEvent.VK_ENTER, '\n'));
                assertEquals(two, viewer.currentPage);
                assertEquals("2", viewer.pageField.getText());
            }
            return null;
        });
    }

    private void press(java.awt.Component c, int x, int y, int modifiers) {
        // Sends one BUTTON1 press with click count 1; modifiers carries masks such as
        // CTRL_DOWN_MASK.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private String template(String field) {
        // Value cell of the row whose key cell holds the field name.
        return ref.getCellText(ref.findRow(field, ref.colKey), ref.colValue);
    }

    @Test
    public void clickedFramesTurnRedAndApplyWritesTheColumn() throws Exception {
        onEdt(() -> {
            PdfPagePanel page = viewer.currentPage;
            // (150,130) is inside Name's frame (100 to 300, 122 to 142); the Ctrl press on the
            // next line adds Notes without dropping Name.
            press(page, 150, 130, 0);                                // Name
            press(page, 150, 200, InputEvent.CTRL_DOWN_MASK);        // Notes
            assertEquals(List.of("Name", "Notes"), names(page.selectedRegions));
            // The value field shows the field pressed last.
            assertEquals("Notes", viewer.fieldValueField.getText());
            assertEquals(Color.RED.getRGB(), paint(page).getRGB(100, 130));
            press(page, 20, 20, 0);                                  // beside every field
            assertTrue(page.selectedRegions.isEmpty());

            // a field name pressed in the reference editor selects its frame
            Rectangle cell = ref.table.getCellRect(ref.findRow("Notes", ref.colKey), ref.colKey, true);
            press(ref.table, cell.x + 5, cell.y + 5, 0);
            assertEquals(List.of("Notes"), names(page.selectedRegions));

            // A row index in the editor table, found by its mapped-column cell; selecting that
            // cell picks the column that Apply writes.
            int column = ref.findRow("Last", ref.colMapped);
            ref.table.changeSelection(column, ref.colMapped, false, false);
            viewer.applyButton.doClick();
            // With one frame selected, the template gets the plain column name.
            assertEquals("Last", template("Notes"));

            page.clearSelection();
            page.selectByLabel("Name");
            // A Shift press adds the Choice button to Name. With two fields selected, Apply
            // numbers the column name: Name gets Last_1 and Choice gets Last_2.
            press(page, 107, 312, InputEvent.SHIFT_DOWN_MASK);     // the first Choice button
            ref.table.changeSelection(column, ref.colMapped, false, false);
            viewer.applyButton.doClick();
            assertEquals("Last_1", template("Name"));
            assertEquals("Last_2", template("Choice"));
            assertTrue(ref.tableRef);
            return null;
        });
    }

    @Test
    public void aFormWithoutFieldsShowsItsFirstPage() throws Exception {
        // The plain PDF is written before entering the event thread.
        File plain = TestSupport.makePlainPdf(new File(TestSupport.tempDir(), "plain.pdf"));
        onEdt(() -> {
            // The old viewer is disposed, and the field then takes the new one, so close() clicks
            // the new viewer's close button.
            viewer.dispose();
            main.openForm(plain.getPath());
            ref.viewButton.doClick();
            viewer = ref.viewerFrame;
            assertEquals(viewer.pageContainer, viewer.getPage(0).getParent());
            assertEquals(viewer.getPage(0), viewer.currentPage);
            assertEquals("Page 1 of 1", viewer.statusLabel.getText());
            return null;
        });
    }
}
