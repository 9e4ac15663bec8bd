import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 implements Runnable {
    private Image[] images = new Image[4];
    public static int saveVersion = 1;
    private String[] hints;
    private static int pendingCount;
    private int visibleRows = 6;
    private static int scrollPosition;
    public int selectedIndex;
    private int confirmState = 0;
    private int subIndex = 0;
    private static boolean cursorVisible;
    private static int cellSize = 75;
    private static boolean confirmPending;
    private static boolean flagC;
    private static int textPadding;
    public static boolean cheatOneEntered = false;
    private static boolean musicEnabled = true;
    public static boolean cheatTwoEntered = false;
    public static boolean cheatThreeEntered = false;
    private static String[] playerNames = new String[] { "player0", "player1", "player2"};
    private static boolean[] flags = new boolean[3];
    private static byte[] buffer = new byte[3];
    private static byte[] byteFlags = new byte[3];
    private static String[] playerSnapshots = new String[] { null, null, null};
    private static String[] lutNames;
    /**
     * Font.getFont takes face, style and size: system face, bold, large.
     */
    public static final Font largeFont = Font.getFont(0, 1, 16);
    /**
     * System face, bold, small.
     */
    public static final Font smallFont = Font.getFont(0, 1, 8);
    /**
     * Proportional face, plain, small.
     */
    public static final Font tinyFont = Font.getFont(64, 0, 8);
    private static byte[] shadeIndices = new byte[] { 2, 2, 1, 0, 1, 2};
    public static byte rowHeight = 18;
    public static byte rowSpacing = 15;
    private String[] statLines = new String[5];
    public static Unit currentGame;
    private static boolean flagE = false;
    public static byte gameMode;
    private static boolean splashShown = true;
    public boolean animating;
    private static long[] timesA = new long[10];
    private static long[] timesB = new long[10];
    private static boolean skipNext;
    public static GameCanvas canvas;
    private static byte pendingMode;
    private static byte levelFlags;
    public static byte screenState;
    private static boolean hasExtraData;
    public static byte lastSlot;
    private static String statusText = "?";
    private static boolean firstLoad = true;
    private static Sprite defaultSprite;
    public static Sprite currentScreen;
    public static boolean flashOn;
    public static long elapsedTime2;
    private static boolean pendingRedraw;
    private static long splashStartTime;
    private static byte currentIndex;
    private static boolean ready;
    private static boolean showRightArrow;
    private static byte[] savedPositions = new byte[74];
    private static int[] savedRows = new int[37];
    private static int itemCount;
    private static int pageIndex;
    private static long lastTick;
    private static long pulseStart;
    private static long frameTimer;
    private static boolean cancelled;
    private static byte unlockedLevel = 1;
    private boolean levelReady;
    public int screenWidth;
    public int screenHeight;
    public byte gameState = -1;
    private Sprite backgroundSprite;
    private Sprite foregroundSprite;
    private Sprite tileSprite;
    private Sprite[] buttonSprites;
    private Sprite[] frameSprites;
    private Sprite[] arrowSprites;
    private int tickCounter = 0;
    private Sprite logoSprite;
    private short[] itemPositions;
    private byte[] itemLife;
    private byte[] itemDecay;
    private byte[] itemStep;
    public int textOffset;
    private boolean resourcesLoaded;
    private boolean inGame;
    private int spawnCount = 5;
    private int spawnRate = 1;
    public byte hudOffset = 20;
    public boolean embedded;
    private byte[] itemTypes;
    private String[] captions;
    private String[][] wrappedLines;
    private Sprite[] cursorSprites;
    public Sprite[] levelSprites;
    private int[] alphas;
    public static byte menuDepth;
    private byte itemIndex;
    private int visibleCount;
    private int scrollLimit;
    private int count;
    private int selectedRow;
    private int firstVisibleLine;
    private int contentY;
    private int indexCopy;
    private int smoothOffset = 50;
    private int selectedTextWidth;
    private boolean hasScrollbar;
    private int itemsPerPage;
    private int pageCount;
    private int currentPage;
    private String pageTitle;
    private boolean hasMenu;
    private int leftX;
    private int scrollOffsetY;
    private boolean clearOnNext;
    private int bounceOffset;
    private boolean isSecondType;
    private long elapsedTime;
    private int fadeSteps;
    private long lastStepTime;
    private boolean fadeDone = true;
    private int fadeOffset;
    private byte fadeDirection = 1;
    private boolean fadeActive = true;
    private long lastFadeTime;
    private Sprite selectedSprite;
    public int canvasWidth = GameCanvas.screenWidth;
    public int canvasHeight = GameCanvas.screenHeight;
    private int subState = 0;
    private byte frameLimit = 45;
    private Item[] leftButtons = null;
    private Item[] altSlotItems = null;
    private byte activeButton = 0;
    private byte[] enabledIndices;
    public static String hintText;
    public static int menuRow;
    public static boolean needsUpdate;
    private int shopTab = 0;
    private int shopSelection = 0;
    public static boolean busy;
    static boolean confirmed2;
    static boolean cancelRequested;
    private boolean hasFirst;
    private boolean hasSecond;
    private boolean autoAdvance;
    private boolean downPressed;
    private boolean hasFifth;
    public static boolean equipWarning;
    private static final int[] digitKeyCodes;
    private static final String[] cheatCodes;
    private static StringBuffer logBuffer;
    public static byte introLayout;
    static byte introPhase;
    private int animFrames = 36;
    private int scrollLower = -36;
    private int scrollPos = 0;
    private int itemHeight = 28;
    private int scrollOffset = 0;
    public boolean busy2;
    private int slideOffset;
    public int boxWidth = 0;
    private int slideIn;
    private int drawOffset;
    private boolean expanding;
    private int holdTicks;
    private Sprite banner = null;
    static Font bodyFont;
    private int idleTicks = 0;
    private byte pendingAction2 = 0;
    private byte divisor = 5;
    byte focusIndex = 1;
    int cursorPos = 0;
    private boolean dialogFlag = false;
    int animWidth = 0;
    int animHeight;
    private boolean itemSelected = false;
    private int confirmStep = 0;
    private int quantity = 1;
    private int quantityColumn = 0;
    private int altValue = 1;
    private int mainValue = 0;
    private int animFrame = 0;
    boolean canAct = true;
    boolean actionDone = false;
    private boolean buyingMode = false;
    private boolean showPrimaryList = true;
    public static boolean autoPlay;
    private byte sideMode = 0;
    private boolean menuLocked = false;
    public static int lastCommand;
    private Unit leftPanel;
    private Unit activePanel;
    private int dialogOffset = 0;
    private byte cursorStep = 1;
    private int choice = 0;
    private byte selectPhase = 0;
    private int pendingSlot = -1;
    private int pendingAction = 0;
    private int dialogType = 8;
    private boolean confirmed = false;
    private boolean dialogOpen = false;
    private int animIndex = 0;
    private int frameStep = 0;
    static byte hoverIndex;
    private byte sortMode = 0;
    private byte sortOrder = 0;
    private byte viewMode = 0;
    private byte queueIndex = 0;
    private int frameIndex;
    public static DataInputStream resourceStream;
    public static String[] resourceNames;
    public static long[] resourceOffsets;
    public static int[] cellValues;
    public static boolean resourcesInit;

    public GameCanvas2(byte state) {
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        if (musicEnabled) {
            unlockedLevel = 12;
        }

        gameState = state;
        switch (state) {
            // Both states reset the fade and start the loader thread at once.
            case -2:
            case -1:
                GameCanvas.fadeStep = 0;
                resourcesLoaded = true;
                new Thread(this).start();
                return;
            case 0:
                resourcesLoaded = true;
                return;
            case 1:
                // Collects twice around a half-second pause before the loader thread starts.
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
                Sprite.loadAll();
                // Subtraction binds before the shift, so this centres the small font in a row. A
                // row height of 18 and a font height of 10 give 4.
                textOffset = rowHeight - smallFont.getHeight() >> 1;
                backgroundSprite = Sprite.spriteTable[23][0];
                foregroundSprite = new Sprite("menu_bg_1.png");
                tileSprite = new Sprite("menu_bg_2.png");
                logoSprite = Sprite.spriteTable[24][0];
                buttonSprites = Sprite.spriteTable[29];
                frameSprites = Sprite.spriteTable[57];
                arrowSprites = Sprite.spriteTable[53];
                textPadding = -buttonSprites[0].width;
                levelSprites = Sprite.spriteTable[22];
                allocateBuffers(3);
                Sprite.resetCursor(0);
                // Starts the fade ten steps short of its maximum.
                GameCanvas.fadeStep = GameCanvas.fadeMax - 10;
            default:
        }
    }

    public final void allocateBuffers(int size) {
        // Two shorts per item, so the entries for item k sit at 2k and 2k+1.
        itemPositions = new short[size << 1];
        itemLife = new byte[size];
        itemDecay = new byte[size];
        itemStep = new byte[size];
    }

    public void markDirty() {
        animating = true;
    }

    /**
     * Restores from record 1. A missing or empty store, or a read error, closes the store and
     * prints the trace, leaving whatever restoreState had not yet reached unchanged.
     */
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
            out.writeBoolean(Game.stage10Done);
            out.writeBoolean(Game.stage28Done);
            out.writeBoolean(Game.stageFlag);
            out.writeBoolean(Game.stage13Done);
            out.writeBoolean(Game.stage19Done);
            out.writeBoolean(Game.stage25Done);
            out.writeBoolean(Game.initBoss);
            out.writeBoolean(Game.stage20Done);
            out.writeBoolean(Game.enableCamera);
            out.writeBoolean(Game.navigatingBack);
            out.writeLong(Actor.bonusAccum);
            out.writeShort(((Actor) Game.activeScreen.playerUnit).health);
            out.writeShort(Game.activeScreen.playerUnit.maxHealth);
            out.writeInt(Actor.scoreBonus);
            out.writeShort(Actor.killCount);
            out.writeByte(Actor.layerCount);
            // Counts travel as one byte and are read back signed. A list longer than 127 entries
            // therefore reads back as a negative count and restores as empty.
            out.writeByte(Unit.effects.size());

            byte num;
            for (int i = 0; i < Unit.effects.size(); ++i) {
                Item item = (Item) Unit.effects.elementAt(i);
                byte type = item.type;
                // Quantity is narrowed to a byte, so values outside -128..127 wrap.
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

            // The whole record is built in memory before the store is touched. An exception
            // anywhere above, including a failed cast of playerUnit to Actor, leaves the stored
            // record unchanged.
            byte[] data = buffer.toByteArray();
            // On an empty store addRecord yields record ID 1, the same ID that setRecord and
            // loadRecord use afterwards.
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

    /**
     * Reads fields in exactly the order saveRecord writes them, so a change to either side must be
     * mirrored in the other. Each field is assigned as soon as it is read, so a truncated record
     * leaves the earlier fields already overwritten when the IOException escapes.
     */
    private static void restoreState(byte[] data) throws IOException {
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);
        // The stored version replaces the in-memory one, so the next saveRecord writes back
        // whatever version was loaded.
        saveVersion = in.readByte();
        Game.stage10Done = in.readBoolean();
        Game.stage28Done = in.readBoolean();
        Game.stageFlag = in.readBoolean();
        Game.stage13Done = in.readBoolean();
        Game.stage19Done = in.readBoolean();
        Game.stage25Done = in.readBoolean();
        Game.initBoss = in.readBoolean();
        Game.stage20Done = in.readBoolean();
        Game.enableCamera = in.readBoolean();
        Game.navigatingBack = in.readBoolean();
        Actor.bonusAccum = in.readLong();
        // The two shorts saved from the player's health and maxHealth land in Unit.savedHeight and
        // Unit.savedWidth, in that order.
        Unit.savedHeight = in.readShort();
        Unit.savedWidth = in.readShort();
        Actor.scoreBonus = in.readInt();
        Actor.killCount = in.readShort();
        Actor.layerCount = in.readByte();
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

        // Slots always come back as a four-entry array, and positions that were not saved stay
        // null. A stored slot index of 4 or more throws. Only the type is stored, so every
        // restored slot item has quantity 1.
        Unit.slots = new Item[4];
        type = in.readByte();

        for (i = 0; i < type; ++i) {
            byte slot = in.readByte();
            Unit.slots[slot] = new Item(in.readByte(), (byte) 1);
        }

        boolean hasBonus = in.readBoolean();
        if (hasBonus) {
            // Only the active flag is stored. The bonus turret is rebuilt with fixed constructor
            // arguments.
            Unit.bonus = new Turret((byte) 3, 1);
            Unit.bonus.active = in.readBoolean();
        }

        Unit.squads.removeAllElements();
        byte bulletCount = in.readByte();

        for (i = 0; i < bulletCount; ++i) {
            // Each squad turret is recreated with its list position as the first argument and the
            // saved level as the second.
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

            // Exactly two records are expected: record 1 holds settings and record 2 holds scores.
            // Any other count is treated as corrupt.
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

            // Any failure while reading discards the whole store and writes fresh records from the
            // current in-memory values. skipNext is true only while the delete runs.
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
        Game.exitPending = in.readBoolean();
        Game.tutorialDone = in.readBoolean();

        // A slot's two bytes and its string are present only when its flag is true, matching
        // writeSettings.
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = in.readBoolean();
            if (flags[i]) {
                buffer[i] = in.readByte();
                byteFlags[i] = in.readByte();
                playerSnapshots[i] = in.readUTF();
            }
        }

        Game.cameraMode = in.readByte();
        Game.gamePhase = in.readByte();
        Game.difficultyLevel = in.readByte();
        Game.playerClass = in.readByte();
        Game.menuPage = in.readByte();
        Game.removeSlot = in.readBoolean();
    }

    private static byte[] writeSettings() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeBoolean(Game.exitPending);
        out.writeBoolean(Game.tutorialDone);

        for (int i = 0; i < flags.length; ++i) {
            out.writeBoolean(flags[i]);
            // playerSnapshots[i] must be non-null whenever flags[i] is set, because writeUTF needs
            // a string.
            if (flags[i]) {
                out.writeByte(buffer[i]);
                out.writeByte(byteFlags[i]);
                out.writeUTF(playerSnapshots[i]);
            }
        }

        out.writeByte(Game.cameraMode);
        out.writeByte(Game.gamePhase);
        out.writeByte(Game.difficultyLevel);
        out.writeByte(Game.playerClass);
        out.writeByte(Game.menuPage);
        out.writeBoolean(Game.removeSlot);
        return stream.toByteArray();
    }

    /**
     * Inserts the score into a descending top-ten table, after taking it and zeroing
     * Actor.totalScore. The score goes in before the first strictly smaller entry, so a tie lands
     * after the equal entry. For example, a table of 90, 70, 50 and a score of 70 gives 90, 70,
     * 70, 50, and the tenth entry falls off. A score no larger than all ten entries changes
     * nothing.
     */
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
        canvas.currentScreen.enterScreen((byte) 18, false);
        setTransition(true, false);
    }

    /**
     * Always fills timesB, and the flag argument is not read. The record is ten longs of eight
     * bytes each, 80 bytes in all, and a shorter record throws.
     */
    private static void readScores(byte[] data, boolean flag) throws IOException {
        long[] table = timesB;
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);

        for (int i = 0; i < 10; ++i) {
            table[i] = in.readLong();
        }

    }

    /**
     * Only timesB is written, so timesA is not kept by this store.
     */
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
            // A store that does not hold exactly two records gets both appended. After the delete
            // in loadAllRecords the store is empty, so they become records 1 and 2.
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

    static {
        byte[] bs = {1, 0, 2};
        (new String[1])[0] = "";
        menuDepth = -1;
        digitKeyCodes = new int[] { GameCanvas.keyStar, GameCanvas.key0, 2, 512, 8, 32, 16, GameCanvas.key7, 4, GameCanvas.key9};
        cheatCodes = new String[] { "7266739", "847466", "43276924", "24267"};
        logBuffer = new StringBuffer();
        introLayout = 1;
        introPhase = 0;
        bodyFont = Font.getFont(64, 0, 8);
        autoPlay = false;
        lastCommand = 0;
        hoverIndex = 0;
        resourceStream = null;
    }
}
