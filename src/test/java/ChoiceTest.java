import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level code 8 played (its foes fought) to the fork, where a talk and a choice wait. The choice moves
 * within its two options, and the first takes the branch to code 26: the level ends with its results (the hero's name
 * among them), which stand until a key, and code 26 loads; there a backward exit leads into code 25 from its right.
 * The last level, code 36, ends in the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChoiceTest {
    static Object game;

    @BeforeClass
    public static void play() throws Exception {
        Steps.mainMenu();
        Steps.newGameAt(8);
        game = Steps.talkThrough(Steps.level());
        Emu.call(Emu.get(game, "playerUnit"), "gainLevels", new Object[] { new Integer(19) });
    }

    static int code() {
        return Emu.num("GameCanvas2", "lastCode");
    }

    /** The next level in play, once the one before has been left. */
    static Object next(final Object before) {
        Emu.waitFor("the next level", new Emu.Cond() {
            boolean ok() {
                if (Emu.num(before, "gameState") == 5) Emu.press(Emu.FIRE); // the results, taken once they stand
                return Steps.screen() != before;
            }
        }, 30000);
        return Steps.level();
    }

    static int x() {
        return Emu.num(Emu.get(game, "playerUnit"), "posX");
    }

    static String text(int id) {
        return (String) Emu.call("Entity", "getText", new Object[] { new Integer(id) });
    }

    static void choose(int key, int index) {
        Emu.press(key);
        Steps.await(game, "choiceIndex", index);
    }

    @Test
    public void a_theChoiceMovesWithinItsOptionsAndTheFirstTakesTheBranch() {
        Emu.waitFor("the choice", new Emu.Cond() {
            boolean ok() {
                if (Emu.num(game, "choiceActive") == 1) return true;
                if (Emu.num(game, "dialogActive") == 1) {
                    if (Emu.num(game, "dialogHeight") == 38) Emu.press(Emu.FIRE); else Emu.sleep(100);
                    return false;
                }
                int x = x();
                Emu.hold(Emu.RIGHT, 600);
                if (x() - x < 16 << 10 && Emu.num(game, "dialogActive") == 0) Emu.press(Emu.FIRE); // a foe in the way
                return false;
            }
        }, 60000);
        assertEquals(8, code());
        assertEquals(0, Emu.num(game, "choiceIndex"));
        choose(Emu.UP, 0);
        choose(Emu.DOWN, 1);
        choose(Emu.DOWN, 1);
        choose(Emu.UP, 0);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the branch", new Emu.Cond() { boolean ok() { return code() == 26; } }, 10000);
        assertEquals(0, Emu.num("Game", "enteredFromRight"));
    }

    @Test
    public void b_theEndedLevelShowsItsResultsUntilAKeyAndTheNextLoads() {
        Object before = game;
        Steps.await(before, "gameState", 5);
        Emu.sleep(2500);
        assertSame("the results wait for a key", before, Steps.screen());
        assertEquals(16, Steps.page());
        int[] screen = Emu.screen();
        int lit = 0;
        for (int i = 0; i < screen.length; i++) if ((screen[i] & 0xffffff) == 15654382) lit++; // the results' lines
        assertTrue("the results painted", lit > 0);
        Emu.press(Emu.FIRE);
        game = next(before);
        assertNotSame(before, game);
        assertEquals(26, code());
        int kills = Emu.num("Actor", "enemyKills") + Emu.num("Actor", "bossKills");
        String results = Arrays.asList((Object[]) Emu.get(before, "captions")).toString();
        assertTrue(results, results.contains(text(206) + " " + (Emu.num("Actor", "earned") - Emu.num("Actor", "spent"))));
        assertTrue(results, results.contains(text(203) + " " + kills));
        assertTrue(results, results.contains(text(205) + " " + Emu.call("GameCanvas2", "getPrefix", new Object[] { Boolean.FALSE })));
        assertTrue("at the start on the left", x() >> 10 < Emu.num(game, "worldWidth") / 2);
    }

    @Test
    public void c_aBackwardExitLeadsIntoThePreviousLevelFromItsRight() {
        Steps.talkThrough(game);
        Object before = game;
        Emu.hold(Emu.LEFT, 1000);
        game = next(before);
        assertEquals(25, code());
        assertEquals(1, Emu.num("Game", "enteredFromRight"));
        assertTrue("at the start on the right", x() >> 10 > Emu.num(game, "worldWidth") / 2);
    }

    @Test
    public void d_theLastLevelEndsInTheEndingThenTheMainMenu() throws Exception {
        game = Steps.enterLevel(36);
        Steps.readUntil(game, "the ending", new Emu.Cond() { boolean ok() { return Emu.num(game, "gameState") == 6; } }, 30000);
        Emu.sleep(2500);
        Emu.press(Emu.FIRE);
        Steps.waitPage(0);
    }
}
