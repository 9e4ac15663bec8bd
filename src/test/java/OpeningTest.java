import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The opening is watched through; then the tables load and the main menu opens. */
public class OpeningTest {
    @Test
    public void theOpeningPlaysThroughThenTheMainMenuOpens() throws Exception {
        Steps.title();
        Steps.leaveTitle();
        Emu.press(Emu.SOFT1);
        Emu.waitFor("the cutscene's last part", new Emu.Cond() {
            boolean ok() {
                if (Emu.num(Steps.intro(), "state") == 0) Emu.press(Emu.SOFT1); // a press can fall between two frames
                return Emu.num(Steps.intro(), "state") >= 3;
            }
        }, 60000);
        Steps.waitPage(0);
        assertNotNull(Emu.get("Actor", "sineTable"));
    }
}
