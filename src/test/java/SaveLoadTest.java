/*
 * Saves in a_ and loads in b_, run in that order by NAME_ASCENDING and sharing the game field.
 * playOn sets the run up first and stores gold and kills in Actor fields. b_ checks that leaving
 * resets them and that the load brings them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game saved from the in-game system menu is continued from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static Object game;

    /** A player who walked on to level code 2 and reached player level 3 with 1234 gold and 7 souls. */
    @BeforeClass
    public static void playOn() throws Exception {
        Steps.mainMenu();
        game = Steps.talkThrough(Steps.enterLevel(2));
        Emu.call(Emu.get(game, "playerUnit"), "gainLevels", new Object[] { new Integer(2) });
        Emu.set("Actor", "scoreBonus", new Integer(1234));
        Emu.set("Actor", "killCount", new Integer(7));
    }

    /** The system tab's row, from its first. */
    static void systemRow(int row) {
        // Presses UP as many times as the current row number to reach row 0, then DOWN row times.
        // The assertion fails if the rows wrap or stop early.
        Emu.press(Emu.UP, Emu.num(game, "selectedRow"));
        Emu.press(Emu.DOWN, row);
        assertEquals(row, Emu.num(game, "selectedRow"));
        Emu.press(Emu.FIRE);
    }

    /** From play: the menu's system tab, its save row, the save page. */
    static void savePage() {
        // Page 6 is the system tab. When already there, the tab is not reopened.
        if (Steps.page() != 6) {
            Steps.openTab(game, 4);
        }
        systemRow(3);
        Steps.menuPage(33);
    }

    @Test
    public void a_anEmptySlotIsWrittenAtOnceAnOccupiedOneAfterAQuestion() {
        savePage();
        Emu.press(Emu.FIRE);
        // The empty slot is written at once: buffer[0] 2 matches the level code and byteFlags[0] 3
        // the player level from playOn.
        assertTrue(((boolean[]) Emu.get("GameCanvas2", "flags"))[0]);
        assertEquals(2, ((byte[]) Emu.get("GameCanvas2", "buffer"))[0]);
        assertEquals(3, ((byte[]) Emu.get("GameCanvas2", "byteFlags"))[0]);
        Emu.call(Emu.get(game, "playerUnit"), "gainLevels", new Object[] { new Integer(1) });
        Emu.press(Emu.FIRE);
        // The pause gives a save time to happen without an answer. byteFlags must still read 3.
        Emu.sleep(1000);
        assertEquals("the question waits", 1, Emu.num(game, "confirmState"));
        assertEquals(3, ((byte[]) Emu.get("GameCanvas2", "byteFlags"))[0]);
        Emu.press(Emu.FIRE);
        // 4 is the level after the gainLevels of 1 just above.
        assertEquals("overwritten", 4, ((byte[]) Emu.get("GameCanvas2", "byteFlags"))[0]);
        Steps.await(game, "confirmState", 0);
    }

    @Test
    public void b_continueLoadsTheSavedGame() {
        // SOFT2 goes back from the save page to page 6. Row 6 there leads to page 15, and FIRE on
        // it goes to the main menu.
        Emu.press(Emu.SOFT2);
        Steps.menuPage(6);
        systemRow(6);
        Steps.menuPage(15);
        Emu.press(Emu.FIRE);
        Steps.waitPage(0);
        assertEquals("the run was reset", 1, Emu.num("Actor", "level"));
        assertEquals(0, Emu.num("Actor", "scoreBonus"));
        // Main menu entry 2 opens page 10, where FIRE continues the saved game.
        Steps.open(2);
        Steps.waitPage(10);
        Emu.press(Emu.FIRE);
        game = Steps.level();
        assertEquals(2, Emu.num("GameCanvas2", "lastCode"));
        // Level 4 is 1, plus 2 from playOn, plus 1 from a_ before the overwrite.
        assertEquals(4, Emu.num("Actor", "level"));
        assertEquals(1234, Emu.num("Actor", "scoreBonus"));
        assertEquals(7, Emu.num("Actor", "killCount"));
    }
}
