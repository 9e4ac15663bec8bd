/*
 * Drives every in-game character: the key-driven hero, rule-driven enemies, side units that follow
 * or fight, and bosses. Each frame, update gets input bits from think (keys, a table of behaviour
 * rules, room-to-room steering or a boss state machine) or from a scripted walk to destX/destY. It
 * turns those bits into velocity and animation, moves the body, and passes the same bits to
 * applyInput for attacks, item keys and weapon switching. Static lists shared by all units hold
 * the inventory (effects, pendingEffects), the weapons (squads, indexed by weaponId - 8) and the
 * four equipment slots. The world object carries cross-unit state such as the claw aim points and
 * the boss health bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Positions, sizes and speeds are fixed-point with 10 fractional bits: x >> 10 gives the drawing
 * coordinate in pixels, and one tile column spans 16384 units (1 << 14).
 */
public final class Unit extends Actor {
	/**
	 * Copy of GameCanvas.lastKeyState taken in think for a key-driven unit; update reads its bit 4
	 * as downHeld to drop through a platform.
	 */
	private int inputFlags;
	/**
	 * Set when a type 12 unit plays its taunt at a room end it faces, so evaluateRules starts that
	 * taunt once; startWalking clears it when the unit turns or dashes off again.
	 */
	private boolean edgeTurned;
	/**
	 * Set at player construction when the static bonus turret exists and is active; applyInput
	 * fires the special projectile and charges its mana only while this is true.
	 */
	public boolean hasBonus;
	/**
	 * Shared bonus turret: resetForm creates it once lastCode exceeds 5 and drops it when lastCode
	 * is exactly 5.
	 */
	public static Turret bonus;
	/**
	 * Inventory shared by all units. addEffect merges by item type and consumeItem removes an
	 * entry once its quantity reaches zero. For types up to 8, both keep Game.ammo1 and Game.ammo2
	 * equal to the count of whichever type is bound to keyFire1 or keyFire2.
	 */
	public static Vector effects = new Vector(0, 1);
	/**
	 * Weapon list indexed by Actor.weaponId - 8, so weaponId 8 is entry 0. resetForm guarantees at
	 * least one entry, and selectWeapon and gainLevels read the entry for the current weaponId, so
	 * weaponId must stay between 8 and 7 plus the list size.
	 */
	public static Vector squads = new Vector(0, 1);
	/**
	 * Second item list with the same merge-by-type rule as effects, but without the ammo
	 * bookkeeping.
	 */
	public static Vector pendingEffects = new Vector(0, 1);
	/**
	 * Four equipment slots; resetForm adds the rate of each filled slot to stepIndex.
	 */
	public static Item[] slots = new Item[4];
	/**
	 * Carried into the next unit built by the key-driven constructor only when positive, so -1
	 * keeps the fresh maximum from init.
	 */
	public static int savedHealth = -1;
	public static int savedMana = -1;
	public static int spawnCount2;
	/**
	 * Written by paint for the player unit on each draw: the play-time stamp, health scaled to
	 * 0..255, attack kind and lives.
	 */
	private static long lastTick = -1L;
	private static int trackedHealth = -1;
	private static int trackedType = -1;
	private static int trackedCount = -1;
	/**
	 * When false, paint returns before drawing the body; a type 5 unit recomputes it on each think
	 * from its pose.
	 */
	private boolean visible2 = true;
	/**
	 * Gates the partner search in think. The partner found is marked unsearchable and gets this
	 * unit as its own partner, so a pair is matched from one side.
	 */
	public boolean searchable = true;
	/**
	 * Limits the enemy search in think to units whose room number equals this unit's.
	 */
	private boolean sameGroupOnly;
	/**
	 * True while a target is in attack range during the chase window. evaluateRules reports it as
	 * condition 12 and turns it into input bit 0x20, and a rule whose fifth effect is 1 clears it.
	 */
	private boolean attacking;
	private boolean hasNearest;
	/**
	 * Scales horizontal movement by 30/32 in update; for example, a speedX of 5000 moves 4687 per
	 * step.
	 */
	public boolean slowed;
	/**
	 * Open attack window: set when the cooldown has passed with a target in range, and cleared
	 * after attackWindow ms, when stateTime restarts the cooldown.
	 */
	private boolean chasing;
	/**
	 * While true, update skips think and produces direction bits that walk the unit to
	 * destX/destY; on arrival it releases controlSlot through world.removeSlot and clears itself.
	 */
	public boolean controlled;
	public byte targetSlot = -1;
	/**
	 * Shared flag: mount sets it, and update clears it when the mount dies and the rider's form is
	 * restored.
	 */
	public static boolean mounted;
	public boolean hasRider;
	private boolean hasJitter = true;
	private boolean loops;
	private boolean holdsLast;
	private boolean flashing;
	/**
	 * Enemy kind, derived in the enemy constructor as kindCode - 5 (kindCode 19 gives 14). Values
	 * from 14 up are bosses with unitClass 4, driven by bossThink.
	 */
	public byte type;
	/**
	 * For enemies, the variant index into unitStats and unitRanges. For other classes update reads
	 * it as a life state: 3 moves until landing and returns to 0; 1 moves until landing, then
	 * becomes 2 with the death animation; 2 waits 1000 ms before a respawn or level failure.
	 */
	public byte phase;
	/**
	 * A nonzero value runs the timed cycle in update that drives charge, angle and energy. Mode 1
	 * lasts 10000 ms and any other nonzero mode lasts 5000 ms, after which setMode(0) ends it.
	 */
	public byte mode;
	public byte energy;
	public byte charge;
	/**
	 * Lets a diving claw emit its impact glow and particles once per dive; it is cleared when the
	 * dive is launched.
	 */
	private byte burstDone;
	/**
	 * State of the boss machines in bossThink. -1 is the retreat state, in which the boss flies
	 * off and is removed once it reaches the ground row.
	 */
	private byte aiState;
	/**
	 * Boss volley counter. -1 asks bossThink to roll a new count, update decrements it each time
	 * an attack animation runs out, and 0 moves the machine to its next state.
	 */
	public byte attackCount;
	/**
	 * Stance used by types 4 and 5; for type 5 the pose is derived from it, and collides ignores
	 * hits while it is 0.
	 */
	public byte subMode;
	private byte stanceNext;
	/**
	 * Slot reserved with the world while controlled; -1 after release.
	 */
	public byte controlSlot;
	/**
	 * Selects the think branch: 0 reads keys, 2 is a rule-driven enemy, 3 is a side unit and 4 is
	 * a boss.
	 */
	public byte unitClass = 0;
	/**
	 * Projectile kind that fireProjectile spawns for the boss unit; 23 fires a four-way burst and
	 * -1 fires nothing.
	 */
	private byte projectileType;
	/**
	 * Index into Actor's attack tables. Kinds 8 to 17 and 19 run a frame-stepped effect through
	 * attackFrame, and paint draws that effect instead of the body.
	 */
	public byte attackKind = 0;
	private byte respawnAttack = 0;
	public byte attackPhase = 0;
	/**
	 * Muzzle offsets in pixels from the body edge; they are added to the aim jitter when a shot's
	 * spawn point is computed.
	 */
	private byte muzzleX;
	private byte muzzleY;
	/**
	 * Degrees in 0..359, advanced by 10 every 30 ms while mode is nonzero.
	 */
	public short angle;
	public int spawnTimer;
	public int spawnLimit;
	public int cooldownTicks;
	public int threshold;
	/**
	 * Horizontal and vertical movement per step; the vertical value is also the jump impulse.
	 * Walking enemy types reuse speedY in think as the milliseconds between walk frames.
	 */
	public int speedX;
	public int speedY;
	public int lives;
	/**
	 * Sight and attack ranges are fixed-point distances compared with Actor.hypot results; the
	 * window and the cooldown are milliseconds of now.
	 */
	private int sightRange;
	private int attackRange;
	private int attackWindow;
	private int attackCooldown;
	private int targetX;
	private int targetY;
	private int targetDistance;
	private int partnerDistance;
	/**
	 * Boss facing, 0 or 1, copied into direction after each bossThink move.
	 */
	private int heading;
	/**
	 * Reused per boss type: the standoff distance (20000..39999) for the approaching bosses, an
	 * index into patrolDelays for claws, and the phase length in ms for phase-timer bosses.
	 */
	private int actionTimer;
	/**
	 * 1 when a new jump may begin. A ground jump clears it. It returns when the jump input is
	 * absent on the ground, or at the start of update while grounded, so a route jump in
	 * steerTowards waits for it.
	 */
	private int jumpReady = 1;
	public int destX;
	public int destY;
	/**
	 * Random aim spread loaded from jitterTable by setAttack. While attackPhase is 2, applyInput
	 * redraws aimOffsetX from 0..jitterX and aimOffsetY as a signed value within jitterY.
	 */
	private int jitterX;
	private int jitterY;
	private int aimOffsetX;
	private int aimOffsetY;
	public int attackParam = -1;
	private int respawnParam = -1;
	/**
	 * Current frame of a frame-stepped attack effect, or -1 when none is running; applyInput
	 * advances it every 100 ms.
	 */
	private int attackFrame = -1;
	private long lastNearTime;
	private long flashStart;
	private long spinTime;
	private long chargeTime;
	private long attackStart;
	private long stateTime;
	private long phaseTime;
	private long subModeTime;
	private long attackDuration;
	private long frameTime;
	public Entity frontNode;
	public Entity backNode;
	/**
	 * Current roaming goal of a side unit; a new one is picked when none is set or the unit comes
	 * within 13000 of it.
	 */
	private Entity waypoint;
	/**
	 * Nearest unit on the same list, found by the partner search; evaluateRules uses it for
	 * conditions 33 and 34.
	 */
	public Unit partner;
	private Unit nearestEnemy;
	/**
	 * Side-unit following: followTarget is the unit chased, leader is the default, and
	 * fallbackTarget holds the leader while another unit is followed (see setFollowTarget).
	 */
	private Unit followTarget;
	private Unit fallbackTarget;
	private Unit leader;
	/**
	 * Last threat a side unit steered at; think returns to it 5 s after the last attack start.
	 */
	public Actor lastThreat;
	public Actor mount;
	/**
	 * Flags that evaluateRules fills before matching rules. The array is static and shared by all
	 * units, so its contents are valid only within a single evaluateRules call.
	 */
	private static boolean[] conditions = new boolean[35];
	/**
	 * Frame lists for the two halves of an attack, loaded by setAttack; activeFrames switches to
	 * the second list when the attack bit is released in phase 2.
	 */
	private byte[] attackFramesA;
	private byte[] attackFramesB;
	private byte[] activeFrames;
	/**
	 * Arrival flags for the controlled walk; all three are reset together once both axes have
	 * arrived.
	 */
	private boolean reachedX = false;
	private boolean reachedY = false;
	private boolean reachedDest = false;
	/**
	 * Command flags decoded from the input bits in applyInput: sideA 0x1000, sideB 0x4000, sideC
	 * 0x2000, sideD 0x400, sideE 0x800. isCommand maps key ids 0..4 onto them.
	 */
	private boolean sideA;
	private boolean sideB;
	private boolean sideC;
	private boolean sideD;
	private boolean sideE;

	/**
	 * Starts or ends the timed mode cycle read by update and requests a white flash from the
	 * world. The timers are backdated by 100 ms, so the 30 ms spin step runs on the next update
	 * and the 100 ms charge step as soon as any further time passes. charge and energy restart at
	 * 0 and 1.
	 */
	private void setMode(byte mode) {
		Actor.world.flashWhite = true;
		this.mode = mode;
		long start = Game.playTime - 100L;
		chargeTime = start;
		spinTime = start;
		flashStart = start;
		charge = 0;
		energy = 1;
	}

	/**
	 * Enemy constructor. It inserts the unit into ownerList, turns kindCode into type (kindCode -
	 * 5) and variantCode plus introLayout into phase. It then either configures one of the boss
	 * types 14..20 and returns, or loads stats for a regular enemy from unitStats and unitRanges
	 * and applies per-type overrides. Coordinates arrive in fixed-point and are shifted to pixels
	 * for setupBody.
	 */
	public Unit(Entity frontNode, Entity backNode, byte kindCode, byte variantCode, int x, int y, Entity ownerList) {
		unitClass = 2;
		byte kind = (byte) (kindCode - 5);
		type = kind;
		byte variant = (byte) (variantCode + GameCanvas2.introLayout);
		phase = variant;
		this.frontNode = frontNode;
		this.backNode = backNode;
		this.ownerList = ownerList;
		ownerList.insert(this, null);
		team = 1;
		// Boss branch: each case sets its own sprites, body, health and attack kind and returns,
		// so the level-scaled stats further down never apply to bosses.
		if (type >= 14) {
			unitClass = 4;
			switch (type) {
				case 14:
					hasSprite = true;
					spriteSet = Sprite.bossSprites;
					loadAnimations(9);
					playAnim(idleAnim, direction, true, true);
					isStatic = false;
					facingRight = true;
					flying = false;
					visible2 = true;
					speedY = 0;
					speedX = 0;
					hurtDuration = 230L;
					frameDelay = 70L;
					heading = 0;
					setupBody((byte) 12, x >> 10, y >> 10, 38, 41, true);
					super.maxHealth = 3000;
					super.health = 3000;
					super.moveSpeed = 1000;
					muzzleX = 0;
					muzzleY = 23;
					setAttack((byte) 18, -1);
					attackCount = -1;
					// Registering as bossUnit lets update count this unit's volleys and lets
					// fireProjectile apply the boss projectile rules.
					Actor.world.bossUnit = this;
					return;
				case 15:
					isStatic = false;
					facingRight = false;
					flying = false;
					visible2 = false;
					speedY = 0;
					speedX = 0;
					hurtDuration = 230L;
					frameDelay = 170L;
					setupBody((byte) 12, x >> 10, y >> 10, 29, 30, true);
					// Pinned to the right bound, with posY set to the fixed-point value of
					// floorRow - 94 less its height. The world stores this as the anchor that
					// initChain and the orbit in think are built around, so initChain must come
					// after it.
					posX = Actor.boundRight - width;
					posY = (Actor.world.floorRow - 94 << 10) - super.height;
					super.moveSpeed = 500;
					super.maxHealth = 5000;
					super.health = 5000;
					attackCount = -1;
					Actor.world.mainHero = this;
					Actor.world.anchorX = posX;
					Actor.world.anchorY = posY;
					Actor.world.initChain();
					setAttack((byte) 6, -1);
					muzzleX = -6;
					muzzleY = 56;
					return;
				case 16:
					isStatic = false;
					facingRight = false;
					flying = false;
					visible2 = true;
					speedY = 0;
					speedX = 0;
					setupBody((byte) 12, x >> 10, y >> 10, 24, 26, true);
					posX = Actor.boundRight - width;
					posY = (Actor.world.floorRow - 94 << 10) - super.height;
					super.moveSpeed = 150;
					super.maxHealth = -1;
					super.health = -1;
					attackCount = -1;
					muzzleX = -12;
					muzzleY = 13;
					setAttack((byte) 16, -1);
					// Starts each claw at a random index into the shared patrol delay list, so the
					// two claws re-aim at different moments.
					actionTimer = Actor.random(Actor.patrolDelays.length);
					return;
				case 17:
					Sprite.load(Sprite.bossSprites);
					Sprite.load(Sprite.bossExtraSprites);
					Actor.world.bossIcon = 1;
					hasSprite = true;
					spriteSet = Sprite.bossSprites;
					loadAnimations(9);
					playAnim(idleAnim, direction, true, true);
					super.expNeeded = 2500;
					projectileType = 19;
					autoFire = true;
					isStatic = false;
					facingRight = true;
					flying = false;
					visible2 = true;
					speedY = 0;
					speedX = 0;
					hurtDuration = 530L;
					frameDelay = 70L;
					heading = 0;
					setupBody((byte) 12, x >> 10, y >> 10, 38, 41, true);
					super.maxHealth = 20000;
					super.health = 20000;
					super.moveSpeed = 1000;
					muzzleX = 0;
					muzzleY = 23;
					setAttack((byte) 18, -1);
					attackCount = -1;
					Actor.world.bossUnit = this;
					return;
				case 18:
					Sprite.load(Sprite.guardianSprites);
					hasSprite = true;
					spriteSet = Sprite.guardianSprites;
					loadAnimations(5);
					playAnim(idleAnim, direction, true, true);
					isStatic = false;
					facingRight = true;
					flying = false;
					visible2 = true;
					speedY = 1500;
					speedX = 1500;
					hurtDuration = 530L;
					frameDelay = 70L;
					heading = 0;
					setupBody((byte) 5, x >> 10, y >> 10, 38, 41, true);
					super.maxHealth = 3000;
					super.health = 3000;
					super.moveSpeed = 1000;
					muzzleX = 0;
					muzzleY = 23;
					setAttack((byte) 18, -1);
					attackCount = -1;
					return;
				case 19:
					Sprite.load(Sprite.finalBossSprites);
					Sprite.load(Sprite.finalBossExtraSprites);
					Actor.world.bossIcon = 4;
					hasSprite = true;
					spriteSet = Sprite.finalBossSprites;
					loadAnimations(24);
					playAnim(7, direction, true, false);
					super.expNeeded = 6000;
					super.attack = 1000;
					autoFire = true;
					isStatic = false;
					facingRight = true;
					flying = false;
					visible2 = true;
					speedY = 2048;
					speedX = 2048;
					hurtDuration = 530L;
					frameDelay = 70L;
					heading = 0;
					setupBody((byte) 12, x >> 10, y >> 10, 38, 41, true);
					if (GameCanvas2.lastCode == 34) {
						super.maxHealth = 3;
						super.health = 3;
					} else {
						super.maxHealth = 30000;
						super.health = 30000;
					}
					super.moveSpeed = 1000;
					muzzleX = 0;
					muzzleY = 23;
					setAttack((byte) 18, -1);
					attackCount = -1;
					Actor.world.bossUnit = this;
					return;
				case 20:
					Sprite.load(Sprite.flyingBossSprites);
					Sprite.load(Sprite.flyingBossExtraSprites);
					Actor.world.bossIcon = 2;
					hasSprite = true;
					spriteSet = Sprite.flyingBossSprites;
					loadAnimations(25);
					playAnim(idleAnim, direction, true, true);
					super.expNeeded = 3500;
					autoFire = true;
					projectileType = 22;
					isStatic = false;
					facingRight = true;
					flying = false;
					visible2 = true;
					speedY = 1024;
					speedX = 1024;
					hurtDuration = 530L;
					frameDelay = 70L;
					heading = 0;
					setupBody((byte) 12, x >> 10, y >> 10, 38, 41, true);
					super.maxHealth = 30000;
					super.health = 30000;
					super.moveSpeed = 1000;
					muzzleX = 0;
					muzzleY = 23;
					setAttack((byte) 18, -1);
					attackCount = -1;
					Actor.world.bossUnit = this;
					break;
				default:
					break;
			}
			return;
		}
		// Regular enemies scale with levelCount; at levelCount 2 attack is 11 + 24 = 35 and
		// attackMax is 15 + 32 = 47.
		direction = 0;
		super.attack = 11 + GameCanvas2.levelCount * 12;
		attackMax = 15 + (GameCanvas2.levelCount << 4);
		super.stepIndex = 0;
		// Table lookups by kind and variant. An exception is printed and construction continues
		// with the values set before the failure.
		try {
			facingRight = Actor.typeFlags[kind] >> 1 == 1;
			solid = true;
			setupBody((byte) 5, x >> 10, y >> 10, 32, 50, false);
			isStatic = false;
			muzzleX = 0;
			muzzleY = 15;
			// Table speeds are whole numbers shifted to fixed-point; for example, 3 becomes 3072.
			speedX = Actor.unitStats[kind][variant][1] << 10;
			speedY = Actor.unitStats[kind][variant][2] << 10;
			sameGroupOnly = Actor.unitStats[kind][variant][3] == 1;
			sightRange = Actor.unitRanges[kind][variant][0] << 10;
			attackRange = Actor.unitRanges[kind][variant][1] << 10;
			attackWindow = Actor.unitRanges[kind][variant][2];
			attackCooldown = Actor.unitRanges[kind][variant][3];
			// For example, levelCount 2 gives 88 + 360 = 448 health; several types below override
			// it.
			super.health = super.maxHealth = 88 + GameCanvas2.levelCount * 180;
			super.expNeeded = GameCanvas2.levelCount << 1;
			setAttack(Actor.unitStats[kind][variant][0], -1);
		} catch (Exception ex) {
			Exception cause = ex;
			ex.printStackTrace();
		}
		// Initial push relative to the player: velX 1 when left of the player, otherwise velY -1.
		if (Actor.world.playerUnit != null) {
			if (posX < Actor.world.playerUnit.posX) {
				velX = 1;
			} else {
				velY = -1;
			}
		}
		switch (type) {
			case 0:
			case 1:
				super.moveSpeed = 200;
				setSequence((byte) 8);
				visible2 = false;
				hurtDuration = 200L;
				autoFire = type == 1;
				hasSprite = true;
				spriteSet = Sprite.gruntSprites;
				loadAnimations(autoFire ? 26 : 1);
				playAnim(idleAnim, direction, true, true);
				if (type == 1) {
					super.attack = 0;
				}
				pose = 2;
				super.drawOffsetY = 0;
				loops = false;
				// Turns the fixed-point table speed into the walk-frame delay in ms used by think;
				// for example, 3072 * 20 >> 10 = 60.
				speedY = speedY * 20 >> 10;
				super.maxHealth = 1000;
				super.health = 1000;
				setAttack((byte) 18, -1);
				return;
			case 2:
				hasSprite = true;
				spriteSet = Sprite.crawlerSprites;
				loadAnimations(2);
				playAnim(idleAnim, direction, true, true);
				hurtDuration = 200L;
				isStatic = true;
				setSequence((byte) 9);
				frameSequence = sequences[0];
				sequenceIndex = 0;
				frameDelay = 70L;
				return;
			case 3:
				hasSprite = true;
				spriteSet = Sprite.brawlerSprites;
				loadAnimations(12);
				playAnim(idleAnim, direction, true, true);
				super.maxHealth = 1000;
				super.health = 1000;
				hurtDuration = 200L;
				isStatic = true;
				setSequence((byte) 10);
				frameSequence = sequences[0];
				sequenceIndex = 0;
				frameDelay = 70L;
				return;
			case 4:
				hasSprite = true;
				spriteSet = Sprite.knightSprites;
				loadAnimations(14);
				playAnim(idleAnim, direction, true, true);
				isStatic = true;
				setSequence((byte) 19);
				visible2 = false;
				hurtDuration = 150L;
				subMode = 2;
				frameDelay = 80L;
				return;
			case 5:
				flying = false;
				hovering = true;
				hurtDuration = 150L;
				// Shifts posY by 2048 (two pixels); this hovering type sets no sprite here.
				posY -= 2048;
				visible2 = false;
				return;
			case 6:
				hasSprite = true;
				spriteSet = Sprite.floaterSprites;
				loadAnimations(17);
				playAnim(walkAnim, direction, true, true);
				super.attack = 0;
				muzzleX = -21;
				muzzleY = 15;
				autoFire = true;
				super.moveSpeed = 200;
				flying = false;
				hovering = true;
				visible2 = false;
				hurtDuration = 500L;
				super.height = 24576;
				loops = false;
				speedY = 0;
				speedX = 0;
				frameDelay = 70L;
				return;
			case 7:
				hasSprite = true;
				spriteSet = Sprite.knightSprites;
				loadAnimations(14);
				playAnim(idleAnim, direction, true, true);
				super.moveSpeed = 200;
				setSequence((byte) 8);
				visible2 = false;
				hurtDuration = 200L;
				pose = 2;
				super.drawOffsetY = 0;
				loops = false;
				speedY = speedY * 20 >> 10;
				super.maxHealth = 1000;
				super.health = 1000;
				return;
			case 8:
				hasSprite = true;
				spriteSet = Sprite.brawlerSprites;
				loadAnimations(12);
				playAnim(idleAnim, direction, true, true);
				fireInterval = 2000;
				super.moveSpeed = 200;
				setSequence((byte) 8);
				visible2 = false;
				hurtDuration = 200L;
				pose = 2;
				super.drawOffsetY = 0;
				loops = false;
				speedY = speedY * 20 >> 10;
				return;
			case 9:
				hasSprite = true;
				spriteSet = Sprite.archerSprites;
				loadAnimations(13);
				playAnim(idleAnim, direction, true, true);
				fireInterval = 1500;
				autoFire = true;
				super.moveSpeed = 200;
				setSequence((byte) 8);
				visible2 = false;
				hurtDuration = 200L;
				super.attack = 0;
				pose = 2;
				super.drawOffsetY = 0;
				muzzleY = 43;
				loops = false;
				speedY = speedY * 20 >> 10;
				setAttack((byte) 4, -1);
				return;
			case 10:
				Sprite.load(Sprite.casterSprites);
				hasSprite = true;
				spriteSet = Sprite.casterSprites;
				loadAnimations(19);
				playAnim(7, direction, true, false);
				super.moveSpeed = 200;
				setSequence((byte) 8);
				visible2 = false;
				hurtDuration = 200L;
				pose = 2;
				super.drawOffsetY = -6;
				loops = false;
				speedY = speedY * 20 >> 10;
				return;
			case 11:
				Sprite.load(Sprite.healerSprites);
				hasSprite = true;
				spriteSet = Sprite.healerSprites;
				loadAnimations(20);
				playAnim(7, direction, true, false);
				super.moveSpeed = 200;
				setSequence((byte) 8);
				visible2 = false;
				hurtDuration = 200L;
				pose = 2;
				super.drawOffsetY = -6;
				loops = false;
				speedY = speedY * 20 >> 10;
				return;
			case 12:
				super.maxHealth = 20000;
				super.health = 20000;
				if (GameCanvas2.lastCode > 11) {
					Actor.world.bossMaxHp = super.maxHealth;
					Actor.world.bossHp = super.health;
					Actor.world.bossIcon = 0;
				}
				super.expNeeded = 1100;
				Sprite.load(Sprite.heavySprites);
				hasSprite = true;
				spriteSet = Sprite.heavySprites;
				loadAnimations(8);
				playAnim(idleAnim, direction, true, true);
				super.moveSpeed = 200;
				setSequence((byte) 8);
				visible2 = false;
				hurtDuration = 550L;
				super.attack = 150;
				attackMax = 170;
				pose = 2;
				super.drawOffsetY = -4;
				loops = false;
				speedY = 2048;
				return;
			case 13:
				if (GameCanvas2.lastCode == 33) {
					Sprite.load(Sprite.giantSprites);
					Sprite.load(Sprite.giantExtraSprites);
				} else {
					Sprite.load(new byte[]{43, 46});
				}
				super.maxHealth = 30000;
				super.health = 30000;
				if (GameCanvas2.lastCode == 33) {
					Actor.world.bossMaxHp = super.maxHealth;
					Actor.world.bossHp = super.health;
					Actor.world.bossIcon = 3;
				}
				super.expNeeded = 5000;
				direction = 1;
				hasSprite = true;
				spriteSet = Sprite.giantSprites;
				loadAnimations(16);
				playAnim(idleAnim, direction, true, true);
				projectileType = 24;
				super.moveSpeed = 200;
				setSequence((byte) 8);
				visible2 = false;
				hurtDuration = 500L;
				super.attack = 900;
				attackMax = 950;
				pose = 2;
				super.drawOffsetY = -7;
				loops = false;
				speedY = speedY * 20 >> 10;
				break;
			default:
				break;
		}
	}

	/**
	 * Side-unit constructor. The list chosen decides the side: think searches the other one of
	 * wallList and coinList for opponents, so a left-team unit hunts coinList members and the
	 * reverse. An unlimited sight range leaves the search bounded only by sameGroupOnly.
	 */
	public Unit(int x, int y, byte subtype, boolean leftTeam) {
		unitClass = 3;
		if (leftTeam) {
			team = 0;
			init((byte) 1, x, y, Actor.world.wallList, subtype);
		} else {
			team = 1;
			init((byte) 1, x, y, Actor.world.coinList, subtype);
		}
		sightRange = Integer.MAX_VALUE;
		searchable = true;
	}

	/**
	 * Key-driven unit constructor. It builds base stats through init, carries over savedHealth and
	 * savedMana when positive, and restores both to full when lastCode is 7. It also resets the
	 * checkpoint to the start checkpoint.
	 */
	public Unit(byte kind, int x, int y, Entity ownerList, byte subtype) {
		unitClass = 0;
		team = 0;
		init((byte) 1, x, y, ownerList, subtype);
		name = GameCanvas2.getPrefix(false);
		spawnCount2 = 0;
		if (bonus != null && bonus.active) {
			hasBonus = true;
		}
		if (savedHealth > 0) {
			super.health = savedHealth;
		}
		if (savedMana > 0) {
			mana = savedMana;
		}
		if (GameCanvas2.lastCode == 7) {
			super.health = super.maxHealth;
			mana = maxMana;
		}
		Actor.checkpoint = Actor.startCheckpoint;
	}

	/**
	 * Bare unit used as a drawing layer (the arm and weapon layers in selectWeapon); only its
	 * sprite set is assigned.
	 */
	public Unit(byte[] spriteSet) {
		this.spriteSet = spriteSet;
	}

	// Scores the unit's behaviour rules against the current situation and returns the resulting input bits.
	private int evaluateRules() {
		// Four scores from matching rules decide the result bits: 0x20 if attacking, 2 if the jump
		// score is positive, 0x10 if right beats both left and stay, otherwise 8 if left beats
		// stay. For example, left 3, right 5, stay 4 gives 0x10, while left 5, right 5, stay 4
		// gives 8 because a tie falls to the left test.
		int leftScore = 0;
		int rightScore = 0;
		int stayScore = 0;
		int jumpScore = 0;
		// Room data is refreshed before any column is read. Room 0 uses the ground-run bounds at
		// the unit's column instead of the room's own span.
		updateRoom();
		int firstCol;
		int lastCol = (firstCol = room.worldX) + room.count - 1;
		// Column indices divide fixed-point positions by 16384; for example, posX 50000 falls in
		// column 3.
		int centerCol = (posX + super.halfWidth) / 16384;
		int rightCol = (posX + width) / 16384;
		int tileX = posX / 16384;
		int tileY = posY / 16384;
		if (room.number == 0) {
			firstCol = Actor.world.groundRunStart[tileX] + 1;
			lastCol = Actor.world.groundRunEnd[tileX];
			if (firstCol < 0) {
				firstCol = 0;
			}
		}
		// Conditions 1 to 12 describe the unit itself: movement direction, stun, standing on the
		// first or last column, health under 300, hurt, being in room 0, and attacking.
		conditions[1] = velX < 0;
		conditions[2] = velX > 0;
		conditions[3] = velX == 0;
		conditions[4] = stunned;
		conditions[5] = Actor.abs(centerCol - firstCol) <= 0;
		conditions[6] = Actor.abs(rightCol - lastCol) <= 0;
		conditions[7] = centerCol == firstCol;
		conditions[8] = rightCol == lastCol;
		conditions[9] = super.health < 300;
		conditions[10] = hurt;
		conditions[11] = room.number == 0;
		conditions[12] = attacking;
		conditions[13] = hasNearest;
		// Conditions 14 to 27 describe the nearest enemy found by think. Without one they are all
		// false, so negated checks in the rules match.
		if (hasNearest) {
			Unit enemy = this.nearestEnemy;
			int enemyX = this.targetX;
			int enemyY = this.targetY;
			int distance = this.targetDistance;
			conditions[14] = enemy.health < 30;
			conditions[15] = enemy.posX < 0;
			conditions[16] = enemy.posX > 0;
			conditions[17] = enemy.attackPhase == 2;
			conditions[18] = enemy.stunned;
			conditions[19] = enemy.hurt;
			conditions[20] = enemyX <= posX;
			conditions[21] = enemyX >= posX;
			conditions[22] = enemyY > posY;
			conditions[23] = enemyY < posY;
			conditions[24] = enemy.room.number == room.number;
			conditions[25] = distance < attackRange;
			conditions[26] = distance < attackRange / 2;
			conditions[27] = enemy.room.number == 0;
		} else {
			for (int index = 14; index <= 27; index++) {
				conditions[index] = false;
			}
		}
		// Conditions 28 and 29 are facing direction 0 (toward lower x) and direction 1.
		conditions[28] = direction == 0;
		conditions[29] = direction == 1;
		// A type 12 unit plays its taunt once when it stands on the room end it is facing;
		// edgeTurned stops the taunt from restarting each frame.
		if ((conditions[7] || conditions[8]) && type == 12 && !edgeTurned && currentAnim() != tauntAnim && (conditions[7] && conditions[28] || conditions[8] && conditions[29])) {
			playAnim(tauntAnim, direction, true, false);
			edgeTurned = true;
		}
		// When the unit faces its enemy, the bound behind it is pulled in by 20000. Facing
		// direction 0 with the enemy at or left of it, condition 30 (beyond the right bound)
		// triggers 20000 earlier; facing direction 1 with the enemy at or right, condition 31
		// (beyond the left bound) does.
		int leftMargin = 0;
		int rightMargin = 0;
		if (conditions[28] && conditions[20]) {
			leftMargin = 20000;
		} else if (conditions[29] && conditions[21]) {
			rightMargin = 20000;
		}
		conditions[30] = posX > Actor.boundRight - leftMargin;
		conditions[31] = posX + width < Actor.boundLeft + rightMargin;
		conditions[32] = false;
		// Condition 32 is set only on the ground. The code checks the tile at the unit's cell, or
		// the next cell in the facing direction if that one is empty or not solid. The flag is set
		// when that tile's type is 4..6 while facing direction 0, or 1..3 while facing direction
		// 1.
		if (onGround) {
			short tile;
			if ((tile = Actor.world.tileIndex[tileX][tileY]) == -1 || !Actor.world.solidTiles[tile]) {
				int neighbourX;
				if ((neighbourX = tileX + (conditions[28] ? -1 : 1)) < 0) {
					neighbourX = 0;
				}
				tile = Actor.world.tileIndex[neighbourX][tileY];
			}
			if (tile != -1 && Actor.world.solidTiles[tile]) {
				if (conditions[28]) {
					byte slope = Actor.world.tileTypes[tile];
					conditions[32] = slope >= 4 && slope <= 6;
				} else {
					byte slope = Actor.world.tileTypes[tile];
					conditions[32] = slope > 0 && slope <= 3;
				}
			}
		}
		// Conditions 33 and 34 mark overlap with a partner heading the same way within half a
		// width: 33 when this unit trails the partner in that direction, 34 when it leads.
		for (int index = 34; index >= 33; index--) {
			conditions[index] = false;
		}
		if (partner != null && partnerDistance <= super.halfWidth && partner.direction == direction) {
			if (direction == 0) {
				if (posX > partner.posX) {
					conditions[33] = true;
				} else {
					conditions[34] = true;
				}
			} else if (posX < partner.posX) {
				conditions[33] = true;
			} else {
				conditions[34] = true;
			}
		}
		// The rule tables come from the fifth stats entry for this type and variant. Each rule
		// lists condition indices: a positive index needs the flag set and a negative one needs it
		// clear. A null list always matches.
		byte ruleSet = Actor.unitStats[type][phase][4];
		byte[][] ruleConditions = Actor.ruleConditions[ruleSet];
		short[][] ruleEffects = Actor.ruleEffects[ruleSet];
		int ruleCount = ruleConditions.length;
		for (int rule = 0; rule < ruleCount; rule++) {
			boolean matches = true;
			if (ruleConditions[rule] != null) {
				int conditionCount = ruleConditions[rule].length;
				int index = 0;
				boolean before;
				boolean value;
				// The loop stops at the first failing condition; for example, the list {13, -19}
				// matches only when an enemy exists and is not hurt.
				for (; index < conditionCount && matches; matches = before & value, index++) {
					byte condition;
					if ((condition = ruleConditions[rule][index]) > 0) {
						before = matches;
						value = conditions[condition];
					} else {
						before = matches;
						value = !conditions[-condition];
					}
				}
			}
			if (matches) {
				leftScore += ruleEffects[rule][0];
				rightScore += ruleEffects[rule][1];
				stayScore += ruleEffects[rule][2];
				jumpScore += ruleEffects[rule][3];
				short stopsAttack;
				// An effect-4 value of 1 cancels the attack for this call and clears
				// conditions[12], so later rules in the same pass see the attack as off.
				if ((stopsAttack = ruleEffects[rule][4]) == 1) {
					conditions[12] = false;
					attacking = false;
				}
			}
		}
		int result = attacking ? 32 : 0;
		if (jumpScore > 0) {
			result |= 2;
		}
		if (leftScore < rightScore) {
			if (rightScore > stayScore) {
				result |= 0x10;
			}
		} else if (leftScore > stayScore) {
			result |= 8;
		}
		return result;
	}

	/**
	 * A null target falls back to the leader. Following any other unit keeps the leader as
	 * fallbackTarget, so think can switch back; following the leader clears it.
	 */
	private void setFollowTarget(Unit target) {
		if (target == null) {
			this.followTarget = leader;
		} else {
			this.followTarget = target;
		}
		if (this.followTarget == leader) {
			fallbackTarget = null;
			return;
		}
		fallbackTarget = leader;
	}

	// Returns the input bits that move this unit towards the given actor, following room routes.
	private int steerTowards(Actor target, boolean wide) {
		// Refreshes the rooms of both actors first, so room numbers and column spans are current.
		// Only bits 8 (left), 0x10 (right) and 2 (jump) are ever returned.
		updateRoom();
		target.updateRoom();
		int left = 0;
		int right = 0;
		int jump = 0;
		int roomNumber = room.number;
		int targetRoomNumber = target.room.number;
		int firstCol;
		int lastCol = (firstCol = room.worldX) + room.count - 1;
		int centerCol = (posX + super.halfWidth) / 16384;
		if (roomNumber == targetRoomNumber) {
			// Same room: a band of ±5120 around the target's centre counts as arrived, and wide
			// adds 20480 on each side, giving ±25600.
			int minX = target.posX + target.halfWidth - 5120;
			int maxX = target.posX + target.halfWidth + 5120;
			if (wide) {
				minX -= 20480;
				maxX += 20480;
			}
			if (posX < minX) {
				right = 1;
			} else if (posX <= maxX) {
				// Inside the inner part of a wide band the unit keeps moving, choosing right when
				// posX - minX + 5120 exceeds maxX - 5120 - posX. Example with target centre C:
				// minX = C - 25600 and maxX = C + 25600; at posX = C + 1000 the two sides are
				// 31720 and 19480, so it moves right.
				if (wide && posX > minX + 5120 && posX < maxX - 5120) {
					right = 0;
					left = 0;
					if (posX - minX + 5120 > maxX - 5120 - posX) {
						right = 1;
					} else {
						left = 1;
					}
				}
			} else {
				left = 1;
			}
			// Jumps at the room's first column, or at its last column while the target is
			// airborne, but only when the target's velY is positive.
			if ((centerCol == firstCol || centerCol == lastCol && !target.onGround) && target.velY > 0) {
				jump = 1;
			}
		} else {
			byte[] route;
			// gridLinks[from][to] holds the next room in [0] and how to enter it in [1]. The
			// cases are 0 walk left, 1 walk right, 2 jump at the left end, 3 jump at the right
			// end, and 4 jump up into a room whose columns lie above.
			byte exit = (route = Actor.world.gridLinks[roomNumber][targetRoomNumber])[0];
			int exitFirst;
			int exitLast = (exitFirst = Actor.world.unitGrid[exit].worldX) + Actor.world.unitGrid[exit].count - 1;
			// When the next room on the route is 0, the unit walks toward the nearer end of its
			// current room.
			if (exit == 0) {
				if (centerCol - firstCol > lastCol - centerCol) {
					right = 1;
				} else {
					left = 1;
				}
			} else {
				byte way;
				switch (way = route[1]) {
					case 0:
						if (centerCol > exitFirst) {
							left = 1;
							break;
						}
						right = 1;
						break;
					case 1:
						if (centerCol < exitLast) {
							right = 1;
							break;
						}
						left = 1;
						break;
					case 2:
						if (centerCol == firstCol) {
							jump = 1;
						}
						left = 1;
						break;
					case 3:
						if (centerCol == lastCol) {
							jump = 1;
						}
						right = 1;
						break;
					case 4:
						{
							// Case 4: beneath the exit room's columns the unit jumps. In room 0 it
							// jumps only within 40960 of the exit's height and otherwise keeps
							// walking the way it faces. Outside those columns it walks toward
							// them.
							if (centerCol > exitFirst) {
								if (centerCol < exitLast) {
									if (roomNumber == 0) {
										if ((Actor.world.unitGrid[exit].worldY << 14) - posY <= 40960) {
											jump = 1;
										} else if (direction == 0) {
											left = 1;
										} else {
											right = 1;
										}
									} else {
										jump = 1;
									}
								} else {
									left = 1;
								}
							} else {
								right = 1;
							}
							// Also jumps when the next step would carry its centre past its own
							// room's end column (column << 14 in fixed-point), so it does not walk
							// off the end while heading for the exit.
							if (left != 0) {
								int edge;
								if ((edge = posX + super.halfWidth - speedX) <= firstCol << 14) {
									jump = 1;
								}
								break;
							}
							int edge;
							if (right != 0 && (edge = posX + super.halfWidth + speedX) >= lastCol << 14) {
								jump = 1;
							}
							break;
						}
					default:
						break;
				}
			}
		}
		int result = 0;
		if (left != 0) {
			result = 8;
		}
		if (right != 0) {
			result |= 0x10;
		}
		// The jump bit is set only while jumpReady is positive, so a route jump is not requested
		// again before the unit lands.
		if (jump != 0 && jumpReady > 0) {
			result |= 2;
		}
		return result;
	}

	/**
	 * Per-frame decision for boss units, returning 32 to request an attack or 0. The loop lets a
	 * state change rerun the state logic in the same frame via continue, and each pass resets the
	 * steering parameters. The approaching bosses finish in shared steering: offsets from a goal
	 * choose the pushes, speeds are capped, and attacking becomes true within 108000 of the goal.
	 */
	private int bossThink() {
		int stepY;
		int offsetY;
		int offsetX;
		int goalX;
		int goalY;
		int accelX;
		int accelY;
		int shouldFire;
		int maxSpeedX;
		Actor player;
		while (true) {
			stepY = 0;
			offsetY = 0;
			offsetX = Integer.MAX_VALUE;
			goalX = 0;
			goalY = 0;
			accelX = 75;
			accelY = 50;
			shouldFire = 0;
			maxSpeedX = 2048;
			int diving = 0;
			// Nothing happens while the world's AI is off or there is no player.
			if (!Actor.world.aiEnabled) {
				return 0;
			}
			if ((player = Actor.world.playerUnit) == null) {
				return 0;
			}
			// Retreat: the boss flies until its row reaches groundRow at its column, then stops
			// and removes itself; it also detaches from anything it was attached to.
			if (aiState == -1) {
				flying = true;
				Actor.world.bossRetreating = true;
				if (type != 14 && type != 17 && type != 20) {
					pose = 2;
				} else if (heading == 0) {
					pose = 1;
				} else {
					pose = 3;
				}
				if (posY / 16384 <= Actor.groundRow[posX / 16384]) {
					flying = false;
					velY = 0;
					velX = 0;
					remove();
				}
				attachTo((Actor) null);
				return 0;
			}
			// Claws: two type 16 units, told apart by whether this is enemyUnitA. They keep their
			// aim points, strike times and dive velocities in world fields. Their states run 0
			// patrol, 1 wind-up, 2 pull-back, 3 dive and 4 recovery, and they act only while
			// chainFollow is set.
			if (type == 16) {
				Actor anchor = Actor.world.mainHero;
				direction = 0;
				int isFirstClaw = this == Actor.world.enemyUnitA ? 1 : 0;
				if (!Actor.world.chainFollow) {
					return 0;
				}
				int holdY = 10000;
				int holdX = 10000;
				int clawMaxSpeedY = 1500;
				int clawMaxSpeedX = 1500;
				int clawAccelX = 300;
				int clawAccelY = 200;
				// Recovery: the claw approaches its aim with faster, tighter settings and keeps
				// pushing its next strike time 5..20 s (first claw) or 4..24 s (second) ahead once
				// 500 ms have passed. It returns to patrol after 1000 ms.
				if (aiState == 4) {
					if (isFirstClaw != 0) {
						Actor.world.firstClawAimX = anchor.posX;
						Actor.world.firstClawAimY = anchor.posY;
						if (now - phaseTime > 500L) {
							Actor.world.firstClawStrikeTime = Actor.random(15000) + now + 5000L;
						}
					} else {
						Actor.world.secondClawAimX = anchor.posX;
						Actor.world.secondClawAimY = anchor.posY;
						if (now - phaseTime > 500L) {
							Actor.world.secondClawStrikeTime = Actor.random(20000) + now + 4000L;
						}
					}
					holdY = 5000;
					holdX = 5000;
					clawMaxSpeedX = 3000;
					clawMaxSpeedY = 3000;
					clawAccelX = 1500;
					clawAccelY = 2000;
					if (now - phaseTime > 1000L) {
						pose = 0;
						aiState = 0;
						stepTime = now;
					}
				}
				// Dive end: once the claw reaches posY 10000 or passes the left bound, it stops
				// and emits one glow and particle burst. It waits 2000 ms, moving further left
				// while offscreen, then enters recovery.
				if (aiState == 3) {
					diving = 1;
					if (posY <= 10000 || posX + width < Actor.boundLeft) {
						if (burstDone == 0) {
							speedY = 0;
							speedX = 0;
							burstDone = 1;
							Actor.spawnGlow(Actor.world, posX, 16000, 60, 60, 255, 255, 0, 129, 129, 129, 30);
							Actor.spawnGlow(Actor.world, posX, 16000, 60, 60, 255, 0, 0, 129, 129, 129, 30);
							for (int count = 0; count < 5; count++) {
								Actor.spawnParticle(Actor.world, (byte) 0, posX, 16000, -1024, 1024, 2, 2, 255, true);
							}
						}
						if (now - phaseTime <= 2000L) {
							if (posX + width < Actor.boundLeft) {
								moveBy(-clawMaxSpeedX, 0);
							}
							return 0;
						}
						aiState = 4;
						pose = 1;
						phaseTime = now;
					}
				}
				// Pull-back slides the aim 4000 left per frame for 300 ms, then launches the dive
				// toward the player, aiming at height 10000 when the player is lower than that.
				if (aiState == 2) {
					if (isFirstClaw != 0) {
						Actor.world.firstClawAimX -= 4000;
					} else {
						Actor.world.secondClawAimX -= 4000;
					}
					if (now - phaseTime > 300L) {
						aiState = 3;
						attackCount = 1;
						burstDone = 0;
						pose = 3;
						phaseTime = now;
						int distX = Actor.world.playerUnit.posX - posX;
						int distY = Actor.world.playerUnit.posY - posY;
						if (Actor.world.playerUnit.posY < 10000) {
							distY = 10000 - posY;
						}
						// The dive velocity spreads the distance over enough steps that neither
						// axis moves much more than 8000 per frame. Example: dx -40000 and dy
						// 12000 give stepsX 6 and stepsY 2, so 6 steps of -6666 and 2000.
						int stepsX = Actor.abs(distX / 8000) + 1;
						int stepsY = Actor.abs(distY / 8000) + 1;
						int steps = stepsX;
						if (stepsY > stepsX) {
							steps = stepsY;
						}
						int diveX = distX / steps;
						int diveY = distY / steps;
						if (isFirstClaw != 0) {
							Actor.world.firstClawAimY = 10000;
							Actor.world.firstClawAimX = Actor.world.playerUnit.posX;
							Actor.world.firstClawVelX = diveX;
							Actor.world.firstClawVelY = diveY;
						} else {
							Actor.world.secondClawAimY = 10000;
							Actor.world.secondClawAimX = Actor.world.playerUnit.posX;
							Actor.world.secondClawVelX = diveX;
							Actor.world.secondClawVelY = diveY;
						}
					}
				}
				if (aiState == 1 && now - phaseTime > 1000L) {
					pose = 1;
					phaseTime = now;
					aiState = 2;
				}
				// Patrol: when the strike time passes, a wind-up starts. Otherwise, after each
				// patrol delay the claw picks a new random aim up to 30000 left of the anchor and
				// returns 32 for that frame.
				if (aiState == 0) {
					if (isFirstClaw != 0) {
						if (now > Actor.world.firstClawStrikeTime) {
							pose = 2;
							aiState = 1;
							Actor.world.firstClawAimX = anchor.posX;
							phaseTime = now;
						}
					} else if (now > Actor.world.secondClawStrikeTime) {
						pose = 2;
						aiState = 1;
						Actor.world.secondClawAimX = anchor.posX - anchor.width;
						phaseTime = now;
					}
					if (now - stepTime > Actor.patrolDelays[actionTimer]) {
						actionTimer = (actionTimer + 1) % Actor.patrolDelays.length;
						stepTime = now;
						int anchorHeight = anchor.height;
						if (isFirstClaw != 0) {
							Actor.world.firstClawAimX = anchor.posX - Actor.random(30000);
							Actor.world.firstClawAimY = anchor.posY + Actor.random(anchorHeight);
						} else {
							Actor.world.secondClawAimX = anchor.posX - Actor.random(30000) - anchor.halfWidth;
							Actor.world.secondClawAimY = anchor.posY + Actor.random(anchorHeight);
						}
						return 32;
					}
				}
				int aimX = Actor.world.secondClawAimX;
				int aimY = Actor.world.secondClawAimY;
				if (isFirstClaw != 0) {
					aimX = Actor.world.firstClawAimX;
					aimY = Actor.world.firstClawAimY;
				}
				// The aim is clamped to at least boundLeft + 36000. The first claw stays at or
				// left of the anchor centre, and the second stays left of anchor.posX - width, so
				// the two claws do not cross.
				int minAimX = Actor.boundLeft + 20000 + 16000;
				if (aimX < minAimX) {
					aimX = minAimX;
				}
				if (isFirstClaw != 0 && aimX > anchor.posX + anchor.halfWidth) {
					aimX = anchor.posX + anchor.halfWidth;
				}
				if (isFirstClaw == 0 && aimX > anchor.posX - anchor.width) {
					aimX = anchor.posX - anchor.width;
				}
				// Outside a dive, the vertical push tracks holdY and the horizontal push tracks
				// holdX relative to the aim, each capped at the claw's maximum speed; during a
				// dive the stored dive velocity replaces this.
				int distX = posX - aimX;
				int distY = posY + (super.height >> 1) - aimY;
				if (diving != 0) {
					if (isFirstClaw != 0) {
						speedX = Actor.world.firstClawVelX;
						speedY = Actor.world.firstClawVelY;
					} else {
						speedX = Actor.world.secondClawVelX;
						speedY = Actor.world.secondClawVelY;
					}
				} else {
					if (distY < holdY) {
						stepY = clawAccelY;
					} else if (distY > holdY) {
						stepY = -clawAccelY;
					}
					int pushX;
					if (distX > holdX) {
						pushX = -clawAccelX;
					} else {
						pushX = clawAccelX;
					}
					speedX += pushX;
					if (speedX < -clawMaxSpeedX) {
						speedX = -clawMaxSpeedX;
					}
					if (speedX > clawMaxSpeedX) {
						speedX = clawMaxSpeedX;
					}
					speedY += stepY;
					if (speedY < -clawMaxSpeedY) {
						speedY = -clawMaxSpeedY;
					}
					if (speedY > clawMaxSpeedY) {
						speedY = clawMaxSpeedY;
					}
				}
				// onGround and jumpReady are forced on, so the claw is never treated as falling
				// while it moves freely.
				onGround = true;
				jumpReady = 1;
				moveBy(speedX, speedY);
				direction = 0;
				return 0;
			}
			// Bosses other than 14 and 17 branch here: types 20 and 19 run their own approach
			// machines, and every remaining type uses the phase timer further down.
			if (type != 14 && type != 17) {
				if (type == 20) {
					Actor.world.bossMaxHp = super.maxHealth;
					Actor.world.bossHp = super.health;
					// Limits lie 20000 inside each screen bound; pastLeft and pastRight force the
					// horizontal offset back inward during the approach.
					int leftLimit = Actor.boundLeft + 20000;
					int rightLimit = Actor.boundRight - 20000 - width;
					int pastLeft = posX < leftLimit ? 1 : 0;
					int pastRight = posX > rightLimit ? 1 : 0;
					if (aiState != 3 && aiState != 4) {
						// Sweep: the goal keeps the boss centre 98304 - 15000 = 83304 from the
						// player's posY. With attackCount 0 it drifts toward 40000 inside the far
						// limit. Once the height is reached the count becomes -1, and it dashes at
						// 300 accel, up to 4096, past the player; two widths clear of the player
						// it turns and returns to state 0.
						if (aiState == 2) {
							offsetY = posY + (super.height >> 1) - player.posY + 15000;
							accelX = 150;
							accelY = 100;
							if (attackCount == 0) {
								if (heading == 0) {
									offsetX = posX - (rightLimit - 40000 + width);
									goalX = 10000;
								} else {
									offsetX = posX + width - (leftLimit + 40000);
									goalX = -10000;
								}
							} else {
								accelX = 300;
								maxSpeedX = 4096;
								if (heading == 0) {
									offsetX = posX - (leftLimit - 2 * width - 40000);
									goalX = 10000;
								} else {
									offsetX = posX + width - (rightLimit + 2 * width + 40000);
									goalX = -10000;
								}
								if (posX + 2 * width < player.posX) {
									heading = 1;
									aiState = 0;
									projectileType = 22;
									continue;
								}
								if (posX - 2 * width > player.posX + player.width) {
									heading = 0;
									aiState = 0;
									projectileType = 22;
									continue;
								}
							}
							goalY = 98304;
							if (Actor.abs(offsetY) < 98304) {
								attackCount = -1;
							}
							shouldFire = 1;
						} else if (aiState == 1) {
							if (attackCount == 0) {
								projectileType = 23;
								aiState = 2;
								continue;
							}
							offsetY = posY - Actor.boundTop;
							if (heading == 0) {
								offsetX = posX - (rightLimit - 80000 + width);
								goalX = 10000;
							} else {
								offsetX = posX + width - (leftLimit + 80000);
								goalX = -10000;
							}
							goalY = 98304;
							if (attacking) {
								shouldFire = 1;
							}
						} else if (aiState == 0) {
							if (posX < player.posX) {
								heading = 1;
							} else {
								heading = 0;
							}
							if (attackCount == -1) {
								attackCount = (byte) (Actor.random(5) + 1);
								actionTimer = Actor.random(20000) + 20000;
							}
							if (attackCount == 0) {
								aiState = 1;
								continue;
							}
							offsetY = posY - player.posY;
							if (heading == 0) {
								offsetX = posX - (player.posX + player.width);
								goalX = actionTimer;
							} else {
								offsetX = posX + width - player.posX;
								goalX = -actionTimer;
							}
							goalY = 98304;
							if (pastLeft != 0) {
								offsetX = -actionTimer - 5000;
							}
							if (pastRight != 0) {
								offsetX = actionTimer + 5000;
							}
							if (Actor.abs(offsetY) < 49152) {
								projectileType = 21;
							} else if (Actor.random(2) == 1) {
								projectileType = 23;
							} else {
								projectileType = 22;
							}
							if (attacking) {
								shouldFire = 1;
							}
						}
					}
					// Shared steering: push by accelY toward goalY and by accelX toward goalX. The
					// push and the speed cap double while the player lies on the side being pushed
					// toward. For example, accelX 75 reaches maxSpeedX 2048 after 28 frames;
					// doubled, 150 per frame reaches 4096.
					if (offsetY < goalY) {
						stepY = accelY;
					} else if (offsetY > goalY) {
						stepY = -accelY;
					}
					int pushX;
					if (offsetX < goalX) {
						pushX = accelX;
					} else {
						pushX = -accelX;
					}
					if (pushX > 0 && player.posX > posX + width) {
						pushX <<= 1;
						maxSpeedX <<= 1;
					}
					if (pushX < 0 && player.posX + player.width < posX) {
						pushX <<= 1;
						maxSpeedX <<= 1;
					}
					speedX += pushX;
					if (speedX < -maxSpeedX) {
						speedX = -maxSpeedX;
					}
					if (speedX > maxSpeedX) {
						speedX = maxSpeedX;
					}
					speedY += stepY;
					if (speedY < -1024) {
						speedY = -1024;
					}
					if (speedY > 1024) {
						speedY = 1024;
					}
					jumpReady = 1;
					// The boss holds still while its skill or special animation plays.
					if (currentAnim() != skillAnim && currentAnim() != specialAnim) {
						moveBy(speedX, speedY);
					} else {
						moveBy(0, 0);
					}
					if (hurt && now - hurtTime > hurtDuration) {
						hurt = false;
						pose = 0;
					} else if (hurt) {
						pose = 2;
					} else if (attackPhase == 2 || attackPhase == 3) {
						pose = 1;
					} else {
						pose = 0;
					}
					// attacking is read on the next frame to decide firing in states 0 and 1.
					attacking = Actor.hypot(offsetX, offsetY) < 108000;
					if (direction != (byte) heading) {
						playAnim(currentAnim(), (byte) heading, false, false);
					}
					direction = (byte) heading;
					if (Actor.distance(this, player) < 20000 && now - lastNearTime > 100L) {
						lastNearTime = now;
					}
					if (shouldFire != 0) {
						stepTime = now;
						return 32;
					}
					return 0;
				}
				// Type 19 runs the same machine as type 20, with four differences. Its state 0
				// rolls 1..3 volleys before entering state 1, so it fires from the top before
				// sweeping. Its sweep plays the skill animation and turns back at the screen
				// limits rather than near the player. Its approach fires kind 25, and the sweep's
				// projectile -1 fires nothing.
				if (type == 19) {
					Actor.world.bossMaxHp = super.maxHealth;
					Actor.world.bossHp = super.health;
					int leftLimit = Actor.boundLeft + 20000;
					int rightLimit = Actor.boundRight - 20000 - width;
					int pastLeft = posX < leftLimit ? 1 : 0;
					int pastRight = posX > rightLimit ? 1 : 0;
					if (aiState != 3 && aiState != 4) {
						if (aiState == 2) {
							if (currentAnim() != skillAnim && animDone) {
								playAnim(skillAnim, direction, true, true);
							}
							offsetY = posY + (super.height >> 1) - player.posY + 15000;
							accelX = 150;
							accelY = 100;
							if (attackCount == 0) {
								if (heading == 0) {
									offsetX = posX - (rightLimit - 40000 + width);
									goalX = 10000;
								} else {
									offsetX = posX + width - (leftLimit + 40000);
									goalX = -10000;
								}
							} else {
								accelX = 300;
								maxSpeedX = 4096;
								if (heading == 0) {
									offsetX = posX - (leftLimit - 2 * width - 40000);
									goalX = 10000;
								} else {
									offsetX = posX + width - (rightLimit + 2 * width + 40000);
									goalX = -10000;
								}
								if (posX + 2 * width < leftLimit) {
									heading = 1;
									aiState = 0;
									projectileType = 25;
									continue;
								}
								if (posX - 2 * width > rightLimit) {
									heading = 0;
									aiState = 0;
									projectileType = 25;
									continue;
								}
							}
							goalY = 98304;
							if (Actor.abs(offsetY) < 98304) {
								attackCount = -1;
							}
						} else if (aiState == 1) {
							if (attackCount == 0) {
								projectileType = -1;
								aiState = 2;
								continue;
							}
							offsetY = posY - Actor.boundTop;
							if (heading == 0) {
								offsetX = posX - (rightLimit - 80000 + width);
								goalX = 50;
							} else {
								offsetX = posX + width - (leftLimit + 80000);
								goalX = -50;
							}
							goalY = 98304;
							if (attacking) {
								shouldFire = 1;
							}
						} else if (aiState == 0) {
							if (posX < player.posX) {
								heading = 1;
							} else {
								heading = 0;
							}
							if (attackCount == -1) {
								attackCount = (byte) (Actor.random(5) + 1);
								actionTimer = Actor.random(20000) + 20000;
							}
							if (attackCount == 0) {
								aiState = 1;
								attackCount = (byte) (Actor.random(3) + 1);
								continue;
							}
							offsetY = posY - player.posY;
							if (heading == 0) {
								offsetX = posX - (player.posX + player.width);
								goalX = actionTimer;
							} else {
								offsetX = posX + width - player.posX;
								goalX = -actionTimer;
							}
							goalY = 98304;
							if (pastLeft != 0) {
								offsetX = -actionTimer - 5000;
							}
							if (pastRight != 0) {
								offsetX = actionTimer + 5000;
							}
							Actor.abs(offsetY);
							projectileType = 25;
							if (attacking) {
								shouldFire = 1;
							}
						}
					}
					if (offsetY < goalY) {
						stepY = accelY;
					} else if (offsetY > goalY) {
						stepY = -accelY;
					}
					int pushX;
					if (offsetX < goalX) {
						pushX = accelX;
					} else {
						pushX = -accelX;
					}
					if (pushX > 0 && player.posX > posX + width) {
						pushX <<= 1;
						maxSpeedX <<= 1;
					}
					if (pushX < 0 && player.posX + player.width < posX) {
						pushX <<= 1;
						maxSpeedX <<= 1;
					}
					speedX += pushX;
					if (speedX < -maxSpeedX) {
						speedX = -maxSpeedX;
					}
					if (speedX > maxSpeedX) {
						speedX = maxSpeedX;
					}
					speedY += stepY;
					if (speedY < -1024) {
						speedY = -1024;
					}
					if (speedY > 1024) {
						speedY = 1024;
					}
					jumpReady = 1;
					if (currentAnim() != specialAnim) {
						moveBy(speedX, speedY);
					} else {
						moveBy(0, 0);
					}
					if (hurt && now - hurtTime > hurtDuration) {
						hurt = false;
						pose = 0;
					} else if (hurt) {
						pose = 2;
					} else if (attackPhase == 2 || attackPhase == 3) {
						pose = 1;
					} else {
						pose = 0;
					}
					attacking = Actor.hypot(offsetX, offsetY) < 108000;
					direction = (byte) heading;
					if (Actor.distance(this, player) < 20000 && now - lastNearTime > 100L) {
						lastNearTime = now;
					}
					if (shouldFire != 0) {
						stepTime = now;
						return 32;
					}
					return 0;
				}
				// Phase-timer bosses do not move here. Pose is 2 while hurt, otherwise 1 below a
				// third of health. Every actionTimer ms the phase changes: from 0 to 2 with chance
				// 1 in 3, otherwise to 1; from 1 or 2 back to 0. The new length is random below
				// phaseMaxDelays and floored at phaseMinDelays.
				Actor.world.bossMaxHp = super.maxHealth;
				Actor.world.bossHp = super.health;
				direction = 0;
				if (hurt && now - hurtTime < hurtDuration) {
					pose = 2;
				} else {
					if (now - hurtTime > hurtDuration) {
						hurt = false;
					}
					pose = (byte) (super.health < super.maxHealth / 3 ? 1 : 0);
				}
				int switchPhase = 0;
				if (now - stepTime > actionTimer) {
					stepTime = now;
					switchPhase = 1;
				}
				// Phase 2 requests one attack halfway through its length, then attackCount 0 stops
				// it from repeating.
				if (aiState == 2 && now - stepTime > actionTimer / 2 && attackCount > 0) {
					attackCount = 0;
					return 32;
				}
				// Once the player is anywhere right of posX - 16000, the first claw's strike time
				// drops to 0, so that claw's patrol starts a strike on its next think.
				if (Actor.world.playerUnit.posX >= posX - 16000) {
					Actor.world.firstClawStrikeTime = 0L;
				}
				if (switchPhase != 0) {
					attackCount = 1;
					if (aiState == 0) {
						if (Actor.random(3) == 0) {
							aiState = 2;
						} else {
							aiState = 1;
						}
					} else {
						aiState = 0;
					}
					actionTimer = Actor.random(Actor.phaseMaxDelays[aiState]);
					int minDelay = Actor.phaseMinDelays[aiState];
					if (actionTimer < minDelay) {
						actionTimer = minDelay;
					}
				}
				return 0;
			}
			// Types 14 and 17 use the same approach, climb and sweep machine as type 20. They fire
			// projectile 19, or 20 when within 49152 vertically during the approach, and break out
			// of the loop into the shared steering below.
			Actor.world.bossMaxHp = super.maxHealth;
			Actor.world.bossHp = super.health;
			int leftLimit = Actor.boundLeft + 20000;
			int rightLimit = Actor.boundRight - 20000 - width;
			int pastLeft = posX < leftLimit ? 1 : 0;
			int pastRight = posX > rightLimit ? 1 : 0;
			if (aiState == 3 || aiState == 4) {
				break;
			}
			if (aiState == 2) {
				offsetY = posY + (super.height >> 1) - player.posY + 15000;
				accelX = 150;
				accelY = 100;
				if (attackCount == 0) {
					if (heading == 0) {
						offsetX = posX - (rightLimit - 40000 + width);
						goalX = 10000;
					} else {
						offsetX = posX + width - (leftLimit + 40000);
						goalX = -10000;
					}
				} else {
					accelX = 300;
					maxSpeedX = 4096;
					if (heading == 0) {
						offsetX = posX - (leftLimit - 2 * width - 40000);
						goalX = 10000;
					} else {
						offsetX = posX + width - (rightLimit + 2 * width + 40000);
						goalX = -10000;
					}
					if (posX + 2 * width < player.posX) {
						heading = 1;
						aiState = 0;
						projectileType = 19;
						continue;
					}
					if (posX - 2 * width > player.posX + player.width) {
						heading = 0;
						aiState = 0;
						projectileType = 19;
						continue;
					}
				}
				goalY = 98304;
				if (Actor.abs(offsetY) < 98304) {
					attackCount = -1;
				}
				shouldFire = 1;
			} else if (aiState == 1) {
				if (attackCount == 0) {
					projectileType = 19;
					aiState = 2;
					continue;
				}
				offsetY = posY - Actor.boundTop;
				if (heading == 0) {
					offsetX = posX - (rightLimit - 80000 + width);
					goalX = 10000;
				} else {
					offsetX = posX + width - (leftLimit + 80000);
					goalX = -10000;
				}
				goalY = 98304;
				if (attacking) {
					shouldFire = 1;
				}
			} else if (aiState == 0) {
				if (posX < player.posX) {
					heading = 1;
				} else {
					heading = 0;
				}
				if (attackCount == -1) {
					attackCount = (byte) (Actor.random(5) + 1);
					actionTimer = Actor.random(20000) + 20000;
				}
				if (attackCount == 0) {
					aiState = 1;
					continue;
				}
				offsetY = posY - player.posY;
				if (heading == 0) {
					offsetX = posX - (player.posX + player.width);
					goalX = actionTimer;
				} else {
					offsetX = posX + width - player.posX;
					goalX = -actionTimer;
				}
				goalY = 98304;
				if (pastLeft != 0) {
					offsetX = -actionTimer - 5000;
				}
				if (pastRight != 0) {
					offsetX = actionTimer + 5000;
				}
				if (Actor.abs(offsetY) < 49152) {
					projectileType = 20;
				} else {
					projectileType = 19;
				}
				if (attacking) {
					shouldFire = 1;
				}
			}
			break;
		}
		if (offsetY < goalY) {
			stepY = accelY;
		} else if (offsetY > goalY) {
			stepY = -accelY;
		}
		int pushX;
		if (offsetX < goalX) {
			pushX = accelX;
		} else {
			pushX = -accelX;
		}
		if (pushX > 0 && player.posX > posX + width) {
			pushX <<= 1;
			maxSpeedX <<= 1;
		}
		if (pushX < 0 && player.posX + player.width < posX) {
			pushX <<= 1;
			maxSpeedX <<= 1;
		}
		speedX += pushX;
		if (speedX < -maxSpeedX) {
			speedX = -maxSpeedX;
		}
		if (speedX > maxSpeedX) {
			speedX = maxSpeedX;
		}
		speedY += stepY;
		if (speedY < -1024) {
			speedY = -1024;
		}
		if (speedY > 1024) {
			speedY = 1024;
		}
		jumpReady = 1;
		if (currentAnim() != skillAnim && currentAnim() != specialAnim) {
			moveBy(speedX, speedY);
		} else {
			moveBy(0, 0);
		}
		if (hurt && now - hurtTime > hurtDuration) {
			hurt = false;
			pose = 0;
		} else if (hurt) {
			pose = 2;
		} else if (attackPhase == 2 || attackPhase == 3) {
			pose = 1;
		} else {
			pose = 0;
		}
		attacking = Actor.hypot(offsetX, offsetY) < 108000;
		if (direction != (byte) heading) {
			playAnim(currentAnim(), (byte) heading, false, false);
		}
		direction = (byte) heading;
		if (Actor.distance(this, player) < 20000 && now - lastNearTime > 100L) {
			lastNearTime = now;
		}
		if (shouldFire != 0) {
			stepTime = now;
			return 32;
		}
		return 0;
	}

	/**
	 * Returns this frame's input bits; -1 makes update stop the unit for the frame. It dispatches
	 * on unitClass: keys, bosses, side-unit following, or the rule-driven enemy types.
	 */
	private int think() {
		if (unitClass == 0) {
			// A key-driven unit passes through the key state but gets no input during gameState 5.
			inputFlags = GameCanvas.lastKeyState;
			if (Actor.world.gameState == 5) {
				return 0;
			}
			return GameCanvas.keyState;
		}
		if (unitClass == 4) {
			// The main hero is not steered; it follows a fixed orbit around the world anchor,
			// advancing orbitAngle by 3 degrees per frame.
			if (this == Actor.world.mainHero) {
				if (aiState != -1) {
					Actor.world.orbitAngle = (short) ((Actor.world.orbitAngle + 3) % 360);
					short orbit = Actor.world.orbitAngle;
					posX = Actor.world.anchorX - 7168 + 7 * (10 * (Actor.sin(orbit) + Actor.sin(orbit * 3)) + Actor.sin(orbit * 2) + Actor.sin(orbit * 4)) / 10;
					posY = Actor.world.anchorY + 7 * (6 * Actor.cos(orbit) + 10 * Actor.cos(orbit * 3)) / 10;
				}
				// Each claw's chain is updated once per frame, or seven times while that claw is
				// in states 2 to 4, so the chain keeps up with its fast moves.
				int firstTrail = 1;
				int secondTrail = 1;
				if (Actor.world.enemyUnitA.aiState == 3 || Actor.world.enemyUnitA.aiState == 2 || Actor.world.enemyUnitA.aiState == 4) {
					firstTrail = 7;
				}
				if (Actor.world.enemyUnitB.aiState == 3 || Actor.world.enemyUnitB.aiState == 2 || Actor.world.enemyUnitB.aiState == 4) {
					secondTrail = 7;
				}
				for (int count = 0; count < firstTrail; count++) {
					Actor.world.updateChain(0);
				}
				for (int count = 0; count < secondTrail; count++) {
					Actor.world.updateChain(1);
				}
			}
			return bossThink();
		}
		// Every other class needs rooms for both itself and the player; without them the unit only
		// refreshes its room and stands still.
		if (room != null && Actor.world.playerUnit != null && Actor.world.playerUnit.room != null) {
			// Team 1 side unit outside gameMode2 1: on first use it joins the world's unit array
			// (the player in slot 0, itself in slot 2) with the player as leader and 500 health.
			// It then fights, follows or roams. When AI is off its health is set to -1.
			if (unitClass == 3 && Game.gameMode2 != 1) {
				sightRange = 80000;
				attackRange = 60000;
				sameGroupOnly = false;
				searchable = false;
				if (team == 1) {
					if (Actor.world.aiEnabled) {
						if (Actor.world.units == null) {
							Actor.world.units = new Unit[4];
							Actor.world.units[0] = Actor.world.playerUnit;
							Actor.world.units[2] = this;
							followTarget = leader = Actor.world.playerUnit;
							setAttack((byte) 1, -1);
							super.maxHealth = 500;
							super.health = 500;
						}
						Actor.world.bossMaxHp = super.maxHealth;
						Actor.world.bossHp = super.health;
						int unusedFlag = 1;
						Unit self = this;
						Unit scout = this;
						Entity node = Actor.world.threats.next;
						Actor nearestThreat = null;
						int nearestDistance = Integer.MAX_VALUE;
						byte nearestLevel = scout.attackKind;
						int specialMode = scout.mode == 5000 ? 1 : 0;
						// Nearest threat: entries with health -2 are skipped, and poses below 5
						// map to a level through threatLevels. While the best level so far exceeds
						// 15, closer candidates whose level also exceeds 15 are skipped.
						while (node != null) {
							Actor threat = (Actor) node.value;
							node = node.next;
							int distance = Actor.hypot(threat.posX - scout.posX, threat.posY - scout.posY);
							byte level = threat.pose;
							if (threat.health != -2 && distance < nearestDistance) {
								if (level < 5) {
									level = Actor.threatLevels[level];
									if (15 < nearestLevel && level > 15) {
										continue;
									}
								}
								nearestDistance = distance;
								nearestThreat = threat;
								nearestLevel = level;
							}
						}
						Actor threatInRoom = nearestThreat != null && nearestThreat.room != null ? nearestThreat : null;
						int followDistance = Actor.distance(self, self.followTarget);
						int fallbackDistance = Integer.MAX_VALUE;
						if (self.fallbackTarget != null) {
							fallbackDistance = Actor.distance(self, self.fallbackTarget);
						}
						// stayNear requires the follow target within 133120 and in the same room,
						// with the target airborne or the unit's posY at least the target's. A
						// follow target in mode 2 cancels it; the unit's own mode 2 with a
						// positive attackKind restores it.
						int nearLeader;
						int stayNear;
						if ((stayNear = (nearLeader = followDistance < 133120 && self.room.number == self.followTarget.room.number
								&& (!self.followTarget.onGround || self.posY >= self.followTarget.posY) ? 1 : 0) & 1) != 0) {
							if (self.followTarget.mode == 2) {
								stayNear = 0;
							}
							if (self.mode == 2 && self.attackKind > 0) {
								stayNear = 1;
							}
						}
						// Below a quarter of its health and close to its target, the unit steers
						// toward a threat that has a room and remembers it in lastThreat.
						int weak = self.health < self.maxHealth / 4 ? 1 : 0;
						if (stayNear != 0 && weak != 0 && threatInRoom != null && threatInRoom != null) {
							self.lastThreat = threatInRoom;
							return self.steerTowards(threatInRoom, false);
						}
						// Away from its target, it switches to the fallback when that one is
						// within 512000.
						if (stayNear == 0) {
							if (fallbackDistance < 512000) {
								self.setFollowTarget(self.fallbackTarget);
							} else if (self.followTarget == null && fallbackDistance < followDistance) {
								self.setFollowTarget(self.fallbackTarget);
							}
						} else if (stayNear != 0) {
							// Close to its target, it opens an attack start if none is running,
							// faces the target and requests an attack.
							if (followDistance < 133120) {
								if (!self.chasing) {
									self.chasing = true;
									self.attackStart = self.now;
								}
								int leftOfTarget;
								if ((leftOfTarget = self.posX < self.followTarget.posX ? 1 : 0) != 0) {
									self.direction = 1;
								} else {
									self.direction = 0;
								}
								return 32;
							}
							if (followDistance > 5120) {
								return self.steerTowards(self.followTarget, true);
							}
						}
						// The pick walks the list: random(n) = k stops on node k for k of 1 or
						// more, and on the first node for 0; with 3 nodes, a pick of 2 gives the
						// second node.
						int waypointCount;
						if ((self.waypoint == null || Actor.hypot(self.posX - self.waypoint.worldX, self.posY - self.waypoint.worldY) < 13000)
								&& (waypointCount = Actor.world.waypoints.number) > 0) {
							int pick = Actor.random(waypointCount);
							Entity waypointNode = Actor.world.waypoints.next;
							do {
								pick--;
								self.waypoint = (Entity) waypointNode.value;
								waypointNode = waypointNode.next;
							} while (pick > 0);
						}
						// More than 5 s after the attack start it heads back to the last threat.
						// After 10 s the start is reset and it heads for its follow target.
						if (self.now - self.attackStart > 5000L) {
							if (self.now - self.attackStart > 10000L) {
								self.attackStart = self.now;
								return self.steerTowards(self.followTarget, true);
							}
							if (self.lastThreat != null) {
								return self.steerTowards(self.lastThreat, false);
							}
						}
						// steerTowards needs an Actor, so a temporary one carries the waypoint's
						// position and the platform room found there.
						Actor goal;
						(goal = new Actor()).posX = self.waypoint.worldX;
						goal.posY = self.waypoint.worldY;
						goal.room = Actor.world.platformAt(goal.posX, goal.posY);
						return self.steerTowards(goal, false);
					}
					super.health = -1;
					super.maxHealth = -1;
					return 0;
				}
			}
			// Regular enemies and the remaining side units: the nearest opponent from the other
			// list within sightRange, and in the same room when sameGroupOnly is set.
			hasNearest = false;
			attacking = false;
			long now = this.now;
			int roomNumber = room.number;
			Entity node = (ownerList == Actor.world.wallList ? Actor.world.coinList : Actor.world.wallList).next;
			targetDistance = Integer.MAX_VALUE;
			while (node != null) {
				Unit other = (Unit) node.value;
				node = node.next;
				int distance;
				if (other.room != null && (!sameGroupOnly || other.room.number == roomNumber) && (distance = Actor.hypot(other.posX - posX, other.posY - posY)) < targetDistance
						&& distance <= sightRange) {
					targetDistance = distance;
					targetX = other.posX;
					targetY = other.posY;
					nearestEnemy = other;
					targetDistance = distance;
					hasNearest = true;
				}
			}
			// Partner search among the other units on this unit's own list; the winner is linked
			// back to this unit.
			if (searchable) {
				Entity member = ownerList.next;
				partner = null;
				partnerDistance = Integer.MAX_VALUE;
				while (member != null) {
					Unit other = (Unit) member.value;
					member = member.next;
					int distance;
					if (other != this && (distance = Actor.hypot(other.posX - posX, other.posY - posY)) < partnerDistance) {
						partnerDistance = distance;
						partner = other;
					}
				}
				if (partner != null) {
					partner.searchable = false;
					partner.partner = this;
					partner.partnerDistance = partnerDistance;
				}
			}
			// Chase window: after attackCooldown ms, a window of attackWindow ms opens if a target
			// is in range. Inside it, attacking follows range; at its end the cooldown restarts
			// from stateTime.
			boolean inRange = hasNearest && targetDistance < attackRange;
			if (unitClass != 3) {
				if (chasing) {
					if (now - attackStart > attackWindow) {
						chasing = false;
						stateTime = now;
					} else if (inRange) {
						attacking = true;
					}
				} else if (now - stateTime > attackCooldown) {
					attackStart = now;
					chasing = inRange;
					attacking = inRange;
				}
				switch (type) {
					case 0:
					case 1:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						{
							// Walk cycle driven through sequenceIndex and a frame table. Entries
							// 2..3 bound the run used when stepping down (left input) and 8..9 the
							// run used when stepping up. Entries 0 and 1 are hurt frames, 4 and 5
							// replace a hurt frame reached while walking, and 6 and 7 are taken on
							// recovery.
							byte[] walkFrames = Actor.walkFrames;
							if (now - phaseTime > 70L) {
								phaseTime = now;
							}
							int ruleInput = evaluateRules();
							int step = 1;
							if ((ruleInput & 8) != 0) {
								step = -1;
							}
							// On recovery from a hurt state the frame becomes entry 6 or 7,
							// depending on which hurt frame was showing, and the unit stands still
							// that frame.
							if (hurt && now - hurtTime > hurtDuration) {
								hurt = false;
								if (sequenceIndex == walkFrames[0]) {
									sequenceIndex = walkFrames[6];
								} else {
									sequenceIndex = walkFrames[7];
								}
								return 0;
							}
							if (hurt) {
								if (sequenceIndex <= walkFrames[0]) {
									sequenceIndex = walkFrames[0];
								} else {
									sequenceIndex = walkFrames[1];
								}
								return 0;
							}
							// Inside the run for the wanted direction, the frame advances every
							// speedY ms and wraps within the run. The rule input is returned only
							// in these two cases, so the unit moves only while its walk frames
							// play.
							if (sequenceIndex <= walkFrames[3] && step == -1) {
								if (now - stepTime >= speedY) {
									stepTime = now;
									sequenceIndex += step;
									if (sequenceIndex < walkFrames[2]) {
										sequenceIndex = walkFrames[3];
									}
								}
								return ruleInput;
							}
							if (sequenceIndex >= walkFrames[8] && step == 1) {
								if (now - stepTime >= speedY) {
									stepTime = now;
									sequenceIndex += step;
									if (sequenceIndex > walkFrames[9]) {
										sequenceIndex = walkFrames[8];
									}
								}
								return ruleInput;
							}
							// For 100 ms past the hurt duration the unit is pushed by 8 or 16,
							// according to which side of entry 0 its frame lies.
							if (now - hurtTime <= hurtDuration + 100L) {
								if (sequenceIndex <= walkFrames[0]) {
									return 8;
								}
								return 16;
							}
							// Otherwise the frame steps toward the run for the wanted direction.
							// Landing on a hurt frame jumps to entry 4 or 5, so hurt frames are
							// shown only while hurt.
							if (!hurt && now - stepTime >= speedY) {
								stepTime = now;
								sequenceIndex += step;
								if (sequenceIndex < walkFrames[2]) {
									sequenceIndex = walkFrames[3];
								} else if (sequenceIndex > walkFrames[9]) {
									sequenceIndex = walkFrames[8];
								}
								if (sequenceIndex == walkFrames[0] || sequenceIndex == walkFrames[1]) {
									if (step == -1) {
										sequenceIndex = walkFrames[4];
									} else {
										sequenceIndex = walkFrames[5];
									}
								}
							}
							return 0;
						}
					case 2:
					case 3:
					case 12:
					case 13:
						// These types act on the rule input directly and only clear the hurt flag
						// here.
						if (hurt && now - hurtTime > hurtDuration) {
							hurt = false;
						}
						return evaluateRules();
					case 4:
						{
							// Stances: being hurt enters 1, and leaving it enters 5 (recovery). In
							// stance 2, a wanted move away from the current facing plays a turn
							// sequence, and an attack moves to stance 3. Stance 5 moves to 4 when
							// a move is wanted. Stances 1 and 3 return no input. Sequence ids are
							// chosen per facing.
							int ruleInput = evaluateRules();
							int facingLeft = direction == 0 ? 1 : 0;
							int wantsAttack = (ruleInput & 0x20) != 0 ? 1 : 0;
							int wantsLeft = (ruleInput & 8) != 0 ? 1 : 0;
							int wantsRight = (ruleInput & 0x10) != 0 ? 1 : 0;
							int wantsMove = wantsLeft == 0 && wantsRight == 0 ? 0 : 1;
							if (hurt) {
								subMode = 1;
								setSequence(facingLeft != 0 ? (byte) 11 : (byte) 12);
							} else if (subMode == 1) {
								subMode = 5;
								setSequence(facingLeft != 0 ? (byte) 17 : (byte) 18);
							}
							switch (subMode) {
								case 1:
									return 0;
								case 2:
									if (facingLeft != 0 && wantsRight != 0) {
										setSequence((byte) 20);
									} else if (facingLeft == 0 && wantsLeft != 0) {
										setSequence((byte) 19);
									}
									if (wantsAttack != 0) {
										subMode = 3;
										setSequence(facingLeft != 0 ? (byte) 13 : (byte) 14);
										return 0;
									}
									return ruleInput;
								case 3:
									return 0;
								case 4:
									return ruleInput;
								case 5:
									if (wantsMove != 0) {
										setSequence(wantsLeft != 0 ? (byte) 15 : (byte) 16);
										subMode = 4;
									}
									return ruleInput;
								default:
									return ruleInput;
							}
						}
					case 5:
						// The next stance follows the current one and attacking: stance 2 keeps
						// attacking and faces the target, other stances drop the attack, and
						// losing the chase in stance 2 leads to 3. The stance changes only after
						// subModeDelays[phase] ms. Pose 3 shows as 1, and a hurt unit in pose 2
						// shows as 3.
						if (subMode == 1) {
							stanceNext = 2;
						}
						if (subMode == 3) {
							stanceNext = 0;
						}
						if (attacking) {
							if (subMode != 2) {
								attacking = false;
								if (subMode == 0) {
									stanceNext = 1;
								}
							} else {
								stanceNext = 2;
								if (targetX < posX) {
									direction = 0;
								} else {
									direction = 1;
								}
							}
						} else if (subMode == 2 && !chasing) {
							stanceNext = 3;
						}
						if (now - subModeTime > Actor.subModeDelays[phase]) {
							subModeTime = now;
							subMode = stanceNext;
						}
						if (hurt && this.now - hurtTime > hurtDuration) {
							hurt = false;
						}
						this.pose = subMode;
						if (this.pose == 3) {
							this.pose = 1;
						}
						if (hurt && this.pose == 2) {
							this.pose = 3;
						}
						visible2 = this.pose >= 2;
						if (attacking) {
							return 32;
						}
						return 0;
					case 6:
						{
							// Floater: it aims to hover 98304 above the top of its enemy,
							// accelerating 100 vertically and 150 horizontally toward it. Speeds
							// are capped at ±2048 and ±1024, and a change of horizontal direction
							// restarts animation 1. It attacks only while more than 98304 above
							// the enemy and within 26000 horizontally.
							int pushX = 0;
							int pushY = 0;
							int heightDiff = 0;
							int horizontalDiff = Integer.MAX_VALUE;
							if (hasNearest) {
								int enemyTop = nearestEnemy.posY + nearestEnemy.height;
								heightDiff = posY - enemyTop;
								horizontalDiff = posX + super.halfWidth - (targetX + nearestEnemy.halfWidth);
								if (Actor.distance(this, nearestEnemy) > 10000 || heightDiff != 98304) {
									if (heightDiff < 98304) {
										pushY = 100;
									} else if (heightDiff > 98304) {
										pushY = -100;
									}
									if (posX < nearestEnemy.posX) {
										pushX = 150;
									} else {
										pushX = -150;
									}
								}
							}
							int wasMovingLeft = speedX < 0 ? 1 : 0;
							speedX += pushX;
							if (speedX < -2048) {
								speedX = -2048;
							}
							if (speedX > 2048) {
								speedX = 2048;
							}
							speedY += pushY;
							if (speedY < -1024) {
								speedY = -1024;
							}
							if (speedY > 1024) {
								speedY = 1024;
							}
							if (wasMovingLeft != 0 && speedX > 0) {
								playAnim(1, direction, true, false);
							} else if (wasMovingLeft == 0 && speedX < 0) {
								playAnim(1, direction, true, false);
							}
							if (speedY > 0) {
								Actor.randomSigned(8);
							}
							onGround = true;
							jumpReady = 1;
							moveBy(speedX, speedY);
							if (hurt && now - hurtTime > hurtDuration) {
								hurt = false;
								this.pose = 0;
							} else if (hurt) {
								this.pose = 2;
							} else if (now - stepTime > frameDelay) {
								stepTime = now;
								this.pose = (byte) ((this.pose + 1) % 2);
							}
							if (heightDiff > 98304 && attacking && Actor.abs(horizontalDiff) < 26000) {
								return 32;
							}
							return 0;
						}
					default:
						// Unknown types return -1, which update treats as standing still.
						return -1;
				}
			}
			// Remaining side units (team 0, or any in gameMode2 1): they attack whenever a target
			// is in range.
			attacking = inRange;
			Unit self = this;
			updateRoom();
			Actor player;
			if ((player = Actor.world.playerUnit) != null && player.room != null && Actor.world.gridLinks != null) {
				int attackBit = self.attacking ? 32 : 0;
				// In the player's room, within reach, and with the player unhurt: when attacking,
				// the unit faces its target. It returns the attack bit alone if the target is at
				// or below it, or jump plus attack if the target does not fly or the unit is hurt.
				if (player.room.number == self.room.number && Actor.distance(self, player) <= self.reach && !player.hurt) {
					if (self.attacking) {
						if (self.targetX < self.posX) {
							self.direction = 0;
						} else {
							self.direction = 1;
						}
						if (self.targetY <= self.posY) {
							return attackBit;
						}
						if (!self.nearestEnemy.flying || self.hurt) {
							return 2 | attackBit;
						}
					}
					// Nearest entry of world.targets in the same room within sight, refreshing
					// rooms that are missing. Only a target at exactly the unit's posY is pursued,
					// attacked directly when within attackRange.
					Entity node2 = Actor.world.targets.next;
					Actor nearestTarget = null;
					int nearestDistance = Integer.MAX_VALUE;
					while (node2 != null) {
						Actor candidate = (Actor) node2.value;
						node2 = node2.next;
						if (candidate.room == null) {
							candidate.updateRoom();
						}
						int distance;
						if (candidate.room != null && candidate.room.number == self.room.number
								&& (distance = Actor.hypot(candidate.posX - self.posX, candidate.posY - self.posY)) < nearestDistance && distance <= self.sightRange) {
							nearestDistance = distance;
							nearestTarget = candidate;
						}
					}
					if (nearestTarget != null && nearestTarget.posY == self.posY) {
						if (nearestDistance < self.attackRange) {
							if (nearestTarget.posX < self.posX) {
								self.direction = 0;
							} else {
								self.direction = 1;
							}
							return 32;
						}
						return self.steerTowards(nearestTarget, true) | 0x20;
					}
					return 0;
				}
				// Otherwise it heads for the player, keeping the attack bit.
				return self.steerTowards(player, false) | attackBit;
			}
			return 0;
		}
		updateRoom();
		return -1;
	}

	/**
	 * Common setup for key-driven and side units: stats scale with Actor.level. For example, level
	 * 3 gives 360 health, 240 mana and expNeeded (45 + 150 << 1) / 6 = 65. resetForm then sets the
	 * body and sprites before the unit is inserted into ownerList.
	 */
	private void init(byte kind, int x, int y, Entity ownerList, byte subtype) {
		this.ownerList = ownerList;
		this.subtype = subtype;
		lives = 0;
		facingRight = true;
		solid = true;
		setupBody((byte) 1, x, y, 23, 20, false);
		super.health = super.maxHealth = 90 + Actor.level * 90;
		super.expNeeded = (Actor.level * Actor.level * 5 + 50 * Actor.level << 1) / 6;
		mana = maxMana = 60 + Actor.level * 60;
		resetForm();
		isStatic = true;
		ownerList.insert(this, null);
	}

	/**
	 * Runs one frame: advances the mode cycle, picks the team clock and handles the dialog freeze
	 * and death states. It then takes input from think or the scripted walk, turns the bits into
	 * velocity and animation, moves the body, and passes the bits to applyInput.
	 */
	public final void update() {
		// Landing re-arms the jump, even while the jump input is still held.
		if (jumpReady == 0 && onGround) {
			jumpReady = 1;
		}
		int moveX = this.speedX;
		int moveY = this.speedY;
		if (slowed) {
			moveX = moveX * 30 / 32;
		}
		// Mode cycle: charge rises every 100 ms and angle every 30 ms. Energy climbs to a cap of
		// 20 during the first half, then falls linearly to 0. For example, in a 5000 ms mode at
		// 3750 ms, energy = 1250 * 20 / 2500 = 10.
		if (mode != 0) {
			long sinceFlash = Game.playTime - flashStart;
			long sinceSpin = Game.playTime - spinTime;
			long sinceCharge = Game.playTime - chargeTime;
			long flashLength = 5000L;
			if (mode == 1) {
				flashLength = 10000L;
			}
			long halfLength = flashLength >> 1;
			if (sinceCharge > 100L) {
				chargeTime = Game.playTime;
				charge++;
			}
			if (sinceSpin > 30L) {
				spinTime = Game.playTime;
				angle = (short) ((angle + 10) % 360);
				if (sinceFlash <= halfLength) {
					energy++;
					if (energy > 20) {
						energy = 20;
					}
				} else {
					energy = (byte) (int) ((flashLength - sinceFlash) * 20L / halfLength);
				}
			}
			if (sinceFlash > flashLength) {
				setMode((byte) 0);
			}
		}
		// Each team has its own clock, so a unit's timestamps are only compared against its own
		// team's now.
		if (team == 0) {
			now = Actor.world.eventTimerA;
		} else {
			now = Actor.world.eventTimerB;
		}
		// During dialog, units that are not controlled, scripted or waiting for a scene freeze,
		// and only their idle animation is kept up.
		if (Actor.world.dialogActive && !GameCanvas2.cheatOneEntered && !controlled && !scripted && !super.waitingScene) {
			if (Actor.world.gameState == 5) {
				applyInput(0);
				moveBy(0, 0);
			}
			if (hasSprite) {
				if (currentAnim() != dashStartAnim && currentAnim() != dashAnim && currentAnim() != deathAnim && currentAnim() != hitAnim) {
					playAnim(idleAnim, direction, false, true);
				}
				if ((type == 19 && currentAnim() == 7 || subtype == 4 && currentAnim() == 1) && animDone) {
					playAnim(idleAnim, direction, true, true);
				}
			}
			return;
		}
		// Death and drop-in states for non-enemy classes; while one of these runs, no input is
		// read.
		if (unitClass != 2 && unitClass != 4 && phase != 0) {
			if (phase == 3) {
				moveBy(velX, velY);
				if (onGround) {
					phase = 0;
				}
			}
			if (phase == 1) {
				moveBy(velX, velY);
				if (onGround) {
					phase = 2;
					if (hasSprite) {
						playAnim(deathAnim, direction, true, true);
					}
					sequenceIndex = 1;
					pose = 1;
					stateTime = now;
					return;
				}
			} else if (phase == 2 && now - stateTime > 1000L) {
				// With no lives left, the first item of type 9 is used up to revive at full health
				// and mana. Otherwise, when SmsItem.offline is false the popup overlay is toggled,
				// and when it is true the level fails.
				if (lives == 0) {
					for (int index = 0; index < effects.size(); index++) {
						Item item;
						if ((item = (Item) effects.elementAt(index)).type == 9) {
							consumeItem((byte) index, (byte) 1);
							super.health = super.maxHealth = 90 + Actor.level * 90;
							mana = maxMana = 60 + Actor.level * 60;
							respawn();
							return;
						}
					}
					if (!SmsItem.offline) {
						GameCanvas.instance.overlay = GameCanvas.instance.popup;
						GameCanvas.instance.overlayActive = !GameCanvas.instance.overlayActive;
						return;
					}
					Actor.world.failLevel();
					return;
				}
				// In gameMode2 1 the unit respawns at its team's spawn member, offset 6144 when
				// facing direction 0, and its room is looked up there.
				if (Game.gameMode2 == 1) {
					respawn();
					Entity spawn = Actor.world.getMember(team == 0);
					posX = spawn.worldX;
					posY = spawn.worldY;
					if (direction == 0) {
						posX -= 6144;
					}
					room = Actor.world.platformAt(posX + super.halfWidth, posY);
					return;
				}
				if (this == null) {
					phase = 4;
					return;
				}
				if (this == null) {
					Game world = Actor.world;
					super.health = 0;
					world.bossHp = 0;
					phase = 4;
					Actor.world.clearInput();
					return;
				}
				// A normal respawn costs a life, and for the player also a life counter, unless
				// cheatTwoEntered; the level then restarts from the checkpoint.
				respawn();
				if (!GameCanvas2.cheatTwoEntered) {
					lives--;
					if (this == Actor.world.playerUnit) {
						GameCanvas2.lifeCount--;
					}
				}
				Actor.world.restartFromCheckpoint();
			}
			return;
		}
		int input = 0;
		int aiControlled;
		// AI input applies only to free units while gameState is 1; otherwise the scripted paths
		// below supply input or release their slots.
		if ((aiControlled = !controlled && !scripted && !super.waitingScene && Actor.world.gameState == 1 ? 1 : 0) != 0) {
			input = think();
		} else {
			// Scripted walk: each axis is marked reached once the next step would pass its
			// destination, and Y counts only while airborne. Example: posX 100000, destX 90000 and
			// moveX 5000 give a step of -5000 to 95000, which is not reached, so on the ground the
			// input is 8.
			if (controlled && Actor.world.gameState != 2) {
				int stepX = moveX;
				int stepY = moveY;
				if (posX > destX) {
					stepX = -moveX;
					if (posX + stepX <= destX) {
						reachedX = true;
					}
				} else if (posX + stepX >= destX) {
					reachedX = true;
				}
				if (reachedX) {
					stepX = 0;
				}
				if (!onGround) {
					if (posY > destY) {
						stepY = -moveY;
						if (posY + stepY <= destY) {
							reachedY = true;
						}
					} else if (posY + moveY >= destY) {
						reachedY = true;
					}
				} else {
					reachedY = true;
				}
				if (reachedY) {
					stepY = 0;
				}
				if (reachedX && reachedY) {
					reachedDest = true;
				}
				// Steps become input bits: 8 and 0x10 for left and right, 2 and 4 for up and down,
				// and 0x100, 0x200, 0x400 and 0x800 for the diagonals. When both steps are 0 the
				// result is 4.
				if (stepX == 0) {
					if (stepY > 0) {
						input = 2;
					} else {
						input = 4;
					}
				} else if (stepY == 0) {
					if (stepX > 0) {
						input = 16;
					} else if (stepX < 0) {
						input = 8;
					}
				} else if (stepX > 0) {
					if (stepY > 0) {
						input = 512;
					} else {
						input = 2048;
					}
				} else if (stepY > 0) {
					input = 256;
				} else {
					input = 1024;
				}
				if (reachedDest) {
					controlled = false;
					Actor.world.removeSlot(this.controlSlot);
					this.controlSlot = -1;
					reachedDest = false;
					reachedX = false;
					reachedY = false;
				}
			}
			// A scripted animation releases its world slot once it finishes, and a waited scene
			// releases its slot once sceneDone is set.
			if (scripted && animDone) {
				scripted = false;
				Actor.world.removeSlot(scriptSlot);
				scriptSlot = -1;
			}
			if (super.waitingScene && super.sceneDone) {
				super.waitingScene = false;
				Actor.world.removeSlot(super.sceneSlot);
				super.sceneSlot = -1;
				super.sceneDone = false;
			}
		}
		// A dying unit on the ground gets input -1, so it stops below.
		if (super.dying && onGround) {
			if (hasSprite && this == Actor.world.playerUnit && currentAnim() != idleAnim) {
				playAnim(idleAnim, direction, true, true);
			}
			input = -1;
		}
		if (hasSprite) {
			// A queued combo hit starts when the current animation ends, cycling attackAnim from
			// firstAttackAnim to lastAttackAnim and then back to the first.
			if (comboQueued && animDone) {
				attackAnim = (byte) (attackAnim < lastAttackAnim ? attackAnim + 1 : (int) firstAttackAnim);
				playAnim(attackAnim, direction, true, false);
				comboQueued = false;
			}
			// With weapon 9, the player's skill animation spawns projectile 0 40 pixels ahead once
			// the animation finishes.
			if (this == Actor.world.playerUnit && currentAnim() == skillAnim) {
				int shotX;
				int shotDir;
				if (direction == 0) {
					shotX = -40;
					shotDir = 1;
				} else {
					shotX = (width >> 10) + 40;
					shotDir = 0;
				}
				int spawnX = shotX + (posX >> 10);
				int spawnY = 20 + (posY >> 10);
				switch (Actor.weaponId) {
					case 9:
						if (animDone) {
							Actor.spawnProjectile(this, Actor.world, (byte) 0, spawnX, spawnY, shotDir);
						}
						break;
					default:
						break;
				}
			}
			// Type 13 under AI charges with its skill animation (5120 per frame in its facing
			// direction) when more than 151552 from the player. When more than 102400 away from a
			// player who is not running, it plays its special animation, which drops a projectile
			// at the player's x.
			if (type == 13 && !super.dying) {
				int chargeStep = direction == 0 ? -5120 : 5120;
				if (currentAnim() < 2 && Actor.world.playerUnit != null && aiControlled != 0) {
					if (Math.abs(posX - Actor.world.playerUnit.posX) > 151552) {
						playAnim(skillAnim, direction, true, false);
					} else if (!Actor.world.playerUnit.running && Math.abs(posX - Actor.world.playerUnit.posX) > 102400) {
						playAnim(specialAnim, direction, true, false);
					}
				}
				if (currentAnim() == skillAnim) {
					moveBy(chargeStep, 0);
				}
				if (currentAnim() == specialAnim && animDone) {
					Actor.spawnProjectile(this, Actor.world, projectileType, Actor.world.playerUnit.posX >> 10, 0, 0);
				}
				if (currentAnim() == tauntAnim && animDone && super.health > 0) {
					playAnim(idleAnim, direction, true, true);
				}
			}
			// Units with autoFire shoot when any attack-type animation finishes, unless dead.
			if (autoFire && (currentAnim() == attackAnim || currentAnim() == airAttackAnim || currentAnim() == crouchAttackAnim || currentAnim() == skillAnim || currentAnim() == specialAnim) && animDone
					&& super.health > 0) {
				fireProjectile();
			}
			// A boss's attack animation that has run out is one volley: it counts down the volleys
			// bossThink rolled for the state (type 14 strikes with its body, the others fire).
			if (this == Actor.world.bossUnit && attackCount > 0 && animDone && !animLoops
					&& (currentAnim() == attackAnim || currentAnim() == skillAnim || currentAnim() == specialAnim)) {
				attackCount--;
			}
			// Units in animation group 12 fall back to walking whenever an animation ends.
			if (hasSprite && animGroup == 12 && animDone && super.health > 0 && currentAnim() != walkAnim) {
				playAnim(walkAnim, direction, true, true);
			}
		}
		// Input -1 freezes the unit: no velocity, no attack, and applyInput still runs its timers
		// with empty input.
		if (input == -1) {
			applyInput(0);
			moveBy(0, 0);
			return;
		}
		// Rider: input bit 0x2000 plays the dismount animation. When the mount's health is 0, the
		// death animation plays, and when it ends the rider's form and saved attack return and the
		// mount is removed.
		if (hasRider) {
			if ((input & 0x2000) != 0) {
				playAnim(deathAnim, direction, true, false);
			} else if (mount.health == 0 || currentAnim() == deathAnim) {
				if (currentAnim() != deathAnim) {
					playAnim(deathAnim, direction, true, false);
					return;
				}
				if (animDone) {
					resetForm();
					mounted = false;
					setAttack(Actor.world.savedAttack, Actor.world.savedAttackParam);
					mount.remove();
				}
				return;
			}
		}
		// Decodes the bits: 2, 0x100 and 0x200 jump; 8 and 0x100 go left; 0x10 and 0x200 go right;
		// 4, 0x400 and 0x800 go down. A controlled walk also moves sideways on the down diagonals.
		int wantsJump = (input & 0x302) != 0 ? 1 : 0;
		int wantsLeft = (input & 0x108) != 0 ? 1 : 0;
		int wantsRight = (input & 0x210) != 0 ? 1 : 0;
		int wantsDown = (input & 0xc04) != 0 ? 1 : 0;
		int wantsDownLeft = (input & 0x400) != 0 ? 1 : 0;
		int wantsDownRight = (input & 0x800) != 0 ? 1 : 0;
		int downHeld = (inputFlags & 4) != 0 ? 1 : 0;
		if (controlled && wantsDownLeft != 0) {
			wantsLeft = 1;
		}
		if (controlled && wantsDownRight != 0) {
			wantsRight = 1;
		}
		// Crouch starts on the ground with down and no sideways input, unless a crouch or crouch
		// attack is already running or another animation above 3 has not finished.
		if (onGround && hasSprite && wantsLeft == 0 && wantsRight == 0 && (input & 4) != 0 && (currentAnim() != crouchAttackAnim && currentAnim() != crouchAnim && currentAnim() < 4 || animDone)) {
			playAnim(crouchAnim, direction, true, false);
		}
		int previousVelX = velX;
		// On the ground, landing after a fall, air attack or jump plays the land animation, and
		// the air jump is re-armed.
		if (onGround) {
			if (hasSprite && super.health != 0) {
				if (currentAnim() != fallAnim && currentAnim() != airAttackAnim && currentAnim() != jumpAnim || !animDone) {
					if (currentAnim() == landAnim && animDone) {
						playAnim(idleAnim, direction, true, true);
					}
				} else {
					playAnim(landAnim, direction, true, false);
				}
				canJump = true;
				jumpReleased = false;
			}
			velY = 0;
			if (wantsLeft != 0) {
				if (hasSprite && super.health != 0) {
					if (currentAnim() == idleAnim || currentAnim() == turnAnim || currentAnim() == stopAnim || currentAnim() == crouchAnim || currentAnim() == dashStartAnim || currentAnim() == dashAnim
							|| animDone && currentAnim() != walkAnim) {
						startWalking();
					}
					// Sprite units move only in walk, turn or dash animations, so startWalking's
					// turn delays the first step; type 12 stays still during its turn.
					if (currentAnim() != walkAnim && currentAnim() != turnAnim && currentAnim() != dashAnim || type == 12 && currentAnim() == turnAnim) {
						velX = 0;
					} else {
						velX = -moveX;
					}
				}
				if (!hasSprite) {
					velX = -moveX;
				}
			} else if (wantsRight != 0) {
				if (hasSprite && super.health != 0) {
					if (currentAnim() == idleAnim || currentAnim() == turnAnim || currentAnim() == stopAnim || currentAnim() == crouchAnim || currentAnim() == dashStartAnim || currentAnim() == dashAnim
							|| animDone && currentAnim() != walkAnim) {
						startWalking();
					}
					if (currentAnim() != walkAnim && currentAnim() != turnAnim && currentAnim() != dashAnim || type == 12 && currentAnim() == turnAnim) {
						velX = 0;
					} else {
						velX = moveX;
					}
				}
				if (!hasSprite) {
					velX = moveX;
				}
			} else {
				if (hasSprite && super.health != 0) {
					if (animDone) {
						if (currentAnim() != dashStartAnim && currentAnim() != deathAnim && currentAnim() != tauntAnim && currentAnim() != hitAnim) {
							if (currentAnim() != dashEndAnim) {
								playAnim(idleAnim, direction, false, true);
							} else {
								playAnim(dashStartAnim, direction, true, true);
							}
						}
					} else if (this == Actor.world.playerUnit && currentAnim() == walkAnim) {
						playAnim(stopAnim, direction, true, false);
					}
				}
				velX = 0;
			}
			// A ground jump uses the jumpReady gate. The jump animation must actually start, or
			// velY is cleared again, so blocked animations cancel the jump.
			if (wantsJump != 0) {
				if (jumpReady > 0) {
					jumpReady = 0;
					velY = this.speedY;
				}
				if (hasSprite && super.health != 0) {
					if ((currentAnim() >= 4 && currentAnim() != idleAnim || animGroup != 1) && currentAnim() >= 2) {
						if (Actor.weaponId == 10 && (currentAnim() == crouchAnim || currentAnim() == crouchAttackAnim)) {
							playAnim(jumpAnim, direction, false, false);
						} else if (this == Actor.world.playerUnit && (currentAnim() == crouchAnim || currentAnim() == crouchAttackAnim)) {
							playAnim(jumpAnim, direction, false, false);
						}
					} else {
						playAnim(jumpAnim, direction, false, false);
					}
					if (currentAnim() != jumpAnim) {
						velY = 0;
					}
				}
			} else {
				jumpReady = 1;
				velY = 0;
			}
			// Holding down with no new key outside room 0 drops through the platform.
			if (downHeld != 0 && room.number != 0 && GameCanvas.keyState == 0) {
				velY = -this.speedY;
			}
		} else {
			// In the air, no input marks the jump as released and stops vertical motion for units
			// that do not fly. Left and right accelerate by airAccel but never push beyond
			// ±airAccel.
			if (input == 0) {
				jumpReleased = true;
				if (!flying) {
					velY = 0;
				}
			}
			if (wantsLeft != 0) {
				if (velX > -Actor.airAccel) {
					velX -= Actor.airAccel;
					if (velX < -Actor.airAccel) {
						velX = -Actor.airAccel;
					}
				}
				if (!flying && hasSprite && animDone) {
					playAnim(walkAnim, direction, true, true);
				}
			} else if (wantsRight != 0) {
				if (velX < Actor.airAccel) {
					velX += Actor.airAccel;
					if (velX > Actor.airAccel) {
						velX = Actor.airAccel;
					}
				}
				if (!flying && hasSprite && animDone) {
					playAnim(walkAnim, direction, true, true);
				}
			}
			// One more jump is allowed in the air after the jump input has been released; canJump
			// then blocks further ones until landing.
			if (wantsJump != 0 && jumpReleased && canJump) {
				velY = this.speedY;
				if (hasSprite && super.health != 0 && currentAnim() != airAttackAnim && animDone) {
					playAnim(jumpAnim, direction, true, false);
				}
				if (!flying && hasSprite && animDone) {
					playAnim(walkAnim, direction, true, true);
				}
				canJump = false;
			} else if (wantsDown != 0 && !flying) {
				velY = -this.speedY;
			} else if (wantsJump != 0 && !flying) {
				velY = this.speedY;
			}
			// Downward motion plays the fall animation unless a dash start or an unfinished air
			// attack is showing.
			if (hasSprite && super.health != 0 && velY < 0 && currentAnim() != dashStartAnim && (currentAnim() != airAttackAnim && currentAnim() != airAttack2Anim || animDone)) {
				playAnim(fallAnim, direction, false, true);
			}
		}
		moveBy(velX, velY);
		// The mount is drawn under the rider, lifted by the current frame's height. Below 100
		// health it blinks every 150 ms, below 70 every 70 ms and below 30 every 30 ms, with a
		// dust particle on each blink.
		if (hasRider && this == Actor.world.playerUnit) {
			mount.posX = posX - 2048;
			mount.posY = posY + (14 - Actor.frameHeights[frameSequence[sequenceIndex]] << 10);
			mount.pose = 0;
			switch (attackPhase) {
				case 0:
					mount.pose = 0;
					break;
				case 1:
				case 2:
					mount.pose = 0;
					break;
				default:
					break;
			}
			if (mount.health < 100) {
				long blinkDelay = 150L;
				if (mount.health < 70) {
					blinkDelay = 70L;
				}
				if (mount.health < 30) {
					blinkDelay = 30L;
				}
				if (now - mount.blinkTime > blinkDelay) {
					mount.blinkOn = !mount.blinkOn;
					mount.blinkTime = now;
					Actor.spawnParticle(Actor.world, (byte) 2, posX + 4096, posY + 10000, velX >> 1, 2048, 15, 15, 255, false);
				}
				if (mount.blinkOn) {
					mount.pose = 0;
				}
			}
		}
		// The player kicks up a skid particle when its ground velocity reverses.
		if (unitClass == 0 && onGround && (previousVelX < 0 && velX > 0 || previousVelX > 0 && velX < 0)) {
			Actor.spawnParticle(Actor.world, (byte) 2, posX - velX + (direction == 0 ? super.halfWidth : super.halfWidth - 6144), posY, -velX / 2, 2048, 1, 1, 255, false);
		}
		// applyInput runs after the move, so attacks and commands use this frame's final position
		// and animation.
		applyInput(input);
		if (hasRider && onGround && running) {
			if (velX > 0) {
				Actor.spawnGlow(Actor.world, posX, posY, 20, 40, 169, 131, 79, 0, 0, 0, 10);
			} else {
				Actor.spawnGlow(Actor.world, posX + width, posY, 20, 40, 169, 131, 79, 0, 0, 0, 10);
			}
		}
		// The arm layer follows the body animation when frameInfo[2] is positive. The weapon layer
		// follows when the frame count is at most 2 or frameInfo[2] exceeds 1.
		if (currentAnim() != specialAnim && currentAnim() != skillAnim && !Actor.world.dialogActive) {
			if (armLayer != null && armLayer.currentAnim() != currentAnim() && frameInfo[2] > 0) {
				armLayer.playAnim(currentAnim(), direction, true, animLoops);
			}
			Sprite record;
			if (weaponLayer != null && weaponLayer.currentAnim() != currentAnim() && ((record = Sprite.recordFor(spriteSet)).frameCounts[frameInfo[1]] <= 2 || frameInfo[2] > 1)) {
				weaponLayer.playAnim(currentAnim(), direction, true, animLoops);
			}
		}
	}

	/**
	 * Chooses the animation that begins walking. The player goes from idle, crouch or stop through
	 * turn into walk, and from dash start into dash. Type 12 after lastCode 12 faces the player
	 * and picks dash or turn at random. Type 13 waits for the current animation to end. Other
	 * types walk unless taunting or hit.
	 */
	private void startWalking() {
		if (this == Actor.world.playerUnit) {
			if (!hasRider) {
				if (currentAnim() == dashStartAnim) {
					playAnim(dashAnim, direction, true, true);
					return;
				}
				if (currentAnim() != dashAnim) {
					if (currentAnim() == idleAnim || currentAnim() == crouchAnim || currentAnim() == stopAnim) {
						playAnim(turnAnim, direction, true, false);
						return;
					}
					if (currentAnim() == turnAnim && animDone) {
						playAnim(walkAnim, direction, true, true);
						return;
					}
					if (animDone) {
						playAnim(walkAnim, direction, true, true);
						return;
					}
				}
			} else if (currentAnim() != walkAnim) {
				playAnim(walkAnim, direction, true, true);
				return;
			}
		} else if (type == 12) {
			if (GameCanvas2.lastCode >= 12 && !Actor.world.dialogActive) {
				if (currentAnim() == idleAnim) {
					if (posX < Actor.world.playerUnit.posX) {
						direction = 1;
					} else {
						direction = 0;
					}
					if (Actor.random(2) == 1) {
						playAnim(dashAnim, direction, true, true);
						return;
					}
					playAnim(turnAnim, direction, true, true);
					return;
				}
				if (currentAnim() == turnAnim && animDone) {
					playAnim(walkAnim, direction, true, true);
					return;
				}
				if (currentAnim() != walkAnim && currentAnim() != dashAnim && animDone) {
					if (posX < Actor.world.playerUnit.posX) {
						direction = 1;
					} else {
						direction = 0;
					}
					if (Actor.random(2) == 1) {
						playAnim(dashAnim, direction, true, true);
					} else {
						playAnim(turnAnim, direction, true, true);
					}
					edgeTurned = false;
					return;
				}
			} else if (currentAnim() == idleAnim) {
				playAnim(dashAnim, direction, true, true);
				return;
			}
		} else if (type == 13) {
			if (animDone) {
				playAnim(walkAnim, direction, false, true);
				return;
			}
		} else if (currentAnim() != tauntAnim && currentAnim() != hitAnim) {
			playAnim(walkAnim, direction, true, true);
		}
	}

	/**
	 * Restores a unit after death. It faces away from its spawnSide, refills health, restores the
	 * attack, resets the form and starts mode 2, a 5000 ms flash cycle. The player's death time is
	 * cleared, and a side unit goes back to following its leader.
	 */
	public final void respawn() {
		direction = spawnSide == 0 ? (byte) 1 : (byte) 0;
		frameSequence = sequences[direction == 0 ? 0 : 1];
		sequenceIndex = 0;
		isStatic = true;
		phase = 0;
		super.health = super.maxHealth;
		alive = true;
		if (respawnParam == 0) {
			setAttack((byte) 0, -1);
		} else {
			setAttack(respawnAttack, respawnParam);
		}
		velY = 0;
		velX = 0;
		resetForm();
		setMode((byte) 2);
		if (this == Actor.world.playerUnit) {
			Actor.world.deathTime = 0;
		}
		if (unitClass == 3) {
			setFollowTarget((Unit) null);
		}
	}

	/**
	 * Puts the unit on a mount: it loads the mount sprites and drops the arm and weapon layers. It
	 * saves the current attack in the world so the dismount in update can restore it. The body
	 * becomes 23552 by 20480, which is 23 by 20 pixels.
	 */
	public final void mount() {
		Sprite.load(Sprite.mountSprites);
		hasRider = true;
		super.halfWidth = width >> 1;
		speedX = 5000;
		speedY = 14000;
		pose = 0;
		super.attack = Actor.level * 20;
		isStatic = false;
		if (spriteSet == null) {
			hasSprite = true;
		}
		spriteSet = Sprite.mountSprites;
		loadAnimations(4);
		playAnim(idleAnim, direction, true, true);
		weaponLayer = null;
		armLayer = null;
		setSequence((byte) 31);
		frameSequence = sequences[1];
		sequenceIndex = 0;
		frameDelay = 70L;
		muzzleY = 27;
		Actor.world.savedAttack = attackKind;
		Actor.world.savedAttackParam = attackParam;
		setAttack((byte) 6, 50);
		width = 23552;
		super.height = 20480;
		super.halfWidth = width >> 1;
		super.drawOffsetY = -5;
		mounted = true;
	}

	/**
	 * Rebuilds the unit's base form for its subtype: speed from speedTable, jump 13200, sprites
	 * and the 23 by 40 pixel body. Subtype 0 also repairs the shared bonus and weapon lists and
	 * recomputes attack, including the weapon's damage and the equipment rates. It ends by
	 * selecting attack kind 1.
	 */
	public final void resetForm() {
		if (Game.resetFacing) {
			direction = 0;
		}
		hasRider = false;
		speedX = Actor.speedTable[4 * subtype + 1];
		speedY = 13200;
		super.halfWidth = width >> 1;
		pose = 0;
		if (Game.gameMode2 == 1) {
			byte teamId = this.team;
			remoteState = null;
		}
		switch (subtype) {
			case 0:
				{
					if (GameCanvas2.lastCode > 4) {
						Sprite.load(Sprite.bonusSprites);
					}
					if (GameCanvas2.lastCode > 5) {
						if (bonus == null) {
							(bonus = new Turret((byte) 3, 1)).active = true;
						}
					} else if (GameCanvas2.lastCode == 5 && bonus != null) {
						bonus = null;
					}
					if (GameCanvas2.lastCode == 3 && effects != null) {
						effects.removeAllElements();
					}
					// An empty weapon list always gets a first weapon and makes weapon 8 current,
					// which keeps squads.elementAt(weaponId - 8) valid.
					if (squads.size() <= 0) {
						squads.addElement(new Turret((byte) 0, 1));
						Turret first;
						(first = (Turret) squads.elementAt(0)).active = true;
						Actor.weaponId = 8;
					}
					Turret first;
					// lastCode 5 or 36 rebuilds the list to three weapons unless it already holds
					// three. lastCode 3 or 13 trims it to one, and 19 to two, each time returning
					// to weapon 8.
					if (GameCanvas2.lastCode != 5 && GameCanvas2.lastCode != 36 || squads.size() == 3) {
						if ((GameCanvas2.lastCode == 3 || GameCanvas2.lastCode == 13) && squads.size() > 1) {
							while (squads.size() > 1) {
								squads.removeElementAt(1);
							}
							Turret kept;
							(kept = (Turret) squads.elementAt(0)).active = true;
							Actor.weaponId = 8;
						} else if (GameCanvas2.lastCode == 19 && squads.size() > 2) {
							while (squads.size() > 2) {
								squads.removeElementAt(2);
							}
							(first = (Turret) squads.elementAt(0)).active = true;
							Actor.weaponId = 8;
						}
					} else {
						while (squads.size() > 1) {
							squads.removeElementAt(1);
						}
						squads.addElement(new Turret((byte) 1, 1));
						squads.addElement(new Turret((byte) 2, 1));
						(first = (Turret) squads.elementAt(0)).active = true;
						Actor.weaponId = 8;
					}
					// For example, level 4 gives attack 17 + 18 = 35 and attackMax 21 + 21 = 42
					// before the current weapon's damage is added.
					super.attack = 17 + (Actor.level - 1) * 6;
					attackMax = 21 + (Actor.level - 1) * 7;
					Turret kept = (Turret) squads.elementAt(Actor.weaponId - 8);
					super.attack += kept.damage;
					attackMax += kept.damage;
					super.stepIndex = 3 + 3 * Actor.level;
					hasSprite = true;
					if (spriteSet == null) {
						spriteSet = Sprite.bladeHeroSprites;
					}
					selectWeapon(Actor.weaponId);
					for (int slot = 0; slot < 4; slot++) {
						if (slots[slot] != null) {
							super.stepIndex += slots[slot].rate;
						}
					}
					break;
				}
			case 1:
				hasSprite = true;
				spriteSet = Sprite.heavySprites;
				loadAnimations(8);
				playAnim(idleAnim, direction, true, true);
				break;
			case 2:
				hasSprite = true;
				spriteSet = Sprite.giantSprites;
				loadAnimations(16);
				playAnim(idleAnim, direction, true, true);
				break;
			case 3:
				Sprite.load(Sprite.companionSprites);
				direction = 0;
				hasSprite = true;
				spriteSet = Sprite.companionSprites;
				loadAnimations(15);
				playAnim(idleAnim, direction, true, true);
				speedX = 1500;
				break;
			case 4:
				Sprite.load(Sprite.petSprites);
				direction = Actor.world.playerUnit.direction;
				hasSprite = true;
				spriteSet = Sprite.petSprites;
				loadAnimations(6);
				playAnim(1, direction, true, false);
				speedX = 1500;
				break;
			default:
				break;
		}
		setSequence((byte) 32);
		frameSequence = sequences[1];
		sequenceIndex = 0;
		frameDelay = 70L;
		muzzleY = 32;
		width = 23552;
		super.height = 40960;
		super.halfWidth = width >> 1;
		super.drawOffsetY = 0;
		setAttack((byte) 1, -1);
	}

	/**
	 * Animation group 1 uses a plain box-overlap test against the other actor's box, ignoring
	 * others with zero width. A type 5 unit can be hit only while its stance is nonzero;
	 * everything else uses the parent test.
	 */
	public final boolean collides(Actor other) {
		if (animGroup == 1) {
			if (other.boxLeft < super.boxRight && other.boxRight > super.boxLeft && other.boxTop < super.boxBottom && other.boxBottom > super.boxTop && other.boxLeft != other.boxRight) {
				return true;
			}
			return false;
		}
		switch (type) {
			case 0:
			case 1:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				return super.collides(other);
			case 4:
				return super.collides(other);
			case 5:
				if (subMode != 0) {
					return super.collides(other);
				}
				return false;
			default:
				return super.collides(other);
		}
	}

	/**
	 * Draws only the unit-specific extras. Bosses set their facing first, and type 15 draws the
	 * chain. Frame-stepped attacks draw nothing until attackFrame is set, and kind 19 draws its
	 * effect sprite at the muzzle. Health is scaled to 0..255 for the player's tracked values; for
	 * example, 150 of 300 gives 127.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		if (unitClass == 4) {
			if (type != 14 && type != 17 && type != 20) {
				if (type == 15) {
					Actor.world.drawChain(graphics, 0, x, y);
				} else if (type == 16) {
					direction = 0;
				}
			} else {
				direction = (byte) heading;
			}
		}
		long elapsed = Game.playTime + (Actor.world.gameState < 4 && Actor.world.gameState != 3 ? Actor.bonusTime : 0L);
		int healthLevel = super.health * 255 / super.maxHealth;
		if (this == Actor.world.playerUnit) {
			trackedType = attackKind;
			lastTick = elapsed;
			trackedHealth = healthLevel;
			trackedCount = lives;
		}
		if (attackKind >= 8 && attackKind <= 17 || attackKind == 19) {
			if (attackFrame == -1) {
				return;
			}
			int drawY = aimOffsetY - muzzleY + y;
			// Effect frames for facing direction 1 are offset by 4 in the shared frame index.
			Actor.effectFrame = attackFrame;
			if (direction != 0) {
				Actor.effectFrame += 4;
			}
			if (attackKind == 19) {
				Sprite sprite;
				(sprite = Sprite.sprites[28][0]).draw(graphics, x + (width >> 10) + muzzleX, drawY - (sprite.height >> 1));
			}
			return;
		}
		if (!visible2) {
			return;
		}
		if (attackKind == 3) {
			Actor.drawSpecial();
			return;
		}
	}

	/**
	 * Key ids 0 to 4 map to the command flags set from the last input; any other id, such as -1
	 * for an unbound key, is never active.
	 */
	private boolean isCommand(int key) {
		switch (key) {
			case 0:
				if (sideA) {
					return true;
				}
				break;
			case 1:
				if (sideB) {
					return true;
				}
				break;
			case 2:
				if (sideC) {
					return true;
				}
				break;
			case 3:
				if (sideD) {
					return true;
				}
				break;
			case 4:
				if (sideE) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Returns the index of the first inventory item of the given type, or -1 when there is none or
	 * no player unit exists.
	 */
	private static int findItem(int type) {
		if (Game.activeScreen.playerUnit != null && effects != null) {
			for (int index = 0; index < effects.size(); index++) {
				Item item;
				if ((item = (Item) effects.elementAt(index)).type == type) {
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Handles everything the input triggers besides movement: it steps frame-based attack effects,
	 * decodes the command flags, runs item, weapon, special and summon commands, starts attack
	 * animations from bit 0x20, and refreshes the aim jitter.
	 */
	private void applyInput(int input) {
		long now = this.now;
		// Frame-stepped effects advance every 100 ms. Kinds 8 to 17 fire on frame 2 and end after
		// frame 3; kind 19 fires two frames before the end of spiralFrames.
		if ((attackKind >= 8 && attackKind <= 17 || attackKind == 19) && attackFrame != -1 && now - frameTime > 100L) {
			frameTime = now;
			attackFrame++;
			if (attackKind == 19) {
				if (attackFrame >= Actor.spiralFrames.length) {
					attackFrame = -1;
				} else if (attackFrame == Actor.spiralFrames.length - 2) {
					fireProjectile();
				}
			} else if (attackFrame >= 4) {
				attackFrame = -1;
			} else if (attackFrame == 2) {
				fireProjectile();
			}
		}
		sideC = (input & 0x2000) != 0;
		sideD = (input & 0x400) != 0;
		sideE = (input & 0x800) != 0;
		sideA = (input & 0x1000) != 0;
		sideB = (input & 0x4000) != 0;
		// Quick-use consumes one item of the bound type, mirrors its count into the ammo value and
		// unbinds the key when the count runs out. Clearing GameCanvas.keyState consumes the key press.
		if (isCommand(Game.slotA)) {
			int index;
			if ((index = findItem(Game.keyFire1)) != -1) {
				Item item;
				(item = (Item) effects.elementAt(index)).purchase();
				if (item.type == Game.keyFire1) {
					Game.ammo1 = item.quantity;
				}
				if (item.type == Game.keyFire2) {
					Game.ammo2 = item.quantity;
				}
				if (item.quantity <= 0) {
					effects.removeElementAt(index);
					Game.keyFire1 = -1;
				}
			}
			GameCanvas.keyState = 0;
		}
		if (isCommand(Game.slotB)) {
			int index;
			if ((index = findItem(Game.keyFire2)) != -1) {
				Item item;
				(item = (Item) effects.elementAt(index)).purchase();
				if (item.type == Game.keyFire1) {
					Game.ammo1 = item.quantity;
				}
				if (item.type == Game.keyFire2) {
					Game.ammo2 = item.quantity;
				}
				if (item.quantity <= 0) {
					effects.removeElementAt(index);
					Game.keyFire2 = -1;
				}
			}
			GameCanvas.keyState = 0;
		}
		// Weapon switching: from the idle animation, on foot, with more than one weapon, it walks
		// forward through squads with wraparound and selects the first active entry. Example:
		// three weapons with weapon 8 current, entry 1 inactive and entry 2 active, so entry 2's
		// type + 8 is selected.
		if (isCommand(Game.weaponKey) && Game.gameMode2 != 1) {
			if (hasSprite && this == Actor.world.playerUnit && currentAnim() == idleAnim && !hasRider && GameCanvas2.lastCode != 5 && squads.size() > 1) {
				int index;
				int startIndex = index = Actor.weaponId - 8;
				do {
					index++;
					if (index >= squads.size()) {
						index = 0;
					}
					Turret weapon = (Turret) squads.elementAt(index);
					Item entry = weapon;
					if (weapon.active) {
						selectWeapon((byte) (entry.type + 8));
						if (GameCanvas2.enabledSquadCount() != 1) {
							Game.hideHints = true;
						}
						break;
					}
				} while (startIndex != index);
			}
			GameCanvas.keyState = 0;
		}
		// The special costs 108 + 12 * level mana (168 at level 5) and needs the ground and no
		// mount. The projectile fires and mana is spent only with the bonus; the key press is
		// consumed either way.
		if (isCommand(Game.specialKey) && currentAnim() != specialAnim && onGround && (mana >= 108 + 12 * Actor.level || GameCanvas2.cheatOneEntered) && !hasRider) {
			int offsetX = aimOffsetX + muzzleX;
			int offsetY = aimOffsetY + muzzleY;
			int shotX;
			int shotDir;
			if (direction == 0) {
				shotX = -offsetX;
				shotDir = 1;
			} else {
				shotX = (width >> 10) + offsetX;
				shotDir = 0;
			}
			int spawnX = shotX + (posX >> 10);
			int spawnY = offsetY + (posY >> 10);
			if (this.hasBonus) {
				if (!GameCanvas2.cheatOneEntered) {
					mana -= 108 + 12 * Actor.level;
				}
				playAnim(specialAnim, direction, true, false);
				Actor.spawnProjectile(this, Actor.world, (byte) 3, spawnX, spawnY, shotDir);
			}
			GameCanvas.keyState = 0;
		}
		// The summon costs 54 + 6 * level mana and plays the skill animation; only weapon 10
		// spawns a projectile, 15 pixels ahead.
		if (isCommand(Game.summonKey) && currentAnim() != skillAnim && onGround && (mana >= 54 + 6 * Actor.level || GameCanvas2.cheatOneEntered) && !hasRider) {
			if (!GameCanvas2.cheatOneEntered) {
				mana -= 54 + 6 * Actor.level;
			}
			playAnim(skillAnim, direction, true, false);
			int shotX;
			int shotDir;
			if (direction == 0) {
				shotX = -15;
				shotDir = 1;
			} else {
				shotX = (width >> 10) + 15;
				shotDir = 0;
			}
			int spawnX = shotX + (posX >> 10);
			int spawnY = 20 + (posY >> 10);
			switch (Actor.weaponId) {
				case 10:
					Actor.spawnProjectile(this, Actor.world, (byte) 2, spawnX, spawnY, shotDir);
					break;
				default:
					break;
			}
			GameCanvas.keyState = 0;
		}
		// Releasing the attack bit during phase 2 moves to phase 3 with the second frame list;
		// with no attack running the call ends here and the jitter is left unchanged.
		if ((input & 0x20) == 0) {
			if (attackPhase == 2) {
				attackPhase = 3;
				activeFrames = attackFramesB;
			} else if (attackPhase == 0) {
				flashing = false;
				return;
			}
		} else if (hasSprite) {
			if (onGround && currentAnim() != airAttack2Anim) {
				if (currentAnim() == crouchAnim) {
					playAnim(crouchAttackAnim, direction, true, false);
				} else if (this == Actor.world.playerUnit && (currentAnim() < 4 || Actor.weaponId != 10 && currentAnim() < 22 && currentAnim() > 18
						|| Actor.weaponId == 10 && currentAnim() < 17 && currentAnim() > 13) && !hasRider) {
					playAnim(attackAnim = firstAttackAnim, direction, true, false);
				} else if (type == 1 && currentAnim() < 9) {
					playAnim(attackAnim, direction, true, false);
				} else if (type == 12 && super.health > 0) {
					if (currentAnim() != walkAnim && currentAnim() != dashAnim) {
						if (currentAnim() != stopAnim) {
							playAnim(attackAnim, direction, true, false);
						}
					} else if (currentAnim() == dashAnim && Actor.random(2) == 1) {
						playAnim(stopAnim, direction, true, false);
					} else if (currentAnim() != walkAnim) {
						playAnim(attackAnim, direction, true, false);
					}
				} else if (currentAnim() >= firstAttackAnim && currentAnim() <= lastAttackAnim && super.health > 0) {
					if (!comboQueued && firstAttackAnim == lastAttackAnim) {
						playAnim(attackAnim = firstAttackAnim, direction, false, false);
					} else if (!comboQueued && attackAnim != lastAttackAnim) {
						comboQueued = true;
					}
				} else if (currentAnim() < 2 && super.health > 0) {
					playAnim(attackAnim, direction, true, false);
				}
			} else if (!flying) {
				// Airborne units that do not fly: bosses 17, 20 and 19 start their attack only
				// after the current animation ends. Type 20 offsets its attack animation by
				// projectileType - 21, and type 19 attacks only while the player is on the ground.
				if (type == 17) {
					if (animDone) {
						playAnim(attackAnim, direction, false, false);
					}
				} else if (type == 20) {
					if (animDone) {
						playAnim(attackAnim + projectileType - 21, direction, false, false);
					}
				} else if (type == 19) {
					if (animDone && Actor.world.playerUnit.onGround) {
						if (projectileType == 25) {
							playAnim(specialAnim, direction, false, false);
						} else {
							playAnim(attackAnim, direction, false, false);
						}
					}
				} else {
					playAnim(attackAnim, direction, false, false);
				}
			} else {
				playAnim(airAttackAnim, direction, false, false);
			}
		}
		// While the attack is active (phase 2), the aim offsets are re-randomised each frame;
		// otherwise they return to 0.
		if (hasJitter) {
			if (attackPhase == 2) {
				lastNearTime = now;
				if (jitterX != 0) {
					aimOffsetX = Actor.random(jitterX);
				}
				if (jitterY != 0) {
					aimOffsetY = Actor.randomSigned(jitterY);
					return;
				}
			} else {
				aimOffsetY = 0;
				aimOffsetX = 0;
			}
		}
	}

	/**
	 * Adds levels and recomputes level-based stats, refilling health and mana to the new maximum.
	 * Attack includes the current weapon's damage, and stepIndex grows by 3 per level.
	 */
	public final void gainLevels(int levels) {
		Actor.level += levels;
		super.expNeeded = (Actor.level * Actor.level * 5 + 50 * Actor.level << 1) / 6;
		super.health = super.maxHealth = 90 + Actor.level * 90;
		mana = maxMana = 60 + Actor.level * 60;
		super.attack = 17 + (Actor.level - 1) * 6;
		attackMax = 21 + (Actor.level - 1) * 7;
		Turret weapon = (Turret) squads.elementAt(Actor.weaponId - 8);
		super.attack += weapon.damage;
		attackMax += weapon.damage;
		super.stepIndex += levels * 3;
	}

	/**
	 * Switches the hero's sprites to weapon 8, 9 or 10. It creates the arm and weapon layers on
	 * first use, swaps the old weapon's damage for the new one unless lastCode is 5, and restarts
	 * the idle animation on all three parts. For any other id the layers must already exist, and
	 * both the old and new ids must index squads.
	 */
	public final void selectWeapon(int weaponId) {
		autoFire = false;
		speedX = Actor.speedTable[4 * subtype + 1];
		switch (weaponId) {
			case 8:
				Sprite.load(Sprite.bladeHeroSprites);
				Sprite.load(Sprite.bladeArmSprites);
				Sprite.load(Sprite.bladeSprites);
				spriteSet = Sprite.bladeHeroSprites;
				if (armLayer == null) {
					armLayer = new Unit(Sprite.bladeArmSprites);
					weaponLayer = new Unit(Sprite.bladeSprites);
				}
				armLayer.spriteSet = Sprite.bladeArmSprites;
				weaponLayer.spriteSet = Sprite.bladeSprites;
				loadAnimations(0);
				armLayer.loadAnimations(0);
				weaponLayer.loadAnimations(0);
				break;
			case 9:
				Sprite.load(Sprite.axeHeroSprites);
				Sprite.load(Sprite.axeExtraSprites);
				Sprite.load(Sprite.axeArmSprites);
				Sprite.load(Sprite.axeSprites);
				spriteSet = Sprite.axeHeroSprites;
				if (armLayer == null) {
					armLayer = new Unit(Sprite.axeArmSprites);
					weaponLayer = new Unit(Sprite.axeSprites);
				}
				loadAnimations(3);
				armLayer.spriteSet = Sprite.axeArmSprites;
				weaponLayer.spriteSet = Sprite.axeSprites;
				armLayer.loadAnimations(3);
				weaponLayer.loadAnimations(3);
				break;
			case 10:
				Sprite.load(Sprite.gunHeroSprites);
				Sprite.load(Sprite.gunExtraSprites);
				Sprite.load(Sprite.gunArmSprites);
				Sprite.load(Sprite.gunSprites);
				if (armLayer == null) {
					armLayer = new Unit(Sprite.gunArmSprites);
					weaponLayer = new Unit(Sprite.gunSprites);
				}
				spriteSet = Sprite.gunHeroSprites;
				loadAnimations(11);
				playAnim(idleAnim, direction, true, true);
				armLayer.spriteSet = Sprite.gunArmSprites;
				weaponLayer.spriteSet = Sprite.gunSprites;
				armLayer.loadAnimations(11);
				weaponLayer.loadAnimations(11);
				autoFire = true;
				break;
			default:
				break;
		}
		if (GameCanvas2.lastCode != 5) {
			Turret previous = (Turret) squads.elementAt(Actor.weaponId - 8);
			super.attack -= previous.damage;
			attackMax -= previous.damage;
		}
		Actor.weaponId = (byte) weaponId;
		Turret weapon;
		// Upgraded weapons use a later idle animation: types 0 and 1 start at 19 and type 2 at 14
		// for level 2, so a level 3 type 0 weapon idles on 20.
		if ((weapon = (Turret) squads.elementAt(Actor.weaponId - 8)).level > 1) {
			switch (weapon.type) {
				case 0:
				case 1:
					idleAnim = (byte) (19 + weapon.level - 2);
					break;
				case 2:
					idleAnim = (byte) (14 + weapon.level - 2);
					break;
				default:
					break;
			}
		}
		if (GameCanvas2.lastCode != 5) {
			super.attack += weapon.damage;
			attackMax += weapon.damage;
		}
		playAnim(idleAnim, direction, true, true);
		armLayer.playAnim(idleAnim, direction, true, true);
		weaponLayer.playAnim(idleAnim, direction, true, true);
	}

	/**
	 * Spawns the unit's shot in pixels. When facing direction 0 the muzzle offset is mirrored to
	 * the left of posX; otherwise it is measured from the right edge. Kind 19 fires from the right
	 * edge plus muzzleX.
	 */
	private void fireProjectile() {
		int offsetX = aimOffsetX + muzzleX;
		int offsetY = aimOffsetY + muzzleY;
		int shotX;
		int shotDir;
		if (direction == 0) {
			shotX = -offsetX;
			shotDir = 1;
		} else {
			shotX = (width >> 10) + offsetX;
			shotDir = 0;
		}
		int spawnX = shotX + (posX >> 10);
		int spawnY = offsetY + (posY >> 10);
		if (attackKind == 19) {
			Actor.spawnProjectile(this, Actor.world, Actor.projectileKinds[attackKind], (posX + width >> 10) + muzzleX, spawnY, 0);
			return;
		}
		if (this == Actor.world.playerUnit) {
			// The player's gun sets its muzzle height by animation (crouch 20, air 41, standing
			// 32) and fires nothing from other animations.
			if (Actor.weaponId == 10) {
				if (currentAnim() == crouchAttackAnim) {
					muzzleY = 20;
				} else if (currentAnim() == airAttackAnim) {
					muzzleY = 41;
				} else {
					if (currentAnim() != attackAnim) {
						return;
					}
					muzzleY = 32;
				}
				int gunOffsetX = aimOffsetX + muzzleX;
				int gunOffsetY = aimOffsetY + muzzleY;
				int gunX;
				int gunDir;
				if (direction == 0) {
					gunX = -gunOffsetX;
					gunDir = 1;
				} else {
					gunX = (width >> 10) + gunOffsetX;
					gunDir = 0;
				}
				int gunSpawnX = gunX + (posX >> 10);
				int gunSpawnY = gunOffsetY + (posY >> 10);
				Actor.spawnProjectile(this, Actor.world, (byte) 1, gunSpawnX, gunSpawnY, gunDir);
				return;
			}
		} else if (this == Actor.world.bossUnit) {
			// Projectile 23 fires four kind 21 shots with offsets (-5, 0), (5, 0), (0, -5) and (0,
			// 5), forming a cross.
			if (projectileType == 23) {
				for (int spread = -1; spread <= 0; spread++) {
					Actor.spawnProjectileAt(this, Actor.world, (byte) 21, posX >> 10, posY >> 10, spread * 5, (Math.abs(spread) - 1) * 5, shotDir);
					Actor.spawnProjectileAt(this, Actor.world, (byte) 21, posX >> 10, posY >> 10, -spread * 5, (1 - Math.abs(spread)) * 5, shotDir);
				}
				return;
			}
			if (projectileType != -1) {
				Actor.spawnProjectile(this, Actor.world, projectileType, spawnX, spawnY, shotDir);
				return;
			}
		} else if (this != Actor.world.playerUnit) {
			Actor.spawnProjectile(this, Actor.world, Actor.projectileKinds[attackKind], spawnX, spawnY, shotDir);
		}
	}

	/**
	 * Loads attack kind settings from Actor's tables: two frame lists at stride 3, a jitter pair
	 * at stride 2, the duration at stride 5 and two flags at stride 3. It resets the attack phase
	 * and aim. The respawn fields are also reset, so respawn restores attack 1 with parameter -1.
	 */
	private void setAttack(byte attackKind, int param) {
		respawnAttack = 1;
		this.attackKind = attackKind;
		respawnParam = -1;
		attackParam = param;
		attackPhase = 0;
		aimOffsetY = 0;
		aimOffsetX = 0;
		activeFrames = null;
		attackFramesA = Actor.attackFrameTable[attackKind * 3 + 1];
		attackFramesB = Actor.attackFrameTable[attackKind * 3 + 2];
		jitterX = Actor.jitterTable[attackKind << 1];
		jitterY = Actor.jitterTable[(attackKind << 1) + 1];
		hasJitter = jitterX != 0 || jitterY != 0;
		attackDuration = Actor.attackDurations[attackKind * 5];
		holdsLast = Actor.attackFlags[attackKind * 3];
		loops = Actor.attackFlags[attackKind * 3 + 1];
		flashing = false;
	}

	/**
	 * Adds an amount to the shared inventory, merging with an existing entry of the same type;
	 * matching ammo counts are updated for types up to 8.
	 */
	public static void addEffect(byte type, byte amount) {
		Item added = new Item(type, amount);
		if (effects.size() == 0) {
			effects.addElement(added);
			if (added.type <= 8) {
				if (added.type == Game.keyFire1) {
					Game.ammo1 = added.quantity;
				}
				if (added.type == Game.keyFire2) {
					Game.ammo2 = added.quantity;
				}
			}
			return;
		}
		for (int index = 0; index < effects.size(); index++) {
			Item existing;
			if ((existing = (Item) effects.elementAt(index)).type == added.type) {
				existing.addQuantity(amount);
				if (existing.type <= 8) {
					if (existing.type == Game.keyFire1) {
						Game.ammo1 = existing.quantity;
					}
					if (existing.type == Game.keyFire2) {
						Game.ammo2 = existing.quantity;
					}
				}
				return;
			}
		}
		effects.addElement(added);
	}

	/**
	 * Same merge as addEffect, for the pending list, with no ammo updates.
	 */
	public static void addPending(byte type, byte amount) {
		Item added = new Item(type, amount);
		if (pendingEffects.size() == 0) {
			pendingEffects.addElement(added);
			return;
		}
		for (int index = 0; index < pendingEffects.size(); index++) {
			Item existing;
			if ((existing = (Item) pendingEffects.elementAt(index)).type == added.type) {
				existing.addQuantity(amount);
				return;
			}
		}
		pendingEffects.addElement(added);
	}

	/**
	 * Subtracts from the inventory entry at index, which must exist. At zero or below the entry is
	 * removed and a bound ammo count drops to 0; otherwise the bound ammo mirrors the new
	 * quantity.
	 */
	public static void consumeItem(byte index, byte amount) {
		Item entry = (Item) effects.elementAt(index);
		Item item = entry;
		entry.quantity -= amount;
		if (item.quantity <= 0) {
			if (item.type <= 8) {
				if (item.type == Game.keyFire1) {
					Game.ammo1 = 0;
				}
				if (item.type == Game.keyFire2) {
					Game.ammo2 = 0;
				}
			}
			effects.removeElement(item);
			return;
		}
		if (item.type <= 8) {
			if (item.type == Game.keyFire1) {
				Game.ammo1 = item.quantity;
			}
			if (item.type == Game.keyFire2) {
				Game.ammo2 = item.quantity;
			}
		}
	}

	/**
	 * Subtracts from the pending entry at index and removes it at zero or below.
	 */
	public static void consumePending(byte index, byte amount) {
		Item entry = (Item) pendingEffects.elementAt(index);
		Item item = entry;
		entry.quantity -= amount;
		if (item.quantity <= 0) {
			pendingEffects.removeElement(item);
		}
	}
}
