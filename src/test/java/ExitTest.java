import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit asks first; cancelling returns to the menu; confirming ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenEnds() throws Exception {
        Steps.mainMenu();
        Steps.open(7);
        Steps.waitPage(32);
        Emu.press(Emu.SOFT2);
        Steps.waitPage(0);
        Steps.open(7);
        Steps.waitPage(32);
        Emu.press(Emu.FIRE);
        Emu.sleep(300);
        Emu.press(Emu.SOFT2);
        Emu.sleep(300);
        assertFalse(Emu.num("Main", "running") == 1);
    }
}
