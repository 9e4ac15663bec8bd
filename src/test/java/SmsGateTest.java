import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Level code 4 opens the sms_level_1 prompt over the level. Unpaid, the level stands still under it, the send
 * fails, and back leads to the main menu: the player cannot go on past code 4.
 */
public class SmsGateTest {
    @Test
    public void unpaidGateAtCodeFourLeadsBackToTheMenu() throws Exception {
        Steps.mainMenu();
        Object g = Steps.newGameAt(4);
        assertEquals(1, Emu.num(Steps.canvas(), "overlayActive"));
        Object gate = Emu.get(Steps.canvas(), "overlay");
        assertSame(Emu.get(Steps.canvas(), "hud"), gate);

        long clock = ((Long) Emu.get(g, "clockMs")).longValue();
        Emu.hold(Emu.RIGHT, 1000);
        assertEquals("the level stands still under the prompt", clock, ((Long) Emu.get(g, "clockMs")).longValue());

        Emu.press(Emu.SOFT1);
        Steps.await(gate, "state", 2);
        Emu.press(Emu.SOFT2);
        Steps.await(gate, "state", 0);
        Emu.press(Emu.SOFT2);
        Steps.waitPage(0);
        assertEquals(0, Emu.num(Steps.canvas(), "overlayActive"));
        assertEquals(0, Emu.num(gate, "sentCount"));
        assertEquals(0, Emu.num(gate, "quotaReached"));
        assertFalse(Steps.stores(), Steps.stores().contains("sms_"));
    }
}
