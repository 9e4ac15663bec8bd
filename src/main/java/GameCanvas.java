/*
 * Runs the game on a full-screen canvas with its own thread, which ticks about every 50 ms until
 * Main.running goes false. Each tick updates one state in priority order: the pause screen, the
 * intro menu, an overlay, the one-time creation of the first GameCanvas2 screen, or the current
 * screen. After the update, the tick paints through repaintNow. Key presses become bit flags ORed
 * into the static keyState, and key releases clear them again. While a tutorial runs, the mapping
 * accepts only the keys its current step allows. The constructor must run before anything else
 * uses this class, because it sets instance and the static links that the other classes read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public boolean overlayActive;
    public boolean inMenu;
    private boolean firstLoad = true;
    private IntroScreen menu;
    public SmsItem hud;
    public SmsItem dialog;
    public SmsItem popup;
    public SmsItem[] buttons = new SmsItem[3];
    public SmsItem overlay;
    public static int hudSlide = 0;
    public static GameCanvas instance = null;
    
    /**
     * These values equal the MIDP key codes for '7', '9', '0', '*' and '#'; mapKeyToFlags compares
     * keys against keyStar and keyHash through these fields.
     */
    public static int key7 = 55;
    public static int key9 = 57;
    public static int key0 = 48;
    public static int keyStar = 42;
    private static int keyHash = 35;

    static {
        int[] keyCodes = new int[] { key0, key7, key9, keyStar, keyHash };
    }
    
    private static long lastTickTime = 0L;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Bitmask of held keys: keyPressed ORs flags in, keyReleased clears them, and pointerPressed
     * and the resume code overwrite the whole mask.
     */
    public static int keyState = 0;
    /**
     * Flags of the first press in a possible double press; zero means nothing is pending.
     */
    private static int pendingKeys = 0;
    private static byte tickCounter = 0;
    public static int pendingKeysPrev = 0;
    /**
     * The run loop resets the double-press tracking once tickCounter reaches this limit, so a
     * second press must come within about nine 50 ms ticks.
     */
    private static byte tickLimit = 8;
    public static int lastKeyState = 0;
    private Display display;
    public GameCanvas2 currentScreen;
    /**
     * Font.getFont(FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL), used for the loading text.
     */
    static Font font = Font.getFont(64, 0, 8);
    private long frameTime;
    /**
     * Progress of the loading bar, from 0 up to fadeMax; drawLoading advances it by one on each
     * frame it draws.
     */
    public static int fadeStep = 0;
    public static int fadeMax = 159;
    private static Image loadingImage = null;
    private static Image loadingBarImage = null;
    static String[] wrappedLines = null;
    private static boolean visible = true;
    /**
     * Set from pauseAllowed when the canvas is hidden; while true, run does not advance the menu
     * or the game and paint shows only the pause screen.
     */
    private static boolean paused = false;
    public static boolean pauseAllowed = true;
    /**
     * Time of the last blink toggle; blinkOn flips at the first tick more than 200 ms after it and
     * makes the pause text flash.
     */
    private static long blinkTime;
    private static boolean blinkOn;
    private static boolean sized;

    /**
     * The order matters: the static links to this canvas and the cell size are set before the
     * SmsItem and Sprite setup and before the intro menu is built.
     */
    public GameCanvas(MIDlet midlet) {
        display = Display.getDisplay(midlet);
        setFullScreenMode(true);
        GameCanvas2.canvas = this;
        GameCanvas2.cellWidth = 19;
        // Rows are one pixel taller than tinyFont.
        GameCanvas2.cellHeight = (byte)(GameCanvas2.tinyFont.getHeight() + 1);
        instance = this;
        SmsItem.menu = this;
        SmsItem.init();
        Sprite.init();
        Entity.loadBundle("/lang.dat");
        inMenu = true;
        menu = new IntroScreen();
        lastTickTime = System.currentTimeMillis();
        GameCanvas2.loadAllRecords();
        Sprite.playMusic(10);
        display.setCurrent(this);
        // The thread starts last, so run never sees a null menu or an unset lastTickTime.
        new Thread(this).start();
    }

    /**
     * Draws the centred loading image, a bar revealed from the top in proportion to
     * fadeStep/fadeMax, and wrapped text above the bottom edge.
     */
    public static void drawLoading(Graphics g) {
        if (fadeStep > fadeMax || loadingImage == null) {
            return;
        }
        // Subtraction binds tighter than >>, so y is (screenHeight - height) / 2; with height 100,
        // y = 110. Anchor 17 is HCENTER | TOP.
        g.drawImage(loadingImage, screenWidth >> 1, screenHeight - loadingImage.getHeight() >> 1, 17);
        // The clip shows only the top part of the bar; with a 40 px bar at fadeStep 80, the
        // visible height is 40*80/159 = 20 px.
        g.setClip(0, screenHeight - loadingBarImage.getHeight() >> 1, screenWidth, loadingBarImage.getHeight() * fadeStep / fadeMax);
        g.drawImage(loadingBarImage, screenWidth >> 1, screenHeight - loadingBarImage.getHeight() >> 1, 17);
        String s;
        // Wrapped only once: text 300 plus the entry at 277 offset by Actor.random(10), kept
        // until wrappedLines is nulled.
        if (wrappedLines == null) {
            s = Entity.getText(300);
            s += Entity.getText(277 + Actor.random(10));
            // Wraps the text 20 px narrower than the screen, so 10 px of margin remain on each
            // side of the centred lines.
            wrappedLines = TextResource.wrapText(s, screenWidth - 20, font, '\n');
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(-1);
        g.setFont(font);
        for (int i = 0; i < wrappedLines.length; i++) {
            // The last line always sits at screenHeight - 30 and earlier lines stack above it;
            // with three lines of 15 px, their tops are at 260, 275 and 290.
            g.drawString(wrappedLines[i], screenWidth >> 1, screenHeight - 30 - (wrappedLines.length - 1) * font.getHeight() + i * font.getHeight(), 17);
        }
        // fadeStep stops at fadeMax, so once the bar is full it stays fully shown.
        if (fadeStep < fadeMax) { fadeStep++; }
    }

    /**
     * Only one layer is drawn: the pause screen, else the menu, else the current screen or the
     * loading screen; the overlay goes on top of the last two.
     */
    public final void paint(Graphics g) {
        try {
            if (Main.instance == null) return;
            if (paused) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setFont(GameCanvas2.tinyFont);
                String txt;
                // With a music player present, a fixed label blinks in the centre and a second
                // label sits in the corner; without one, text entry 168 blinks.
                if (Sprite.musicPlayer != null) {
                    g.setColor(-1);
                    if (blinkOn) {
                        g.drawString("游戏暂停", screenWidth >> 1, screenHeight >> 1, 17);
                    }
                    // Anchor 40 is RIGHT | BOTTOM, which pins the label to the bottom-right
                    // corner.
                    g.drawString("返回", screenWidth - 1, screenHeight - 1, 40);
                } else {
                    g.setColor(-1);
                    txt = Entity.getText(168);
                    if (blinkOn) {
                        g.drawString(txt, screenWidth >> 1, screenHeight >> 1, 17);
                    }
                }
                return;
            }
            if (inMenu) {
                menu.paintFrame(g);
            } else {
                if (currentScreen != null) {
                    currentScreen.paint(g);
                } else if (screenWidth != 0) {
                    drawLoading(g);
                }
                if (overlayActive) overlay.paint(g, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Maps a key code to its key flag bits; the left soft key gives 64, the right one 128.
    private int mapKeyToFlags(int keyCode) {
        gameMapping: {
            if (Game.tutorialActive && !paused) {
                // While equipWarning is set, every direction key, by digit or by game action,
                // yields only the 32768 flag and so never moves anything.
                if (GameCanvas2.equipWarning && (keyCode == 50 || keyCode == 52 || keyCode == 54 || keyCode == 56 || getGameAction(keyCode) == 1 || getGameAction(keyCode) == 6 || getGameAction(keyCode) == 2 || getGameAction(keyCode) == 5)) return 32768;
                modeSwitch: switch (Game.tutorialId) {
                    case 0:
                        switch (Game.tutorialStep) {
                            case 0:
                            case 5:
                            case 8:
                                // In these steps only fire or key 5 gives a flag (32); every other
                                // key yields 0 and sets nothing.
                                return keyCode == 53 || getGameAction(keyCode) == 8 ? 32 : 0;
                            case 1:
                            case 10:
                                // In steps 1 and 10, the codes grouped with -6 also count as fire;
                                // every other key gives 32768.
                                if (keyCode == 53 || getGameAction(keyCode) == 8) return 32;
                                switch (keyCode) {
                                    case -21:
                                    case -6:
                                    case 21:
                                        return 32;
                                    default:
                                        return 32768;
                                }
                            case 3:
                            case 9:
                            case 12:
                                // In steps 3, 9 and 12, both soft-key groups act as fire and
                                // return 32 instead of 64 or 128.
                                if (keyCode == 53 || getGameAction(keyCode) == 8) return 32;
                                switch (keyCode) {
                                    case -22:
                                    case -7:
                                    case 22:
                                        return 32;
                                    case -21:
                                    case -6:
                                    case 21:
                                        return 32;
                                    default:
                                        return 32768;
                                }
                            case 4:
                                // Step 4 permits full movement: digits 2/4/6/8 and the matching
                                // game actions give 2/8/16/4, and the soft keys give 128 or 64, as
                                // in the general table.
                                if (keyCode == 53 || getGameAction(keyCode) == 8) return 32;
                                if (keyCode == 50 || getGameAction(keyCode) == 1) return 2;
                                if (keyCode == 52 || getGameAction(keyCode) == 2) return 8;
                                if (keyCode == 54 || getGameAction(keyCode) == 5) return 16;
                                if (keyCode == 56 || getGameAction(keyCode) == 6) return 4;
                                switch (keyCode) {
                                    case -22:
                                    case -7:
                                    case 22:
                                        return 128;
                                    case -21:
                                    case -6:
                                    case 21:
                                        return 64;
                                    default:
                                        return 32768;
                                }
                            case 6:
                                switch (Game.weaponKey) {
                                    case 0:
                                        // Only the key chosen by weaponKey yields a flag here; with
                                        // weaponKey 2, only key 0 gives 8192 and every other key
                                        // gives 0.
                                        return keyCode == keyStar ? 4096 : 0;
                                    case 1:
                                        return keyCode == keyHash ? 16384 : 0;
                                    case 2:
                                        return keyCode == 48 ? 8192 : 0;
                                    case 3:
                                        return keyCode == 55 ? 1024 : 0;
                                    case 4:
                                        return keyCode == 57 ? 2048 : 0;
                                    default:
                                        break;
                                }
                                // Sub-mode 6 with an unmatched weaponKey, and sub-mode 7, go on to
                                // the summonKey check.
                                break;
                            case 7:
                                break;
                            default:
                                // Other sub-modes leave modeSwitch and use the tutorialStep table
                                // after it.
                                break modeSwitch;
                        }
                        // After step 6 or 7, only the key chosen by summonKey gives its flag; for
                        // example, summonKey 3 makes key 7 give 1024 and every other key give 0.
                        switch (Game.summonKey) {
                            case 0:
                                return keyCode == keyStar ? 4096 : 0;
                            case 1:
                                return keyCode == keyHash ? 16384 : 0;
                            case 2:
                                return keyCode == 48 ? 8192 : 0;
                            case 3:
                                return keyCode == 55 ? 1024 : 0;
                            case 4:
                                return keyCode == 57 ? 2048 : 0;
                            default:
                                break;
                        }
                        // An unmatched summonKey, like input mode 1, ends in the tutorialStep table
                        // after modeSwitch.
                        break;
                    case 1:
                        break;
                    case 2:
                        // tutorialId 2 has its own steps: 0 accepts fire and the -6 group, 2 maps
                        // both soft keys to fire, and 3 maps fully.
                        switch (Game.tutorialStep) {
                            case 0:
                                if (keyCode == 53 || getGameAction(keyCode) == 8) return 32;
                                switch (keyCode) {
                                    case -21:
                                    case -6:
                                    case 21:
                                        return 32;
                                    default:
                                        return 32768;
                                }
                            case 2:
                                if (keyCode == 53 || getGameAction(keyCode) == 8) return 32;
                                switch (keyCode) {
                                    case -22:
                                    case -7:
                                    case 22:
                                        return 32;
                                    case -21:
                                    case -6:
                                    case 21:
                                        return 32;
                                    default:
                                        return 32768;
                                }
                            case 3:
                                if (keyCode == 53 || getGameAction(keyCode) == 8) return 32;
                                if (keyCode == 50 || getGameAction(keyCode) == 1) return 2;
                                if (keyCode == 52 || getGameAction(keyCode) == 2) return 8;
                                if (keyCode == 54 || getGameAction(keyCode) == 5) return 16;
                                if (keyCode == 56 || getGameAction(keyCode) == 6) return 4;
                                switch (keyCode) {
                                    case -22:
                                    case -7:
                                    case 22:
                                        return 128;
                                    case -21:
                                    case -6:
                                    case 21:
                                        return 64;
                                    default:
                                        return 32768;
                                }
                            default:
                                // Other steps of tutorialId 2 skip every tutorial table and use
                                // the general mapping below.
                                break gameMapping;
                        }
                    default:
                        // Tutorial ids other than 0, 1 and 2 also use the general mapping.
                        break gameMapping;
                }
                // Reached by tutorialId 1, and by tutorialId 0 when its own step table or its
                // summonKey check found no match.
                switch (Game.tutorialStep) {
                    case 0:
                    case 3:
                    case 5:
                        return keyCode == 53 || getGameAction(keyCode) == 8 ? 32 : 0;
                    case 1:
                        if (keyCode == 53 || getGameAction(keyCode) == 8) return 32;
                        switch (keyCode) {
                            case -22:
                            case -7:
                            case 22:
                                return 32;
                            case -21:
                            case -6:
                            case 21:
                                return 32;
                            default:
                                return 32768;
                        }
                    case 2:
                        if (keyCode == 53 || getGameAction(keyCode) == 8) return 32;
                        if (keyCode == 50 || getGameAction(keyCode) == 1) return 2;
                        if (keyCode == 52 || getGameAction(keyCode) == 2) return 8;
                        if (keyCode == 54 || getGameAction(keyCode) == 5) return 16;
                        if (keyCode == 56 || getGameAction(keyCode) == 6) return 4;
                        switch (keyCode) {
                            case -22:
                            case -7:
                            case 22:
                                return 128;
                            case -21:
                            case -6:
                            case 21:
                                return 64;
                            default:
                                return 32768;
                        }
                    case 4:
                        // Step 4 accepts only the key chosen by specialKey; with an unmatched
                        // specialKey, the key falls through to the general mapping.
                        switch (Game.specialKey) {
                            case 0:
                                return keyCode == keyStar ? 4096 : 0;
                            case 1:
                                return keyCode == keyHash ? 16384 : 0;
                            case 2:
                                return keyCode == 48 ? 8192 : 0;
                            case 3:
                                return keyCode == 55 ? 1024 : 0;
                            case 4:
                                return keyCode == 57 ? 2048 : 0;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The general mapping gives one bit per key: 2 up, 4 down, 8 left, 16 right, 32 fire,
        // 64/128 the soft-key groups, and 256, 512, 1024, 2048, 4096, 8192 and 16384 for keys 1,
        // 3, 7, 9, *, 0 and #.
        switch (keyCode) {
            case 35:
                return 16384;
            case 42:
                return 4096;
            case 48:
                return 8192;
            case 49:
                return 256;
            case 50:
                return 2;
            case 51:
                return 512;
            case 52:
                return 8;
            case 53:
                return 32;
            case 54:
                return 16;
            case 55:
                return 1024;
            case 56:
                return 4;
            case 57:
                return 2048;
            default:
                // Codes that are not digits, '*' or '#' use the MIDP game actions UP=1, LEFT=2,
                // RIGHT=5, DOWN=6 and FIRE=8.
                switch (getGameAction(keyCode)) {
                    case 1:
                        return 2;
                    case 2:
                        return 8;
                    case 5:
                        return 16;
                    case 6:
                        return 4;
                    case 8:
                        return 32;
                    default:
                        switch (keyCode) {
                            case -22:
                            case -7:
                            case 22:
                                return 128;
                            case -21:
                            case -6:
                            case 21:
                                return 64;
                            default:
                                // Any unrecognised key sets the 32768 bit rather than nothing.
                                return 32768;
                        }
                }
        }
    }

    public final void keyPressed(int keyCode) {
        // While help is shown, presses are ignored entirely, including for double-press tracking.
        if (Game.helpActive) return;
        // During a tutorial, only the listed sub-modes take keys and the rest drop the press.
        // Outside a tutorial, or while paused, every key is mapped.
        if (Game.tutorialActive && !paused) {
            switch (Game.tutorialId) {
                case 2:
                    switch (Game.tutorialStep) {
                        case 0:
                        case 2:
                        case 3:
                            keyState |= mapKeyToFlags(keyCode);
                        default:
                            break;
                    }
                    break;

                case 1:
                    switch (Game.tutorialStep) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            keyState |= mapKeyToFlags(keyCode);
                            break;
                    }
                    break;

                case 0:
                    switch (Game.tutorialStep) {
                        case 0:
                        case 1:
                        case 4:
                        case 6:
                        case 7:
                        case 9:
                        case 10:
                        case 12:
                        case 3:
                        case 5:
                        case 8:
                            keyState |= mapKeyToFlags(keyCode);
                            break;
                    }
                    break;
            }
        } else {
            keyState |= mapKeyToFlags(keyCode);
        }
        // Track a sequence of two distinct key presses within the tick limit
        if (lastKeyState == 0) {
            int keys = keyState;
            if (pendingKeys == 0) {
                pendingKeys = keys;
                tickCounter = 0;
            } else if ((((pendingKeysPrev == 0) ? 1 : 0) & ((pendingKeys == keys) ? 1 : 0)) != 0) {
                pendingKeys = 0;
                pendingKeysPrev = keys;
            } else if ((((pendingKeysPrev != 0) ? 1 : 0) & ((pendingKeys != 0) ? 1 : 0) & ((pendingKeys != pendingKeysPrev) ? 1 : 0)) != 0) {
                resetKeyState();
            }
        }
        // Remembers the mask so that a further press made while a key is held skips the tracking.
        lastKeyState = keyState;
    }

    public final void keyReleased(int keyCode) {
        if (Game.helpActive) return;
        // Any release clears both confirmation flags in GameCanvas2.
        GameCanvas2.cancelRequested = false;
        GameCanvas2.confirmed2 = false;
        // XOR with 0xFFFFFFFF inverts the mask, so only the released key's bits are cleared; a key
        // that maps to 0 gives an all-ones mask and clears nothing. The release is mapped with the
        // tutorial state current at release time.
        keyState &= mapKeyToFlags(keyCode) ^ 0xFFFFFFFF;
        lastKeyState = 0;
    }

    protected final void pointerPressed(int x, int y) {
        // A tap in the 40x40 bottom-left corner sets keyState to exactly 64, and one in the
        // bottom-right corner sets it to 128, replacing any held keys.
        if (x < 40 && y > screenHeight - 40) keyState = 64;
        if (x > screenWidth - 40 && y > screenHeight - 40) keyState = 128;
    }

    /**
     * Clears the whole double-press state and restarts the window count.
     */
    private static void resetKeyState() {
        pendingKeys = 0;
        tickCounter = 0;
        pendingKeysPrev = 0;
    }

    /**
     * Sound resumes here only when the game is not paused; otherwise run resumes it when the pause
     * ends.
     */
    public final void showNotify() { if (!paused) Sprite.onShow(); visible = true; }

    /**
     * Stops sound, asks the current screen to redraw fully, and pauses only if pauseAllowed is
     * true.
     */
    public final void hideNotify() { Sprite.onHide(); if (currentScreen != null) currentScreen.markDirty(); visible = false; paused = pauseAllowed; }

    /**
     * serviceRepaints blocks until paint has finished, so each tick's frame is drawn before the
     * thread sleeps; instance must already be set.
     */
    public static void repaintNow() { instance.repaint(); instance.serviceRepaints(); }

    /**
     * Only records that a size change happened; screenWidth and screenHeight keep their values.
     */
    public final void sizeChanged(int w, int h) { if (!sized) sized = true; }

    public final void run() {
        // If shutdown was requested before the loop starts, the thread stops sound and destroys
        // the MIDlet at once.
        if (!Main.running) { Sprite.onHide(); ((MIDlet)Main.instance).notifyDestroyed(); return; }
        long start;
        while (Main.running) {
            try {
                start = System.currentTimeMillis();
                // The post-increment compares the old value, so the reset happens on the ninth
                // tick after tracking restarts, when the counter reads 8.
                if (tickCounter++ >= tickLimit) resetKeyState();
                long now = System.currentTimeMillis();
                if ((now - blinkTime) > 200L) { blinkTime = now; blinkOn = !blinkOn; }
                if (paused) {
                    // The pause ends at once if an overlay is active, or when the canvas is
                    // visible and the 128 flag is held; keyState is cleared so that press does not
                    // reach the game.
                    if (overlayActive) { keyState = 0; paused = false; Sprite.onShow(); }
                    else if (visible && ((keyState & 128) != 0) ) { keyState = 0; paused = false; Sprite.onShow(); }
                } else if (inMenu) { menu.update(); }
                else if (overlayActive) { overlay.update(); }
                else if (firstLoad) {
                    menu = null;
                    // A failed image load is ignored; a null loadingImage makes drawLoading draw
                    // nothing.
                    try { if (loadingImage == null) loadingImage = GameCanvas2.loadImage("loading.png"); if (loadingBarImage == null) loadingBarImage = GameCanvas2.loadImage("loading1.png"); } catch (Exception ee) {}
                    // The first game screen is created on the first tick that is not paused and
                    // finds neither the menu nor an overlay active; firstLoad makes this happen
                    // only once.
                    currentScreen = new GameCanvas2((byte)-2);
                    firstLoad = false;
                } else if (currentScreen != null && visible) { currentScreen.tick(); }
                repaintNow();
                // lastTickTime advances by exactly 50 ms per tick, however long the tick really
                // took.
                lastTickTime += 50L;
                frameTime = System.currentTimeMillis() - start;
                // Sleeps for the rest of the 50 ms budget: a 12 ms frame sleeps 38 ms, and a frame
                // of 50 ms or more does not sleep.
                if (frameTime < 50L) try { Thread.sleep(50L - frameTime); } catch (Exception ee) {}
            } catch (Exception e) { e.printStackTrace(); }
        }
        // Runs once requestShutdown has cleared Main.running and the loop has ended.
        Sprite.onHide();
        ((MIDlet)Main.instance).notifyDestroyed();
    }
}
