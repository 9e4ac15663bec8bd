import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** J4, J5: the opening is watched through; then the tables load and the main menu opens. */
public class OpeningTest {
    @Test
    public void theOpeningPlaysThroughThenTheMainMenuOpens() throws Exception {
        Steps.title();
        Steps.leaveTitle();
        Emu.press(Emu.SOFT1);
        Emu.waitFor("the cutscene's last part", new Emu.Cond() {
            boolean ok() { return Emu.num(Steps.intro(), "state") == 3; }
        }, 30000);
        Steps.waitPage(0);
        assertNotNull(Emu.get("Actor", "sineTable"));
    }
}
