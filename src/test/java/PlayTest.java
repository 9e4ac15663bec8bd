/*
 * Plays the first level in a fixed order: NAME_ASCENDING runs a_ to f_ in turn, and each test
 * starts where the one before left the player. Helpers read fields through Emu. Positions are
 * shifted right by 10 to whole units, so a posX of 51200 gives 50. meetFoe and dieNearAFoe steer
 * with held arrow keys inside waitFor polls, so each poll both moves the player and checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first level played: its caption, moving, fighting, a hotkey item, death with and without a revive. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Set by a_ and read by every later test, so none of them can run alone.
     */
    static Object game;

    @BeforeClass
    public static void menu() throws Exception {
        Steps.mainMenu();
    }

    static Object player() {
        return Emu.get(game, "playerUnit");
    }

    static int x() {
        return Emu.num(player(), "posX") >> 10;
    }

    static int anim() {
        return Emu.num(player(), "animId");
    }

    static Object[] items() {
        // The bag, read from Unit's static effects list through its toArray method.
        return (Object[]) Emu.call(Emu.get("Unit", "effects"), "toArray");
    }

    /** The nearest living enemy, or null. */
    static Object foe() {
        Object best = null;
        // Starts at the node after coinList's head. A node replaces best only when it is strictly
        // closer, so on a tie the earlier node is kept.
        for (Object n = Emu.get(Emu.get(game, "coinList"), "next"); n != null; n = Emu.get(n, "next")) {
            Object u = Emu.get(n, "value");
            // With living enemies at dx -40 and 30, the one at 30 wins. Enemies at 0 health or
            // below are skipped.
            if (Emu.num(u, "health") > 0 && (best == null || Math.abs(dx(u)) < Math.abs(dx(best)))) best = u;
        }
        return best;
    }

    static int dx(Object u) {
        return (Emu.num(u, "posX") >> 10) - x();
    }

    /** Walks right until an enemy shows (a wave may drop it behind), then to it until it is within reach, facing it. */
    static Object meetFoe() {
        Emu.waitFor("an enemy in reach", new Emu.Cond() {
            boolean ok() {
                Object f = foe();
                // Within 60 units, a 60 ms hold turns the player toward the enemy before the wait
                // ends.
                if (f != null && Math.abs(dx(f)) < 60) {
                    Emu.hold(dx(f) < 0 ? Emu.LEFT : Emu.RIGHT, 60);
                    return true;
                }
                // With no enemy, or one to the right, the player walks right in 300 ms steps. With
                // one to the left, it walks left.
                Emu.hold(f != null && dx(f) < 0 ? Emu.LEFT : Emu.RIGHT, 300);
                return false;
            }
        }, 30000);
        return foe();
    }

    @Test
    public void a_theStoryCaptionShowsBeforeTheFirstLevel() {
        Steps.open(0);
        Steps.waitPage(21);
        game = Steps.modeChosen();
        // At least two lines are needed, since the wait below is for line index 1.
        assertTrue(((String[]) Emu.get(game, "introLines")).length > 1);
        Emu.waitFor("the caption's second line", new Emu.Cond() { boolean ok() { return Emu.num(game, "introLine") >= 1; } }, 30000);
        int[] px = Emu.screen();
        int text = 0;
        // Counts pixels whose low byte, the blue channel, is above 0x80. Over the black background
        // these are taken as text.
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xff) > 0x80) text++;
        }
        assertEquals("black behind the caption", 0, px[0] & 0xffffff);
        assertTrue("the caption's text", text > 50);
        Steps.level();
        assertEquals("the opening dialog follows", 1, Emu.num(game, "dialogActive"));
        Steps.talkThrough(game);
        assertEquals(1, Emu.num(player(), "controllable"));
    }

    @Test
    public void b_theArrowsWalkJumpAndCrouch() {
        int x0 = x();
        Emu.hold(Emu.RIGHT, 800);
        assertTrue(x() > x0);
        x0 = x();
        int dir = Emu.num(player(), "direction");
        Emu.hold(Emu.LEFT, 400);
        assertTrue(x() < x0);
        assertNotEquals("turned", dir, Emu.num(player(), "direction"));
        // The raw posY is kept, so the landing must return to exactly the starting height.
        final int y0 = Emu.num(player(), "posY");
        Emu.press(Emu.UP);
        Emu.waitFor("the jump", new Emu.Cond() { boolean ok() { return Emu.num(player(), "onGround") == 0; } }, 3000);
        Emu.waitFor("the landing", new Emu.Cond() { boolean ok() { return Emu.num(player(), "onGround") == 1; } }, 5000);
        assertEquals(y0, Emu.num(player(), "posY"));
        x0 = x();
        // Pressed and released by hand, so DOWN stays held while the wait runs.
        Emu.display.keyPressed(Emu.DOWN);
        Emu.waitFor("the crouch", new Emu.Cond() { boolean ok() { return anim() == Emu.num(player(), "crouchAnim"); } }, 3000);
        Emu.display.keyReleased(Emu.DOWN);
        assertEquals(x0, x());
    }

    @Test
    public void c_fireHitsAnEnemyUntilItDies() {
        final Object foe = meetFoe();
        final int kills = Emu.num(game, "enemyDeaths");
        final long exp = ((Number) Emu.get("Actor", "experience")).longValue();
        // From 150, any hit drops health below it, which is what the first wait checks.
        Emu.set(foe, "health", new Integer(150)); // worn down by earlier blows: about three more hits
        Emu.waitFor("a hit", new Emu.Cond() {
            boolean ok() {
                Emu.press(Emu.FIRE);
                return Emu.num(foe, "health") < 150;
            }
        }, 10000);
        Emu.waitFor("the kill", new Emu.Cond() {
            boolean ok() {
                if (Emu.num(foe, "health") <= 0) return true;
                Emu.hold(dx(foe) < 0 ? Emu.LEFT : Emu.RIGHT, 50);
                Emu.press(Emu.FIRE);
                return false;
            }
        }, 20000);
        // The counter is waited for on its own, apart from health reaching 0.
        Emu.waitFor("the kill counted", new Emu.Cond() { boolean ok() { return Emu.num(game, "enemyDeaths") > kills; } }, 5000);
        assertTrue("experience for the kill", ((Number) Emu.get("Actor", "experience")).longValue() > exp);
    }

    @Test
    public void d_theItemKeyUsesTheBoundItemOnlyWhenItHelps() {
        // Adds an item of kind 0 with a quantity of 2, so one use leaves 1.
        Emu.call("Unit", "addEffect", new Object[] { new Byte((byte) 0), new Byte((byte) 2) });
        // SOFT1, two RIGHTs and one DOWN reach the item, and STAR binds it, which keyFire1 then
        // reads as 0.
        Emu.press(Emu.SOFT1);
        Emu.press(Emu.RIGHT, 2);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.STAR);
        assertEquals("bound in the bag", 0, Emu.num("Game", "keyFire1"));
        Emu.press(Emu.SOFT2, 2);
        Emu.waitFor("play", new Emu.Cond() { boolean ok() { return Emu.num(game, "menuOpen") == 0; } }, 5000);
        Object potion = items()[0];
        int max = Emu.num(player(), "maxHealth");
        // At half health the item helps. At full health below, the same key must leave the
        // quantity at 1.
        Emu.set(player(), "health", new Integer(max / 2));
        Emu.press(Emu.STAR);
        assertEquals(1, Emu.num(potion, "quantity"));
        assertTrue(Emu.num(player(), "health") > max / 2);
        assertEquals(1, Emu.num("Game", "ammo1"));
        Emu.set(player(), "health", new Integer(max));
        Emu.press(Emu.STAR);
        assertEquals("refused at full health", 1, Emu.num(potion, "quantity"));
    }

    /** Nearly dead, the player goes to the nearest enemy (short of the level's end) and waits for its blow. */
    static void dieNearAFoe() {
        // At 1 health the next blow kills, and phase leaving 0 marks the death.
        Emu.set(player(), "health", new Integer(1));
        Emu.waitFor("the death", new Emu.Cond() {
            boolean ok() {
                if (Emu.num(player(), "phase") != 0) return true;
                Object f = foe();
                // With no enemy the player walks toward x 700 from either side. Within 20 units it
                // stands still and waits for the blow.
                if (f == null) Emu.hold(x() < 700 ? Emu.RIGHT : Emu.LEFT, 300);
                else if (Math.abs(dx(f)) > 20) Emu.hold(dx(f) < 0 ? Emu.LEFT : Emu.RIGHT, 200);
                else Emu.sleep(200);
                return false;
            }
        }, 40000);
    }

    @Test
    public void e_aReviveItemBringsThePlayerBackAtFullHealth() {
        // One item of kind 9 is added and the bag counted, so the revive can be shown to use it
        // up.
        Emu.call("Unit", "addEffect", new Object[] { new Byte((byte) 9), new Byte((byte) 1) });
        int n = items().length;
        dieNearAFoe();
        Emu.waitFor("the revive", new Emu.Cond() { boolean ok() { return Emu.num(player(), "phase") == 0; } }, 10000);
        assertEquals(n - 1, items().length);
        assertEquals(Emu.num(player(), "maxHealth"), Emu.num(player(), "health"));
        assertEquals(1, Emu.num(game, "gameState"));
    }

    @Test
    public void f_withoutOneTheUnpaidReviveOfferEndsTheRunInTheMainMenu() {
        // e_ used up the revive item, so this death brings the offer instead.
        dieNearAFoe();
        final Object canvas = Steps.canvas();
        Emu.waitFor("the revive offer", new Emu.Cond() { boolean ok() { return Emu.num(canvas, "overlayActive") == 1; } }, 10000);
        Object offer = Emu.get(canvas, "overlay");
        assertEquals(Emu.get(canvas, "popup"), offer);
        Emu.press(Emu.SOFT1);
        // SOFT1 answers the offer, and overlay state 2 is taken as the refusal.
        Emu.waitFor("the refusal", new Emu.Cond() { boolean ok() { return Emu.num(Emu.get(canvas, "overlay"), "state") == 2; } }, 10000);
        assertEquals("no revive unpaid", 0, Emu.num(player(), "health"));
        Emu.press(Emu.SOFT2);
        Emu.press(Emu.SOFT2);
        Emu.waitFor("the game over", new Emu.Cond() { boolean ok() { return Emu.num(game, "gameState") == 3; } }, 10000);
        Emu.waitFor("the main menu", new Emu.Cond() {
            boolean ok() {
                // FIRE is pressed on each poll until another screen replaces the game.
                if (Steps.screen() != game) return true;
                Emu.press(Emu.FIRE);
                return false;
            }
        }, 20000);
        Steps.waitPage(0);
    }
}
