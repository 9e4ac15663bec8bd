/*
 * Opens settings, lowers the volume by 10 with DOWN then LEFT, and checks that a cheat code counts
 * only when its digits come with no other key between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The settings page sets the volume and takes the cheat codes, which a wrong key clears. */
public class SettingsTest {
    @Test
    public void settingsSetTheVolumeAndTakeCheatCodes() throws Exception {
        Steps.mainMenu();
        Steps.open(3);
        Steps.waitPage(20);
        int v = TitleTest.volume();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT);
        assertEquals(v - 10, TitleTest.volume());
        type("72667");
        Emu.press(Emu.STAR);
        type("39");
        assertFalse("a key between the digits clears them", Emu.num("GameCanvas2", "cheatOneEntered") == 1);
        Emu.press(Emu.STAR);
        type("7266739");
        assertTrue(Emu.num("GameCanvas2", "cheatOneEntered") == 1);
        Emu.press(Emu.SOFT2);
        Steps.waitPage(0);
    }

    /**
     * A char widens to int, and MIDP number key codes equal the digit characters' codes, so '7'
     * presses key 7.
     */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            Emu.press(digits.charAt(i));
        }
    }
}
