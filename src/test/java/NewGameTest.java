import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** A new game: the mode page (the third mode locked), the world-map intro, the first level. */
public class NewGameTest {
    @Test
    public void aNewGameChoosesTheModeAndStartsTheFirstLevel() throws Exception {
        Steps.mainMenu();
        Steps.open(0);
        Steps.waitPage(21);
        Emu.press(Emu.DOWN);
        assertEquals(1, Emu.num("GameCanvas2", "introLayout"));
        Emu.press(Emu.DOWN);
        assertEquals("the third mode stays locked", 1, Emu.num("GameCanvas2", "introLayout"));
        Emu.press(Emu.UP);
        Object game = Steps.newGameFromModePage();
        assertEquals(0, Emu.num("GameCanvas2", "lastCode"));
        assertNotNull(Emu.get(game, "playerUnit"));
    }
}
