import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run performs the loading work for the current gameState; paint draws that state.
 */
public class GameCanvas2 implements Runnable {
    private Image[] images = new Image[4];
    private String hints[];
    private static boolean confirmPending;
    private static String[] playerNames = {"player0", "player1", "player2"};
    private static String[] lutNames;
    /**
     * MIDP constants: face 0 is SYSTEM, style 1 is BOLD, face 64 is PROPORTIONAL, style 0 is
     * PLAIN.
     */
    public static final Font largeFont = Font.getFont(0, 1, Font.SIZE_LARGE);
    public static final Font smallFont = Font.getFont(0, 1, Font.SIZE_SMALL);
    public static final Font tinyFont = Font.getFont(64, 0, Font.SIZE_SMALL);
    public static byte stepCount = (byte) 15;
    public static Unit currentGame;
    public static byte gameMode;
    public boolean animating;
    private static long[] timesA;
    private static long[] timesB;
    public static GameCanvas canvas;
    private static byte counter;
    private static byte levelFlags;
    public static byte levelCount;
    private static boolean hasExtraData;
    public static byte currentLevel;
    private static String statusText;
    private static boolean firstLoad;
    private static Sprite currentScreen2;
    public static Sprite currentScreen;
    public static boolean flashOn;
    private static boolean pauseFrame;
    private static long splashStartTime;
    private static boolean ready;
    private static boolean showRightArrow;
    private static int[] savedRows;
    private static long lastTick;
    private static byte unlockedLevel;
    private boolean levelReady;
    public int screenWidth;
    public int screenHeight;
    public byte gameState = -1;
    private Sprite backgroundSprite;
    private Sprite foregroundSprite;
    private Sprite tileSprite;
    private Sprite[] buttonSprites;
    private Sprite[] frameSprites;
    private Sprite logoSprite;
    private short[] itemPositions;
    private boolean resourcesLoaded;
    private boolean inGame;
    public byte hudOffset = (byte) 20;
    private String[] captions;
    private String[][] wrappedLines;
    private Sprite[] cursorSprites;
    public Sprite[] levelSprites;
    private int[] alphas;
    public static byte currentMode;
    private int firstVisibleLine;
    private int scrollOffsetY;
    private boolean clearOnNext;
    private int bounceOffset;
    private int fadeSteps;
    private boolean fadeDone = true;
    private Sprite selectedSprite;
    private Item[] leftButtons = null;
    public static String hintText;
    public static int menuRow;
    static boolean cancelRequested;
    private static final int[] valueTable;
    private static final String[] textTable;
    private static StringBuffer textBuffer;
    static byte currentMenu;
    private Unit gameUnit;
    public static DataInputStream resourceStream;
    public static String[] resourceNames;
    public static long[] resourceOffsets;
    public static int[] resourceSizes;
    public static boolean resourcesInit;

    public void paint(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        switch (this.gameState) {
            case (byte) -3:
                // Top of the bottom bar, which is one small-font line plus 2 pixels tall.
                int bm = this.screenHeight - smallFont.getHeight() - 2;
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // While animating, only the blinking pause text is drawn.
                if (animating) {
                    if (flashOn) {
                        g.setColor(16777215);
                        g.drawString("游戏暂停", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                    }
                    return;
                }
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
                // The hint is drawn twice: a black copy one pixel left and one down, then a white
                // copy on top as a shadow. Anchor 17 is HCENTER|TOP.
                if (flashOn) {
                    String hintStr = Entity.replaceToken(Entity.stringOf(165), "%B", Entity.stringOf(176));
                    g.setColor(0);
                    g.drawString(hintStr, (this.screenWidth >> 1) - 1, (bm + 4) - 1, 17);
                    g.setColor(16777215);
                    g.drawString(hintStr, this.screenWidth >> 1, (bm + 3) - 1, 17);
                }
                return;
            case (byte) -2:
            // These states fall through to the black fill and loading indicator after the switch.
            case 0:
            case 1:
                break;
            case (byte) -1:
                if (inGame) {
                    if (pauseFrame) {
                        Sprite frame;
                        g.setColor(0);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        (frame = Sprite.frames[24][0]).paint(g, (this.screenWidth - frame.width) >> 1, (this.screenHeight - frame.height) >> 1);
                        if (flashOn) {
                            g.setColor(16777215);
                            g.drawString("游戏暂停", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                        }
                        break;
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    currentScreen2.paint(g, (this.screenWidth - currentScreen2.width) >> 1, (this.screenHeight - currentScreen2.height) >> 1);
                }
                break;
            case (byte) 2:
                if (!levelReady) {
                    GameCanvas.drawLoading(g);
                    return;
                } else if (currentMode == (byte) 18) {
                    // clearOnNext picks both the floor frame and which of the two time tables is
                    // listed.
                    Sprite floorSprite = Sprite.frames[clearOnNext ? 98 : 5][0];
                    // The floor is tiled from bounceOffset to the right edge. A positive offset
                    // leaves a strip on the left unpainted.
                    int x = this.bounceOffset;
                    int y = this.screenHeight - floorSprite.height;
                    while (x < this.screenWidth) {
                        floorSprite.paint(g, x, y);
                        x += floorSprite.width;
                    }
                    int top = this.scrollOffsetY;
                    // For example, a 320-pixel screen with hudOffset 20 gives rows 28 pixels high.
                    int rowHeight = (this.screenHeight - (this.hudOffset << 1)) / 10;
                    // The 121-pixel row box is centred. For example, a 240-pixel width gives col
                    // 61.
                    int col = (((this.screenWidth - 70) - 40) >> 1) - 4;
                    boolean alt = false;
                    long[] tt = clearOnNext ? timesB : timesA;
                    for (int i = 0; i < 10; i++) {
                        String si;
                        // Ranks are padded to two digits: 1 becomes "01", 10 stays "10".
                        if ((si = "" + (i + 1)).length() < 2) {
                            si = "0" + si;
                        }
                        g.setColor(0);
                        g.drawRect(col - 2, top - 2, 70 + 40 + 11, 10);
                        g.setColor(alt ? -15590330 : 7552900);
                        alt = !alt;
                        g.fillRect(col - 1, top - 1, 70 + 40 + 10, 9);
                        Sprite.drawText(g, ":" + si + ":", col, top, 0);
                        Sprite.drawText(g, "" + tt[i], col + 70 + 5, top, 0 | 8);
                        top += rowHeight;
                    }
                } else {
                    if (currentMode == (byte) 0) {
                        drawIntro(g);
                    }
                    // The playfield is clipped 16 pixels inside each edge. The clip is then reset
                    // so drawScreen can use the whole screen.
                    g.setClip(16, 16, this.screenWidth - 32, this.screenHeight - 32);
                    drawPlayfield(g);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
                drawScreen(g);
                return;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(16777215);
                String[] lines = TextResource.wrapText(SmsItem.extraNote, GameCanvas.screenWidth, tinyFont, '\n');
                for (int i2 = 0; i2 < lines.length; i2++) {
                    // Lines start 20 pixels above centre, one tiny-font height apart. The font
                    // built here has the same parameters as tinyFont.
                    g.drawString(lines[i2], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 20 + (i2 * Font.getFont(64, 0, Font.SIZE_SMALL).getHeight()), 17);
                }
                // Anchor 36 is LEFT|BOTTOM and anchor 40 is RIGHT|BOTTOM, for the two softkey
                // labels.
                g.drawString("访问", 3, GameCanvas.screenHeight - 3, 36);
                // The right label depends on whether currentMenu is 1.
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

    public void run() {
        // The paused state only re-enables pausing.
        if (this.gameState == (byte) -3) {
            GameCanvas.pauseAllowed = true;
            return;
        }
        if (this.gameState != (byte) 0 && this.gameState != (byte) -1 && this.gameState != (byte) -2) {
            // This test runs before openLevelStream, so counter still holds the previous level's
            // value here. The unlock is only raised, never lowered, and is saved at once.
            if (currentLevel + 1 >= unlockedLevel && counter != (byte) 1) {
                unlockedLevel = (byte) (currentLevel + 1);
                saveRecords();
            }
            DataInputStream stream = openLevelStream();
            // Every screen-owned sprite is dropped and the collector is run twice around a short
            // sleep, so the memory is free before the Game constructor allocates the next level.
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
            Game game;
            (game = new Game(stream, counter, levelFlags, false, (byte) 0)).animating = this.animating;
            canvas.currentScreen = game;
            GameCanvas.fadeStep = GameCanvas.fadeMax - 10;
            return;
        }
        if (Sprite.frames == null) {
            try {
                if (!resourcesInit) {
                    // The flag is set before reading, so a failing index read is not retried; its
                    // exception is swallowed.
                    resourcesInit = true;
                    try {
                        closeResourcePak();
                        // Pak index: base offset, entry count, then name, offset and size of each entry
                        short ofs = (resourceStream = new DataInputStream(getClass().getResourceAsStream("/resource0.pak")))
                                .readShort();
                        short cnt;
                        resourceNames = new String[cnt = resourceStream.readShort()];
                        resourceOffsets = new long[cnt];
                        resourceSizes = new int[cnt];
                        for (int i = 0; i < cnt; i++) {
                            resourceNames[i] = resourceStream.readUTF();
                            // Stored offsets are relative to the base offset read first.
                            resourceOffsets[i] = resourceStream.readLong() + ofs;
                            resourceSizes[i] = resourceStream.readInt();
                        }
                        closeResourcePak();
                    } catch (Exception e) {
                    }
                }
                closeResourcePak();
                // The table file is read strictly in file order. The reads whose result is dropped
                // still have to run, because they step past fields, and removing or reordering any
                // read shifts every later field.
                DataInputStream loadedDataStream = new DataInputStream(openResource("lut_s60.dat"));
                lutNames = new String[loadedDataStream.readByte()];
                for (int i2 = 0; i2 < lutNames.length; i2++) {
                    lutNames[i2] = loadedDataStream.readUTF();
                }
                Actor.mapData = Entity.readBytes(loadedDataStream);
                Actor.frameIndexTable = Entity.readBytes(loadedDataStream);
                Actor.iconIndices = Entity.readBytes(loadedDataStream);
                Actor.sineTable = readIntArray(loadedDataStream);
                readShortMatrix(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Actor.tileIds = readShortArray(loadedDataStream);
                Actor.tileX = readIntArray(loadedDataStream);
                Actor.tileOffsets = readIntArray(loadedDataStream);
                Actor.tileWidths = readShortArray(loadedDataStream);
                Actor.tileFlags = Entity.readBytes(loadedDataStream);
                Entity.readBytes(loadedDataStream);
                Actor.spriteCells = readByteMatrix(loadedDataStream);
                Actor.scriptData = Entity.readBytes(loadedDataStream);
                Actor.timers = readLongArray(loadedDataStream);
                Actor.triggered = readBooleanArray(loadedDataStream);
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
                // Each group takes every third boolean array, starting at A, B or C respectively,
                // so the order of the reads above decides which array lands in which slot.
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
                // 34 animations with 12 slots each.
                byte[][][] animData = new byte[34][12][];
                for (int i3 = 0; i3 < 34; i3++) {
                    // Bit 12 of the mask copies the base array into slots 6 to 9, and slots 0 to 3
                    // always get it. Any of bits 0 to 11 then replaces its slot with an array of
                    // its own, so the defaults must be set before this loop. For example, mask
                    // 0x1005 shares the base across slots 0-3 and 6-9, then reads separate arrays
                    // for slots 0 and 2. Slots 4, 5, 10 and 11 stay null unless their own bit is
                    // set.
                    short mask = loadedDataStream.readShort();
                    byte[] data = Entity.readBytes(loadedDataStream);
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
                    // The loop stops at 11, so bit 12 never triggers an extra read.
                    for (int j = 0; j < 12; j++) {
                        if ((mask & (1 << j)) != 0) {
                            animData[i3][j] = Entity.readBytes(loadedDataStream);
                        }
                    }
                }
                Actor.animTable = animData;
                loadedDataStream.close();
                Sprite.setLayout(this.screenWidth);
                if (firstLoad) {
                    firstLoad = false;
                    // The splash images are created only on the first load and kept afterwards.
                    if (currentScreen2 == null) {
                        currentScreen2 = new Sprite("a.png");
                        currentScreen = new Sprite("a2.png");
                    }
                }
                Sprite.prepare();
                Sprite.finishLoading();
                closeResourcePak();
            } catch (Exception e2) {
                e2.printStackTrace();
                Main.quitApp();
            }
        }
        // Until resourcesLoaded is set, run swaps in a new screen and stops here. Group 24
        // supplies Sprite.frames[24][0], which paint uses for the pause frame.
        if (!resourcesLoaded) {
            canvas.currentScreen = new GameCanvas2((byte) 2);
            return;
        }
        Sprite.loadGroup(24);
        inGame = true;
    }

    private static DataInputStream openLevelStream() {
        DataInputStream levelStream = null;
        try {
            if (currentLevel < 45) {
                // Levels are numbered from 1 in file names, so currentLevel 0 opens "level1.dat".
                levelStream = new DataInputStream(openResource("level" + (currentLevel + 1) + ".dat"));
            }
            // Level header: a flag byte; if it is 1, two region bytes follow, otherwise two UTF
            // strings are skipped. Then come levelFlags, counter and levelCount. The stream is
            // returned positioned just after this header, for the Game constructor.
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
            Main.quitApp();
        }
        return levelStream;
    }

    private static short[] readShortArray(DataInputStream stream) throws IOException {
        short[] values = null;
        // The count is a signed byte, so a count of 0 or a byte above 127 returns null rather than
        // an empty array, and no elements are consumed. Callers get null for empty fields.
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
        // This count is a short, so up to 32767 entries are allowed. A count of zero or less again
        // gives null.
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
        // A negative row count throws NegativeArraySizeException. A row whose own count is zero or
        // less is stored as null.
        byte rows = stream.readByte();
        int[][] m = new int[rows][];
        for (int i = 0; i < rows; i++) {
            m[i] = readIntArray(stream);
        }
        return m;
    }

    private static byte[][] readByteMatrix(DataInputStream stream) throws IOException {
        byte rows = stream.readByte();
        byte[][] m = new byte[rows][];
        for (int i = 0; i < rows; i++) {
            m[i] = Entity.readBytes(stream);
        }
        return m;
    }

    private static short[][] readShortMatrix(DataInputStream stream) throws IOException {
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
            // Looks up the path in the pak index. A name that is not listed returns null.
            for (int i = 0; i < resourceNames.length; i++) {
                if (path.equals(resourceNames[i])) {
                    resourceStream = new DataInputStream(path.getClass().getResourceAsStream("/" + i));
                    byte[] data = new byte[resourceSizes[i]];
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
            // rethrow's return type only lets this be written as a throw statement. Any throwable,
            // checked or not, leaves unchanged, and callers need not declare it.
            throw rethrow(th);
        }
    }

    /**
     * Safe to call repeatedly. If close throws, the field keeps its stream.
     */
    public static void closeResourcePak() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
    }

    private static String getDateString() {
        Calendar cal = Calendar.getInstance();
        // Calendar field 2 is MONTH, which counts from 0, hence the +1. Field 5 is DAY_OF_MONTH.
        byte month = (byte) (cal.get(2) + 1);
        byte day = (byte) cal.get(5);
        String str = cal.getTime().toString();
        // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 18 are
        // the time. For example, "Mon Jan 05 13:04:09 ..." gives "13:04:09".
        String tst = str.substring(11, 19);
        return month + "月" + day + "日" + tst;
    }

    /**
     * Sets the static menuRow as a side effect. A code with no case leaves menuRow unchanged and
     * returns its previous value.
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
                // 11 maps to 4 and 12 to 5. 13 also maps to 5 below, and 19 and 41 both map to 11,
                // so several codes share a row.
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
                // For example, 21 maps to 12 and 27 maps to 18, the same row as 35.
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

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
