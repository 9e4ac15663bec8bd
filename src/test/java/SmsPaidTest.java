import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The SMS gate and shop paid, through a test-only sms connection that accepts every message: the code-4 gate's purchase is
 * counted and stored and the level goes on; the shop's gold gives +100000 and the item can be bought again.
 */
public class SmsPaidTest {
    @Test
    public void paidPurchasesUnlockAndReward() throws Exception {
        PaidSms.register();
        Steps.mainMenu();
        final Object g = Steps.newGameAt(4);
        Object gate = Emu.get(Steps.canvas(), "overlay");
        assertSame(Emu.get(Steps.canvas(), "hud"), gate);
        Emu.press(Emu.SOFT1);
        Steps.await(gate, "state", 1);
        assertEquals(1, PaidSms.sent);
        assertEquals(1, Emu.num(gate, "quotaReached"));
        assertEquals(1, stored("sms_level_1"));
        Emu.press(Emu.SOFT1);
        Steps.await(Steps.canvas(), "overlayActive", 0);
        final long clock = ((Long) Emu.get(g, "clockMs")).longValue();
        Emu.waitFor("the level going on", new Emu.Cond() { boolean ok() { return ((Long) Emu.get(g, "clockMs")).longValue() > clock + 1000; } }, 10000);

        Steps.talkThrough(g);
        int gold = Emu.num("Actor", "scoreBonus");
        Object item = Steps.shopPrompt(g, 0);
        Emu.press(Emu.SOFT1);
        Steps.await(item, "state", 1);
        assertEquals(gold + 100000, Emu.num("Actor", "scoreBonus"));
        assertEquals(0, Emu.num(item, "quotaReached"));
        assertEquals(0, stored("sms_shop_1"));
        Emu.press(Emu.SOFT1);
        Steps.await(Steps.canvas(), "overlayActive", 0);
    }

    /** The count an item keeps in its record store (record 1). */
    static int stored(String name) {
        Object rs = Emu.call("javax.microedition.rms.RecordStore", "openRecordStore", new Object[] { name, Boolean.FALSE });
        int n = ((byte[]) Emu.call(rs, "getRecord", new Object[] { new Integer(1) }))[0];
        Emu.call(rs, "closeRecordStore");
        return n;
    }
}
