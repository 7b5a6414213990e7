/*
 * Checks that the main window starts in demo mode, with the demo suffix in its title and a label
 * font set.
 */
package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainFrameTest {

    @Test
    public void mainShowsTheWindowInDemoMode() throws Exception {
        MainFrame frame = TestSupport.mainWindow();
        assertNotNull(frame);
        assertTrue(frame.demoMode);
        assertTrue(frame.getTitle().endsWith(MainFrame.bundle.getString("main.demo")));
        assertNotNull(MainFrame.labelFont);
    }
}
