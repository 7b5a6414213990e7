package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class MainFrame2Test {

    /** Starts the program as main does and waits for its window */
    static MainFrame2 startMainWindow() throws Exception {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame2 && f.isShowing()) return (MainFrame2) f;
        }
        MainFrame2.main(new String[0]);
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            for (Frame f : Frame.getFrames()) {
                if (f instanceof MainFrame2 && f.isShowing()) return (MainFrame2) f;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void mainShowsTheWindowInDemoMode() throws Exception {
        MainFrame2 frame = startMainWindow();
        assertNotNull(frame);
        assertTrue(frame.demoMode);
        assertTrue(frame.getTitle().endsWith(MainFrame2.bundle.getString("main.demo")));
        assertNotNull(MainFrame2.headerFont);
    }
}
