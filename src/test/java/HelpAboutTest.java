import org.junit.Test;

/** Help and about open from the main menu and go back to it. */
public class HelpAboutTest {
    @Test
    public void helpAndAboutOpenAndGoBack() throws Exception {
        Steps.mainMenu();
        Steps.open(5);
        Steps.waitPage(11);
        Emu.press(Emu.SOFT2);
        Steps.waitPage(0);
        Steps.open(6);
        Steps.waitPage(12);
        Emu.press(Emu.SOFT2);
        Steps.waitPage(0);
    }
}
