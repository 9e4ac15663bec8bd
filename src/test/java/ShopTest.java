import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shop at level code 2 opens (page 8) when the player walks up to the shop keeper. Buy: the gold pays for
 * the item, or the buy is refused when it does not; sell: an item brings a tenth of its cost, and more than is owned
 * is refused. Back leads out tab by tab and closes the shop: the player plays on.
 */
public class ShopTest {
    static Object game;

    static int gold() {
        return Emu.num("Actor", "scoreBonus");
    }

    static int bagSize() {
        return Emu.num(Emu.call(Emu.get("Unit", "effects"), "size"));
    }

    /** Presses a key and waits until a field of the shop holds the value. */
    static void press(int key, String field, int value) {
        Emu.press(key);
        Steps.await(game, field, value);
    }

    /** FIRE selects the entry, FIRE opens its quantity (DOWN raises it from 1), FIRE: the deal or its refusal. */
    static void deal(int more) {
        press(Emu.FIRE, "itemSelected", 1);
        press(Emu.FIRE, "confirmStep", 1);
        Emu.press(Emu.DOWN, more);
        Emu.press(Emu.FIRE);
    }

    @Test
    public void buyAndSellForGold() throws Exception {
        Steps.mainMenu();
        Steps.newGameAt(2);
        game = Steps.talkThrough(Steps.level());
        Emu.waitFor("the shop", new Emu.Cond() {
            boolean ok() {
                if (Emu.num(game, "menuOpen") == 1) return true;
                if (Emu.num(game, "messageActive") == 1) Emu.press(Emu.FIRE); else Emu.hold(Emu.RIGHT, 300);
                return false;
            }
        }, 40000);
        assertEquals(8, Steps.page());
        assertEquals(0, Emu.num(game, "gameState"));
        int cost = Emu.num(Emu.elem(Emu.get(game, "leftButtons"), 1), "cost");
        Emu.set("Actor", "scoreBonus", new Integer(cost + cost / 2));
        Object kind = Emu.get(Emu.elem(Emu.get(game, "leftButtons"), 1), "type");
        int bag = bagSize();

        press(Emu.FIRE, "shopTab", 1);
        press(Emu.FIRE, "shopTab", 2);
        press(Emu.RIGHT, "cursor", 1);
        deal(0);
        Steps.await(game, "itemSelected", 0);
        assertEquals(cost / 2, gold());
        assertEquals(bag + 1, bagSize());
        Object item = Emu.call(Emu.get("Unit", "effects"), "lastElement");
        assertEquals(kind, Emu.get(item, "type"));
        assertEquals(1, Emu.num(item, "quantity"));

        deal(0);
        Steps.await(game, "confirmStep", 2);
        press(Emu.FIRE, "itemSelected", 0);
        assertEquals("too little gold", cost / 2, gold());
        assertEquals(1, Emu.num(item, "quantity"));

        // The second list's first entry goes to the pending items, after the bag in the selling grid.
        int altCost = Emu.num(Emu.elem(Emu.get(game, "altSlotItems"), 0), "cost");
        Emu.set("Actor", "scoreBonus", new Integer(cost / 2 + altCost));
        press(Emu.SOFT2, "shopTab", 1);
        press(Emu.DOWN, "shopSelection", 1);
        press(Emu.FIRE, "shopTab", 2);
        deal(0);
        Steps.await(game, "itemSelected", 0);
        assertEquals(cost / 2, gold());
        press(Emu.SOFT2, "shopTab", 1);
        press(Emu.SOFT2, "shopTab", 0);
        press(Emu.DOWN, "shopSelection", 1);
        press(Emu.FIRE, "shopTab", 2);
        assertEquals(1, Emu.num(game, "buyingMode"));
        Emu.press(Emu.RIGHT, bag);
        deal(1);
        Steps.await(game, "confirmStep", 2);
        press(Emu.FIRE, "itemSelected", 0);
        assertEquals("more than owned", cost / 2, gold());
        assertEquals(1, Emu.num(item, "quantity"));

        // Each sale brings a tenth of that item's own cost.
        press(Emu.RIGHT, "cursor", bag + 1);
        deal(0);
        Steps.await(game, "itemSelected", 0);
        assertEquals("pending item sold", cost / 2 + altCost / 10, gold());
        press(Emu.LEFT, "cursor", bag);
        deal(0);
        Steps.await(game, "itemSelected", 0);
        assertEquals(cost / 2 + altCost / 10 + cost / 10, gold());
        assertEquals(bag, bagSize());

        press(Emu.SOFT2, "shopTab", 0);
        press(Emu.SOFT2, "menuOpen", 0);
        assertEquals(1, Emu.num(game, "gameState"));
        Object player = Emu.get(game, "playerUnit");
        int x = Emu.num(player, "posX");
        Emu.hold(Emu.RIGHT, 500);
        assertTrue(Emu.num(player, "posX") > x);
    }
}
