import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The logos /qy asks for, each about 2 s centred on its background (logo 0 white, logo 1 black), then the title. */
public class IntroLogosTest {
    @Test
    public void showsTwoLogosOnWhiteThenBlackThenTheTitle() throws Exception {
        Emu.start();
        assertEquals(2, Emu.num("SmsItem", "sendLimit"));
        logo(0, 0xFFFFFF);
        long shown = System.currentTimeMillis();
        logo(1, 0x000000);
        Emu.waitFor("the title", new Emu.Cond() { boolean ok() { return Emu.num(Steps.intro(), "state") == -1; } }, 10000);
        assertTrue(System.currentTimeMillis() - shown >= 1800);
    }

    /** Waits for logo n and checks its background at the corner and a logo drawn over the centre. */
    static void logo(final int n, int background) {
        Emu.waitFor("logo " + n, new Emu.Cond() {
            boolean ok() { return Emu.num(Steps.intro(), "state") == -2 && Emu.num(Steps.intro(), "subStage") == n; }
        }, 20000);
        int[] px = Emu.screen();
        assertEquals(background, px[0] & 0xFFFFFF);
        assertNotEquals(background, px[160 * 240 + 120] & 0xFFFFFF);
    }
}
