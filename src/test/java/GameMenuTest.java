import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J24-J29, J31: pause, and the in-game menu's tabs (stats, equipment, item bag, souls, system with the world map). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    static Object game;

    @BeforeClass
    public static void play() throws Exception {
        Steps.mainMenu();
        game = Steps.play();
    }

    static Object player() {
        return Emu.get(game, "playerUnit");
    }

    static void waitState(final String field, final int value) {
        Emu.waitFor(field + " " + value, new Emu.Cond() { boolean ok() { return Emu.num(game, field) == value; } }, 10000);
        Emu.sleep(200);
    }

    static void waitClock() {
        final long c = ((Long) Emu.get(game, "clockMs")).longValue();
        Emu.waitFor("game time", new Emu.Cond() { boolean ok() { return ((Long) Emu.get(game, "clockMs")).longValue() > c; } }, 10000);
    }

    /** Left soft in play, RIGHT along the tab row to the tab, DOWN into it. */
    static void openTab(int tab) {
        waitClock();
        Emu.press(Emu.SOFT1);
        waitState("menuOpen", 1);
        final int page = new int[] { 3, 7, 4, 5, 6 }[tab];
        for (int i = 0; i < tab; i++) {
            Emu.press(Emu.RIGHT);
        }
        Steps.waitPage(page);
        Emu.press(Emu.DOWN);
    }

    static void close() {
        Emu.press(Emu.SOFT2);
        waitState("menuOpen", 0);
    }

    static void twice(int key) {
        Emu.press(key);
        Emu.press(key);
        Emu.sleep(1000);
    }

    @Test
    public void j24_anInterruptionOrTheMenuPausesTheGameUntilBack() {
        Object canvas = Steps.canvas();
        Emu.display.setCurrent(new Form("call"));
        Emu.waitFor("the pause", new Emu.Cond() { boolean ok() { return Emu.num("GameCanvas", "paused") == 1; } }, 5000);
        Emu.display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        long c = ((Long) Emu.get(game, "clockMs")).longValue();
        Emu.press(Emu.FIRE);
        Emu.sleep(500);
        assertEquals("only back leaves the pause", 1, Emu.num("GameCanvas", "paused"));
        assertEquals("no game time while paused", c, ((Long) Emu.get(game, "clockMs")).longValue());
        Emu.press(Emu.SOFT2);
        assertEquals(0, Emu.num("GameCanvas", "paused"));
        waitClock();
        Emu.press(Emu.SOFT1);
        waitState("menuOpen", 1);
        assertEquals(0, Emu.num(game, "gameState"));
        assertEquals(3, Steps.page());
        c = ((Long) Emu.get(game, "clockMs")).longValue();
        Emu.sleep(500);
        assertEquals("no game time in the menu", c, ((Long) Emu.get(game, "clockMs")).longValue());
        close();
        assertEquals(1, Emu.num(game, "gameState"));
    }

    @Test
    public void j25_statsShowThePlayersLevelAndExperience() {
        Emu.call(player(), "gainLevels", new Object[] { new Integer(1) });
        openTab(0);
        String[] lines = (String[]) Emu.get(game, "statLines");
        assertEquals("2", lines[0]);
        assertEquals(Emu.get("Actor", "experience") + "/" + Emu.get(player(), "expNeeded"), lines[1]);
        close();
    }
}
