import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class Actor {
    // ==== static side ====
    /**
     * The running level; set by cInitialize, cleared when the level is torn down.
     */
    public static Game world;
    /**
     * Player progress. A new game only calls resetStats, so these start as a fresh run.
     */
    public static byte level = 1;
    public static byte weaponId = 8;
    public static long experience;
    public static int scoreBonus;
    public static int extraPoints;
    public static short killCount;
    public static Actor activeMount;
    public static Entity checkpoint;
    public static Entity startCheckpoint;
    /**
     * Run statistics shown by the level summary and the score table.
     */
    public static long totalScore;
    public static long levelScore;
    public static long bonusTime;
    public static int earned;
    public static int spent;
    public static int bossKills;
    public static int enemyKills;
    private static int levelMoney;
    public static int effectFrame = -1;
    /**
     * World extent and camera bounds, fixed point with 1024 units per pixel and y upward.
     */
    public static byte[] groundRow;
    public static int worldWidth;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    /**
     * Air steering step and cap, per 50 ms tick.
     */
    public static final int airAccel = 2048;
    public static int[] groundOffsets = new int[8];
    // Tables from lut_s60.dat, filled by GameCanvas2.run.
    public static byte[] mapData;
    public static byte[] frameIndexTable;
    public static byte[] iconIndices;
    public static int[] sineTable;
    public static short[] tileIds;
    public static int[] tileX;
    public static int[] tileOffsets;
    public static short[] tileWidths;
    public static byte[] tileFlags;
    /**
     * Per attack kind k: frame rows 3k+1 and 3k+2, jitter 2k and 2k+1, duration 5k, flags 3k and 3k+1.
     */
    public static byte[][] attackFrameTable;
    public static byte[] jitterTable;
    public static long[] attackDurations;
    public static boolean[] attackFlags;
    public static byte[] frameDataQ;
    public static byte[] frameDataP;
    public static byte[] frameDataN;
    public static byte[] frameDataO;
    public static byte[] levelData;
    public static int[][] slopeTableA;
    public static int[][] slopeTableB;
    public static int[][] slopeTableC;
    public static int[][] slopeTableD;
    public static int[] scoreTable;
    public static byte[] animDataI;
    public static byte[] leftFrames;
    public static byte[] rightFrames;
    public static int[] spawnSlots;
    public static byte[] spriteBank;
    public static byte[] soundBank;
    public static byte[][][] animTable;
    // Tables from Enemies.dat, indexed by enemy kind (kind code - 5) and variant.
    public static byte[] typeFlags;
    public static byte[][][] unitStats;
    public static short[][][] unitRanges;
    public static byte[][][] ruleConditions;
    public static short[][][] ruleEffects;
    public static byte[] threatLevels;
    public static byte[] walkFrames;
    public static byte[] frameHeights;
    public static byte[] spiralFrames;
    public static byte[] projectileKinds;
    public static short[] patrolDelays;
    public static short[] phaseMinDelays;
    public static short[] phaseMaxDelays;
    public static short[] subModeDelays;
    public static short[] speedTable;
    private static final Random rnd = new Random();
    // Particle colours by kind: 0 debris, 1 weather, 2 dust.
    private static final int[] effectColors = {0x808080, 0xFFFFFF, 0xA9834F};

    /**
     * Reads Enemies.dat (source: src/main/data/enemies.txt). typeFlags comes last, so a failed read
     * leaves it null and the file is read again by the next level.
     */
    public static void cLoadVisualData(DataInputStream in) throws IOException {
        int n = in.readByte();
        unitStats = new byte[n][][];
        unitRanges = new short[n][][];
        for (int k = 0; k < n; k++) {
            unitStats[k] = GameCanvas2.readByteMatrix(in);
            unitRanges[k] = GameCanvas2.readShortMatrix(in);
        }
        ruleConditions = new byte[n = in.readByte()][][];
        ruleEffects = new short[n][][];
        for (int i = 0; i < n; i++) {
            ruleConditions[i] = GameCanvas2.readByteMatrix(in);
            ruleEffects[i] = GameCanvas2.readShortMatrix(in);
        }
        threatLevels = Entity.readBytes(in);
        walkFrames = Entity.readBytes(in);
        frameHeights = Entity.readBytes(in);
        spiralFrames = Entity.readBytes(in);
        projectileKinds = Entity.readBytes(in);
        patrolDelays = GameCanvas2.readShortArray(in);
        phaseMinDelays = GameCanvas2.readShortArray(in);
        phaseMaxDelays = GameCanvas2.readShortArray(in);
        subModeDelays = GameCanvas2.readShortArray(in);
        speedTable = GameCanvas2.readShortArray(in);
        typeFlags = Entity.readBytes(in);
    }

    public static void cInitialize(Game g) {
        world = g;
        setup(g);
    }

    /**
     * Sets the level's statics up: world width, bounds over the whole world (without a right
     * bound the view never scrolls) and the money count for the summary. The floor's row, in
     * pixels counted down from the map's top as the level file lists rows, places the chained
     * boss (Unit type 15); the companions' targets (Unit.think) are the enemies.
     */
    public static void setup(Game g) {
        worldWidth = g.worldWidth << 10;
        g.resetBounds();
        levelMoney = scoreBonus;
        g.floorRow = g.worldHeight - (groundRow[0] + 1 << 4);
        g.targets = g.coinList;
    }

    /**
     * Spawns one side unit on each lane, at a random member of it, as subtype n.
     */
    public static void cSpawnPlayers(Game g, int n) {
        Entity left = g.getMember(true);
        Entity right = g.getMember(false);
        new Unit(left.worldX >> 10, left.worldY >> 10, (byte) n, true);
        new Unit(right.worldX >> 10, right.worldY >> 10, (byte) n, false);
    }

    /**
     * Clears the run statistics. Player progress, possibly just loaded from a save, is kept.
     */
    public static void resetStats() {
        earned = spent = bossKills = enemyKills = 0;
        totalScore = levelScore = 0L;
        Game.playTime = 0L;
    }

    /**
     * Folds the level into the run statistics: its kills and the money it gained or cost.
     */
    public static void storeProgress(Game g) {
        enemyKills += g.enemyDeaths;
        g.enemyDeaths = 0;
        int gain = scoreBonus - levelMoney;
        if (gain > 0) {
            earned += gain;
        } else {
            spent -= gain;
        }
        levelMoney = scoreBonus;
    }

    /**
     * Uniform in [0, n).
     */
    public static int random(int n) {
        return rnd.nextInt(n);
    }

    /**
     * Uniform in (-n, n).
     */
    public static int randomSigned(int n) {
        return rnd.nextInt() % n;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * Length of (dx, dy); the double to int cast saturates at Integer.MAX_VALUE.
     */
    public static int hypot(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static int distance(Actor a, Actor b) {
        return hypot(b.posX - a.posX, b.posY - a.posY);
    }

    /**
     * 2^28 / length, so (d * invLength) >> 18 is d / length scaled to 1024. 0 for a zero length.
     */
    public static int invLength(int dx, int dy) {
        int len = hypot(dx, dy);
        return len == 0 ? 0 : (int) ((1L << 28) / len);
    }

    /**
     * Sine of any angle in degrees, scaled to 1024, from the 0..90 degree table.
     */
    public static int sin(int deg) {
        if ((deg %= 360) < 0) {
            deg += 360;
        }
        if (deg > 180) {
            return -sin(deg - 180);
        }
        return sineTable[deg > 90 ? 180 - deg : deg];
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }

    /**
     * Makes a plain effect actor (fields as agreed with the instance side) and puts it in list.
     * Positions and speeds are fixed point; life is in ticks.
     */
    private static Actor spawn(Entity list, int type, int x, int y, int size, int vx, int vy, int life, int color) {
        Actor a = new Actor();
        a.type = (byte) type;
        a.posX = x;
        a.posY = y;
        a.width = a.height = size << 10;
        a.velX = vx;
        a.velY = vy;
        a.flying = true;
        a.health = a.maxHealth = life;
        a.color = color;
        (a.drawNode = list).insert(a, null);
        return a;
    }

    /**
     * A shot from (x, y) in pixels, flying 8 pixels a tick to the left for dir 1, else to the
     * right. Kind 24 rises from below instead; kind 7 from a unit (the floater's, over its
     * target) and the bosses' shots from above the player (19, 22, 25) drop straight down.
     */
    public static void spawnProjectile(Actor owner, Game g, byte kind, int x, int y, int dir) {
        spawnProjectileAt(owner, g, kind, x, y, kind == 24 || owner != null && falls(kind) ? 0 : dir == 1 ? -8 : 8, kind == 24 ? 8 : 0, dir);
    }

    private static boolean falls(byte kind) {
        return kind == 7 || kind == 19 || kind == 22 || kind == 25;
    }

    /**
     * A shot from (x, y) with speed (vx, vy), all in pixels, facing left for dir 1. It carries the
     * owner's team and attack; without an owner it is the enemies' and hits for 50. Kinds 7, 19, 22
     * and 25 fall.
     */
    public static void spawnProjectileAt(Actor owner, Game g, byte kind, int x, int y, int vx, int vy, int dir) {
        Actor a = spawn(g.bulletList, 2, x - 4 << 10, y - 4 << 10, 8, vx << 10, vy << 10, 60, 0xFF4000);
        a.subtype = kind;
        a.direction = (byte) (1 - dir);
        a.flying = !falls(kind);
        a.team = 1;
        a.attack = a.attackMax = 50;
        if (owner != null) {
            a.team = owner.team;
            a.attack = owner.attack;
            a.attackMax = owner.attackMax;
        }
        if (a.team == 0) {
            a.color = 0xFFFF00;
        }
    }

    /**
     * A particle at (x, y) moving (vx, vy), all fixed point, placed up to spreadX, spreadY pixels
     * off at random. It lives alpha / 16 ticks; gravity makes it fall and land.
     */
    public static Actor spawnParticle(Game g, byte kind, int x, int y, int vx, int vy, int spreadX, int spreadY, int alpha, boolean gravity) {
        Actor a = spawn(g.effectList, 3, x + (spreadX == 0 ? 0 : randomSigned(spreadX) << 10), y + (spreadY == 0 ? 0 : randomSigned(spreadY) << 10), 3, vx, vy, alpha >> 4, effectColors[kind]);
        a.subtype = kind;
        a.flying = !gravity;
        return a;
    }

    /**
     * A w x h pixel glow centred on x with its bottom at y (fixed point), fading from the first
     * colour to the second over ticks.
     */
    public static void spawnGlow(Game g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, int ticks) {
        Actor a = spawn(g.effectList, 4, x - (w << 9), y, 0, 0, 0, ticks, r1 << 16 | g1 << 8 | b1);
        a.width = w << 10;
        a.height = h << 10;
        a.color2 = r2 << 16 | g2 << 8 | b2;
    }

    /**
     * One weather particle somewhere in the view, drifting down; it never expires and wraps
     * inside the view.
     */
    public static void spawnWeather(Game g, int kind) {
        Actor a = spawnParticle(g, (byte) kind, g.viewLeft + random(g.viewRight - g.viewLeft), g.focusY + (g.screenHeight2 << 9) - random(g.screenHeight2 << 10), randomSigned(512), -1024 - random(1024), 0, 0, 0, false);
        a.type = 7;
        a.health = -1;
    }

    /**
     * Text at (x, y), fixed point, rising half a pixel a tick for 3 seconds. Colour -1 is white.
     */
    public static void spawnLabel(int x, int y, String text, int color) {
        spawn(world.effectList, 6, x, y, 0, 0, 512, 60, color & 0xFFFFFF).name = text;
    }

    /**
     * Frame `frame` of a sprite set's group, left edge x and feet y on the screen: the hero's icon
     * on the status screen, which never mirrors or flips it.
     */
    public static void drawActorSprite(byte[] set, Graphics g, int x, int y, int frame, boolean mirror, boolean flip) {
        Sprite.load(set);
        Sprite image = Sprite.sprites[set[0]][frame];
        image.draw(g, x, y - image.height);
    }

    /**
     * Attack kind 3 has no picture of its own; no enemy data uses it.
     */
    public static void drawSpecial() {
    }
    // ==== end static side ====

    // Instance side. Positions and sizes are fixed point (1024 to a pixel) with y upward: posX is
    // the body's left edge, posY its feet, halfWidth the x offset of its centre. Speeds are per
    // 50 ms tick and times are ms of the actor's clock now.
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int halfWidth;
    public int velX;
    public int velY;
    public int moveSpeed;
    /**
     * How far a melee attack reaches past the body, set to the body width by setupBody.
     */
    public int reach;
    /**
     * 0 faces left, 1 right. Actor art faces left; facing right draws it mirrored.
     */
    public byte direction;
    public boolean facingRight;
    public boolean onGround;
    public boolean running;
    public boolean idle;
    public boolean flying;
    public boolean hovering;
    public boolean solid;
    public boolean isStatic;
    public boolean collidable = true;
    /**
     * The platform under the actor (Game.unitGrid; index 0 is the ground), kept by updateRoom.
     */
    public Entity room;
    /**
     * Animation: loadAnimations picks a group of Actor.animTable, playAnim one of its
     * animations (layout: playAnim, and the animTable source in src/main/data/lut.txt).
     */
    public boolean hasSprite;
    public byte[] spriteSet;
    public int animGroup;
    public byte idleAnim;
    public byte walkAnim;
    public byte turnAnim;
    public byte stopAnim;
    public byte dashStartAnim;
    public byte dashAnim;
    public byte dashEndAnim;
    public byte crouchAnim;
    public byte crouchAttackAnim;
    public byte jumpAnim;
    public byte fallAnim;
    public byte landAnim;
    public byte attackAnim;
    public byte firstAttackAnim;
    public byte lastAttackAnim;
    public byte airAttackAnim;
    public byte airAttack2Anim;
    public byte skillAnim;
    public byte specialAnim;
    public byte tauntAnim;
    public byte hitAnim;
    public byte deathAnim;
    public boolean animDone;
    public boolean animLoops;
    /**
     * The frame shown: image, index into spriteSet, layers shown over it (1 arm, 2 arm and
     * weapon), time in 10 ms, x and y offset in pixels.
     */
    public byte[] frameInfo = new byte[6];
    public Actor armLayer;
    public Actor weaponLayer;
    public byte[][] sequences;
    public byte[] frameSequence;
    public int sequenceIndex;
    public long frameDelay;
    public long stepTime;
    public byte pose;
    public int drawOffsetY;
    public int spriteIndex;
    public boolean blinkOn;
    public long blinkTime;
    /**
     * Health -1 takes no damage, -2 is gone. stepIndex is the defense.
     */
    public int health;
    public int maxHealth;
    public int mana;
    public int maxMana;
    public int attack;
    public int attackMax;
    public int stepIndex;
    /**
     * An enemy's experience reward; the player's experience needed for the next level.
     */
    public int expNeeded;
    public int attackInterval = 1;
    public int ammo;
    public int fireInterval;
    public boolean hurt;
    public boolean stunned;
    public boolean dying;
    public boolean alive;
    public boolean autoFire;
    public long hurtTime;
    public long hurtDuration = 500L;
    /**
     * The hit box, kept by moveBy: the body, stretched by reach on the facing side while attacking.
     */
    public int boxLeft;
    public int boxRight;
    public int boxTop;
    public int boxBottom;
    /**
     * 0 the player's side (Game.wallList), 1 the enemies' (Game.coinList).
     */
    public byte team;
    public long now;
    public boolean scripted;
    public byte scriptSlot = -1;
    public boolean waitingScene;
    public byte sceneSlot = -1;
    public boolean sceneDone;
    public boolean canJump;
    public boolean jumpReleased;
    public boolean comboQueued;
    public byte spawnSide;
    public byte subtype;
    public boolean controllable;
    public long actionTime;
    public boolean refreshed;
    public byte gameMode;
    public Object remoteState;
    public boolean alerted;
    public String name;
    public Entity ownerList;
    public Entity ownerNode;
    public Entity drawNode;
    /**
     * What a plain actor is: 2 shot, 3 particle, 4 glow, 6 label, 7 weather, 8 drop, 11 level
     * actor; for a unit, setupBody's kind (1 player side, 5 enemy, 12 boss).
     */
    public byte type;
    /**
     * Plain actors: colour, and the colour a glow fades to. Their health counts ticks left.
     */
    public int color;
    public int color2;
    private static final int gravity = 1536;
    // Free bodies (setupBody's last argument) take no gravity.
    private boolean floating;
    private int lift;
    private int lastDy;
    private byte jumps;
    private Actor carrier;
    private byte[] anims;
    private int animId = -1;
    private int animAt = -1;
    private int frame;
    private long frameStart;
    // Counts started animations (without a sprite set, striking ticks); a target keeps the
    // attacker and count that last hit it.
    private int serial;
    private Actor hitBy;
    private int hitSerial;
    private byte dropParam;

    /**
     * Has no side effects: menu previews and layers are made with no world.
     */
    public Actor() {
    }

    /**
     * A drop at (x, y) in pixels, thrown up by vy pixels a tick: kind 1 is param * 10 gold, any
     * other kind one item of type param. It waits on the ground for the player.
     */
    public Actor(int x, int y, int vx, int vy, byte kind, byte param) {
        setupBody((byte) 8, x, y, 16, 16, false);
        velX = vx << 10;
        velY = vy << 10;
        subtype = kind;
        dropParam = param;
        (drawNode = world.pickupList).insert(this, null);
    }

    /**
     * A level object's actor at its place: animation group group of the frames in Sprite group
     * set. It has health, so it can serve as a mount.
     */
    public Actor(Entity entity, byte group, short set) {
        setupBody((byte) 11, entity.worldX >> 10, entity.worldY >> 10, 32, 50, false);
        health = maxHealth = level * 300 + 1000;
        hasSprite = true;
        spriteSet = new byte[] {(byte) set};
        loadAnimations(group);
        playAnim(idleAnim, 0, true, true);
        (drawNode = world.trapList).insert(this, null);
    }

    /**
     * Position and size in pixels. kind becomes type; free makes a body that takes no gravity
     * (the bosses). A boss or a player-side unit (kind 1) that has no attack yet strikes with
     * the level's enemy attack, 11 + 12d .. 15 + 16d as Unit gives its enemies; the hero's own
     * (Unit.resetForm) and the bosses' own replace it.
     */
    public void setupBody(byte kind, int x, int y, int w, int h, boolean free) {
        type = kind;
        posX = x << 10;
        posY = y << 10;
        width = reach = w << 10;
        height = h << 10;
        halfWidth = width >> 1;
        floating = free;
        if (attack == 0 && (free || kind == 1)) {
            attack = 11 + GameCanvas2.levelCount * 12;
            attackMax = 15 + (GameCanvas2.levelCount << 4);
        }
    }

    /**
     * One tick of motion, with the tick's work every actor shares (Unit replaces update): hurt
     * time, the end of a death, the room, the hit box, and joining Game.projectileList while attacking:
     * in an attack animation, or without a sprite set in a striking pose (2 and up, see poseGroup),
     * each tick a new blow. Free, flying and hovering bodies just move; a carried one rides on its
     * carrier; the others fall (see fall).
     */
    public void moveBy(int dx, int dy) {
        if (hurt && now - hurtTime > hurtDuration) {
            hurt = stunned = false;
        }
        if (hasSprite && hitAnim >= 0 && animId == hitAnim && animDone && !hurt && health > 0) {
            playAnim(idleAnim, direction, true, true);
        }
        if (dying && (!hasSprite || animDone || animId != deathAnim)) {
            remove();
            return;
        }
        if (carrier != null) {
            posX = carrier.posX + carrier.halfWidth - halfWidth;
            posY = carrier.posY + carrier.height;
        } else if (floating || flying || hovering) {
            posX += dx;
            posY += dy;
        } else {
            fall(dx, dy);
        }
        updateRoom();
        running = onGround && dx != 0;
        idle = onGround && dx == 0 && (!hasSprite || animId == idleAnim);
        boxLeft = posX;
        boxRight = posX + width;
        boxTop = posY;
        boxBottom = posY + height;
        if (attack > 0 && (hasSprite ? animId >= 0 && (animId == attackAnim || animId >= firstAttackAnim && animId <= lastAttackAnim || animId == crouchAttackAnim || animId == airAttackAnim || animId == airAttack2Anim || animId == skillAnim) : poseGroup() >= 0 && pose >= 2)) {
            if (!hasSprite) {
                serial++;
            }
            if (direction == 0) {
                boxLeft -= reach;
            } else {
                boxRight += reach;
            }
            world.projectileList.insert(this, null);
        }
    }

    /**
     * Gravity and the map. dy > 0 after a tick without starts a jump at that speed (a second one
     * in the air, then none until landing); dy < 0 pushes down and through platforms. The actor
     * stands on the ground under its centre, or on a platform it falls onto, climbs rises up to
     * half its width, stops at higher ground and stays within the bounds. It faces the way it moves.
     */
    private void fall(int dx, int dy) {
        if (dx != 0) {
            direction = (byte) (dx < 0 ? 0 : 1);
        }
        if (dy > 0 && lastDy <= 0 && jumps < 2) {
            lift = dy;
            jumps++;
        } else if (dy < 0 && lift > dy) {
            lift = dy;
        }
        lastDy = dy;
        int x = posX + dx;
        if (x < boundLeft) {
            x = boundLeft;
        }
        if (x > boundRight - width) {
            x = boundRight - width;
        }
        int edge = dx > 0 ? x + width - 1 : x;
        if (dx != 0 && ground(edge) - posY > halfWidth) {
            x = dx > 0 ? (edge >> 14 << 14) - width : (edge >> 14) + 1 << 14;
        }
        posX = x;
        x += halfWidth;
        int y = posY + lift;
        int top = ground(x);
        if (dy >= 0) {
            for (int surface = posY >> 14 << 14; surface > y && surface > top; surface -= 16384) {
                if (world.platformAt(x, surface - 1).number != 0) {
                    top = surface;
                    break;
                }
            }
        }
        // Walking down a slope or a step keeps the feet on the ground.
        if (y <= top || onGround && lift <= 0 && y - top <= 8192) {
            posY = top;
            lift = jumps = 0;
            onGround = true;
            return;
        }
        posY = y;
        onGround = false;
        if ((lift -= gravity) < -15360) {
            lift = -15360;
        }
    }

    // The surface of the ground mass at x (0 over a column with no ground): the top of its ground
    // row, or the height of a slope tile there (Game.tileTypes: 1-3 rise to the right, 4-6 to the
    // left; 1 and 4 over the whole tile, 2 and 5 over its lower half, 3 and 6 over its upper half).
    private static int ground(int x) {
        int row = groundRow[x >> 14];
        short tile = world.tileIndex[x >> 14][row];
        if (tile < 0) {
            return 0;
        }
        int slope = world.tileTypes[tile];
        if (slope == 0) {
            return row + 1 << 14;
        }
        int step = slope > 3 ? 16383 - (x & 16383) : x & 16383;
        return (row << 14) + (slope % 3 == 1 ? step : (step >> 1) + (slope % 3 == 0 ? 8192 : 0));
    }

    /**
     * The platform under the body's centre; kept while the actor is in the air.
     */
    public void updateRoom() {
        if (onGround || room == null) {
            room = world.platformAt(posX + halfWidth, posY - 1);
        }
    }

    /**
     * Carries this actor on top of carrier; null lets it go.
     */
    public void attachTo(Actor carrier) {
        this.carrier = carrier;
    }

    public void release() {
        carrier = null;
    }

    /**
     * Takes the actor out of its lists, as gone (health -2).
     */
    public void remove() {
        health = -2;
        unlink(ownerList);
        unlink(drawNode);
    }

    private void unlink(Entity list) {
        if (list != null) {
            for (Entity node = list.next; node != null; node = node.next) {
                if (node.value == this) {
                    list.remove(node);
                    return;
                }
            }
        }
    }

    /**
     * Takes the animation ids of group from Actor.animTable; nothing plays until playAnim.
     */
    public void loadAnimations(int group) {
        byte[] ids = anims = animTable[animGroup = group][0];
        idleAnim = ids[0];
        walkAnim = ids[1];
        turnAnim = ids[2];
        stopAnim = ids[3];
        dashStartAnim = ids[4];
        dashAnim = ids[5];
        dashEndAnim = ids[6];
        crouchAnim = ids[7];
        crouchAttackAnim = ids[8];
        jumpAnim = ids[9];
        fallAnim = ids[10];
        landAnim = ids[11];
        attackAnim = ids[12];
        firstAttackAnim = ids[13];
        lastAttackAnim = ids[14];
        airAttackAnim = ids[15];
        airAttack2Anim = ids[16];
        skillAnim = ids[17];
        specialAnim = ids[18];
        tauntAnim = ids[19];
        hitAnim = ids[20];
        deathAnim = ids[21];
        animId = animAt = -1;
    }

    /**
     * Turns the actor to dir and plays anim, from its first frame unless restart is false and it
     * is already playing. An animation with no frames is done at once and leaves the last frame.
     */
    public void playAnim(int anim, int dir, boolean restart, boolean loop) {
        direction = (byte) dir;
        if (restart || anim != animId) {
            animId = anim;
            animLoops = loop;
            animDone = false;
            frame = 0;
            frameStart = -1L;
            serial++;
            int at = 22;
            for (int a = anim; a > 0 && anims != null && at < anims.length; a--) {
                at += 6 * anims[at] + 1;
            }
            animAt = anim < 0 || anims == null || at >= anims.length || anims[at] == 0 ? -1 : at;
            if (animAt < 0) {
                animDone = true;
            } else {
                System.arraycopy(anims, animAt + 1, frameInfo, 0, 6);
            }
        }
    }

    public int currentAnim() {
        return animId;
    }

    // Runs the animation clock up to t. Drawing calls it, so units that are drawn but never
    // updated (menus, the hero's layers) animate too. A boss (a free body, which never lands)
    // holds a finished one-shot animation for a frame, so that its tick sees the end (and fires
    // once), then is back at idle, as landing puts the others.
    private void animate(long t) {
        if (floating && animDone && !animLoops && animId != deathAnim && health > 0) {
            playAnim(idleAnim, direction, true, true);
        }
        if (animAt < 0) {
            return;
        }
        if (frameStart < 0L) {
            frameStart = t;
        }
        int time;
        while (t - frameStart >= (time = (anims[animAt + 6 * frame + 4] & 255) * 10)) {
            frameStart += time;
            if (++frame == anims[animAt]) {
                animDone = true;
                if (!animLoops) {
                    frame--;
                    break;
                }
                frame = 0;
            }
        }
        System.arraycopy(anims, animAt + 6 * frame + 1, frameInfo, 0, 6);
    }

    /**
     * Loads sequence id (left and right rows) and shows its first frame.
     */
    public void setSequence(byte id) {
        sequences = new byte[][] {sequence(leftFrames, id), sequence(rightFrames, id)};
        frameSequence = sequences[direction == 0 ? 0 : 1];
        sequenceIndex = 0;
    }

    // Row id of a table of rows, each written as its length and then its frame ids.
    private static byte[] sequence(byte[] table, int id) {
        int at = 0;
        while (id-- > 0) {
            at += table[at] + 1;
        }
        byte[] row = new byte[table[at]];
        System.arraycopy(table, at + 1, row, 0, row.length);
        return row;
    }

    /**
     * A tick of a plain actor, on its own clock from 0. Drops and level actors fall and land; a
     * drop the player touches gives its gold or item. The others move (with gravity unless
     * flying), shots join Game.projectileList, weather stays in the view, and health counts the
     * ticks left (-1 never ends).
     */
    public void update() {
        now += 50L;
        Unit player = world.playerUnit;
        if (type == 8 || type == 11) {
            if (player != null && player.mount == this && player.hasRider) {
                return;
            }
            moveBy(velX, velY);
            velY = 0;
            if (onGround) {
                velX = 0;
            }
            if (type == 11 && animDone) {
                playAnim(idleAnim, direction, false, true);
            }
            if (type == 8 && player != null && player.health > 0 && player.collides(this)) {
                if (subtype == 1) {
                    scoreBonus += dropParam * 10;
                } else {
                    Unit.addEffect(dropParam, (byte) 1);
                }
                remove();
            }
            return;
        }
        moveBy(velX, velY);
        if (type == 2) {
            world.projectileList.insert(this, null);
        }
        if (type == 7) {
            int h = world.screenHeight2 << 10;
            int w = world.viewRight - world.viewLeft;
            if (posY < world.focusY - (h >> 1)) {
                posY += h;
            }
            if (posX < world.viewLeft) {
                posX += w;
            } else if (posX > world.viewRight) {
                posX -= w;
            }
        }
        if (health > 0 && --health == 0) {
            remove();
        }
    }

    /**
     * Runs on this tick's attackers once every list has moved: each living actor of the other
     * team that collides with this one and is not still hurt is hit, once per attack; a shot is
     * used up by its hit. An attacker that died this tick or is gone hits nothing.
     */
    public void finishUpdate() {
        if (health == 0 || health == -2) {
            return;
        }
        for (Entity node = (team == 0 ? world.coinList : world.wallList).next; node != null; node = node.next) {
            if (strike((Actor) node.value, (Actor) node.value)) {
                return;
            }
        }
        // The chained boss's claws (Game.turretList) keep health -1: a blow on one reaches the
        // boss they hang from.
        if (team == 0 && world.mainHero != null && !strike(world.enemyUnitA, world.mainHero)) {
            strike(world.enemyUnitB, world.mainHero);
        }
    }

    // Hits body when target's box meets this attacker's; true when a shot is used up by it.
    private boolean strike(Actor target, Actor body) {
        if (body.health > 0 && !body.hurt && target.collidable && (body.hitBy != this || body.hitSerial != serial) && target.collides(this)) {
            hit(body);
            if (type == 2) {
                remove();
                return true;
            }
        }
        return false;
    }

    // Damage is attack..attackMax less the target's defense, at least 1; a rider's mount takes it.
    private void hit(Actor target) {
        target.hitBy = this;
        target.hitSerial = serial;
        int damage = attack + (attackMax > attack ? random(attackMax - attack) : 0) - target.stepIndex;
        if (damage < 1) {
            damage = 1;
        }
        Actor body = target instanceof Unit && ((Unit) target).hasRider ? ((Unit) target).mount : target;
        if ((body.health -= damage) < 0) {
            body.health = 0;
        }
        target.hurt = target.stunned = true;
        target.hurtTime = target.now;
        if (target == world.bossUnit) {
            world.bossHp = target.health;
        }
        if (target.health == 0) {
            target.die();
        } else if (target.hasSprite && target.hitAnim >= 0) {
            target.playAnim(target.hitAnim, target.direction, true, false);
        }
    }

    // Player-side units go into Unit's death phases. The rest play their death animation and are
    // removed when it ends (moveBy), releasing their spawn trigger; enemies give experience, as
    // much gold and a soul point, and count as kills.
    private void die() {
        if (this instanceof Unit) {
            Unit unit = (Unit) this;
            if (unit.unitClass == 0 || unit.unitClass == 3) {
                unit.phase = 1;
                world.onActorKilled(this);
                return;
            }
            if (unit.frontNode != null && --unit.frontNode.count == 0) {
                world.removeSlot(unit.frontNode.triggerId);
            }
        }
        dying = true;
        if (team == 1) {
            experience += expNeeded << GameCanvas2.shopUpgrades;
            scoreBonus += expNeeded;
            killCount++;
            for (Unit player = world.playerUnit; player != null && experience >= player.expNeeded; player.gainLevels(1)) {
                experience -= player.expNeeded;
            }
        }
        if (team == 1 && type == 12) {
            bossKills++;
        } else {
            world.onActorKilled(this);
        }
        if (hasSprite) {
            playAnim(deathAnim, direction, true, false);
        }
    }

    /**
     * Overlap of the hit boxes.
     */
    public boolean collides(Actor other) {
        return other.boxLeft < boxRight && other.boxRight > boxLeft && other.boxTop < boxBottom && other.boxBottom > boxTop;
    }

    /**
     * Draws the actor with the screen offsets of Game's tiles: the animated body and the hero's
     * arm and weapon layers, or the pose of a unit without a sprite set (feet centred on the
     * body), then the paint hook at the body's screen left edge and feet.
     */
    public void draw(Graphics g, int xOff, int yOff) {
        int x = (posX >> 10) + xOff;
        int y = world.screenHeight2 + yOff - GameCanvas.hudSlide - (posY >> 10);
        int group = poseGroup();
        if (hasSprite && !blinkOn) {
            int center = x + (halfWidth >> 10);
            drawFrame(g, center, y, now, direction);
            if (armLayer != null && frameInfo[2] > 0) {
                armLayer.drawFrame(g, center, y, now, direction);
            }
            if (weaponLayer != null && frameInfo[2] > 1) {
                weaponLayer.drawFrame(g, center, y, now, direction);
            }
        } else if (group >= 0) {
            Sprite.load(group);
            Sprite image = Sprite.sprites[group][pose];
            image.draw(g, x + (halfWidth >> 10) - (image.width >> 1), y - image.height);
        }
        paint(g, x, y);
    }

    /**
     * A unit without a sprite set shows its pose (Unit: 0 rest, 1 rise or recover, 2 strike, 3
     * hurt or dive) as a frame of a group: 6 for a turret (Unit type 5), only while it stands up
     * (poses 2 and 3), 7 for a claw of the chained boss (type 16). -1 when nothing is shown.
     */
    private int poseGroup() {
        if (hasSprite || !(this instanceof Unit)) {
            return -1;
        }
        byte unitType = ((Unit) this).type;
        return unitType == 16 ? 7 : unitType == 5 && pose >= 2 ? 6 : -1;
    }

    /**
     * Draws the current frame with its feet centred on (x, y), for a menu, on the wall clock.
     */
    public void drawSprite(Graphics g, int x, int y, boolean b1, boolean b2, boolean b3) {
        drawFrame(g, x, y, System.currentTimeMillis(), direction);
    }

    private void drawFrame(Graphics g, int x, int y, long t, int dir) {
        animate(t);
        Sprite image = Sprite.sprites[spriteSet[frameInfo[1]]][frameInfo[0]];
        x += dir == 0 ? frameInfo[4] : -frameInfo[4];
        image.draw(g, x - (image.width >> 1), y - frameInfo[5] - drawOffsetY - image.height, dir == 1);
    }

    /**
     * The hook Unit overrides; here the plain actors without a sprite set: shots and particles
     * as boxes, a glow as an ellipse fading from color to color2, a label, a weather dot, a drop
     * as its gold or item icon.
     */
    public void paint(Graphics g, int x, int y) {
        if (hasSprite) {
            return;
        }
        int w = width >> 10;
        int h = height >> 10;
        int c = color;
        if (type == 4) {
            int mix = (maxHealth - health << 8) / maxHealth;
            c = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int from = color >> shift & 255;
                c |= from + (((color2 >> shift & 255) - from) * mix >> 8) << shift;
            }
        }
        g.setColor(c);
        switch (type) {
            case 2:
            case 3:
                g.fillRect(x, y - h, w, h);
                break;
            case 4:
                g.fillArc(x, y - h, w, h, 0, 360);
                break;
            case 6:
                g.drawString(name, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 7:
                g.fillRect(x, y - 2, 2, 2);
                break;
            case 8:
                Sprite icon = subtype == 1 ? Sprite.sprites[60][5] : Sprite.sprites[25][dropParam];
                icon.draw(g, x + (w - icon.width >> 1), y - icon.height);
                break;
            default:
                break;
        }
    }
}
