import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue refuses an empty save slot (the round trip of a save is in SaveLoadTest). */
public class ContinueTest {
    @Test
    public void anEmptySlotIsRefused() throws Exception {
        Steps.mainMenu();
        Steps.open(2);
        Steps.waitPage(10);
        Emu.press(Emu.FIRE);
        Emu.sleep(500);
        assertEquals(10, Steps.page());
        assertEquals("GameCanvas2", Steps.screen().getClass().getName());
        Emu.press(Emu.SOFT2);
        Steps.waitPage(0);
    }
}
