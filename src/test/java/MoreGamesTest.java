import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** More games shows the game channel, and back returns to the main menu. */
public class MoreGamesTest {
    @Test
    public void moreGamesShowsTheChannelAndGoesBack() throws Exception {
        Steps.mainMenu();
        Steps.open(1);
        assertEquals(3, Emu.num(Steps.screen(), "gameState"));
        Emu.press(Emu.SOFT2);
        Steps.waitPage(0);
    }
}
