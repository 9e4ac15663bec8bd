import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One image, plus the static store of image groups, level layers, glyph text and music. Frame k
 * of group g is the pak entry "g<g>_<k>.png"; an image that cannot be had draws nothing and is
 * 1x1. Names and sizes are listed in src/main/data/art.txt.
 */
public class Sprite {
    public int width;
    public int height;
    private Image image;
    // Set only on the records made by recordFor.
    public byte[] frameCounts;

    // Frames per group. Groups hold the screens' art and the actor sprite sets below.
    private static final byte[] FRAMES = {
        8, 8, 8, 8, 8, 1, 4, 4, 1, 0, 0, 0, 1, 8, 8, 8, 8, 1, 0, 0, 3, 0, 2, 1, 1, 24, 0, 0, 1, 2,
        8, 8, 8, 8, 8, 8, 8, 8, 8, 1, 8, 8, 8, 2, 2, 1, 1, 4, 6, 5, 2, 1, 11, 4, 1, 2, 2, 8, 10, 4,
        6, 10, 1, 3, 4, 8, 8, 1, 1, 4, 8, 8, 8, 8, 8, 8, 8, 8, 2, 2, 2, 2, 2, 2, 0, 0, 3, 3, 8, 8,
        8, 5, 2, 8, 0, 0, 4, 0, 1, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 1, 1, 8, 8, 0, 2, 1, 1, 1,
        4, 5, 0, 2, 1, 2, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 };
    // Glyphs '0'..'9' and ':' of the five-argument drawText, 5 px apart.
    private static final int DIGITS = 52;
    private static final int[] SKY = { 0x8CC8F0, 0x6080B0, 0x90C0E0, 0x304060, 0xA0D0F0, 0x403030, 0x101010, 0x202840 };

    public static Sprite[][] sprites;

    // Actor sprite sets: the groups an actor's frames come from.
    public static final byte[] bossSprites = {0}, bossExtraSprites = {1}, guardianSprites = {2},
        finalBossSprites = {3}, finalBossExtraSprites = {4}, flyingBossSprites = {13}, flyingBossExtraSprites = {14},
        giantSprites = {15}, giantExtraSprites = {16}, bladeHeroSprites = {30}, bladeArmSprites = {31},
        bladeSprites = {32}, axeHeroSprites = {33}, axeExtraSprites = {34}, axeArmSprites = {35}, axeSprites = {36},
        gunHeroSprites = {37}, gunExtraSprites = {38}, gunArmSprites = {40}, gunSprites = {41}, heavySprites = {42},
        gruntSprites = {70}, crawlerSprites = {71}, brawlerSprites = {72}, knightSprites = {73}, floaterSprites = {74},
        archerSprites = {75}, casterSprites = {76}, healerSprites = {77}, mountSprites = {88}, bonusSprites = {89},
        companionSprites = {90}, petSprites = {93}, meleeUnit = {99}, rangedUnit = {100}, heavyUnit = {101},
        specialUnit = {102}, spriteU = {103}, mapBoardId = {104}, characterId = {105}, bladeIconSprites = {106},
        axeIconSprites = {107}, gunIconSprites = {108}, spriteC = {109}, spriteD = {110}, spriteN = {113}, sfxId = {114},
        introGroup = {78, 79, 80, 81, 82};
    // Groups loaded and dropped as screens open: boss portrait, bonus turret, item-menu keys,
    // main-menu captions and buttons, and the hotkey screen's groups.
    public static final int bossPortraitId = 142, bonusTurretId = 112, softKeyLabelsId = 83, modeSelectId = 57, mapScreenId = 29,
        characterFrameId = 118, characterIconId = 120, characterTextId = 121, characterPartsId = 124, characterEffectId = 125;

    // Level art for Game.stageType: tiles, parallax layers and ground props ("far2.png", ...).
    public static Sprite[] tileSprites, backSprites;
    public static Sprite farLayer, cloudLayer, hillLayer, treeLayer, bushLayer, grassLayer, fogLayer, groundDeco, pillar, prop, arrowSprite;
    // Props stand every 320, 800 and 480 px of the level (x is the negated world x).
    public static int[] decoX = spread(320), pillarX = spread(800), propX = spread(480);
    public static int decoCount = 40, pillarCount = 40, propCount = 40, bgColor, mode;

    public static boolean loaded, reloadRequired;
    public static String infoText;
    // The music player; null while no track is loaded.
    public static Player musicPlayer;
    private static int volume = 50;
    private static int screenWidth;
    private static Hashtable records = new Hashtable();

    public Sprite(String name) {
        this(image(name));
    }

    private Sprite(Image image) {
        this.image = image;
        width = image == null ? 1 : image.getWidth();
        height = image == null ? 1 : image.getHeight();
    }

    private static Image image(String name) {
        try {
            return GameCanvas2.loadImage(name);
        } catch (Throwable t) {
            // not in the pak, or the pak index is not read yet
            return null;
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (image != null) {
            // 20 = TOP | LEFT
            g.drawImage(image, x, y, 20);
        }
    }

    public void draw(Graphics g, int x, int y, boolean mirror) {
        if (image != null) {
            // 2 = TRANS_MIRROR, 20 = TOP | LEFT
            g.drawRegion(image, 0, 0, width, height, mirror ? 2 : 0, x, y, 20);
        }
    }

    public void drawCentered(Graphics g, int y) {
        draw(g, screenWidth - width >> 1, y);
    }

    /**
     * From the GameCanvas constructor the table is still null: it is made, empty. From the Game
     * constructor the table stays and the art of Game.stageType is loaded.
     */
    public static void init() {
        if (sprites == null) {
            prepare();
            return;
        }
        int stage = Game.stageType;
        bgColor = SKY[stage];
        tileSprites = tiles(image("tiles" + stage + ".png"));
        Image back = image("back" + stage + ".png");
        backSprites = back == null ? null : tiles(back);
        farLayer = layer("far" + stage);
        cloudLayer = layer("cloud" + stage);
        hillLayer = layer("hill" + stage);
        treeLayer = layer("tree" + stage);
        bushLayer = layer("bush" + stage);
        grassLayer = layer("grass" + stage);
        fogLayer = layer("fog" + stage);
        groundDeco = layer("deco" + stage);
        pillar = layer("pillar" + stage);
        prop = layer("prop" + stage);
        arrowSprite = sprites[53][0];
    }

    private static Sprite layer(String name) {
        Sprite layer = new Sprite(name + ".png");
        return layer.image == null ? null : layer;
    }

    // 16x16 tiles cut from a 256x256 sheet, tile i at column i % 16 and row i / 16.
    private static Sprite[] tiles(Image sheet) {
        Sprite[] tiles = new Sprite[256];
        for (int i = 0; i < 256; i++) {
            tiles[i] = new Sprite(sheet == null ? null : Image.createImage(sheet, (i & 15) << 4, (i >> 4) << 4, 16, 16, 0));
        }
        return tiles;
    }

    private static int[] spread(int pitch) {
        int[] x = new int[40];
        for (int i = 0; i < 40; i++) {
            x[i] = -pitch * (i + 1);
        }
        return x;
    }

    public static void setup(int width) {
        screenWidth = width;
    }

    public static void prepare() {
        sprites = new Sprite[FRAMES.length][];
    }

    public static void finishLoading() {
        loadAll();
        loaded = true;
    }

    public static void loadAll() {
        for (int group = 0; group < FRAMES.length; group++) {
            load(group);
        }
    }

    public static void load(int group) {
        if (sprites[group] == null) {
            Sprite[] frames = new Sprite[FRAMES[group]];
            for (int k = 0; k < frames.length; k++) {
                frames[k] = new Sprite("g" + group + "_" + k + ".png");
            }
            sprites[group] = frames;
        }
    }

    public static void load(byte[] set) {
        for (int i = 0; i < set.length; i++) {
            load(set[i]);
        }
    }

    public static void release(int group) {
        sprites[group] = null;
    }

    public static void releaseAll() {
        sprites = null;
    }

    /** A set's record: frameCounts[j] is the frame count of group set[j]. */
    public static Sprite recordFor(byte[] set) {
        Sprite record = (Sprite) records.get(set);
        if (record == null) {
            record = new Sprite((Image) null);
            record.frameCounts = new byte[set.length];
            for (int i = 0; i < set.length; i++) {
                record.frameCounts[i] = FRAMES[set[i]];
            }
            records.put(set, record);
        }
        return record;
    }

    public static void prepareInfo() {
        infoText = Entity.getText(255);
    }

    /** Digits and ':' 5 px apart, right-aligned in a field of n characters when n is wider. */
    public static void drawText(Graphics g, String s, int x, int y, int n) {
        drawText(g, sprites[DIGITS], s, n > s.length() ? x + 5 * (n - s.length()) : x, y, 5);
    }

    public static void drawText(Graphics g, Sprite[] font, String s, int x, int y, int advance) {
        for (int i = 0; i < s.length(); i++) {
            font[s.charAt(i) - '0'].draw(g, x + i * advance, y);
        }
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int v) {
        volume = v;
        try {
            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(v);
        } catch (Throwable t) {
            // no track, or no volume control
        }
    }

    /** Loops "music<track>.mid" from the pak in place of the current track; silent without sound. */
    public static void playMusic(int track) {
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
            }
            musicPlayer = null;
            musicPlayer = Manager.createPlayer(GameCanvas2.openResource("music" + track + ".mid"), "audio/midi");
            musicPlayer.setLoopCount(-1);
            musicPlayer.realize();
            setVolume(volume);
            musicPlayer.start();
        } catch (Throwable t) {
            // no sound on this phone, or no such track
        }
    }

    public static void onShow() {
        try {
            if (musicPlayer != null) {
                musicPlayer.start();
            }
        } catch (Throwable t) {
        }
    }

    public static void onHide() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Throwable t) {
        }
    }
}
