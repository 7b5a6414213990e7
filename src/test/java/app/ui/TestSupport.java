package app.ui;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Shared test helpers: the main window, a generated form, and dialogs that block */
public class TestSupport {

    /** Starts the program as main does (once) and waits for its window */
    public static MainFrame mainWindow() throws Exception {
        // The program is started once per JVM; every test class afterwards shares the same window.
        MainFrame frame = showingMainWindow();
        if (frame == null) {
            MainFrame.main(new String[0]);
            // Waits up to 10 s (100 × 100 ms) and returns null if no window appears by then.
            for (int i = 0; i < 100 && frame == null; i++) {
                Thread.sleep(100);
                frame = showingMainWindow();
            }
        }
        return frame;
    }

    private static MainFrame showingMainWindow() throws Exception {
        // Drains pending events first, so a window whose showing is still queued is found.
        SwingUtilities.invokeAndWait(() -> { });
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame && f.isShowing()) return (MainFrame) f;
        }
        return null;
    }

    public static File tempDir() throws Exception {
        File dir = Files.createTempDirectory("fieldmerge").toFile();
        dir.deleteOnExit();
        return dir;
    }

    /**
     * Writes a form with the given number of pages. Page 1 holds a text field Name, a multiline
     * field Notes, a checkbox Agree (on value Yes), a radio group Choice (A, B), a list Size and a
     * combo Colour; later pages one text field PageN each.
     */
    public static File makeForm(File file, int pages) throws Exception {
        Document doc = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.open();
        doc.add(new Paragraph("Test form"));
        // PDF points with the origin at bottom left. ViewerTest converts these exact corners to
        // screen positions on the 842-point-high A4 page.
        writer.addAnnotation(new TextField(writer, new Rectangle(100, 700, 300, 720), "Name").getTextField());
        TextField notes = new TextField(writer, new Rectangle(100, 600, 300, 680), "Notes");
        notes.setOptions(TextField.MULTILINE);
        writer.addAnnotation(notes.getTextField());
        // The on value is Yes, which the reference templates use to check the box.
        writer.addAnnotation(new RadioCheckField(writer, new Rectangle(100, 560, 115, 575), "Agree", "Yes").getCheckField());
        RadioCheckField radio = new RadioCheckField(writer, new Rectangle(100, 520, 115, 535), "Choice", "A");
        // The first flag stops a button from being switched off; buttons do not toggle in unison.
        // Both kids are named Choice, so the viewer lists it twice.
        PdfFormField group = radio.getRadioGroup(true, false);
        group.addKid(radio.getRadioField());
        radio = new RadioCheckField(writer, new Rectangle(130, 520, 145, 535), "Choice", "B");
        group.addKid(radio.getRadioField());
        writer.addAnnotation(group);
        TextField list = new TextField(writer, new Rectangle(100, 440, 200, 500), "Size");
        list.setChoices(new String[] { "S", "M", "L" });
        writer.addAnnotation(list.getListField());
        TextField combo = new TextField(writer, new Rectangle(100, 400, 200, 420), "Colour");
        combo.setChoices(new String[] { "Red", "Blue" });
        writer.addAnnotation(combo.getComboField());
        // With pages = 1 the loop does not run and only page 1 exists.
        for (int p = 2; p <= pages; p++) {
            doc.newPage();
            doc.add(new Paragraph("Page " + p));
            writer.addAnnotation(new TextField(writer, new Rectangle(100, 700, 300, 720), "Page" + p).getTextField());
        }
        doc.close();
        return file;
    }

    /** Writes a one-page PDF without form fields */
    public static File makePlainPdf(File file) throws Exception {
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.open();
        doc.add(new Paragraph("No fields"));
        doc.close();
        return file;
    }

    /** Runs the call on the event thread, returning its result */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        // One-element arrays carry the result out of the lambda, which can only read effectively
        // final locals.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        // Rethrown on the calling thread, so the test sees the original exception.
        if (error[0] != null) throw error[0];
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** Waits for a modal dialog to show, closes it and returns it (null after the timeout) */
    public static JDialog closeDialog(long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // Only modal dialogs count; the non-modal preview and reference windows are passed
                // over.
                if (w instanceof JDialog && w.isShowing() && ((Dialog) w).isModal()) {
                    JDialog dialog = (JDialog) w;
                    Object pane = dialog.getContentPane().getComponentCount() > 0 ? dialog.getContentPane().getComponent(0) : null;
                    if (pane instanceof JOptionPane) { // kept: the pane is emptied once the dialog has closed
                        dialog.getRootPane().putClientProperty("message", String.valueOf(((JOptionPane) pane).getMessage()));
                    }
                    // closed a moment later, as a user does: a dialog shown off the event thread (a script error
                    // during the export) that is hidden before its modal loop starts blocks that thread for good
                    Thread.sleep(100);
                    // Returns before the dialog is hidden; callers wait on isShowing when that
                    // matters.
                    SwingUtilities.invokeLater(() -> dialog.setVisible(false));
                    return dialog;
                }
            }
            Thread.sleep(50);
        }
        // Callers use null to assert that no dialog appeared.
        return null;
    }

    /** The message of a JOptionPane dialog that closeDialog closed */
    public static String messageOf(JDialog dialog) {
        return (String) dialog.getRootPane().getClientProperty("message");
    }

    /** Posts a left-button mouse event (MouseEvent.MOUSE_PRESSED, ...) at (x, y) to the component; does not wait */
    public static void mouse(java.awt.Component c, int id, int x, int y, int clicks) {
        // The button-down mask is set only on the press; a release has no button held.
        int mask = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        // Posted, not run, so callers flush the queue with onEdt before reading results.
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y,
                clicks, false, MouseEvent.BUTTON1)));
    }

    /** Runs the action (which shows the file chooser), picks the file in the chooser and waits until the command is done */
    public static void choose(Runnable action, File file) throws Exception {
        // Posted because the action blocks in the modal chooser until it is answered below.
        SwingUtilities.invokeLater(action);
        JFileChooser chooser = null;
        // Looks for up to 10 s. If no chooser appears, found is null and the next step throws.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(100);
            chooser = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                        return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                    }
                }
                return null;
            });
        }
        JFileChooser found = chooser;
        onEdt(() -> {
            found.setSelectedFile(file);
            found.approveSelection();
            return null;
        });
        while (found.isShowing()) Thread.sleep(50);
        onEdt(() -> null); // the command goes on with the chosen file
    }

    /** Runs the File menu command and answers its file chooser with the file */
    public static void command(MainFrame m, String key, File file) throws Exception {
        choose(() -> {
            // Menu 0 is the File menu, and items are matched by their localized text.
            for (java.awt.Component c : m.getJMenuBar().getMenu(0).getMenuComponents()) {
                if (c instanceof JMenuItem && MainFrame.bundle.getString(key).equals(((JMenuItem) c).getText())) {
                    ((JMenuItem) c).doClick();
                }
            }
        }, file);
    }
}
