/** What a player does to reach the screens the tests look at, through the running MIDlet. */
public class Steps {
    static Object canvas() {
        return Emu.get("GameCanvas", "instance");
    }

    static Object screen() {
        return Emu.get(canvas(), "currentScreen");
    }

    static int page() {
        return Emu.num("GameCanvas2", "currentMode");
    }

    static int menuRow() {
        return Emu.num("GameCanvas2", "currentMenu");
    }

    static Object intro() {
        return Emu.get(canvas(), "menu");
    }

    /** Starts the game and waits for the title's volume screen. */
    static void title() throws Exception {
        Emu.start();
        Emu.waitFor("the title", new Emu.Cond() { boolean ok() { return Emu.num(intro(), "state") == -1; } }, 20000);
        Emu.sleep(500);
    }

    /** Left soft on the title: the question whether to watch the opening, once its frames are loaded. */
    static void leaveTitle() {
        Emu.waitFor("the opening's question", new Emu.Cond() {
            boolean ok() {
                if (Emu.num(intro(), "state") == -1) Emu.press(Emu.SOFT1); // the title's frames are slow: a press can fall between two
                return Emu.num(intro(), "state") == 0 && Emu.elem(Emu.get(intro(), "frames"), 5) != null;
            }
        }, 10000);
        Emu.sleep(300);
    }

    static void waitPage(final int page) {
        Emu.waitFor("page " + page, new Emu.Cond() {
            boolean ok() { return screen() != null && Emu.num(screen(), "gameState") == 2 && page() == page; }
        }, 60000);
        Emu.sleep(300);
    }

    /** Starts the game, leaves the title and skips the opening: the main menu. */
    static void mainMenu() throws Exception {
        title();
        leaveTitle();
        Emu.waitFor("the opening skipped", new Emu.Cond() {
            boolean ok() {
                if (Emu.num(canvas(), "inMenu") == 0) return true;
                Emu.press(Emu.SOFT2);
                return false;
            }
        }, 10000);
        waitPage(0);
    }

    /** Waits until the main menu's entry has slid in: only then does it take keys. */
    static void menuSettled() {
        Emu.waitFor("the menu entry", new Emu.Cond() { boolean ok() { return Emu.num(screen(), "animFrames") <= 0; } }, 10000);
    }

    /** Moves the main menu to an entry with RIGHT and opens it. */
    static void open(int entry) {
        for (int i = 0; i < 8 && menuRow() != entry; i++) {
            menuSettled();
            Emu.press(Emu.RIGHT);
        }
        menuSettled();
        Emu.press(Emu.FIRE);
        Emu.sleep(500);
    }

    /** The level being played, once it runs (Game state 1). */
    static Object level() {
        Emu.waitFor("a level in play", new Emu.Cond() {
            boolean ok() {
                Object s = screen();
                return s != null && s.getClass().getName().equals("Game") && Emu.num(s, "gameState") == 1
                        && Emu.get(s, "playerUnit") != null;
            }
        }, 60000);
        return screen();
    }

    /** From the main menu: a new game in the first mode, through the world-map intro, into level code 0. */
    static Object newGame() {
        open(0);
        waitPage(21);
        return newGameFromModePage();
    }

    /** From the mode page: the mode chosen and the world-map intro paged with FIRE until the first level's screen is current. */
    static Object modeChosen() {
        Emu.press(Emu.FIRE);
        Emu.waitFor("the level", new Emu.Cond() {
            boolean ok() {
                if (screen().getClass().getName().equals("Game")) return true;
                Emu.press(Emu.FIRE);
                return false;
            }
        }, 30000);
        return screen();
    }

    /** From the mode page: the mode chosen, the world-map intro and the first level. */
    static Object newGameFromModePage() {
        modeChosen();
        return level();
    }

    /** A new game, its opening dialog paged through with FIRE: the player in control at level code 0. */
    static Object play() {
        return talkThrough(newGame());
    }

    static Object talkThrough(final Object game) {
        Emu.waitFor("the player in control", new Emu.Cond() {
            boolean ok() {
                if (Emu.num(game, "dialogActive") == 0 && Emu.num(game, "levelDone") == 0) return true;
                Emu.press(Emu.FIRE);
                return false;
            }
        }, 30000);
        return game;
    }

    /** From the main menu: a new game whose first level loads as the given code (where earlier play would stand). */
    static Object newGameAt(final int code) {
        open(0);
        waitPage(21);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the level at code " + code, new Emu.Cond() {
            boolean ok() {
                Emu.set("GameCanvas2", "lastCode", new Integer(code)); // held until the loader reads it
                return screen().getClass().getName().equals("Game");
            }
        }, 60000);
        return screen();
    }

    /** Right soft in play opens the SMS shop (page 9); DOWN to the row, FIRE opens its item's purchase prompt. */
    static Object shopPrompt(final Object game, int row) {
        Emu.press(Emu.SOFT2);
        Emu.waitFor("the shop", new Emu.Cond() { boolean ok() { return Emu.num(game, "menuOpen") == 1 && page() == 9; } }, 10000);
        Emu.sleep(300);
        Emu.press(Emu.DOWN, row);
        Emu.press(Emu.FIRE);
        await(canvas(), "overlayActive", 1);
        return Emu.get(canvas(), "overlay");
    }

    /** FIRE on the level's dialog panel whenever it stands fully open, until the condition holds. */
    static void readUntil(final Object game, String what, final Emu.Cond c, long ms) {
        Emu.waitFor(what, new Emu.Cond() {
            boolean ok() {
                if (c.ok()) return true;
                if (Emu.num(game, "dialogHeight") == 38) Emu.press(Emu.FIRE); else Emu.sleep(100);
                return false;
            }
        }, ms);
    }

    /** Waits until the level's clock moves on: the level takes keys. */
    static void waitClock(final Object game) {
        final long c = ((Long) Emu.get(game, "clockMs")).longValue();
        Emu.waitFor("game time", new Emu.Cond() { boolean ok() { return ((Long) Emu.get(game, "clockMs")).longValue() > c; } }, 10000);
    }

    /** Left soft in play, RIGHT along the in-game menu's tab row to the tab (pages 3, 7, 4, 5, 6), DOWN into it. */
    static void openTab(Object game, int tab) {
        waitClock(game);
        Emu.press(Emu.SOFT1);
        await(game, "menuOpen", 1);
        Emu.sleep(200);
        Emu.press(Emu.RIGHT, tab);
        menuPage(new int[] { 3, 7, 4, 5, 6 }[tab]);
        Emu.press(Emu.DOWN);
    }

    /** Waits for a page of the in-game menu (Game's own gameState hides the menu screen's). */
    static void menuPage(final int page) {
        Emu.waitFor("page " + page, new Emu.Cond() { boolean ok() { return page() == page; } }, 10000);
        Emu.sleep(300);
    }

    /** Loads level code as the game moves between levels: lastCode set, a new loading screen made current. */
    static Object enterLevel(int code) throws Exception {
        Emu.set("GameCanvas2", "lastCode", new Integer(code));
        Emu.set(canvas(), "currentScreen", Emu.cls("GameCanvas2").getDeclaredConstructor(byte.class).newInstance(new Byte((byte) 1)));
        return level();
    }

    /** Waits until a field of a game object holds the value. */
    static void await(final Object o, final String field, final int value) {
        Emu.waitFor(field + " " + value, new Emu.Cond() { boolean ok() { return Emu.num(o, field) == value; } }, 10000);
    }

    /** The names of the record stores, space-separated. */
    static String stores() {
        Object[] names = (Object[]) Emu.call("javax.microedition.rms.RecordStore", "listRecordStores");
        String s = "";
        for (int i = 0; names != null && i < names.length; i++) s += names[i] + " ";
        return s;
    }
}
