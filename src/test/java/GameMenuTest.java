/*
 * Drives the in-game menu through the emulator on one game started once in setup. The tests run in
 * name order on that shared game, and each ends by closing the menu or resuming, so the next one
 * starts in play. State is read and planted by reflection: fields such as health, killCount or
 * pending entries are set directly, then keys are pressed and the resulting fields are asserted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause, and the in-game menu's tabs (stats, equipment, item bag, souls, system with the world map). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * Set once before all tests and kept across them, so each test inherits whatever the one
     * before left on the player.
     */
    static Object game;

    @BeforeClass
    public static void play() throws Exception {
        Steps.mainMenu();
        game = Steps.play();
    }

    static Object player() {
        return Emu.get(game, "playerUnit");
    }

    /**
     * The extra 200 ms gives the game about four of its 50 ms ticks after the field changes,
     * before the next key.
     */
    static void waitState(final String field, final int value) {
        Steps.await(game, field, value);
        Emu.sleep(200);
    }

    /** Back until the menu is closed (back on the item grid reopens the menu at the stats tab). */
    static void close() {
        // SOFT2 is pressed again on every poll while the menu is still open, so nested pages are
        // backed out of one by one; the wait fails after 10 s.
        Emu.waitFor("the menu closed", new Emu.Cond() {
            boolean ok() {
                if (Emu.num(game, "menuOpen") == 0) return true;
                Emu.press(Emu.SOFT2);
                return false;
            }
        }, 10000);
        Emu.sleep(200);
    }

    static void twice(int key) {
        Emu.press(key);
        Emu.press(key);
        Emu.sleep(300);
    }

    @Test
    public void a_anInterruptionOrTheMenuPausesTheGameUntilBack() {
        // Kept so the canvas can be made current again after the Form has stood in for an
        // interruption such as a call.
        Object canvas = Steps.canvas();
        Emu.display.setCurrent(new Form("call"));
        Emu.waitFor("the pause", new Emu.Cond() { boolean ok() { return Emu.num("GameCanvas", "paused") == 1; } }, 5000);
        Emu.display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        // Read after returning, then compared after keys to show the game clock is frozen.
        long c = ((Long) Emu.get(game, "clockMs")).longValue();
        Emu.press(Emu.FIRE);
        Emu.sleep(500);
        assertEquals("only back leaves the pause", 1, Emu.num("GameCanvas", "paused"));
        assertEquals("no game time while paused", c, ((Long) Emu.get(game, "clockMs")).longValue());
        // Back clears the canvas pause, but the game keeps its own pause until FIRE, as the next
        // clock check shows.
        Emu.press(Emu.SOFT2);
        assertEquals(0, Emu.num("GameCanvas", "paused"));
        Emu.sleep(300);
        assertEquals("the game's own pause waits for a key", c, ((Long) Emu.get(game, "clockMs")).longValue());
        Emu.press(Emu.FIRE);
        Steps.waitClock(game);
        assertEquals(0, Emu.num(game, "animating"));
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
    public void b_statsShowThePlayersLevelAndExperience() {
        // One level on top of the starting level makes the first stat line read "2".
        Emu.call(player(), "gainLevels", new Object[] { new Integer(1) });
        Steps.openTab(game, 0);
        String[] lines = (String[]) Emu.get(game, "statLines");
        assertEquals("2", lines[0]);
        assertEquals(Emu.get("Actor", "experience") + "/" + Emu.get(player(), "expNeeded"), lines[1]);
        close();
    }

    static void idle() {
        // The menu's answer to a key has arrived once GameCanvas2.busy falls back to 0.
        Emu.waitFor("the menu's answer", new Emu.Cond() { boolean ok() { return Emu.num("GameCanvas2", "busy") == 0; } }, 10000);
        Emu.sleep(200);
    }

    @Test
    public void c_anAccessoryIsEquippedButTheLastWeaponStaysOn() {
        Emu.call("Unit", "addPending", new Object[] { new Byte((byte) 12), new Byte((byte) 1) });
        Object weapon = Emu.elem(Emu.call(Emu.get("Unit", "squads"), "toArray"), 0);
        int step = Emu.num(player(), "stepIndex");
        Steps.openTab(game, 1);
        Emu.press(Emu.DOWN, 2);
        assertEquals(4, Emu.num("GameCanvas2", "cursor"));
        twice(Emu.FIRE);
        idle();
        // FIRE on the weapon row would switch it off, but as the only weapon it stays active.
        assertEquals("the only weapon cannot be switched off", 1, Emu.num(weapon, "active"));
        Emu.press(Emu.DOWN);
        assertEquals(8, Emu.num("GameCanvas2", "cursor"));
        twice(Emu.FIRE);
        idle();
        assertEquals(0, Emu.num(Emu.call(Emu.get("Unit", "pendingEffects"), "size")));
        // Equipping the accessory clears pendingEffects and moves the player's stepIndex on by 5.
        assertEquals(step + 5, Emu.num(player(), "stepIndex"));
        close();
    }

    @Test
    public void d_anItemIsUsedOnlyWhenItHelps() {
        // A stack of two in the first slot and one in the second, so one use of the first brings
        // its quantity from 2 to 1.
        Emu.call("Unit", "addEffect", new Object[] { new Byte((byte) 0), new Byte((byte) 2) });
        Emu.call("Unit", "addEffect", new Object[] { new Byte((byte) 9), new Byte((byte) 1) });
        Object potion = Emu.elem(Emu.call(Emu.get("Unit", "effects"), "toArray"), 0);
        Object revive = Emu.elem(Emu.call(Emu.get("Unit", "effects"), "toArray"), 1);
        int max = Emu.num(player(), "maxHealth");
        // Half health, so the first item has something to restore.
        Emu.set(player(), "health", new Integer(max / 2));
        Steps.openTab(game, 2);
        assertEquals(0, Emu.num("GameCanvas2", "cursor"));
        twice(Emu.FIRE);
        idle();
        assertTrue(Emu.num(player(), "health") > max / 2);
        assertEquals(1, Emu.num(potion, "quantity"));
        Emu.set(player(), "health", new Integer(max));
        twice(Emu.FIRE);
        idle();
        assertEquals("refused at full health", 1, Emu.num(potion, "quantity"));
        // RIGHT moves to the second slot, whose single item must stay unused.
        Emu.press(Emu.RIGHT);
        twice(Emu.FIRE);
        idle();
        assertEquals("a revive is not used by hand", 1, Emu.num(revive, "quantity"));
        close();
    }

    @Test
    public void e_soulsGoIntoAWeaponAndBackWithinWhatThePlayerHas() {
        // Three souls to spend, so holding right for 1500 ms pushes past them and checks the stop
        // at 0.
        Emu.set("Actor", "killCount", new Integer(3));
        Steps.openTab(game, 3);
        Emu.press(Emu.DOWN);
        Object weapon = Emu.elem(Emu.call(Emu.get("Unit", "squads"), "toArray"), Emu.num(game, "selectedIndex"));
        int points = Emu.num(weapon, "cooldown");
        Emu.hold(Emu.RIGHT, 1500);
        assertEquals("no souls below 0", 0, Emu.num("Actor", "killCount"));
        assertEquals(points + 3, Emu.num(weapon, "cooldown"));
        // Holding left returns all three souls and then stops, leaving the weapon's points where
        // they began.
        Emu.hold(Emu.LEFT, 1500);
        assertEquals(3, Emu.num("Actor", "killCount"));
        assertEquals("no points below what was there", points, Emu.num(weapon, "cooldown"));
        close();
    }

    @Test
    public void f_theSystemMenuOpensTheMapWhoseMarkerFollowsTheArrowsAndResumes() {
        Steps.openTab(game, 4);
        Emu.press(Emu.DOWN, 2);
        assertEquals(2, Emu.num(game, "selectedRow"));
        Emu.press(Emu.FIRE);
        Steps.menuPage(22);
        // menuRow tracks the map's marker; RIGHT and DOWN each move it, and UP then LEFT undo both
        // moves, bringing it back to the starting row.
        int row = Emu.num("GameCanvas2", "menuRow");
        Emu.press(Emu.RIGHT);
        int next = Emu.num("GameCanvas2", "menuRow");
        assertNotEquals(row, next);
        Emu.press(Emu.DOWN);
        assertNotEquals(next, Emu.num("GameCanvas2", "menuRow"));
        Emu.press(Emu.UP);
        Emu.press(Emu.LEFT);
        assertEquals(row, Emu.num("GameCanvas2", "menuRow"));
        // Back leaves the map for the system page (page 6) with the map's row still selected.
        Emu.press(Emu.SOFT2);
        Steps.menuPage(6);
        assertEquals("back on the map's row", 2, Emu.num(game, "selectedRow"));
        // Row 0 of the system page resumes play, closing the menu.
        Emu.press(Emu.UP, 2);
        assertEquals(0, Emu.num(game, "selectedRow"));
        Emu.press(Emu.FIRE);
        waitState("menuOpen", 0);
        assertEquals(1, Emu.num(game, "gameState"));
    }
}
