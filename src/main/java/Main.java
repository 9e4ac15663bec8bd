/*
 * Builds the GameCanvas while the MIDlet is constructed, which starts the game thread;
 * requestShutdown clears running so that loop exits.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance = null;
    public static boolean running = true;

    public Main() {
        instance = this;
        try {
            new GameCanvas(this);
        } catch (Exception e) {
        }
    }
    
    protected void startApp() {}

    protected void pauseApp() {}

    protected void destroyApp(boolean u) {}

    public static void requestShutdown() {
        running = false;
    }
}
