/*
 * Runs the menu, loading and save side of the game and swaps whole screens by assigning
 * canvas.currentScreen. The constructor picks a gameState and may start run on a worker thread,
 * which reads the pak index, the tables in lut_s60.dat, sprites or a level header. tick advances
 * timers, particles and input once per frame, and paint draws the state, handing state 2 to
 * drawScreen. handleKeys and openPage share static page state (currentMode, currentMenu, cursor,
 * busy) with the drawing code. Dialog answers travel through busy, actionDone and canAct across
 * later paints. Slot saves use one RecordStore per slot; settings and high scores use the store
 * named all.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Screen and menu state shared across many modes. Much of it is static, so it outlives any single
 * instance. The ((Game) this) casts below require the running instance to be a Game.
 *
 * Draws the menu, shop, loading and intro screens. Several paths also advance animation and dialog
 * state inside the draw call, so each paint moves a screen one step and the visible speed follows
 * the repaint rate.
 *
 * Drawing helpers for several menu screens. Many fields are static, so values such as busy and
 * gameMode are shared by every instance.
 *
 * Draws the inventory grid, the squad and equipment screen, the stat panel, shaded item markers
 * and the tiled map background, using shared sprite tables.
 *
 * run performs the loading work for the current gameState; paint draws that state.
 */
public class GameCanvas2 implements Runnable {
    /**
     * Holds the four board images that openPage(22) loads from /mainMap_Board0.png to
     * /mainMap_Board3.png while currentGame is null. drawMainScreen frames the map with them
     * (bottom, top, left, right) and reads their sizes, so all four must be loaded before mode 22
     * is drawn.
     */
    private Image[] images = new Image[4];
    /**
     * Written as the first byte of every slot record by saveRecord and overwritten with the stored
     * byte by restoreState, so after a load it holds the version that was read.
     */
    public static int saveVersion = 1;
    private String[] hints;
    /**
     * Top row of the three-row window over the mode-4 grid of four columns. It moves by one when
     * scrollPosition leaves the window: with pendingCount 0 the window shows rows 0 to 2, and
     * scrollPosition 12 (row 3) raises it to 1.
     */
    private static int pendingCount;
    /**
     * Last row index of the mode-4 grid. openPage(4) sets it to Unit.effects.size() / 4 with a
     * floor of 2, and scrollPosition is kept below (visibleRows + 1) * 4, so 10 effects give 2 and
     * 12 cells.
     */
    private int visibleRows = 6;
    private static int scrollPosition;
    /**
     * Index into Unit.squads of the squad shown on the mode-5 page. In this class it is taken from
     * enabledIndices, so it names an active squad whenever enabledSquadCount() is not zero.
     */
    public int selectedIndex;
    /**
     * Slot-prompt state for the load (10) and save (33) pages: 0 means no prompt and 1 means the
     * question about an occupied slot is open. drawScreen sets it back to 0 once the closing popup
     * has shrunk away.
     */
    private int confirmState = 0;
    /**
     * Position of selectedIndex within enabledIndices, so left and right on mode 5 step through
     * active squads only and wrap at both ends.
     */
    private int subIndex = 0;
    /**
     * True while focus is on the row of five tab icons at the top of the in-game menu rather than
     * in the page body. Left and right then switch tabs, down moves into the body, and drawScreen
     * highlights the current tab only while it is set.
     */
    private static boolean cursorVisible;
    /**
     * Base x used by drawStats for the weapon icon and the stat labels, and by drawSquads for the
     * strip of five cells, which starts at 75 - 33 + 78 - 48 - 10 = 62.
     */
    private static int cellSize = 75;
    private static boolean confirmPending;
    /**
     * Set by openPage(18). On the next drawScreen the y of the selected button is copied into
     * contentY once and the flag is cleared, so the score page starts at its selection.
     */
    private static boolean flagC;
    /**
     * Set by the state-2 constructor to minus the width of buttonSprites[0] and added to the
     * selected caption's width, so selectedTextWidth, which smoothOffset eases toward, is that
     * much narrower than the text.
     */
    private static int textPadding;
    /**
     * Each of the three flags named cheat… is set when the digits typed on page 20 equal entry 0,
     * 2 or 3 of cheatCodes; entry 1 sets musicEnabled instead.
     */
    public static boolean cheatOneEntered = false;
    /**
     * Starts true. While it is true, each constructor call sets unlockedLevel to 12. It is also
     * set by entry 1 of cheatCodes.
     */
    private static boolean musicEnabled = true;
    public static boolean cheatTwoEntered = false;
    public static boolean cheatThreeEntered = false;
    /**
     * RecordStore names for the three save slots; the row chosen on pages 10 and 33 indexes this
     * array and the three slot tables below.
     */
    private static String[] playerNames = new String[] { "player0", "player1", "player2"};
    /**
     * Whether each of the three slots holds a save. writeSettings and readSettings store the other
     * slot tables only for slots whose flag is true, and drawSlots shows an empty label for the
     * rest.
     */
    private static boolean[] flags = new boolean[3];
    /**
     * Per-slot copy of lastCode at save time. Loading a slot restores lastCode from it, and
     * drawSlots uses it to name the place.
     */
    private static byte[] buffer = new byte[3];
    /**
     * Per-slot copy of Actor.level at save time, restored into Actor.level on load and shown on
     * the slot page.
     */
    private static byte[] byteFlags = new byte[3];
    /**
     * Per-slot time text from getDateString, drawn as the first line of an occupied slot; null for
     * slots never saved.
     */
    private static String[] playerSnapshots = new String[] { null, null, null};
    /**
     * Names read from the start of lut_s60.dat. The leading count is a signed byte, so at most 127
     * names fit.
     */
    private static String[] lutNames;
    /**
     * Font.getFont(face, style, size) with the MIDP constants: 0, 1, 16 is system face, bold,
     * large; 0, 1, 8 is system, bold, small; 64, 0, 8 is proportional, plain, small.
     */
    public static final Font largeFont = Font.getFont(0, 1, 16);
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font tinyFont = Font.getFont(64, 0, 8);
    /**
     * Frame indices into Sprite.sprites[20] used by drawItems. A particle's life picks index 5 -
     * life * 5 / 128: life 127 gives index 1 and frame 2, life 64 gives index 3 and frame 0, life
     * 0 gives index 5 and frame 2, so a particle shows 2, 1, 0, 1, 2 as it fades.
     */
    private static byte[] shadeLevels = new byte[] { 2, 2, 1, 0, 1, 2};
    /**
     * Row height of a button in the page list: openPage and drawScreen add cellWidth + 4 per
     * button, and textOffset centres text in it. cellHeight is the height of one label or text
     * line and the divisor of itemsPerPage.
     */
    public static byte cellWidth = 18;
    public static byte cellHeight = 15;
    private String[] statLines = new String[5];
    /**
     * The map board unit made once by openPage(22). Every map move replays playAnim(menuRow, …) on
     * it, and drawMainScreen draws it near the screen centre.
     */
    public static Unit currentGame;
    private static boolean flagE = false;
    /**
     * Set to 0 on each path in this class that starts a level.
     */
    public static byte gameMode;
    /**
     * splashShown, splashStartTime and pauseFrame drive the splash in tick: the first inGame tick
     * only sets splashShown, the next starts the clock, after 2000 ms pauseFrame is set, and the
     * tick after that swaps in the state-2 menu.
     */
    private static boolean splashShown;
    public boolean animating;
    /**
     * Two ten-entry high-score tables kept in descending order by recordScore; clearOnNext picks
     * which one the score page draws. writeScores and readScores store only timesB.
     */
    private static long[] timesA = new long[10];
    private static long[] timesB = new long[10];
    /**
     * Checked by handleKeys on page -1: while it is set, one call clears it instead of opening
     * page 0. loadAllRecords sets it around deleting the settings store.
     */
    private static boolean skipNext;
    /**
     * The canvas whose currentScreen field is replaced to move between screens, for example new
     * GameCanvas2((byte) 1) to start loading a level.
     */
    public static GameCanvas canvas;
    /**
     * counter, levelFlags and levelCount come from the level header read by openLevelStream.
     * counter and levelFlags are handed to the Game constructor, and counter 1 stops run from
     * raising unlockedLevel.
     */
    private static byte counter;
    private static byte levelFlags;
    public static byte levelCount;
    /**
     * Set from the first byte of the level header. When true the header carries two region bytes
     * for Entity.setRegion; otherwise two UTF strings that are read and dropped.
     */
    private static boolean hasExtraData;
    /**
     * Index of the level to load; openLevelStream opens level(lastCode + 1).dat, and each save
     * slot stores it.
     */
    public static byte lastCode;
    private static String statusText = "?";
    private static boolean firstLoad = true;
    /**
     * currentScreen2 is drawn centred on white during the splash and dropped when the menu takes
     * over; currentScreen is loaded beside it. Both are made once, from a.png and a2.png, on the
     * first resource load.
     */
    private static Sprite currentScreen2;
    public static Sprite currentScreen;
    /**
     * Toggled by updateBlink every 200 ms or more; paint uses it to blink the pause text and the
     * bottom hint.
     */
    public static boolean flashOn;
    public static long elapsedTime2;
    private static boolean pauseFrame;
    private static long splashStartTime;
    /**
     * Item index of the caption row added by showDialog. refreshCaption rewrites the page counter
     * there, and fire on modes 1 and 13 compares the selected item with it.
     */
    private static byte currentIndex;
    /**
     * ready and showRightArrow are assigned only in setTransition. drawScreen draws the left
     * soft-key sprite Sprite.sprites[116][0] when ready is set (or a plain button is selected) and
     * the right one, Sprite.sprites[116][1], while showRightArrow is set.
     */
    private static boolean ready;
    private static boolean showRightArrow;
    /**
     * Scroll memory per page: two bytes per mode (selectedRow, then firstVisibleLine) here and one
     * contentY in savedRows. 74 bytes and 37 ints cover modes 0 to 36; openPage indexes them by
     * mode, so a larger mode number would run past them.
     */
    private static byte[] savedPositions = new byte[74];
    private static int[] savedRows = new int[37];
    /**
     * Number of rows on list pages; the down key stops at itemCount - 1. addButton also counts
     * into it.
     */
    private static int itemCount;
    /**
     * Count of selectable items passed while handleKeys searches for the selected row. It equals
     * selectedRow when the row is found and stays -1 on a page without selectable items.
     */
    private static int pageIndex;
    /**
     * lastTick, pulseStart and cancelled are updateBlink's timers; cancelled flips every 500 ms or
     * more.
     */
    private static long lastTick;
    private static long pulseStart;
    private static long frameTimer;
    private static boolean cancelled;
    /**
     * Highest level reached. run raises it to lastCode + 1 when that is at least as high and saves
     * settings. It starts at 1, and the constructor sets it to 12 while musicEnabled is true.
     */
    private static byte unlockedLevel = 1;
    /**
     * Set by tick once GameCanvas.fadeStep reaches fadeMax; until then paint for state 2 shows
     * only the loading screen.
     */
    private boolean levelReady;
    public int screenWidth;
    public int screenHeight;
    /**
     * Screen state chosen by the constructor: -3 pause text, -2 and -1 resource load and splash, 0
     * idle, 1 level load, 2 the menu, 3 an info page with its own keys. tick, run and paint each
     * switch on it.
     */
    public byte gameState = -1;
    /**
     * backgroundSprite, foregroundSprite and tileSprite are the three frames drawMap cycles
     * through with frameIndex. run nulls these and the other sprite fields before building a Game.
     */
    private Sprite backgroundSprite;
    private Sprite foregroundSprite;
    private Sprite tileSprite;
    /**
     * buttonSprites, frameSprites and arrowSprites draw the sliding main menu. frameSprites holds
     * one frame per main-menu entry, and its length bounds currentMenu there.
     */
    private Sprite[] buttonSprites;
    private Sprite[] frameSprites;
    private Sprite[] arrowSprites;
    /**
     * Counts grid frames in drawInventory, drawSquads and the shop; the scroll arrows are skipped
     * whenever it is a multiple of 10, which makes them blink.
     */
    private int tickCounter = 0;
    private Sprite logoSprite;
    /**
     * Particle state: x and y pairs in itemPositions and, per particle, remaining life, decay per
     * tick and horizontal step. allocateBuffers sizes all four together.
     */
    private short[] itemPositions;
    private byte[] itemLife;
    private byte[] itemDecay;
    private byte[] itemStep;
    public int textOffset;
    private boolean resourcesLoaded;
    boolean inGame;
    /**
     * spawnCount and spawnRate scale a new particle's step. spawnCount is the argument to
     * Actor.random, so tick forces it to at least 1 first.
     */
    private int spawnCount = 5;
    private int spawnRate = 1;
    /**
     * Top and bottom margin of the page list; contentY starts at it and itemsPerPage subtracts it
     * twice.
     */
    public byte hudOffset = 20;
    /**
     * When set, pages act as the in-game menu: handleKeys and drawScreen take branches that read
     * Game.activeScreen and call ((Game) this).toggleMenu, so the instance must then be a Game.
     */
    public boolean embedded;
    /**
     * Per-page item list built by openPage: item type, caption, image, row brightness and wrapped
     * text, all indexed by item slot and limited to 20 entries.
     */
    private byte[] itemTypes;
    private String[] captions;
    private String[][] wrappedLines;
    private Sprite[] cursorSprites;
    public Sprite[] levelSprites;
    private int[] alphas;
    public static byte currentMode;
    /**
     * Last used slot in the item arrays while a page is built (-1 when empty). openPage then adds
     * one, so afterwards it is the item count.
     */
    private byte itemIndex;
    /**
     * Rows shown after firstVisibleLine on list pages; firstVisibleLine + visibleCount is the last
     * row drawn.
     */
    private int visibleCount;
    /**
     * Item index of the first selectable item on the current page, found by openPage.
     */
    private int scrollLimit;
    /**
     * Number of selectable items on the page; updateAlphas eases only that many rows.
     */
    private int count;
    /**
     * Selected row among the selectable items. openPage saves it per mode and can restore it
     * later.
     */
    private int selectedRow;
    private int firstVisibleLine;
    /**
     * Y of the selected item in the page list. openPage sets it from the heights of earlier items;
     * on mode 16 it follows indexCopy.
     */
    private int contentY;
    /**
     * Y of the selected button, recorded while drawScreen lays out the list.
     */
    private int indexCopy;
    /**
     * Eased 5 per handleKeys call toward selectedTextWidth.
     */
    private int smoothOffset = 50;
    private int selectedTextWidth;
    private boolean hasScrollbar;
    /**
     * Text lines per dialog page, from the height left after both margins and two button rows:
     * height 320, hudOffset 20 and cellWidth 18 give (320 - 40 - 44) / 15 = 15.
     */
    private int itemsPerPage;
    /**
     * pageCount pages of wrapped text and currentPage, the one shown; on modes 11 and 12 left and
     * right move currentPage modulo pageCount.
     */
    private int pageCount;
    private int currentPage;
    private String pageTitle;
    /**
     * Set by showDialog; drawScreen then draws only the current page's slice of the wrapped text.
     */
    private boolean hasMenu;
    /**
     * Wrap width for dialog text, screenWidth - 40.
     */
    private int leftX;
    /**
     * Y of the first score row on mode 18. openPage(18) starts it at screenHeight and handleKeys
     * moves it up 5 per call down to hudOffset.
     */
    private int scrollOffsetY;
    /**
     * Picks the score table and floor sprite on mode 18: true draws timesB over
     * Sprite.sprites[98][0], false timesA over Sprite.sprites[5][0].
     */
    private boolean clearOnNext;
    /**
     * X offset of the repeating background strip. It drops by 4 per step and wraps by the strip
     * width, so it stays in (-width, 0].
     */
    private int bounceOffset;
    private boolean alternateColor;
    /**
     * Set while finding the selected row when that item is a paged button (type 2); drawScreen
     * then leaves out the left soft-key sprite.
     */
    private boolean isSecondType;
    /**
     * Pause-screen clock for state -3, advanced 50 ms per tick instead of read from the system
     * clock.
     */
    private long elapsedTime;
    /**
     * For the pause screen: fadeSteps counts down to end the scroll-in, fadeOffset and
     * fadeDirection bounce between 0 and half of selectedSprite's height, and the two flags stop
     * each motion.
     */
    private int fadeSteps;
    private long lastStepTime;
    private boolean fadeDone = true;
    private int fadeOffset;
    private byte fadeDirection = 1;
    private boolean fadeActive = true;
    private long lastFadeTime;
    private Sprite selectedSprite;
    /**
     * Screen size copied at construction; dialog and panel code centres on these, while other code
     * reads GameCanvas.screenWidth directly.
     */
    public int canvasWidth = GameCanvas.screenWidth;
    public int canvasHeight = GameCanvas.screenHeight;
    private int subState = 0;
    private byte frameLimit = 45;
    /**
     * Shop catalogues built by openPage(8): leftButtons holds item types 0 to 10 and altSlotItems
     * types 12 to 23, each with quantity 0.
     */
    private Item[] leftButtons = null;
    private Item[] altSlotItems = null;
    /**
     * First visible row of a five-column grid, so the cell under the cursor is (row +
     * activeButton) * 5 + column and rows activeButton to activeButton + 2 are on screen.
     */
    private byte activeButton = 0;
    /**
     * Indices of the active squads in Unit.squads, rebuilt by openPage(5).
     */
    private byte[] enabledIndices;
    public static String hintText;
    public static int menuRow;
    public static boolean needsUpdate;
    /**
     * Shop step: 0 picks between the two top entries, 1 between the two catalogues, 2 is the item
     * grid. shopSelection is the highlighted entry on steps 0 and 1.
     */
    private int shopTab = 0;
    private int shopSelection = 0;
    /**
     * Static flag that a confirm question is open. While it is set, fire and back answer the
     * question instead of moving, and drawing code clears it when the closing popup ends.
     */
    public static boolean busy;
    static boolean confirmed2;
    static boolean cancelRequested;
    /**
     * Pressed state of the five bindable keys in this handleKeys call, in slot order: bits 4096,
     * 16384, 8192, 1024 and 2048. isOptionChecked maps slot numbers 0 to 4 onto them.
     */
    private boolean hasFirst;
    private boolean hasSecond;
    private boolean autoAdvance;
    private boolean downPressed;
    private boolean hasFifth;
    /**
     * Set when back is pressed during a tutorial step that still needs equipment. drawScreen shows
     * a question and then a popup, and clears it when the popup closes.
     */
    public static boolean equipWarning;
    /**
     * Key bit for each digit, indexed by the digit: 0 is 8192, 7 is 1024, 9 is 2048. Some digits
     * share bits with navigation, such as 4 with left (8) and 6 with right (16).
     */
    private static final int[] digitKeyCodes;
    /**
     * Digit strings compared with the digits typed on page 20; a match sets one of the cheat
     * flags.
     */
    private static final String[] cheatCodes;
    /**
     * Digits typed so far on page 20; it restarts on a non-digit key or once it is longer than
     * every code.
     */
    private static StringBuffer logBuffer;
    /**
     * Highlighted option on page 21, 0 to 2; 2 is reachable only while Game.bonusUnlocked is true.
     */
    public static byte introLayout;
    /**
     * Main-menu entry outside the game, tab 0 to 4 inside it, and on some in-game pages the page
     * number; drawScreen switches on it in the embedded branch.
     */
    static byte currentMenu;
    /**
     * Main-menu slide: animFrames counts down by 2 per paint from 36 and main-menu input waits
     * until it is 0. scrollLower, scrollPos, itemHeight and scrollOffset move clip edges in the
     * same paints, and reset restores all five.
     */
    private int animFrames = 36;
    private int scrollLower = -36;
    private int scrollPos = 0;
    private int itemHeight = 28;
    private int scrollOffset = 0;
    /**
     * Hint bubble state: busy2 is true while the bubble runs; slideOffset, slideIn and drawOffset
     * grow by 2 per paint; holdTicks counts the pause; expanding selects the closing phase.
     * drawBubble clears busy2 when it has closed.
     */
    public boolean busy2;
    private int slideOffset;
    /**
     * Width of the hint box, recomputed before each bubble draw from the hint length.
     */
    public int boxWidth = 0;
    private int slideIn;
    private int drawOffset;
    private boolean expanding;
    private int holdTicks;
    private Sprite banner = null;
    static Font bodyFont;
    /**
     * Also the scroll offset that drawTextLines adds to each line and lowers by one per call;
     * navigation resets it to 0 so a new description starts at the top.
     */
    private int idleTicks = 0;
    private byte pendingAction2 = 0;
    /**
     * Dialog boxes grow and shrink in steps of width / divisor.
     */
    private byte divisor = 5;
    /**
     * focusIndex is the step number of the dialog animation and cursorPos the counter that
     * triggers each step; callers put them back to 1 and 0 after a popup closes.
     */
    byte focusIndex = 1;
    int cursorPos = 0;
    private boolean dialogFlag = false;
    /**
     * Current size of the animated dialog box; zeroing both restarts the opening animation on the
     * next draw.
     */
    int animWidth = 0;
    int animHeight;
    /**
     * Shop box state: itemSelected opens the box on a grid cell; confirmStep is 0 for the
     * question, 1 for the quantity entry, 2 for the refusal; quantity is mainValue * 10 +
     * altValue, and quantityColumn names the digit being edited.
     */
    private boolean itemSelected = false;
    private int confirmStep = 0;
    private int quantity = 1;
    private int quantityColumn = 0;
    private int altValue = 1;
    private int mainValue = 0;
    /**
     * Blink counter shared by drawScoreBox, which wraps it after 8, and drawBlinkingPair.
     */
    private int animFrame = 0;
    /**
     * Result of the last dialog draw: false while a box is still animating. handleKeys returns
     * early while it is false, so input waits for the box.
     */
    boolean canAct = true;
    /**
     * Set when the user answers an open question; drawing code then swaps the question box for the
     * closing popup.
     */
    boolean actionDone = false;
    /**
     * On the shop grid, buyingMode lists owned items from Unit.effects and Unit.pendingEffects and
     * confirming credits Actor.scoreBonus; otherwise showPrimaryList picks which catalogue is
     * listed and confirming debits it.
     */
    private boolean buyingMode = false;
    private boolean showPrimaryList = true;
    /**
     * Set to true whenever drawScreen runs in embedded mode; the tutorial checks in handleKeys
     * require it.
     */
    public static boolean autoPlay;
    public static int lifeCount;
    public static int shopUpgrades;
    /**
     * Frame counter for the page-21 marker, reset on every change so its three-frame animation
     * replays.
     */
    private byte animFrame2 = 0;
    /**
     * On page 22 outside the game, set by any key that is not an arrow or back. The arrows then
     * stop moving, and drawMainScreen plays the hint bubble and starts a level when it has closed.
     */
    private boolean settled = false;
    public static int lastCommand;
    /**
     * leftPanel is the character preview on page 23 and activePanel a short effect unit played
     * with it; drawOptions drops activePanel when its animation ends.
     */
    private Unit leftPanel;
    private Unit activePanel;
    /**
     * Horizontal slide of activePanel for stages 9 and 10, 6 px per paint.
     */
    private int dialogOffset = 0;
    /**
     * Passed to playAnim and tested as focus == 0 for the mirror flag in drawSprite.
     */
    private byte focus = 1;
    /**
     * Binding edited on page 23: 0 slotA, 1 slotB, 2 weaponKey, 3 summonKey, 4 specialKey.
     */
    private int choice = 0;
    /**
     * Page-23 phase: 0 browse bindings, 1 choose a key, 2 confirm it.
     */
    private byte selectPhase = 0;
    /**
     * Key slot 0 to 4 chosen in phase 1, or -1 for none.
     */
    private int pendingSlot = -1;
    /**
     * Current key of the binding being edited, refreshed by drawOptions each paint; -1 means
     * unbound and is not drawn.
     */
    private int pendingAction = 0;
    /**
     * Preview stage 8, 9 or 10, cycled by the key bound to weaponKey; it also picks which unit the
     * summon key plays.
     */
    private int dialogType = 8;
    private boolean confirmed = false;
    private boolean dialogOpen = false;
    private int animIndex = 0;
    private int markerTick = 0;
    /**
     * Cell under the cursor on grid pages: 0 to 12 on page 7, the grid index on pages 4 and 8.
     * Negative values mark focus outside the grid.
     */
    static byte cursor;
    /**
     * Strip scroll on page 7: extraOffset is how far the five-cell strip is scrolled, extraCount
     * is 1 while the bonus cell is shown first, and extraSelected is 1 once a scroll has pushed
     * that bonus cell out.
     */
    private byte extraOffset = 0;
    private byte extraCount = 0;
    private byte extraSelected = 0;
    /**
     * Which question drawSquads showed (0, 1 or 2), so the closing popup uses the matching text.
     */
    private byte queueIndex = 0;
    /**
     * Background frame 0 to 2, advanced by tick and drawn by drawMap.
     */
    private int frameIndex;
    /**
     * Stream into the pak and the names, offsets and sizes from its index; resourcesInit makes the
     * index read happen once per process.
     */
    public static DataInputStream resourceStream;
    public static String[] resourceNames;
    public static long[] resourceOffsets;
    public static int[] cellValues;
    public static boolean resourcesInit;

    /**
     * Builds a screen for one state. States -2 and -1 start run on a new thread to load resources;
     * 1 frees memory and then starts run to load a level; 2 loads the menu sprites, particles and
     * music at once. State 0 only marks resources as loaded, and any other state just keeps the
     * screen size.
     */
    public GameCanvas2(byte state) {
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        if (musicEnabled) {
            unlockedLevel = 12;
        }

        gameState = state;
        switch (state) {
            case -2:
            case -1:
                // fadeStep 0 starts the fade from black while run loads; resourcesLoaded true
                // makes run end with the splash rather than swap in a menu.
                GameCanvas.fadeStep = 0;
                resourcesLoaded = true;
                new Thread(this).start();
                return;
            case 0:
                resourcesLoaded = true;
                return;
            case 1:
                // Two collections with a 500 ms pause between them give the previous screen's
                // sprites time to be reclaimed before run allocates the level.
                Runtime.getRuntime().gc();
                System.gc();
                try {
                    Thread.sleep(500L);
                } catch (Exception e1) {
                }

                Runtime.getRuntime().gc();
                System.gc();
                new Thread(this).start();
                return;
            case 2:
                // Sprite.loadAll must run first, because the fields set below index Sprite.sprites
                // directly.
                Sprite.loadAll();
                // Centres small text in an 18 px row: with a font height of 12, (18 - 12) >> 1 =
                // 3.
                textOffset = cellWidth - smallFont.getHeight() >> 1;
                backgroundSprite = Sprite.sprites[23][0];
                foregroundSprite = new Sprite("menu_bg_1.png");
                tileSprite = new Sprite("menu_bg_2.png");
                logoSprite = Sprite.sprites[24][0];
                buttonSprites = Sprite.sprites[29];
                frameSprites = Sprite.sprites[57];
                arrowSprites = Sprite.sprites[53];
                textPadding = -buttonSprites[0].width;
                levelSprites = Sprite.sprites[22];
                // Three particles for the menu background.
                allocateBuffers(3);
                Sprite.playMusic(0);
                // Starting 10 steps short of fadeMax lets tick see fadeMax, and set levelReady,
                // once the fade has finished.
                GameCanvas.fadeStep = GameCanvas.fadeMax - 10;
            default:
        }
    }

    /**
     * Advances one frame of the current screen: blink timers and the three-frame background cycle
     * first, then per-state work such as keys and particles for the menu (2), info-page keys (3),
     * the pause clocks (-3) and the splash sequence (-1 and -2).
     */
    public void tick() {
        long startTime = System.currentTimeMillis();
        updateBlink();
        long now = System.currentTimeMillis();
        // On the first call the timer is set 40 ms ahead. The first frame change then comes about
        // 120 ms later, and after that every tick more than 80 ms since the last. frameIndex cycles
        // 0, 1, 2.
        if (frameTimer == 0L) {
            frameTimer = now + 40L;
        }
        if (now - frameTimer > 80L) {
            frameTimer = now;
            frameIndex++;
            if (frameIndex > 2) {
                frameIndex = 0;
            }
        }
        // While a level loads (state 1) only the timers move.
        if (gameState == 1) {
            return;
        }
        if (gameState != -1 && gameState != -2) {
            if (gameState == 2) {
                // Keys are handled before the particles move.
                handleKeys();
                // With drifting at 0 the new step is 0, so each particle stays where it appeared
                // and only fades.
                int drifting = 0;
                for (int i = 0; i < itemLife.length; i++) {
                    if (itemLife[i] == 0) {
                        // spawnCount is used as the modulus below, so it is forced to 1 here
                        // before it can reach random as zero.
                        if (spawnCount == 0) {
                            spawnCount = 1;
                            spawnRate = 0;
                        }
                        // A new particle starts at life 127 and loses 5 to 9 per tick, lasting
                        // about 15 to 26 ticks: 127 - 9 * 14 = 1 reaches 0 on the next tick, and
                        // 127 - 5 * 25 = 2 on the 26th.
                        itemLife[i] = 127;
                        itemPositions[i << 1] = (short) Actor.random(screenWidth);
                        itemPositions[(i << 1) + 1] = (short) Actor.random(screenHeight);
                        itemDecay[i] = (byte) (Actor.random(5) + 5);
                        itemStep[i] = drifting != 0
                                ? (byte) (spawnRate * (Actor.random(spawnCount) + spawnCount))
                                : (byte) 0;
                    } else {
                        itemPositions[i << 1] -= itemStep[i];
                        itemLife[i] -= itemDecay[i];
                        // The compound subtraction can go below zero (down to -8); clamping to 0
                        // makes the slot respawn on the next tick.
                        if (itemLife[i] < 0) {
                            itemLife[i] = 0;
                        }
                    }
                }
                // Once the fade reaches its end the loading screen is dropped and GameCanvas's
                // wrapped loading text released.
                if (GameCanvas.fadeStep == GameCanvas.fadeMax) {
                    levelReady = true;
                    if (GameCanvas.wrappedLines != null) {
                        GameCanvas.wrappedLines = null;
                    }
                }
            }
            // State 3: key bit 0x40 asks the platform to open SmsItem.extraTitle and then ends the
            // MIDlet; back (0x80) returns to the menu when main-menu entry 1 opened the page,
            // otherwise it shuts down.
            if (gameState == 3) {
                if ((GameCanvas.keyState & 0x40) != 0) {
                    try {
                        ((MIDlet) Main.instance).platformRequest(SmsItem.extraTitle);
                        ((MIDlet) Main.instance).notifyDestroyed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if ((GameCanvas.keyState & 0x80) != 0) {
                    if (currentMenu == 1) {
                        gameState = 2;
                    } else {
                        Main.requestShutdown();
                    }
                }
            }
            // The pause clock gains 50 ms per tick and fadeOffset steps only past 50 ms, so it
            // moves every second tick; it stops at half of selectedSprite's height, turns round,
            // and stops again at -1.
            if (gameState == -3) {
                animating = false;
                elapsedTime += 50L;
                if (fadeActive && elapsedTime - lastFadeTime > 50L) {
                    lastFadeTime = elapsedTime;
                    fadeOffset += fadeDirection;
                    if (fadeOffset <= 0) {
                        fadeActive = false;
                        fadeOffset = -1;
                    } else if (fadeOffset >= selectedSprite.height >> 1) {
                        fadeOffset = selectedSprite.height >> 1;
                        fadeActive = false;
                        fadeDirection = -1;
                    }
                }
                // fadeSteps also drops every second tick (100 ms > 70 ms). At 0 the scroll-in is
                // done and the bounce starts again.
                if (elapsedTime - lastStepTime > 70L && !fadeDone) {
                    lastStepTime = elapsedTime;
                    fadeSteps--;
                    if (fadeSteps <= 0) {
                        fadeDone = true;
                        fadeActive = true;
                    }
                }
            }
            return;
        }
        // inGame is set by run once the splash sprites are ready.
        if (inGame) {
            if (!splashShown) {
                splashShown = true;
                return;
            }
            if (!pauseFrame) {
                if (splashStartTime == 0L) {
                    splashStartTime = startTime;
                }
                if (startTime - splashStartTime > 2000L) {
                    pauseFrame = true;
                    return;
                }
            } else {
                // Drops the splash image, eats keys and marks the current screen as loading before
                // repainting, so the state-1 paint shows while the menu screen is built.
                currentScreen2 = null;
                GameCanvas.keyState = 0;
                ((GameCanvas2) canvas.currentScreen).gameState = 1;
                GameCanvas.repaintNow();
                canvas.currentScreen = new GameCanvas2((byte) 2);
            }
        }
    }

    /**
     * Background work for the current state. State -3 only allows pausing. State 1 may raise the
     * unlocked level, reads the level header, drops menu sprites and installs a Game built from
     * the stream. States 0, -1 and -2 load the pak index, lut_s60.dat and the sprites on first
     * use, then either swap in the menu or start the splash.
     */
    public void run() {
        if (this.gameState == (byte) -3) {
            GameCanvas.pauseAllowed = true;
            return;
        }
        if (this.gameState != (byte) 0 && this.gameState != (byte) -1 && this.gameState != (byte) -2) {
            // counter here is the value from the previous level header, since openLevelStream runs
            // below. Example: unlockedLevel 12 and lastCode 11 give 12 >= 12, so it stays 12 and
            // the settings store is written.
            if (lastCode + 1 >= unlockedLevel && counter != 1) {
                unlockedLevel = (byte) (lastCode + 1);
                saveAllRecords();
            }
            // The header is read before the sprites are released: openLevelStream shuts down on
            // failure and leaves the stream at the level body for Game.
            DataInputStream stream = openLevelStream();
            // Dropping every menu sprite reference before the collections lets them be reclaimed
            // before the level's own data is allocated.
            this.backgroundSprite = null;
            this.foregroundSprite = null;
            this.tileSprite = null;
            this.logoSprite = null;
            this.buttonSprites = null;
            this.levelSprites = null;
            this.selectedSprite = null;
            this.cursorSprites = null;
            currentGame = null;
            System.gc();
            Runtime.getRuntime().gc();
            try {
                Thread.sleep(400L);
            } catch (Exception e4) {
            }
            System.gc();
            Runtime.getRuntime().gc();
            // The new Game takes the stream positioned after the header, the header values and
            // this screen's animating flag, and becomes the current screen.
            Game game;
            (game = new Game(stream, counter, levelFlags, false, (byte) 0)).animating = this.animating;
            canvas.currentScreen = game;
            // The fade starts 10 steps before fadeMax, as for the menu.
            GameCanvas.fadeStep = GameCanvas.fadeMax - 10;
            return;
        }
        // The tables load once: once Sprite.sprites is set this block is skipped.
        if (Sprite.sprites == null) {
            try {
                if (!resourcesInit) {
                    resourcesInit = true;
                    try {
                        // Any earlier stream is closed so the index read gets a fresh one.
                        closeResourcePak();
                        // Pak index: base offset, entry count, then name, offset and size of each entry
                        short ofs = (resourceStream = new DataInputStream(getClass().getResourceAsStream("/resource0.pak")))
                                .readShort();
                        short cnt;
                        // The entry count is a signed short and sizes all three arrays.
                        resourceNames = new String[cnt = resourceStream.readShort()];
                        resourceOffsets = new long[cnt];
                        cellValues = new int[cnt];
                        for (int i = 0; i < cnt; i++) {
                            resourceNames[i] = resourceStream.readUTF();
                            resourceOffsets[i] = resourceStream.readLong() + ofs;
                            cellValues[i] = resourceStream.readInt();
                        }
                        // A failure while reading the index is ignored; loading goes on with the
                        // entries read so far.
                        closeResourcePak();
                    } catch (Exception e) {
                    }
                }
                closeResourcePak();
                // lut_s60.dat is a fixed sequence of blocks. Every read below must stay in this
                // order, including those whose results are dropped, because each moves the stream
                // past one block.
                DataInputStream loadedDataStream = new DataInputStream(openResource("lut_s60.dat"));
                // A negative count byte throws NegativeArraySizeException, which is caught below
                // and shuts the app down.
                lutNames = new String[loadedDataStream.readByte()];
                for (int i2 = 0; i2 < lutNames.length; i2++) {
                    lutNames[i2] = loadedDataStream.readUTF();
                }
                Actor.mapData = Entity.readBytes(loadedDataStream);
                Actor.frameIndexTable = Entity.readBytes(loadedDataStream);
                Actor.iconIndices = Entity.readBytes(loadedDataStream);
                Actor.sineTable = readIntArray(loadedDataStream);
                readShortMatrix(loadedDataStream);
                // Results dropped on purpose, to keep the stream aligned with the next block.
                Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Actor.tileIds = readShortArray(loadedDataStream);
                Actor.tileX = readIntArray(loadedDataStream);
                Actor.tileOffsets = readIntArray(loadedDataStream);
                Actor.tileWidths = readShortArray(loadedDataStream);
                Actor.tileFlags = Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Actor.attackFrameTable = readByteMatrix(loadedDataStream);
                Actor.jitterTable = Entity.readBytes(loadedDataStream);
                Actor.attackDurations = readLongArray(loadedDataStream);
                Actor.attackFlags = readBooleanArray(loadedDataStream);
                Actor.frameDataQ = Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Game.framesA = readBooleanArray(loadedDataStream);
                Game.framesB = readBooleanArray(loadedDataStream);
                Game.framesC = readBooleanArray(loadedDataStream);
                Game.sfxData = Entity.readBytes(loadedDataStream);
                Game.framesD = readBooleanArray(loadedDataStream);
                Game.framesE = readBooleanArray(loadedDataStream);
                Game.framesF = readBooleanArray(loadedDataStream);
                Game.musicData = Entity.readBytes(loadedDataStream);
                Game.framesG = readBooleanArray(loadedDataStream);
                Game.framesH = readBooleanArray(loadedDataStream);
                Game.framesI = readBooleanArray(loadedDataStream);
                Game.levelData = Entity.readBytes(loadedDataStream);
                Game.framesJ = readBooleanArray(loadedDataStream);
                Game.framesK = readBooleanArray(loadedDataStream);
                Game.framesL = readBooleanArray(loadedDataStream);
                Game.spriteData = Entity.readBytes(loadedDataStream);
                Game.framesM = readBooleanArray(loadedDataStream);
                Game.framesN = readBooleanArray(loadedDataStream);
                Game.framesO = readBooleanArray(loadedDataStream);
                Game.paletteData = Entity.readBytes(loadedDataStream);
                Game.framesP = readBooleanArray(loadedDataStream);
                Game.framesQ = readBooleanArray(loadedDataStream);
                Game.framesR = readBooleanArray(loadedDataStream);
                Game.tileData = Entity.readBytes(loadedDataStream);
                Game.framesS = readBooleanArray(loadedDataStream);
                Game.framesT = readBooleanArray(loadedDataStream);
                Game.framesU = readBooleanArray(loadedDataStream);
                Game.mapData = Entity.readBytes(loadedDataStream);
                Game.framesV = readBooleanArray(loadedDataStream);
                Game.framesW = readBooleanArray(loadedDataStream);
                Game.framesX = readBooleanArray(loadedDataStream);
                Game.soundData = Entity.readBytes(loadedDataStream);
                readLongArray(loadedDataStream);
                readIntArray(loadedDataStream);
                readIntArray(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                readIntArray(loadedDataStream);
                // Regroups the arrays by group index: for group n, groupsA takes the first of the
                // three boolean arrays read for it, groupsB the second, groupsC the third, and
                // animFrames2 the byte array read after them. Group 1 therefore gets framesD,
                // framesE, framesF and musicData.
                Game.groupsA[0] = Game.framesA;
                Game.groupsA[1] = Game.framesD;
                Game.groupsA[2] = Game.framesG;
                Game.groupsA[3] = Game.framesJ;
                Game.groupsA[4] = Game.framesM;
                Game.groupsA[5] = Game.framesP;
                Game.groupsA[6] = Game.framesS;
                Game.groupsA[7] = Game.framesV;
                Game.groupsB[0] = Game.framesB;
                Game.groupsB[1] = Game.framesE;
                Game.groupsB[2] = Game.framesH;
                Game.groupsB[3] = Game.framesK;
                Game.groupsB[4] = Game.framesN;
                Game.groupsB[5] = Game.framesQ;
                Game.groupsB[6] = Game.framesT;
                Game.groupsB[7] = Game.framesW;
                Game.animFrames2[0] = Game.sfxData;
                Game.animFrames2[1] = Game.musicData;
                Game.animFrames2[2] = Game.levelData;
                Game.animFrames2[3] = Game.spriteData;
                Game.animFrames2[4] = Game.paletteData;
                Game.animFrames2[5] = Game.tileData;
                Game.animFrames2[6] = Game.mapData;
                Game.animFrames2[7] = Game.soundData;
                Game.groupsC[0] = Game.framesC;
                Game.groupsC[1] = Game.framesF;
                Game.groupsC[2] = Game.framesI;
                Game.groupsC[3] = Game.framesL;
                Game.groupsC[4] = Game.framesO;
                Game.groupsC[5] = Game.framesR;
                Game.groupsC[6] = Game.framesU;
                Game.groupsC[7] = Game.framesX;
                Actor.frameDataP = Entity.readBytes(loadedDataStream);
                Actor.frameDataN = Entity.readBytes(loadedDataStream);
                Actor.frameDataO = Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Actor.levelData = Entity.readBytes(loadedDataStream);
                Actor.slopeTableA = readIntMatrix(loadedDataStream);
                Actor.slopeTableB = readIntMatrix(loadedDataStream);
                Actor.slopeTableC = readIntMatrix(loadedDataStream);
                Actor.slopeTableD = readIntMatrix(loadedDataStream);
                Actor.scoreTable = readIntArray(loadedDataStream);
                Actor.animDataI = Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Actor.leftFrames = Entity.readBytes(loadedDataStream);
                Actor.rightFrames = Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Actor.spawnSlots = readIntArray(loadedDataStream);
                readIntArray(loadedDataStream);
                Actor.spriteBank = Entity.readBytes(loadedDataStream);
                Actor.soundBank = Entity.readBytes(loadedDataStream);
                // Animation data for 34 entries of 12 slots; each entry is a mask short, a default
                // byte array, then one array per set mask bit from 0 to 11.
                byte[][][] animData = new byte[34][12][];
                for (int i3 = 0; i3 < 34; i3++) {
                    short mask = loadedDataStream.readShort();
                    byte[] data = Entity.readBytes(loadedDataStream);
                    // Bit 12 (4096) shares the default with slots 6 to 9, and slots 0 to 3 get it
                    // in any case; bits 0 to 11 then replace single slots with their own arrays.
                    // Mask 0x1005 gives slots 0 to 3 and 6 to 9 the default, then reads new arrays
                    // for slots 0 and 2; slots 4, 5, 10 and 11 stay null.
                    if ((mask & 4096) != 0) {
                        animData[i3][8] = data;
                        animData[i3][6] = data;
                        animData[i3][9] = data;
                        animData[i3][7] = data;
                    }
                    animData[i3][1] = data;
                    animData[i3][0] = data;
                    animData[i3][3] = data;
                    animData[i3][2] = data;
                    for (int j = 0; j < 12; j++) {
                        if ((mask & (1 << j)) != 0) {
                            animData[i3][j] = Entity.readBytes(loadedDataStream);
                        }
                    }
                }
                Actor.animTable = animData;
                loadedDataStream.close();
                // Sprite setup needs the tables above, so it runs after the whole file is read.
                Sprite.setup(this.screenWidth);
                // The splash sprites are created only on the first load.
                if (firstLoad) {
                    firstLoad = false;
                    if (currentScreen2 == null) {
                        currentScreen2 = new Sprite("a.png");
                        currentScreen = new Sprite("a2.png");
                    }
                }
                Sprite.prepare();
                Sprite.finishLoading();
                closeResourcePak();
            } catch (Exception e2) {
                // Any failure in this block ends the app, so later code can rely on the tables
                // being set.
                e2.printStackTrace();
                Main.requestShutdown();
            }
        }
        // Until resourcesLoaded is set, run swaps in a new screen and stops here. Group 24
        // supplies Sprite.sprites[24][0], which paint uses for the pause frame.
        if (!resourcesLoaded) {
            canvas.currentScreen = new GameCanvas2((byte) 2);
            return;
        }
        // Loads sprite group 24 for the pause frame and sets inGame, which starts the splash
        // timing in tick.
        Sprite.load(24);
        inGame = true;
    }

    /**
     * Clears to black, then draws per gameState; the menu state 2 draws its background and hands
     * the page to drawScreen. States -2, 0 and 1 fall to the end and show the loading indicator
     * once Sprite.loaded is set.
     */
    public void paint(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        switch (this.gameState) {
            case (byte) -3:
                // Top of the bottom hint bar: one small-font line plus 2 px above the screen
                // bottom.
                int bm = this.screenHeight - smallFont.getHeight() - 2;
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // While animating is set only the blinking pause text is shown; tick clears
                // animating on its next pause tick.
                if (animating) {
                    if (flashOn) {
                        g.setColor(16777215);
                        g.drawString("游戏暂停", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                    }
                    return;
                }
                // Clipped so scrolling text stays above the hint bar.
                g.setClip(0, 0, this.screenWidth, bm);
                g.setFont(smallFont);
                if (!this.fadeDone) {
                    int x = this.screenWidth >> 1;
                    int y = this.fadeSteps;
                    String[] texts = null;
                    int t = 0;
                    while (y < this.screenHeight && t < texts.length) {
                        if (y > 0) {
                            g.setColor(-8421505);
                            g.drawString(null, x + 1, (y + 1) - 1, 17);
                            g.setColor(16777215);
                            g.drawString(null, x, y - 1, 17);
                        }
                        t++;
                    }
                }
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(16777215);
                g.drawLine(0, bm, this.screenWidth, bm);
                g.setColor(-11202219);
                g.fillRect(0, bm + 1, this.screenWidth, this.screenHeight - bm);
                if (flashOn) {
                    // The hint is text 165 with each "%B" replaced by text 176.
                    String hintStr = Entity.replaceAll(Entity.getText(165), "%B", Entity.getText(176));
                    g.setColor(0);
                    // A black copy one pixel left and one pixel down gives the white text a
                    // shadow.
                    g.drawString(hintStr, (this.screenWidth >> 1) - 1, (bm + 4) - 1, 17);
                    g.setColor(16777215);
                    g.drawString(hintStr, this.screenWidth >> 1, (bm + 3) - 1, 17);
                }
                return;
            case (byte) -2:
            case 0:
            case 1:
                break;
            case (byte) -1:
                if (inGame) {
                    // After the 2 s splash, the pause frame shows for one tick before tick swaps
                    // in the menu.
                    if (pauseFrame) {
                        Sprite frame;
                        g.setColor(0);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        (frame = Sprite.sprites[24][0]).draw(g, (this.screenWidth - frame.width) >> 1, (this.screenHeight - frame.height) >> 1);
                        if (flashOn) {
                            g.setColor(16777215);
                            g.drawString("游戏暂停", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                        }
                        break;
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // Splash: currentScreen2 centred on white.
                    currentScreen2.draw(g, (this.screenWidth - currentScreen2.width) >> 1, (this.screenHeight - currentScreen2.height) >> 1);
                }
                break;
            case (byte) 2:
                // Until tick sets levelReady only the loading screen is drawn.
                if (!levelReady) {
                    GameCanvas.drawLoading(g);
                    return;
                } else if (currentMode == (byte) 18) {
                    // Score page: floor tiles along the bottom from bounceOffset, then ten ranked
                    // rows.
                    Sprite floorSprite = Sprite.sprites[clearOnNext ? 98 : 5][0];
                    int x = this.bounceOffset;
                    int y = this.screenHeight - floorSprite.height;
                    while (x < this.screenWidth) {
                        floorSprite.draw(g, x, y);
                        x += floorSprite.width;
                    }
                    int top = this.scrollOffsetY;
                    // Ten rows share the height inside the margins: 320 high with hudOffset 20
                    // gives (320 - 40) / 10 = 28.
                    int rowHeight = (this.screenHeight - (this.hudOffset << 1)) / 10;
                    // Left edge of a 110 px row centred on the screen, moved 4 px left: width 240
                    // gives ((240 - 110) >> 1) - 4 = 61.
                    int col = (((this.screenWidth - 70) - 40) >> 1) - 4;
                    boolean alt = false;
                    long[] tt = clearOnNext ? timesB : timesA;
                    for (int i = 0; i < 10; i++) {
                        String si;
                        // Ranks are padded to two characters, so 1 becomes 01 and 10 stays 10.
                        if ((si = "" + (i + 1)).length() < 2) {
                            si = "0" + si;
                        }
                        g.setColor(0);
                        g.drawRect(col - 2, top - 2, 70 + 40 + 11, 10);
                        // Row colours alternate.
                        g.setColor(alt ? -15590330 : 7552900);
                        alt = !alt;
                        g.fillRect(col - 1, top - 1, 70 + 40 + 10, 9);
                        Sprite.drawText(g, ":" + si + ":", col, top, 0);
                        Sprite.drawText(g, "" + tt[i], col + 70 + 5, top, 0 | 8);
                        top += rowHeight;
                    }
                } else {
                    // Mode 0 has the animated map behind it; every other mode shows only the
                    // particles, clipped 16 px inside each edge.
                    if (currentMode == (byte) 0) {
                        drawMap(g);
                    }
                    g.setClip(16, 16, this.screenWidth - 32, this.screenHeight - 32);
                    drawItems(g);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
                // The page itself is drawn by drawScreen over every non-loading state-2
                // background.
                drawScreen(g);
                return;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(16777215);
                // The info text is wrapped to the screen width at explicit newlines and drawn from
                // 20 px above the centre.
                String[] lines = TextResource.wrapText(SmsItem.extraNote, GameCanvas.screenWidth, tinyFont, '\n');
                for (int i2 = 0; i2 < lines.length; i2++) {
                    g.drawString(lines[i2], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 20 + (i2 * Font.getFont(64, 0, Font.SIZE_SMALL).getHeight()), 17);
                }
                // Left and right soft labels; the right one matches what back does for this page
                // in tick.
                g.drawString("访问", 3, GameCanvas.screenHeight - 3, 36);
                if (currentMenu == (byte) 1) {
                    g.drawString("返回", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, 40);
                    return;
                } else {
                    g.drawString("退出", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, 40);
                    return;
                }
            default:
                return;
        }
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (Sprite.loaded) {
            GameCanvas.drawLoading(g);
        }
    }

    /**
     * Makes the next pause paint show only the blinking pause text; tick clears the flag on its
     * next pause tick, and run copies it into a new Game.
     */
    public void markDirty() {
        animating = true;
    }

    /**
     * Sizes all particle arrays for size particles; positions need two shorts each. Life starts at
     * 0, so tick spawns each particle on its first pass.
     */
    public final void allocateBuffers(int size) {
        itemPositions = new short[size << 1];
        itemLife = new byte[size];
        itemDecay = new byte[size];
        itemStep = new byte[size];
    }

   /**
    * Handles one frame of input for the current page. It decodes GameCanvas.keyState, runs the
    * in-game guards and the mode-specific sections that return early, and then the shared down,
    * up, fire, left/right and back handling. Most paths set GameCanvas.keyState to 0 so one press
    * acts once. Answers to dialogs are passed to the drawing code through busy and actionDone.
    */
   public final void handleKeys() {
      int keys = GameCanvas.keyState;
      // Key bits: 2 up, 4 down, 8 left, 16 right, 32 or 64 fire, 128 back; the five bits below are
      // the bindable keys.
      boolean up = (keys & 2) != 0;
      boolean down = (keys & 4) != 0;
      boolean left = (keys & 8) != 0;
      boolean right = (keys & 16) != 0;
      boolean fire = (keys & 96) != 0;
      boolean back = (keys & 128) != 0;
      hasFirst = (keys & 4096) != 0;
      hasSecond = (keys & 16384) != 0;
      autoAdvance = (keys & 8192) != 0;
      downPressed = (keys & 1024) != 0;
      hasFifth = (keys & 2048) != 0;
      // While the equipment warning is open, fire answers it and nothing else is handled.
      if (equipWarning && fire) {
         actionDone = true;
         return;
      }

      // In the game with no player unit, back on the in-game menu closes it and resets the dialog
      // state.
      if (Game.activeScreen != null && Game.activeScreen.playerUnit == null && back && currentMode == 6) {
         GameCanvas.keyState = 0;
         ((Game) this).toggleMenu();
         animWidth = 0;
         animHeight = 0;
         busy = false;
         cursor = 0;
         extraOffset = 0;
         return;
      }

      // In the game with a player unit and no shop open, back on the menu pages may be refused by
      // a tutorial check before it closes the menu.
      if (embedded && !needsUpdate && Game.activeScreen != null && Game.activeScreen.playerUnit != null) {
         boolean upgraded = false;
         switch (currentMode) {
            case 3:
            case 5:
            case 6:
               if (Unit.squads != null && ((Turret) Unit.squads.elementAt(selectedIndex)).cooldown > 0) {
                  upgraded = true;
               }

               // During an active mission with autoPlay set, back raises equipWarning instead of
               // closing the menu. This happens in mission 0 while fewer than three squads are
               // enabled, in mission 1 while the bonus is off, and in mission 2 while the selected
               // squad has no points in its cooldown. Nothing else is handled that tick.
               if (!Game.helpActive && Game.tutorialId == 0 && Game.tutorialActive && !busy && enabledSquadCount() < 3 && back && autoPlay) {
                  equipWarning = true;
                  return;
               }

               if (Game.tutorialId == 1 && Game.tutorialActive && !busy && !Unit.bonus.active && back && autoPlay) {
                  equipWarning = true;
                  return;
               }

               if (!Game.helpActive && Game.tutorialId == 2 && Game.tutorialActive && !busy && !upgraded && back && autoPlay) {
                  equipWarning = true;
                  return;
               }

               if (back) {
                  GameCanvas.keyState = 0;
                  ((Game) this).toggleMenu();
                  animWidth = 0;
                  animHeight = 0;
                  busy = false;
                  cursor = 0;
                  extraOffset = 0;
               }
               break;
            case 4:
            case 7:
               if (Unit.squads != null && ((Turret) Unit.squads.elementAt(selectedIndex)).cooldown > 0) {
                  upgraded = true;
               }

               if (!Game.helpActive && Game.tutorialId == 0 && Game.tutorialActive && !busy && enabledSquadCount() < 3 && back && autoPlay) {
                  equipWarning = true;
                  return;
               }

               if (Game.tutorialId == 1 && Game.tutorialActive && !busy && !Unit.bonus.active && back && autoPlay) {
                  equipWarning = true;
                  return;
               }

               if (!Game.helpActive && Game.tutorialId == 2 && Game.tutorialActive && !busy && !upgraded && back && autoPlay) {
                  equipWarning = true;
                  return;
               }

               if (back) {
                  GameCanvas.keyState = 0;
                  // With a confirm open, back answers it instead of closing the menu.
                  if (busy) {
                     actionDone = true;
                     break;
                  }

                  ((Game) this).toggleMenu();
                  animWidth = 0;
                  animHeight = 0;
                  busy = false;
                  cursor = 0;
                  extraOffset = 0;
               }
               break;
            default:
               break;
         }
      }

      // On pages 31, 29 and 21 back skips all of this and goes to the end of the method, which
      // returns to page 0.
      if (currentMode != 31 && currentMode != 29 && currentMode != 21 || !back) {
         if (currentMode == 20 && !embedded && back) {
            openPage((byte) 0, false);
         }

         // Page 32: fire opens the info page (state 3) when SmsItem.extended is set and shuts down
         // otherwise; back returns to page 0.
         if (currentMode == 32) {
            if (fire) {
               if (SmsItem.extended) {
                  gameState = 3;
               } else {
                  Main.requestShutdown();
               }
            } else if (back) {
               openPage((byte) 0, false);
            }
         }

         // Up lowers subState without limit and down raises it only while it is below 0, so here
         // it does not go above 0.
         if (currentMode == 29) {
            if (up) {
               --subState;
            } else if (down && subState < 0) {
               ++subState;
            }
         }

         // While a dialog box is still opening or closing, canAct is false and the rest waits.
         if (!canAct) {
            return;
         }

         // Page 23 edits key bindings. In phase 0 left and right move between the five bindings
         // and the bindable keys preview bound actions; fire enters phase 1, where a bindable key
         // sets pendingSlot; fire again enters phase 2, and a third fire stores the key.
         if (currentMode == 23) {
            // Kept so a key already on the edited binding can be refused below.
            int previousSlot = this.pendingSlot;
            if (left && selectPhase == 0) {
               if (choice > 0) {
                  --choice;
               } else {
                  choice = 4;
               }
            } else if (right && selectPhase == 0) {
               if (choice < 4) {
                  ++choice;
               } else {
                  choice = 0;
               }
            } else if (back) {
               switch (selectPhase) {
                  case 0:
                     if (busy) {
                        actionDone = true;
                        break;
                     }

                     // Leaving is refused while any binding is -1: busy opens the warning drawn by
                     // drawOptions. With all five bound, settings are saved and page 0 opens.
                     if (this.hasFreeSlot()) {
                        busy = true;
                        break;
                     }

                     saveAllRecords();
                     openPage((byte) 0, false);
                     break;
                  case 1:
                     choice = 0;
                     this.pendingSlot = -1;
                     selectPhase = 0;
                     break;
                  case 2:
                     this.pendingSlot = -1;
                     selectPhase = 1;
                     break;
                  default:
                     break;
               }
            } else if (fire) {
               switch (selectPhase) {
                  case 0:
                     if (busy) {
                        actionDone = true;
                        break;
                     }

                     selectPhase = 1;
                     break;
                  case 1:
                     if (this.pendingSlot != -1) {
                        selectPhase = 2;
                     }
                     break;
                  case 2:
                     // The key is taken off whichever binding held it before it is stored, so two
                     // bindings do not share a key.
                     this.clearSlot(this.pendingSlot);
                     switch (choice) {
                        case 0:
                           Game.slotA = (byte) this.pendingSlot;
                           break;
                        case 1:
                           Game.slotB = (byte) this.pendingSlot;
                           break;
                        case 2:
                           Game.weaponKey = (byte) this.pendingSlot;
                           break;
                        case 3:
                           Game.summonKey = (byte) this.pendingSlot;
                           break;
                        case 4:
                           Game.specialKey = (byte) this.pendingSlot;
                           break;
                        default:
                           break;
                     }

                     pendingAction = 0;
                     selectPhase = 0;
                     choice = 0;
                     this.pendingSlot = -1;
                     break;
                  default:
                     break;
               }
            } else if (autoAdvance) {
               // The key in slot 2 (bit 8192): in phase 1 it picks slot 2; in phase 0 it previews
               // the action bound to slot 2, once any earlier effect unit has finished.
               if (selectPhase == 1) {
                  this.pendingSlot = 2;
               } else if (activePanel != null && activePanel.animDone || activePanel == null) {
                  // When slot 2 is the weapon key, the stage cycles 8, 9, 10, 8 and setStage
                  // reloads the character.
                  if (Game.weaponKey == 2) {
                     switch (dialogType) {
                        case 8:
                           dialogType = 9;
                           break;
                        case 9:
                           dialogType = 10;
                           break;
                        case 10:
                           dialogType = 8;
                           break;
                        default:
                           break;
                     }

                     this.setStage(dialogType);
                  } else if (Game.summonKey == 2) {
                     // When it is the summon key, a unit for the current stage is created and
                     // played.
                     if (activePanel != null && activePanel.animDone || activePanel == null) {
                        switch (dialogType) {
                           case 8:
                              activePanel = new Unit(Sprite.meleeUnit);
                              activePanel.loadAnimations(0);
                              activePanel.playAnim(activePanel.idleAnim, focus, true, true);
                              break;
                           case 9:
                              activePanel = new Unit(Sprite.rangedUnit);
                              activePanel.loadAnimations(0);
                              activePanel.playAnim(activePanel.idleAnim, focus, true, true);
                              leftPanel.playAnim(leftPanel.idleAnim, focus, true, false);
                              break;
                           case 10:
                              activePanel = new Unit(Sprite.heavyUnit);
                              activePanel.loadAnimations(23);
                              activePanel.playAnim(0, focus, true, true);
                              leftPanel.playAnim(leftPanel.idleAnim, focus, true, false);
                              break;
                           default:
                              break;
                        }
                     }
                  } else if (Game.specialKey == 2 && !dialogOpen) {
                     // When it is the special key, the special effect plays once; dialogOpen
                     // blocks repeats until drawOptions sees it end.
                     activePanel = new Unit(Sprite.specialUnit);
                     activePanel.loadAnimations(21);
                     activePanel.playAnim(0, focus, true, true);
                     dialogOpen = true;
                     leftPanel.playAnim(leftPanel.specialAnim, focus, true, false);
                  }
               }
            } else if (downPressed) {
               // Same previews for the key in slot 3 (bit 1024). For stage 9 the summon sets
               // confirmed instead, and drawOptions spawns the unit after the character's
               // animation ends.
               if (selectPhase == 1) {
                  this.pendingSlot = 3;
               } else if (activePanel != null && activePanel.animDone || activePanel == null) {
                  if (Game.weaponKey == 3) {
                     switch (dialogType) {
                        case 8:
                           dialogType = 9;
                           break;
                        case 9:
                           dialogType = 10;
                           break;
                        case 10:
                           dialogType = 8;
                           break;
                        default:
                           break;
                     }

                     this.setStage(dialogType);
                  } else if (Game.summonKey == 3) {
                     if (activePanel != null && activePanel.animDone || activePanel == null) {
                        switch (dialogType) {
                           case 8:
                              activePanel = new Unit(Sprite.meleeUnit);
                              activePanel.loadAnimations(0);
                              activePanel.playAnim(activePanel.idleAnim, focus, true, true);
                              break;
                           case 9:
                              confirmed = true;
                              leftPanel.playAnim(leftPanel.idleAnim, focus, true, false);
                              break;
                           case 10:
                              activePanel = new Unit(Sprite.heavyUnit);
                              activePanel.loadAnimations(23);
                              activePanel.playAnim(0, focus, true, true);
                              leftPanel.playAnim(leftPanel.idleAnim, focus, true, false);
                              break;
                           default:
                              break;
                        }
                     }
                  } else if (Game.specialKey == 3 && !dialogOpen) {
                     activePanel = new Unit(Sprite.specialUnit);
                     activePanel.loadAnimations(21);
                     activePanel.playAnim(0, focus, true, true);
                     dialogOpen = true;
                     leftPanel.playAnim(leftPanel.specialAnim, focus, true, false);
                  }
               }
            } else if (hasFifth) {
               // Same previews for the key in slot 4 (bit 2048). In phase 1 the first test sets
               // pendingSlot to 3 and the later one sets it to 4.
               if (selectPhase == 1) {
                  this.pendingSlot = 3;
               } else if (activePanel != null && activePanel.animDone || activePanel == null) {
                  if (Game.weaponKey == 4) {
                     switch (dialogType) {
                        case 8:
                           dialogType = 9;
                           break;
                        case 9:
                           dialogType = 10;
                           break;
                        case 10:
                           dialogType = 8;
                           break;
                        default:
                           break;
                     }

                     this.setStage(dialogType);
                  } else if (Game.summonKey == 4) {
                     if (activePanel != null && activePanel.animDone || activePanel == null) {
                        switch (dialogType) {
                           case 8:
                              activePanel = new Unit(Sprite.meleeUnit);
                              activePanel.loadAnimations(0);
                              activePanel.playAnim(activePanel.idleAnim, focus, true, true);
                              break;
                           case 9:
                              activePanel = new Unit(Sprite.rangedUnit);
                              activePanel.loadAnimations(0);
                              activePanel.playAnim(activePanel.idleAnim, focus, true, true);
                              leftPanel.playAnim(leftPanel.idleAnim, focus, true, false);
                              break;
                           case 10:
                              activePanel = new Unit(Sprite.heavyUnit);
                              activePanel.loadAnimations(23);
                              activePanel.playAnim(0, focus, true, true);
                              leftPanel.playAnim(leftPanel.idleAnim, focus, true, false);
                              break;
                           default:
                              break;
                        }
                     }
                  } else if (Game.specialKey == 4 && !dialogOpen) {
                     activePanel = new Unit(Sprite.specialUnit);
                     activePanel.loadAnimations(21);
                     activePanel.playAnim(0, focus, true, true);
                     dialogOpen = true;
                     leftPanel.playAnim(leftPanel.specialAnim, focus, true, false);
                  }
               }

               if (selectPhase == 1) {
                  this.pendingSlot = 4;
               }
            } else if ((keys & 4096) != 0 && selectPhase == 1) {
               // The first two bindable keys only pick slots 0 and 1; they have no preview.
               this.pendingSlot = 0;
            } else if ((keys & 16384) != 0 && selectPhase == 1) {
               this.pendingSlot = 1;
            }

            // a key already bound to another action cannot be chosen again
            if (selectPhase == 1) {
               // Example: editing weaponKey (choice 2) while it is 3, pressing the slot-3 key
               // leaves pendingSlot at its previous value.
               switch (choice) {
                  case 0:
                     if (this.pendingSlot == Game.slotA) {
                        this.pendingSlot = previousSlot;
                     }
                     break;
                  case 1:
                     if (this.pendingSlot == Game.slotB) {
                        this.pendingSlot = previousSlot;
                     }
                     break;
                  case 2:
                     if (this.pendingSlot == Game.weaponKey) {
                        this.pendingSlot = previousSlot;
                     }
                     break;
                  case 3:
                     if (this.pendingSlot == Game.summonKey) {
                        this.pendingSlot = previousSlot;
                     }
                     break;
                  case 4:
                     if (this.pendingSlot == Game.specialKey) {
                        this.pendingSlot = previousSlot;
                     }
                     break;
                  default:
                     break;
               }
            }

            GameCanvas.keyState = 0;
            return;
         }

         // Page 22 moves a marker over map nodes held in menuRow. Each arrow follows fixed links:
         // right goes 0, 1, 19, 18; 4, 22, 14, 15; 21, 5; and 6 up to 11 one at a time. Left walks
         // most of these back. Down and up step through 1 to 6, 11 to 14, 15 to 18, and between 20
         // and 21.
         if (currentMode == 22) {
            // Once settled is set the marker stops moving while the start bubble plays.
            if (left && !settled) {
               // Example: from 18, left goes to 19, then 1, then 0.
               int previousRow = menuRow;
               if (menuRow == 1) {
                  menuRow = 0;
               } else if (menuRow == 19) {
                  menuRow = 1;
               } else if (menuRow == 18) {
                  ++menuRow;
               } else if (menuRow == 22) {
                  menuRow = 4;
               } else if (menuRow == 14) {
                  menuRow = 22;
               } else if (menuRow == 15) {
                  menuRow = 14;
               } else if (menuRow == 5) {
                  menuRow = 21;
               } else if (menuRow > 6 && menuRow < 12) {
                  --menuRow;
               }

               // Only an actual row change calls resetHint. playAnim is re-applied on every
               // press either way.
               if (embedded && previousRow != menuRow) {
                  resetHint();
               }

               // The board animation is indexed by node, so each move replays the new node's
               // animation.
               currentGame.playAnim(menuRow, 0, true, true);
            } else if (right && !settled) {
               int previousRow = menuRow;
               if (menuRow == 0) {
                  menuRow = 1;
               } else if (menuRow == 1) {
                  menuRow = 19;
               } else if (menuRow == 19) {
                  menuRow = 18;
               } else if (menuRow == 4) {
                  menuRow = 22;
               } else if (menuRow == 22) {
                  menuRow = 14;
               } else if (menuRow == 14) {
                  menuRow = 15;
               } else if (menuRow == 21) {
                  menuRow = 5;
               } else if (menuRow >= 6 && menuRow < 11) {
                  ++menuRow;
               }

               if (embedded && previousRow != menuRow) {
                  resetHint();
               }

               currentGame.playAnim(menuRow, 0, true, true);
            } else if (down && !settled) {
               int previousRow = menuRow;
               if (menuRow > 0 && menuRow < 6) {
                  ++menuRow;
               } else if (menuRow <= 14 && menuRow > 11) {
                  --menuRow;
               } else if (menuRow <= 18 && menuRow > 15) {
                  --menuRow;
               } else if (menuRow == 20) {
                  menuRow = 21;
               }

               if (embedded && previousRow != menuRow) {
                  resetHint();
               }

               currentGame.playAnim(menuRow, 0, true, true);
            } else if (up && !settled) {
               int previousRow = menuRow;
               if (menuRow > 1 && menuRow <= 6) {
                  --menuRow;
               } else if (menuRow <= 13 && menuRow >= 11) {
                  ++menuRow;
               } else if (menuRow <= 17 && menuRow >= 15) {
                  ++menuRow;
               } else if (menuRow == 21) {
                  menuRow = 20;
               }

               if (embedded && previousRow != menuRow) {
                  resetHint();
               }

               currentGame.playAnim(menuRow, 0, true, true);
            } else if (back) {
               if (embedded) {
                  selectedRow = 0;
                  currentMenu = 4;
                  openPage((byte) 6, true);
               } else {
                  openPage((byte) 21, false);
               }
            } else if (!embedded) {
               settled = true;
            }

            GameCanvas.keyState = 0;
            return;
         }

         // Page 5 with focus in the body: animIndex 1 is the squad chooser and 2 the point bar.
         if (currentMode == 5 && !cursorVisible) {
            switch (animIndex) {
               case 1:
                  if (right) {
                     // Left and right step through active squads only, wrapping at both ends.
                     if (enabledSquadCount() != 0) {
                        if (subIndex < enabledSquadCount() - 1) {
                           ++subIndex;
                           selectedIndex = enabledIndices[subIndex];
                           break;
                        }

                        subIndex = 0;
                        selectedIndex = enabledIndices[0];
                     }
                     break;
                  }

                  if (left) {
                     if (enabledSquadCount() != 0) {
                        if (subIndex > 0) {
                           --subIndex;
                           selectedIndex = enabledIndices[subIndex];
                           break;
                        }

                        subIndex = enabledSquadCount() - 1;
                        selectedIndex = enabledIndices[enabledSquadCount() - 1];
                     }
                     break;
                  }

                  // Down moves from the chooser to the point bar.
                  if (down) {
                     animIndex = 2;
                  }
                  break;
               case 2:
                  if (enabledSquadCount() != 0) {
                     // Right sets confirmed2 and left sets cancelRequested; cancelRequested is
                     // tested first below.
                     if (right) {
                        confirmed2 = true;
                     }

                     if (left) {
                        cancelRequested = true;
                     }

                     Turret turret = (Turret) Unit.squads.elementAt(selectedIndex);
                     if (cancelRequested) {
                        GameCanvas.keyState = 0;
                        // Taking a point moves it from the squad back into Actor.killCount; a
                        // squad at level 4 is left as it is.
                        if (turret.cooldown > 0 && turret.level != 4) {
                           --turret.cooldown;
                           ++Actor.killCount;
                        }

                        return;
                     }

                     if (confirmed2) {
                        GameCanvas.keyState = 0;
                        // Adding a point needs a spare point in Actor.killCount and a squad below
                        // level 4.
                        if (Actor.killCount > 0 && turret.level != 4) {
                           ++turret.cooldown;
                           --Actor.killCount;
                        }

                        // Once cooldown reaches capacity the squad is upgraded. If that squad is
                        // the one on the player's layer (layer = type + 8), the idle animation
                        // follows its new kind. Type 0 or 1 with kind 3 gives 19 + 3 - 2 = 20 and
                        // also refills ammo to Actor.level * 6 + turret.damage. Type 2 with kind 3 gives
                        // 15.
                        if (turret.cooldown >= turret.range) {
                           turret.levelUp();
                           if (turret.type == Actor.weaponId - 8) {
                              switch (turret.type) {
                                 case 0:
                                 case 1:
                                    Game.activeScreen.playerUnit.idleAnim = (byte) (19 + turret.level - 2);
                                    Game.activeScreen.playerUnit.ammo = Actor.level * 6 + turret.damage;
                                    return;
                                 case 2:
                                    Game.activeScreen.playerUnit.idleAnim = (byte) (14 + turret.level - 2);
                                    break;
                                 default:
                                    break;
                              }
                           }
                        }

                        return;
                     }
                  }
                  break;
               default:
                  break;
            }
         }

         // Page 4, the inventory grid: five columns, three visible rows from row activeButton,
         // cell index cursor.
         if (currentMode == 4) {
            if (!cursorVisible) {
               if (right) {
                  int size = Unit.effects.size();
                  // At the last visible cell, right wraps to cell 0 unless more rows follow, in
                  // which case the window scrolls a row. Example with activeButton 0 and cursor
                  // 14: 12 items give 12 / 5 = 2 < 3, so cursor 0; 17 items give 3, so
                  // activeButton 1 and cursor 15.
                  if (cursor == 14 + activeButton * 5 && (cursor != 14 + activeButton * 5 || cursor / 5 < 2 || size / 5 < activeButton + 3)) {
                     idleTicks = 0;
                     if (cursor == 14 + activeButton * 5) {
                        activeButton = 0;
                     }

                     cursor = 0;
                  } else {
                     idleTicks = 0;
                     if (cursor == 14 + activeButton * 5) {
                        ++activeButton;
                     }

                     ++cursor;
                  }
               } else if (left) {
                  int size = Unit.effects.size();
                  // Left from cell 0 wraps to the last cell of the last full window: 17 items give
                  // activeButton 17 / 5 + 1 - 3 = 1 and cursor 19; 12 items keep the window and
                  // give cursor 14.
                  if (cursor != 0) {
                     idleTicks = 0;
                     if (activeButton > 0 && cursor == activeButton * 5) {
                        --activeButton;
                     }

                     --cursor;
                  } else {
                     idleTicks = 0;
                     if (size / 5 > 2) {
                        activeButton = (byte) (size / 5 + 1 - 3);
                        cursor = (byte) (14 + activeButton * 5);
                     } else {
                        cursor = 14;
                     }
                  }
               } else if (up) {
                  // Up moves a row and scrolls up when the cursor enters the row above the window;
                  // from the top row focus goes to the tab row with cursor -1.
                  if (cursor > 4) {
                     idleTicks = 0;
                     cursor -= 5;
                     if (activeButton > 0 && (cursor - (activeButton - 1) * 5) / 5 == 0) {
                        --activeButton;
                     }
                  } else if (cursor >= 0) {
                     idleTicks = 0;
                     cursor = -1;
                     cursorVisible = true;
                  }
               } else if (down) {
                  int size = Unit.effects.size();
                  // Down moves within the window, or from a cursor of -2 or -3 to cell 0; at the
                  // bottom row it scrolls only when enough items follow.
                  if (cursor < 10 + activeButton * 5) {
                     idleTicks = 0;
                     if (cursor != -2 && cursor != -3) {
                        cursor += 5;
                     } else {
                        cursor = 0;
                     }
                  } else if (cursor / 5 >= 2 && size / 5 >= activeButton + 3) {
                     idleTicks = 0;
                     ++activeButton;
                     cursor = (byte) (10 + activeButton * 5);
                  }
               } else if (fire) {
                  // The first fire on an item opens the use question; fire while it is open uses
                  // the item under the cursor.
                  if (cursor >= 0 && !busy) {
                     if (cursor < Unit.effects.size()) {
                        busy = true;
                     }
                  } else if (busy) {
                     Item item = (Item) Unit.effects.elementAt(cursor);
                     item.purchase();
                     // Items of type 0 to 8 can be on a fire key; if so, that key's ammo follows
                     // the item's new quantity.
                     if (item.type <= 8) {
                        if (item.type == Game.keyFire2) {
                           Game.ammo2 = item.quantity;
                        }

                        if (item.type == Game.keyFire1) {
                           Game.ammo1 = item.quantity;
                        }
                     }

                     // A used-up item leaves the inventory.
                     if (item.quantity <= 0) {
                        Unit.effects.removeElementAt(cursor);
                     }

                     actionDone = true;
                  }
               } else if (back) {
                  // Back with the question open answers it; otherwise the menu closes and focus
                  // returns to the tab row.
                  if (busy) {
                     actionDone = true;
                  } else {
                     animWidth = 0;
                     animHeight = 0;
                     busy = false;
                     actionDone = false;
                     cursor = -1;
                     activeButton = 0;
                     cursorVisible = true;
                     ((Game) this).toggleMenu();
                  }
               } else if (isOptionChecked(Game.slotA)) {
                  // Pressing the key bound to slotA (or slotB below) puts the item under the
                  // cursor, if its type is 0 to 8, on fire key 1 (or 2) with its quantity as ammo.
                  if (cursor < Unit.effects.size() && isKnownItemType(cursor)) {
                     Item item = (Item) Unit.effects.elementAt(cursor);
                     Game.keyFire1 = item.type;
                     Game.ammo1 = item.quantity;
                  }
               } else if (isOptionChecked(Game.slotB) && cursor < Unit.effects.size() && isKnownItemType(cursor)) {
                  Item item = (Item) Unit.effects.elementAt(cursor);
                  Game.keyFire2 = item.type;
                  Game.ammo2 = item.quantity;
               }

               GameCanvas.keyState = 0;
               return;
            }

            // With focus on the tab row, fire is consumed here and does not reach the shared fire
            // handling.
            if (currentMode == 4 && fire) {
               GameCanvas.keyState = 0;
               return;
            }
         }

         // Page 8, the shop. Step 0 picks the owned-item grid or step 1; step 1 picks a catalogue;
         // on the step-2 grid, fire selects a cell, then moves to the quantity entry, then commits
         // or refuses.
         if (currentMode == 8) {
            if (!canAct) {
               return;
            }

            GameCanvas.keyState = 0;
            if (back) {
               // Back goes one step up; on the grid it first answers an open box, then resets the
               // quantity and returns to the step it came from.
               switch (shopTab) {
                  case 0:
                     shopSelection = 0;
                     cursor = -1;
                     activeButton = 0;
                     ((Game) this).toggleItemMenu();
                     break;
                  case 1:
                     shopTab = 0;
                     shopSelection = 0;
                     break;
                  case 2:
                     if (itemSelected) {
                        actionDone = true;
                        break;
                     }

                     altValue = 1;
                     mainValue = 0;
                     quantity = 1;
                     if (buyingMode) {
                        shopTab = 0;
                     } else {
                        shopTab = 1;
                     }

                     shopSelection = 0;
                     cursor = 0;
                     activeButton = 0;
                     break;
                  default:
                     break;
               }
            } else if (fire) {
               switch (shopTab) {
                  case 0:
                     if (shopSelection == 0) {
                        shopTab = 1;
                        buyingMode = false;
                     } else {
                        buyingMode = true;
                        shopSelection = 0;
                        shopTab = 2;
                     }

                     idleTicks = 0;
                     break;
                  case 1:
                     buyingMode = false;
                     shopTab = 2;
                     if (shopSelection == 0) {
                        showPrimaryList = true;
                     } else {
                        shopSelection = 0;
                        showPrimaryList = false;
                     }

                     idleTicks = 0;
                     break;
                  case 2:
                     // Grid in buyingMode, over owned items: the first fire selects a cell that
                     // holds an item, counting effects first and then pendingEffects.
                     if (buyingMode) {
                        if (!itemSelected) {
                           if (cursor >= 0 && cursor < Unit.effects.size() + Unit.pendingEffects.size()) {
                              itemSelected = true;
                              animWidth = 0;
                              animHeight = 0;
                           }
                           break;
                        }

                        if (confirmStep == 0) {
                           confirmStep = 1;
                           break;
                        }

                        if (confirmStep == 1) {
                           if (cursor < Unit.effects.size()) {
                              Item item = (Item) Unit.effects.elementAt(cursor);
                              // More than the held quantity is refused with step 2. Otherwise
                              // Actor.scoreBonus gains cost / 10 per unit, so cost 100 and
                              // quantity 3 give 30, and consumeItem or consumePending reduces the
                              // item.
                              if (quantity > item.quantity) {
                                 confirmStep = 2;
                              } else {
                                 actionDone = true;
                                 Actor.scoreBonus += item.cost / 10 * quantity;
                                 Unit.consumeItem(cursor, (byte) quantity);
                              }
                           } else {
                              Item item = (Item) Unit.pendingEffects.elementAt(cursor - Unit.effects.size());
                              if (quantity > item.quantity) {
                                 confirmStep = 2;
                              } else {
                                 actionDone = true;
                                 Actor.scoreBonus += item.cost / 10 * quantity;
                                 Unit.consumePending((byte) (cursor - Unit.effects.size()), (byte) quantity);
                              }
                           }

                           altValue = 1;
                           mainValue = 0;
                           quantity = 1;
                           break;
                        }

                        if (confirmStep == 2) {
                           actionDone = true;
                           altValue = 1;
                           mainValue = 0;
                           quantity = 1;
                        }
                        break;
                     }

                     // Catalogue grid: the first fire selects a cell within the catalogue.
                     if (!itemSelected) {
                        if (showPrimaryList) {
                           if (cursor >= 0 && cursor < leftButtons.length) {
                              itemSelected = true;
                              animWidth = 0;
                              animHeight = 0;
                           }
                           break;
                        }

                        if (cursor >= 0 && cursor < altSlotItems.length) {
                           itemSelected = true;
                           animWidth = 0;
                           animHeight = 0;
                        }
                        break;
                     }

                     if (confirmStep == 0) {
                        confirmStep = 1;
                        break;
                     }

                     if (confirmStep == 1) {
                        if (showPrimaryList) {
                           // The purchase needs cost * quantity points, so cost 50 and quantity 12
                           // need 600; otherwise step 2 shows the refusal.
                           if (Actor.scoreBonus >= leftButtons[cursor].cost * quantity) {
                              actionDone = true;
                              Actor.scoreBonus -= leftButtons[cursor].cost * quantity;
                              Unit.addEffect(leftButtons[cursor].type, (byte) quantity);
                           } else {
                              confirmStep = 2;
                           }
                        } else if (Actor.scoreBonus >= altSlotItems[cursor].cost * quantity) {
                           actionDone = true;
                           Actor.scoreBonus -= altSlotItems[cursor].cost * quantity;
                           Unit.addPending(altSlotItems[cursor].type, (byte) quantity);
                        } else {
                           confirmStep = 2;
                        }

                        // The quantity digits go back to 01 after each commit.
                        altValue = 1;
                        mainValue = 0;
                        quantity = 1;
                        break;
                     }

                     if (confirmStep == 2) {
                        actionDone = true;
                        altValue = 1;
                        mainValue = 0;
                        quantity = 1;
                     }
                     break;
                  default:
                     break;
               }
            } else if (right && shopTab == 2) {
               // While entering a quantity, left and right switch the digit being edited;
               // otherwise they move on the grid with the same wrap rules as page 4, using the
               // listed total.
               idleTicks = 0;
               if (itemSelected) {
                  if (confirmStep == 1) {
                     quantityColumn = quantityColumn == 0 ? 1 : 0;
                  }
               } else {
                  int total;
                  if (buyingMode) {
                     total = Unit.pendingEffects.size() + Unit.effects.size();
                  } else if (showPrimaryList) {
                     total = leftButtons.length;
                  } else {
                     total = altSlotItems.length;
                  }

                  if (cursor == 14 + activeButton * 5 && (cursor != 14 + activeButton * 5 || cursor / 5 < 2 || total / 5 < activeButton + 3)) {
                     if (cursor == 14 + activeButton * 5) {
                        activeButton = 0;
                     }

                     cursor = 0;
                  } else {
                     if (cursor == 14 + activeButton * 5) {
                        ++activeButton;
                     }

                     ++cursor;
                  }
               }
            } else if (left && shopTab == 2) {
               idleTicks = 0;
               if (itemSelected) {
                  if (confirmStep == 1) {
                     quantityColumn = quantityColumn == 0 ? 1 : 0;
                  }
               } else {
                  int total;
                  if (buyingMode) {
                     total = Unit.pendingEffects.size() + Unit.effects.size();
                  } else if (showPrimaryList) {
                     total = leftButtons.length;
                  } else {
                     total = altSlotItems.length;
                  }

                  if (cursor != 0) {
                     if (activeButton > 0 && cursor == activeButton * 5) {
                        --activeButton;
                     }

                     --cursor;
                  } else if (total / 5 > 2) {
                     activeButton = (byte) (total / 5 + 1 - 3);
                     cursor = (byte) (14 + activeButton * 5);
                  } else {
                     cursor = 14;
                  }
               }
            } else if (up) {
               switch (shopTab) {
                  case 0:
                  case 1:
                     if (!itemSelected) {
                        if (shopSelection == 0) {
                           shopSelection = 1;
                           break;
                        }

                        shopSelection = 0;
                     }
                     break;
                  case 2:
                     if (itemSelected) {
                        if (confirmStep == 1) {
                           // Up lowers the edited digit and down raises it, each wrapping between
                           // 0 and 9.
                           if (quantityColumn == 0) {
                              if (altValue == 0) {
                                 altValue = 9;
                              } else {
                                 --altValue;
                              }
                              break;
                           }

                           if (mainValue == 0) {
                              mainValue = 9;
                           } else {
                              --mainValue;
                           }
                        }
                        break;
                     }

                     if (cursor > 4) {
                        idleTicks = 0;
                        cursor -= 5;
                        if (activeButton > 0 && (cursor - (activeButton - 1) * 5) / 5 == 0) {
                           --activeButton;
                        }
                     }
                     break;
                  default:
                     break;
               }
            } else if (down) {
               switch (shopTab) {
                  case 0:
                  case 1:
                     if (!itemSelected) {
                        if (shopSelection == 0) {
                           shopSelection = 1;
                           break;
                        }

                        shopSelection = 0;
                     }
                     break;
                  case 2:
                     if (itemSelected) {
                        if (confirmStep == 1) {
                           if (quantityColumn == 0) {
                              if (altValue == 9) {
                                 altValue = 0;
                              } else {
                                 ++altValue;
                              }
                              break;
                           }

                           if (mainValue == 9) {
                              mainValue = 0;
                           } else {
                              ++mainValue;
                           }
                        }
                        break;
                     }

                     int total;
                     if (buyingMode) {
                        total = Unit.pendingEffects.size() + Unit.effects.size();
                     } else if (showPrimaryList) {
                        total = leftButtons.length;
                     } else {
                        total = altSlotItems.length;
                     }

                     if (cursor < 10 + activeButton * 5) {
                        cursor += 5;
                        idleTicks = 0;
                        break;
                     }

                     if (cursor / 5 >= 2 && total / 5 >= activeButton + 3) {
                        idleTicks = 0;
                        ++activeButton;
                        cursor = (byte) (10 + activeButton * 5);
                     }
                     break;
                  default:
                     break;
               }
            }

            // quantity is entered as two digits
            quantity = mainValue * 10 + altValue;
            // The quantity ranges from 0 (both digits 0) to 99, which fits the byte casts used
            // when committing. Negative cursors then pick the list: -2 owned items, -3 the first
            // catalogue, -4 the first catalogue with buyingMode kept, -5 the second catalogue.
            if (cursor == -2) {
               showPrimaryList = true;
               buyingMode = true;
            }

            if (cursor == -3) {
               showPrimaryList = true;
               buyingMode = false;
            }

            if (cursor == -4) {
               showPrimaryList = true;
            }

            if (cursor == -5) {
               showPrimaryList = false;
            }

            return;
         }

         // Page -1 reopens page 0 on the next call unless skipNext is set.
         if (currentMode == -1) {
            if (skipNext) {
               skipNext = false;
            } else {
               openPage((byte) 0, false);
            }
         }

         // The score rows move up 5 px per call until they reach hudOffset: from 320 to 20 takes
         // 60 calls.
         if (currentMode == 18) {
            scrollOffsetY -= 5;
            if (scrollOffsetY < hudOffset) {
               scrollOffsetY = hudOffset;
            }
         }

         if (!embedded && (currentMode == 18 || currentMode == 10 || currentMode == 20 || currentMode == 11 || currentMode == 12 || currentMode == 31 || currentMode == 32)) {
            // The background strip moves 4 per tick and wraps by the width of
            // Sprite.sprites[98][0]; with a width of 64, -64 comes back to 0.
            bounceOffset -= 4;
            int frameWidth = Sprite.sprites[98][0].width;
            if (bounceOffset <= -frameWidth) {
               bounceOffset += frameWidth;
            }
         }

         // Read again because the sections above may have cleared GameCanvas.keyState.
         int pressed = GameCanvas.keyState;
         // Digit entry on page 20: the key state must equal one digit's bit exactly. pressed was
         // read before the clear, so left and right still change the volume further down.
         if (currentMode == 20 && pressed != 0) {
            int digit = -1;
            for (int i = 0; i < digitKeyCodes.length; ++i) {
               if (pressed == digitKeyCodes[i]) {
                  digit = i;
               }
            }

            if (digit != -1) {
               logBuffer.append((char) (digit + 48));
               GameCanvas.keyState = 0;
               boolean withinLength = false;
               String typed = logBuffer.toString();
               for (int i = 0; i < cheatCodes.length; ++i) {
                  // A code stays in play while the typed text is no longer than it; once the text
                  // is longer than every code the buffer restarts.
                  if (typed.length() <= cheatCodes[i].length()) {
                     withinLength = true;
                     if (typed.equals(cheatCodes[i])) {
                        if (i == 0) {
                           cheatOneEntered = true;
                        } else if (i == 1) {
                           musicEnabled = true;
                        } else if (i == 2) {
                           cheatTwoEntered = true;
                        } else if (i == 3) {
                           cheatThreeEntered = true;
                        }
                     }
                  }
               }

               if (!withinLength) {
                  logBuffer = new StringBuffer();
               }
            } else {
               logBuffer = new StringBuffer();
            }
         }

         // Down key. In the game, from the tab row it enters the page body; inside the body each
         // page moves its own cursor.
         if ((pressed & 4) != 0) {
            GameCanvas.keyState = 0;
            if (embedded) {
               if (cursorVisible) {
                  switch (currentMode) {
                     case 4:
                        cursorVisible = false;
                        cursor = 0;
                        break;
                     case 5:
                        animIndex = 1;
                        cursorVisible = false;
                        break;
                     case 6:
                        cursorVisible = false;
                        selectedRow = 0;
                        break;
                     case 7:
                        cursorVisible = false;
                        cursor = 0;
                        break;
                     default:
                        break;
                  }
               } else {
                  switch (currentMode) {
                     case 4:
                        // Page 4 moves a row of four while below the limit, and pendingCount
                        // follows: with visibleRows 2 the limit is 8.
                        if (!busy && scrollPosition < visibleRows << 2) {
                           scrollPosition += 4;
                           if (pendingCount + 3 <= scrollPosition / 4) {
                              ++pendingCount;
                           }
                        }
                        break;
                     case 6:
                     case 9:
                     case 10:
                     case 33:
                        // List pages move down a row and scroll once the row passes the window.
                        if (selectedRow != itemCount - 1) {
                           ++selectedRow;
                        }

                        GameCanvas.keyState = 0;
                        if (selectedRow > firstVisibleLine + visibleCount) {
                           ++firstVisibleLine;
                        }
                        break;
                     case 7:
                        if (!busy) {
                           // Page 7 layout: cells 0 and 1 on top, 2 and 3 below them, 4 to 7 in
                           // one row, 8 to 12 in the strip. Down goes 0 to 2, 1 to 3, 2 or 3 to 4,
                           // and 4 to 7 to 8.
                           if (cursor >= 4 && cursor < 8) {
                              extraSelected = 0;
                              cursor = 8;
                           } else if (cursor == 3 || cursor == 2) {
                              cursor = 4;
                           } else if (cursor == 1) {
                              cursor = 3;
                           } else if (cursor == 0) {
                              cursor = 2;
                           }
                        }
                        break;
                     default:
                        break;
                  }
               }
            } else {
               // Outside the game, down on page 21 moves the highlight 0, 1, 2, 0, reaching 2 only
               // when bonusUnlocked, and restarts the marker animation; the list row moves down
               // too.
               switch (currentMode) {
                  case 21:
                     switch (introLayout) {
                        case 0:
                           introLayout = 1;
                           break;
                        case 1:
                           if (Game.bonusUnlocked) {
                              introLayout = 2;
                           }
                           break;
                        case 2:
                           introLayout = 0;
                           break;
                        default:
                           break;
                     }

                     animFrame2 = 0;
                     break;
                  default:
                     break;
               }

               if (selectedRow != itemCount - 1) {
                  ++selectedRow;
               }

               GameCanvas.keyState = 0;
               if (selectedRow > firstVisibleLine + visibleCount) {
                  ++firstVisibleLine;
               }
            }
         }

         // Up key, the mirror of down; from the top of a page body it returns focus to the tab
         // row.
         if ((pressed & 2) != 0) {
            GameCanvas.keyState = 0;
            if (embedded) {
               if (!cursorVisible) {
                  switch (currentMode) {
                     case 4:
                        if (!busy) {
                           // Page 4 moves up a row while it can; from the top row focus goes to
                           // the tab row.
                           if (scrollPosition >= 4) {
                              if ((scrollPosition -= 4) / 4 < pendingCount) {
                                 --pendingCount;
                              }
                              break;
                           }

                           cursorVisible = true;
                        }
                        break;
                     case 5:
                        // Page 5: from the chooser to the tab row, from the point bar to the
                        // chooser.
                        switch (animIndex) {
                           case 1:
                              animIndex = 0;
                              cursorVisible = true;
                              break;
                           case 2:
                              animIndex = 1;
                              break;
                           default:
                              break;
                        }
                        break;
                     case 6:
                        if (selectedRow != 0) {
                           --selectedRow;
                        } else if (selectedRow == 0) {
                           cursorVisible = true;
                        }

                        GameCanvas.keyState = 0;
                        if (selectedRow < firstVisibleLine) {
                           --firstVisibleLine;
                        }
                        break;
                     case 7:
                        // Page 7: 8 and above go to 4, 4 and 5 to 2, 6 and 7 to 3, 3 to 1, 2 to 0,
                        // and 0 or 1 to the tab row.
                        if (!busy) {
                           if (cursor >= 8) {
                              extraSelected = 0;
                              cursor = 4;
                           } else if (cursor == 4 || cursor == 5) {
                              cursor = 2;
                           } else if (cursor == 6 || cursor == 7) {
                              cursor = 3;
                           } else if (cursor == 3) {
                              cursor = 1;
                           } else if (cursor == 2) {
                              cursor = 0;
                           } else if (cursor == 0 || cursor == 1) {
                              cursorVisible = true;
                              cursor = -1;
                           }
                        }
                        break;
                     case 9:
                     case 10:
                     case 33:
                        if (selectedRow != 0) {
                           --selectedRow;
                        }

                        GameCanvas.keyState = 0;
                        if (selectedRow < firstVisibleLine) {
                           --firstVisibleLine;
                        }
                        break;
                     default:
                        break;
                  }
               }
            } else {
               switch (currentMode) {
                  case 21:
                     switch (introLayout) {
                        case 0:
                           if (Game.bonusUnlocked) {
                              introLayout = 2;
                           }
                           break;
                        case 1:
                           introLayout = 0;
                           break;
                        case 2:
                           introLayout = 1;
                           break;
                        default:
                           break;
                     }

                     animFrame2 = 0;
                     break;
                  default:
                     break;
               }

               if (selectedRow != 0) {
                  --selectedRow;
               }

               GameCanvas.keyState = 0;
               if (selectedRow < firstVisibleLine) {
                  --firstVisibleLine;
               }
            }
         }

         // On page 16 contentY follows the y recorded for the selected button.
         if (currentMode == 16) {
            contentY = indexCopy;
         }

         // The width animation moves 5 px per call toward the selected caption's width.
         smoothOffset = approach(smoothOffset, selectedTextWidth, 5);
         updateAlphas(false);
         // find the item behind the selected row, counting only selectable entries
         int selectedItem = -1;
         pageIndex = -1;
         // Example: spacer, button, label, button with selectedRow 1: pageIndex is 0 at item 1 and
         // 1 at item 3, so selectedItem ends at 3.
         for (int i = 0; i < itemIndex; ++i) {
            ++selectedItem;
            if ((itemTypes[i] == 1 || itemTypes[i] == 2) && ++pageIndex == selectedRow) {
               isSecondType = itemTypes[i] == 2;
               i = itemIndex;
            }
         }

         boolean leftKey = (pressed & 8) != 0;
         boolean rightKey = (pressed & 16) != 0;
         // Fire (bit 32 or 64) runs the current page's action.
         if ((pressed & 96) != 0) {
            GameCanvas.keyState = 0;
            switch (currentMode) {
               case 0:
                  // animFrames must have run down before the main menu accepts input.
                  if (animFrames <= 0) {
                     switch (currentMenu) {
                        case 0:
                           // Entry 0 toggles GameCanvas's HUD overlay while none of
                           // SmsItem.offline, SmsItem.trialMode, SmsItem.hasMenu or the HUD quota
                           // is set; otherwise it opens page 21.
                           if (!SmsItem.offline && !SmsItem.trialMode && !SmsItem.hasMenu && !GameCanvas.instance.hud.quotaReached) {
                              GameCanvas.instance.overlay = GameCanvas.instance.hud;
                              GameCanvas.instance.overlayActive = !GameCanvas.instance.overlayActive;
                              break;
                           }

                           currentMenu = 0;
                           openPage((byte) 21, false);
                           break;
                        case 1:
                           gameState = 3;
                           break;
                        case 2:
                           openPage((byte) 10, false);
                           break;
                        case 3:
                           openPage((byte) 20, false);
                           break;
                        case 4:
                           openPage((byte) 23, false);
                           break;
                        case 5:
                           openPage((byte) 11, false);
                           break;
                        case 6:
                           openPage((byte) 12, false);
                           break;
                        case 7:
                           openPage((byte) 32, false);
                           return;
                        default:
                           return;
                     }
                  }
                  break;
               case 1:
                  // Pages 1 and 13 ignore fire on the caption row that showDialog added.
                  if (selectedItem == currentIndex) {
                     return;
                  }
                  break;
               // The level index is two below the selected item's position, so item 3 loads
               // lastCode 1.
               case 2:
                  gameMode = 0;
                  lastCode = (byte) (selectedItem - 1 - 1);
                  Actor.resetStats();
                  canvas.currentScreen = new GameCanvas2((byte) 1);
                  return;
               // Page 4 fire by scrollPosition: the first press opens the question if an item is
               // there, the second uses it in the same way as the grid version above.
               case 4:
                  if (!busy) {
                     if (scrollPosition < Unit.effects.size()) {
                        busy = true;
                        return;
                     }
                     break;
                  }

                  Item usedItem = (Item) Unit.effects.elementAt(scrollPosition);
                  usedItem.purchase();
                  if (usedItem.type <= 8) {
                     if (usedItem.type == Game.keyFire2) {
                        Game.ammo2 = usedItem.quantity;
                     }

                     if (usedItem.type == Game.keyFire1) {
                        Game.ammo1 = usedItem.quantity;
                     }
                  }

                  if (usedItem.quantity <= 0) {
                     Unit.effects.removeElementAt(scrollPosition);
                  }

                  busy = false;
                  return;
               case 6:
                  // In-game menu rows: 0 closes the menu, 1 toggles Game.autoPlay2 when the player
                  // can act outside a tutorial, 2 to 6 open pages 22, 33, 11, 20 and 15 and set
                  // currentMenu to the same number.
                  switch (selectedRow) {
                     case 0:
                        Game.activeScreen.toggleMenu();
                        break;
                     case 1:
                        if (Game.activeScreen.playerUnit != null && Game.activeScreen.playerUnit.controllable && !Game.tutorialActive) {
                           Game.autoPlay2 = !Game.autoPlay2;
                           Game.activeScreen.toggleMenu();
                           break;
                        }
                        return;
                     case 2:
                        openPage((byte) 22, false);
                        currentMenu = 22;
                        break;
                     case 3:
                        openPage((byte) 33, false);
                        currentMenu = 33;
                        break;
                     case 4:
                        openPage((byte) 11, false);
                        currentMenu = 11;
                        break;
                     case 5:
                        openPage((byte) 20, false);
                        currentMenu = 20;
                        break;
                     case 6:
                        openPage((byte) 15, false);
                        currentMenu = 15;
                        return;
                     default:
                        return;
                  }
                  break;
               case 7:
                  // First fire on page 7 opens the question when the cell holds something: a strip
                  // entry, a filled slot, an active squad type or an active bonus.
                  if (!busy) {
                     if (cursor - 8 < Unit.pendingEffects.size() + visibleSquadCount() + extraCount + extraSelected && cursor > 7) {
                        busy = true;
                     }

                     if (cursor < 4 && cursor >= 0 && Unit.slots[cursor] != null) {
                        busy = true;
                     }

                     if (cursor >= 4 && cursor < 7 && hasActiveOfType(cursor - 4)) {
                        busy = true;
                     }

                     if (cursor == 7 && Unit.bonus != null && Unit.bonus.active) {
                        busy = true;
                        return;
                     }
                     break;
                  }

                  // Second fire acts on the strip cell: the bonus is switched on, an inactive
                  // squad is switched on, or a pending item is used and, if it is gear, equipped.
                  if (cursor - 8 < Unit.pendingEffects.size() + Unit.squads.size() + extraCount + extraSelected && cursor > 7) {
                     // The bonus shift is taken off for the index math and added back before
                     // returning.
                     extraOffset -= extraSelected;
                     Item item = null;
                     Turret turret = null;
                     if (cursor == 8 && extraCount == 1) {
                        Unit.bonus.active = true;
                        actionDone = true;
                        Game.activeScreen.playerUnit.hasBonus = true;
                        return;
                     }

                     // The strip lists inactive squads after the bonus. This steps past squads
                     // that are already active to reach the one the cell shows, with a separate
                     // rule for three squads of which two are inactive.
                     if (cursor - 8 < visibleSquadCount() + extraCount - extraOffset) {
                        turret = (Turret) Unit.squads.elementAt(cursor - 8 - extraCount + extraOffset);
                        if (Unit.squads.size() == 3 && visibleSquadCount() == 2 && cursor - 8 == visibleSquadCount() + extraCount - 1 + extraOffset) {
                           if ((turret = (Turret) Unit.squads.elementAt(cursor - 8 - extraCount + 1 + extraOffset)).active) {
                              turret = (Turret) Unit.squads.elementAt(cursor - 8 - extraCount + extraOffset);
                           }
                        } else {
                           for (int step = 1; step < 3 && turret.active; ++step) {
                              turret = (Turret) Unit.squads.elementAt(cursor - 8 - extraCount + step + extraOffset);
                           }
                        }
                     } else {
                        // Cells past the squads index Unit.pendingEffects.
                        item = (Item) Unit.pendingEffects.elementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                        item.purchase();
                        if (item.type <= 8) {
                           if (item.type == Game.keyFire2) {
                              Game.ammo2 = item.quantity;
                           }

                           if (item.type == Game.keyFire1) {
                              Game.ammo1 = item.quantity;
                           }
                        }
                     }

                     if (turret != null) {
                        switch (turret.type) {
                           case 0:
                              turret.active = true;
                              break;
                           case 1:
                              turret.active = true;
                              break;
                           case 2:
                              turret.active = true;
                              break;
                           default:
                              break;
                        }
                     }

                     // Gear types map to slots: 12 to 14 slot 1, 15 to 17 slot 3, 18 to 20 slot 2,
                     // 21 to 23 slot 0. The player's stepIndex loses the old item's rate and gains
                     // the new one's, and a replaced item returns to pendingEffects with quantity
                     // 1.
                     if (item != null) {
                        switch (item.type) {
                           case 12:
                           case 13:
                           case 14:
                              // An empty slot takes the item; when none remain the item leaves the
                              // list and the strip moves back a cell.
                              if (Unit.slots[1] == null) {
                                 Unit.slots[1] = new Item(item.type, (byte) 1);
                                 if (item.quantity <= 0) {
                                    Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                    if (extraOffset > 0) {
                                       --extraOffset;
                                    }

                                    if (extraOffset == 0) {
                                       extraSelected = 0;
                                    }
                                 }

                                 ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[1].rate;
                                 break;
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex -= Unit.slots[1].rate;
                              if (item.quantity == 0) {
                                 byte oldType = Unit.slots[1].type;
                                 Unit.slots[1] = new Item(item.type, (byte) 1);
                                 Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                 Unit.addPending(oldType, (byte) 1);
                              } else {
                                 byte oldType = Unit.slots[1].type;
                                 Unit.slots[1] = new Item(item.type, (byte) 1);
                                 Unit.addPending(oldType, (byte) 1);
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[1].rate;
                              break;
                           case 15:
                           case 16:
                           case 17:
                              if (Unit.slots[3] == null) {
                                 Unit.slots[3] = item;
                                 if (item.quantity <= 0) {
                                    Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                    if (extraOffset > 0) {
                                       --extraOffset;
                                    }

                                    if (extraOffset == 0) {
                                       extraSelected = 0;
                                    }
                                 }

                                 ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[3].rate;
                                 break;
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex -= Unit.slots[3].rate;
                              if (item.quantity == 0) {
                                 byte oldType = Unit.slots[3].type;
                                 Unit.slots[3] = new Item(item.type, (byte) 1);
                                 Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                 Unit.addPending(oldType, (byte) 1);
                              } else {
                                 byte oldType = Unit.slots[3].type;
                                 Unit.slots[3] = new Item(item.type, (byte) 1);
                                 Unit.addPending(oldType, (byte) 1);
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[3].rate;
                              break;
                           case 18:
                           case 19:
                           case 20:
                              if (Unit.slots[2] == null) {
                                 Unit.slots[2] = item;
                                 if (item.quantity <= 0) {
                                    Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                    if (extraOffset > 0) {
                                       --extraOffset;
                                    }

                                    if (extraOffset == 0) {
                                       extraSelected = 0;
                                    }
                                 }

                                 ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[2].rate;
                                 break;
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex -= Unit.slots[2].rate;
                              if (item.quantity == 0) {
                                 byte oldType = Unit.slots[2].type;
                                 Unit.slots[2] = new Item(item.type, (byte) 1);
                                 Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                 Unit.addPending(oldType, (byte) 1);
                              } else {
                                 byte oldType = Unit.slots[2].type;
                                 Unit.slots[2] = new Item(item.type, (byte) 1);
                                 Unit.addPending(oldType, (byte) 1);
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[2].rate;
                              break;
                           case 21:
                           case 22:
                           case 23:
                              if (Unit.slots[0] == null) {
                                 Unit.slots[0] = item;
                                 if (item.quantity <= 0) {
                                    Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                    if (extraOffset > 0) {
                                       --extraOffset;
                                    }

                                    if (extraOffset == 0) {
                                       extraSelected = 0;
                                    }
                                 }

                                 ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[0].rate;
                                 break;
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex -= Unit.slots[0].rate;
                              if (item.quantity == 0) {
                                 byte oldType = Unit.slots[0].type;
                                 Unit.slots[0] = new Item(item.type, (byte) 1);
                                 Unit.pendingEffects.removeElementAt(cursor + extraOffset - 8 - visibleSquadCount() - extraCount);
                                 Unit.addPending(oldType, (byte) 1);
                              } else {
                                 byte oldType = Unit.slots[0].type;
                                 Unit.slots[0] = new Item(item.type, (byte) 1);
                                 Unit.addPending(oldType, (byte) 1);
                              }

                              ((Actor) Game.activeScreen.playerUnit).stepIndex += Unit.slots[0].rate;
                              break;
                           default:
                              break;
                        }
                     }

                     // After any strip action the strip moves back one cell if it was scrolled.
                     if (extraOffset > 0) {
                        --extraOffset;
                     }

                     actionDone = true;
                     extraOffset += extraSelected;
                     return;
                  }

                  // Cells below 8: 4 to 7 are the squad and bonus row, and 0 to 3 unequip their
                  // slot, taking its rate off stepIndex and returning the item to the pending
                  // list.
                  if (cursor < 8) {
                     if (cursor >= 4) {
                        switch (cursor) {
                           case 4:
                           case 5:
                           case 6:
                              // Squads 4 to 6 are switched off by type, but not the last active
                              // one; actionDone then closes the question either way.
                              if (enabledSquadCount() != 1) {
                                 for (int i = 0; i < Unit.squads.size(); ++i) {
                                    Turret squad;
                                    if ((squad = (Turret) Unit.squads.elementAt(i)).type == cursor - 4 && squad.active) {
                                       squad.active = false;
                                       // the squad shown on screen was switched off: move to the next active one
                                       if (Actor.weaponId == squad.type + 8) {
                                          int next;
                                          int start = next = Actor.weaponId - 8;
                                          // Example: three squads and squad 1 (weaponId 9)
                                          // switched off: next tries 2, then 0, and selects the
                                          // first active one with layer type + 8.
                                          do {
                                             ++next;
                                             if (next >= Unit.squads.size()) {
                                                next = 0;
                                             }

                                             Turret candidate = (Turret) Unit.squads.elementAt(next);
                                             Item candidateItem = candidate;
                                             if (candidate.active) {
                                                byte layer = (byte) (candidateItem.type + 8);
                                                Game.activeScreen.playerUnit.selectWeapon(layer);
                                                break;
                                             }
                                          } while (start != next);
                                       }
                                       break;
                                    }
                                 }
                              }

                              actionDone = true;
                              break;
                           case 7:
                              // Cell 7 turns the bonus off for the player and the list.
                              Game.activeScreen.playerUnit.hasBonus = false;
                              Unit.bonus.active = false;
                              actionDone = true;
                              return;
                           default:
                              return;
                        }
                        break;
                     }

                     ((Actor) Game.activeScreen.playerUnit).stepIndex -= Unit.slots[cursor].rate;
                     Unit.addPending(Unit.slots[cursor].type, (byte) 1);
                     Unit.slots[cursor] = null;
                     actionDone = true;
                     return;
                  }
                  break;
               case 9:
                  // Page 9 opens the overlay object for the selected row unless its quota is
                  // reached.
                  GameCanvas.instance.overlay = GameCanvas.instance.buttons[selectedRow];
                  if (!GameCanvas.instance.overlay.quotaReached) {
                     GameCanvas.instance.overlayActive = !GameCanvas.instance.overlayActive;
                     return;
                  }
                  break;
               case 10:
                  // Loading an occupied slot from inside the game asks once (confirmState 1), and
                  // the second fire loads it. From the main menu, only an occupied slot loads, and
                  // it loads without a prompt.
                  if (confirmState == 0 && flags[selectedRow] && embedded) {
                     confirmState = 1;
                     return;
                  }

                  // Leaves without loading when no prompt is open and the slot is empty or the
                  // game is running; an occupied slot from the main menu, or a confirmed prompt,
                  // falls through to load.
                  if (confirmState != 1 && (embedded || !flags[selectedRow])) {
                     break;
                  }

                  // Loading restarts the fade, restores the slot's record, takes level and code
                  // from the slot tables, and installs a state-1 screen that builds the level.
                  actionDone = true;
                  GameCanvas.fadeStep = 0;
                  loadRecord(playerNames[selectedRow]);
                  Actor.level = byteFlags[selectedRow];
                  lastCode = buffer[selectedRow];
                  gameMode = 0;
                  Actor.resetStats();
                  canvas.currentScreen = new GameCanvas2((byte) 1);
                  return;
               case 13:
                  // Pages 13 and 14 lead to each other and to page 1.
                  if (selectedItem != currentIndex) {
                     openPage((byte) 14, false);
                     return;
                  }
                  break;
               case 14:
                  openPage((byte) 1, false);
                  return;
               case 15:
                  // Page 15 resets the game, marks sprites for reload, stops boss music and
                  // returns to page -1.
                  Actor.setup((Game) this);
                  GameCanvas.fadeStep = 0;
                  Sprite.reloadRequired = true;
                  Game.playBossMusic(false);
                  Game.resetProgress();
                  currentMenu = 0;
                  currentMode = -1;
                  break;
               case 16:
                  // Page 16 ends the level and turns boss music on.
                  Game.levelFinished = true;
                  Game.playBossMusic(true);
                  return;
               case 17:
                  // clearOnNext records whether the chosen entry is currentIndex.
                  clearOnNext = selectedItem == currentIndex;
                  confirmPending = true;
                  openPage((byte) 18, false);
                  return;
               case 18:
               case 19:
                  return;
               case 21:
                  animFrame2 = 0;
                  currentMenu = 0;
                  openPage((byte) 22, false);
                  return;
               case 22:
                  openPage((byte) 21, false);
                  return;
               case 33:
                  // First fire on an occupied slot asks first. actionDone is true only when
                  // confirming that question, so an empty slot is saved without a closing popup.
                  if (confirmState == 0 && flags[selectedRow]) {
                     confirmState = 1;
                     return;
                  }

                  actionDone = confirmState == 1;
                  saveRecord(playerNames[selectedRow]);
                  // The table entries are updated before saveAllRecords, so that call sees the new
                  // slot.
                  flags[selectedRow] = true;
                  buffer[selectedRow] = lastCode;
                  byteFlags[selectedRow] = Actor.level;
                  playerSnapshots[selectedRow] = getDateString();
                  saveAllRecords();
                  return;
               default:
                  break;
            }

            return;
         }

         if (leftKey || rightKey) {
            GameCanvas.keyState = 0;
            // Left gives -1 and right +1.
            int step = leftKey ? -1 : 1;
            if (embedded) {
               if (cursorVisible) {
                  // Tab row: currentMenu 0 to 4 opens pages 3, 7, 4, 5 and 6 with their saved
                  // scroll; it stops at both ends.
                  if (leftKey && currentMenu > 0) {
                     switch (--currentMenu) {
                        case 0:
                           currentMenu = 0;
                           currentMode = 3;
                           openPage((byte) 3, true);
                           break;
                        case 1:
                           currentMode = 7;
                           openPage((byte) 7, true);
                           break;
                        case 2:
                           currentMode = 4;
                           openPage((byte) 4, true);
                           break;
                        case 3:
                           currentMode = 5;
                           openPage((byte) 5, true);
                           break;
                        case 4:
                           currentMode = 6;
                           openPage((byte) 6, true);
                           break;
                        default:
                           break;
                     }
                  }

                  if (rightKey && currentMenu < 4) {
                     switch (++currentMenu) {
                        case 0:
                           currentMode = 3;
                           openPage((byte) 3, true);
                           break;
                        case 1:
                           currentMode = 7;
                           openPage((byte) 7, true);
                           break;
                        case 2:
                           currentMode = 4;
                           openPage((byte) 4, true);
                           break;
                        case 3:
                           currentMode = 5;
                           openPage((byte) 5, true);
                           break;
                        case 4:
                           currentMode = 6;
                           openPage((byte) 6, true);
                           break;
                        default:
                           break;
                     }

                     if (currentMenu == 4) {
                        return;
                     }
                  }
               } else {
                  switch (currentMode) {
                     case 4:
                        if (!busy) {
                           if (leftKey) {
                              // Page 4 left steps back a cell and wraps from 0 to the last cell;
                              // right steps forward and wraps to 0. With visibleRows 2, left from
                              // 0 gives 11 and pendingCount 0.
                              if (scrollPosition > 0) {
                                 if (--scrollPosition / 4 < pendingCount) {
                                    --pendingCount;
                                 }
                              } else {
                                 scrollPosition = (visibleRows + 1 << 2) - 1;
                                 pendingCount = visibleRows - 3 + 1;
                              }
                           }

                           if (rightKey) {
                              if (scrollPosition + 1 < visibleRows + 1 << 2) {
                                 ++scrollPosition;
                                 if (pendingCount + 3 <= scrollPosition / 4) {
                                    ++pendingCount;
                                    break;
                                 }
                                 return;
                              }

                              scrollPosition = 0;
                              pendingCount = 0;
                              break;
                           }
                        }
                        return;
                     case 5:
                        break;
                     case 7:
                        if (!busy) {
                           if (rightKey) {
                              // Right on cell 12 scrolls the strip while more than five entries
                              // remain; with the bonus cell shown, the first scroll sets
                              // extraSelected to push it out.
                              if (cursor == 12 && Unit.pendingEffects.size() + visibleSquadCount() + extraCount > 5
                                    && extraOffset < Unit.pendingEffects.size() - 5 + visibleSquadCount() + extraCount + extraSelected) {
                                 idleTicks = 0;
                                 if (extraCount == 1) {
                                    extraSelected = 1;
                                 }

                                 ++extraOffset;
                              }

                              if (cursor >= 8 && cursor < 12) {
                                 ++cursor;
                                 idleTicks = 0;
                                 break;
                              }

                              if (cursor >= 4 && cursor < 7) {
                                 ++cursor;
                                 break;
                              }

                              if (cursor == 2) {
                                 cursor = 3;
                                 break;
                              }

                              if (cursor == 0) {
                                 cursor = 1;
                                 break;
                              }

                              return;
                           }

                           // Left on cell 8 scrolls the strip back; reaching 0 brings the bonus
                           // cell back.
                           if (cursor == 8 && extraOffset > 0) {
                              if (extraOffset == 1) {
                                 extraSelected = 0;
                              }

                              --extraOffset;
                              idleTicks = 0;
                           }

                           if (cursor > 8 && cursor <= 12) {
                              idleTicks = 0;
                              --cursor;
                              break;
                           }

                           if (cursor > 4 && cursor <= 7) {
                              --cursor;
                              break;
                           }

                           if (cursor == 3) {
                              cursor = 2;
                              break;
                           }

                           if (cursor == 1) {
                              cursor = 0;
                              break;
                           }
                        }
                        return;
                     case 11:
                     case 12:
                        // Adding pageCount keeps the result non-negative: pageCount 3, page 0 and
                        // left give (0 + 3 - 1) % 3 = 2.
                        currentPage = (currentPage + pageCount + step) % pageCount;
                        refreshCaption();
                        break;
                     case 20:
                        // Volume moves in steps of 10 between 0 and 100.
                        if (leftKey && Sprite.getVolume() > 0) {
                           Sprite.setVolume(Sprite.getVolume() - 10);
                        }

                        if (rightKey && Sprite.getVolume() < 100) {
                           Sprite.setVolume(Sprite.getVolume() + 10);
                        }
                        return;
                     default:
                        return;
                  }
               }
            } else {
               switch (currentMode) {
                  case 0:
                     // Main menu, once the slide has finished; each change replays the slide
                     // through reset.
                     if (animFrames <= 0) {
                        if (leftKey) {
                           // Entry 1 is skipped unless SmsItem.extended, so without it right
                           // goes 0 → 2 and left goes 2 → 0. Both ends wrap.
                           if (currentMenu != 0) {
                              if (SmsItem.extended || currentMenu != 2) {
                                 --currentMenu;
                              } else if (currentMenu == 2) {
                                 currentMenu = 0;
                              }
                           } else {
                              currentMenu = (byte) (frameSprites.length - 1);
                           }

                           reset();
                           return;
                        }

                        if (currentMenu != frameSprites.length - 1) {
                           if (SmsItem.extended || currentMenu != 0) {
                              ++currentMenu;
                           } else if (currentMenu == 0) {
                              currentMenu = 2;
                           }
                        } else {
                           currentMenu = 0;
                        }

                        reset();
                     }
                     break;
                  case 11:
                  case 12:
                     currentPage = (currentPage + pageCount + step) % pageCount;
                     refreshCaption();
                     return;
                  case 20:
                     if (leftKey && Sprite.getVolume() > 0) {
                        Sprite.setVolume(Sprite.getVolume() - 10);
                     }

                     if (rightKey && Sprite.getVolume() < 100) {
                        Sprite.setVolume(Sprite.getVolume() + 10);
                        return;
                     }
                     break;
                  case 21:
                     // Page 21: left goes 2, 1, 0 and wraps to 2 only when bonusUnlocked; right
                     // goes 0, 1 and to 2 only when bonusUnlocked, and from 2 back to 0.
                     if (leftKey) {
                        if (introLayout != 0) {
                           --introLayout;
                        } else if (Game.bonusUnlocked) {
                           introLayout = 2;
                        }
                     } else if (introLayout != 2) {
                        if (introLayout == 0 || Game.bonusUnlocked) {
                           ++introLayout;
                        }
                     } else {
                        introLayout = 0;
                     }

                     animFrame2 = 0;
                     return;
                  default:
                     break;
               }
            }

            return;
         }

         // Back leaves for the parent page; in the game that is mostly page 6 with tab 4.
         if ((pressed & 128) != 0) {
            GameCanvas.keyState = 0;
            switch (currentMode) {
               case 1:
               case 11:
                  if (embedded) {
                     openPage((byte) 6, true);
                     selectedRow = 0;
                     currentMenu = 4;
                     return;
                  }

                  openPage((byte) 0, true);
                  return;
               case 2:
                  openPage((byte) 1, true);
                  return;
               case 4:
               // Pages 4 and 5 only close an open question on back; leaving goes through the tab
               // row.
               case 5:
                  animWidth = 0;
                  animHeight = 0;
                  busy = false;
                  actionDone = false;
                  return;
               // Page 9 back closes the menu.
               case 9:
                  animWidth = 0;
                  animHeight = 0;
                  busy = false;
                  cursor = 0;
                  extraOffset = 0;
                  ((Game) this).toggleMenu();
                  return;
               case 10:
               case 33:
                  if (embedded) {
                     // Back with a slot prompt open (confirmState 1) closes the prompt through
                     // actionDone instead of leaving the screen.
                     if (confirmState == 0) {
                        openPage((byte) 6, true);
                        selectedRow = 0;
                        currentMenu = 4;
                        return;
                     }

                     if (confirmState == 1) {
                        actionDone = true;
                        return;
                     }
                     break;
                  }

                  openPage((byte) 0, true);
                  return;
               case 12:
                  openPage((byte) 0, true);
                  return;
               case 13:
                  // Page 13 saves settings before leaving; page 20 does so below.
                  saveAllRecords();
                  openPage((byte) 0, true);
                  return;
               case 14:
                  openPage((byte) 13, true);
                  break;
               case 15:
                  currentMenu = 4;
                  openPage((byte) 6, true);
                  return;
               case 16:
                  Game.levelFinished = true;
                  Game.playBossMusic(true);
                  return;
               case 17:
                  openPage((byte) 0, true);
                  return;
               case 18:
                  openPage((byte) 0, true);
                  return;
               case 19:
                  return;
               case 20:
                  saveAllRecords();
                  if (embedded) {
                     selectedRow = 0;
                     currentMenu = 4;
                     openPage((byte) 6, true);
                     return;
                  }

                  openPage((byte) 0, true);
                  return;
               default:
                  break;
            }
         }

         return;
      }

      // Reached by back on pages 31, 29 and 21; page 21 also resets the main-menu highlight to
      // entry 0.
      if (currentMode == 21) {
         currentMenu = 0;
         animFrame2 = 0;
      }

      openPage((byte) 0, false);
   }

    /**
     * Static timers read by drawing code: flashOn flips every 200 ms or more and cancelled every
     * 500 ms or more. On the first call lastTick is 0, so pulseStart is set 250 ms ahead and
     * cancelled flips at once.
     */
    public static void updateBlink() {
        long now = System.currentTimeMillis();
        if (lastTick == 0L) {
            pulseStart = now + 250L;
        }
        if (now - lastTick > 500L) {
            lastTick = now;
            cancelled = !cancelled;
        }
        if (now - pulseStart > 500L) {
            pulseStart = now;
        }
        if (now - elapsedTime2 > 200L) {
            elapsedTime2 = now;
            flashOn = !flashOn;
        }
    }

    /**
     * Whether the bindable key with slot number option (0 to 4) was down in this call; -1 and any
     * other number give false, so an unbound action does not match.
     */
    private boolean isOptionChecked(int option) {
        switch (option) {
            case 0:
                if (hasFirst) {
                    return true;
                }
                break;
            case 1:
                if (hasSecond) {
                    return true;
                }
                break;
            case 2:
                if (autoAdvance) {
                    return true;
                }
                break;
            case 3:
                if (downPressed) {
                    return true;
                }
                break;
            case 4:
                if (hasFifth) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The index must be within Unit.effects. Types 0 to 8 are known and anything else is not.
     */
    private static boolean isKnownItemType(int index) {
        Item item = (Item) Unit.effects.elementAt(index);
        switch (item.type) {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
            case 4:
                return true;
            case 5:
                return true;
            case 6:
                return true;
            case 7:
                return true;
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds page page. It resets dialog state, saves the scroll of the page being left unless
     * restore is set, fills the item list in a page-specific way, then sets currentMode, finds the
     * first selectable item and its y, and may restore the saved scroll. Builders append through
     * addLabel, addButton, addSpacer or showDialog.
     */
    public final void openPage(byte page, boolean restore) {
        if (!embedded && page > 0) {
            // Outside the game every page other than 0 uses the strip sprite group 98.
            Sprite.load(98);
        }
        idleTicks = 0;
        animWidth = 0;
        animHeight = 0;
        busy = false;
        actionDone = false;
        leftX = screenWidth - 40;
        itemsPerPage = (screenHeight - 2 * hudOffset - 2 * (cellWidth + 4)) / cellHeight;
        if (Game.activeScreen == this) {
            itemsPerPage = itemsPerPage;
        }
        hasScrollbar = false;
        hasMenu = false;
        // remember where the previous page was scrolled to
        if (!restore && GameCanvas2.currentMode != -1) {
            savedPositions[GameCanvas2.currentMode << 1] = (byte) selectedRow;
            savedPositions[(GameCanvas2.currentMode << 1) + 1] = (byte) firstVisibleLine;
            savedRows[GameCanvas2.currentMode] = contentY;
        }
        // Default soft keys: right only; builders may change them.
        setTransition(false, true);
        // Fresh arrays each time, so a page holds at most 20 items.
        itemTypes = new byte[20];
        captions = new String[20];
        cursorSprites = new Sprite[20];
        alphas = new int[20];
        wrappedLines = new String[20][];
        this.itemIndex = -1;
        itemCount = 0;
        switch (page) {
            case 0:
                // Page 0 starts with the logo and a wide spacer. Outside the game it shows no soft
                // keys; in the game it falls through to page 20's setting.
                logoSprite = Sprite.sprites[24][0];
                if (this.logoSprite != null) {
                    this.itemIndex = (byte) (this.itemIndex + 1);
                    this.itemTypes[this.itemIndex] = 0;
                    this.cursorSprites[this.itemIndex] = this.logoSprite;
                    addSpacer(true);
                }
                if (!embedded) {
                    setTransition(false, false);
                    break;
                }
            case 20:
                setTransition(false, true);
                break;
            case 1:
                setTransition(false, true);
                break;
            case 2:
                {
                    // The list starts after the head node of Entity.lastTarget and adds one button
                    // per node value.
                    Entity node = Entity.lastTarget.next;
                    addSpacer(true);
                    for (; node != null; node = node.next) {
                        addButton((String) node.value);
                    }
                    setTransition(false, true);
                    break;
                }
            case 3:
                // Stat lines: level, experience over the amount needed, stepIndex, attack range,
                // and speed as 100 / attackInterval percent, so an interval of 4 shows 25%.
                // attackInterval must not be 0.
                statLines[0] = Integer.toString(Actor.level);
                statLines[1] = Long.toString(Actor.experience) + "/"
                        + Integer.toString(Game.activeScreen.playerUnit.expNeeded);
                statLines[2] = Integer.toString(Game.activeScreen.playerUnit.stepIndex);
                statLines[3] = Integer.toString(Game.activeScreen.playerUnit.attack) + "~"
                        + Integer.toString(Game.activeScreen.playerUnit.attackMax);
                statLines[4] = Integer.toString(100 / Game.activeScreen.playerUnit.attackInterval) + "%";
                GameCanvas2.cursorVisible = true;
                break;
            case 4:
                // 10 items give 2 rows, and 3 items also give 2 through the floor.
                this.visibleRows = Unit.effects.size() / 4;
                if (this.visibleRows < 2) {
                    this.visibleRows = 2;
                }
                break;
            case 5:
                subIndex = 0;
                if (enabledSquadCount() != 0) {
                    // The array is sized by enabledSquadCount(), so that count must match the
                    // number of squads flagged active below. The loop uses a byte index, which
                    // limits the task list to 127 entries.
                    enabledIndices = new byte[enabledSquadCount()];
                    int filled = 0;
                    for (byte squadIndex = 0; squadIndex < Unit.squads.size(); squadIndex++) {
                        Turret squad = (Turret) Unit.squads.elementAt(squadIndex);
                        if (squad.active) {
                            enabledIndices[filled] = squadIndex;
                            filled++;
                        }
                    }
                    selectedIndex = enabledIndices[0];
                }
                break;
            case 6:
                // Seven rows, of which drawRows shows six (firstVisibleLine to firstVisibleLine +
                // visibleCount).
                itemCount = 7;
                visibleCount = 5;
                firstVisibleLine = 0;
                selectedRow = 0;
                break;
            case 8:
                // Catalogue entries are new items with quantity 0; type 11 is in neither list.
                leftButtons = new Item[11];
                altSlotItems = new Item[12];
                for (int i = 0; i < 11; i++) {
                    leftButtons[i] = new Item((byte) i, (byte) 0);
                }
                for (int i = 12; i < 24; i++) {
                    altSlotItems[i - 12] = new Item((byte) i, (byte) 0);
                }
                break;
            case 9:
                // Three rows for drawItemList, with focus in the body.
                this.hints = new String[]{"\u8d2d\u4e70\u91d1\u94b1", "\u7ecf\u9a8c\u52a0\u500d",
                        "\u8fde\u5347\u4e09\u7ea7"};
                itemCount = 3;
                visibleCount = 3;
                firstVisibleLine = 0;
                selectedRow = 0;
                GameCanvas2.cursorVisible = false;
                break;
            case 10:
            case 33:
                itemCount = 3;
                setTransition(true, true);
                break;
            case 11:
                // Info pages: Sprite.infoText with title text 254, or SmsItem.fontSpec with title
                // 257, each shown as a paged dialog.
                Sprite.prepareInfo();
                showMessageById(Sprite.infoText, 254, false);
                break;
            case 12:
                showMessageById(SmsItem.fontSpec, 257, false);
                break;
            case 15:
                // In the game three empty labels push text 246 down; outside, a dialog with a
                // fixed title.
                if (embedded) {
                    addLabel("");
                    addLabel("");
                    addLabel("");
                    addLabel(Entity.getText(246));
                } else {
                    showDialog("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f",
                            "\u6e38\u620f\u9891\u9053\u94fe\u63a5", true);
                }
                setTransition(true, true);
                break;
            case 16:
                {
                    setTransition(false, false);
                    // Level summary for lastCode below 45: level, player name, Actor.earned minus
                    // Actor.spent, play time, boss kills and all kills; other codes get three
                    // empty labels.
                    if (lastCode < 45) {
                        addLabel("");
                        addLabel(Entity.getText(204));
                        addSpacer(false);
                        addLabel(Entity.getText(200) + ' ' + lastCode);
                        addLabel(Entity.getText(205) + ' ' + Game.activeScreen.playerUnit.name);
                        addLabel(Entity.getText(206) + ' ' + (Actor.earned - Actor.spent));
                        addLabel(Entity.getText(201) + ' ' + Game.formatTime(Game.playTime));
                        addLabel(Entity.getText(202) + ' ' + Actor.bossKills);
                        addLabel(Entity.getText(203) + ' ' + (Actor.enemyKills + Actor.bossKills));
                        break;
                    }
                    addLabel("");
                    addLabel("");
                    addLabel("");
                    break;
                }
            case 17:
                setTransition(false, true);
                break;
            case 18:
                // flagC makes the next drawScreen copy the selected row's y into contentY.
                // confirmPending is set just before its test, so setTransition(false, true) runs
                // here, and then it is cleared.
                flagC = true;
                clearOnNext = true;
                confirmPending = true;
                this.scrollOffsetY = screenHeight;
                if (confirmPending) {
                    setTransition(false, true);
                } else {
                    setTransition(true, false);
                }
                confirmPending = false;
                break;
            case 19:
                showDialog(null, null, false);
                break;
            case 21:
                // Without the bonus unlocked a hint is set for page 21's drawing.
                if (!Game.bonusUnlocked) {
                    hintText = "\u5b8c\u6210\u666e\u901a\u6a21\u5f0f\u624d\u53ef\u9009\u62e9\u56f0\u96be\u6a21\u5f0f";
                }
                Sprite.release(Sprite.modeSelectId);
                setTransition(false, false);
                break;
            case 22:
                // The board images and board unit are made once and kept in currentGame.
                if (currentGame == null) {
                    try {
                        for (int i = 0; i < 4; i++) {
                            images[i] = Image.createImage("/mainMap_Board" + i + ".png");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Sprite.load(126);
                    Sprite.load(Sprite.mapBoardId);
                    currentGame = new Unit(Sprite.mapBoardId);
                    currentGame.loadAnimations(27);
                }
                if (embedded) {
                    // In the game the marker starts at the node for the current level; outside it
                    // starts at 0.
                    mapCodeToMenuRow(lastCode);
                } else {
                    menuRow = 0;
                }
                currentGame.playAnim(menuRow, 0, true, true);
                resetHint();
                settled = false;
                break;
            case 23:
                // Releases the map sprites and loads the character sprites; the preview character
                // is made once and re-animated on later visits.
                Sprite.release(Sprite.mapScreenId);
                Sprite.load(Sprite.characterFrameId);
                Sprite.load(Sprite.characterIconId);
                Sprite.load(Sprite.characterTextId);
                Sprite.load(Sprite.characterId);
                Sprite.load(Sprite.characterPartsId);
                Sprite.load(Sprite.characterEffectId);
                if (leftPanel == null) {
                    leftPanel = new Unit(Sprite.characterId);
                    leftPanel.loadAnimations(0);
                    leftPanel.playAnim(leftPanel.idleAnim, focus, true, true);
                    break;
                }
                leftPanel.loadAnimations(0);
                leftPanel.playAnim(leftPanel.idleAnim, focus, true, true);
                break;
            case 31:
                setTransition(false, true);
                break;
            case 32:
                setTransition(true, true);
                break;
            default:
                break;
        }
        selectedRow = 0;
        // Set after the builders, so the save step above used the previous mode.
        GameCanvas2.currentMode = page;
        this.itemIndex = (byte) (this.itemIndex + 1);
        scrollLimit = this.itemIndex;
        count = 0;
        // item types: 0 image, 1 button, 2 paged button, 3 label, 4 and 5 spacers
        for (int i = 0; i < this.itemIndex; i++) {
            if (itemTypes[i] == 0) {
                // images are not selectable
            } else if (itemTypes[i] == 3) {
                // labels are not selectable
            } else if (itemTypes[i] != 4 && itemTypes[i] != 5) {
                count++;
                // With selectedRow 0 this finds the first selectable item: on page 2 (spacer, then
                // buttons) it is 1.
                if (selectedRow + 1 == count) {
                    scrollLimit = i;
                }
            }
        }
        tinyFont.getSize();
        firstVisibleLine = selectedRow;
        updateAlphas(true);
        // Y of that item: hudOffset plus each earlier item's height plus 4; spacers take the else
        // branch and count cellWidth + 4. Example with hudOffset 20: a 40 px logo and a spacer
        // give 20 + 44 + 22 = 86.
        contentY = hudOffset;
        for (int i = 0; i < scrollLimit; i++) {
            if (itemTypes[i] == 0) {
                if (cursorSprites[i] != null) {
                    contentY += cursorSprites[i].height + 4;
                }
            } else if (itemTypes[i] == 3) {
                contentY += cellHeight + 4;
            } else {
                contentY += cellWidth + 4;
            }
        }
        // restore replaces the values computed above with those saved when this mode was last
        // left.
        if (restore) {
            selectedRow = savedPositions[page << 1];
            firstVisibleLine = savedPositions[(page << 1) + 1];
            contentY = savedRows[page];
        }
        // Rows start at half brightness and ease toward their goals in later handleKeys calls.
        for (int i = 0; i < alphas.length; i++) {
            alphas[i] = 127;
        }
    }

    /**
     * Sets both soft-key indicators that drawScreen draws.
     */
    private static void setTransition(boolean ready, boolean revealRight) {
        GameCanvas2.ready = ready;
        showRightArrow = revealRight;
    }

    /**
     * Looks up the title by text id; the dialog is built with confirm false.
     */
    private void showMessageById(String message, int textId, boolean confirm) {
        this.showDialog(message, Entity.getText(textId), false);
    }

    /**
     * Wraps message at '|' to leftX, splits it into pages of itemsPerPage lines, and adds a
     * caption row, a spacer and one text item holding all lines. Example: 32 lines at 15 per page
     * give 3 pages.
     */
    private void showDialog(String message, String title, boolean confirm) {
        this.hasMenu = true;
        String[] lines = TextResource.wrapText(message, this.leftX, smallFont, '|');
        int pages = lines.length / this.itemsPerPage;
        if (pages * this.itemsPerPage < lines.length) {
            ++pages;
        }

        // A multi-page caption is a paged button (type 2) so left and right can turn pages; a
        // single page uses a label.
        if (pages > 1) {
            currentIndex = this.addButton("");
            this.itemTypes[currentIndex] = 2;
        } else {
            currentIndex = this.addLabel("");
        }

        // confirm shows the left indicator, otherwise the right one.
        setTransition(confirm, !confirm);
        this.addSpacer(false);
        this.currentPage = 0;
        // pageCount is computed again the same way as pages above.
        this.pageCount = lines.length / this.itemsPerPage;
        if (this.pageCount * this.itemsPerPage < lines.length) {
            ++this.pageCount;
        }

        this.itemIndex = (byte) (this.itemIndex + 1);
        this.itemTypes[this.itemIndex] = 3;
        this.wrappedLines[this.itemIndex] = lines;
        this.pageTitle = title;
        this.refreshCaption();
    }

    /**
     * Appends a text label and returns its slot; labels are not selectable.
     */
    private byte addLabel(String text) {
        this.itemIndex = (byte) (this.itemIndex + 1);
        this.itemTypes[this.itemIndex] = 3;
        this.captions[this.itemIndex] = text;
        return this.itemIndex;
    }

    /**
     * Appends a selectable button, counts it in itemCount and returns its slot.
     */
    private byte addButton(String text) {
        this.itemIndex = (byte) (this.itemIndex + 1);
        this.itemTypes[this.itemIndex] = 1;
        this.captions[this.itemIndex] = text;
        ++itemCount;
        return this.itemIndex;
    }

    /**
     * Wide spacers are type 5 (2 px in drawScreen), narrow ones type 4 (a line).
     */
    private byte addSpacer(boolean wide) {
        this.itemIndex = (byte) (this.itemIndex + 1);
        this.itemTypes[this.itemIndex] = wide ? (byte) 5 : (byte) 4;
        return this.itemIndex;
    }

    /**
     * Rewrites the caption with a page counter when there is more than one page, "<<  Title 2/3
     * >>" in the game and "Title 2/3" outside; a single page shows just the title.
     */
    private void refreshCaption()
    {
        if (pageCount > 1) {
            if (embedded) {
                captions[currentIndex] = new StringBuffer().append("<<  ").append(pageTitle).append(' ')
                        .append(currentPage + 1).append("/").append(pageCount).append("  >>").toString();
            } else {
                captions[currentIndex] = new StringBuffer().append(pageTitle).append(' ').append(currentPage + 1)
                        .append("/").append(pageCount).toString();
            }
        } else {
            captions[currentIndex] = pageTitle;
        }
    }    

    public static String getPrefix(boolean flag)
    { 
        // Returns statusText.
        return new StringBuffer().append(statusText).append("").toString();
    }

    // Moves value toward target by step without overshooting it.
    private static int approach(int value, int target, int step)
    {
        // approach(40, 100, 5) gives 45 and approach(98, 100, 5) gives 100.
        if (value < target) {
            if ((value += step) > target)
            {
                value = target;
            }
        } else if (value > target) {
            if ((value -= step) < target) {
                value = target;
            }
        }
        return value;
    }

    /**
     * Row brightness: 255 on the selected row and 50 less per row of distance, floored at 0, so
     * distance 2 gives 155 and distance 6 gives 0. Rows move 10 per call, or jump there when
     * instant.
     */
    private void updateAlphas(boolean instant)
    {
        for (int index = 0; index < count; index++) {
            int alpha = alphas[index];
            int goal;
            if (index == selectedRow)
            {
                goal = 255;
            } else {
                goal = 255 - Actor.abs(index - selectedRow) * 50;
            }
            if (goal < 0) {
                goal = 0;
            }
            int value = approach(alpha, goal, 10);
            if (instant)
            {
                value = goal;
            }
            alphas[index] = value;
        }
    }

    /**
     * Restarts the main-menu slide; main-menu input waits until animFrames is back to 0.
     */
    private void reset()
    {
        animFrames = 36;
        scrollLower = -animFrames;
        scrollPos = 0;
        itemHeight = 28;
        scrollOffset = 0;
    }

    /**
     * Restarts the hint bubble with text 314 + menuRow in the game (node 3 gives 317) or text 267
     * outside.
     */
    private void resetHint()
    {
        slideOffset = 0;
        holdTicks = 0;
        busy2 = true;
        expanding = false;
        slideIn = 0;
        drawOffset = 0;
        if(embedded)
        {
            hintText = Entity.getText(menuRow + 314);
            return;
        }
        hintText = Entity.getText(267);
    }

    /**
     * Swaps the character's sprite set and animation group for stages 8, 9 and 10, then plays its
     * idle animation.
     */
    private void setStage(int stage)
    {
        switch(stage)
        {
        case 8:
            leftPanel.spriteSet = Sprite.spriteC;
            leftPanel.loadAnimations(0);
            break;

        case 9:
            leftPanel.spriteSet = Sprite.spriteD;
            leftPanel.loadAnimations(3);
            leftPanel.playAnim(leftPanel.idleAnim, focus, true, true);
            break;

        case 10:
            leftPanel.spriteSet = Sprite.spriteN;
            leftPanel.loadAnimations(11);
            leftPanel.playAnim(leftPanel.idleAnim, focus, true, true);
            break;

        default:
            break;
        }
        leftPanel.playAnim(leftPanel.idleAnim, focus, true, true);
    }

    /**
     * Maps a level code to the map node shown for it and stores it in menuRow. Examples: 11 gives
     * 4, 13 gives 5, 22 gives 13, 26 gives 19, 28 gives 17. Unlisted codes leave menuRow
     * unchanged. drawSlots calls this for each occupied slot, so drawing the slot page changes
     * menuRow.
     */
    public static int mapCodeToMenuRow(int code) {
        switch (code) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 7:
            case 30:
            case 32:
            case 33:
            case 34:
            case 39:
            case 40:
                menuRow = 0;
                break;
            case 1:
            case 3:
            case 6:
            case 20:
            case 36:
                menuRow = 20;
                break;
            case 8:
                menuRow = 1;
                break;
            case 9:
                menuRow = 2;
                break;
            case 10:
            case 31:
                menuRow = 3;
                break;
            case 11:
            case 12:
                menuRow = code - 7;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                menuRow = code - 8;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
                menuRow = code - 9;
                break;
            case 26:
                menuRow = code - 7;
                break;
            case 28:
                menuRow = code - 11;
                break;
            case 29:
                menuRow = 21;
                break;
            case 35:
                menuRow = 18;
                break;
            case 37:
                menuRow = 16;
                break;
            case 38:
                menuRow = 22;
                break;
            case 41:
                menuRow = 11;
                break;
            default:
                break;
        }
        return menuRow;
    }

    /**
     * Draws the current page over the state-2 background. In the game it chooses the reduced menu
     * with no player, the shop while needsUpdate is set, or the tabbed menu; outside it draws the
     * main-menu pages by currentMode. It then walks the item list for images, text and buttons and
     * draws the soft-key indicators.
     */
    public final void drawScreen(Graphics graphics) {
        int firstFlag = 1;
        // Last row that may be drawn; rows past it show a down arrow.
        int lastLine = firstVisibleLine + visibleCount;
        int lineIndex = 0;
        graphics.setFont(tinyFont);
        int arrowShown = 0;
        if (embedded) {
            autoPlay = true;
            // Menu pages are drawn only before phase 4; later phases get a fixed screen.
            if (Game.activeScreen.phase < 4) {
                // With no player unit there is no tab row, so focus is taken off it.
                if (Game.activeScreen.playerUnit == null) {
                    cursorVisible = false;
                    Sprite sprite;
                    (sprite = Sprite.sprites[50][0]).draw(graphics, (GameCanvas.screenWidth >> 1) - sprite.width, 0);
                    Sprite.sprites[50][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                    Sprite sprite1;
                    (sprite1 = Sprite.sprites[48][4]).draw(graphics, GameCanvas.screenWidth - sprite1.width >> 1, 21);
                    switch (currentMenu) {
                        case 4:
                            if (currentMode != 15) {
                                drawRows(graphics);
                            }
                            break;
                        case 10:
                            drawSlots(graphics);
                            // Slot question flow: drawDialogBox grows the question; after
                            // actionDone drawPopup shrinks it and returns true once closed, and
                            // the fields are reset for the next box.
                            if (confirmState == 1) {
                                if (actionDone) {
                                    canAct = drawPopup(graphics, canvasWidth >> 1, 60, 8, Entity.getText(276), bodyFont, 17);
                                    if (canAct) {
                                        cursorPos = 0;
                                        focusIndex = 1;
                                        animWidth = 0;
                                        animHeight = 0;
                                        busy = false;
                                        actionDone = false;
                                        confirmState = 0;
                                        break;
                                    }
                                } else {
                                    canAct = drawDialogBox(graphics, canvasWidth >> 1, 60, 8, Entity.getText(276), true, true, bodyFont, 17);
                                    break;
                                }
                            }
                            break;
                        case 11:
                            graphics.setColor(1);
                            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                            break;
                        case 20: {

                            graphics.setColor(-1);
                            int xPos = GameCanvas.screenWidth - IntroScreen.sprites.width >> 1;
                            IntroScreen.sprites.draw(graphics, xPos, 95);
                            graphics.setColor(65280);
                            // One bar per 10% of volume, 6 px wide and 9 apart, bottom-aligned at
                            // y 143: volume 30 gives bars 4, 8 and 12 high.
                            for (int index = 0; index < Sprite.getVolume() / 10; index++) {
                                graphics.fillRect(xPos + 33 + index * 9, 139 - (index << 2), 6, index + 1 << 2);
                            }
                            graphics.setColor(-1);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            break;
                        }
                        case 22: {
                            this.drawMainScreen(graphics);
                            break;
                        }
                        case 33:
                            drawSlots(graphics);
                            if (confirmState == 1) {
                                if (actionDone) {
                                    canAct = drawPopup(graphics, canvasWidth >> 1, 60, 8, Entity.getText(275), bodyFont, 17);
                                    if (canAct) {
                                        cursorPos = 0;
                                        focusIndex = 1;
                                        animWidth = 0;
                                        animHeight = 0;
                                        busy = false;
                                        actionDone = false;
                                        confirmState = 0;
                                        break;
                                    }
                                } else {
                                    canAct = drawDialogBox(graphics, canvasWidth >> 1, 60, 8, Entity.getText(275), true, true, bodyFont, 17);
                                    break;
                                }
                            }
                            break;
                    }
                } else if (needsUpdate) {
                    int w = Sprite.sprites[50][0].width;
                    int w2 = Sprite.sprites[47][0].width;
                    Sprite sprite;
                    int xPos = (sprite = Sprite.sprites[50][0]).width << 1;
                    Sprite sprite1;
                    (sprite1 = Sprite.sprites[50][0]).draw(graphics, 0, 0);
                    Sprite.sprites[50][1].draw(graphics, sprite1.width, 0);
                    Sprite sprite2;
                    (sprite2 = Sprite.sprites[48][5]).draw(graphics, (Sprite.sprites[50][1].width << 1) - sprite2.width >> 1, 20);
                    switch (shopTab) {
                        case 0:
                            // Panel for steps 0 and 1; the highlighted entry is green and the
                            // other white.
                            drawTextPanelSized(graphics, null, Sprite.sprites[47], (w << 1) - 160 >> 1, 80, 160, 72, w2 >> 1, 3, w << 1);
                            if (shopSelection == 0) {
                                graphics.setColor(10079232);
                                drawOutlinedText(graphics, "\u4e70\u5165", xPos >> 1, 97, 17, 0, 10079232);
                            } else {
                                graphics.setColor(16777215);
                                drawOutlinedText(graphics, "\u4e70\u5165", xPos >> 1, 97, 17, 0, 16777215);
                            }
                            if (shopSelection == 1) {
                                graphics.setColor(10079232);
                                drawOutlinedText(graphics, "\u5356\u51fa", xPos >> 1, 97 + bodyFont.getHeight() + 3, 17, 0, 10079232);
                                break;
                            } else {
                                graphics.setColor(16777215);
                                drawOutlinedText(graphics, "\u5356\u51fa", xPos >> 1, 97 + bodyFont.getHeight() + 3, 17, 0, 16777215);
                                break;
                            }
                        case 1:
                            drawTextPanelSized(graphics, null, Sprite.sprites[47], (w << 1) - 160 >> 1, 80, 160, 72, w2 >> 1, 3, w << 1);
                            if (shopSelection == 0) {
                                graphics.setColor(10079232);
                                drawOutlinedText(graphics, Entity.getText(288), xPos >> 1, 97, 17, 0, 10079232);
                            } else {
                                graphics.setColor(16777215);
                                drawOutlinedText(graphics, Entity.getText(288), xPos >> 1, 97, 17, 0, 16777215);
                            }
                            if (shopSelection == 1) {
                                graphics.setColor(10079232);
                                drawOutlinedText(graphics, Entity.getText(287), xPos >> 1, 97 + bodyFont.getHeight() + 3, 17, 0, 10079232);
                                break;
                            } else {
                                graphics.setColor(16777215);
                                drawOutlinedText(graphics, Entity.getText(287), xPos >> 1, 97 + bodyFont.getHeight() + 3, 17, 0, 16777215);
                                break;
                            }
                        case 2: {
                            graphics.setColor(16777215);
                            Sprite sprite3;
                            String text;
                            int xOff;
                            int xOffset;

                            sprite3 = Sprite.sprites[60][5];
                            // Current points next to their icon.
                            text = Actor.scoreBonus + "";

                            xOff = (Sprite.sprites[50][1].width << 1) - sprite3.width >> 1;
                            sprite3.draw(graphics, xOff, 50);
                            graphics.drawString(text, xOff + sprite3.width + 2, 48, Graphics.LEFT | Graphics.TOP);
                            int yPos = 73;
                            Sprite[] sprites = Sprite.sprites[25]; // 道具图片

                            // Grid of 3 rows by 5, 28 px and 24 px apart; the cell index is (row +
                            // activeButton) * 5 + col, and the cursor box marks cursor.
                            for (int row = 0; row < 3; row++) {
                                if (row != 0) {
                                    yPos += ('\u001c');
                                }
                                xOffset = Sprite.sprites[50][1].width - 8 - 40 - 10;
                                for (int col = 0; col < 5; col++) {
                                    if (col != 0) {
                                        xOffset += ('\u0018');
                                    }
                                    drawCursorBox(graphics, xOffset, yPos, cursor == (row + activeButton) * 5 + col);
                                    // Owned items draw with their quantity; catalogue entries draw
                                    // only their icon.
                                    if (buyingMode) {
                                        if ((row + activeButton) * 5 + col < Unit.effects.size()) {
                                            Item item = (Item) Unit.effects.elementAt((row + activeButton) * 5 + col);
                                            Sprite.sprites[25][item.type].draw(graphics, xOffset, yPos);
                                            String text1 = item.quantity + "";
                                            Sprite.drawText(graphics, text1, xOffset - 5 * text1.length() + Sprite.sprites[25][item.type].width, yPos - 5 + Sprite.sprites[25][item.type].height, text1.length());
                                        } else if ((row + activeButton) * 5 + col - Unit.effects.size() < Unit.pendingEffects.size()) {
                                            Item item = (Item) Unit.pendingEffects.elementAt((row + activeButton) * 5 + col - Unit.effects.size());
                                            Sprite.sprites[25][item.type].draw(graphics, xOffset, yPos);
                                            String text1 = item.quantity + "";
                                            Sprite.drawText(graphics, text1, xOffset - 5 * text1.length() + Sprite.sprites[25][item.type].width, yPos - 5 + Sprite.sprites[25][item.type].height,
                                                    text1.length());
                                        }
                                    } else if (showPrimaryList) {
                                        if ((row + activeButton) * 5 + col < leftButtons.length) {
                                            if (leftButtons[(row + activeButton) * 5 + col] != null) {
                                                sprites[leftButtons[(row + activeButton) * 5 + col].type].draw(graphics,
                                                        xOffset, yPos);
                                            }
                                        }
                                    } else if ((row + activeButton) * 5 + col < altSlotItems.length) {
                                        if (altSlotItems[(row + activeButton) * 5 + col] != null) {

                                            sprites[altSlotItems[(row + activeButton) * 5 + col].type].draw(graphics,
                                                    xOffset, yPos);
                                        }
                                    }
                                }
                            }
                            // Description panel below the grid: drawn empty, then drawn again with
                            // the wrapped name and description of the item under the cursor.
                            drawTextPanelSized(graphics, null, Sprite.sprites[47], (w << 1) - 160 >> 1, 155, 160, 72, w2 >> 1, 3,
                                    w << 1);
                            if (buyingMode) {
                                int size = Unit.effects.size();
                                if (cursor >= 0 && cursor < size) {
                                    Item item = (Item) Unit.effects.elementAt(cursor);
                                    item.lines = TextResource.wrapText(
                                            item.name + "|" + item.description,
                                            150, GameCanvas.font, '|');
                                    drawTextPanelSized(graphics, item.lines, Sprite.sprites[47], (w << 1) - 160 >> 1, 155, 160, 72, w2 >> 1,
                                            3, w << 1);
                                } else if (cursor >= 0 && cursor - size < Unit.pendingEffects.size()) {
                                    Item item = (Item) Unit.pendingEffects.elementAt(cursor - size);
                                    item.lines = TextResource.wrapText(
                                            item.name + "|" + item.description,
                                            150, GameCanvas.font, '|');
                                    drawTextPanelSized(graphics, item.lines, Sprite.sprites[47], (w << 1) - 160 >> 1, 155, 160, 72, w2 >> 1,
                                            3, w << 1);
                                }
                            } else if (showPrimaryList) {
                                if (cursor >= 0 && cursor < leftButtons.length && leftButtons[cursor] != null) {
                                    Item item = leftButtons[cursor];
                                    item.lines = TextResource.wrapText(
                                            item.name + "|" + item.description,
                                            150, GameCanvas.font, '|');
                                    drawTextPanelSized(graphics, item.lines, Sprite.sprites[47], (w << 1) - 160 >> 1, 155, 160, 72, w2 >> 1,
                                            3, w << 1);
                                }
                            } else if (cursor >= 0 && cursor < altSlotItems.length && altSlotItems[cursor] != null) {
                                Item item = altSlotItems[cursor];
                                item.lines = TextResource.wrapText(
                                        item.name + "|" + item.description,
                                        150, GameCanvas.font, '|');
                                drawTextPanelSized(graphics, item.lines, Sprite.sprites[47], (w << 1) - 160 >> 1, 155, 160, 72, w2 >> 1, 3,
                                        w << 1);
                            }
                            int xBase;
                            int xNext = (xBase = Sprite.sprites[50][1].width - 8 - 40 - 10) + ('r');
                            // Scroll arrows, hidden every tenth frame: down while rows remain
                            // below the window, up while it is scrolled.
                            tickCounter++;
                            if (tickCounter % 10 != 0) {
                                if (buyingMode) {
                                    if ((Unit.effects.size() + Unit.pendingEffects.size()) / 5 >= activeButton + 3) { // 下拉列表图标

                                        Sprite.sprites[53][3].draw(graphics, xNext + 8, 145);
                                    }
                                    if (activeButton > 0) { // 上拉列表图标

                                        Sprite.sprites[53][2].draw(graphics, xNext + 8, 69);
                                    }
                                } else {
                                    if (leftButtons.length / 5 >= activeButton + 3) {
                                        Sprite.sprites[53][3].draw(graphics, xNext + 8, 145);
                                    }
                                    if (activeButton > 0) {
                                        Sprite.sprites[53][2].draw(graphics, xNext + 8, 69);
                                    }
                                }
                            }

                            int w4 = Sprite.sprites[50][1].width;
                            // Shop box: before actionDone it shows the question (step 0), the
                            // quantity entry (step 1, drawScoreBox) or the refusal (step 2); after
                            // it, the matching popup closes and resets the selection.
                            if (itemSelected) {
                                if (actionDone) {
                                    if (buyingMode) {
                                        if (confirmStep == 1) {
                                            canAct = drawPopup(graphics, w4, 92, 8, Entity.getText(210), bodyFont, 17);
                                        } else if (confirmStep == 0) {
                                            canAct = drawPopup(graphics, w4, 92, 8, Entity.getText(211), bodyFont, 17);
                                        } else if (confirmStep == 2) {
                                            canAct = drawPopup(graphics, w4, 92, 8, Entity.getText(208), bodyFont, 17);
                                        }
                                    } else {
                                        String text1 = null;
                                        if (confirmStep == 1) {
                                            text1 = Entity.getText(213);
                                        } else if (confirmStep == 0) {
                                            text1 = Entity.getText(214);
                                        } else if (confirmStep == 2) {
                                            text1 = Entity.getText(212);
                                        }
                                        canAct = drawPopup(graphics, w4, 92, 8, text1, bodyFont, 17);
                                    }
                                    if (canAct) {
                                        dialogFlag = false;
                                        cursorPos = 0;
                                        focusIndex = 1;
                                        animWidth = 0;
                                        animHeight = 0;
                                        itemSelected = false;
                                        actionDone = false;
                                        confirmStep = 0;
                                    }
                                } else if (buyingMode) {
                                    if (confirmStep == 1) {
                                        canAct = drawScoreBox(graphics, w4, 92, 8, Entity.getText(210), true,
                                                bodyFont, 17);
                                    } else if (confirmStep == 0) {
                                        canAct = drawDialogBox(graphics, w4, 92, 8, Entity.getText(211), true,
                                                true, bodyFont, 17);
                                    } else if (confirmStep == 2) {
                                        canAct = drawDialogBox(graphics, w4, 92, 8, Entity.getText(208), true,
                                                true, bodyFont, 17);
                                    }
                                } else {
                                    String text1 = null;
                                    if (confirmStep == 1) {
                                        dialogFlag = true;
                                        text1 = Entity.getText(213);
                                    } else if (confirmStep == 0) {
                                        text1 = Entity.getText(214);
                                    } else if (confirmStep == 2) {
                                        text1 = Entity.getText(212);
                                    }
                                    if (confirmStep == 1) {
                                        canAct = drawScoreBox(graphics, w4, 92, 8, text1, true,
                                                bodyFont, 17);
                                    } else {
                                        canAct = drawDialogBox(graphics, w4, 92, 8, text1, true,
                                                true, bodyFont, 17);
                                    }
                                }
                                graphics.setColor(16777215);
                            }

                            break;
                        }

                        default:
                            break;
                    }
                    // Right soft-key label.
                    Sprite sprite3;
                    (sprite3 = Sprite.sprites[Sprite.softKeyLabelsId][1]).draw(graphics, GameCanvas.screenWidth - sprite3.width + 20, GameCanvas.screenHeight - sprite3.height);
                } else {

                    Sprite sprite;
                    (sprite = Sprite.sprites[50][0]).draw(graphics, (GameCanvas.screenWidth >> 1) - sprite.width, 0);
                    Sprite.sprites[50][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                    int xPos = (GameCanvas.screenWidth >> 1) - sprite.width + 20 + 10;
                    xPos -= 6;
                    // Tab row: five icons 6 px apart; the current one gets the highlight frame
                    // only while focus is on the tab row.
                    if (currentMenu != 9) {
                        for (int index = 0; index < 5; index++) {
                            if (index == currentMenu && cursorVisible) {
                                Sprite sprite1;
                                (sprite1 = Sprite.sprites[67][0]).draw(graphics, xPos - 6, 17);
                                Sprite.sprites[49][index].draw(graphics, xPos, 21);
                            } else {
                                Sprite.sprites[48][index].draw(graphics, xPos, 21);
                            }
                            xPos += Sprite.sprites[48][0].width + 6;
                        }
                    }
                    switch (currentMenu) {
                        case 0:
                            drawStats(graphics);
                            break;
                        case 1:
                            drawSquads(graphics);
                            break;
                        case 2:
                            drawInventory(graphics);
                            break;
                        case 3: {
                            Graphics graphics1 = graphics;
                            GameCanvas2 self = this;
                            Sprite sprite1 = Sprite.sprites[54][0];
                            int index = GameCanvas.screenWidth - sprite1.width >> 1;
                            Sprite sprite2 = Sprite.sprites[53][1];
                            // Arrows around the squad picture while the chooser has focus.
                            if (self.animIndex == 1) {
                                self.drawBlinkingPair(graphics1, index - 25 - sprite2.width, index + sprite1.width + 25, 80, true, true);
                            }
                            sprite1.draw(graphics1, index, 60);
                            // selectedIndex must be a valid index into Unit.squads, and that
                            // element must be a Turret or the cast fails.
                            Turret turret = (Turret) Unit.squads.elementAt(self.selectedIndex);
                            if (enabledSquadCount() != 0) {
                                turret.sprite.drawCentered(graphics1, 70);
                            }
                            int yPos = 60 + sprite1.height;
                            Sprite sprite3 = Sprite.sprites[56][1];
                            int xMid = (GameCanvas.screenWidth >> 1) - sprite3.width;
                            sprite3.draw(graphics1, xMid, yPos + 2);
                            Sprite.sprites[56][0].draw(graphics1, GameCanvas.screenWidth >> 1, yPos + 2);
                            // Level badge; turret.level must be at least 1 for this index.
                            Sprite.sprites[59][turret.level - 1].drawCentered(graphics1, yPos + 5);
                            Sprite sprite4;
                            (sprite4 = Sprite.sprites[55][0]).draw(graphics1, xMid - 28, yPos - 30);
                            Sprite sprite5;
                            (sprite5 = Sprite.sprites[55][1]).draw(graphics1, xMid + 24, yPos - 30);
                            Sprite sprite6 = Sprite.sprites[51][0];
                            int idx = GameCanvas.screenWidth - sprite6.width >> 1;
                            yPos += 25;
                            graphics1.setColor(16777215);
                            graphics1.drawString("" + Actor.killCount, idx, yPos - bodyFont.getHeight(), 16 | 4);
                            String text = "" + turret.cooldown + "/" + turret.range;
                            graphics1.drawString(text, idx + 137 - bodyFont.getSize() * text.length(), yPos - bodyFont.getHeight(), 16 | 4);
                            int ratio;
                            // The points spent (cooldown) over the points needed (range), scaled to 0..255.
                            if ((ratio = turret.cooldown * 255 / turret.range) < 0) {
                                ratio = 0;
                            }
                            if (ratio > 255) {
                                ratio = 255;
                            }
                            // Bar fill of 0 to 111 px, rounded: cooldown 3 of range 10 gives ratio
                            // 76 and (76 * 111 + 127) >> 8 = 33. turret.range must not be 0.
                            int barWidth = ratio * 111 + 127 >> 8;
                            sprite6.draw(graphics1, idx, yPos);
                            graphics1.setColor(39423);
                            graphics1.fillRect(idx + 9, yPos + 5, barWidth, 3);
                            int yLine = yPos + 1;
                            if (self.animIndex == 2) {
                                self.drawBlinkingPair(graphics1, idx - 5 - sprite2.width, idx + sprite6.width + 5, yLine, true, true);
                            }
                            yPos += 20;
                            // Description panel under the bar.
                            turret.lines = TextResource.wrapText(
                                    ((Item) turret).name + "|" + ((Item) turret).description,
                                    150, GameCanvas.font, '|');
                            int w = Sprite.sprites[47][0].width;
                            self.drawTextPanel(graphics1, turret.lines, Sprite.sprites[47], self.canvasWidth - 160 >> 1, yPos, 160, 72, w >> 1, 3);

                            break;
                        }

                        case 4:

                            if (currentMode != 15) {
                                drawRows(graphics);
                            }

                            break;

                        case 9:
                            drawItemList(graphics);
                            break;

                        case 10:
                            drawSlots(graphics);
                            if (confirmState == 1) {
                                if (actionDone) {
                                    canAct = drawPopup(graphics, canvasWidth >> 1, 60, 8, Entity.getText(276), bodyFont, 17);
                                    if (canAct) {
                                        cursorPos = 0;
                                        focusIndex = 1;
                                        animWidth = 0;
                                        animHeight = 0;
                                        busy = false;
                                        actionDone = false;
                                        confirmState = 0;
                                        break;
                                    }
                                } else {
                                    canAct = drawDialogBox(graphics, canvasWidth >> 1, 60, 8, Entity.getText(276), true, true, bodyFont, 17);
                                    break;
                                }
                            }
                            break;
                        case 11:
                            graphics.setColor(1);
                            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                            break;
                        case 20: {
                            graphics.setColor(-1);
                            int barX = GameCanvas.screenWidth - IntroScreen.sprites.width >> 1;
                            IntroScreen.sprites.draw(graphics, barX, 95);
                            graphics.setColor(65280);
                            // Same volume bars as in the reduced menu, bottom-aligned at y 143.
                            for (int col = 0; col < Sprite.getVolume() / 10; col++) {
                                graphics.fillRect(barX + 33 + col * 9, 139 - (col << 2), 6, col + 1 << 2);
                            }

                            graphics.setColor(-1);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                            break;
                        }
                        case 22:
                            this.drawMainScreen(graphics);
                            break;
                        case 33:
                            drawSlots(graphics);
                            if (confirmState == 1) {
                                if (actionDone) {
                                    canAct = drawPopup(graphics, canvasWidth >> 1, 60, 8, Entity.getText(275), bodyFont, 17);
                                    if (canAct) {
                                        cursorPos = 0;
                                        focusIndex = 1;
                                        animWidth = 0;
                                        animHeight = 0;
                                        busy = false;
                                        actionDone = false;
                                        confirmState = 0;
                                        break;
                                    }
                                } else {
                                    canAct = drawDialogBox(graphics, canvasWidth >> 1, 60, 8, Entity.getText(275), true, true, bodyFont, 17);
                                    break;
                                }
                            }
                            break;
                    }
                    // Game.tutorialId 1 and 2 pick their own message; any other value uses the
                    // first one. The flow then mirrors the other confirm boxes: a question until
                    // actionDone, then a popup that resets the fields when it returns true.
                    if (equipWarning) {
                        if (actionDone) {
                            String text = "武器未全部装备，请装备所有武器！";
                            if (Game.tutorialId == 1) {
                                text = "法宝未装备，请装备法宝！";
                            } else if (Game.tutorialId == 2) {
                                text = "武器未加魂，请把武器加魂！";
                            }
                            canAct = drawPopup(graphics, canvasWidth >> 1, 105, 8, text, bodyFont, 4);
                            if (canAct) {
                                cursorPos = 0;
                                focusIndex = 1;
                                animWidth = 0;
                                animHeight = 0;
                                equipWarning = false;
                                actionDone = false;
                            }
                        } else {
                            String text = "武器未全部装备，请装备所有武器！";
                            if (Game.tutorialId == 1) {
                                text = "法宝未装备，请装备法宝！";
                            } else if (Game.tutorialId == 2) {
                                text = "武器未加魂，请把武器加魂！";
                            }
                            canAct = drawDialogBox(graphics, canvasWidth >> 1, 105, 8, text, true, true, bodyFont, 4);
                        }
                    }
                }
            } else {
                // Later phases show a fixed screen with two outlined labels in the bottom corners.
                Sprite sprite;
                (sprite = Sprite.sprites[50][0]).draw(graphics, (GameCanvas.screenWidth >> 1) - sprite.width, 0);
                Sprite.sprites[50][1].draw(graphics, GameCanvas.screenWidth >> 1, 0);
                Sprite sprite1;
                (sprite1 = Sprite.sprites[128][0]).draw(graphics, GameCanvas.screenWidth - sprite1.width >> 1, 19);
                drawOutlinedText(graphics, "\u514d\u8d39\u4e0a\u4f20(\u4e0d\u542b\u901a\u4fe1\u8d39)", 0, screenHeight, 36, 0, 16724736);
                drawOutlinedText(graphics, "\u8fd4\u56de\u6e38\u620f", screenWidth, screenHeight, 40, 0, -1);
            }
        } else {
            switch (currentMode) {
                // Main menu: three sprites clipped to widths that grow each paint, so they slide
                // open. animFrames goes from 36 to 0 and scrollLower from -36 to 0 in steps of 2,
                // both over 18 paints, during which scrollPos gains 72.
                case 0: {
                    Graphics graphics1 = graphics;
                    GameCanvas2 self = this;
                    int leftX = GameCanvas.screenWidth / 2 - self.buttonSprites[0].width;
                    graphics1.setClip(leftX + self.animFrames, GameCanvas.screenHeight - self.buttonSprites[0].height - 18,
                            self.scrollPos + 35 + 10, 30);
                    self.buttonSprites[0].draw(graphics1, leftX + self.animFrames, GameCanvas.screenHeight - self.buttonSprites[0].height - 18);
                    int centerX = GameCanvas.screenWidth >> 1;
                    graphics1.setClip(centerX + self.scrollLower + (self.buttonSprites[1].width - 35) - self.scrollPos,
                            GameCanvas.screenHeight - self.buttonSprites[0].height - 18, self.scrollPos + 35, 30);
                    self.buttonSprites[1].draw(graphics1, centerX + self.scrollLower, GameCanvas.screenHeight - self.buttonSprites[0].height - 18);
                    graphics1.setClip((GameCanvas.screenWidth - self.frameSprites[currentMenu].width >> 1) + self.itemHeight,
                            GameCanvas.screenHeight - self.buttonSprites[0].height - 18 + 8, self.scrollOffset + 10,
                            self.frameSprites[currentMenu].height);
                    self.frameSprites[currentMenu].draw(graphics1, GameCanvas.screenWidth - self.frameSprites[currentMenu].width >> 1,
                            GameCanvas.screenHeight - self.buttonSprites[0].height - 18 + 8);
                    graphics1.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (self.animFrames > 0) {
                        self.animFrames -= 2;
                        self.scrollPos += 2;
                    }
                    if (self.scrollLower < 0) {
                        self.scrollLower += 2;
                        self.scrollPos += 2;
                        self.itemHeight -= 2;
                        self.scrollOffset += 4;
                    }
                    // Arrows on either side of the entry, spaced by the slide.
                    self.drawBlinkingPair(graphics1, centerX + self.animFrames - self.buttonSprites[0].width - self.arrowSprites[1].width,
                            centerX + self.scrollLower + self.buttonSprites[0].width,
                            GameCanvas.screenHeight - self.buttonSprites[0].height - 18 + 8, true, true);
                    break;
                }
                case 10:
                case 33: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    Sprite sprite = Sprite.sprites[98][0];
                    int xPos = bounceOffset;
                    int yPos;
                    // The area above the strip is filled black.
                    if ((yPos = screenHeight - sprite.height) > 0) {
                        graphics.fillRect(0, 0, screenWidth, yPos);
                    }
                    for (; xPos < screenWidth; xPos += sprite.width) {
                        sprite.draw(graphics, xPos, yPos);
                    }
                    this.drawSlots(graphics);
                    break;
                }
                case 11:
                case 12: {
                    Sprite sprite = Sprite.sprites[98][0];
                    int xPos = bounceOffset;

                    for (; xPos < screenWidth; xPos += sprite.width) {
                        sprite.draw(graphics, xPos, 0);
                    }
                    break;
                }
                case 20: {
                    Sprite sprite;
                    for (int xPos = bounceOffset; xPos < GameCanvas.screenWidth; xPos += sprite.width) {
                        (sprite = Sprite.sprites[98][0]).draw(graphics, xPos, 0);
                    }
                    graphics.setColor(-1);
                    int xPos = GameCanvas.screenWidth - IntroScreen.sprites.width >> 1;
                    IntroScreen.sprites.draw(graphics, xPos, 145);
                    graphics.setColor(65280);
                    // Volume bars as elsewhere, bottom-aligned at y 193 on this page.
                    for (int index = 0; index < Sprite.getVolume() / 10; index++) {
                        graphics.fillRect(xPos + 33 + index * 9, 189 - (index << 2), 6, index + 1 << 2);
                    }
                    graphics.setColor(-1);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    break;
                }

                case 21: {

                    Graphics graphics1 = graphics;
                    GameCanvas2 self = this;

                    Sprite.sprites[46][0].draw(graphics1, 0, 0);
                    // animFrame2 counts up to 10, so frames 0, 1 and 2 each last three paints and
                    // frame 2 then holds.
                    if (self.animFrame2 <= 9) {
                        self.animFrame2++;
                    }
                    int frameIndex = self.animFrame2 / 3;
                    if (self.animFrame2 / 3 >= 3) {
                        frameIndex = 2;
                    }
                    // Each option has a fixed marker position.
                    switch (introLayout) {
                        case 0:
                            Sprite.sprites[86][frameIndex].draw(graphics1, 25, 205);
                            break;
                        case 1:
                            Sprite.sprites[86][frameIndex].draw(graphics1, 188, 203);
                            break;
                        case 2:
                            Sprite.sprites[86][frameIndex].draw(graphics1, 109, 265);
                            break;

                    }

                    // Hint at the top, wrapped at '|' to the screen width minus 40.
                    if (!Game.bonusUnlocked) {
                        String[] lines = TextResource.wrapText(hintText, GameCanvas.screenWidth - 40, tinyFont, '|');
                        for (int index = 0; index < lines.length; index++) {
                            drawOutlinedText(graphics, lines[index], GameCanvas.screenWidth >> 1, 10 + index * (tinyFont.getHeight() + 2), 17, 0, 16777215);
                        }
                    }
                    break;
                }

                case 22:
                    this.drawMainScreen(graphics);
                    break;
                case 23:
                    this.drawOptions(graphics);
                    break;
                case 24: {
                    Graphics graphics1 = graphics;
                    // Fixed layout from sprite groups 118 to 121 placed around x 35 and y 100.
                    Sprite[] sprites = Sprite.sprites[118];
                    Sprite[] sprites1 = Sprite.sprites[119];
                    Sprite[] sprites2 = Sprite.sprites[120];
                    sprites1[0].draw(graphics1, 35, 100);
                    sprites2[2].draw(graphics1, 35 + (sprites1[0].width - sprites2[0].width) / 2 + 2,
                            100 + (sprites1[0].height - sprites2[0].height) / 2 - 6);
                    int xPos = 35 + sprites1[0].width + 5;
                    int yPos = 100 - (sprites[0].height - sprites1[0].height) / 2;
                    sprites[0].draw(graphics1, xPos, yPos);
                    sprites[0].draw(graphics1, GameCanvas.screenWidth - 35 - sprites[0].width, yPos);
                    Sprite.sprites[121][1].draw(graphics1,
                            GameCanvas.screenWidth - 35 - sprites[0].width + (sprites[0].width - Sprite.sprites[121][1].width) / 2, yPos + 3);
                    int idx = xPos + (sprites[0].width - sprites1[0].width) / 2;
                    int yTop = yPos - (sprites1[0].height - 2);
                    sprites1[0].draw(graphics1, idx, yTop);
                    sprites2[0].draw(graphics1, idx + (sprites1[0].width - sprites2[0].width) / 2,
                            yTop + (sprites1[0].height - sprites2[0].height) / 2 - 4);
                    int yBottom = 100 - (sprites[0].height - sprites1[0].height) / 2 + sprites[0].height + 1;
                    sprites1[0].draw(graphics1, idx, yBottom);
                    sprites2[1].draw(graphics1, idx + (sprites1[0].width - sprites2[0].width) / 2,
                            yBottom + (sprites1[0].height - sprites2[0].height) / 2 - 4);
                    int xRight = 35 + sprites[0].width + sprites1[0].width + 10;
                    sprites1[0].draw(graphics1, xRight, 100);
                    sprites2[3].draw(graphics1, xRight + (sprites1[0].width - sprites2[0].width) / 2 + 3,
                            100 + (sprites1[0].height - sprites2[0].height) / 2 - 6);
                    break;
                }

                case 31: {

                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    Sprite stripeSprite = Sprite.sprites[98][0];
                    int x = this.bounceOffset;
                    int y;
                    if ((y = screenHeight - stripeSprite.height) > 0) {
                        graphics.fillRect(0, 0, screenWidth, y);
                    }
                    for (; x < screenWidth; x += stripeSprite.width) {
                        stripeSprite.draw(graphics, x, y);
                    }
                    break;
                }
                case 32: {
                    Sprite stripeSprite = Sprite.sprites[98][0];
                    for (int x = this.bounceOffset; x < screenWidth; x += stripeSprite.width) {
                        stripeSprite.draw(graphics, x, 0);
                    }

                    graphics.setColor(-1);
                    // Quit prompt centred on the screen over the strip.
                    String tip = "确定退出游戏？";
                    int centerX = GameCanvas.screenWidth >> 1;
                    int centerY = GameCanvas.screenHeight >> 1;
                    graphics.drawString(tip, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                default:
                    break;
            }
        }
        // Item list: starts at y 20 and moves down by each item's height plus 4, then 4 more after
        // each item.
        int yPos = 20;
        for (int index = 0; index < itemIndex; index++) {
            switch (itemTypes[index]) {
                case 0:
                    if (cursorSprites[index] != null) {
                        // Images are centred and drawn 20 px above yPos.
                        cursorSprites[index].draw(graphics, screenWidth - cursorSprites[index].width >> 1, yPos - 20);
                    }
                    if (cursorSprites[index] != null) {
                        yPos += cursorSprites[index].height;
                    }
                    yPos += 4;
                    break;
                case 3:
                    graphics.setColor(15654382);
                    if (wrappedLines[index] != null) {
                        int start = 0;
                        int length = wrappedLines[index].length;
                        if (hasMenu && (length = (start = currentPage * itemsPerPage) + itemsPerPage) > wrappedLines[index].length) {
                            length = wrappedLines[index].length;
                        }
                        for (int line = start; line < length; line++) {
                            graphics.drawString(wrappedLines[index][line], screenWidth >> 1, yPos + textOffset - 1, 17);
                            yPos += cellHeight;
                        }
                    } else if (captions[index] != null) {
                        graphics.setFont(smallFont);
                        // The first caption of the page gets a shadow in the tiny font and a
                        // different colour for its main line.
                        if (firstFlag != 0) {
                            firstFlag = 0;
                            graphics.setColor(-11903629);
                            graphics.setFont(tinyFont);
                            graphics.drawString(captions[index], (screenWidth >> 1) - 1, yPos + textOffset + 1 - 1, 17);
                            graphics.setColor(-5459259);
                        }
                        graphics.drawString(captions[index], screenWidth >> 1, yPos + textOffset - 1, 17);
                        yPos += cellHeight;
                    }
                    yPos += 4;
                    break;
                case 4:
                    int barWidth = screenWidth * 100 / 255;
                    int barX = screenWidth - barWidth >> 1;
                    int barY = yPos + 2;
                    graphics.setColor(16777215);
                    graphics.drawLine(barX, barY, barX + barWidth, barY);
                    yPos += 4;
                    break;
                case 5:
                    yPos += 2;
                    break;
                default:
                    if (lineIndex == selectedRow) {
                        indexCopy = yPos;
                        if (flagC) {
                            contentY = indexCopy;
                            flagC = false;
                        }
                        selectedTextWidth = smallFont.stringWidth(captions[index]) + textPadding;
                    }
                    if (lineIndex < firstVisibleLine || lineIndex > lastLine) {
                        yPos -= 4;
                        if (lineIndex < firstVisibleLine && arrowShown == 0) {
                            arrowShown = 1;
                            levelSprites[1].draw(graphics, screenWidth - levelSprites[1].width >> 1, yPos - levelSprites[1].height - 3);
                        }
                        if (lineIndex > lastLine) {
                            arrowShown = 1;
                            levelSprites[0].draw(graphics, screenWidth - levelSprites[1].width >> 1, yPos + 3);
                        }
                    } else {
                        int color;
                        if ((color = alphas[lineIndex]) != 255) {
                            int r;
                            if ((r = color - 37) < 0) {
                                r = 0;
                            }
                            int g;
                            if ((g = color - 48) < 0) {
                                g = 0;
                            }
                            graphics.setColor(r, g, color);
                        } else {
                            graphics.setColor(color, color, color);
                        }
                        graphics.drawString(captions[index], screenWidth >> 1, yPos + textOffset - 1, 17);
                        yPos += cellWidth;
                        if (index != itemIndex - 1 && itemTypes[index + 1] == 3) {
                            yPos -= 8;
                        }
                    }
                    lineIndex++;
                    break;
            }
            yPos += 4;
        }

        if (ready || !isSecondType && pageIndex >= 0 && currentMode != 18) {
            Sprite sprite;
            (sprite = Sprite.sprites[116][0]).draw(graphics, 0, screenHeight - sprite.height);
        }
        if (showRightArrow) {
            Sprite sprite;
            (sprite = Sprite.sprites[116][1]).draw(graphics, screenWidth - sprite.width, screenHeight - sprite.height);
        }

    }

    private void drawItemList(Graphics g)
    {
        g.setColor(0x99cc00);
        drawOutlinedText(g, "\u77ed\u4fe1\u5546\u5e97", GameCanvas.screenWidth >> 1, 20, 0x11, 0, 0x99cc00);
        int y = 60;
        for(int i = firstVisibleLine; i < firstVisibleLine + visibleCount; i++)
        {
            if(i == selectedRow)
            {
                Sprite rect = Sprite.sprites[68][0];
                rect.draw(g, GameCanvas.screenWidth - rect.width >> 1, y - 6);
                g.setColor(0x99cc00);
                drawOutlinedText(g, hints[i], GameCanvas.screenWidth >> 1, y, 0x11, 0, 0x99cc00);
            } else
            {
                g.setColor(-1);
                drawOutlinedText(g, hints[i], GameCanvas.screenWidth >> 1, y, 0x11, 0, -1);
            }
            y += Sprite.sprites[68][0].height;
        }
    }

    private void drawMainScreen(Graphics g)
    {
        g.drawImage(images[0], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - images[0].getHeight(), 17);
        g.drawImage(images[1], GameCanvas.screenWidth >> 1, 0, 17);
        g.drawImage(images[2], 0, images[1].getHeight(), 0);
        g.drawImage(images[3], GameCanvas.screenWidth - images[3].getWidth(), images[1].getHeight(), 0);
        currentGame.drawSprite(g, (GameCanvas.screenWidth >> 1) - 7, (GameCanvas.screenHeight >> 1) - 2, false, false, false);
        if(menuRow == 19)
            Sprite.sprites[126][0].draw(g, 150, 20);
        if(menuRow == 10)
            Sprite.sprites[126][0].draw(g, 162, 270);
        if(settled)
        {
            if(busy2)
            {
                boxWidth = (GameCanvas2.hintText.length() * GameCanvas2.tinyFont.charWidth('\u6211')) + 20;
                drawBubble(g, canvasWidth >> 1, (canvasHeight >> 1) - 18, GameCanvas2.hintText);
            } else
            {
                gameMode = 0;
                GameCanvas.fadeStep = 0;
                GameCanvas.wrappedLines = TextResource.wrapText(Entity.getText(300) + "\u7b2c\u4e00\u6b21\u52a0\u8f7d\u8017\u65f6\u4f1a\u6bd4\u8f83\u957f\uff0c\u8bf7\u7a0d\u4e8b\u4f11\u606f\uff0c\u89c1\u8c05\uff01", canvasWidth - 20, GameCanvas2.bodyFont, '\n');
                lastCode = 0;
                Actor.resetStats();
                canvas.currentScreen = new GameCanvas2((byte)1);
            }
        }
        Sprite bottomBar[] = Sprite.sprites[116];
        if(!embedded)
        {
            bottomBar[0].draw(g, 0, canvasHeight - bottomBar[0].height);
        } else
        {
            boxWidth = (GameCanvas2.hintText.length() * GameCanvas2.tinyFont.charWidth('\u6211')) + 20;
            int x = (boxWidth >> 1) + 14;
            int y = 15;
            String text = GameCanvas2.hintText;
            if(banner == null)
                banner = new Sprite("jz.png");
            // the box opens outwards from its centre as slideIn grows
            g.setClip(x - slideIn, y, slideIn << 1, banner.height);
            g.setColor(0xaf783d);
            g.fillRect(x - (boxWidth >> 1), y + 3, boxWidth, banner.height - 6);
            g.setColor(0x935614);
            g.drawRect(x - (boxWidth >> 1), y + 3, boxWidth, banner.height - 6);
            drawOutlinedText(g, text, x, y + 8, 0x11, 0, 0xffffff);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            banner.draw(g, (x - slideIn << 1) - banner.width >> 1, y);
            banner.draw(g, x + drawOffset, y);
            if(!expanding)
                if(slideOffset < boxWidth >> 1)
                {
                    slideOffset += 2;
                    slideIn += 2;
                    drawOffset += 2;
                } else
                {
                    holdTicks++;
                    if(holdTicks > 10)
                        expanding = true;
                }
        }
        bottomBar[1].draw(g, canvasWidth - bottomBar[1].width, canvasHeight - bottomBar[1].height);
    }

    private void drawOptions(Graphics g)
    {
        Sprite sprite = Sprite.sprites[98][0];
        g.setColor(Actor.spawnSlots[alternateColor ? 0 : 1]);
        int x = bounceOffset;
        int y;
        if((y = screenHeight - sprite.height) > 0)
            g.fillRect(0, 0, screenWidth, y);
        for(; x < screenWidth; x += sprite.width)
            sprite.draw(g, x, y);

        bounceOffset -= 4;
        int tileWidth = Sprite.sprites[98][0].width;
        if(bounceOffset <= -tileWidth)
            bounceOffset += tileWidth;
        drawTextPanel(g, null, Sprite.sprites[47], 0, 30, GameCanvas.screenWidth, 180, 0, 0);
        Sprite fontSprites1[] = Sprite.sprites[124];
        Sprite fontSprites0[] = Sprite.sprites[125];
        fontSprites1[0].draw(g, GameCanvas.screenWidth / 2 - fontSprites1[0].width / 2, 45);
        fontSprites0[0].draw(g, GameCanvas.screenWidth / 2 - fontSprites0[0].width, 70);
        fontSprites0[1].draw(g, GameCanvas.screenWidth / 2, 70);
        int centerX = GameCanvas.screenWidth >> 1;
        g.setColor(-1);
        switch(choice)
        {
        case 0: // '\0'
            g.drawString(Entity.getText(220), centerX, 72, 0x11);
            break;

        case 1: // '\001'
            g.drawString(Entity.getText(221), centerX, 72, 0x11);
            break;

        case 2: // '\002'
            g.drawString(Entity.getText(222), centerX, 72, 0x11);
            break;

        case 3: // '\003'
            g.drawString(Entity.getText(223), centerX, 72, 0x11);
            break;

        case 4: // '\004'
            g.drawString(Entity.getText(224), centerX, 72, 0x11);
            break;

        default:
            break;
        }
        String selectText = null;
        String actionText = Entity.getText(215);
        switch(choice)
        {
        case 0: // '\0'
            selectText = (new StringBuffer()).append(Entity.getText(225)).append(Entity.getText(220)).append(Entity.getText(226)).toString();
            break;

        case 1: // '\001'
            selectText = (new StringBuffer()).append(Entity.getText(225)).append(Entity.getText(221)).append(Entity.getText(226)).toString();
            break;

        case 2: // '\002'
            selectText = (new StringBuffer()).append(Entity.getText(225)).append(Entity.getText(222)).append(Entity.getText(226)).toString();
            break;

        case 3: // '\003'
            selectText = (new StringBuffer()).append(Entity.getText(225)).append(Entity.getText(223)).append(Entity.getText(226)).toString();
            break;

        case 4: // '\004'
            selectText = (new StringBuffer()).append(Entity.getText(225)).append(Entity.getText(224)).append(Entity.getText(226)).toString();
            break;

        default:
            break;
        }
        switch(choice)
        {
        case 0: // '\0'
            pendingAction = Game.slotA;
            break;

        case 1: // '\001'
            pendingAction = Game.slotB;
            break;

        case 2: // '\002'
            pendingAction = Game.weaponKey;
            break;

        case 3: // '\003'
            pendingAction = Game.summonKey;
            break;

        case 4: // '\004'
            pendingAction = Game.specialKey;
            break;

        default:
            break;
        }
        if(selectPhase == 0)
        {
            g.drawString(Entity.getText(227), centerX, 102, 0x11);
            Sprite actionSprites[] = Sprite.sprites[118];
            actionSprites[0].draw(g, centerX - actionSprites[0].width / 2, 124);
            Sprite numbers[] = Sprite.sprites[121];
            if(pendingAction != -1)
                numbers[pendingAction].draw(g, centerX - numbers[pendingAction].width / 2, 126);
            g.drawString(Entity.getText(228), centerX, 169, 0x11);
            if(GameCanvas2.busy)
            {
                String info;
                if(actionDone)
                {
                    info = Entity.getText(264);
                    canAct = drawDialogBox(g, canvasWidth >> 1, 105, 8, info, true, true, GameCanvas2.bodyFont, 17);
                    if(canAct)
                    {
                        cursorPos = 0;
                        focusIndex = 1;
                        animWidth = 0;
                        animHeight = 0;
                        GameCanvas2.busy = false;
                        actionDone = false;
                    }
                } else
                {
                    info = Entity.getText(264);
                    canAct = drawDialogBox(g, canvasWidth >> 1, 105, 8, info, true, true, GameCanvas2.bodyFont, 17);
                }
            }
        } else
        if(selectPhase == 1)
        {
            g.drawString(actionText, centerX, 102, 0x11);
            Sprite actionSprites[] = Sprite.sprites[118];
            Sprite arrowSprites[] = Sprite.sprites[53];
            Sprite numbers[] = Sprite.sprites[121];
            actionSprites[0].draw(g, centerX - actionSprites[0].width - arrowSprites[0].width - 5, 124);
            actionSprites[0].draw(g, centerX + arrowSprites[0].width + 5, 124);
            int leftX = centerX - actionSprites[0].width - arrowSprites[0].width - 5;
            if(pendingAction != -1)
                numbers[pendingAction].draw(g, leftX + (actionSprites[0].width - numbers[pendingAction].width) / 2, 126);
            if(pendingSlot != -1)
                numbers[pendingSlot].draw(g, GameCanvas.screenWidth / 2 + arrowSprites[0].width + 5 + (actionSprites[0].width - numbers[pendingSlot].width) / 2, 126);
            int arrowY = 126 + (actionSprites[0].height - arrowSprites[0].height) / 2;
            int aimX = GameCanvas.screenWidth / 2 - arrowSprites[0].width / 2;
            arrowSprites[0].draw(g, aimX, arrowY);
            arrowY += 43;
            g.drawString(Entity.getText(262), GameCanvas.screenWidth / 2, arrowY, 0x11);
        } else
        if(selectPhase == 2)
        {
            g.drawString(actionText, centerX, 102, 0x11);
            Sprite actionSprites[] = Sprite.sprites[118];
            Sprite arrowSprites[] = Sprite.sprites[53];
            Sprite numbers[] = Sprite.sprites[121];
            actionSprites[0].draw(g, centerX - actionSprites[0].width - arrowSprites[0].width - 5, 124);
            actionSprites[0].draw(g, centerX + arrowSprites[0].width + 5, 124);
            int leftX = centerX - actionSprites[0].width - arrowSprites[0].width - 5;
            if(pendingAction != -1)
                numbers[pendingAction].draw(g, leftX + (actionSprites[0].width - numbers[pendingAction].width) / 2, 126);
            if(pendingSlot != -1)
                numbers[pendingSlot].draw(g, GameCanvas.screenWidth / 2 + arrowSprites[0].width + 5 + (actionSprites[0].width - numbers[pendingSlot].width) / 2, 126);
            int arrowY = 126 + (actionSprites[0].height - arrowSprites[0].height) / 2;
            int aimX = GameCanvas.screenWidth / 2 - arrowSprites[0].width / 2;
            arrowSprites[0].draw(g, aimX, arrowY);
            arrowY += 43;
            switch(pendingSlot)
            {
            case 0:
                g.drawString((new StringBuffer()).append(selectText).append("*").append(Entity.getText(263)).toString(), GameCanvas.screenWidth >> 1, arrowY, 0x11);
                break;

            case 1:
                g.drawString((new StringBuffer()).append(selectText).append("#").append(Entity.getText(263)).toString(), GameCanvas.screenWidth >> 1, arrowY, 0x11);
                break;

            case 2:
                g.drawString((new StringBuffer()).append(selectText).append("0").append(Entity.getText(263)).toString(), GameCanvas.screenWidth >> 1, arrowY, 0x11);
                break;

            case 3:
                g.drawString((new StringBuffer()).append(selectText).append("7").append(Entity.getText(263)).toString(), GameCanvas.screenWidth >> 1, arrowY, 0x11);
                break;

            case 4:
                g.drawString((new StringBuffer()).append(selectText).append("9").append(Entity.getText(263)).toString(), GameCanvas.screenWidth >> 1, arrowY, 0x11);
                break;

            default:
                break;
            }
        }
        Sprite bottomBar[] = Sprite.sprites[116];
        bottomBar[0].draw(g, 0, GameCanvas.screenHeight - bottomBar[0].height);
        bottomBar[1].draw(g, GameCanvas.screenWidth - bottomBar[1].width, GameCanvas.screenHeight - bottomBar[1].height);
        if(activePanel != null)
        {
            if(dialogOpen)
                activePanel.drawSprite(g, GameCanvas.screenWidth / 2 - 6, 163, false, focus == 0, false);
            else
            if(dialogType != 10 && dialogType != 9)
            {
                activePanel.drawSprite(g, GameCanvas.screenWidth / 2 - 6, 275, false, focus == 0, false);
            } else
            {
                activePanel.drawSprite(g, (GameCanvas.screenWidth / 2 - 6 + 80) + dialogOffset, 249, false, focus == 0, false);
                dialogOffset += 6;
            }
            if(activePanel.animDone)
            {
                if(confirmed)
                    confirmed = false;
                if(dialogOpen)
                    dialogOpen = false;
                activePanel = null;
                dialogOffset = 0;
            }
        }
        if(dialogType == 8 && activePanel != null || dialogOpen)
        {
            if(dialogOpen)
            {
                leftPanel.drawSprite(g, GameCanvas.screenWidth / 2 - 6, 275, false, focus == 0, false);
                if(leftPanel.animDone)
                {
                    if(confirmed && dialogType == 9)
                    {
                        activePanel = new Unit(Sprite.spriteU);
                        activePanel.loadAnimations(28);
                        activePanel.playAnim(0, focus, true, true);
                    }
                    leftPanel.playAnim(leftPanel.idleAnim, focus, true, true);
                    return;
                }
            }
        } else
        {
            leftPanel.drawSprite(g, GameCanvas.screenWidth / 2 - 6, 275, false, focus == 0, false);
            if(leftPanel.animDone)
            {
                if(confirmed && dialogType == 9)
                {
                    activePanel = new Unit(Sprite.spriteU);
                    activePanel.loadAnimations(28);
                    activePanel.playAnim(0, focus, true, true);
                }
                leftPanel.playAnim(leftPanel.idleAnim, focus, true, true);
            }
        }
    }

    private void drawSlots(Graphics g)
    {
        for(int i = 0; i < 3; i++)
        {
            drawSpriteFrame(g, Sprite.sprites[47], 37, 50 + i * 60, 145, 41);
            g.setColor(0xc48a6b);
            if(selectedRow == i)
            {
                g.setColor(0xffe847);
            }
            if(!flags[i])
            {
                g.drawString((new StringBuffer()).append(Entity.getText(289)).append(i).toString(), GameCanvas.screenWidth >> 1, 50 + i * 60 + 3, 0x11);
            } else
            {
                g.drawString(playerSnapshots[i], GameCanvas.screenWidth >> 1, 50 + i * 60, 0x11);
                mapCodeToMenuRow(buffer[i]);
                String itemName;
                switch(buffer[i])
                {
                case 13: // '\r'
                    itemName = Entity.getText(337);
                    break;

                case 19: // '\023'
                    itemName = Entity.getText(338);
                    break;

                case 25: // '\031'
                    itemName = Entity.getText(339);
                    break;

                case 32: // ' '
                    itemName = Entity.getText(344);
                    break;

                case 33: // '!'
                    itemName = Entity.getText(340);
                    break;

                case 34: // '"'
                    itemName = Entity.getText(341);
                    break;

                case 35: // '#'
                    itemName = Entity.getText(342);
                    break;

                case 39: // '\''
                    itemName = Entity.getText(343);
                    break;

                case 40: // '('
                    itemName = Entity.getText(345);
                    break;

                default:
                    itemName = Entity.getText(314 + menuRow);
                    break;
                }
                g.drawString(itemName, GameCanvas.screenWidth >> 1, 50 + i * 60 + tinyFont.getHeight(), 0x11);
                g.drawString((new StringBuffer()).append(Entity.getText(244)).append(byteFlags[i]).toString(), GameCanvas.screenWidth >> 1, 50 + i * 60 + 2 * tinyFont.getHeight(), 0x11);
            }
        }
    }

    private void drawRows(Graphics g)
    {
        int startY = 60;
        for(int index = firstVisibleLine; index <= firstVisibleLine + visibleCount; index++)
        {
            if(index == selectedRow && !cursorVisible)
            {
                Sprite background = Sprite.sprites[68][0];
                background.draw(g, GameCanvas.screenWidth - background.width >> 1, startY - 6);
                Sprite overlay = Sprite.sprites[66][0];
                Sprite.sprites[66][index].draw(g, GameCanvas.screenWidth - overlay.width >> 1, startY);
            } else
            {
                Sprite item = Sprite.sprites[65][0];
                Sprite.sprites[65][index].draw(g, GameCanvas.screenWidth - item.width >> 1, startY);
            }
            startY += Sprite.sprites[68][0].height;
        }
    }

    private void drawBlinkingPair(Graphics g, int leftX, int rightX, int y, boolean compactLeft, boolean fullRight)
    {
        Sprite leftEye = Sprite.sprites[53][1];
        Sprite rightEye = Sprite.sprites[53][0];
        // the pair moves apart and back over a 16-frame cycle
        if(animFrame < 4)
        {
            leftEye.draw(g, leftX, y);
            rightEye.draw(g, rightX, y);
        } else
        if(animFrame < 8)
        {
            leftEye.draw(g, leftX - 1, y);
            rightEye.draw(g, rightX + 1, y);
        } else
        if(animFrame < 12)
        {
            leftEye.draw(g, leftX - 2, y);
            rightEye.draw(g, rightX + 2, y);
        } else
        if(animFrame < 16)
        {
            leftEye.draw(g, leftX - 1, y);
            rightEye.draw(g, rightX + 1, y);
            animFrame = 0;
        }
        animFrame++;
    }

    private void drawInventory(Graphics graphics)
    {
        int slot = 65;
        
        for (int row = 0; row < 3; ++row)
        {
            if (row != 0)
            {
                slot += 28;
            }
            
            int col = GameCanvas.screenWidth / 2 - 8 - 40 - 10;
            
            for (int i = 0; i < 5; ++i)
            {
                if (i != 0)
                {
                    col += 24;
                }
                
                this.drawCursorBox(graphics, col, slot, cursor == (row + activeButton) * 5 + i);
                
                if ((row + activeButton) * 5 + i < Unit.effects.size())
                {
                    Item item = (Item) Unit.effects.elementAt((row + activeButton) * 5 + i);
                    Sprite.sprites[25][item.type].draw(graphics, col, slot);
                    String itemInfo = "" + item.quantity;
                    Sprite.drawText(graphics, itemInfo, col - 5 * itemInfo.length() + Sprite.sprites[25][item.type].width, slot - 5 + Sprite.sprites[25][item.type].height, itemInfo.length());
                }
            }
        }
        
        int arrowX = GameCanvas.screenWidth / 2 - 72 - 10;
        slot += 28;
        
        if (cursor >= 0 && cursor < Unit.effects.size())
        {
            Item item = (Item) Unit.effects.elementAt(cursor);
            item.lines = TextResource.wrapText(item.name + "|" + item.description, 150, GameCanvas.font,
                    '|');
            this.drawTextPanel(graphics, item.lines, Sprite.sprites[47], canvasWidth - 160 >> 1, slot, 160, 72,
                    5, 3);
        }
        else
        {
            this.drawTextPanel(graphics, null, Sprite.sprites[47], canvasWidth - 160 >> 1, slot, 160, 72, 5, 3);
        }
        
        arrowX += 136;
        ++tickCounter;
        
        // scroll arrows blink: hidden on every tenth frame
        if (tickCounter % 10 != 0)
        {
            if (Unit.effects.size() / 5 >= activeButton + 3)
            {
                Sprite.sprites[53][3].draw(graphics, arrowX + 8, 155);
            }
            
            if (activeButton > 0)
            {
                Sprite.sprites[53][2].draw(graphics, arrowX + 8, 79);
            }
        }
        
        graphics.setColor(-1);
        
        Sprite.sprites[60][5].draw(graphics, 62, 50);
        String scoreBonus = "" + Actor.scoreBonus;
        Sprite.drawText(graphics, Sprite.sprites[58], scoreBonus, 62 + Sprite.sprites[60][5].width + 3, 50,
                Sprite.sprites[58][0].width);
        
        if (busy)
        {
            if (actionDone)
            {
                canAct = this.drawPopup(graphics, canvasWidth >> 1, 105, 8, Entity.getText(261),
                        bodyFont, 17);
                
                if (canAct)
                {
                    cursorPos = 0;
                    focusIndex = 1;
                    animWidth = 0;
                    animHeight = 0;
                    busy = false;
                    actionDone = false;
                }
                
            } else
            {
                canAct = this.drawDialogBox(graphics, canvasWidth >> 1, 105, 8, Entity.getText(261),
                        true, true, bodyFont, 17);
            }
        }
    }

    private void drawCursorBox(Graphics graphics, int x, int y, boolean isSelected)
    {
        graphics.setColor(0);
        graphics.drawRect(x, y, 20, 20);
        graphics.setColor(10046513);
        graphics.fillRect(x + 1, y + 1, 19, 19);
        
        if (isSelected)
        {
            ++markerTick;
            
            if (markerTick == 10000)
            {
                markerTick = 0;
            }
            
            if (markerTick % 2 == 0)
            {
                drawCursorCorners(graphics, x, y, true);
            } else
            {
                drawCursorCorners(graphics, x, y, false);
            }
        }
    }

    private static void drawCursorCorners(Graphics graphics, int x, int y, boolean inset)
    {
        if (inset)
        {
            Sprite.sprites[69][0].draw(graphics, x - 5 + 1, y - 5 + 1);
            Sprite.sprites[69][2].draw(graphics, x - 5 + 1, y + 20 - 2 - 1);
            Sprite.sprites[69][1].draw(graphics, x + 20 - 2 - 1, y - 5 + 1);
            Sprite.sprites[69][3].draw(graphics, x + 20 - 2 - 1, y + 20 - 2 - 1);
            
        } else
        {
            Sprite.sprites[69][0].draw(graphics, x - 5, y - 5);
            Sprite.sprites[69][2].draw(graphics, x - 5, y + 20 - 2);
            Sprite.sprites[69][1].draw(graphics, x + 20 - 2, y - 5);
            Sprite.sprites[69][3].draw(graphics, x + 20 - 2, y + 20 - 2);
        }
    }

    private void drawSquads(Graphics graphics)
    {
        this.arrowSprites = Sprite.sprites[53];
        int titleWidth = Sprite.sprites[111][0].width;
        int frameWidth = Sprite.sprites[50][0].width << 1;
        int frameX = GameCanvas.screenWidth - frameWidth >> 1;
        
        Sprite.sprites[111][0].draw(graphics, frameX + (frameWidth - titleWidth) / 2, 60);
        
        this.drawCursorBox(graphics, frameX + (frameWidth / 2 - 20) / 2, 68, cursor == 0);
        
        if (Unit.slots[0] != null)
        {
            Sprite.sprites[25][Unit.slots[0].type].draw(graphics, frameX + (frameWidth / 2 - 20) / 2, 68);
        }
        
        this.drawCursorBox(graphics, frameX + (frameWidth / 2 - 20) / 2, 96, cursor == 2);
        
        if (Unit.slots[2] != null)
        {
            Sprite.sprites[25][Unit.slots[2].type].draw(graphics, frameX + (frameWidth / 2 - 20) / 2, 96);
        }
        
        this.drawCursorBox(graphics, frameX + (frameWidth / 2 - 20) / 2 + frameWidth / 2, 68, cursor == 1);
        
        if (Unit.slots[1] != null)
        {
            Sprite.sprites[25][Unit.slots[1].type].draw(graphics,
                    frameX + (frameWidth / 2 - 20) / 2 + frameWidth / 2 + 1, 68);
        }
        
        this.drawCursorBox(graphics, frameX + (frameWidth / 2 - 20) / 2 + frameWidth / 2, 96, cursor == 3);
        
        if (Unit.slots[3] != null)
        {
            Sprite.sprites[25][Unit.slots[3].type].draw(graphics,
                    frameX + (frameWidth / 2 - 20) / 2 + frameWidth / 2 + 1, 96);
        }
        
        for (int i = 0; i < 4; ++i)
        {
            int x = frameX + frameWidth / 2 - 40 - 4 - 2 + i * 24;
            this.drawCursorBox(graphics, x, 132, cursor == i + 4);
            
            switch (i)
            {
                case 0:
                {
                    if (hasActiveOfType(0))
                    {
                        Sprite.sprites[64][0].draw(graphics, x, 132);
                    }
                    break;
                }
                case 1:
                {
                    if (hasActiveOfType(1))
                    {
                        Sprite.sprites[64][1].draw(graphics, x, 132);
                    }
                    break;
                }
                case 2:
                {
                    if (hasActiveOfType(2))
                    {
                        Sprite.sprites[64][2].draw(graphics, x, 132);
                    }
                    break;
                }
                case 3:
                {
                    if (Unit.bonus != null && Unit.bonus.active)
                    {
                        Sprite.sprites[64][3].draw(graphics, x, 132);
                    }
                }
            }
        }
        
        int x = cellSize - 33 + 78 - 48 - 10;
        
        for (int i = 0; i < 5; ++i)
        {
            this.drawCursorBox(graphics, x + i * 24, 187, cursor == i + 8);
            
            if (i == 0 && this.extraOffset == 0 && i == 0 && Unit.bonus != null && !Unit.bonus.active)
            {
                Item bonus = Unit.bonus;
                this.extraCount = (byte) 1;
                
                if (i == cursor - 8)
                {
                    frameWidth = Sprite.sprites[47][0].width;
                    bonus.lines = TextResource.wrapText(
                            bonus.name + "|" + bonus.description, canvasWidth - (frameWidth << 1), GameCanvas.font,
                            '|');
                    frameWidth = Sprite.sprites[47][0].width;
                    this.drawTextPanel(graphics, bonus.lines, Sprite.sprites[47], 0, canvasHeight - 60, 240,
                            60, (frameWidth >> 1) - 5, 3);
                }
                
                Sprite.sprites[64][bonus.type].draw(graphics, x + i * 24, 187);
                
            } else
            {
                if (i == 0)
                {
                    this.extraCount = (byte) 0;
                }
                
                this.extraOffset = (byte) (this.extraOffset - this.extraSelected);
                
                if (this.extraOffset < visibleSquadCount() && i < visibleSquadCount() + this.extraCount - this.extraOffset)
                {
                    Turret turret = (Turret) Unit.squads
                            .elementAt(i - this.extraCount + this.extraOffset);
                    
                    if (Unit.squads.size() == 3 && visibleSquadCount() == 2
                            && i == visibleSquadCount() + this.extraCount - 1 + this.extraOffset)
                    {
                        if ((turret = (Turret) Unit.squads
                                .elementAt(i - this.extraCount + 1 + this.extraOffset)).active)
                        {
                            turret = (Turret) Unit.squads
                                    .elementAt(i - this.extraCount + this.extraOffset);
                        }
                        
                    } else
                    {
                        int j = 1;
                        
                        // skip forward past active squads, at most two entries
                        while (j < 3 && turret.active)
                        {
                            turret = (Turret) Unit.squads.elementAt(i - this.extraCount + j + this.extraOffset);
                            ++j;
                        }
                    }
                    
                    if (i == cursor - 8)
                    {
                        frameWidth = Sprite.sprites[47][0].width;
                        turret.lines = TextResource.wrapText(
                                ((Item) turret).name + "|" + ((Item) turret).description, canvasWidth - (frameWidth << 1), GameCanvas.font,
                                '|');
                        frameWidth = Sprite.sprites[47][0].width;
                        this.drawTextPanel(graphics, turret.lines, Sprite.sprites[47], 0, canvasHeight - 60, 240,
                                60, (frameWidth >> 1) - 5, 3);
                    }
                    
                    Sprite.sprites[64][turret.type].draw(graphics, x + i * 24, 187);
                    
                } else if (i < Unit.pendingEffects.size() + visibleSquadCount() + this.extraCount)
                {
                    Item item = (Item) Unit.pendingEffects
                            .elementAt(i - visibleSquadCount() + this.extraOffset - this.extraCount);
                    
                    if (i == cursor - 8)
                    {
                        frameWidth = Sprite.sprites[47][0].width;
                        item.lines = TextResource.wrapText(
                                item.name + "|" + item.description, canvasWidth - (frameWidth << 1), GameCanvas.font,
                                '|');
                        frameWidth = Sprite.sprites[47][0].width;
                        this.drawTextPanel(graphics, item.lines, Sprite.sprites[47], 0, canvasHeight - 60, 240,
                                60, (frameWidth >> 1) - 5, 3);
                    }
                    
                    Sprite.sprites[25][item.type].draw(graphics, x + i * 24, 187);
                    String quantityStr = "" + item.quantity;
                    graphics.setColor(1);
                    Sprite.drawText(graphics, quantityStr, x + i * 24 - 5 * quantityStr.length()
                                    + Sprite.sprites[25][item.type].width,
                            182 + Sprite.sprites[25][item.type].height, quantityStr.length());
                }
                
                this.extraOffset += this.extraSelected;
            }
        }
        
        int arrowX = x + 96 + 20 + 2;
        int arrowY = 197 - this.arrowSprites[0].height / 2;
        ++tickCounter;
        
        if (tickCounter % 10 != 0)
        {
            if (this.extraOffset + 5 < Unit.pendingEffects.size() + visibleSquadCount() + this.extraCount)
            {
                this.arrowSprites[0].draw(graphics, arrowX, arrowY);
            }
            
            int leftArrowX = cellSize - 33 + 78 - 48 - 10 - 2 - this.arrowSprites[0].width;
            
            if (this.extraOffset > 0)
            {
                this.arrowSprites[1].draw(graphics, leftArrowX, arrowY);
            }
        }
        
        graphics.setClip(0, 0, 240, 320);
        drawSpriteFrame(graphics, Sprite.sprites[47], cellSize - 36, 172, 145, 30);
        
        if (busy)
        {
            if (actionDone)
            {
                if (cursor < 8)
                {
                    if (this.queueIndex == 0)
                    {
                        canAct = this.drawPopup(graphics, canvasWidth >> 1, 100, 8,
                                Entity.getText(291), bodyFont, 17);
                        
                    } else
                    {
                        canAct = this.drawPopup(graphics, canvasWidth >> 1, 100, 8,
                                Entity.getText(259), bodyFont, 17);
                    }
                    
                } else
                {
                    canAct = this.drawPopup(graphics, canvasWidth >> 1, 100, 8,
                            Entity.getText(260), bodyFont, 17);
                }
                
                if (canAct)
                {
                    cursorPos = 0;
                    focusIndex = 1;
                    animWidth = 0;
                    animHeight = 0;
                    busy = false;
                    actionDone = false;
                }
                
            } else
            {
                if (cursor < 8)
                {
                    if (cursor == 7 && Unit.bonus != null && Unit.bonus.active)
                    {
                        this.queueIndex = (byte) 1;
                        canAct = this.drawDialogBox(graphics, canvasWidth >> 1, 100, 8,
                                Entity.getText(259), true, true, bodyFont, 17);
                        return;
                    }
                    
                    if (enabledSquadCount() == 1 && cursor > 3)
                    {
                        this.queueIndex = (byte) 0;
                        canAct = this.drawDialogBox(graphics, canvasWidth >> 1, 100, 8,
                                Entity.getText(291), true, true, bodyFont, 17);
                        return;
                    }
                    
                    this.queueIndex = (byte) 1;
                    canAct = this.drawDialogBox(graphics, canvasWidth >> 1, 100, 8,
                            Entity.getText(259), true, true, bodyFont, 17);
                    return;
                }
                
                this.queueIndex = (byte) 2;
                canAct = this.drawDialogBox(graphics, canvasWidth >> 1, 100, 8,
                        Entity.getText(260), true, true, bodyFont, 17);
            }
        }
    }

    private void drawStats(Graphics graphics)
    {
        int x = cellSize;
        
        switch (Actor.weaponId)
        {
            // Only weapon ids 8, 9 and 10 draw an icon.
            case 8: Actor.drawActorSprite(Sprite.bladeIconSprites, graphics, x, 120, 0, false, false); break;
            case 9: Actor.drawActorSprite(Sprite.axeIconSprites, graphics, x, 120, 0, false, false); break;
            case 10: Actor.drawActorSprite(Sprite.gunIconSprites, graphics, x, 120, 0, false, false); break;
        }
        
        x += 40;
        int y = 80;
        Sprite stat = Sprite.sprites[62][0];
        drawBar(graphics, stat, x, 80, 16724787, 50, false, false, null, null);
        int valueX = x + stat.width;
        graphics.setColor(255, 241, 0);
        drawFraction(graphics, valueX, 80, Game.activeScreen.playerUnit.maxHealth, Game.activeScreen.playerUnit.health);
        y += 30;
        x = valueX - stat.width;
        drawBar(graphics, stat, x, 110, 3355647, 50, false, false, null, null);
        valueX = x + stat.width;
        graphics.setColor(255, 241, 0);
        drawFraction(graphics, valueX, 110, Game.activeScreen.playerUnit.maxMana, Game.activeScreen.playerUnit.mana);
        int labelX = cellSize;
        y += 25;
        Sprite label = Sprite.sprites[60][0];
        
        for (int i = 0; i < 5; ++i)
        {
            Sprite.sprites[60][i].draw(graphics, labelX, y);
            graphics.drawString(this.statLines[i], labelX + label.width + 10 - 2,
                    y + 2 - 5, 0);
            y += 4 + label.height;
        }
    }

    private static void drawFraction(Graphics graphics, int x, int y, int current, int max)
    {
        graphics.drawString("" + current, x, y, 40);
        int digitCount = Integer.toString(current).length();
        int digitWidth = tinyFont.charWidth('0');
        x -= digitCount * digitWidth + 3;
        graphics.drawString("/", x, y, 40);
        graphics.drawString("" + max, x - digitWidth, y, 40);
    }

    private static void drawBar(Graphics graphics, Sprite frame, int x, int y, int color, int width,
                                boolean filled, boolean flag2, Sprite left, Sprite right)
    {
        frame.draw(graphics, x, y);
        graphics.setColor(color);
        graphics.fillRect(x + 9, y + 5, 50, 3);
    }

    private static void drawSpriteFrame(Graphics graphics, Sprite[] sprites, int x, int y, int width,
                                        int height)
    {
        graphics.setColor(158, 52, 58);
        graphics.drawLine(x + sprites[0].width, y + 1, x + 145, y + 1);
        graphics.drawLine(x + sprites[0].width, y + height + sprites[0].height - 2, x + 145,
                y + height + sprites[0].height - 2);
        graphics.drawLine(x + 1, y + 3, x + 1, y + height);
        graphics.drawLine(x + 145 + sprites[0].width - 2, y + 3, x + 145 + sprites[0].width - 2,
                y + height);
        sprites[0].draw(graphics, x, y);
        sprites[1].draw(graphics, x + 145, y);
        sprites[2].draw(graphics, x, y + height);
        sprites[3].draw(graphics, x + 145, y + height);
    }

    private static void drawSpriteFrameSized(Graphics graphics, Sprite[] sprites, int x, int y,
                                             int width, int height)
    {
        width -= sprites[0].width << 1;
        height -= sprites[0].height << 1;
        graphics.setColor(158, 52, 58);
        graphics.drawLine(x + sprites[0].width, y + 1, x + sprites[0].width + width, y + 1);
        graphics.drawLine(x + sprites[0].width, y + height + (sprites[0].height << 1) - 2,
                x + width + sprites[0].width, y + height + (sprites[0].height << 1) - 2);
        graphics.drawLine(x + 1, y + 3, x + 1, y + height + sprites[0].height);
        graphics.drawLine(x + width + (sprites[0].width << 1) - 2, y + 3,
                x + width + (sprites[0].width << 1) - 2, y + height + sprites[0].height);
        sprites[0].draw(graphics, x, y);
        sprites[1].draw(graphics, x + width + sprites[0].width, y);
        sprites[2].draw(graphics, x, y + height + sprites[0].height);
        sprites[3].draw(graphics, x + width + sprites[0].width,
                y + height + sprites[0].height);
    }

    void drawTextPanel(Graphics graphics, String[] lines, Sprite[] sprites, int x, int y,
                               int width, int height, int textY, int alignment)
    {
        graphics.setColor(7471634);
        graphics.fillRect(x, y, width, height);
        drawSpriteFrameSized(graphics, sprites, x, y, width, height);
        
        if (lines != null)
        {
            this.drawTextLines(graphics, canvasWidth, lines, y + textY, 3);
        }
    }

    private void drawTextPanelSized(Graphics graphics, String[] lines, Sprite[] sprites, int x, int y, int width, int height, int textY, int alignment, int textX)
    {
        graphics.setColor(7471634);
        graphics.fillRect(x, y, 160, 72);
        drawSpriteFrameSized(graphics, sprites, x, y, 160, 72);
        
        if (lines != null)
        {
            this.drawTextLines(graphics, textX, lines, y + textY, 3);
        }       
    }

    public final void drawItems(Graphics graphics)
    {        
        int lastIndex = this.shadeLevels.length - 1;

        // map each item's remaining life (0..128) onto a shade frame
        for (int i = 0; i < this.itemLife.length; ++i)
        {
            Sprite.sprites[20][this.shadeLevels[
                    lastIndex - (this.itemLife[i] * lastIndex) / 128]].draw(graphics, this.itemPositions[i << 1],
                    this.itemPositions[(i << 1) + 1]);
        }
        
    }

    private void drawMap(Graphics graphics)
    {
        Sprite activeSprite = this.backgroundSprite;
        
        switch (frameIndex)
        {
            case 0: activeSprite = this.backgroundSprite; break;
            case 1: activeSprite = this.foregroundSprite; break;
            case 2: activeSprite = this.tileSprite; break;
        }
        
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        
        for (int x = 0; x < this.screenWidth; x += this.backgroundSprite.width)
        {
            for (int y = 0; y < this.screenHeight; y += this.backgroundSprite.height)
            {
                activeSprite.draw(graphics, x, y);
            }
        }
        
    }

    static void drawOutlinedText(Graphics graphics, String s, int x, int y, int anchor, int ignored, int color)
    {
        graphics.setColor(0);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    } 

   public final void drawBubble(Graphics g, int x, int y, String s)
   {
        if(banner == null)
			 banner = new Sprite("jz.png");

        g.setClip(x-slideIn, y, slideIn<<1, banner.height);		  
        g.setColor(0xAF783D); //(r,g,b)
	   g.fillRect(x - (boxWidth >> 1),y+3,  boxWidth, banner.height-6);
	   g.setColor(0x935614); //(r,g,b)
	   g.drawRect(x - (boxWidth >> 1),y+3,  boxWidth, banner.height-6);


   	   drawOutlinedText(g, s, x, y+8, Graphics.TOP|Graphics.HCENTER, 0, 0xffffff);
		
		
        g.setClip(0, 0, canvasWidth, canvasHeight);
		banner.draw(g, (((x-slideIn)<<1) - banner.width) >> 1, y );
		banner.draw(g, x+drawOffset, y);
    	
        if(!expanding)
        {
            if(slideOffset < boxWidth>>1)
            {
                slideOffset+=2;
				slideIn+=2;
				drawOffset+=2;
            }
            else
			{
				holdTicks++;
				if(holdTicks>10)
				{
					expanding = true;
				}
			}

        } 
        else 
        {
            if(slideOffset >= 4)
            {
                slideOffset-=2;			
				slideIn-=2;
				drawOffset-=2;
			} 
            else
            {
				holdTicks = 0;
                busy2 = false;
                expanding = false;				
				slideIn = 0;
				drawOffset = 0;
			}
        }     
    } 

    private void drawTextLines(Graphics graphics, int width, String[] lines, int top, int lineCount)
    {
        graphics.setColor(0xffffff);
        graphics.setClip(0, top, width, lineCount * bodyFont.getHeight() - 10);
        for (int i = 0; i < lines.length; i++) {
            if (i == 0) {
                graphics.setColor(12, 255, 1);
            } else 
            {
                graphics.setColor(0xffffff);
            }
            graphics.drawString(lines[i], width >> 1, top + i * bodyFont.getHeight() + idleTicks, Graphics.TOP | Graphics.HCENTER);
        }
        // Scroll the lines upward when they do not fit, wrapping around at the end.
        int last = lineCount - 1;
		String[] copy = lines;
		GameCanvas2 self = this;
        if (copy.length > last) 
        {            
            if (self.idleTicks <= -copy.length * bodyFont.getHeight()) 
            {
                self.idleTicks = last * bodyFont.getHeight();
            }
            self.idleTicks--;
        }                
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private boolean drawScoreBox(Graphics graphics, int x, int y, int spare, String s, boolean unusedFlag, Font font, int anchor)
    {
        int pad = Sprite.sprites[47][0].width;
        int length;
        if ((length = s.length()) > 8) 
        {
            length = 8;
        }        
        int charsWidth = bodyFont.charsWidth(s.toCharArray(), 0, length);
        String[] lines = TextResource.wrapText(s, charsWidth, font, '|');
        int height = bodyFont.getHeight() + (lines.length - 1) * font.getHeight();
        int width = charsWidth;
        height += 20;
        int left = x - (width + (pad << 1) >> 1);
        int centerX = left + (width >> 1);
        int centerY = 92 + (height >> 1);
        if (animWidth + width / divisor < width) 
        {
            cursorPos++;
            if (cursorPos > 0) 
            {
                animWidth = width / divisor * focusIndex;
                animHeight = height / divisor * focusIndex;
                focusIndex++;
                cursorPos = 0;
            }
        } 
        else 
        {
            animWidth = width;
            animHeight = height;
        }
        graphics.setColor(7471634);
        graphics.fillRect(centerX - animWidth / 2 + 1, centerY - animHeight / 2 + 1, animWidth + (pad << 1) - 1 - 1, animHeight + (pad << 1) - 2);
        drawSpriteFrameSized(graphics, Sprite.sprites[47], centerX - animWidth / 2, centerY - animHeight / 2, (pad << 1) + animWidth, (pad << 1) + animHeight);        
        graphics.setColor(70, 26, 44);
        int x1 = centerX - (animWidth >> 1);
        int x2 = centerX - (animWidth >> 1) + (pad << 1) + animWidth - 1;
        int y1 = centerY - animHeight / 2;
        int y2 = centerY - animHeight / 2 + (pad << 1) + animHeight - 1;
        graphics.drawLine(x1 + 3, y1, x2 - 6, y1);
        graphics.drawLine(x1 + 3, y2, x2 - 6, y2);
        graphics.drawLine(x1, y1 + 3, x1, y2 - 6);
        graphics.drawLine(x2, y1 + 3, x2, y2 - 6);
        if (animWidth < width) 
        {
            return false;
        }

        Sprite[] arrows;		
		(arrows = Sprite.sprites[116])[0].draw(graphics, 0, canvasHeight - arrows[0].height);
        arrows[1].draw(graphics, canvasWidth - arrows[1].width, canvasHeight - arrows[1].height);
        graphics.setColor(0xF6FACA);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);			          
        for (int index = 0; index < lines.length; index++) 
        {
            graphics.drawString(lines[index], left + (width + (pad << 1)) / 2, pad + 92 + index * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        int slotX = left + (width - 40) / 2 + pad;
        int slotY = pad + 92 + (lines.length - 1) * font.getHeight() + 20;
        graphics.setColor(0);
        graphics.drawRect(slotX, slotY, 40, 20);
        graphics.setColor(0xCA4A2B);
		graphics.fillRect(slotX + 1, slotY + 1, 39, 19);
		graphics.setColor(0xF6FACA);
        if (quantityColumn == 0) 
        {
            graphics.drawString(new StringBuffer().append("").append(mainValue).toString(), slotX + 14, slotY + 20 - 3 - 16, Graphics.TOP | Graphics.LEFT);
            if (animFrame >= 4) 
            {
                graphics.drawString(new StringBuffer().append("").append(altValue).toString(), slotX + 14 + 8, slotY + 20 - 3 - 16, Graphics.TOP | Graphics.LEFT);
            }
        } 
        else 
        {
            if (animFrame >= 4)
            {
                graphics.drawString(new StringBuffer().append("").append(mainValue).toString(), slotX + 14, slotY + 20 - 3 - 16, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString(new StringBuffer().append("").append(altValue).toString(), slotX + 14 + 8, slotY + 20 - 3 - 16, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0x99CC00);
        animFrame++;
        if (animFrame > 8) 
        {
            animFrame = 0;
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return true;
    }

    public final boolean drawDialogBox(Graphics graphics, int x, int y, int spare, String s, boolean showLeftArrow, boolean showRightArrow, Font font, int anchor)
    {
	    int pad = Sprite.sprites[47][0].width;
        int length;
        if ((length = s.length()) > 8) 
        {
            length = 8;
        }      
        int charsWidth = bodyFont.charsWidth(s.toCharArray(), 0, length);
        String[] lines = TextResource.wrapText(s, charsWidth, font, '|');
        int width = charsWidth;
        int height = bodyFont.getHeight() + (lines.length - 1) * font.getHeight();

        if (anchor == (Graphics.TOP | Graphics.HCENTER)) 
        {
            x -= width + (pad << 1) >> 1;
        }
        if(anchor == Graphics.LEFT)
        {
            x -= width + (pad << 1) >> 1;
            y = (canvasHeight >> 1) - ((pad << 1) + height >> 1);
        }    
        
        int left = x;
        int top = y;
        int centerX = x + (width >> 1);
        int centerY = y + (height >> 1);
        
        if (animWidth + width / divisor < width) 
        {
            cursorPos++;
            if (cursorPos > 0) 
            {
                animWidth = width / divisor * focusIndex;
                animHeight = height / divisor * focusIndex;
                focusIndex++;
                cursorPos = 0;
            }
        } 
        else
        {
            animWidth = width;
            animHeight = height;
        }
        graphics.setColor(0x720212);
		graphics.fillRect(centerX - animWidth / 2 + 1, centerY - animHeight / 2 + 1, animWidth + (pad << 1) - 1 - 1, animHeight + (pad << 1) - 2);
        drawSpriteFrameSized(graphics, Sprite.sprites[47], centerX - animWidth / 2, centerY - animHeight / 2, (pad << 1) + animWidth, (pad << 1) + animHeight);
        graphics.setColor(70, 26, 44);
        int x1 = centerX - (animWidth >> 1);
        int x2 = centerX - (animWidth >> 1) + (pad << 1) + animWidth - 1;
        int y1 = centerY - animHeight / 2;
        int y2 = centerY - animHeight / 2 + (pad << 1) + animHeight - 1;
        graphics.drawLine(x1 + 3, y1, x2 - 6, y1);
        graphics.drawLine(x1 + 3, y2, x2 - 6, y2);
        graphics.drawLine(x1, y1 + 3, x1, y2 - 6);
        graphics.drawLine(x2, y1 + 3, x2, y2 - 6);
        if (animWidth < width) 
        {
            return false;
        }

		Sprite[] arrows = Sprite.sprites[116];
		if (showLeftArrow) 
        {
            arrows[0].draw(graphics, 0, canvasHeight - arrows[0].height);
        }
        if (showRightArrow) 
        {
			arrows[1].draw(graphics, canvasWidth- arrows[1].width, canvasHeight - arrows[1].height);
        }

        graphics.setColor(0xF6FACA);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);			          
        for (int index = 0; index < lines.length; index++) 
        {
            if(Game.activeScreen.choiceActive && Game.activeScreen.choiceIndex == index)
            {
                if(index == lines.length-1 || (index==lines.length-2&&lines.length>3))
                {
                    graphics.setColor(0xff3300);                    
                }   
                
                Sprite.sprites[53][0].draw(graphics,left+3 , top+2+pad+index * font.getHeight());            
            }
			else
            {
                graphics.setColor(0xffffff);			
            }
			
            graphics.drawString(lines[index], left + (width + (pad << 1)) / 2, top+pad + index * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
		
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);							 		
        return true;
    }

 	public final boolean drawPopup(Graphics graphics, int x, int y, int spare, String s, Font font, int anchor)
	{
      int pad = Sprite.sprites[47][0].width;
	  int length;
      String[] lines;      
      if ((length = s.length()) > 8) 
      {
          length = 8;
      }
      int charsWidth = bodyFont.charsWidth(s.toCharArray(), 0, length);
      lines = TextResource.wrapText(s, charsWidth, font, '|');
      int height = bodyFont.getHeight() + (lines.length - 1) * font.getHeight();
	  int width = charsWidth;
	  if(anchor == (Graphics.TOP | Graphics.HCENTER))
	  {
		x -= (pad << 1) + width >> 1;
	  }
	  if(anchor == Graphics.LEFT)
	  {
		x -= width + (pad << 1) >> 1;
        y = (canvasHeight >> 1) - ((pad << 1) + height >> 1);
	  }	  
      int centerX = x + (width >> 1);
      int centerY = y + (height >> 1);      
      if (animWidth > 0) 
      {
          cursorPos++;
          if (cursorPos > 0) 
          {
              focusIndex--;
              animWidth = width / divisor * focusIndex;
              animHeight = height / divisor * focusIndex;
              cursorPos = 0;
          }
      }
	  graphics.setColor(0x720212);
      graphics.fillRect(centerX - animWidth / 2, centerY - animHeight / 2 + 1, animWidth + (pad << 1) - 1, animHeight + (pad << 1) - 2);     
      drawSpriteFrameSized(graphics, Sprite.sprites[47], centerX - animWidth / 2, centerY - animHeight / 2, (pad << 1) + animWidth, (pad << 1) + animHeight);
      
      int x1 = centerX - (animWidth >> 1);
      int x2 = centerX - (animWidth >> 1) + (pad << 1) + animWidth - 1;
      int y1 = centerY - animHeight / 2;
      int y2 = centerY - animHeight / 2 + (pad << 1) + animHeight - 1;
      graphics.drawLine(x1 + 3, y1, x2 - 6, y1);
      graphics.drawLine(x1 + 3, y2, x2 - 6, y2);
      graphics.drawLine(x1, y1 + 3, x1, y2 - 6);
      graphics.drawLine(x2, y1 + 3, x2, y2 - 6);
      if(focusIndex == 0) 
      {
          return true;
      }
      if (animWidth > 0)
      {
          return false;
      }
	  
	  graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);			          	  
	  return true;
	}

    public static int enabledSquadCount()
    {
        int count = 0;
        
        for (int i = 0; i < Unit.squads.size(); ++i)
        {
            Turret turret;
            
            if ((turret = (Turret) Unit.squads.elementAt(i)).active)
            {
                ++count;
            }
        }
        
        return count;
    }

    private static int visibleSquadCount()
    {
        int count = 0;
        
        for (int i = 0; i < Unit.squads.size(); ++i)
        {
            Turret turret;
            
            if (!(turret = (Turret) Unit.squads.elementAt(i)).active)
            {
                ++count;
            }
        }
        
        return count;
    }

    private static boolean hasActiveOfType(int type)
    {
        if (Unit.squads != null)
        {
            for (int i = 0; i < Unit.squads.size(); ++i)
            {
                Turret turret;
                
                if ((turret = (Turret) Unit.squads.elementAt(i)).type == type && turret.active)
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    private static void clearSlot(int id)
    {
        if(Game.slotA == id)
            Game.slotA = -1;
        else
        if(Game.slotB == id)
            Game.slotB = -1;
        else
        if(Game.weaponKey == id)
            Game.weaponKey = -1;
        else
        if(Game.summonKey == id)
            Game.summonKey = -1;
        else
        if(Game.specialKey == id)
            Game.specialKey = -1;
    }

    private static boolean hasFreeSlot()
    {
        if(Game.slotA == -1)
            return true;
        if(Game.slotB == -1)
            return true;
        if(Game.weaponKey == -1)
            return true;
        if(Game.summonKey == -1)
            return true;
        return Game.specialKey == -1;
    }

    private static String getDateString() {
        Calendar cal = Calendar.getInstance();
        byte month = (byte) (cal.get(2) + 1);
        byte day = (byte) cal.get(5);
        String str = cal.getTime().toString();
        String tst = str.substring(11, 19);
        return month + "月" + day + "日" + tst;
    }

    private static void loadRecord(String name) {
        RecordStore store = null;

        try {
            if ((store = RecordStore.openRecordStore(name, false)) == null) {
                throw new Exception();
            }

            if (store.getNumRecords() <= 0) {
                throw new Exception();
            }

            restoreState(store.getRecord(1));
            store.closeRecordStore();
        } catch (Exception e1) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            e1.printStackTrace();
        }
    }

    private static void saveRecord(String name) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(saveVersion);
            out.writeBoolean(Game.level10Cleared);
            out.writeBoolean(Game.level28IntroShown);
            out.writeBoolean(Game.level33Cleared);
            out.writeBoolean(Game.level13Cleared);
            out.writeBoolean(Game.level19Cleared);
            out.writeBoolean(Game.level25Cleared);
            out.writeBoolean(Game.level35Cleared);
            out.writeBoolean(Game.level20Cleared);
            out.writeBoolean(Game.level21IntroShown);
            out.writeBoolean(Game.enteredFromRight);
            out.writeLong(Actor.experience);
            out.writeShort(((Actor) Game.activeScreen.playerUnit).health);
            out.writeShort(Game.activeScreen.playerUnit.mana);
            out.writeInt(Actor.scoreBonus);
            out.writeShort(Actor.killCount);
            out.writeByte(Actor.weaponId);
            out.writeByte(Unit.effects.size());

            byte num;
            for (int i = 0; i < Unit.effects.size(); ++i) {
                Item item = (Item) Unit.effects.elementAt(i);
                byte type = item.type;
                num = (byte) item.quantity;
                out.writeByte(type);
                out.writeByte(num);
            }

            out.writeByte(Unit.pendingEffects.size());

            for (int i = 0; i < Unit.pendingEffects.size(); ++i) {
                Item item = (Item) Unit.pendingEffects.elementAt(i);
                byte type = item.type;
                num = (byte) item.quantity;
                out.writeByte(type);
                out.writeByte(num);
            }

            int slotCount = 0;

            int i;
            for (i = 0; i < Unit.slots.length; ++i) {
                if (Unit.slots[i] != null) {
                    ++slotCount;
                }
            }

            out.writeByte(slotCount);

            for (i = 0; i < Unit.slots.length; ++i) {
                if (Unit.slots[i] != null) {
                    Item item = Unit.slots[i];
                    out.writeByte(i);
                    out.writeByte(item.type);
                }
            }

            if (Unit.bonus != null) {
                out.writeBoolean(true);
                out.writeBoolean(Unit.bonus.active);
            } else {
                out.writeBoolean(false);
            }

            out.writeByte(Unit.squads.size());

            for (i = 0; i < Unit.squads.size(); ++i) {
                Turret bullet = (Turret) Unit.squads.elementAt(i);
                out.writeByte(bullet.level);
                out.writeShort(bullet.cooldown);
                out.writeBoolean(bullet.active);
            }

            byte[] data = buffer.toByteArray();
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e1) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }

        }

    }

    private static void restoreState(byte[] data) throws IOException {
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);
        saveVersion = in.readByte();
        Game.level10Cleared = in.readBoolean();
        Game.level28IntroShown = in.readBoolean();
        Game.level33Cleared = in.readBoolean();
        Game.level13Cleared = in.readBoolean();
        Game.level19Cleared = in.readBoolean();
        Game.level25Cleared = in.readBoolean();
        Game.level35Cleared = in.readBoolean();
        Game.level20Cleared = in.readBoolean();
        Game.level21IntroShown = in.readBoolean();
        Game.enteredFromRight = in.readBoolean();
        Actor.experience = in.readLong();
        // The two shorts saved from the player's health and mana land in Unit.savedHealth and
        // Unit.savedMana, in that order.
        Unit.savedHealth = in.readShort();
        Unit.savedMana = in.readShort();
        Actor.scoreBonus = in.readInt();
        Actor.killCount = in.readShort();
        Actor.weaponId = in.readByte();
        Unit.effects.removeAllElements();
        byte effectCount = in.readByte();

        int i;
        byte type;
        Item item2;
        for (i = 0; i < effectCount; ++i) {
            type = in.readByte();
            byte quantity = in.readByte();
            item2 = new Item(type, quantity);
            Unit.effects.addElement(item2);
        }

        Unit.pendingEffects.removeAllElements();
        type = in.readByte();

        for (i = 0; i < type; ++i) {
            byte slotType = in.readByte();
            byte quantity = in.readByte();
            item2 = new Item(slotType, quantity);
            Unit.pendingEffects.addElement(item2);
        }

        Unit.slots = new Item[4];
        type = in.readByte();

        for (i = 0; i < type; ++i) {
            byte slot = in.readByte();
            Unit.slots[slot] = new Item(in.readByte(), (byte) 1);
        }

        boolean hasBonus = in.readBoolean();
        if (hasBonus) {
            Unit.bonus = new Turret((byte) 3, 1);
            Unit.bonus.active = in.readBoolean();
        }

        Unit.squads.removeAllElements();
        byte bulletCount = in.readByte();

        for (i = 0; i < bulletCount; ++i) {
            Turret item = new Turret((byte) i, in.readByte());
            item.cooldown = in.readShort();
            item.active = in.readBoolean();
            Unit.squads.addElement(item);
        }

    }

    public static final void loadAllRecords() {
        RecordStore store = null;

        try {
            if ((store = RecordStore.openRecordStore("all", false)) == null) {
                throw new Exception();
            }

            if (store.getNumRecords() != 2) {
                throw new Exception();
            }

            readSettings(store.getRecord(1));
            readScores(store.getRecord(2), false);
            store.closeRecordStore();
        } catch (Exception e1) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }

            skipNext = true;

            try {
                RecordStore.deleteRecordStore("all");
            } catch (Exception e2) {
            }

            skipNext = false;
            saveAllRecords();
        }

    }

    private static void readSettings(byte[] data) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(stream);
        Game.level6Cleared = in.readBoolean();
        Game.bonusUnlocked = in.readBoolean();

        for (int i = 0; i < flags.length; ++i) {
            flags[i] = in.readBoolean();
            if (flags[i]) {
                buffer[i] = in.readByte();
                byteFlags[i] = in.readByte();
                playerSnapshots[i] = in.readUTF();
            }
        }

        Game.slotA = in.readByte();
        Game.slotB = in.readByte();
        Game.weaponKey = in.readByte();
        Game.summonKey = in.readByte();
        Game.specialKey = in.readByte();
        Game.hideHints = in.readBoolean();
    }

    private static byte[] writeSettings() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeBoolean(Game.level6Cleared);
        out.writeBoolean(Game.bonusUnlocked);

        for (int i = 0; i < flags.length; ++i) {
            out.writeBoolean(flags[i]);
            if (flags[i]) {
                out.writeByte(buffer[i]);
                out.writeByte(byteFlags[i]);
                out.writeUTF(playerSnapshots[i]);
            }
        }

        out.writeByte(Game.slotA);
        out.writeByte(Game.slotB);
        out.writeByte(Game.weaponKey);
        out.writeByte(Game.summonKey);
        out.writeByte(Game.specialKey);
        out.writeBoolean(Game.hideHints);
        return stream.toByteArray();
    }

    public static void recordScore(boolean useTableA) {
        long score = Actor.totalScore;
        Actor.totalScore = 0L;
        boolean found = false;
        long[] table = useTableA ? timesA : timesB;

        for (int i = 0; i < 10 && !found; ++i) {
            if (table[i] < score) {
                found = true;

                for (int j = 9; j > i; --j) {
                    table[j] = table[j - 1];
                }

                table[i] = score;
            }
        }

        canvas.currentScreen.clearOnNext = !useTableA;
        canvas.currentScreen.openPage((byte) 18, false);
        setTransition(true, false);
    }

    private static void readScores(byte[] data, boolean flag) throws IOException {
        long[] table = timesB;
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);

        for (int i = 0; i < 10; ++i) {
            table[i] = in.readLong();
        }

    }

    private static byte[] writeScores(boolean flag) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        long[] table = timesB;

        for (int i = 0; i < 10; ++i) {
            out.writeLong(table[i]);
        }

        return buffer.toByteArray();
    }

    public static final void saveAllRecords() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("all", true);
            byte[] data;
            if (store.getNumRecords() != 2) {
                data = writeSettings();
                store.addRecord(data, 0, data.length);
                data = writeScores(false);
                store.addRecord(data, 0, data.length);
            } else {
                data = writeSettings();
                store.setRecord(1, data, 0, data.length);
                data = writeScores(false);
                store.setRecord(2, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e1) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }

        }

    }

    private static DataInputStream openLevelStream() {
        DataInputStream levelStream = null;
        try {
            if (lastCode < 45) {
                // Levels are numbered from 1 in file names, so lastCode 0 opens "level1.dat".
                levelStream = new DataInputStream(openResource("level" + (lastCode + 1) + ".dat"));
            }
            hasExtraData = levelStream.readByte() == 1;
            if (hasExtraData) {
                byte regionA = levelStream.readByte();
                byte regionB = levelStream.readByte();
                Entity.setRegion(regionA);
                Entity.setRegion(regionB);
            } else {
                levelStream.readUTF();
                levelStream.readUTF();
            }
            levelFlags = levelStream.readByte();
            counter = levelStream.readByte();
            levelCount = levelStream.readByte();
        } catch (Exception e) {
            e.printStackTrace();
            Main.requestShutdown();
        }
        return levelStream;
    }

    static short[] readShortArray(DataInputStream stream) throws IOException {
        short[] values = null;
        byte count = stream.readByte();
        if (count > 0) {
            values = new short[count];
            for (int i = 0; i < count; i++) {
                values[i] = stream.readShort();
            }
        }
        return values;
    }

    private static int[] readIntArray(DataInputStream stream) throws IOException {
        int[] values = null;
        byte count = stream.readByte();
        if (count > 0) {
            values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = stream.readInt();
            }
        }
        return values;
    }

    private static long[] readLongArray(DataInputStream stream) throws IOException {
        long[] values = null;
        byte count = stream.readByte();
        if (count > 0) {
            values = new long[count];
            for (int i = 0; i < count; i++) {
                values[i] = stream.readLong();
            }
        }
        return values;
    }

    private static boolean[] readBooleanArray(DataInputStream stream) throws IOException {
        boolean[] values = null;
        short count = stream.readShort();
        if (count > 0) {
            values = new boolean[count];
            for (int i = 0; i < count; i++) {
                values[i] = stream.readBoolean();
            }
        }
        return values;
    }

    private static int[][] readIntMatrix(DataInputStream stream) throws IOException {
        byte rows = stream.readByte();
        int[][] m = new int[rows][];
        for (int i = 0; i < rows; i++) {
            m[i] = readIntArray(stream);
        }
        return m;
    }

    static byte[][] readByteMatrix(DataInputStream stream) throws IOException {
        byte rows = stream.readByte();
        byte[][] m = new byte[rows][];
        for (int i = 0; i < rows; i++) {
            m[i] = Entity.readBytes(stream);
        }
        return m;
    }

    static short[][] readShortMatrix(DataInputStream stream) throws IOException {
        byte rows = stream.readByte();
        short[][] m = new short[rows][];
        for (int i = 0; i < rows; i++) {
            m[i] = readShortArray(stream);
        }
        return m;
    }

    public static ByteArrayInputStream openResource(String path) {
        return new ByteArrayInputStream(readResourceBytes(path));
    }

    public static Image loadImage(String path) {
        byte[] data = readResourceBytes(path);
        return Image.createImage(data, 0, data.length);
    }

    private static byte[] readResourceBytes(String path) {
        try {
            for (int i = 0; i < resourceNames.length; i++) {
                if (path.equals(resourceNames[i])) {
                    resourceStream = new DataInputStream(path.getClass().getResourceAsStream("/" + i));
                    byte[] data = new byte[cellValues[i]];
                    resourceStream.readFully(data);
                    resourceStream.close();
                    resourceStream = null;
                    // packed resources store their first byte shifted by 8
                    data[0] = (byte) (data[0] - 8);
                    return data;
                }
            }
            return null;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static void closeResourcePak() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        byte[] bs = {1, 0, 2};
        (new String[1])[0] = "";
        currentMode = -1;
        digitKeyCodes = new int[] { 8192, 256, 2, 512, 8, 32, 16, 1024, 4, 2048};
        cheatCodes = new String[] { "7266739", "847466", "43276924", "24267"};
        logBuffer = new StringBuffer();
        introLayout = 1;
        currentMenu = 0;
        bodyFont = Font.getFont(64, 0, 8);
        autoPlay = false;
        lastCommand = 0;
        cursor = 0;
        resourceStream = null;
    }
}
