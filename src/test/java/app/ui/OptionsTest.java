/*
 * Tests the Options menu, which is menu index 1: the font dialog, the hint bubble shown on the
 * glass pane, and the proxy dialog. all and find locate components by type and by visible text, so
 * the tests can reach dialog controls without field access. Each test puts the shared frame back
 * in its finally block: the sans font is reset to SansSerif, the hint is switched off, and the
 * proxy system properties are cleared.
 */
package app.ui;

import static app.ui.TestSupport.mainWindow;
import static app.ui.TestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.licensing.ProxySettingsDialog;
import app.pdf.form.StyledToolTipUI;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** The Options menu: fonts, tooltips, hint bubble, proxy */
public class OptionsTest {

    /**
     * Walks the tree depth first and adds every match, nested ones included, to `found`, which is
     * also returned.
     */
    static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) found.add(type.cast(k));
            if (k instanceof Container) all((Container) k, type, found);
        }
        return found;
    }

    /**
     * `type` must be JLabel or an AbstractButton type, because any other component is cast to
     * AbstractButton. If no text matches, it throws.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (T k : all(c, type, new ArrayList<>())) {
            if (text.equals(k instanceof JLabel ? ((JLabel) k).getText() : ((AbstractButton) k).getText())) return k;
        }
        throw new IllegalStateException("no " + text);
    }

    /** Chooses Options > Fonts... and waits for the (modal) dialog */
    static FontDialog openFontDialog(MainFrame f) throws Exception {
        AbstractButton item = find(f.getJMenuBar().getMenu(1).getPopupMenu(), AbstractButton.class,
                MainFrame.bundle.getString("main.fonts"));
        // The dialog is modal, so it is opened later and the loop looks for it among the showing
        // windows for up to 5 s.
        SwingUtilities.invokeLater(item::doClick);
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) if (w instanceof FontDialog && w.isShowing()) return (FontDialog) w;
            Thread.sleep(50);
        }
        throw new AssertionError("no font dialog");
    }

    @Test
    public void fontDialogOkSetsTheFontsOfLaterDialogsAndTooltips() throws Exception {
        MainFrame f = mainWindow();
        FontDialog d = openFontDialog(f);
        // Before any choice, the sans sample uses SansSerif.
        assertEquals("SansSerif", d.sansField.getFont().getFamily());
        onEdt(() -> {
            d.fontCombo.setSelectedItem("Serif"); // as Alt+click on the sans sample and a choice do
            d.okButton.doClick();
            return null;
        });
        try {
            // OK changes only the sans font; the mono font stays Monospaced.
            assertEquals("Serif", f.sansFontName);
            assertEquals("Monospaced", f.monoFontName);
            // New tooltips use StyledToolTipUI with the chosen font.
            JToolTip tip = onEdt(() -> f.statusLabel.createToolTip());
            assertTrue(tip.getUI() instanceof StyledToolTipUI);
            assertEquals("Serif", tip.getFont().getFamily());
            FontDialog again = openFontDialog(f);
            // Reopening the dialog shows the saved choice, and Cancel then drops the Monospaced
            // choice.
            assertEquals("Serif", again.sansLabel.getFont().getFamily());
            assertEquals("Serif", again.sansField.getFont().getFamily());
            onEdt(() -> {
                again.fontCombo.setSelectedItem("Monospaced");
                again.cancelButton.doClick();
                return null;
            });
            assertEquals("Serif", f.sansFontName);
        } finally {
            // Restores the default sans font, so that later tests see SansSerif again.
            onEdt(() -> {
                f.sansFontName = "SansSerif";
                f.initFonts();
                return null;
            });
        }
    }

    @Test
    public void hintBubblePointsAtTheFormLabelAndPassesTheMouseOn() throws Exception {
        MainFrame f = mainWindow();
        Container glass = (Container) f.getGlassPane();
        List<Object> seen = new ArrayList<>();
        try {
            onEdt(() -> {
                f.hintItem.doClick();
                JLabel label = find(f.getContentPane(), JLabel.class, MainFrame.bundle.getString("main.form"));
                // The bottom centre of the Form label, converted to glass pane coordinates. The
                // bubble, which is the glass pane's first component, must sit 20 px to the left of
                // it: an anchor at (120, 40) gives the location (100, 40).
                Point anchor = SwingUtilities.convertPoint(label, label.getWidth() / 2, label.getHeight(), glass);
                seen.add(glass.isVisible());
                seen.add(new Point(anchor.x - 20, anchor.y).equals(glass.getComponent(0).getLocation()));
                f.statusLabel.addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e) { seen.add(e.getID()); }
                    public void mousePressed(MouseEvent e) { seen.add(e.getID()); }
                });
                Point s = SwingUtilities.convertPoint(f.statusLabel, 5, 5, glass);
                // Events sent to the glass pane must reach what lies below it. A move over the
                // status label arrives there as MOUSE_ENTERED, and a press arrives as
                // MOUSE_PRESSED.
                glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_MOVED, 0, 0, s.x, s.y, 0, false));
                glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_PRESSED, 0, 0, s.x, s.y, 1, false));
                Point m = SwingUtilities.convertPoint(f.getJMenuBar().getMenu(1), 5, 5, glass);
                // A left press over the Options menu must open its popup even while the bubble is
                // shown.
                glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                        m.x, m.y, 1, false, MouseEvent.BUTTON1));
                seen.add(f.getJMenuBar().getMenu(1).isPopupMenuVisible());
                return null;
            });
            // shown, below the label pointing at it; the status label entered and pressed, the menu opened
            assertEquals(List.of(true, true, MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, true), seen);
        } finally {
            onEdt(() -> {
                // The open menu is closed and the hint switched off, so the glass pane is hidden
                // afterwards.
                MenuSelectionManager.defaultManager().clearSelectedPath();
                if (f.hintItem.isSelected()) f.hintItem.doClick();
                return null;
            });
        }
        assertFalse(glass.isVisible());
    }

    /** Ticks the proxy item (unticking it first if needed), returns the dialog it opens */
    static ProxySettingsDialog proxyDialog(MainFrame f) {
        // Unticking first makes the next click tick the item, which is what opens the dialog.
        if (f.proxyItem.isSelected()) f.proxyItem.doClick();
        f.proxyItem.doClick();
        // Checked right after the click, so the dialog must already be showing when doClick
        // returns.
        for (Window w : Window.getWindows()) if (w instanceof ProxySettingsDialog && w.isShowing()) return (ProxySettingsDialog) w;
        throw new IllegalStateException("no proxy dialog");
    }

    @Test
    public void proxyDialogSetsAndClearsTheProxy() throws Exception {
        MainFrame f = mainWindow();
        try {
            // The first pass sets a host. The second pass sends an empty host, which must untick
            // the item while still writing both properties.
            for (String host : new String[] { "proxy.example", "" }) {
                ProxySettingsDialog d = onEdt(() -> {
                    ProxySettingsDialog dialog = proxyDialog(f);
                    List<JTextField> fields = all(dialog.getContentPane(), JTextField.class, new ArrayList<>());
                    // The first text field is the host and the second is the port.
                    fields.get(0).setText(host);
                    fields.get(1).setText("8080");
                    find(dialog.getContentPane(), AbstractButton.class, "OK").doClick();
                    return dialog;
                });
                assertFalse(d.isShowing());
                assertEquals(host, System.getProperty("http.proxyHost"));
                assertEquals("8080", System.getProperty("http.proxyPort"));
                assertEquals(host.length() > 0, f.proxyItem.isSelected()); // an empty host unticks
            }
            onEdt(() -> {
                // Cancel leaves both properties empty and the item unticked.
                find(proxyDialog(f).getContentPane(), AbstractButton.class, "Cancel").doClick();
                return null;
            });
            assertEquals("", System.getProperty("http.proxyHost"));
            assertEquals("", System.getProperty("http.proxyPort"));
            assertFalse(f.proxyItem.isSelected());
        } finally {
            // The properties are global to the JVM and are cleared so that no later test sees
            // them.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
