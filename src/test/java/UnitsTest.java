import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Units in play: at code 21 a companion joins, comes to the player and strikes an enemy of the next wave; at code 41
 * the chained boss's claw dives at a player who comes to the boss and takes health; at codes 19 and 25 the flying
 * bosses leave their first state and a shot of theirs takes the health of a hero who keeps under them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitsTest {
    static Object game;

    @BeforeClass
    public static void menu() throws Exception {
        Steps.mainMenu();
    }

    static Object player() {
        return Emu.get(game, "playerUnit");
    }

    static int x(Object unit) {
        return Emu.num(unit, "posX") >> 10;
    }

    /** The level in play, its dialog read, the hero as strong as earlier play leaves it and put at x. */
    static void enter(int x) {
        game = Steps.talkThrough(Steps.level());
        Emu.call(player(), "gainLevels", new Object[] { new Integer(19) });
        Emu.set(player(), "posX", new Integer(x << 10));
    }

    /** The companion: the player's side holds the player and it. */
    static Object companion() {
        for (Object n = Emu.get(Emu.get(game, "wallList"), "next"); n != null; n = Emu.get(n, "next")) {
            if (Emu.get(n, "value") != player()) return Emu.get(n, "value");
        }
        return null;
    }

    @Test
    public void a_aCompanionComesToThePlayerAndStrikesAnEnemy() {
        Steps.newGameAt(21);
        enter(900);
        Emu.waitFor("the companion", new Emu.Cond() {
            boolean ok() {
                if (companion() != null) return true;
                if (Emu.num(game, "messageActive") == 1) Emu.press(Emu.FIRE); else Emu.hold(Emu.RIGHT, 200);
                return false;
            }
        }, 20000);
        final Object pal = companion();
        final int gap = x(player()) - x(pal);
        Emu.hold(Emu.RIGHT, 600); // into the next wave
        Emu.waitFor("a blow of the companion's", new Emu.Cond() {
            boolean ok() {
                for (Object n = Emu.get(Emu.get(game, "coinList"), "next"); n != null; n = Emu.get(n, "next")) {
                    if (Emu.get(Emu.get(n, "value"), "hitBy") == pal) return true;
                }
                return false;
            }
        }, 40000);
        assertTrue("closer to the player", Math.abs(x(player()) - x(pal)) < gap);
    }

    @Test
    public void b_theChainedBossesClawTakesThePlayersHealth() throws Exception {
        Steps.enterLevel(41);
        enter(600);
        final int max = Emu.num(player(), "maxHealth");
        Emu.waitFor("the claw's blow", new Emu.Cond() {
            boolean ok() {
                Object by = Emu.get(player(), "hitBy");
                if (by != null && (by == Emu.get(game, "enemyUnitA") || by == Emu.get(game, "enemyUnitB"))) return true;
                Emu.set(player(), "health", new Integer(max)); // the wave's foes may strike too
                if (Emu.num(game, "messageActive") == 1) Emu.press(Emu.FIRE); else if (x(player()) < 1230) Emu.hold(Emu.RIGHT, 300); else Emu.sleep(200);
                return false;
            }
        }, 60000);
        assertTrue(Emu.num(player(), "health") < max);
    }

    /** In the arena, with no foe but the boss, the hero stays on the ground and walks only to keep under the boss. */
    static void flyingBoss(int code) throws Exception {
        Steps.enterLevel(code);
        enter(700);
        final int max = Emu.num(player(), "maxHealth");
        final boolean[] pastFirstState = new boolean[1];
        Emu.waitFor("the boss's shot after its first state", new Emu.Cond() {
            boolean ok() {
                Object boss = Emu.get(game, "bossUnit");
                for (Object n = Emu.get(Emu.get(game, "coinList"), "next"); n != null; n = Emu.get(n, "next")) {
                    if (Emu.get(n, "value") != boss) Emu.set(Emu.get(n, "value"), "health", new Integer(0));
                }
                Object by = Emu.get(player(), "hitBy");
                if (pastFirstState[0] && by != null && Emu.num(by, "type") == 2 && Emu.num(by, "subtype") >= 19 && Emu.num(player(), "health") < max) return true;
                Emu.set(player(), "hitBy", null);
                Emu.set(player(), "health", new Integer(max));
                if (Emu.num(game, "messageActive") == 1) Emu.press(Emu.FIRE);
                if (boss == null) return false;
                pastFirstState[0] |= Emu.num(boss, "aiState") != 0;
                int gap = x(boss) - x(player()) + (Emu.num(boss, "halfWidth") - Emu.num(player(), "halfWidth") >> 10);
                if (gap < -8) Emu.hold(Emu.LEFT, 100); else if (gap > 8) Emu.hold(Emu.RIGHT, 100); else Emu.sleep(100);
                return false;
            }
        }, 40000);
    }

    @Test
    public void c_theFlyingBossAtCode19LeavesItsFirstStateAndItsShotsComeDown() throws Exception {
        flyingBoss(19);
    }

    @Test
    public void d_theFlyingBossAtCode25LeavesItsFirstStateAndFires() throws Exception {
        flyingBoss(25);
    }
}
