import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The SMS shop (right soft in play) and its purchase prompt. Billing is a stand-in that always answers
 * unpaid: a send fails, resend fails again, back returns to the prompt and then to the shop; no reward, no count.
 */
public class SmsShopTest {
    @Test
    public void shopPurchasesAreRefusedUnpaid() throws Exception {
        Steps.mainMenu();
        final Object g = Steps.newGame();
        Steps.await(g, "levelDone", 1);
        Emu.press(Emu.SOFT2);
        assertEquals("no shop while a dialog holds the player", 0, Emu.num(g, "menuOpen"));
        Steps.talkThrough(g);
        int gold = Emu.num("Actor", "scoreBonus"), level = Emu.num("Actor", "level"), upgrades = Emu.num("GameCanvas2", "shopUpgrades");

        Object item = Steps.shopPrompt(g, 0);
        assertSame(Emu.elem(Emu.get(Steps.canvas(), "buttons"), 0), item);
        assertEquals(0, Emu.num(item, "state"));
        Emu.press(Emu.SOFT1);
        failed(item);
        Emu.press(Emu.SOFT1);
        failed(item);
        Emu.press(Emu.SOFT2);
        Steps.await(item, "state", 0);
        assertEquals(1, Emu.num(Steps.canvas(), "overlayActive"));
        Emu.press(Emu.SOFT2);
        Steps.await(Steps.canvas(), "overlayActive", 0);
        assertEquals(9, Steps.page());
        Emu.press(Emu.SOFT2);
        Steps.await(g, "menuOpen", 0);

        item = Steps.shopPrompt(g, 2);
        assertSame(Emu.elem(Emu.get(Steps.canvas(), "buttons"), 2), item);
        Emu.press(Emu.SOFT1);
        failed(item);

        assertEquals(gold, Emu.num("Actor", "scoreBonus"));
        assertEquals(level, Emu.num("Actor", "level"));
        assertEquals(upgrades, Emu.num("GameCanvas2", "shopUpgrades"));
        assertFalse(Steps.stores(), Steps.stores().contains("sms_"));
    }

    /** The send failed: the retry state, nothing counted. */
    static void failed(Object item) {
        Steps.await(item, "state", 2);
        assertEquals(0, Emu.num(item, "sentCount"));
        assertEquals(0, Emu.num(item, "quotaReached"));
    }
}
