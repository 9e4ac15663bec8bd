import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hotkeys are bound; the key an action holds is refused; leaving with an unbound action is refused. */
public class HotkeySetupTest {
    @Test
    public void keysAreBoundAndConflictsRefused() throws Exception {
        Steps.mainMenu();
        Steps.open(4);
        Steps.waitPage(23);
        Object page = Steps.screen();
        Emu.press(Emu.FIRE);
        Emu.press(Emu.STAR);
        assertEquals("the key the action holds is refused", -1, Emu.num(page, "pendingSlot"));
        Emu.press(Emu.POUND);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("the first action now holds #", 1, Emu.num("Game", "slotA"));
        Emu.press(Emu.SOFT2);
        assertEquals("the second action lost its key, so leaving is refused", 23, Steps.page());
    }
}
