/*
 * Skips the opening to reach the main menu at row 0, then checks that LEFT wraps to the last row,
 * 7, and RIGHT comes back through 0 to row 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Skipping the opening reaches the main menu, whose entries cycle and wrap. */
public class MainMenuTest {
    @Test
    public void skippingTheOpeningReachesTheMenuWhichWraps() throws Exception {
        Steps.mainMenu();
        assertEquals(0, Steps.menuRow());
        Steps.menuSettled();
        Emu.press(Emu.LEFT);
        assertEquals(7, Steps.menuRow());
        Steps.menuSettled();
        Emu.press(Emu.RIGHT);
        assertEquals(0, Steps.menuRow());
        Steps.menuSettled();
        Emu.press(Emu.RIGHT);
        // Row 1 is only checked as present here, not opened.
        assertEquals("entry 1 is there while the settings give the game channel", 1, Steps.menuRow());
    }
}
