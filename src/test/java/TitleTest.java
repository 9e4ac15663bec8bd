import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The MIDlet starts on the title, where LEFT and RIGHT set the volume within 0..100. */
public class TitleTest {
    @Test
    public void startsOnTheTitleWhoseVolumeStaysWithinBounds() throws Exception {
        Steps.title();
        assertSame(Steps.canvas(), Emu.display.getCurrent());
        final int v = volume();
        Emu.waitFor("the title taking keys", new Emu.Cond() { // its first ticks can be slow: a press can fall between two
            boolean ok() {
                if (volume() != v) return true;
                Emu.press(Emu.RIGHT);
                return false;
            }
        }, 10000);
        assertEquals(v + 10, volume());
        Emu.press(Emu.RIGHT, 8);
        assertEquals(100, volume());
        Emu.press(Emu.LEFT, 12);
        assertEquals(0, volume());
    }

    static int volume() {
        return Emu.num(Emu.call("Sprite", "getVolume"));
    }
}
