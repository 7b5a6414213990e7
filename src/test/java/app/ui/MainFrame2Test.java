package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainFrame2Test {

    @Test
    public void mainShowsTheWindowInDemoMode() throws Exception {
        MainFrame2 frame = TestSupport.mainWindow();
        assertNotNull(frame);
        assertTrue(frame.demoMode);
        assertTrue(frame.getTitle().endsWith(MainFrame2.bundle.getString("main.demo")));
        assertNotNull(MainFrame2.headerFont);
    }
}
