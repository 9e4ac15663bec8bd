/*
 * Drives the running game through the story dialog and tutorial at level code 6, checking game
 * fields read through Emu. The level is loaded once for the class and kept in a shared static
 * field. The tests run in name order, so b starts where a leaves off, with the dialog closed and
 * the player free. Test a checks that the player is held while the dialog talks and can walk
 * afterwards. Test b walks right until the tutorial starts, pages through its steps and presses
 * the key the tutorial names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story dialog at the start of level code 6, then its tutorial (the treasure's super move). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    /**
     * Set once in play and shared by both tests; b depends on a having closed the dialog first.
     */
    static Object game;

    @BeforeClass
    public static void play() throws Exception {
        Steps.mainMenu();
        Steps.newGameAt(6);
        game = Steps.level();
    }

    static int x() {
        return Emu.num(Emu.get(game, "playerUnit"), "posX");
    }

    /** FIRE on the fully open panel until the condition holds. */
    static void page(String what, Emu.Cond c) {
        Steps.readUntil(game, what, c, 20000);
    }

    /**
     * Reads the static Game.tutorialStep on the class, not on the level instance.
     */
    static Emu.Cond step(final int step) {
        return new Emu.Cond() { boolean ok() { return Emu.num("Game", "tutorialStep") == step; } };
    }

    @Test
    public void a_theDialogPagesByFireAndThenFreesThePlayer() {
        Emu.waitFor("the open dialog", new Emu.Cond() { boolean ok() { return Emu.num(game, "dialogHeight") == 38; } }, 20000);
        assertEquals(1, Emu.num(game, "dialogActive"));
        assertEquals(2, Emu.num(game, "speaker"));
        int x = x();
        // Holding RIGHT for 500 ms must leave posX unchanged while the dialog is up.
        Emu.hold(Emu.RIGHT, 500);
        assertEquals("held while it talks", x, x());
        page("the second speaker", new Emu.Cond() { boolean ok() { return Emu.num(game, "speaker") == 0; } });
        assertEquals(1, Emu.num(game, "dialogActive"));
        page("the dialog closed", new Emu.Cond() { boolean ok() { return Emu.num(game, "dialogActive") == 0; } });
        Steps.await(game, "levelDone", 0);
        Emu.hold(Emu.RIGHT, 500);
        assertTrue(x() > x);
    }

    @Test
    public void b_theTutorialRunsByTheKeysItNames() {
        Emu.waitFor("the tutorial", new Emu.Cond() {
            boolean ok() {
                if (Emu.num("Game", "tutorialActive") == 1) return true;
                // Walks right 300 ms at a time until the tutorial triggers.
                Emu.hold(Emu.RIGHT, 300);
                return false;
            }
        }, 20000);
        assertEquals(1, Emu.num("Game", "tutorialId"));
        page("the equip prompt", step(1));
        Emu.waitFor("the treasure on", new Emu.Cond() {
            boolean ok() {
                if (Emu.num("Game", "tutorialStep") == 3) return true;
                // Presses FIRE only while canAct is 1 and actionDone is 0; otherwise it sleeps 100
                // ms.
                if (Emu.num(game, "canAct") == 1 && Emu.num(game, "actionDone") == 0) Emu.press(Emu.FIRE); else Emu.sleep(100);
                return false;
            }
        }, 10000);
        page("the super prompt", step(4));
        // FIRE is not the named key, so the tutorial step must stay at 4.
        Emu.press(Emu.FIRE);
        Emu.sleep(500);
        assertEquals("only the named key goes on", 4, Emu.num("Game", "tutorialStep"));
        // specialKey indexes this table; for example, 1 presses POUND and 3 presses '7'.
        Emu.press(new int[] { Emu.STAR, Emu.POUND, '0', '7', '9' }[Emu.num("Game", "specialKey")]);
        Emu.waitFor("the super move done", step(5), 10000);
        page("the tutorial's end", new Emu.Cond() { boolean ok() { return Emu.num("Game", "tutorialActive") == 0; } });
        int x = x();
        Emu.hold(Emu.RIGHT, 500);
        assertTrue(x() > x);
    }
}
