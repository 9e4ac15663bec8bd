/*
 * Runs one level as a screen. The constructor reads the map, objects, drop tables, spawn templates
 * and triggers from a stream, derives platforms and ground rows from the tiles, and queues spawn
 * triggers by their left edge. tick() advances one fixed 50 ms step: it handles a pending exit and
 * next-level routing, pause and menus, state timers, queued trigger activations, position
 * triggers, tutorial steps, messages, choices and the dialog slide, then updates the entity lists
 * and the camera. paint() draws backdrops, tiles, entities, HUD, dialog, tutorial and state
 * overlays, and itself moves the intro reveal, fades and tutorial key timelines forward. Positions
 * are fixed point with 1024 units per pixel and 16-pixel tiles, so 16384 units span one tile
 * column.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reuses GameCanvas2's menu pages (openPage, handleKeys, drawScreen), popups and dialog boxes. It
 * declares its own gameState byte, which hides the inherited one, so super.gameState (the intro
 * gate) and this.gameState (level flow) are separate values.
 */
public final class Game extends GameCanvas2 {
   /**
    * Set when state 5 ends a level below code 8. The exiting branch of tick() reads it to choose
    * between routing to another level and returning to the menu screen, then clears it.
    */
   public static boolean levelFinished;
   /**
    * Set by playBossMusic. While it is set, paint() hands off to the superclass and the next
    * tick() swaps the current screen and clears the flag.
    */
   private static boolean exiting;
   /**
    * Read only when an exit happens without levelFinished: true stores progress, records the score
    * and opens menu page 0 on the new screen.
    */
   private static boolean reloadOnExit;
   public static boolean resetFacing;
   public static boolean autoPlay2;
   /**
    * Set when a trigger or a choice has already written the target into GameCanvas2.lastCode. The
    * exit then skips the forward or backward routing switch.
    */
   private static boolean jumpLevel = false;
   /**
    * Index into objects that is activated when the player confirms the last option of a choice.
    */
   public int triggerIndex = 0;
   public static boolean bonusUnlocked;
   /**
    * Picks the routing direction on exit. True runs the forward switch. False steps backwards, but
    * only when enteredFromRight is set; otherwise lastCode stays unchanged.
    */
   public boolean forward = true;
   /**
    * Story flags from here on are written by enterLevel and by the intro check in the constructor.
    * They are read by the exit routing and cleared together in resetProgress.
    */
   public static boolean level10Cleared;
   public static boolean level28IntroShown;
   public static boolean level13Cleared;
   public static boolean level19Cleared;
   public static boolean level25Cleared;
   public static boolean level33Cleared;
   public static boolean level35Cleared;
   public static boolean level20Cleared;
   public static boolean level21IntroShown;
   /**
    * Lines of the intro text, wrapped to the screen width minus 20 px. paint() reveals them one at
    * a time.
    */
   private String[] introLines;
   /**
    * Index of the line being revealed. Lines before it are drawn in full.
    */
   private int introLine;
   /**
    * Width of the clip rectangle that uncovers the current intro line. It grows by 3 px per
    * painted frame.
    */
   private int introWidth;
   /**
    * Height of the intro clip. It starts at one font height and grows by one line pitch (font
    * height + 2) for each finished line, so earlier lines stay visible.
    */
   private int introHeight;
   private int introX;
   private int introY;
   public static boolean level6Cleared;
   /**
    * paint() draws nothing of the world until updateCamera has followed an actor or panCamera has
    * started. This avoids a frame drawn at scroll 0,0.
    */
   private boolean cameraReady = false;
   /**
    * The side the level was entered from. It decides which start marker creates the player, forces
    * the backward routing path, and gates the intro texts of codes 21 and 28.
    */
   public static boolean enteredFromRight;
   /**
    * While set, each tick checks whether the player's animation has finished and, if so, completes
    * the level through enterLevel. playerUnit must exist.
    */
   public boolean finishOnLand;
   public Unit bossUnit;
   /**
    * Shaking lasts 500 ms of clockMs after shakeStart. Each tick negates both offsets, so drawn
    * layers jitter between +3 and -3 px vertically.
    */
   public boolean shaking;
   public int shakeY = 3;
   /**
    * Only ever negated, so it stays 0 and the shake has no horizontal part.
    */
   private int shakeX = 0;
   /**
    * Static, though tick and paint reach it through this. With messageWaiting set, arrow keys move
    * choiceIndex and the confirm key acts on it.
    */
   public static boolean choiceActive;
   public String choiceText;
   /**
    * Clamped to 0..choiceLast. choiceLast runs the trigger at triggerIndex, and choiceLast - 1
    * jumps to another level for some codes.
    */
   public int choiceIndex = 0;
   public int choiceLast = 1;
   public long shakeStart;
   /**
    * Mode 1 puts placed entities into the left and right lanes instead of creating a player, and
    * it is passed to recordScore on exit.
    */
   public static byte gameMode2;
   /**
    * Selects the per-stage tile tables, the backdrop layout formulas, the music track and whether
    * a collision layout is loaded (not for 4, 6 and 7).
    */
   public static byte stageType;
   /**
    * Grows by 50 ms only while the level is in play (state 1, not done, not waiting to start).
    * Notices expire 3000 ms after noticeTime on this clock.
    */
   public static long playTime;
   public static byte[] stageBytes0;
   public static byte[] stageBytes1;
   public static byte[] stageBytes2;
   public static byte[] stageBytes3;
   public static byte[] stageBytes4;
   public static byte[] stageBytes5;
   public static byte[] stageBytes6;
   public static byte[] stageBytes7;
   public static boolean[] stageFlags0;
   public static boolean[] stageFlags1;
   public static boolean[] stageFlags2;
   public static boolean[] stageFlags3;
   public static boolean[] stageFlags4;
   public static boolean[] stageFlags5;
   public static boolean[] stageFlags6;
   public static boolean[] stageFlags7;
   public static boolean[] stageFlags8;
   public static boolean[] stageFlags9;
   public static boolean[] stageFlags10;
   public static boolean[] stageFlags11;
   public static boolean[] stageFlags12;
   public static boolean[] stageFlags13;
   public static boolean[] stageFlags14;
   public static boolean[] stageFlags15;
   public static boolean[] stageFlags16;
   public static boolean[] stageFlags17;
   public static boolean[] stageFlags18;
   public static boolean[] stageFlags19;
   public static boolean[] stageFlags20;
   public static boolean[] stageFlags21;
   public static boolean[] stageFlags22;
   public static boolean[] stageFlags23;
   /**
    * This array, groupsB and groupsC are indexed by stageType. cLoadLevelData takes tileTypes,
    * solidTiles and tileMarks from them, so they must be filled before a Game is built.
    */
   public static byte[][] animFrames2 = new byte[8][];
   public static boolean[][] groupsA = new boolean[8][];
   public static boolean[][] groupsB = new boolean[8][];
   public static boolean[][] groupsC = new boolean[8][];
   public static boolean[] framesA, framesB, framesC, framesD, framesE, framesF, framesG, framesH, framesI, framesJ, framesK, framesL, framesM, framesN, framesO, framesP, framesQ, framesR, framesS, framesT, framesU, framesV, framesW, framesX;
   public static byte[] sfxData, musicData, levelData, spriteData, paletteData, tileData, mapData, soundData;
   /**
    * The screen being played. It is set at the end of the constructor and cleared by
    * playBossMusic. Other code and this class itself (toggleMenu, HUD) read the player through it.
    */
   public static Game activeScreen;
   public boolean bossRetreating;
   public boolean levelDone;
   /**
    * While true in state 1, tick waits for every type-10 effect to finish and then freezes the
    * player for the opening dialog.
    */
   public boolean waitingStart = true;
   public boolean arrowBlink;
   private boolean confirmSent;
   private boolean confirmWait;
   public boolean flashWhite;
   private boolean menuOpen;
   public boolean dialogDismissed;
   public boolean dialogActive;
   public static boolean tutorialActive;
   public static byte tutorialId;
   public static byte tutorialStep;
   public int tutorialTrigger = -1;
   public boolean messageActive;
   public boolean messageWaiting;
   public boolean messageReady;
   public boolean messageDone;
   public String messageText;
   public int messageTrigger = -1;
   public int menuTrigger = -1;
   /**
    * Drives GameCanvas.hudSlide: 1 px per tick toward 25 when true, toward 0 when false. paint()
    * draws the HUD only while hudSlide is above 0.
    */
   public static boolean hudVisible = false;
   /**
    * Sprite frame index of the item shown in the first quick slot, or -1 for none. paint() resets
    * it to -1 when ammo1 is 0 or Unit.pendingEffects is null.
    */
   public static byte keyFire1 = -1;
   public static byte keyFire2 = -1;
   /**
    * Counts drawn next to the quick-slot icons.
    */
   public static int ammo1 = 0;
   public static int ammo2 = 0;
   /**
    * Indexes into key-label sprite set 91. weaponKey, summonKey and specialKey also choose the
    * hint key text and, for weaponKey, which key bit the tutorial waits for.
    */
   public static byte slotA = 0;
   public static byte slotB = 1;
   public static byte weaponKey = 2;
   public static byte summonKey = 3;
   public static byte specialKey = 4;
   /**
    * True while the dialog panel is moving. paint() then draws the panel and portrait without
    * text. tick clears it once the panel reaches full height.
    */
   private boolean dialogSliding = true;
   /**
    * Set by panCamera. updateCamera moves toward the target until it arrives and then clears it.
    */
   private boolean cameraPanning;
   /**
    * Stops updateCamera from following the player. Arrival unlocks it only when a follow actor was
    * given, so a pan to a bare entity leaves the camera fixed there.
    */
   private boolean cameraLocked;
   private boolean cameraSmooth;
   public boolean chainBreaking;
   public boolean chainFollow;
   public boolean aiEnabled = true;
   /**
    * Lets the first full tick start the stage music and, for stage 6, spawn the weather actors
    * once.
    */
   private boolean firstTick = true;
   /**
    * The camera's bottom clamp applies only after setBottom or lockChain sets this. Nothing here
    * clears it.
    */
   private boolean clampBottom;
   /**
    * Level flow. 0 means a menu page is open, 1 playing, 2 starting, 3 failed, 4 just completed, 5
    * result page, 6 closing text. It starts at 2, so a level begins with the start fade or title
    * bubble.
    */
   public byte gameState = 2;
   /**
    * Index of a notice, or -1 for none. tick clears it 3000 ms of playTime after noticeTime.
    */
   public byte notice = -1;
   private byte speaker;
   private byte dialogIcon = -1;
   public byte dialogTrigger;
   public byte confirmChoice = -1;
   /**
    * Set to 4 by the falling-projectile drop.
    */
   public byte quakeState;
   /**
    * gameState saved when a menu opens, restored when it closes.
    */
   private byte savedState;
   public byte phase;
   public byte savedAttack;
   /**
    * Trigger slot released when a camera pan arrives. -1 or below means none. Arrival leaves it at
    * 0.
    */
   private byte panTrigger = -1;
   private byte linkCount;
   /**
    * fadeA and fadeB are clamped to 255 each tick.
    */
   public short fadeA;
   public short fadeB;
   public short orbitAngle;
   public int screenWidth2;
   public int screenHeight2;
   private int halfWidth;
   private int halfHeight;
   private int layerScroll;
   public int mapCols;
   public int mapRows;
   public int worldWidth;
   public int worldHeight;
   public int anchorX;
   public int anchorY;
   public int savedAttackParam;
   public int deathTime;
   public int viewLeft;
   public int viewRight;
   private int scrollX;
   private int scrollY;
   private int cameraX;
   private int cameraY;
   private int focusX;
   public int focusY;
   /**
    * Pan step per updateCamera call in fixed units. 1024 is 1 px, and panCamera stores speed <<
    * 10.
    */
   private int panSpeed = 1024;
   public int allyDeaths;
   public int enemyDeaths;
   public int firstClawAimX;
   public int firstClawAimY;
   public int secondClawAimX;
   public int arrowTimer;
   public int secondClawAimY;
   public int firstClawVelX;
   /**
    * 50 during play and in the failed state, 0 otherwise. Item respawn timers count down by it, so
    * they pause in other states.
    */
   private int timeStep;
   /**
    * Side of the current dialog portrait. It sets the portrait's slide direction and its resting x
    * (0 on the left, screen width minus portrait width on the right).
    */
   private boolean speakerLeft = false;
   /**
    * Visible height of the dialog panel in pixels. It rises to 38 and falls to 0. The backdrops,
    * tiles and entities are all lifted by it, so the world scrolls up with the panel.
    */
   private int dialogHeight;
   private int portraitX;
   /**
    * Pages in the current dialog segment. pageCount, linesPerPage and page come from
    * nextDialogPage, and paint shows lines linesPerPage*page up to the next page start.
    */
   private int pageCount;
   private int linesPerPage;
   private int page;
   /**
    * When bossHp is above 0, paint draws a bar filled to bossHp/bossMaxHp and the icon sprite set
    * 142 + bossIcon. enterLevel sets bossHp to 0, which hides the bar.
    */
   public int bossMaxHp;
   public int bossHp;
   public int bossIcon;
   /**
    * Last chain link already broken, stepped from -1 toward 9 by updateChain. drawChain skips
    * links up to it.
    */
   private int chainLink = -1;
   public int firstClawVelY;
   public int secondClawVelX;
   public int secondClawVelY;
   public int floorRow;
   public long frameTime;
   public long firstClawStrikeTime;
   public long secondClawStrikeTime;
   public long eventTimerA;
   public long eventTimerB;
   private long blinkTime;
   /**
    * Countdown in ms. It drops by 50 per playing tick and stops at 0. -1 means disabled.
    */
   private long countdown = -1L;
   /**
    * playTime at which the notice appeared.
    */
   public long noticeTime;
   private long chainTime;
   /**
    * Level clock. It grows by 50 each tick once the menu, intro and pause checks pass, even in
    * non-playing states, so stateTime delays keep running.
    */
   public long clockMs;
   private long layerTime;
   private long lastFrameTime;
   private long stateTime;
   public String dialogScript;
   private String speakerName;
   /**
    * Entity instances used as list heads: nodes are reached through next and carry their item in
    * value. tick updates most of these lists and paint draws them in its own order.
    */
   public Entity playerEntities = new Entity();
   public Entity projectileList = new Entity();
   public Entity enemyList = new Entity();
   public Entity effectList = new Entity();
   public Entity pickupList = new Entity();
   private Entity turretList = new Entity();
   public Entity bulletList = new Entity();
   public Entity trapList = new Entity();
   public Entity wallList = new Entity();
   public Entity coinList = new Entity();
   public Entity threats = new Entity();
   /**
    * Objects of kind 1 and 2, kept in ascending minX order. tick sweeps it from the front against
    * the player's position.
    */
   private Entity spawnQueue = new Entity();
   /**
    * Region triggers that have fired and stay here until the player leaves their rectangle. Their
    * slot is released then.
    */
   private Entity pendingRemoval = new Entity();
   /**
    * Entities queued for activation at the start of the next tick. Snapshotting both lists before
    * activating means anything queued during activation waits one more tick.
    */
   private Entity updateListA = new Entity();
   private Entity updateListB = new Entity();
   public Entity waypoints = new Entity();
   /**
    * Candidate entities for each side in mode 1, filled by placeEntity and sampled at random by
    * getMember.
    */
   private Entity leftLane = new Entity();
   private Entity rightLane = new Entity();
   public Entity itemList = new Entity();
   public Entity targets = new Entity();
   /**
    * Platform covering the whole map width at row 0. platformAt returns it for any point outside
    * every run or outside the map, so callers never get null.
    */
   private Entity emptyCell;
   /**
    * Pan target position, which takes priority over followActor while panning.
    */
   private Entity followTarget;
   private Actor followActor;
   public Actor mapTile;
   public Unit playerUnit;
   public Unit enemyUnitA;
   public Unit enemyUnitB;
   public Unit towerUnit;
   public Unit mainHero;
   /**
    * Drop tables indexed by drop code: dropTypes[c] chooses the behaviour in spawnFromCodes, and
    * dropParams[c] is its argument.
    */
   private byte[] dropTypes;
   private byte[] dropParams;
   /**
    * Foreground tile per [column][row], with row 0 at the bottom of the map. -1 is empty,
    * otherwise 0..254.
    */
   public short[][] tileIndex;
   /**
    * Background tile per [column][row] from the collision layout, 0..255. paint draws only values
    * below backSprites.length.
    */
   private int[][] backTiles;
   public byte[] tileTypes;
   /**
    * For each column, the first column of the stretch of neighbouring columns whose ground rows
    * differ by at most 1 from one column to the next.
    */
   public short[] groundRunStart;
   /**
    * For each column, one past the last column of its ground stretch. Example: groundRow 3,3,4,7,7
    * gives 3,3,3,5 for columns 0 to 3.
    */
   public short[] groundRunEnd;
   /**
    * Two chains of 10 points each, stored as x,y pairs in 20 ints (point i at [2i] and [2i+1]).
    * Point 0 is the anchor on mainHero and point 9 holds a claw unit.
    */
   private int[][] chainPoints;
   /**
    * Per-point velocity in the same layout. Only points 1 to 8 move.
    */
   private int[][] chainVelocity;
   /**
    * Per-tile solid flag for this stage, used to find ground and platforms.
    */
   public boolean[] solidTiles;
   public boolean[] tileMarks;
   private String[] dialogLines;
   /**
    * Reference-counted slots. removeSlot decrements count and activates the trigger again once it
    * reaches 0.
    */
   private Entity[] triggers;
   /**
    * Templates read from the level. type is how many units to spawn, kind chooses the unit
    * constructor, and the low 4 bits of kindFlags choose the side (2 is random).
    */
   private Entity[] spawnTemplates;
   public Entity[] objects;
   /**
    * Every platform run plus emptyCell. Each one's number is its index in this array.
    */
   public Entity[] unitGrid;
   public Unit[] units;
   private Sprite[] tileSprites;
   private Sprite[] backSprites;
   private Sprite portrait;
   /**
    * Platform runs per row. platformAt stops at the first run starting right of the column, so
    * each row's array is taken to be in ascending start column.
    */
   private Entity[][] platformRows;
   /**
    * Link matrix read from the level: [i][j][0] is read for each ordered pair i != j, and
    * [i][j][1] is read only when [i][j][0] is not 0.
    */
   public byte[][][] gridLinks;
   private boolean dialogClosing = false;
   /**
    * Set when the tutorial's awaited action happens. After it, tutorialTimer counts frames or
    * ticks before the next step.
    */
   private boolean tutorialStepDone = false;
   private int tutorialTimer = 0;
   /**
    * Lets tutorial step 0 load its opening script only once, on the first painted frame.
    */
   public static boolean firstHelpShown = true;
   /**
    * fadeTimer and fadeAlpha are shared by every fadeScreen call, so only one fade can run at a
    * time.
    */
   private static int fadeTimer = 0;
   private int tutorialTick;
   public static boolean hideHints = false;
   /**
    * Frame counter of the weapon-swap animation: 0–1, 2–3 and 4–5 each use one offset set, and 6
    * ends it.
    */
   private int bossPhase = 0;
   /**
    * Lifts the two lower weapon-wheel slots 10 px.
    */
   private int hintOffsetY = 10;
   /**
    * Per-slot offsets of the weapon wheel during the swap animation. 1 and 2 are the lower slots,
    * 3 is the top frame.
    */
   private int offsetX1;
   private int offsetY1;
   private int offsetX2;
   private int offsetY2;
   private int offsetX3;
   private int offsetY3;
   /**
    * Set while a tutorial plays scripted keys. toggleMenu clears it when the menu closes.
    */
   public static boolean helpActive = false;
   private static int fadeAlpha = 0;

   public final void clearInput() {
   }

   /**
    * Builds the level screen from a level stream. mode and stage go into gameMode2 and stageType.
    * flag and option are not read here.
    */
   public Game(DataInputStream stream, byte mode, byte stage, boolean flag, byte option) {
      // The -3 argument is passed through to GameCanvas2.
      super((byte)-3);
      // HUD, choice and tutorial state are static, so they are reset here to clear anything left
      // by a previous level.
      hudVisible = false;
      GameCanvas.hudSlide = 0;
      this.choiceActive = false;
      tutorialActive = false;
      jumpLevel = false;
      embedded = true;
      this.finishOnLand = false;
      // Sprite set 22 supplies the level's inherited sprites.
      levelSprites = Sprite.sprites[22];
      // Centres the small font vertically in a cell. Example: cell width 20 and font height 14
      // give (20 - 14) >> 1 = 3.
      textOffset = GameCanvas2.cellWidth - GameCanvas2.smallFont.getHeight() >> 1;
      super.hudOffset = 20;
      // Fills GameCanvas2.menuRow for the default hint text below. Listed codes have fixed texts
      // and all others use text 314 + menuRow.
      GameCanvas2.mapCodeToMenuRow(GameCanvas2.lastCode);
      switch(GameCanvas2.lastCode) {
      case 13:
         GameCanvas2.hintText = Entity.getText(337);
         break;
      case 19:
         GameCanvas2.hintText = Entity.getText(338);
         break;
      case 25:
         GameCanvas2.hintText = Entity.getText(339);
         break;
      case 32:
         GameCanvas2.hintText = Entity.getText(344);
         break;
      case 33:
         GameCanvas2.hintText = Entity.getText(340);
         break;
      case 34:
         GameCanvas2.hintText = Entity.getText(341);
         break;
      case 35:
         GameCanvas2.hintText = Entity.getText(342);
         break;
      case 39:
         GameCanvas2.hintText = Entity.getText(343);
         break;
      case 40:
         GameCanvas2.hintText = Entity.getText(345);
         break;
      case 41:
         GameCanvas2.hintText = Entity.getText(325);
         break;
      default:
         GameCanvas2.hintText = Entity.getText(314 + GameCanvas2.menuRow);
         break;
      }

      // Apart from stage type 7, codes up to 7 and the listed story codes, the hint gets a
      // bracketed suffix built from levelCount and levelCount + 2. For levelCount 5 the numbers
      // shown are 5 and 7.
      if (stage != 7 && GameCanvas2.lastCode > 7 && GameCanvas2.lastCode != 19 && GameCanvas2.lastCode != 13 && GameCanvas2.lastCode != 25 && GameCanvas2.lastCode != 29 && GameCanvas2.lastCode != 34 && GameCanvas2.lastCode != 35) {
         GameCanvas2.hintText = GameCanvas2.hintText + "(\u602a\u7269" + GameCanvas2.levelCount + "~" + (GameCanvas2.levelCount + 2) + "\u7ea7)";
      }

      // While busy2 is set, state 2 in paint draws the hint bubble for codes 8 and above.
      busy2 = true;
      // Clears any mount left from the previous level.
      Actor.activeMount = null;
      gameMode2 = mode;
      stageType = stage;
      this.screenWidth2 = GameCanvas.screenWidth;
      this.screenHeight2 = GameCanvas.screenHeight;
      this.halfWidth = GameCanvas.screenWidth / 2;
      this.halfHeight = this.screenHeight2 / 2;
      // Codes 33, 34 and 36 always start from the right, whatever the caller set.
      if (GameCanvas2.lastCode == 36 || GameCanvas2.lastCode == 34 || GameCanvas2.lastCode == 33) {
         enteredFromRight = true;
      }

      // Load errors are only printed. Construction goes on with whatever was read.
      try {
         // Enemy visual data is read once per run. Actor.typeFlags staying non-null marks it as
         // loaded.
         if (Actor.typeFlags == null) {
            DataInputStream enemyStream;
            Actor.cLoadVisualData(enemyStream = new DataInputStream(GameCanvas2.openResource("Enemies.dat")));
            enemyStream.close();
         }

         // The screen is published to Entity and SmsItem before the level data is read.
         // playBossMusic clears both references on exit.
         Entity.currentGame = this;
         SmsItem.canvas = this;
         Sprite.init();
         this.tileSprites = Sprite.tileSprites;
         this.backSprites = Sprite.backSprites;
         // Fills the tiles, objects, tables and platform data, and closes the stream.
         this.cLoadLevelData(stream);
         // Layout files are numbered from 1, so code 4 reads "level5.lay". Stage types 4, 6 and 7
         // get none, which leaves backTiles null.
         String layoutName = "level" + (GameCanvas2.lastCode + 1) + ".lay";
         if (stageType != 6 && stageType != 7 && stageType != 4) {
            this.cLoadCollision(layoutName);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Runs after the map and platform tables exist.
      Actor.cInitialize(this);

      // The low 4 bits of kindFlags classify each object. 0 is queued for activation on the first
      // tick. 1 (region) and 2 go into spawnQueue in ascending minX order. Other kinds are not
      // queued here.
      for(int i = 0; i < this.objects.length; ++i) {
         byte kind;
         if ((kind = (byte)(this.objects[i].kindFlags & 15)) == 0) {
            this.clearPending(i);
         } else if (kind == 2 || kind == 1) {
            int left = this.objects[i].minX;

            // keep the spawn queue sorted by left edge
            Entity node;
            // Stops at the first node whose minX is not below the new left edge. With queued minX
            // 10 and 30, a new object at 20 stops at 30 and is inserted relative to that node.
            for(node = this.spawnQueue.next; node != null && ((Entity)node.value).minX < left; node = node.next) {
            }

            this.spawnQueue.insert(this.objects[i], node);
         }
      }

      // Buffer allocation inherited from GameCanvas2, with 30 as its argument.
      this.allocateBuffers(30);
      activeScreen = this;
      // The resource pack is closed only after the layout, enemy data and sprites have been read.
      GameCanvas2.closeResourcePak();
      // && binds tighter than ||. Codes 0, 1 and 3 always show an intro. Code 21 shows it only
      // when entered from the left, once, after level 20 is cleared. Code 28 shows it only when
      // entered from the right, once, after level 25 is cleared.
      if (GameCanvas2.lastCode < 2 || GameCanvas2.lastCode == 3 || GameCanvas2.lastCode == 21 && !enteredFromRight && !level21IntroShown && level20Cleared || GameCanvas2.lastCode == 28 && enteredFromRight && !level28IntroShown && level25Cleared) {
         String text = "";
         switch(GameCanvas2.lastCode) {
         case 0:
            text = Entity.getText(265);
            break;
         case 1:
            text = Entity.getText(266);
            break;
         case 3:
            text = Entity.getText(309);
            break;
         case 21:
            text = Entity.getText(312);
            level21IntroShown = true;
            break;
         case 28:
            text = Entity.getText(313);
            level28IntroShown = true;
            break;
         default:
            break;
         }

         // Wrapped to leave 10 pixels on each side. super.gameState 0 makes tick() return early and
         // paint() show this text until paint sets -1.
         this.introLines = TextResource.wrapText(text, this.screenWidth2 - 20, GameCanvas2.tinyFont, '\n');
         this.introX = 10;
         // The first intro line sits one font height above the vertical centre.
         this.introY = (this.screenHeight2 >> 1) - GameCanvas2.tinyFont.getHeight();
         this.introLine = 0;
         this.introHeight = GameCanvas2.tinyFont.getHeight();
         // super.gameState, not this.gameState. It stays 0 until paint has revealed the last line
         // and sets -1.
         super.gameState = 0;
      }

      // For code 4, with a menu, online, not in trial mode and under the quota, the HUD overlay is
      // toggled.
      if (SmsItem.hasMenu && GameCanvas2.lastCode == 4 && !SmsItem.offline && !SmsItem.trialMode && !GameCanvas.instance.hud.quotaReached) {
         GameCanvas.instance.overlay = GameCanvas.instance.hud;
         GameCanvas.instance.overlayActive = !GameCanvas.instance.overlayActive;
      }

      System.gc();
      // Drops any key pressed during loading so it does not count as the first input.
      GameCanvas.keyState = 0;
   }

   /**
    * Queues the object for activation at the start of the next tick, not now.
    */
   public final void clearPending(int index) {
      this.updateListA.insert(this.objects[index], (Entity)null);
   }

   /**
    * Releases one use of a trigger slot. A negative index means none. The trigger activates again
    * only when its count reaches 0. With count 2, the first call leaves 1 and the second queues it
    * for the next tick.
    */
   public final void removeSlot(int index) {
      if (index < 0) {
         return;
      }

      --this.triggers[index].count;
      if (this.triggers[index].count <= 0) {
         this.updateListB.insert(this.triggers[index], (Entity)null);
      }

   }

   /**
    * Completes the level (the name notwithstanding): control stops, state 4 starts the result flow
    * in tick and paint, the boss bar is hidden, and the story flag for the current code is set.
    */
   public final void enterLevel() {
      this.levelDone = true;
      this.gameState = 4;
      this.bossHp = 0;
      switch(GameCanvas2.lastCode) {
      // Code 10 counts as cleared only when entered from the left.
      case 10:
         if (!enteredFromRight) {
            level10Cleared = true;
         }
         break;
      case 13:
         level13Cleared = true;
         break;
      case 19:
         level19Cleared = true;
         break;
      case 20:
         level20Cleared = true;
         break;
      case 25:
         level25Cleared = true;
         break;
      // Codes 33 and 34 share one flag.
      case 33:
      case 34:
         level33Cleared = true;
         break;
      case 35:
         level35Cleared = true;
         break;
      default:
         break;
      }

      // Code 36 goes straight to state 6, the closing text. bonusUnlocked is set only when
      // introLayout is 1.
      if (GameCanvas2.lastCode == 36) {
         this.stateTime = this.clockMs;
         this.gameState = 6;
         if (GameCanvas2.introLayout == 1) {
            bonusUnlocked = true;
         }
      }

   }

   /**
    * Returns a random member of the left or right lane by stepping Actor.random(lane.number) nodes
    * past the first. The lane must not be empty, since lane.next is dereferenced straight away.
    */
   public final Entity getMember(boolean left) {
      Entity lane = this.leftLane;
      if (!left) {
         lane = this.rightLane;
      }

      Entity node;
      Entity member = (Entity)(node = lane.next).value;
      int steps = Actor.random(lane.number);

      for(int i = 0; i < steps; ++i) {
         member = (Entity)(node = node.next).value;
      }

      return member;
   }

   /**
    * Places a start marker. In mode 1 it only joins a lane and may spawn players. Otherwise only
    * side 0, kind 0 markers matter, and they create the player at the marker's pixel position.
    */
   public final void placeEntity(byte side, byte kind, Entity entity, boolean spawn) {
      if (gameMode2 == 1) {
         if (side == 0) {
            this.leftLane.insert(entity, (Entity)null);
         } else {
            this.rightLane.insert(entity, (Entity)null);
         }

         if (spawn) {
            Actor.cSpawnPlayers(this, 0);
         }

         return;
      }

      if (side == 0 && kind == 0) {
         // The marker must lie on the entry side. With a 1600 px world the midpoint is 800, so a
         // marker at 900 px creates the player only when entering from the right.
         if (enteredFromRight && entity.worldX >> 10 > this.worldWidth >> 1) {
            this.playerUnit = new Unit((byte)0, entity.worldX >> 10, entity.worldY >> 10, this.wallList, (byte)0);
            this.playerUnit.gameMode = GameCanvas2.gameMode;
            entity.actor = this.playerUnit;
            this.updateCamera();
            return;
         }

         if (!enteredFromRight && entity.worldX >> 10 < this.worldWidth >> 1) {
            this.playerUnit = new Unit((byte)0, entity.worldX >> 10, entity.worldY >> 10, this.wallList, (byte)0);
            this.playerUnit.gameMode = GameCanvas2.gameMode;
            entity.actor = this.playerUnit;
            this.updateCamera();
            return;
         }

         // For codes below 8 and code 20, a marker on either side may create the player. A later
         // qualifying marker replaces the earlier player.
         if (GameCanvas2.lastCode < 8 || GameCanvas2.lastCode == 20) {
            this.playerUnit = new Unit((byte)0, entity.worldX >> 10, entity.worldY >> 10, this.wallList, (byte)0);
            this.playerUnit.gameMode = GameCanvas2.gameMode;
            entity.actor = this.playerUnit;
            this.updateCamera();
         }
      }
   }

   /**
    * Spawns what each drop code stands for at posX,posY (fixed point), from the last code to the
    * first. Codes index dropTypes and dropParams. Type -1 or 0 spawns nothing.
    */
   public final void spawnFromCodes(byte[] codes, int posX, int posY, boolean scatter, Entity owner) {
      if (codes != null) {
         for(int i = codes.length - 1; i >= 0; --i) {
            byte code = codes[i];
            byte type = this.dropTypes[code];
            byte param = this.dropParams[code];
            switch(type) {
            case -1:
            case 0:
               break;
            case 12: {
               // Four projectiles appear left of the view, each one a quarter screen height above
               // the previous. step is that quarter in fixed units.
               int step = (this.screenHeight2 << 10) / 4;
               // Starts 96 px left of viewLeft, one tile row above the ground at that column. The
               // column is clamped to 0 so a negative x cannot index groundRow.
               int fallX = this.viewLeft - 98304;
               int fallY = Actor.groundRow[Math.max(0, fallX / 16384)] + 1 << 14;

               for(int j = 0; j < 4; ++j) {
                  // Spreads the projectiles further left by 90000, 45000, 30000 and 22500 units
                  // (about 88, 44, 29 and 22 px).
                  fallX -= 90000 / (j + 1);
                  fallY += step;
                  Actor.spawnProjectile(null, this, (byte)7, fallX >> 10, fallY >> 10, 0);
               }

               this.quakeState = 4;
               break;
            }
            case 40: {
               // A large body, 80 x 50, with health 1000 + 300 per player level (1900 at level 3).
               // It is drawn from playerEntities, fights for team 1 and does not collide.
               Sprite.load(Sprite.sfxId);
               Actor actor;
               (actor = new Actor()).setupBody((byte)11, posX >> 10, posY >> 10, 80, 50, false);
               actor.health = actor.maxHealth = Actor.level * 300 + 1000;
               actor.alerted = true;
               actor.spriteSet = Sprite.sfxId;
               actor.loadAnimations(4);
               actor.playAnim(8, actor.direction, true, false);
               actor.spriteIndex = 0;
               actor.drawNode = this.playerEntities;
               actor.drawNode.insert(actor, (Entity)null);
               actor.isStatic = false;
               actor.collidable = false;
               actor.team = 1;
               break;
            }
            case 41:
               // Shows text param as a floating label at the drop point.
               Actor.spawnLabel(posX, posY, Entity.getText(param), -1);
               break;
            default:
               // Ordinary drops become Actors linked back to owner. Scattered drops pass 5 +
               // Actor.random(3) instead of 0 as the fourth constructor argument.
               if (scatter) {
                  new Actor(posX >> 10, posY >> 10, 0, 5 + Actor.random(3), type, param).ownerNode = owner;
                  break;
               }

               new Actor(posX >> 10, posY >> 10, 0, 0, type, param).ownerNode = owner;
               break;
            }
         }
      }

   }

   /**
    * Gives the entity a new Actor built from the entity itself with the given type and parameter.
    */
   public static void attachActor(Entity entity, byte type, short param) {
      entity.actor = new Actor(entity, type, param);
   }

   /**
    * Spawns template.type units for a trigger entity, raising origin.count once per unit. Units
    * appear at the origin, or just outside the view on a side. origin.actor ends up as the last
    * unit, or null when the template spawns none.
    */
   public final void spawnAlongPath(Entity origin, byte templateIndex, boolean atOrigin) {
      Entity template = this.spawnTemplates[templateIndex];
      int originX = origin.worldX;
      int originY = origin.worldY;
      Actor spawned = null;

      for(int i = 0; i < template.type; ++i) {
         ++origin.count;
         int x = originX;
         int y = originY;
         if (!atOrigin) {
            // viewLeft equals viewRight only before the camera has run (both start at 0), so the
            // view is computed first.
            if (this.viewLeft == this.viewRight) {
               this.updateCamera();
            }

            int side;
            // The low 4 bits choose the side: 0 left, anything else right, and 2 becomes a random
            // pick.
            if ((side = template.kindFlags & 15) == 2) {
               side = Actor.random(2);
            }

            if (side < 0) {
               side = -side;
            }

            // spawn just outside the visible area on the chosen side
            int edge;
            int dir;
            if (side == 0) {
               edge = this.viewLeft;
               dir = -1;
            } else {
               edge = this.viewRight;
               dir = 1;
            }

            int col;
            // One column beyond the view edge, clamped to 1..mapCols-3. Example: viewLeft 163840
            // is column 10, so a left spawn uses column 9.
            if ((col = edge / 16384 + dir) <= 0) {
               col = 1;
            }

            if (col >= this.mapCols - 2) {
               col = this.mapCols - 3;
            }

            // One row above that column's ground, 10 px into the row, at a random x within the
            // first 2 px of the column.
            int row = Actor.groundRow[col] + 1;
            x = (col << 14) + Actor.random(2048);
            y = (row << 14) + 10240;
         }

         // Keeps x at least 24 px from both world edges. Actor.worldWidth is compared in fixed
         // units.
         if (x < 24576) {
            x = 24576;
         }

         if (x + 24576 >= Actor.worldWidth) {
            x = Actor.worldWidth - 24577;
         }

         // Kinds 5 and up use the template constructor and join coinList for the enemy side or
         // wallList otherwise. Lower kinds use the plain constructor.
         if (template.kind >= 5) {
            spawned = new Unit(origin, template, template.kind, (byte)template.number, x, y, template.enemySide ? this.coinList : this.wallList);
         } else {
            if (template.kind == 4) {
               // Kind 4 appears 40 px in front of the player: to the left when direction is 0,
               // otherwise to the right, at the player's height.
               int offset = this.playerUnit.direction == 0 ? -40 : 40;
               x = this.playerUnit.posX + (offset << 10);
               y = this.playerUnit.posY;
            }

            spawned = new Unit(x >> 10, y >> 10, template.kind, !template.enemySide);
         }

         spawned.team = template.enemySide ? (byte)1 : (byte)0;
      }

      origin.actor = spawned;
   }

   /**
    * Clears confirmation state: no choice, nothing sent, nothing awaited.
    */
   public final void resetConfirm() {
      this.confirmWait = false;
      this.confirmSent = false;
      this.confirmChoice = -1;
   }

   /**
    * Ends the level screen. It sets exiting so the next tick replaces the screen, and paint
    * meanwhile defers to the superclass. The repaints are serviced before the shared references
    * are dropped. It blocks for 800 ms between garbage collection passes. reload decides whether
    * progress is stored and the menu opened.
    */
   public static void playBossMusic(boolean reload) {
      GameCanvas.fadeStep = 0;
      reloadOnExit = reload;
      activeScreen = null;
      // Puts the current screen into its own state 1 before the forced repaint.
      GameCanvas2.canvas.currentScreen.gameState = 1;
      exiting = true;
      ((Canvas)GameCanvas2.canvas).repaint();
      ((Canvas)GameCanvas2.canvas).serviceRepaints();
      // Clears the references from Actor, Entity and SmsItem to this screen so it can be
      // collected.
      Actor.world = null;
      Actor.world = null;
      Entity.currentGame = null;
      Entity.lastTarget = null;
      SmsItem.canvas = null;
      System.gc();
      Runtime.getRuntime().gc();

      try {
         Thread.sleep(800L);
      } catch (Exception e) {
      }

      System.gc();
      Runtime.getRuntime().gc();
      ((Canvas)GameCanvas2.canvas).repaint();
      ((Canvas)GameCanvas2.canvas).serviceRepaints();
   }

   /**
    * Back to the start state. elapsedTime2 records the level clock at that moment.
    */
   public final void startLevel() {
      this.gameState = 2;
      GameCanvas.keyState = 0;
      GameCanvas2.elapsedTime2 = this.clockMs;
   }

   /**
    * Failed state. stateTime starts the 2000 ms wait before a key press ends the run.
    */
   public final void failLevel() {
      this.gameState = 3;
      GameCanvas.keyState = 0;
      this.stateTime = this.clockMs;
   }

   /**
    * A respawned player goes back to the last checkpoint; with none it stays where it fell.
    */
   public final void restartFromCheckpoint() {
      if (Actor.checkpoint != null) {
         this.playerUnit.posX = Actor.checkpoint.worldX;
         this.playerUnit.posY = Actor.checkpoint.worldY;
         // The platform under the player is looked up again at the new position, from the
         // horizontal centre.
         this.playerUnit.room = this.platformAt(this.playerUnit.posX + this.playerUnit.halfWidth, this.playerUnit.posY);
      }
   }

   // 暂停游戏
   public final void toggleMenu() {
      // Opening saves gameState, sets 0 and releases the boss portrait and turret sprites. It
      // shows page 3 when there is a player, page 6 otherwise. Closing restores the state, reloads
      // the turret sprite and clears helpActive.
      GameCanvas2.autoPlay = false;
      GameCanvas2.cursor = -1;
      GameCanvas.keyState = 0;
      if (this.menuOpen) {
         Sprite.load(Sprite.bonusTurretId);
         this.gameState = this.savedState;
         if (helpActive) {
            helpActive = false;
         }
      } else {
         Sprite.release(Sprite.bossPortraitId);
         Sprite.release(Sprite.bonusTurretId);
         Sprite.load(Sprite.softKeyLabelsId);
         this.savedState = this.gameState;
         this.gameState = 0;
         if (activeScreen.playerUnit != null) {
            this.openPage((byte)3, false);
            GameCanvas2.currentMenu = 0;
         } else {
            GameCanvas2.currentMenu = 4;
            this.openPage((byte)6, false);
         }
      }

      // Flips on both paths, so every call alternates opening and closing.
      this.menuOpen = !this.menuOpen;
   }

   /**
    * Opens or closes item page 8. Closing restores the saved state, sets messageReady and releases
    * the slot in menuTrigger, which is then cleared to -1.
    */
   public final void toggleItemMenu() {
      GameCanvas2.cursor = -1;
      GameCanvas.keyState = 0;
      if (this.menuOpen) {
         GameCanvas2.cursor = -1;
         GameCanvas2.needsUpdate = false;
         this.gameState = this.savedState;
         this.messageReady = true;
         this.removeSlot(this.menuTrigger);
         this.menuTrigger = -1;
      } else {
         Sprite.load(83);
         Sprite.release(Sprite.bossPortraitId);
         GameCanvas2.cursor = 0;
         GameCanvas2.needsUpdate = true;
         this.savedState = this.gameState;
         this.gameState = 0;
         this.openPage((byte)8, false);
      }

      this.menuOpen = !this.menuOpen;
   }

   /**
    * One fixed 50 ms step. Any early return skips everything after it for this tick, including
    * entity updates and the camera.
    */
   public final void tick() {
      // The screen swap requested by playBossMusic runs here, on the tick after it.
      if (exiting) {
         ((Canvas)GameCanvas2.canvas).repaint();
         ((Canvas)GameCanvas2.canvas).serviceRepaints();
         GameCanvas.keyState = 0;
         if (levelFinished) {
            // lastCode already holds the target chosen by a trigger or a choice.
            if (jumpLevel) {
               if (GameCanvas.wrappedLines != null) {
                  GameCanvas.wrappedLines = null;
               }

               GameCanvas2.canvas.currentScreen = new GameCanvas2((byte)1);
            } else {
               // Finishing code 6 saves records at once.
               if (GameCanvas2.lastCode == 6) {
                  level6Cleared = true;
                  GameCanvas2.saveAllRecords();
               }

               // choose the next level depending on direction and story flags
               if (this.forward) {
                  switch(GameCanvas2.lastCode) {
                  case 9:
                     if (level10Cleared) {
                        GameCanvas2.lastCode = 31;
                        break;
                     }

                     GameCanvas2.lastCode = 10;
                     break;
                  case 12:
                     if (level13Cleared) {
                        GameCanvas2.lastCode = 14;
                        break;
                     }

                     GameCanvas2.lastCode = 13;
                     break;
                  case 18:
                     if (!level19Cleared && level13Cleared) {
                        ++GameCanvas2.lastCode;
                        break;
                     }

                     GameCanvas2.lastCode = 41;
                     break;
                  case 19:
                     GameCanvas2.lastCode = 18;
                     enteredFromRight = true;
                     break;
                  case 24:
                     if (!level25Cleared && level20Cleared) {
                        GameCanvas2.lastCode = 25;
                        break;
                     }

                     GameCanvas2.lastCode = 37;
                     break;
                  case 25:
                     GameCanvas2.lastCode = 28;
                     enteredFromRight = true;
                     break;
                  case 26:
                     if (!level33Cleared) {
                        ++GameCanvas2.lastCode;
                        break;
                     }

                     GameCanvas2.lastCode = 35;
                     break;
                  case 28:
                     GameCanvas2.lastCode = 37;
                     enteredFromRight = true;
                     break;
                  case 29:
                     if (!level35Cleared) {
                        GameCanvas2.lastCode = 14;
                        break;
                     }

                     GameCanvas2.lastCode = 11;
                     enteredFromRight = true;
                     break;
                  case 34:
                     GameCanvas2.lastCode = 40;
                     break;
                  case 35:
                     enteredFromRight = true;
                     GameCanvas2.lastCode = 36;
                     break;
                  case 37:
                     GameCanvas2.lastCode = 28;
                     enteredFromRight = true;
                     break;
                  default:
                     ++GameCanvas2.lastCode;
                     break;
                  }
               } else if (enteredFromRight) {
                  switch(GameCanvas2.lastCode) {
                  case 28:
                     if (level33Cleared) {
                        GameCanvas2.lastCode = 35;
                        enteredFromRight = false;
                        break;
                     }

                     --GameCanvas2.lastCode;
                     break;
                  case 29:
                     if (!level35Cleared) {
                        GameCanvas2.lastCode = 20;
                        break;
                     }

                     GameCanvas2.lastCode = 36;
                     break;
                  case 32:
                     if (!level33Cleared && level25Cleared) {
                        GameCanvas2.lastCode = 33;
                        break;
                     }

                     GameCanvas2.lastCode = 40;
                     break;
                  default:
                     --GameCanvas2.lastCode;
                     break;
                  }
               }

               ((Canvas)GameCanvas2.canvas).repaint();
               ((Canvas)GameCanvas2.canvas).serviceRepaints();
               // Drops cached wrapped text before the next screen is built.
               if (GameCanvas.wrappedLines != null) {
                  GameCanvas.wrappedLines = null;
               }

               GameCanvas2.canvas.currentScreen = new GameCanvas2((byte)1);
            }

            levelFinished = false;
         } else {
            ((Canvas)GameCanvas2.canvas).repaint();
            ((Canvas)GameCanvas2.canvas).serviceRepaints();
            if (GameCanvas.wrappedLines != null) {
               GameCanvas.wrappedLines = null;
            }

            // Without a finished level, the screen goes back to screen 2. With reloadOnExit,
            // progress is stored, the score is recorded (true in mode 1), and menu page 0 opens.
            GameCanvas2.canvas.currentScreen = new GameCanvas2((byte)2);
            if (reloadOnExit) {
               Actor.storeProgress(this);
               GameCanvas2.recordScore(gameMode2 == 1);
               GameCanvas2.currentMenu = 0;
               GameCanvas2.canvas.currentScreen.openPage((byte)0, false);
            }
         }

         exiting = false;
         return;
      }

      // The blink phase advances even while paused.
      GameCanvas2.updateBlink();
      // Pause: the next key press clears input and resumes. paint shows the paused screen
      // meanwhile.
      if (animating) {
         if (GameCanvas.keyState != 0) {
            GameCanvas.keyState = 0;
            animating = false;
         }

         return;
      }

      // The intro reveal owns the screen until paint sets -1.
      if (super.gameState == 0) {
         return;
      }

      // An open menu takes all input. Time does not advance.
      if (this.menuOpen) {
         this.handleKeys();
         return;
      }

      this.clockMs += 50L;
      // Stops shaking after 500 ms, otherwise flips the offsets for this frame.
      if (this.shaking) {
         if (this.clockMs - this.shakeStart > 500L) {
            this.shaking = false;
         }

         this.shakeX = -this.shakeX;
         this.shakeY = -this.shakeY;
      }

      // Play requires state 1 and a level not yet done. The states below are handled apart from
      // it.
      boolean playing = !this.levelDone && this.gameState == 1;
      // From code 8 up, completion opens result page 16 and moves to state 5. Below 8 the state
      // stays 4 until paint's fade to black sets 5. Health and mana are carried over through
      // Unit's statics.
      if (this.gameState == 4) {
         if (GameCanvas2.lastCode >= 8) {
            Sprite.load(50);
            Actor.storeProgress(this);
            this.openPage((byte)16, false);
            GameCanvas2.currentMenu = 16;
            this.gameState = 5;
            this.stateTime = this.clockMs;
         }

         if (this.playerUnit != null) {
            Unit.savedHealth = ((Actor)this.playerUnit).health;
            Unit.savedMana = this.playerUnit.mana;
         }
      }

      if (this.gameState == 5) {
         // Below level 8 no page is open, so state 5 exits at once; the next update sees exiting
         // first. From level 8 up, page 16 shows after 2 s and its key ends the level.
         if (GameCanvas2.lastCode < 8) {
            levelFinished = true;
            playBossMusic(true);
         }
         // Keys are discarded for the first 2000 ms of the result page so a held key cannot skip
         // it.
         if (this.clockMs - this.stateTime > 2000L) {
            this.handleKeys();
            return;
         }

         GameCanvas.keyState = 0;
         return;
      }

      // Opens the pause menu outside states 2 and 3, with no message and the level not done. A
      // dead player cannot open it, but the key press still ends this tick.
      if (this.gameState != 3 && this.gameState != 2 && !this.messageActive && !this.levelDone && (GameCanvas.keyState & 0x40) != 0) {
         if (this.playerUnit == null || ((Actor)this.playerUnit).health > 0) {
            this.toggleMenu();
         }

         return;
      }

      // A second key opens page 9. It needs to be online, with a player present and no tutorial,
      // choice or finished level.
      if (this.gameState != 3 && this.gameState != 2 && !tutorialActive && (GameCanvas.keyState & 0x80) != 0 && !SmsItem.offline && activeScreen.playerUnit != null && !this.levelDone && !this.choiceActive && !SmsItem.offline) {
         GameCanvas.keyState = 0;
         if (this.menuOpen) {
            this.gameState = this.savedState;
         } else {
            Sprite.release(Sprite.bossPortraitId);
            this.savedState = this.gameState;
            this.gameState = 0;
            this.openPage((byte)9, false);
            GameCanvas2.currentMenu = 9;
         }

         this.menuOpen = !this.menuOpen;
         GameCanvas.keyState = 0;
         return;
      }

      if (!playing) {
         int keys = GameCanvas.keyState;
         switch(this.gameState) {
         // For these codes the start state sets arrowTimer, which makes arrowBlink toggle. paint
         // shows the arrow only for code 7.
         case 2:
            if (GameCanvas2.lastCode != 7 && GameCanvas2.lastCode != 11 && GameCanvas2.lastCode != 12 && GameCanvas2.lastCode != 14 && GameCanvas2.lastCode != 15 && GameCanvas2.lastCode != 16 && GameCanvas2.lastCode != 18
                  && GameCanvas2.lastCode != 26 && GameCanvas2.lastCode != 27 && GameCanvas2.lastCode != 28 && GameCanvas2.lastCode != 29 && GameCanvas2.lastCode != 33) {
               break;
            }

            this.arrowTimer = 95;
            break;
         // Failure and the ending both return to the menu after 2 s and a key press, adding the
         // level score to the total and wiping progress.
         case 3:
         case 6:
            if (this.clockMs - this.stateTime > 2000L && keys != 0) {
               GameCanvas.keyState = 0;
               Actor.totalScore += Actor.levelScore;
               GameCanvas.fadeStep = 0;
               playBossMusic(true);
               resetProgress();
            }

            return;
         default:
            break;
         }
      }

      // Nothing below runs while the loading fade is unfinished. paint draws the loading screen
      // instead.
      if (GameCanvas.fadeStep < GameCanvas.fadeMax) {
         return;
      }

      if (this.frameTime - this.lastFrameTime > 50L) {
         this.lastFrameTime = this.frameTime;
      }

      if (this.fadeA > 255) {
         this.fadeA = 255;
      }

      if (this.fadeB > 255) {
         this.fadeB = 255;
      }

      this.frameTime += 50L;
      this.eventTimerA += 50L;
      this.eventTimerB += 50L;
      // Notices expire on playTime, so they stay up while play is stopped.
      if (this.notice != -1 && playTime - this.noticeTime > 3000L) {
         this.notice = -1;
      }

      // Item respawn timers run only while playing or failed.
      this.timeStep = 0;
      if (playing || this.gameState == 3) {
         this.timeStep = 50;
      }

      // Both queues are copied and emptied before activation, then activated from last to first.
      Entity[] pending = this.updateListA.toArray();
      this.updateListA.clear();
      Entity[] released = this.updateListB.toArray();
      this.updateListB.clear();
      if (pending != null) {
         for(int i = pending.length - 1; i >= 0; --i) {
            pending[i].activate();
         }
      }

      if (released != null) {
         for(int i = released.length - 1; i >= 0; --i) {
            released[i].activate();
         }
      }

      // Item entities with a running timer drop one random entry of their drops list when it
      // expires. Only the first element of the shared code buffer is written.
      for(Entity node = this.itemList.next; node != null; node = node.next) {
         Entity item;
         if ((item = (Entity)node.value).timer > 0) {
            item.timer -= this.timeStep;
            if (item.timer <= 0) {
               Entity.codeBuffer[0] = item.drops[Actor.random(item.drops.length)];
               this.spawnFromCodes(Entity.codeBuffer, item.worldX, item.worldY, true, item);
               item.count = 1;
            }
         }
      }

      // Position triggers run only while the player is alive.
      if (this.playerUnit != null && ((Actor)this.playerUnit).health > 0) {
         // Trigger reference point: posX plus half the player's width, with posY.
         int px = this.playerUnit.posX + (this.playerUnit.width >> 1);
         int py = this.playerUnit.posY;
         Entity nextNode;
         // Sweeps the queue, which is sorted by minX. Entries the player has passed fire: regions
         // only if the player is inside their rectangle, others at once. A non-region entry still
         // ahead ends the sweep. Example with px 500: minX 100 (kind 2) fires, minX 300 (region to
         // 400) waits, minX 600 (region) is skipped, minX 700 (kind 2) stops the sweep.
         for(Entity node = this.spawnQueue.next; node != null; node = nextNode) {
            Entity trigger = (Entity)node.value;
            nextNode = node.next;
            if (trigger.minX < px) {
               if ((trigger.kindFlags & 15) == 1) {
                  if (px <= trigger.maxX && py >= trigger.minY && py <= trigger.maxY) {
                     this.spawnQueue.remove(node);
                     trigger.activate();
                     // A level-jump trigger stores target - 1 as lastCode and bypasses normal
                     // routing on exit.
                     if (trigger.type == 2 && trigger.targetLevel != -1) {
                        GameCanvas2.lastCode = (byte)(trigger.targetLevel - 1);
                        jumpLevel = true;
                     }

                     // These region triggers are released only after the player steps out of them.
                     if (trigger.type == 0 && trigger.kind == -2 || trigger.type == 2) {
                        this.pendingRemoval.insert(trigger, (Entity)null);
                     }
                  }
               } else {
                  this.spawnQueue.remove(node);
                  trigger.activate();
               }
            } else if ((trigger.kindFlags & 15) != 1) {
               break;
            }
         }

         Entity nextPending;
         for(Entity node = this.pendingRemoval.next; node != null; node = nextPending) {
            Entity trigger = (Entity)node.value;
            nextPending = node.next;
            // Leaving the rectangle releases the trigger's slot once. triggerId -1 keeps it from
            // being released again.
            if (px < trigger.minX || px > trigger.maxX || py < trigger.minY || py > trigger.maxY) {
               this.pendingRemoval.remove(node);
               if (trigger.triggerId >= 0) {
                  this.removeSlot(trigger.triggerId);
               }

               trigger.triggerId = -1;
            }
         }
      }

      // Keyed tutorial steps run here. paint draws them, advances the rest and counts tutorialTick
      // per frame. Dialog steps share one pattern: the panel grows 1 px per tick to 38, the
      // confirm key turns pages, the end of the script closes it, it shrinks to 0, and the step
      // advances.
      if (tutorialActive && this.gameState == 1) {
         switch(tutorialId) {
         case 0:
            switch(tutorialStep) {
            case 0:
               if (this.dialogHeight == 38 && !this.dialogClosing && (GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  ++this.page;
                  // On the last page nextDialogPage either loads the next $-segment and returns
                  // false, or returns true when the script is used up.
                  if (this.page == this.pageCount && this.nextDialogPage()) {
                     this.dialogClosing = true;
                  }
               }

               if (this.dialogClosing) {
                  if (this.dialogHeight > 0) {
                     --this.dialogHeight;
                  } else {
                     this.dialogClosing = false;
                     ++tutorialStep;
                     this.dialogHeight = 0;
                     this.tutorialTick = 0;
                  }
               } else if (this.dialogHeight < 38) {
                  ++this.dialogHeight;
               }

               GameCanvas.keyState = 0;
               break;
            case 1:
            // Steps 1 and 10 only turn the confirm key into actionDone once paint's dialog box
            // allows it. paint then shows the popup and advances.
            case 10:
               if ((GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  if (canAct) {
                     actionDone = true;
                  }
               }

               GameCanvas.keyState = 0;
               break;
            case 3:
            case 9:
               if ((GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  if (canAct) {
                     actionDone = true;
                  }
               }

               GameCanvas.keyState = 0;
               break;
            // Waits until three squads are enabled and auto-play is off, then starts dialog text
            // 269.
            case 4:
               if (GameCanvas2.enabledSquadCount() >= 3 && !GameCanvas2.autoPlay) {
                  this.dialogScript = Entity.getText(269);
                  this.nextDialogPage();
                  this.dialogHeight = 0;
                  this.tutorialTick = 0;
                  ++tutorialStep;
               }
               break;
            case 5:
               if (this.dialogHeight == 38 && !this.dialogClosing && (GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  ++this.page;
                  if (this.page == this.pageCount && this.nextDialogPage()) {
                     this.dialogClosing = true;
                  }
               }

               if (this.dialogClosing) {
                  if (this.dialogHeight > 0) {
                     --this.dialogHeight;
                  } else {
                     this.dialogClosing = false;
                     ++tutorialStep;
                     this.dialogHeight = 0;
                     this.tutorialTick = 0;
                  }
               } else if (this.dialogHeight < 38) {
                  ++this.dialogHeight;
               }

               GameCanvas.keyState = 0;
               break;
            // Waits for the key bit that matches weaponKey: indices 0–4 map to 0x1000, 0x4000,
            // 0x2000, 0x400 and 0x800. paint labels the same indices '*', '#', '0', '7', '9' and
            // counts 40 frames before advancing.
            case 6:
               switch(weaponKey) {
               case 0:
                  if ((GameCanvas.keyState & 0x1000) != 0) {
                     this.tutorialStepDone = true;
                  }
                  break;
               case 1:
                  if ((GameCanvas.keyState & 0x4000) != 0) {
                     this.tutorialStepDone = true;
                  }
                  break;
               case 2:
                  if ((GameCanvas.keyState & 0x2000) != 0) {
                     this.tutorialStepDone = true;
                  }
                  break;
               case 3:
                  if ((GameCanvas.keyState & 0x400) != 0) {
                     this.tutorialStepDone = true;
                  }
                  break;
               case 4:
                  if ((GameCanvas.keyState & 0x800) != 0) {
                     this.tutorialStepDone = true;
                  }
                  break;
               default:
                  break;
               }
               break;
            // Done when the player's skill animation finishes. After 25 more ticks the next dialog
            // starts.
            case 7:
               if (this.playerUnit.currentAnim() == this.playerUnit.skillAnim && this.playerUnit.animDone) {
                  this.tutorialStepDone = true;
               }

               if (this.tutorialStepDone) {
                  ++this.tutorialTimer;
                  if (this.tutorialTimer > 25) {
                     this.tutorialTimer = 0;
                     this.tutorialStepDone = false;
                     this.tutorialTick = 0;
                     ++tutorialStep;
                     this.dialogHeight = 0;
                     this.dialogScript = "$3N\u8fd9\u4e24\u628a\u6b66\u5668\u4f60\u90fd\u5df2\u7ecf\u88c5\u5907\u4e86\uff0c\u63a5\u4e0b\u6765\u8bbe\u7f6e\u7269\u54c1\u4f7f\u7528\u5feb\u6377\u952e\u5427\uff01";
                     this.nextDialogPage();
                  }
               }
               break;
            case 8:
               if (this.dialogHeight == 38 && !this.dialogClosing && (GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  ++this.page;
                  // The end of this dialog jumps to step 10 and adds effects 0 and 3, each with 2.
                  if (this.page == this.pageCount && this.nextDialogPage()) {
                     this.dialogHeight = 0;
                     this.tutorialTick = 0;
                     tutorialStep = 10;
                     this.dialogHeight = 0;
                     Unit.addEffect((byte)0, (byte)2);
                     Unit.addEffect((byte)3, (byte)2);
                  }
               }

               if (this.dialogClosing) {
                  if (this.dialogHeight > 0) {
                     --this.dialogHeight;
                  } else {
                     this.dialogClosing = false;
                     ++tutorialStep;
                     this.dialogHeight = 0;
                     this.tutorialTick = 0;
                  }
               } else if (this.dialogHeight < 38) {
                  ++this.dialogHeight;
               }

               GameCanvas.keyState = 0;
               break;
            // Waits for the HUD to slide out. Returning here skips the rest of the tick, including
            // entity updates, until hudSlide reaches 0.
            case 12:
               if (!hudVisible && GameCanvas.hudSlide > 0) {
                  --GameCanvas.hudSlide;
               }

               if (GameCanvas.hudSlide != 0) {
                  return;
               }

               if (this.dialogHeight == 38 && !this.dialogClosing && (GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  ++this.page;
                  // The end of the closing dialog ends tutorial 0 and releases its trigger slot.
                  if (this.page == this.pageCount && this.nextDialogPage()) {
                     this.dialogHeight = 0;
                     tutorialActive = false;
                     tutorialStep = 0;
                     this.tutorialTick = 0;
                     this.removeSlot(this.tutorialTrigger);
                     this.tutorialTrigger = -1;
                  }
               }

               if (this.dialogClosing) {
                  if (this.dialogHeight > 0) {
                     --this.dialogHeight;
                  } else {
                     this.dialogClosing = false;
                     ++tutorialStep;
                     this.dialogHeight = 0;
                     this.tutorialTick = 0;
                  }
               } else if (this.dialogHeight < 38) {
                  ++this.dialogHeight;
               }

               GameCanvas.keyState = 0;
               break;
            default:
               break;
            }
            break;
         case 1:
            switch(tutorialStep) {
            case 0:
               if (this.dialogHeight == 38 && !this.dialogClosing && (GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  ++this.page;
                  if (this.page == this.pageCount && this.nextDialogPage()) {
                     ++tutorialStep;
                     this.tutorialTick = 0;
                     this.dialogHeight = 0;
                  }
               }

               if (this.dialogClosing) {
                  if (this.dialogHeight > 0) {
                     --this.dialogHeight;
                  } else {
                     this.dialogClosing = false;
                     ++tutorialStep;
                     this.dialogHeight = 0;
                     this.tutorialTick = 0;
                  }
               } else if (this.dialogHeight < 38) {
                  ++this.dialogHeight;
               }

               GameCanvas.keyState = 0;
               break;
            case 1:
               if ((GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  if (canAct) {
                     actionDone = true;
                  }
               }
               break;
            // This step turns pages on the confirm key even before the panel reaches full height.
            case 3:
               if ((GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  ++this.page;
                  if (this.page == this.pageCount && this.nextDialogPage()) {
                     ++tutorialStep;
                     this.tutorialTick = 0;
                     this.dialogHeight = 0;
                  }
               }

               if (this.dialogClosing) {
                  if (this.dialogHeight > 0) {
                     --this.dialogHeight;
                  } else {
                     this.dialogClosing = false;
                     ++tutorialStep;
                     this.dialogHeight = 0;
                     this.tutorialTick = 0;
                  }
               } else if (this.dialogHeight < 38) {
                  ++this.dialogHeight;
               }

               GameCanvas.keyState = 0;
               break;
            // Waits for the player's special animation to finish, then starts the next dialog.
            case 4:
               if (this.playerUnit.currentAnim() == this.playerUnit.specialAnim && this.playerUnit.animDone) {
                  this.tutorialTick = 0;
                  ++tutorialStep;
                  this.dialogScript = "$3N\u597d\u4e86\uff0c\u770b\u6765\u73b2\u73d1\u5854\u7684\u4f7f\u7528\u65b9\u6cd5\u4f60\u4e5f\u5b66\u4f1a\u4e86\uff0c\u6211\u518d\u53ec\u5524\u70b9\u5c0f\u5175\uff0c\u4f60\u5728\u5b9e\u6218\u4e2d\u4e86\u89e3\u4e00\u4e0b\u73b2\u73d1\u5854\u7684\u5a01\u529b\u5427\u3002";
                  this.nextDialogPage();
                  this.dialogHeight = 0;
               }
               break;
            case 5:
               if (this.dialogHeight == 38 && !this.dialogClosing && (GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  ++this.page;
                  // The end of this dialog ends tutorial 1 and releases its trigger slot.
                  if (this.page == this.pageCount && this.nextDialogPage()) {
                     ++tutorialStep;
                     this.tutorialTick = 0;
                     this.dialogHeight = 0;
                     tutorialActive = false;
                     tutorialStep = 0;
                     this.removeSlot(this.tutorialTrigger);
                     this.tutorialTrigger = -1;
                     this.dialogHeight = 0;
                  }
               }

               if (this.dialogClosing) {
                  if (this.dialogHeight > 0) {
                     --this.dialogHeight;
                  } else {
                     this.dialogClosing = false;
                     ++tutorialStep;
                     this.dialogHeight = 0;
                     this.tutorialTick = 0;
                  }
               } else if (this.dialogHeight < 38) {
                  ++this.dialogHeight;
               }

               GameCanvas.keyState = 0;
               break;
            default:
               break;
            }
            break;
         case 2:
            switch(tutorialStep) {
            case 0:
            case 2:
               if ((GameCanvas.keyState & 0x20) != 0) {
                  GameCanvas.keyState = 0;
                  if (canAct) {
                     // Closing the box moves the souls of the first three weapons into
                     // Actor.killCount. At least three weapons must exist.
                     for(int i = 0; i < 3; ++i) {
                        // Unit.squads must hold Turret objects.
                        Turret item = (Turret)Unit.squads.elementAt(i);
                        Actor.killCount += item.cooldown;
                        item.cooldown = 0;
                     }

                     actionDone = true;
                  }
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }

      // A key press releases the message box once paint reports it ready. paint's popup then sets
      // messageDone, which ends the message and releases its slot.
      if (this.messageActive && this.gameState == 1) {
         if (GameCanvas.keyState != 0 && this.messageReady) {
            GameCanvas.keyState = 0;
            this.messageWaiting = false;
         }

         if (this.messageDone) {
            this.messageActive = false;
            this.removeSlot(this.messageTrigger);
            this.messageTrigger = -1;
         }
      }

      if (this.finishOnLand && this.playerUnit.animDone) {
         this.enterLevel();
      }

      // Each handled choice key returns from tick. Key 4 moves down and key 2 up within
      // 0..choiceLast. The confirm key acts on the selection, and 0x80 cancels and re-enables
      // play.
      if (this.choiceActive && this.messageWaiting) {
         if ((GameCanvas.keyState & 4) != 0) {
            ++this.choiceIndex;
            if (this.choiceIndex > this.choiceLast) {
               this.choiceIndex = this.choiceLast;
            }

            GameCanvas.keyState = 0;
            return;
         }

         if ((GameCanvas.keyState & 2) != 0) {
            --this.choiceIndex;
            if (this.choiceIndex < 0) {
               this.choiceIndex = 0;
            }

            GameCanvas.keyState = 0;
            return;
         }

         if ((GameCanvas.keyState & 0x20) != 0) {
            if (this.choiceIndex == this.choiceLast) {
               this.objects[this.triggerIndex].activate();
               this.messageWaiting = false;
            } else if (this.choiceIndex == this.choiceLast - 1) {
               switch(GameCanvas2.lastCode) {
               case 8:
                  GameCanvas2.lastCode = 26;
                  jumpLevel = true;
                  enteredFromRight = false;
                  this.enterLevel();
                  break;
               case 11:
                  GameCanvas2.lastCode = 38;
                  enteredFromRight = false;
                  jumpLevel = true;
                  this.enterLevel();
                  break;
               case 15:
                  GameCanvas2.lastCode = 14;
                  jumpLevel = true;
                  enteredFromRight = true;
                  this.enterLevel();
                  break;
               case 23:
                  GameCanvas2.lastCode = 38;
                  enteredFromRight = true;
                  jumpLevel = true;
                  this.enterLevel();
                  break;
               default:
                  break;
               }
            }

            GameCanvas.keyState = 0;
            return;
         }

         if ((GameCanvas.keyState & 0x80) != 0) {
            this.choiceActive = false;
            this.levelDone = false;
            this.messageWaiting = false;
            GameCanvas.keyState = 0;
            return;
         }
      }

      // The HUD slides 1 px per tick, between 0 and 25.
      if (hudVisible && GameCanvas.hudSlide < 25) {
         ++GameCanvas.hudSlide;
      }

      if (!hudVisible && GameCanvas.hudSlide > 0) {
         --GameCanvas.hudSlide;
      }

      if (this.gameState == 1) {
         // Start gate: once no type-10 effect remains, an idle player is frozen (no control, zero
         // speed) and levelDone is set so the opening dialog can run. Without a player, or below
         // code 9, it starts without freezing. Otherwise it keeps waiting.
         if (this.waitingStart) {
            boolean ready = true;
            for(Entity node = this.effectList.next; node != null; node = node.next) {
               if (((Actor)node.value).type == 10) {
                  ready = false;
                  break;
               }
            }

            if (ready) {
               if (this.playerUnit != null && this.playerUnit.idle) {
                  this.levelDone = true;
                  this.waitingStart = false;
                  this.playerUnit.controllable = false;
                  Unit player = this.playerUnit;
                  this.playerUnit.speedY = 0;
                  player.speedX = 0;
                  this.playerUnit.actionTime = 0L;
               } else if (this.playerUnit == null || GameCanvas2.lastCode < 9) {
                  this.levelDone = true;
                  this.waitingStart = false;
               }
            }
         } else {
            // Slide-in: while the HUD is hidden, the panel grows 2 px and the portrait moves 4 px
            // per tick. Key 0x2000 snaps it open. At full height the portrait rests at its edge,
            // 0x2000 skips the whole dialog, and the confirm key turns pages.
            if (this.levelDone && GameCanvas.hudSlide == 0 && this.dialogActive) {
               if (this.dialogHeight >= 38) {
                  this.dialogSliding = false;
                  if (this.speakerLeft) {
                     this.portraitX = 0;
                  } else if (this.portrait != null) {
                     this.portraitX = GameCanvas.screenWidth - this.portrait.width;
                  }

                  boolean closing = false;
                  if ((GameCanvas.keyState & 0x2000) != 0) {
                     closing = true;
                     GameCanvas.keyState = 0;
                     this.pageCount = 0;
                  }

                  if ((GameCanvas.keyState & 0x20) != 0) {
                     GameCanvas.keyState = 0;
                     ++this.page;
                     if (this.page == this.pageCount) {
                        closing = this.nextDialogPage();
                     }
                  }

                  // Closing starts the slide-out by shrinking 2 px below full height and marks the
                  // dialog dismissed.
                  if (closing) {
                     this.pageCount = 0;
                     this.dialogHeight -= 2;
                     this.dialogDismissed = true;
                  }
               } else if (!this.dialogDismissed) {
                  if ((GameCanvas.keyState & 0x2000) != 0) {
                     GameCanvas.keyState = 0;
                     this.dialogHeight = 38;
                     if (this.speakerLeft) {
                        this.portraitX = 0;
                     } else if (this.portrait != null) {
                        this.portraitX = -this.portrait.width;
                     }
                  } else {
                     this.dialogHeight += 2;
                     if (this.speakerLeft) {
                        this.portraitX += 4;
                     } else {
                        this.portraitX -= 4;
                     }
                  }
               }
            }

            // Slide-out: the panel shrinks 2 px per tick, or 0x2000 hides it at once. At 0 the
            // dialog ends and its trigger slot is released.
            if ((!this.levelDone || this.dialogDismissed) && this.dialogActive) {
               if (this.dialogHeight <= 0) {
                  this.dialogDismissed = false;
                  this.dialogActive = false;
                  this.removeSlot(this.dialogTrigger);
                  this.dialogTrigger = -1;
               } else if ((GameCanvas.keyState & 0x2000) != 0) {
                  GameCanvas.keyState = 0;
                  this.dialogHeight = 0;
                  if (this.speakerLeft) {
                     if (this.portrait != null) {
                        this.portraitX = -this.portrait.width;
                     }
                  } else {
                     this.portraitX = GameCanvas.screenWidth;
                  }
               } else {
                  this.dialogHeight -= 2;
                  if (this.speakerLeft) {
                     this.portraitX -= 4;
                  } else {
                     this.portraitX += 4;
                  }
               }

               this.dialogSliding = true;
            }
         }
      }

      // playTime and the countdown advance only during real play.
      if (!this.levelDone && !this.waitingStart && this.gameState == 1) {
         playTime += 50L;
         if (this.countdown != -1L) {
            this.countdown -= 50L;
            if (this.countdown <= 0L) {
               this.countdown = 0L;
            }
         }
      }

      // Toggles every 150 ms of frameTime while arrowTimer is above 0.
      if (this.arrowTimer > 0 && this.frameTime - this.blinkTime > 150L) {
         this.blinkTime = this.frameTime;
         this.arrowBlink = !this.arrowBlink;
      }

      // frameTime advances 50 per tick, so the 25 ms gate passes every tick. The layer moves 2 px
      // left and wraps by one width: with width 240, -242 becomes -2.
      switch(stageType) {
      case 0:
      case 1:
         if (Sprite.fogLayer != null && this.frameTime - this.layerTime > 25L) {
            this.layerTime = this.frameTime;
            this.layerScroll -= 2;
            if (this.layerScroll < -Sprite.fogLayer.width) {
               this.layerScroll += Sprite.fogLayer.width;
            }
         }
         break;
      case 4:
         if (Sprite.hillLayer != null && this.frameTime - this.layerTime > 25L) {
            this.layerTime = this.frameTime;
            this.layerScroll -= 2;
            if (this.layerScroll < -Sprite.hillLayer.width) {
               this.layerScroll += Sprite.hillLayer.width;
            }
         }
         break;
      default:
         break;
      }

      // Update order is fixed: walls, coins, players, pickups, turrets, bullets, enemies, effects,
      // traps.
      updateList(this.wallList);
      updateList(this.coinList);
      updateList(this.playerEntities);
      updateList(this.pickupList);
      updateList(this.turretList);
      updateList(this.bulletList);
      updateList(this.enemyList);
      updateList(this.effectList);
      updateList(this.trapList);
      // Nodes in wallList and coinList must hold Units, since they are cast and flagged refreshed.
      markUnits(this.wallList);
      markUnits(this.coinList);

      // Projectiles get a final update pass and the list is emptied, so it holds entries for one
      // tick only.
      for(Entity node = this.projectileList.next; node != null; node = node.next) {
         ((Actor)node.value).finishUpdate();
      }

      this.projectileList.clear();
      // The camera follows the positions from this tick's updates.
      this.updateCamera();
      if (this.firstTick) {
         // Track 1 + stageType, except stage 3 plays 3 and stage 5 plays 5. Stage 0 plays 1.
         int track = 1 + stageType;
         if (stageType == 3) {
            track = 3;
         } else if (stageType == 5) {
            track = 5;
         }

         Sprite.playMusic(track);
         switch(stageType) {
         case 6:
            for(int i = 0; i < 40; ++i) {
               Actor.spawnWeather(this, 1);
            }
            break;
         default:
            break;
         }

         this.firstTick = false;
      }

   }

   /**
    * Formats milliseconds as m:ss, or h:mm:ss once an hour has passed. 3725000 gives "1:02:05",
    * 65000 gives "1:05" and 5000 gives "0:05".
    */
   public static String formatTime(long millis) {
      long seconds;
      long minutes;
      long hours = (minutes = (seconds = millis / 1000L) / 60L) / 60L;
      long mins = minutes - hours * 60L;
      long secs = seconds - minutes * 60L;
      String text = "";
      if (hours > 0L) {
         text = text + "" + hours + ":";
         if (mins < 10L) {
            text = text + "0";
         }
      }

      String result = text + "" + mins + ":";
      if (secs < 10L) {
         result = result + "0";
      }

      return result + secs;
   }

   private static void updateList(Entity list) {
      for(Entity node = list.next; node != null; node = node.next) {
         ((Actor)node.value).update();
      }

   }

   /**
    * Sets refreshed on each node's Unit. The next node is read before the flag is set.
    */
   private static void markUnits(Entity list) {
      Entity node = list.next;

      while(node != null) {
         Unit unit = (Unit)node.value;
         node = node.next;
         unit.refreshed = true;
      }

   }

   // Script format: segments "$<speaker digit><side L/N/R><text>[#<icon digit>]"
   public final boolean nextDialogPage() {
      // Reads the first $-segment. It returns false after loading it and true, with lines cleared,
      // when no script remains. One digit is read for the speaker and one for the icon, so a
      // non-digit there throws. The segment needs at least 3 characters.
      if (this.dialogScript != null && this.dialogScript.length() != 0) {
         String script;
         int end = (script = this.dialogScript).length();
         int nextStart;
         // A segment runs up to the next '$' after its own, or to the end.
         if ((nextStart = script.indexOf("$", 1)) != -1) {
            end = nextStart;
         }

         char speakerChar = script.charAt(1);
         this.speaker = (byte)Integer.parseInt(new Character(speakerChar).toString());
         // The speaker digit picks name text 301 + speaker and portrait sprite set 78 + speaker.
         this.speakerName = Entity.getText(301 + this.speaker);
         char side = script.charAt(2);
         this.speakerLeft = side == 'L';
         // 'N' shows no portrait. Left speakers use frame 0 and start just off the left edge.
         // Others use frame 1 and start at the right edge. Speaker 3 has the two frames swapped.
         if (side == 'N') {
            this.portrait = null;
         } else if (this.speakerLeft) {
            Sprite.load(78 + this.speaker);
            if (this.speaker != 3) {
               this.portrait = Sprite.sprites[78 + this.speaker][0];
            } else {
               this.portrait = Sprite.sprites[78 + this.speaker][1];
            }

            this.portraitX = -this.portrait.width;
         } else {
            Sprite.load(78 + this.speaker);
            if (this.speaker != 3) {
               this.portrait = Sprite.sprites[78 + this.speaker][1];
            } else {
               this.portrait = Sprite.sprites[78 + this.speaker][0];
            }

            this.portraitX = GameCanvas.screenWidth;
         }

         String line;
         int iconAt;
         // 35 is '#'. A following digit selects the icon drawn after the last line of the last
         // page.
         if ((iconAt = (line = script.substring(3, end)).indexOf(35)) != -1) {
            char iconChar = line.charAt(iconAt + 1);
            this.dialogIcon = (byte)Integer.parseInt(new Character(iconChar).toString());
            line = line.substring(0, iconAt);
         } else {
            this.dialogIcon = -1;
         }

         if (this.portrait != null) {
            line = this.speakerName + "\uff1a" + line;
         }

         this.dialogScript = this.dialogScript.substring(end, this.dialogScript.length());
         // %U and %B are replaced, and the text is wrapped to the screen width minus 36 px with
         // '|' as the forced break.
         this.dialogLines = TextResource.wrapText(Entity.replaceAll(Entity.replaceAll(line, "%U", GameCanvas2.getPrefix(false)), "%B", Entity.getText(176)), this.screenWidth2 - 36, GameCanvas2.tinyFont, '|');
         // The panel text area is 30 px, so a 14 px font gives 2 lines per page. The page count
         // rounds up: 5 lines make 3 pages.
         this.linesPerPage = 30 / GameCanvas2.tinyFont.getHeight();
         this.pageCount = this.dialogLines.length / this.linesPerPage;
         if (this.dialogLines.length % this.linesPerPage != 0) {
            ++this.pageCount;
         }

         this.page = 0;
         return false;
      }

      this.pageCount = 0;
      this.page = 0;
      this.dialogLines = null;
      return true;
   }

   /**
    * Draws up to six parallax layers, each only if loaded: far, cloud, hill, tree, bush, grass.
    * Each layer's y comes from a per-stage formula lifted by dialogHeight. Its x is scrollX
    * divided by a per-layer factor, modulo its width, so a bigger divisor scrolls slower.
    */
   private void drawBackground(Graphics graphics) {
      graphics.setColor(-256);
      if (Sprite.farLayer != null) {
         int y = -GameCanvas.hudSlide;
         switch(stageType) {
         case 0:
            if (GameCanvas2.lastCode != 17) {
               y += this.screenHeight2 - Sprite.farLayer.height - this.dialogHeight + Actor.groundOffsets[stageType] - 10 - this.scrollY;
               break;
            }

            y += this.screenHeight2 - Sprite.farLayer.height - this.dialogHeight - this.scrollY;
            break;
         case 1:
            y += -this.dialogHeight + this.scrollY / 2 % Sprite.farLayer.height;
            break;
         case 2:
            y += -this.dialogHeight + Sprite.farLayer.height + (this.scrollY >> 3) % Sprite.farLayer.height;
            break;
         case 3:
            y += -this.dialogHeight + Sprite.farLayer.height + 10 + (this.scrollY >> 5) % Sprite.farLayer.height;
            break;
         case 4:
            y += -this.dialogHeight + (this.scrollY >> 1) % Sprite.farLayer.height;
            break;
         case 7:
            y += -this.scrollY + GameCanvas.screenHeight - Sprite.farLayer.height - this.dialogHeight - 80;
            break;
         default:
            break;
         }

         int x;
         if (stageType != 7) {
            // scrollX is at most 0, so x starts at or left of 0 and the loop tiles rightwards.
            // With scrollX -700 and width 240: -700/7 = -100, so copies go at -100, 140 and so on.
            x = this.scrollX / 7 % Sprite.farLayer.width;
         } else {
            x = this.scrollX % Sprite.farLayer.width;
         }

         if (this.shaking) {
            y += this.shakeY;
            x += this.shakeX;
         }

         for(; x < this.screenWidth2; x += Sprite.farLayer.width) {
            Sprite.farLayer.draw(graphics, x, y);
         }
      }

      if (Sprite.cloudLayer != null) {
         int y = -GameCanvas.hudSlide;
         switch(stageType) {
         case 0:
            y += this.screenHeight2 - 3 * Sprite.cloudLayer.height + 10 - this.dialogHeight - this.scrollY;
            break;
         case 1:
            y += this.screenHeight2 - Sprite.cloudLayer.height - this.dialogHeight - 60 + this.scrollY / 4 % Sprite.cloudLayer.height;
            break;
         case 2:
            y += Sprite.farLayer.height + 40 - this.dialogHeight + (this.scrollY >> 4) % Sprite.cloudLayer.height;
            break;
         case 3:
            y += Sprite.farLayer.height + 50 - this.dialogHeight + (this.scrollY >> 6) % Sprite.cloudLayer.height;
            break;
         case 4:
            y -= this.dialogHeight;
            break;
         case 5:
            y += -this.dialogHeight - this.scrollY / 2 % Sprite.cloudLayer.height;
            break;
         default:
            break;
         }

         int x;
         if (stageType == 4) {
            // Stage 4 alternates the cloud layer with frame 1 of sprite set 92, so its pattern
            // repeats every two widths.
            x = this.scrollX / 2 % (2 * Sprite.cloudLayer.width);
         } else if (stageType == 0) {
            x = this.scrollX / 2 % Sprite.cloudLayer.width;
         } else {
            x = this.scrollX / 6 % Sprite.cloudLayer.width;
         }

         if (this.shaking) {
            y += this.shakeY;
            x += this.shakeX;
         }

         while(x < this.screenWidth2) {
            Sprite.cloudLayer.draw(graphics, x, y);
            x += Sprite.cloudLayer.width;
            if (stageType == 4 && x < this.screenWidth2) {
               Sprite.sprites[92][1].draw(graphics, x, y);
               x += Sprite.cloudLayer.width;
            }
         }
      }

      if (Sprite.hillLayer != null) {
         int y = -GameCanvas.hudSlide;
         switch(stageType) {
         case 0:
            y = this.screenHeight2 - Sprite.hillLayer.height - this.dialogHeight + Actor.groundOffsets[stageType] - 10 - this.scrollY;
            break;
         case 1:
            y += this.screenHeight2 - Sprite.hillLayer.height - this.dialogHeight - 40 - this.scrollY / 2 % Sprite.hillLayer.height;
            break;
         case 2:
            y += this.screenHeight2 - Sprite.hillLayer.height - this.dialogHeight - 10 - (this.scrollY >> 4) % Sprite.hillLayer.height;
            break;
         case 3:
            y += this.screenHeight2 - Sprite.hillLayer.height - this.dialogHeight - 5;
            break;
         case 4:
            y += (this.screenHeight2 >> 1) - 40 - this.dialogHeight + this.scrollY / 3 % Sprite.hillLayer.height;
            break;
         default:
            break;
         }

         int x = this.scrollX / 5 % Sprite.hillLayer.width;
         if (this.shaking) {
            y += this.shakeY;
            x += this.shakeX;
         }

         if (stageType != 4) {
            for(; x < this.screenWidth2; x += Sprite.hillLayer.width) {
               Sprite.hillLayer.draw(graphics, x, y);
            }
         } else if (Sprite.hillLayer != null) {
            int layerWidth = Sprite.hillLayer.width;
            int limit = GameCanvas.screenWidth;

            for(int layerX = this.layerScroll; layerX <= limit; layerX += layerWidth) {
               Sprite.hillLayer.draw(graphics, layerX, -this.dialogHeight);
            }
         }
      }

      if (Sprite.treeLayer != null) {
         int y = -GameCanvas.hudSlide;
         switch(stageType) {
         case 0:
            y = this.screenHeight2 - Sprite.treeLayer.height - this.dialogHeight + Actor.groundOffsets[stageType] + 10 - this.scrollY;
            break;
         case 1:
            y += this.screenHeight2 - Sprite.treeLayer.height - this.dialogHeight - 20 - (this.scrollY >> 1) % Sprite.treeLayer.height;
            break;
         case 2:
            y += this.screenHeight2 - Sprite.treeLayer.height - this.dialogHeight - 25 - (this.scrollY >> 5) % Sprite.treeLayer.height;
            break;
         case 3:
            y += this.screenHeight2 - Sprite.treeLayer.height - this.dialogHeight - 5 - (this.scrollY >> 6) % (Sprite.treeLayer.height + 20);
            break;
         case 4:
            y = -this.dialogHeight + this.scrollY / 3 % Sprite.treeLayer.height;
            break;
         default:
            break;
         }

         int x = this.scrollX / 4 % Sprite.treeLayer.width;
         // The tree layer drops 5 px once the dialog panel is above 4 px.
         if (this.dialogHeight > 4) {
            y += 5;
         }

         if (this.shaking) {
            y += this.shakeY;
            x += this.shakeX;
         }

         for(; x < this.screenWidth2; x += Sprite.treeLayer.width) {
            Sprite.treeLayer.draw(graphics, x, y);
         }
      }

      if (Sprite.bushLayer != null) {
         int y = -GameCanvas.hudSlide;
         switch(stageType) {
         case 2:
            y += this.screenHeight2 - Sprite.bushLayer.height - this.dialogHeight - 20 - (this.scrollY >> 3) % Sprite.bushLayer.height;
            break;
         case 3:
            y += this.screenHeight2 - Sprite.bushLayer.height - this.dialogHeight - (this.scrollY >> 5) % (Sprite.bushLayer.height + 20);
            break;
         default:
            break;
         }

         int x = this.scrollX / 3 % Sprite.bushLayer.width;
         if (this.shaking) {
            y += this.shakeY;
            x += this.shakeX;
         }

         for(; x < this.screenWidth2; x += Sprite.bushLayer.width) {
            Sprite.bushLayer.draw(graphics, x, y);
         }
      }

      if (Sprite.grassLayer != null) {
         int y = -GameCanvas.hudSlide;
         switch(stageType) {
         case 2:
            y += this.screenHeight2 - Sprite.grassLayer.height - this.dialogHeight - 15 - (this.scrollY >> 2) % Sprite.grassLayer.height;
            break;
         case 3:
            y += this.screenHeight2 - Sprite.grassLayer.height - this.dialogHeight - this.scrollY;
            break;
         default:
            break;
         }

         int x = this.scrollX / 2 % Sprite.grassLayer.width;
         if (this.shaking) {
            y += this.shakeY;
            x += this.shakeX;
         }

         for(; x < this.screenWidth2; x += Sprite.grassLayer.width) {
            Sprite.grassLayer.draw(graphics, x, y);
         }
      }

   }

   /**
    * Draws the 38 px dialog panel raised by dialogHeight: a filled body, four-line borders top and
    * bottom, corner sprites, and the current page's lines at x 18.
    */
   private void drawDialogPanel(Graphics graphics) {
      graphics.setColor(4725528);
      graphics.fillRect(0, this.screenHeight2 - this.dialogHeight + 4, this.screenWidth2, this.dialogHeight);
      Sprite corner = Sprite.sprites[96][0];
      graphics.setColor(0);
      graphics.drawLine(12, this.screenHeight2 - this.dialogHeight, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight);
      graphics.setColor(16751879);
      graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 1, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 1);
      graphics.setColor(16478464);
      graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 2, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 2);
      graphics.setColor(16753930);
      graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 3, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 3);
      graphics.setColor(0);
      graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 1, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 1);
      graphics.setColor(16751879);
      graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 2, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 2);
      graphics.setColor(16478464);
      graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 3, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 3);
      graphics.setColor(16753930);
      graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 4, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 4);
      Sprite.sprites[96][0].draw(graphics, 0, this.screenHeight2 - this.dialogHeight);
      Sprite.sprites[96][2].draw(graphics, 0, this.screenHeight2 - this.dialogHeight + 38 - corner.height);
      Sprite.sprites[96][1].draw(graphics, this.screenWidth2 - corner.width, this.screenHeight2 - this.dialogHeight);
      Sprite.sprites[96][3].draw(graphics, this.screenWidth2 - corner.width, this.screenHeight2 - this.dialogHeight + 38 - corner.height);
      if (this.pageCount > 0) {
         graphics.setColor(-1);
         graphics.setFont(GameCanvas2.tinyFont);
         int height = GameCanvas2.tinyFont.getHeight();
         int line;
         int end;
         // Shows lines linesPerPage*page up to the next page start, capped at the line count.
         if ((end = (line = this.linesPerPage * this.page) + this.linesPerPage) > this.dialogLines.length) {
            end = this.dialogLines.length;
         }

         int textY = this.screenHeight2 - this.dialogHeight + height / 2 + 1;

         for(; line < end; ++line) {
            graphics.drawString(this.dialogLines[line], 18, textY - 1, 20);
            textY += height;
         }
      }

   }

   /**
    * Advances the weapon-swap animation by one frame: frames 0–1, 2–3 and 4–5 each use one fixed
    * offset set. At frame 6 it zeroes the offsets, resets the counter and returns true.
    */
   private boolean animateWeaponSwap() {
      if (this.bossPhase < 2) {
         this.offsetY3 = 15;
         this.offsetX3 = 10;
         this.offsetX2 = -40;
         this.offsetY2 = 5;
         this.offsetX1 = -24;
         this.offsetY1 = -17;
      } else if (this.bossPhase < 4) {
         this.offsetX1 = 0;
         this.offsetY1 = -30;
         this.offsetX2 = -46;
         this.offsetY2 = 16;
         this.offsetX3 = 20;
         this.offsetY3 = 35;
      } else {
         if (this.bossPhase >= 6) {
            this.bossPhase = 0;
            this.offsetX1 = 0;
            this.offsetY1 = 0;
            this.offsetX2 = 0;
            this.offsetY2 = 0;
            this.offsetX3 = 0;
            this.offsetY3 = 0;
            return true;
         }

         this.offsetX1 = 0;
         this.offsetY1 = -34;
         this.offsetX2 = -67;
         this.offsetY2 = 6;
         this.offsetX3 = 5;
         this.offsetY3 = 41;
      }

      ++this.bossPhase;
      return false;
   }

   /**
    * Draws the weapon wheel at the right edge. The top frame shows the current weapon (weaponId
    * 8–10), and two lower slots show the others. Icons are hidden during the swap animation and
    * when too few squads are enabled.
    */
   private void drawWeaponWheel(Graphics graphics, int x, int y) {
      Sprite icon = null;
      Sprite topFrame = Sprite.sprites[140][0];
      Sprite slotFrame = Sprite.sprites[141][0];
      // With three squads, the left slot shows the next weapon in the cycle 0→1→2→0. With two, it
      // shows the other active squad's type.
      int weapon = Actor.weaponId - 8;
      if (GameCanvas2.enabledSquadCount() == 3) {
         switch(weapon) {
         case 0:
            weapon = 1;
            break;
         case 1:
            weapon = 2;
            break;
         case 2:
            weapon = 0;
            break;
         default:
            break;
         }
      } else if (GameCanvas2.enabledSquadCount() == 2) {
         for(int i = 0; i < Unit.squads.size(); ++i) {
            Turret item = (Turret)Unit.squads.elementAt(i);
            Item base = item;
            if (item.active && weapon != base.type) {
               weapon = base.type;
               break;
            }
         }
      }

      int leftWeapon = weapon;
      switch(weapon) {
      case 0:
         icon = Sprite.sprites[64][0];
         break;
      case 1:
         icon = Sprite.sprites[64][1];
         break;
      case 2:
         icon = Sprite.sprites[64][2];
         break;
      default:
         break;
      }

      // The lower slots sit at the right edge, two slot widths wide. The left one also gets the
      // animation offset and the 10 px lift.
      int leftX = canvasWidth - (slotFrame.width << 1);
      int slotY = 0 + topFrame.height;
      slotFrame.draw(graphics, leftX + this.offsetX1, slotY + y + this.offsetY1 - this.hintOffsetY);
      int leftIconX = leftX + (slotFrame.width - icon.width) / 2;
      int leftIconY = slotY + (slotFrame.height - icon.height) / 2;
      if (GameCanvas2.enabledSquadCount() != 1 && !hideHints) {
         icon.draw(graphics, leftIconX + this.offsetX1, leftIconY + y + this.offsetY1 - this.hintOffsetY + 1);
      }

      byte rightWeapon = 0;
      // The right slot, used only with three squads, shows the active type that is neither the
      // left slot nor the current weapon.
      if (GameCanvas2.enabledSquadCount() == 3) {
         for(int i = 0; i < Unit.squads.size(); ++i) {
            Turret item = (Turret)Unit.squads.elementAt(i);
            Item base = item;
            if (item.active && leftWeapon != base.type && Actor.weaponId - 8 != base.type) {
               rightWeapon = base.type;
               break;
            }
         }
      }

      switch(rightWeapon) {
      case 0:
         icon = Sprite.sprites[64][0];
         break;
      case 1:
         icon = Sprite.sprites[64][1];
         break;
      case 2:
         icon = Sprite.sprites[64][2];
         break;
      default:
         break;
      }

      int rightX = leftX + slotFrame.width;
      int rightY = slotY;
      slotFrame.draw(graphics, rightX + this.offsetX2, rightY + y + this.offsetY2 - this.hintOffsetY);
      int rightIconX = rightX + (slotFrame.width - icon.width) / 2;
      int rightIconY = rightY + (slotFrame.height - icon.height) / 2;
      if (GameCanvas2.enabledSquadCount() != 1 && GameCanvas2.enabledSquadCount() != 2 && !hideHints) {
         icon.draw(graphics, rightIconX + this.offsetX2, rightIconY + y + this.offsetY2 - this.hintOffsetY + 1);
      }

      // The current weapon's sprite from set 63 is centred in the top frame.
      Sprite current = Sprite.sprites[63][Actor.weaponId - 8];
      int topY = slotY - topFrame.height;
      int topX = leftX + (canvasWidth - leftX - topFrame.width) / 2;
      topFrame.draw(graphics, topX + this.offsetX3, topY + y + this.offsetY3);
      if (!hideHints) {
         current.draw(graphics, topX + (topFrame.width - current.width) / 2 + this.offsetX3, topY + (topFrame.height - current.height) / 2 + y + this.offsetY3);
      }

   }

   /**
    * Draws one frame. Some screens end it early: exiting, paused, loading fade, intro, no camera
    * yet. Beyond drawing, it also advances the intro, fades, tutorial timelines and popup results
    * that tick relies on.
    */
   public final void paint(Graphics graphics) {
      if (exiting) {
         super.paint(graphics);
         return;
      }

      graphics.setFont(GameCanvas2.tinyFont);
      if (animating) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         if (GameCanvas2.flashOn) {
            graphics.setColor(-1);
            graphics.drawString("\u6e38\u620f\u6682\u505c", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
         }

         return;
      }

      if (GameCanvas.fadeStep < GameCanvas.fadeMax) {
         GameCanvas.drawLoading(graphics);
         return;
      }

      // Reveals the intro: the clip widens 3 px per frame up to the screen width minus 10, then
      // the next line starts at 10 px. After the last line is uncovered, super.gameState becomes
      // -1 and tick resumes.
      if (super.gameState == 0) {
         // intro text revealed line by line
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
         if (this.introLine < this.introLines.length - 1) {
            if (this.introWidth < this.screenWidth2 - 10) {
               this.introWidth += 3;
            } else {
               ++this.introLine;
               this.introHeight += GameCanvas2.tinyFont.getHeight() + 2;
               if (this.introLine < this.introLines.length) {
                  this.introWidth = 10;
               }
            }
         } else if (this.introWidth < this.screenWidth2 - 10) {
            this.introWidth += 3;
         } else {
            super.gameState = -1;
         }

         graphics.setColor(-1);

         for(int i = 0; i < this.introLine; ++i) {
            graphics.drawString(this.introLines[i], this.screenWidth2 >> 1, this.introY + i * (GameCanvas2.tinyFont.getHeight() + 2), 17);
         }

         graphics.setClip(this.introX, this.introY, this.introWidth, this.introHeight);
         graphics.drawString(this.introLines[this.introLine], this.screenWidth2 >> 1, this.introY + this.introLine * (GameCanvas2.tinyFont.getHeight() + 2), 17);
         return;
      }

      if (!this.cameraReady) {
         return;
      }

      graphics.setColor(Sprite.bgColor);
      graphics.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
      // First visible tile column. With scrollX -330 it is column 20, and startX = -330 % 16 = -10
      // draws it at x -10.
      short firstCol = (short)(-this.scrollX / 16);
      short firstRow = (short)(-this.scrollY / 16);
      if (firstCol < 0) {
         firstCol = 0;
      }

      if (firstRow < 0) {
         firstRow = 0;
      }

      short lastRow;
      // Only the last row is clamped. Columns rely on updateCamera keeping scrollX at least
      // screenWidth2 - worldWidth.
      if ((lastRow = (short)(firstRow + this.screenHeight2 / 16)) >= this.mapRows) {
         lastRow = (short)(this.mapRows - 1);
      }

      int startX;
      if (this.scrollX < 0) {
         startX = this.scrollX % 16;
      } else {
         startX = this.scrollX;
      }

      int backOffset;
      if (this.scrollY < 0) {
         backOffset = this.scrollY % 16;
      } else {
         backOffset = this.scrollY;
      }

      // Rows are drawn upward from the bottom of the screen, since row 0 is the map's bottom row.
      // The dialog panel and the HUD slide lift them.
      int backY = this.screenHeight2 - backOffset - this.dialogHeight - 16 - GameCanvas.hudSlide;
      if (this.shaking) {
         backY += this.shakeY;
         startX += this.shakeX;
      }

      graphics.setColor(-256);
      this.drawBackground(graphics);
      if (this.backSprites != null) {
         for(short row = firstRow; row <= lastRow; ++row) {
            int x = startX;
            short col = firstCol;

            while(x < this.screenWidth2) {
               int tile;
               // Background tiles outside the loaded sprite range are skipped.
               if ((tile = this.backTiles[col][row]) >= 0 && tile < this.backSprites.length) {
                  this.backSprites[tile].draw(graphics, x, backY);
               }

               x += 16;
               ++col;
            }

            backY -= 16;
         }
      }

      int tileOffset;
      if (this.scrollY < 0) {
         tileOffset = this.scrollY % 16;
      } else {
         tileOffset = this.scrollY;
      }

      int tileY = this.screenHeight2 - tileOffset - this.dialogHeight - 16 - GameCanvas.hudSlide;
      if (this.shaking) {
         tileY += this.shakeY;
         startX += this.shakeX;
      }

      for(short row = firstRow; row <= lastRow; ++row) {
         int x = startX;
         short col = firstCol;

         while(x < this.screenWidth2) {
            short tile;
            // -1 marks an empty tile.
            if ((tile = this.tileIndex[col][row]) >= 0) {
               this.tileSprites[tile].draw(graphics, x, tileY);
            }

            x += 16;
            ++col;
         }

         tileY -= 16;
      }

      // Later lists are drawn on top. The claw units are drawn between lists unless their health
      // is -2.
      this.drawList(graphics, this.trapList);
      this.drawList(graphics, this.pickupList);
      if (this.enemyUnitB != null && ((Actor)this.enemyUnitB).health != -2) {
         this.enemyUnitB.draw(graphics, this.scrollX, -this.scrollY - this.dialogHeight);
      }

      this.drawList(graphics, this.bulletList);
      this.drawList(graphics, this.coinList);
      if (this.enemyUnitA != null && ((Actor)this.enemyUnitA).health != -2) {
         this.enemyUnitA.draw(graphics, this.scrollX, -this.scrollY - this.dialogHeight);
      }

      this.drawList(graphics, this.wallList);
      this.drawList(graphics, this.playerEntities);
      this.drawList(graphics, this.enemyList);
      this.drawList(graphics, this.effectList);
      int decoBase = -GameCanvas.hudSlide;
      // Stages 0 and 2 tile the ground decoration across the screen. Other stages draw it at the
      // fixed decoX positions that fall on screen.
      if (Sprite.groundDeco != null) {
         int decoY = decoBase + (this.screenHeight2 - Sprite.groundDeco.height - this.dialogHeight - this.scrollY);
         if (stageType != 2 && stageType != 0) {
            for(int i = 0; i < Sprite.decoCount; ++i) {
               if (this.scrollX > Sprite.decoX[i] - Sprite.groundDeco.width && Sprite.decoX[i] > this.scrollX - this.screenWidth2) {
                  int x = this.scrollX - Sprite.decoX[i];
                  Sprite.groundDeco.draw(graphics, x, decoY);
               }
            }
         } else {
            for(int x = this.scrollX % Sprite.groundDeco.width; x < this.screenWidth2; x += Sprite.groundDeco.width) {
               Sprite.groundDeco.draw(graphics, x, decoY);
            }
         }
      }

      int pillarBase = -GameCanvas.hudSlide;
      // Each visible pillar is stacked upward from its base until it passes the top, then the base
      // is reset for the next pillar.
      if (Sprite.pillar != null) {
         int pillarY = pillarBase + (this.screenHeight2 - this.scrollY - Sprite.pillar.height);

         for(int i = 0; i < Sprite.pillarCount; ++i) {
            if (this.scrollX > Sprite.pillarX[i] - Sprite.pillar.width && Sprite.pillarX[i] > this.scrollX - this.screenWidth2) {
               int x = this.scrollX - Sprite.pillarX[i];

               for(; pillarY > -Sprite.pillar.height; pillarY -= Sprite.pillar.height) {
                  Sprite.pillar.draw(graphics, x, pillarY);
               }
            }

            pillarY = this.screenHeight2 - this.scrollY - Sprite.pillar.height;
         }
      }

      int propBase = -GameCanvas.hudSlide;
      if (Sprite.prop != null) {
         int propY = propBase + (this.screenHeight2 - Sprite.prop.height - this.dialogHeight - this.scrollY);

         for(int i = 0; i < Sprite.propCount; ++i) {
            if (this.scrollX > Sprite.propX[i] - Sprite.prop.width && Sprite.propX[i] > this.scrollX - this.screenWidth2) {
               int x = this.scrollX - Sprite.propX[i];
               Sprite.prop.draw(graphics, x, propY);
            }
         }
      }

      if (Sprite.fogLayer != null) {
         for(int x = this.scrollX / 3 % Sprite.fogLayer.width; x < this.screenWidth2; x += Sprite.fogLayer.width) {
            Sprite.fogLayer.draw(graphics, x, -30);
         }
      }

      // The boss bar is filled with 8 fractional bits: width 100, hp 300 and max 1000 give 30 px.
      if (this.bossHp > 0) {
         int barX = Sprite.sprites[12][0].width + 17 + 30;
         int barWidth = this.screenWidth2 - 2 - Sprite.sprites[39][0].width - barX - 40;
         graphics.setColor(0, 0, 0);
         graphics.drawRect(barX, 79, barWidth, 6);
         graphics.setColor(255, 255, 255);
         graphics.fillRect(barX + 1, 80, barWidth - 1, 5);
         --barWidth;
         int fill = (barWidth * this.bossHp << 8) / this.bossMaxHp >> 8;
         graphics.setColor(16766477);
         graphics.fillRect(barX + 1, 80, fill, 5);
         Sprite.load(142 + this.bossIcon);
         Sprite.sprites[142 + this.bossIcon][0].draw(graphics, 25, 35);
      }

      // The HUD moves down by 25 - hudSlide. Slot icons, counts and bars appear only once it is
      // fully out at 25.
      if (GameCanvas.hudSlide > 0 && this.playerUnit != null) {
         this.drawWeaponWheel(graphics, 0, 0);
         if (hideHints && this.animateWeaponSwap()) {
            hideHints = false;
            this.offsetX1 = 0;
            this.offsetY1 = 0;
            this.offsetX2 = 0;
            this.offsetY2 = 0;
            this.offsetX3 = 0;
            this.offsetY3 = 0;
         }

         Sprite leftBar;
         (leftBar = Sprite.sprites[44][0]).draw(graphics, 0, GameCanvas.screenHeight - leftBar.height - GameCanvas.hudSlide + 25);
         Sprite rightBar;
         (rightBar = Sprite.sprites[44][1]).draw(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - rightBar.height - GameCanvas.hudSlide + 25);
         Sprite center = Sprite.sprites[45][0];
         int centerX = GameCanvas.screenWidth - center.width >> 1;
         center.draw(graphics, centerX, GameCanvas.screenHeight - 20 - GameCanvas.hudSlide);
         Sprite.sprites[43][0].draw(graphics, centerX + 3, GameCanvas.screenHeight - 17 - GameCanvas.hudSlide);
         Sprite.sprites[43][1].draw(graphics, (GameCanvas.screenWidth >> 1) - 4, GameCanvas.screenHeight - 17 - GameCanvas.hudSlide);
         if (GameCanvas.hudSlide == 25) {
            int iconSize = Sprite.sprites[25][6].height;
            // A slot with no ammo, or no pending effects list, is cleared before drawing. Counts
            // are right-aligned at 5 px per digit.
            if (ammo1 <= 0 || Unit.pendingEffects == null) {
               keyFire1 = -1;
            }

            if (keyFire1 != -1) {
               Sprite.sprites[25][keyFire1].draw(graphics, 51, GameCanvas.screenHeight - iconSize - 2);
               int countY = GameCanvas.screenHeight - iconSize - 2;
               String count = "" + ammo1;
               Sprite.drawText(graphics, count, 51 - 5 * count.length() + Sprite.sprites[25][keyFire1].width, countY - 5 + Sprite.sprites[25][keyFire1].height, count.length());
            }

            Sprite.sprites[91][slotA].draw(graphics, 51, GameCanvas.screenHeight - iconSize - 2);
            int slot2X = iconSize + 51 + 7;
            if (ammo2 <= 0 || Unit.pendingEffects == null) {
               keyFire2 = -1;
            }

            if (keyFire2 != -1) {
               Sprite.sprites[25][keyFire2].draw(graphics, slot2X, GameCanvas.screenHeight - iconSize - 2);
               int countX = slot2X;
               int countY = GameCanvas.screenHeight - iconSize - 2;
               String count = "" + ammo2;
               Sprite.drawText(graphics, count, countX - 5 * count.length() + Sprite.sprites[25][keyFire2].width, countY - 5 + Sprite.sprites[25][keyFire2].height, count.length());
            }

            Sprite.sprites[91][slotB].draw(graphics, slot2X, GameCanvas.screenHeight - iconSize - 2);
            int weaponX = iconSize + 51 + 7 + iconSize + 12;
            switch(Actor.weaponId) {
            case 8:
               Sprite.sprites[64][0].draw(graphics, weaponX, GameCanvas.screenHeight - iconSize - 2);
               weaponX = iconSize + 51 + 7 + iconSize + 12 + 12 + iconSize;
               Sprite.sprites[87][0].draw(graphics, weaponX, GameCanvas.screenHeight - iconSize - 2);
               break;
            case 9:
               Sprite.sprites[64][1].draw(graphics, weaponX, GameCanvas.screenHeight - iconSize - 2);
               weaponX = iconSize + 51 + 7 + iconSize + 12 + 12 + iconSize;
               Sprite.sprites[87][1].draw(graphics, weaponX, GameCanvas.screenHeight - iconSize - 2);
               break;
            case 10:
               Sprite.sprites[64][2].draw(graphics, weaponX, GameCanvas.screenHeight - iconSize - 2);
               weaponX = iconSize + 51 + 7 + iconSize + 12 + 12 + iconSize;
               Sprite.sprites[87][2].draw(graphics, weaponX, GameCanvas.screenHeight - iconSize - 2);
               break;
            default:
               break;
            }

            Sprite.sprites[91][weaponKey].draw(graphics, weaponX - 12 - iconSize, GameCanvas.screenHeight - iconSize - 2);
            Sprite.sprites[91][summonKey].draw(graphics, weaponX, GameCanvas.screenHeight - iconSize - 2);
            int treasureX = iconSize + 51 + 7 + iconSize + 12 + 12 + iconSize + iconSize + 7;
            Sprite treasureIcon = Sprite.sprites[64][3];
            if (activeScreen.playerUnit != null && Unit.bonus != null) {
               treasureIcon.draw(graphics, treasureX, GameCanvas.screenHeight - iconSize - 2);
            }

            Sprite.sprites[91][specialKey].draw(graphics, treasureX, GameCanvas.screenHeight - iconSize - 2);
            // Health is scaled to 0..255, then to a 50 px bar with rounding: 60 of 120 gives 127,
            // and (127*50 + 127) >> 8 = 25.
            int hp = ((Actor)this.playerUnit).health * 255 / ((Actor)this.playerUnit).maxHealth;
            byte level = Actor.level;
            if (hp < 0) {
               hp = 0;
            }

            if (hp > 255) {
               hp = 255;
            }

            int hpWidth = hp * 50 + 127 >> 8;
            graphics.setColor(16724787);
            graphics.fillRect(66, GameCanvas.screenHeight - 39, hpWidth, 3);
            int mp;
            if ((mp = this.playerUnit.mana * 255 / this.playerUnit.maxMana) < 0) {
               mp = 0;
            }

            if (mp > 255) {
               mp = 255;
            }

            int mpWidth = mp * 50 + 127 >> 8;
            graphics.setColor(3355647);
            graphics.fillRect((GameCanvas.screenWidth >> 1) + 8, GameCanvas.screenHeight - 39, mpWidth, 3);
            Sprite.drawText(graphics, "" + level, 59, GameCanvas.screenHeight - 32, 1);
            Sprite.drawText(graphics, "" + (level + 1), GameCanvas.screenWidth - 65, GameCanvas.screenHeight - 32, 1);
            long needed = ((Actor)this.playerUnit).expNeeded;
            long exp;
            // Experience is scaled in long to avoid overflow, clamped to 0..255, and drawn on a
            // 106 px bar. expNeeded must not be 0.
            if ((exp = Actor.experience * 255L / needed) < 0L) {
               exp = 0L;
            }

            if (exp > 255L) {
               exp = 255L;
            }

            int expWidth = (int)(106L * exp + 127L >> 8);
            graphics.setColor(13684944);
            graphics.fillRect(67, GameCanvas.screenHeight - 30, expWidth, 2);
         }
      }

      // While sliding, only the portrait and an empty panel are drawn. Once settled, the page text
      // follows, plus the icon after the last line of the last page and a hint drawn twice with a
      // 1 px shadow.
      if (this.dialogActive) {
         if (this.dialogSliding) {
            if (this.dialogHeight > 0) {
               if (this.portrait != null) {
                  this.portrait.draw(graphics, this.portraitX, screenHeight - this.dialogHeight - this.portrait.height);
               }

               graphics.setColor(4725528);
               graphics.fillRect(0, this.screenHeight2 - this.dialogHeight + 4, this.screenWidth2, this.dialogHeight);
               Sprite corner = Sprite.sprites[96][0];
               graphics.setColor(0);
               graphics.drawLine(12, this.screenHeight2 - this.dialogHeight, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight);
               graphics.setColor(16751879);
               graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 1, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 1);
               graphics.setColor(16478464);
               graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 2, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 2);
               graphics.setColor(16753930);
               graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 3, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 3);
               graphics.setColor(0);
               graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 1, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 1);
               graphics.setColor(16751879);
               graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 2, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 2);
               graphics.setColor(16478464);
               graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 3, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 3);
               graphics.setColor(16753930);
               graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 4, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 4);
               Sprite.sprites[96][0].draw(graphics, 0, this.screenHeight2 - this.dialogHeight);
               Sprite.sprites[96][2].draw(graphics, 0, this.screenHeight2 - this.dialogHeight + 38 - corner.height);
               Sprite.sprites[96][1].draw(graphics, this.screenWidth2 - corner.width, this.screenHeight2 - this.dialogHeight);
               Sprite.sprites[96][3].draw(graphics, this.screenWidth2 - corner.width, this.screenHeight2 - this.dialogHeight + 38 - corner.height);
            }
         } else {
            Sprite corner = Sprite.sprites[96][0];
            if (this.portrait != null) {
               this.portrait.draw(graphics, this.portraitX, screenHeight - this.dialogHeight - this.portrait.height);
            }

            graphics.setColor(4725528);
            graphics.fillRect(0, this.screenHeight2 - this.dialogHeight + 4, this.screenWidth2, this.dialogHeight);
            graphics.setColor(0);
            graphics.drawLine(12, this.screenHeight2 - this.dialogHeight, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight);
            graphics.setColor(16751879);
            graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 1, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 1);
            graphics.setColor(16478464);
            graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 2, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 2);
            graphics.setColor(16753930);
            graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 3, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 3);
            graphics.setColor(0);
            graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 1, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 1);
            graphics.setColor(16751879);
            graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 2, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 2);
            graphics.setColor(16478464);
            graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 3, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 3);
            graphics.setColor(16753930);
            graphics.drawLine(12, this.screenHeight2 - this.dialogHeight + 38 - 4, GameCanvas.screenWidth - 12, this.screenHeight2 - this.dialogHeight + 38 - 4);
            Sprite.sprites[96][0].draw(graphics, 0, this.screenHeight2 - this.dialogHeight);
            Sprite.sprites[96][2].draw(graphics, 0, this.screenHeight2 - this.dialogHeight + 38 - corner.height);
            Sprite.sprites[96][1].draw(graphics, this.screenWidth2 - corner.width, this.screenHeight2 - this.dialogHeight);
            Sprite.sprites[96][3].draw(graphics, this.screenWidth2 - corner.width, this.screenHeight2 - this.dialogHeight + 38 - corner.height);
            if (this.pageCount > 0) {
               graphics.setColor(-1);
               graphics.setFont(GameCanvas2.tinyFont);
               int height = GameCanvas2.tinyFont.getHeight();
               int charWidth = GameCanvas2.tinyFont.charWidth('\u6211');
               int line;
               int end;
               if ((end = (line = this.linesPerPage * this.page) + this.linesPerPage) > this.dialogLines.length) {
                  end = this.dialogLines.length;
               }

               int textY = this.screenHeight2 - this.dialogHeight + height / 2 + 1;

               for(; line < end; ++line) {
                  graphics.drawString(this.dialogLines[line], 18, textY - 1, 20);
                  textY += height;
               }

               if (this.page == this.pageCount - 1 && this.dialogIcon != -1) {
                  // The icon x is a fixed glyph width times the line's character count, so it
                  // assumes full-width characters.
                  Sprite.sprites[61][this.dialogIcon].draw(graphics, 18 + charWidth * this.dialogLines[line - 1].length(), textY - height);
               }

               String hint = Entity.getText(176) + Entity.getText(167);
               graphics.setColor(0);
               graphics.drawString(hint, screenWidth - GameCanvas2.currentScreen.width - 2, 2, 24);
               graphics.setColor(16776960);
               graphics.drawString(hint, screenWidth - GameCanvas2.currentScreen.width - 2 - 1, 1, 24);
            }
         }
      }

      if (tutorialActive) {
         int bannerWidth = Sprite.sprites[117][0].width;
         Sprite.sprites[117][0].draw(graphics, (canvasWidth - bannerWidth) / 2, 13);
         // On the first frame of step 0 the opening script is loaded: text 268 for tutorial 0, 271
         // for tutorial 1.
         if (tutorialStep == 0 && firstHelpShown) {
            firstHelpShown = false;
            if (tutorialId == 0) {
               this.dialogScript = Entity.getText(268);
            } else if (tutorialId == 1) {
               this.dialogScript = Entity.getText(271);
            }

            this.nextDialogPage();
            this.dialogHeight = 0;
         }

         switch(tutorialId) {
         case 0:
            switch(tutorialStep) {
            case 0:
               graphics.setColor(1);
               this.drawDialogPanel(graphics);
               break;
            case 1:
            case 10:
               // The box stays up until tick sets actionDone. The closing popup then resets the
               // box state and advances. Step 10 also brings the HUD back.
               if (actionDone) {
                  canAct = this.drawPopup(graphics, canvasWidth / 2, 0, 8, "\u81ea\u52a8\u6f14\u793a", GameCanvas2.bodyFont, 4);
                  if (canAct) {
                     cursorPos = 0;
                     focusIndex = 1;
                     animWidth = 0;
                     animHeight = 0;
                     GameCanvas2.busy = false;
                     actionDone = false;
                     this.tutorialTick = 0;
                     if (tutorialStep == 10) {
                        hudVisible = true;
                     }

                     ++tutorialStep;
                  }
                  break;
               }

               canAct = this.drawDialogBox(graphics, canvasWidth / 2, 0, 8, "\u81ea\u52a8\u6f14\u793a", true, false, GameCanvas2.bodyFont, 4);
               break;
            case 2:
               // scripted key presses for the demo
               helpActive = true;
               // Keys are injected by frame: 1 → 64, 30 → 16, 60 to 120 every 15 → 4, 135 → 32,
               // 150 → 64, then 195 → 128 and the next step. tick consumes them like real input.
               if (this.tutorialTick == 1) {
                  GameCanvas.keyState = 64;
                  break;
               }

               if (this.tutorialTick == 30) {
                  GameCanvas.keyState = 16;
                  break;
               }

               if (this.tutorialTick <= 120) {
                  switch(this.tutorialTick) {
                  case 60:
                  case 75:
                  case 90:
                  case 105:
                  case 120:
                     GameCanvas.keyState = 4;
                     break;
                  default:
                     break;
                  }
                  break;
               }

               if (this.tutorialTick == 135) {
                  GameCanvas.keyState = 32;
                  break;
               }

               if (this.tutorialTick == 150) {
                  GameCanvas.keyState = 64;
                  break;
               }

               if (this.tutorialTick == 195) {
                  GameCanvas.keyState = 128;
                  this.tutorialTick = 0;
                  ++tutorialStep;
               }
               break;
            case 3:
               if (actionDone) {
                  canAct = this.drawPopup(graphics, canvasWidth / 2, 0, 8, "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u88c5\u5907\u65b0\u7684\u6b66\u5668\u3011", GameCanvas2.bodyFont, 4);
                  // Closing this popup also marks squad 1 inactive.
                  if (canAct) {
                     ((Turret)Unit.squads.elementAt(1)).active = false;
                     cursorPos = 0;
                     focusIndex = 1;
                     animWidth = 0;
                     animHeight = 0;
                     GameCanvas2.busy = false;
                     actionDone = false;
                     this.tutorialTick = 0;
                     ++tutorialStep;
                  }
                  break;
               }

               canAct = this.drawDialogBox(graphics, canvasWidth / 2, 0, 8, "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u88c5\u5907\u65b0\u7684\u6b66\u5668\u3011", true, true, GameCanvas2.bodyFont, 4);
               break;
            case 5:
            case 8:
               this.drawDialogPanel(graphics);
               break;
            case 6:
            // Steps 6 and 7 show a key hint panel. The pointer uses frame 0 for tutorialTick below
            // 5 and frame 1 below 9. Frame 9 draws none and resets the counter, giving a short
            // loop.
            case 7: {
               Sprite[] frames = Sprite.sprites[118];
               Sprite[] captions = Sprite.sprites[121];
               Sprite[] pointers = Sprite.sprites[123];
               this.drawTextPanel(graphics, null, Sprite.sprites[47], 0, 30, GameCanvas.screenWidth, 180, 0, 0);
               int frameX = (canvasWidth - frames[0].width) / 2;
               int frameY = 30 + (150 - frames[0].height) / 2;
               frames[0].draw(graphics, frameX, frameY);
               if (tutorialStep == 6) {
                  captions[2].draw(graphics, (canvasWidth - captions[2].width) / 2, frameY + 2);
                  graphics.setColor(255, 212, 23);
                  String key = null;
                  switch(weaponKey) {
                  case 0:
                     key = "*";
                     break;
                  case 1:
                     key = "#";
                     break;
                  case 2:
                     key = "0";
                     break;
                  case 3:
                     key = "7";
                     break;
                  case 4:
                     key = "9";
                     break;
                  default:
                     break;
                  }

                  String weaponName = null;
                  switch(Actor.weaponId - 8) {
                  case 0:
                     weaponName = Entity.getText(229);
                     break;
                  case 1:
                     weaponName = Entity.getText(230);
                     break;
                  case 2:
                     weaponName = Entity.getText(231);
                     break;
                  default:
                     break;
                  }

                  String useText = "\u4f7f\u7528" + weaponName;
                  // After the weapon key is pressed, the confirmation shows for 40 frames before
                  // the step advances.
                  if (this.tutorialStepDone) {
                     graphics.drawString(useText, canvasWidth / 2, 177, 17);
                     ++this.tutorialTimer;
                     if (this.tutorialTimer > 40) {
                        this.tutorialTimer = 0;
                        this.tutorialStepDone = false;
                        this.tutorialTick = 0;
                        ++tutorialStep;
                     }
                  } else {
                     graphics.drawString("\u6309" + key + "\u952e\u5207\u6362\u6b66\u5668", canvasWidth / 2, 177, 17);
                  }

                  Sprite topFrame = Sprite.sprites[140][0];
                  Sprite slotFrame = Sprite.sprites[141][0];
                  this.drawWeaponWheel(graphics, 0, canvasHeight - topFrame.height - slotFrame.height);
                  if (hideHints && this.animateWeaponSwap()) {
                     hideHints = false;
                     this.offsetX1 = 0;
                     this.offsetY1 = 0;
                     this.offsetX2 = 0;
                     this.offsetY2 = 0;
                     this.offsetX3 = 0;
                     this.offsetY3 = 0;
                  }
               } else {
                  captions[3].draw(graphics, (canvasWidth - captions[3].width) / 2, frameY + 2);
                  graphics.setColor(255, 212, 23);
                  String key = null;
                  switch(summonKey) {
                  case 0:
                     key = "*";
                     break;
                  case 1:
                     key = "#";
                     break;
                  case 2:
                     key = "0";
                     break;
                  case 3:
                     key = "7";
                     break;
                  case 4:
                     key = "9";
                     break;
                  default:
                     break;
                  }

                  graphics.drawString("\u6309" + key + "\u952e\u91ca\u653e\u6b66\u5668\u5927\u62db", canvasWidth / 2, 177, 17);
               }

               int pointerX = frameX + (frames[0].width - pointers[0].width) / 2;
               int pointerY = frameY - pointers[0].height + 5;
               if (this.tutorialTick < 5) {
                  pointers[0].draw(graphics, pointerX, pointerY);
                  break;
               }

               if (this.tutorialTick < 9) {
                  pointers[1].draw(graphics, pointerX, pointerY);
                  break;
               }

               this.tutorialTick = 0;
               break;
            }
            case 9:
               // Closing this popup sends the tutorial back to step 3.
               if (actionDone) {
                  canAct = this.drawPopup(graphics, canvasWidth / 2, 0, 8, "\u6b66\u5668\u672a\u5168\u90e8\u88c5\u5907\uff0c\u8bf7\u88c5\u5907\u6240\u6709\u6b66\u5668\uff01", GameCanvas2.bodyFont, 4);
                  if (canAct) {
                     cursorPos = 0;
                     focusIndex = 1;
                     animWidth = 0;
                     animHeight = 0;
                     GameCanvas2.busy = false;
                     actionDone = false;
                     this.tutorialTick = 0;
                     tutorialStep = 3;
                  }
                  break;
               }

               canAct = this.drawDialogBox(graphics, canvasWidth / 2, 0, 8, "\u6b66\u5668\u672a\u5168\u90e8\u88c5\u5907\uff0c\u8bf7\u88c5\u5907\u6240\u6709\u6b66\u5668\uff01", true, true, GameCanvas2.bodyFont, 4);
               break;
            case 11:
               // Waits for the HUD to be fully out. The early return also stops tutorialTick, so
               // the key timeline starts only then: 1, 30, 45, 60, 75, 90, then 105 ends the step
               // and starts the next dialog.
               helpActive = true;
               if (GameCanvas.hudSlide < 25) {
                  return;
               }

               if (this.tutorialTick == 1) {
                  GameCanvas.keyState = 64;
                  break;
               }

               if (this.tutorialTick == 30) {
                  GameCanvas.keyState = 16;
                  break;
               }

               if (this.tutorialTick == 45) {
                  GameCanvas.keyState = 16;
                  break;
               }

               if (this.tutorialTick == 60) {
                  GameCanvas.keyState = 4;
                  break;
               }

               if (this.tutorialTick == 75) {
                  GameCanvas.keyState = 4096;
                  break;
               }

               if (this.tutorialTick == 90) {
                  GameCanvas.keyState = 128;
                  break;
               }

               if (this.tutorialTick == 105) {
                  GameCanvas.keyState = 128;
                  this.tutorialTick = 0;
                  ++tutorialStep;
                  this.dialogHeight = 0;
                  this.dialogScript = "$3N\u7269\u54c1\u5feb\u6377\u952e\u4f7f\u7528\u5df2\u7ecf\u77e5\u9053\u4e86\uff0c\u63a5\u4e0b\u6765\u8bd5\u8bd5\u65b0\u6b66\u5668\u7684\u5a01\u529b\u5427\uff01";
                  this.nextDialogPage();
                  hudVisible = false;
               }
               break;
            case 12:
               // Returns without drawing the rest of the frame until the HUD has slid away.
               if (GameCanvas.hudSlide != 0) {
                  return;
               }

               this.drawDialogPanel(graphics);
               break;
            default:
               break;
            }
            break;
         case 1:
            switch(tutorialStep) {
            case 0:
               this.drawDialogPanel(graphics);
               break;
            case 1:
               if (actionDone) {
                  canAct = this.drawPopup(graphics, canvasWidth / 2, 0, 8, "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u88c5\u5907\u6cd5\u5b9d\u5927\u62db\u3011", GameCanvas2.bodyFont, 4);
                  if (canAct) {
                     cursorPos = 0;
                     focusIndex = 1;
                     animWidth = 0;
                     animHeight = 0;
                     GameCanvas2.busy = false;
                     actionDone = false;
                     this.tutorialTick = 0;
                     ++tutorialStep;
                  }
                  break;
               }

               canAct = this.drawDialogBox(graphics, canvasWidth / 2, 0, 8, "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u88c5\u5907\u6cd5\u5b9d\u5927\u62db\u3011", true, true, GameCanvas2.bodyFont, 4);
               break;
            case 2:
               // Unit.bonus must exist here. Once it is active and auto-play is off, dialog text
               // 272 starts.
               if (Unit.bonus.active && !GameCanvas2.autoPlay) {
                  this.tutorialTick = 0;
                  ++tutorialStep;
                  this.dialogScript = Entity.getText(272);
                  this.nextDialogPage();
                  this.dialogHeight = 0;
               }
               break;
            case 3:
            case 5:
               this.drawDialogPanel(graphics);
               break;
            case 4: {
               Sprite[] frames = Sprite.sprites[118];
               Sprite[] captions = Sprite.sprites[121];
               Sprite[] pointers = Sprite.sprites[123];
               this.drawTextPanel(graphics, null, Sprite.sprites[47], 0, 30, GameCanvas.screenWidth, 180, 0, 0);
               int frameX = (canvasWidth - frames[0].width) / 2;
               int frameY = 30 + (150 - frames[0].height) / 2;
               frames[0].draw(graphics, frameX, frameY);
               captions[4].draw(graphics, (canvasWidth - captions[4].width) / 2, frameY + 2);
               graphics.setColor(255, 212, 23);
               String key = null;
               switch(specialKey) {
               case 0:
                  key = "*";
                  break;
               case 1:
                  key = "#";
                  break;
               case 2:
                  key = "0";
                  break;
               case 3:
                  key = "7";
                  break;
               case 4:
                  key = "9";
                  break;
               default:
                  break;
               }

               graphics.drawString("\u6309" + key + "\u952e\u91ca\u653e\u6cd5\u5b9d\u5927\u62db", canvasWidth / 2, 177, 17);
               int pointerX = frameX + (frames[0].width - pointers[0].width) / 2;
               int pointerY = frameY - pointers[0].height + 5;
               if (this.tutorialTick < 5) {
                  pointers[0].draw(graphics, pointerX, pointerY);
                  break;
               }

               if (this.tutorialTick < 9) {
                  pointers[1].draw(graphics, pointerX, pointerY);
                  break;
               }

               this.tutorialTick = 0;
               break;
            }
            default:
               break;
            }
            break;
         case 2:
            switch(tutorialStep) {
            case 0:
               if (actionDone) {
                  canAct = this.drawPopup(graphics, canvasWidth / 2, 0, 8, "\u81ea\u52a8\u6f14\u793a", GameCanvas2.bodyFont, 4);
                  if (canAct) {
                     cursorPos = 0;
                     focusIndex = 1;
                     animWidth = 0;
                     animHeight = 0;
                     GameCanvas2.busy = false;
                     actionDone = false;
                     this.tutorialTick = 0;
                     ++tutorialStep;
                  }
                  break;
               }

               canAct = this.drawDialogBox(graphics, canvasWidth / 2, 0, 8, "\u81ea\u52a8\u6f14\u793a", true, false, GameCanvas2.bodyFont, 4);
               break;
            case 1:
               helpActive = true;
               // Timeline: 1 → 64, 15/30/45 → 16, 60/75 → 4, every frame from 76 to 90 → 16, and
               // 120 → 128 plus the next step. confirmed2 is cleared on the other frames.
               if (this.tutorialTick == 1) {
                  GameCanvas.keyState = 64;
                  break;
               }

               if (this.tutorialTick <= 45) {
                  switch(this.tutorialTick) {
                  case 15:
                  case 30:
                  case 45:
                     GameCanvas.keyState = 16;
                     break;
                  default:
                     break;
                  }
                  break;
               }

               if (this.tutorialTick <= 75) {
                  switch(this.tutorialTick) {
                  case 60:
                  case 75:
                     GameCanvas.keyState = 4;
                     break;
                  default:
                     break;
                  }
                  break;
               }

               if (this.tutorialTick <= 90) {
                  GameCanvas.keyState = 16;
                  break;
               }

               if (this.tutorialTick == 120) {
                  GameCanvas2.confirmed2 = false;
                  GameCanvas.keyState = 128;
                  this.tutorialTick = 0;
                  ++tutorialStep;
                  break;
               }

               GameCanvas2.confirmed2 = false;
               break;
            case 2:
               if (actionDone) {
                  canAct = this.drawPopup(graphics, canvasWidth / 2, 0, 8, "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u628a\u6b66\u5668\u52a0\u9b42\u3011", GameCanvas2.bodyFont, 4);
                  if (canAct) {
                     cursorPos = 0;
                     focusIndex = 1;
                     animWidth = 0;
                     animHeight = 0;
                     GameCanvas2.busy = false;
                     actionDone = false;
                     this.tutorialTick = 0;
                     ++tutorialStep;
                  }
                  break;
               }

               canAct = this.drawDialogBox(graphics, canvasWidth / 2, 0, 8, "\u3010\u6309\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u5e76\u628a\u6b66\u5668\u52a0\u9b42\u3011", true, false, GameCanvas2.bodyFont, 4);
               break;
            case 3: {
               // Ends tutorial 2 once the selected squad's cooldown is not 0.
               if (((Turret)Unit.squads.elementAt(selectedIndex)).cooldown != 0) {
                  this.dialogHeight = 0;
                  tutorialActive = false;
                  tutorialStep = 0;
                  this.tutorialTick = 0;
                  this.removeSlot(this.tutorialTrigger);
                  this.tutorialTrigger = -1;
               }
               break;
            }
            default:
               break;
            }
            break;
         default:
            break;
         }

         // Counts painted frames, so the timelines above are in frames, not ticks.
         ++this.tutorialTick;
      }

      // While waiting, the choice is a box. After release, the popup runs until it reports done,
      // then messageReady is cleared and nothing more is drawn.
      if (this.choiceActive && this.messageReady) {
         if (this.messageWaiting) {
            this.drawDialogBox(graphics, canvasWidth >> 1, GameCanvas.screenHeight >> 1, 8, this.choiceText, false, false, GameCanvas2.bodyFont, 4);
         } else if (this.drawPopup(graphics, canvasWidth >> 1, GameCanvas.screenHeight >> 1, 8, this.choiceText, GameCanvas2.bodyFont, 4)) {
            this.messageReady = false;
         }
      }

      if (this.messageActive) {
         if (this.messageWaiting) {
            // drawDialogBox reports when tick may accept a key. The popup result ends the message
            // in tick.
            this.messageReady = this.drawDialogBox(graphics, canvasWidth / 2, GameCanvas.screenHeight >> 1, 8, this.messageText, false, false, GameCanvas2.bodyFont, 4);
         } else {
            this.messageDone = this.drawPopup(graphics, canvasWidth / 2, GameCanvas.screenHeight >> 1, 8, this.messageText, GameCanvas2.bodyFont, 4);
         }
      }

      if (this.arrowBlink && GameCanvas2.lastCode == 7 && !this.levelDone && this.gameState == 1) {
         Sprite arrow;
         (arrow = Sprite.arrowSprite).draw(graphics, this.screenWidth2 - arrow.width - 5, this.screenHeight2 - arrow.height >> 1);
      }

      if (this.flashWhite) {
         this.flashWhite = false;
         graphics.setColor(-1);
         graphics.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
      }

      // State 0 draws the open menu page and state 5 the result page after 2 s. State 3 centres a
      // failure sprite. State 4 below code 8 fades to black and then enters 5. State 6 shows the
      // closing text.
      Sprite overlay = null;
      switch(this.gameState) {
      case 0:
      case 5:
         if (this.gameState != 0 && this.clockMs - this.stateTime <= 2000L) {
            break;
         }

         this.drawScreen(graphics);
         break;
      case 2:
         // Below level 8, state 2 fades in from black and then becomes 1. From level 8 up, the
         // title shows while busy2 is set.
         if (GameCanvas2.lastCode >= 8 || !fadeScreen(graphics, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 5, 5000, 100)) {
            if (GameCanvas2.lastCode < 8) {
               break;
            }

            if (busy2) {
               boxWidth = GameCanvas2.hintText.length() * GameCanvas2.tinyFont.charWidth('\u6211') + 20;
               this.drawBubble(graphics, canvasWidth / 2, canvasHeight / 2 - 18, GameCanvas2.hintText);
               break;
            }
         }

         this.gameState = 1;
         break;
      case 3:
         overlay = Sprite.sprites[17][0];
         break;
      case 4:
         if (GameCanvas2.lastCode < 8 && fadeScreen(graphics, 2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 5, 5000, 100)) {
            this.gameState = 5;
         }
         break;
      case 6: {
         String[] lines = TextResource.wrapText("\u5168\u5267\u7ec8", screenWidth - 10, GameCanvas2.largeFont, '|');
         int height = GameCanvas2.largeFont.getHeight();
         graphics.setFont(GameCanvas2.largeFont);
         // The closing lines are centred vertically as a block, with 2 px between lines.
         int lineY = screenHeight - (height + 2) * lines.length >> 1;

         for(int i = 0; i < lines.length; ++i) {
            drawOutlinedText(graphics, lines[i], screenWidth >> 1, lineY, 17, 0, 16777215);
            lineY += height + 2;
         }
         break;
      }
      default:
         break;
      }

      if (overlay != null) {
         overlay.draw(graphics, this.screenWidth2 - overlay.width >> 1, this.screenHeight2 - overlay.height >> 1);
      }

      // The soft-key sprite is drawn in both bottom corners only during normal play, above the
      // dialog panel.
      if (this.gameState != 3 && this.gameState != 2 && !this.messageActive && !this.levelDone && !this.menuOpen) {
         Sprite softKey;
         (softKey = GameCanvas2.currentScreen).draw(graphics, 0, screenHeight - softKey.height - this.dialogHeight - 1);
         softKey.draw(graphics, screenWidth - softKey.width, screenHeight - softKey.height - this.dialogHeight - 1);
      }

   }

   /**
    * Actors are drawn with scrollX and the negated scrollY less the dialog height as their origin,
    * the same origin the tiles use.
    */
   private void drawList(Graphics graphics, Entity list) {
      for(Entity node = list.next; node != null; node = node.next) {
         ((Actor)node.value).draw(graphics, this.scrollX, -this.scrollY - this.dialogHeight);
      }

   }

   /**
    * Reads the background layout: a column count, a row count, then one unsigned byte per cell,
    * column by column, into backTiles[col][row]. An IO error is only printed.
    */
   private void cLoadCollision(String name) {
      try {
         DataInputStream stream;
         short cols = (stream = new DataInputStream(GameCanvas2.openResource(name))).readShort();
         short rows = stream.readShort();
         this.backTiles = new int[cols][rows];

         for(int i = 0; i < cols; ++i) {
            for(int j = 0; j < rows; ++j) {
               this.backTiles[i][j] = stream.readUnsignedByte();
            }
         }

         stream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the level: a column count (top bit masked off), a row count, then one byte per tile,
    * column by column from the top row down. Then come objects, drop pairs, spawn templates,
    * triggers and an optional link matrix. Counts are signed bytes, so each table holds at most
    * 127 entries.
    */
   private void cLoadLevelData(DataInputStream stream) throws IOException {
      this.solidTiles = groupsB[stageType];
      this.tileTypes = animFrames2[stageType];
      this.tileMarks = groupsC[stageType];
      this.mapCols = stream.readShort() & 0x7fff;
      this.mapRows = stream.readShort();
      this.worldWidth = this.mapCols << 4;
      this.worldHeight = this.mapRows << 4;
      this.tileIndex = null;
      this.tileIndex = new short[this.mapCols][this.mapRows];

      for(int col = 0; col < this.mapCols; ++col) {
         for(int row = 0; row < this.mapRows; ++row) {
            // Bytes below -1 get 256 added, so -1 stays empty and -3 becomes tile 253.
            this.tileIndex[col][this.mapRows - 1 - row] = (short)stream.readByte();
            if (this.tileIndex[col][this.mapRows - 1 - row] < -1) {
               this.tileIndex[col][this.mapRows - 1 - row] += 256;
            }
         }
      }

      byte objectCount = stream.readByte();
      this.objects = new Entity[objectCount];

      for(int i = 0; i < objectCount; ++i) {
         this.objects[i] = new Entity(stream, (byte)0);
      }

      byte dropCount;
      if ((dropCount = stream.readByte()) > 0) {
         this.dropParams = new byte[dropCount];
         this.dropTypes = new byte[dropCount];

         for(int i = 0; i < dropCount; ++i) {
            this.dropTypes[i] = stream.readByte();
            this.dropParams[i] = stream.readByte();
         }
      }

      byte templateCount;
      if ((templateCount = stream.readByte()) > 0) {
         this.spawnTemplates = new Entity[templateCount];

         for(int i = 0; i < templateCount; ++i) {
            this.spawnTemplates[i] = new Entity(stream, (byte)1);
         }
      }

      byte triggerCount = stream.readByte();
      this.triggers = new Entity[triggerCount];

      for(int i = 0; i < triggerCount; ++i) {
         this.triggers[i] = new Entity(stream, (byte)2);
      }

      // A non-zero flag byte is followed by the link count and the matrix.
      if (stream.readByte() != 0) {
         this.linkCount = stream.readByte();
         this.gridLinks = new byte[this.linkCount][this.linkCount][2];

         for(int i = 0; i < this.linkCount; ++i) {
            for(int j = 0; j < this.linkCount; ++j) {
               if (i != j) {
                  byte[] link = this.gridLinks[i][j];
                  byte value = stream.readByte();
                  link[0] = value;
                  if (value != 0) {
                     this.gridLinks[i][j][1] = stream.readByte();
                  }
               }
            }
         }
      }

      // Closes the caller's stream.
      stream.close();
      Entity[] rows = new Entity[this.mapRows];

      for(int i = 0; i < this.mapRows; ++i) {
         rows[i] = new Entity();
      }

      // open[col] stays true while the column is still inside its lowest solid stack.
      boolean[] open = new boolean[this.mapCols];

      for(int i = 0; i < this.mapCols; ++i) {
         open[i] = true;
      }

      Entity platforms = new Entity();
      this.emptyCell = new Entity(0, 0, this.mapCols);
      platforms.insert(this.emptyCell, (Entity)null);
      Actor.groundRow = new byte[this.mapCols];

      // build horizontal runs of solid tiles and record the ground row per column
      for(int row = 0; row < this.mapRows - 1; ++row) {
         for(int col = 0; col < this.mapCols; ++col) {
            short tile;
            if ((tile = this.tileIndex[col][row]) != -1 && this.solidTiles[tile]) {
               // Above the ground, a solid tile starts a run that takes in every solid tile to its
               // right in this row. The loop resumes after the run.
               if (!open[col]) {
                  int start = col;
                  ++col;

                  short nextTile;
                  for(; col < this.mapCols && (nextTile = this.tileIndex[col][row]) != -1 && this.solidTiles[nextTile]; ++col) {
                  }

                  Entity platform = new Entity(start, row, col - start);
                  platforms.insert(platform, (Entity)null);
                  rows[row].insert(platform, (Entity)null);
                  --col;
               } else {
                  short above = this.tileIndex[col][row + 1];
                  open[col] = above != -1 && this.solidTiles[above];
                  if (!open[col]) {
                     Actor.groundRow[col] = (byte)row;
                  }
               }
            }
         }
      }

      this.platformRows = new Entity[this.mapRows][];

      for(int i = 0; i < this.mapRows; ++i) {
         this.platformRows[i] = rows[i].toArray();
         rows[i].clear();
         rows[i] = null;
      }

      // Platforms are numbered by their array index.
      this.unitGrid = platforms.toArray();
      int count = this.unitGrid.length;
      platforms.clear();

      for(int i = 0; i < count; ++i) {
         this.unitGrid[i].number = i;
      }

      this.groundRunStart = new short[this.mapCols];
      this.groundRunEnd = new short[this.mapCols];
      int runStart = 0;
      byte previous = Actor.groundRow[0];

      // Starts a new stretch where the ground steps by more than 1 row between neighbours. With
      // 3,3,4,7,7 the starts are 0,0,0,3,3.
      for(int col = 1; col < this.mapCols; ++col) {
         byte ground;
         if ((ground = Actor.groundRow[col]) < previous - 1 || ground > previous + 1) {
            runStart = col;
         }

         previous = ground;
         this.groundRunStart[col] = (short)runStart;
      }

      int runEnd = this.mapCols - 1;
      byte following = Actor.groundRow[runEnd];
      this.groundRunEnd[runEnd] = (short)runEnd;

      // The same scan from the right gives each column's exclusive end.
      for(int col = this.mapCols - 2; col >= 0; --col) {
         byte ground;
         if ((ground = Actor.groundRow[col]) < following - 1 || ground > following + 1) {
            runEnd = col;
         }

         following = ground;
         this.groundRunEnd[col] = (short)(runEnd + 1);
      }

   }

   /**
    * Returns the run covering the tile at x,y (fixed point), or emptyCell. Example: x 40960 is 40
    * px, column 2.
    */
   public final Entity platformAt(int x, int y) {
      int col = x / 16384;
      int row;
      if ((row = y / 16384) >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
         Entity[] platforms;
         if ((platforms = this.platformRows[row]) != null) {
            for(Entity entry : platforms) {
               Entity platform;
               if ((platform = entry).worldX > col) {
                  return this.emptyCell;
               }

               if (col < platform.worldX + platform.count) {
                  return platform;
               }
            }
         }

         return this.emptyCell;
      }

      return this.emptyCell;
   }

   /**
    * Tallies deaths per side. The player's own death also adds 500 to the level score.
    */
   public final void onActorKilled(Actor actor) {
      if (actor.team == 0) {
         ++this.allyDeaths;
         if (actor == this.playerUnit) {
            Actor.levelScore += 500L;
         }
      } else {
         ++this.enemyDeaths;
      }
   }

   /**
    * Centres the camera on the follow actor or the player, or pans toward a target. It then clamps
    * the centre to the bounds and derives the spawn view edges and the tile scroll.
    */
   private void updateCamera() {
      if (!this.cameraPanning && !this.cameraLocked) {
         if (this.followActor != null) {
            this.cameraX = this.followActor.posX + this.followActor.width / 2;
            this.cameraY = this.followActor.posY + this.followActor.height / 2;
            this.cameraReady = true;
         } else if (this.playerUnit != null) {
            this.cameraX = this.playerUnit.posX + this.playerUnit.width / 2;
            this.cameraY = this.playerUnit.posY + ((Actor)this.playerUnit).height / 2;
            this.cameraReady = true;
         }
      } else if (this.cameraPanning) {
         // During a pan, an idle player has play stopped.
         if (this.playerUnit != null && this.playerUnit.idle) {
            this.levelDone = true;
         }

         int targetX;
         int targetY;
         if (this.followTarget != null) {
            targetX = this.followTarget.worldX;
            targetY = this.followTarget.worldY;
         } else {
            targetX = this.followActor.posX + this.followActor.width / 2;
            targetY = this.followActor.posY + this.followActor.height / 2;
         }

         // Moves panSpeed toward the target on each axis without overshooting. Without smoothing
         // it jumps straight there.
         if (targetX < this.cameraX) {
            this.cameraX -= this.panSpeed;
            if (this.cameraX < targetX) {
               this.cameraX = targetX;
            }
         } else {
            this.cameraX += this.panSpeed;
            if (this.cameraX > targetX) {
               this.cameraX = targetX;
            }
         }

         if (targetY < this.cameraY) {
            this.cameraY -= this.panSpeed;
            if (this.cameraY < targetY) {
               this.cameraY = targetY;
            }
         } else {
            this.cameraY += this.panSpeed;
            if (this.cameraY > targetY) {
               this.cameraY = targetY;
            }
         }

         if (!this.cameraSmooth) {
            this.cameraX = targetX;
            this.cameraY = targetY;
         }

         // On arrival the pan's trigger slot is released.
         if (this.cameraX == targetX && this.cameraY == targetY) {
            this.cameraPanning = false;
            if (this.panTrigger >= 0) {
               this.removeSlot(this.panTrigger);
            }

            this.panTrigger = 0;
            if (this.followActor != null) {
               this.cameraLocked = false;
            }
         }
      }

      int x = this.cameraX;
      int y = this.cameraY;
      int halfW = this.halfWidth << 10;
      int halfH = this.halfHeight << 10;
      // If the bounds are narrower than the screen, the right clamp wins.
      if (x < Actor.boundLeft + halfW) {
         x = Actor.boundLeft + halfW;
      }

      if (x > Actor.boundRight - halfW) {
         x = Actor.boundRight - halfW;
      }

      if (y < halfH + 0) {
         y = halfH + 0;
      }

      if (y > Actor.boundBottom - halfH && this.clampBottom) {
         y = Actor.boundBottom - halfH;
      }

      this.focusX = x;
      this.focusY = y;
      // The view edges extend about 19.5 px (20000 units) past the screen. Spawns use them.
      this.viewLeft = x - halfW - 20000;
      this.viewRight = x + halfW + 20000;
      // Rounds to whole pixels. With a 240 px screen, halfWidth is 120 and a centre at 500 px
      // gives scrollX -380, clamped between screenWidth2 - worldWidth and 0.
      int pixelX = x + 512 >> 10;
      int pixelY = y + 512 >> 10;
      this.scrollX = (short)(this.halfWidth - pixelX);
      if (this.scrollX > 0) {
         this.scrollX = 0;
      } else if (this.scrollX < this.screenWidth2 - this.worldWidth) {
         this.scrollX = (short)(this.screenWidth2 - this.worldWidth);
      }

      // scrollY has no clamp of its own. The centre clamps above bound it.
      this.scrollY = (short)(this.halfHeight - pixelY);
   }

   /**
    * Starts a pan toward target, or toward the actor when target is null. speed is in pixels per
    * tick: 3 becomes 3072 units. cameraReady lets paint draw even with no player.
    */
   public final void panCamera(Entity target, Actor actor, byte trigger, boolean smooth, byte speed) {
      this.cameraLocked = true;
      this.cameraPanning = true;
      this.followActor = actor;
      this.followTarget = target;
      this.panTrigger = trigger;
      this.cameraSmooth = smooth;
      this.panSpeed = speed << 10;
      this.cameraReady = true;
   }

   public final void setBoundsX(int left, int right) {
      Actor.boundLeft = left;
      Actor.boundRight = right;
   }

   /**
    * Enables the bottom clamp. Nothing here turns it off.
    */
   public final void setBottom(int bottom) {
      Actor.boundBottom = bottom;
      this.clampBottom = true;
   }

   /**
    * Bounds cover the whole world in fixed units. The camera resumes from the last clamped centre,
    * so it does not jump.
    */
   public final void resetBounds() {
      Actor.boundLeft = 0;
      Actor.boundRight = this.worldWidth << 10;
      Actor.boundTop = 0;
      Actor.boundBottom = this.worldHeight << 10;
      this.cameraX = this.focusX;
      this.cameraY = this.focusY;
   }

   /**
    * Updates one chain (side 0 or 1) each call. While breaking, only side 0 calls count: every 70
    * ms of mainHero.now, one more link bursts on both chains, and at 9 both claws are released.
    * initChain must have run first.
    */
   public final void updateChain(int side) {
      if (this.chainBreaking) {
         if (side == 0 && this.mainHero.now - this.chainTime > 70L) {
            this.chainTime = this.mainHero.now;
            ++this.chainLink;
            if (this.chainLink < 9) {
               Actor.spawnParticle(this, (byte)0, this.chainPoints[0][this.chainLink << 1], this.chainPoints[0][(this.chainLink << 1) + 1], 0, 0, 0, 0, 255, true);
               Actor.spawnParticle(this, (byte)0, this.chainPoints[1][this.chainLink << 1], this.chainPoints[1][(this.chainLink << 1) + 1], 0, 0, 0, 0, 255, true);
               return;
            }

            if (this.chainLink == 9) {
               this.enemyUnitB.release();
               this.enemyUnitA.release();
            }
         }

         return;
      }

      // Point 0 of each chain stays on the hero: 34 px right and 6 px below its top edge, and 11
      // px right and 1 px below it.
      this.chainPoints[0][0] = this.mainHero.posX + 34816;
      this.chainPoints[0][1] = this.mainHero.posY + ((Actor)this.mainHero).height - 6144;
      this.chainPoints[1][0] = this.mainHero.posX + 11264;
      this.chainPoints[1][1] = this.mainHero.posY + ((Actor)this.mainHero).height - 1024;
      // When following, point 9 tracks each claw's centre. Otherwise the claws are placed at point
      // 9.
      if (this.chainFollow) {
         this.chainPoints[1][18] = this.enemyUnitB.posX + this.enemyUnitB.halfWidth;
         this.chainPoints[1][19] = this.enemyUnitB.posY + (((Actor)this.enemyUnitB).height >> 1);
         this.chainPoints[0][18] = this.enemyUnitA.posX + this.enemyUnitA.halfWidth;
         this.chainPoints[0][19] = this.enemyUnitA.posY + (((Actor)this.enemyUnitA).height >> 1);
      } else {
         this.enemyUnitB.posX = this.chainPoints[1][18] - this.enemyUnitB.halfWidth;
         this.enemyUnitB.posY = this.chainPoints[1][19] - (((Actor)this.enemyUnitB).height >> 1);
         this.enemyUnitA.posX = this.chainPoints[0][18] - this.enemyUnitA.halfWidth;
         this.enemyUnitA.posY = this.chainPoints[0][19] - (((Actor)this.enemyUnitA).height >> 1);
      }

      // spring simulation of the inner chain links
      int[] points = this.chainPoints[side];
      int[] velocity = this.chainVelocity[side];
      int idx = 2;

      // Links 1 to 8 are pulled toward both neighbours by unit vectors (scaled 51 each). Velocity
      // then keeps 962/1024 of itself (1000 becomes 939) and is capped at ±1200 units, about 1.2
      // px, per call.
      for(int link = 1; link < 9; ++link) {
         int dx1 = points[link - 1 << 1] - points[idx];
         int dy1 = points[(link - 1 << 1) + 1] - points[idx + 1];
         int dx2 = points[link + 1 << 1] - points[link << 1];
         int dy2 = points[(link + 1 << 1) + 1] - points[idx + 1];
         int inv1 = Actor.invLength(dx1, dy1);
         int inv2 = Actor.invLength(dx2, dy2);
         int nx1 = dx1 * inv1 >> 18;
         int ny1 = dy1 * inv1 >> 18;
         int nx2 = dx2 * inv2 >> 18;
         int ny2 = dy2 * inv2 >> 18;
         velocity[idx] += 51 * (nx1 + nx2);
         velocity[idx + 1] += 51 * (ny1 + ny2);
         velocity[idx] = velocity[idx] * 962 >> 10;
         velocity[idx + 1] = velocity[idx + 1] * 962 >> 10;
         if (velocity[idx] > 1200) {
            velocity[idx] = 1200;
         }

         if (velocity[idx] < -1200) {
            velocity[idx] = -1200;
         }

         if (velocity[idx + 1] > 1200) {
            velocity[idx + 1] = 1200;
         }

         if (velocity[idx + 1] < -1200) {
            velocity[idx + 1] = -1200;
         }

         points[idx] += velocity[idx];
         points[idx + 1] += velocity[idx + 1];
         idx += 2;
      }

   }

   /**
    * The claws' first strike times fall in 2000..16999. Both chains are laid out horizontally, leftward from
    * their anchors on the hero.
    */
   public final void initChain() {
      this.firstClawStrikeTime = Actor.random(15000) + 2000;
      this.secondClawStrikeTime = Actor.random(15000) + 2000;
      this.chainPoints = new int[2][20];
      this.chainVelocity = new int[2][20];
      int x = this.mainHero.posX + 34816;
      int y = this.mainHero.posY + ((Actor)this.mainHero).height - 6144;
      // Links are spaced one tenth of the screen width apart: a 240 px screen gives 6144 units (6
      // px).
      int step = (this.screenWidth2 << 8) / 10;

      for(int i = 0; i < 10; ++i) {
         this.chainPoints[0][i << 1] = x;
         this.chainPoints[0][(i << 1) + 1] = y;
         x -= step;
      }

      int x2 = this.mainHero.posX + 11264;
      int y2 = this.mainHero.posY + ((Actor)this.mainHero).height - 1024;

      for(int i = 0; i < 10; ++i) {
         this.chainPoints[1][i << 1] = x2;
         this.chainPoints[1][(i << 1) + 1] = y2;
         x2 -= step;
      }

      // Both claws start at point 9 of their chain, in turretList, on team 1.
      this.enemyUnitA = new Unit(null, null, (byte)21, (byte)0, this.chainPoints[0][18], this.chainPoints[0][19], this.turretList);
      this.enemyUnitB = new Unit(null, null, (byte)21, (byte)0, this.chainPoints[1][18], this.chainPoints[1][19], this.turretList);
      this.enemyUnitA.team = 1;
      this.enemyUnitB.team = 1;
   }

   /**
    * Draws chain 0's links as sprites, hiding those already broken. Each link's screen offset from
    * originX,originY is its offset from the hero, with y flipped.
    */
   public final void drawChain(Graphics graphics, int unused, int originX, int originY) {
      int first = 0;
      if (this.chainBreaking) {
         first = this.chainLink + 1;
      }

      Sprite link = Sprite.sprites[8][0];
      int baseX = originX - (this.mainHero.posX >> 10);
      int baseY = originY + (this.mainHero.posY >> 10);

      for(int i = first; i < 10; ++i) {
         link.draw(graphics, baseX + (this.chainPoints[0][i << 1] >> 10) - 4, baseY - (this.chainPoints[0][(i << 1) + 1] >> 10) - 4);
      }

   }

   /**
    * Makes the chain ends follow the claws and enables the bottom clamp.
    */
   public final void lockChain() {
      this.clampBottom = true;
      this.chainFollow = true;
   }

   /**
    * Draws a black full-screen veil at fadeAlpha and steps it 5 per call. Mode 1 starts at 255 and
    * fades out, mode 2 starts at 0 and darkens. It returns true on the 50th call, when the shared
    * timer reaches 5000, and resets the timer.
    */
   private static boolean fadeScreen(Graphics graphics, int mode, int x, int y, int width, int height, int step, int duration, int tick) {
      int[] row = new int[width];
      if (fadeTimer == 0) {
         if (mode == 1) {
            fadeAlpha = 255;
         } else if (mode == 2) {
            fadeAlpha = 0;
         }
      }

      int argb = fadeAlpha << 24;

      for(int i = 0; i < row.length; ++i) {
         row[i] = argb;
      }

      // A one-pixel-high ARGB row is drawn once per screen line to cover the area.
      Image image = Image.createRGBImage(row, width, 1, true);

      for(int i = 0; i < height; ++i) {
         graphics.drawImage(image, 0, i + 0, 20);
      }

      if ((fadeTimer += 100) >= 5000) {
         fadeTimer = 0;
         return true;
      }

      if (mode == 1) {
         fadeAlpha -= 5;
      } else if (mode == 2) {
         fadeAlpha += 5;
      }

      return false;
   }

   /**
    * Wipes run progress: experience and level, saved health and mana, effects, squads, slots,
    * bonus, weapon, scores, story flags, entry side, quick-slot keys and ammo.
    */
   public static void resetProgress() {
      Actor.experience = 0L;
      Actor.level = 1;
      Unit.savedHealth = -1;
      Unit.savedMana = -1;
      Unit.effects.removeAllElements();
      Unit.pendingEffects.removeAllElements();
      Unit.squads.removeAllElements();
      Unit.slots = new Item[4];
      Unit.bonus = null;
      Actor.weaponId = 8;
      Actor.scoreBonus = 0;
      Actor.killCount = 0;
      Actor.extraPoints = 0;
      level13Cleared = false;
      level19Cleared = false;
      level25Cleared = false;
      level10Cleared = false;
      level28IntroShown = false;
      level21IntroShown = false;
      level33Cleared = false;
      level35Cleared = false;
      level20Cleared = false;
      enteredFromRight = false;
      keyFire2 = -1;
      keyFire1 = -1;
      ammo1 = 0;
      ammo2 = 0;
   }
}
