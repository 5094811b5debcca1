/*
 * Runs the player character as a sprite-driven state machine. update() reads one fired key per
 * tick and, based on the static state code, walks, flies, chains attacks, casts skills, stuns,
 * knocks back, dies or revives, while changeState() picks the matching animation and sets up
 * per-state data. Most hero data is static (stats, inventory, equip slots, cooldowns, status
 * flags, position history) and is shared with menus, tables and AI code, with GameController.hero
 * holding the live instance. Movement goes through tile probes in tryMoveBy, tryStepDirection and
 * autoAdvance, and combat through logic-box overlaps. execute() serves numbered script commands
 * that steer the hero, camera, flags and text.
 */
package game.ai;

import app.anim.GameContext;
import app.anim.Sprite;
import app.anim.TileMap;
import app.data.DataRecord;
import app.gfx.Painter;
import app.gfx.TextRenderer;
import app.script.ExecContext;
import app.script.CommandHandler;
import app.script.ScriptRunner;
import util2.MathUtils;
import game.core.GameScreen;
import game.core.MainMenu;
import game.core.GameTables;
import game.core.CommandDispatcher;
import game.core.GameController;
import game.core.GameText;
import game.core.MainMidlet;
import game.core.ShopManager;

import java.util.Vector;

public final class Hero extends Sprite implements CommandHandler, GameText {
	public ScriptRunner script;
	/**
	 * Current state code, static so canAct, isWalkable and isTileFree can read it without an
	 * instance. It is written only at the end of changeState, so code inside changeState still
	 * sees the previous state.
	 */
	public static byte state;
	/**
	 * Update counter that wraps from 99 back to 0. It paces the hazard damage (every 10 ticks) and
	 * the regen intervals, and changeState(24) resets it.
	 */
	private int tickCount;
	private boolean knockedBack;
	/**
	 * Per-tick push distance while knockedBack is set. State 14 lowers it by 5 each update until
	 * it reaches zero or less.
	 */
	private byte knockbackSpeed;
	public static Sprite damageSprite;
	private static Sprite attackEffect;
	private static Sprite curseEffect;
	private static Sprite levelUpEffect;
	private static Sprite heartSprite;
	public static Sprite levelUpSprite;
	private static Sprite achieveEffect;
	private static boolean showAchieveEffect;
	private boolean reservedFlag;
	private int reservedCount;
	public boolean cursed;
	public int curseTicks;
	private boolean spareFlag;
	private int spareCount;
	/**
	 * Ticks during which canAct() returns false, so incoming hits are ignored. It is set to 5
	 * after a dash, 20 after certain hits and the area skill, and 200 after a revive, and update()
	 * lowers it by one per tick.
	 */
	private int actionCooldown;
	public boolean isMoving;
	/**
	 * Target tile for a scripted walk (script command 45). It is consumed by the isMoving block at
	 * the top of update().
	 */
	public int targetTileX;
	public int targetTileY;
	public int moveSpeed;
	/**
	 * Each await flag shows its arrow or mark in drawLayer until the matching key clears it in
	 * update(). The arrow sprites are never loaded here, so whoever sets a flag must also set the
	 * matching sprite.
	 */
	public static boolean awaitUp;
	public static boolean awaitRight;
	public static boolean awaitDown;
	public static boolean awaitLeft;
	public static boolean flagC;
	public static boolean flagD;
	public static boolean flagE;
	public static boolean flagF;
	public static boolean flagG;
	public static boolean flagH;
	public static boolean flagI;
	public static boolean flagJ;
	public static boolean awaitHoly;
	public static boolean awaitFly;
	public static boolean awaitLand;
	public static boolean flagN;
	public static boolean flagO;
	public static boolean flagP;
	public static boolean flagQ;
	public static Sprite upArrow;
	public static Sprite rightArrow;
	public static Sprite downArrow;
	public static Sprite leftArrow;
	public static Sprite pointerSprite;
	public static Sprite markSprite;
	/**
	 * Screen position passed to the last drawLayer call. The dash state copies it into
	 * skillEffectX/Y, so the effect stays at the screen spot where it started.
	 */
	private int drawX;
	private int drawY;
	public static boolean targetPending;
	public static int pendingAction;
	public static int pendingItem, pendingSlot, pendingCount;
	public static boolean pendingFlag;
	private int followerOffsetX;
	private static boolean showLevelUp;
	private boolean skillEffectActive;
	private int skillEffectX;
	private int skillEffectY;
	public byte savedDirection;
	public static byte prevDirection;
	private int holdTicks;
	private int stunTicks;
	private int stunDuration;
	/**
	 * Ring of the last 15 world positions in fixed point, newest at index 0. update() shifts it
	 * once per tick, and the follower icon reads index 9, so the icon trails the hero by nine
	 * updates.
	 */
	public static int[][] positionHistory;
	public static Vector pendingWalkList;
	public static Vector extraWalkList;
	/**
	 * Timed buff: -1 means none, 0 heals buffPower percent of max HP per tick, 1 does the same for
	 * MP, and 2 scales defense to buffPower percent when the hero is hit. buffTicks counts it
	 * down.
	 */
	public static int buffType;
	public static int buffPower;
	public static int buffTicks;
	public static boolean hpPopupPending;
	public static boolean iconActive;
	public byte iconFrame;
	public int iconTicks;
	public int iconDuration;
	/**
	 * Speeds are in fixed point with 8 fractional bits (the code shifts positions right by 8 to
	 * get pixels). For example 1280 is 5 pixels per step, and the fly distance 2560 is 10.
	 */
	public static int baseWalkSpeed;
	/**
	 * Per-step distance actually used. States 0 and 1 reset it to walkSpeed (half when cursed),
	 * and changeState(8) sets it to flyMoveDistance.
	 */
	private static int moveDistance;
	public static int walkSpeed;
	private static int flyMoveDistance;
	public static short level;
	public static int expCurrent;
	public static int expToNextLevel;
	public static short hpBase;
	public static short hpMax;
	public static short hpCurrent;
	public static short mpBase;
	public static short mpMax;
	public static short mpCurrent;
	public static short baseAttack;
	public static short finalAttack;
	public static short baseDefense;
	public static short attack;
	public static short defense;
	public static short baseCrit;
	public static short critRate;
	public static short lifesteal;
	public static short expBonus;
	public static short shieldChance;
	public static short rageChance;
	public static byte hitElement;
	public static short savedHp;
	public static short savedMp;
	public static Vector inventoryList;
	public static Vector skillSlots;
	public static int hpPotionCount;
	public static int souls;
	public static int activeSlot;
	/**
	 * Slot levels, where -1 marks an empty slot. Index 0 picks the attack records and the final
	 * combo stage; 1, 3, 4 and 5 gate and size the skills; 2 enables the follower icon and picks
	 * the HEAL_RATES row.
	 */
	public static byte[] equipSlots;
	/**
	 * Remaining cooldown per slot. update() lowers each positive entry by one per tick, and
	 * isCooldownReady tests for zero or less. skillCooldownMax keeps the starting value from the
	 * skill record.
	 */
	public static int[] skillCooldowns;
	public static int[] skillCooldownMax;
	public long lastHitTime;
	/**
	 * Milliseconds without a landed hit before update() resets combo to 0.
	 */
	private int comboTimeout;
	public static int combo;
	/**
	 * Set when key 4 is pressed during an attack stage below the final one. It makes the stage
	 * advance to state+1 instead of returning to idle.
	 */
	private boolean pendingNextState;
	public static boolean inputEnabled;
	public static boolean hasPotionSlot;
	public static boolean hasAutoHeal;
	public static boolean hasHealPercent;
	public static int stepCounter;
	private int dashX;
	private int dashY;

	/**
	 * The sprite is built from resource id 120. Only instance fields are set here; the static
	 * stats and flags keep whatever values they already hold.
	 */
	public Hero(final GameContext context, final short n) {
		super(context, (short) 120);
		this.script = null;
		this.tickCount = 0;
		this.knockedBack = false;
		this.knockbackSpeed = 0;
		this.reservedFlag = false;
		this.reservedCount = 0;
		this.cursed = false;
		this.curseTicks = 0;
		this.spareFlag = false;
		this.spareCount = 0;
		this.actionCooldown = 0;
		this.isMoving = false;
		this.targetTileX = 0;
		this.targetTileY = 0;
		this.moveSpeed = 0;
		this.drawX = 0;
		this.drawY = 0;
		this.followerOffsetX = 15;
		this.skillEffectActive = false;
		this.skillEffectX = 0;
		this.skillEffectY = 0;
		this.savedDirection = 0;
		this.holdTicks = 0;
		this.stunTicks = 0;
		this.stunDuration = 10;
		this.iconFrame = -1;
		this.iconTicks = 0;
		this.iconDuration = 50;
		this.lastHitTime = 0L;
		this.comboTimeout = 2000;
		this.pendingNextState = false;
		this.dashX = 0;
		this.dashY = 0;
	}

	/**
	 * Clears the await and letter flags and releases the arrow, pointer and mark sprites. flagP
	 * and flagQ are left unchanged.
	 */
	public static void resetStatusFlags() {
		Hero.awaitUp = false;
		Hero.awaitRight = false;
		Hero.awaitDown = false;
		Hero.awaitLeft = false;
		Hero.flagC = false;
		Hero.flagD = false;
		Hero.flagE = false;
		Hero.flagF = false;
		Hero.flagG = false;
		Hero.flagH = false;
		Hero.flagI = false;
		Hero.flagJ = false;
		Hero.awaitHoly = false;
		Hero.awaitFly = false;
		Hero.awaitLand = false;
		Hero.flagN = false;
		Hero.flagO = false;
		Hero.upArrow = releaseSprite(Hero.upArrow);
		Hero.rightArrow = releaseSprite(Hero.rightArrow);
		Hero.downArrow = releaseSprite(Hero.downArrow);
		Hero.leftArrow = releaseSprite(Hero.leftArrow);
		Hero.pointerSprite = releaseSprite(Hero.pointerSprite);
		Hero.markSprite = releaseSprite(Hero.markSprite);
	}

	/**
	 * Releases the sprite if present and always returns null, so callers can write field =
	 * releaseSprite(field) to free and clear in one step.
	 */
	private static Sprite releaseSprite(final Sprite sprite) {
		if (sprite != null) {
			sprite.release();
		}
		return null;
	}

	/**
	 * Clears the status flags first, then every static effect sprite, then the live hero instance.
	 * Sprites loaded lazily in drawLayer will be reloaded on next use.
	 */
	public static void releaseAllResources() {
		resetStatusFlags();
		Hero.damageSprite = releaseSprite(Hero.damageSprite);
		Hero.attackEffect = releaseSprite(Hero.attackEffect);
		Hero.curseEffect = releaseSprite(Hero.curseEffect);
		Hero.levelUpEffect = releaseSprite(Hero.levelUpEffect);
		Hero.heartSprite = releaseSprite(Hero.heartSprite);
		Hero.levelUpSprite = releaseSprite(Hero.levelUpSprite);
		Hero.achieveEffect = releaseSprite(Hero.achieveEffect);
		if (GameController.hero != null) {
			System.out.println("heroReleaseRes");
			GameController.hero.release();
			GameController.hero = null;
		}
	}

	/**
	 * Paints the hero and its overlays, skipping everything while the sub-screen menu is shown or
	 * the hero is disabled. The flash is drawn before those checks, so it still shows. Each
	 * overlay advances its own animation here, so overlays run at draw rate, not update rate.
	 */
	public final void drawLayer(final Painter graphics, final int x, final int y,
			final boolean b, final short[] array) {
		GameController.drawFlash(graphics);
		if (GameScreen.subScreen.menuShowing) {
			return;
		}
		if (!this.enabled) {
			return;
		}
		// The heal popup takes priority over the buff aura. The aura only shows once the popup
		// sprite reaches its last frame and clears hpPopupPending.
		if (Hero.hpPopupPending) {
			if (GameController.healEffectSprite.isLastFrame()) {
				Hero.hpPopupPending = false;
			} else {
				GameController.healEffectSprite.draw(graphics, x, y, null);
				GameController.healEffectSprite.advanceLoop(true);
			}
		} else if (Hero.buffType != -1) {
			GameController.buffEffectSprite.draw(graphics, x, y, null);
			GameController.buffEffectSprite.advanceLoop(true);
		}
		this.drawX = x;
		this.drawY = y;
		// When facing down (direction 2) the dash effect is drawn before the hero sprite so the
		// hero covers it; for other facings it is drawn after, further down.
		if (this.getDirection() == 2) {
			this.renderSkillEffect(graphics, array);
		}
		if (this.enabled) {
			GameController.shadowSprite.drawLayer(graphics, x, y, b, array);
		}
		super.drawLayer(graphics, x, y - 1, b, array);
		// The level-up sprite is loaded on demand and freed once it reaches its last frame with
		// one frame-tick left. gainExperience may recreate it for the next level.
		if (Hero.showLevelUp) {
			if (Hero.levelUpSprite == null) {
				Hero.levelUpSprite = GameController.loadSceneSprite((short) 185);
			}
			if (Hero.levelUpSprite.isLastFrame()
					&& Hero.levelUpSprite.getFramesLeft() == 1) {
				Hero.showLevelUp = false;
				Hero.levelUpSprite = releaseSprite(Hero.levelUpSprite);
			} else {
				Hero.levelUpSprite.draw(graphics, x, y, null);
				Hero.levelUpSprite.advanceLoop(true);
			}
		}
		if (this.getDirection() != 2) {
			this.renderSkillEffect(graphics, array);
		}
		// follower icon trails the hero along the position history
		if (!GameController.cutscene && !GameController.dialogActive && Hero.equipSlots[2] != -1) {
			if (Hero.heartSprite == null) {
				Hero.heartSprite = new Sprite(GameScreen.subScreen.sceneFile,
						(short) 16);
				Hero.heartSprite.applyAnim(0);
			}
			// Only right (1) and left (3) change the offset. While facing up or down the icon
			// keeps the side chosen by the last horizontal facing.
			if (this.getDirection() == 1) {
				this.followerOffsetX = 15;
			}
			if (this.getDirection() == 3) {
				this.followerOffsetX = -15;
			}
			Hero.heartSprite.draw(
					graphics,
					(Hero.positionHistory[9][0] >> 8)
							- TileMap.getViewX() - this.followerOffsetX,
					(Hero.positionHistory[9][1] >> 8)
							- TileMap.getViewY() - 58, null);
			Hero.heartSprite.advanceLoop(true);
		}
		// The emote frame is drawn for iconDuration draw calls. Script command 43 sets iconFrame
		// and iconDuration and resets iconTicks.
		if (Hero.iconActive) {
			if (this.iconTicks >= this.iconDuration) {
				Hero.iconActive = false;
			} else {
				GameController.emoteSprite.applyAnim(this.iconFrame);
				GameController.emoteSprite.draw(graphics, x + 10, y - 53, null);
				++this.iconTicks;
			}
		}
		// The curse effect is shown for as long as cursed is set. The flag is cleared here, not in
		// update(), once curseTicks has dropped to zero or below.
		if (this.cursed) {
			if (Hero.curseEffect == null) {
				Hero.curseEffect = new Sprite(GameScreen.subScreen.sceneFile, (short) 175);
				Hero.curseEffect.applyAnim(0);
			}
			Hero.curseEffect.draw(graphics, x, y, null);
			Hero.curseEffect.advance(true);
			if (this.curseTicks <= 0) {
				this.cursed = false;
			}
		}
		if (Hero.showAchieveEffect) {
			if (Hero.achieveEffect == null) {
				Hero.achieveEffect = GameController.loadSceneSprite((short) 196);
			}
			if (Hero.achieveEffect.isLastFrame()
					&& Hero.achieveEffect.getFramesLeft() == 1) {
				Hero.showAchieveEffect = false;
				Hero.achieveEffect.release();
				Hero.achieveEffect = null;
			} else {
				Hero.achieveEffect.draw(graphics, x, y, null);
				Hero.achieveEffect.advanceLoop(true);
			}
		}
		if (Hero.awaitUp) {
			Hero.upArrow.draw(graphics, x, y - 56, null);
			Hero.upArrow.advance(true);
		}
		if (Hero.awaitRight) {
			Hero.rightArrow.draw(graphics, x + 43, y - 20, null);
			Hero.rightArrow.advance(true);
		}
		if (Hero.awaitDown) {
			Hero.downArrow.draw(graphics, x, y + 17, null);
			Hero.downArrow.advance(true);
		}
		if (Hero.awaitLeft) {
			Hero.leftArrow.draw(graphics, x - 43, y - 20, null);
			Hero.leftArrow.advance(true);
		}
		if (Hero.awaitHoly) {
			Hero.markSprite.setAnim(1);
			Hero.markSprite.draw(graphics, x - 33, y - 70, null);
			Hero.markSprite.advance(true);
		}
		if (Hero.awaitFly || Hero.awaitLand) {
			Hero.markSprite.setAnim(0);
			Hero.markSprite.draw(graphics, x - 33, y - 70, null);
			Hero.markSprite.advance(true);
		}
		if (GameController.onExit) {
			if (Hero.pointerSprite == null) {
				Hero.pointerSprite = new Sprite(MainMenu.menuBundle, (short) 36);
				Hero.pointerSprite.applyAnim(0);
			}
			// The exit pointer sits 30 px left of the hero, or 30 px right when the hero's column
			// index is 0 to 2.
			int offsetX = -30;
			if ((this.getPosX() >> 8) / TileMap.tileHeight <= 2) {
				offsetX = 30;
			}
			Hero.pointerSprite.draw(graphics, x + offsetX, y - 20, null);
			Hero.pointerSprite.advance(true);
		}
		// damageSprite is never created in this class. It is drawn only if something else has
		// assigned it and it has not reached its last frame.
		if (Hero.damageSprite != null && !Hero.damageSprite.isLastFrame()) {
			Hero.damageSprite.draw(graphics, x, y - 5, array);
			Hero.damageSprite.advance(true);
		}
	}

	/**
	 * Draws the dash effect only in state 17 from frame 13 onward, at the screen position captured
	 * when the dash reached frame 14. skillEffectActive is cleared once the effect sprite
	 * finishes.
	 */
	private void renderSkillEffect(final Painter graphics, final short[] array) {
		if (Hero.state == 17 && this.getFrameIndex() >= 13
				&& this.skillEffectActive) {
			GameController.skillEffectSprite.draw(graphics,
					this.skillEffectX, this.skillEffectY, array);
			GameController.skillEffectSprite.advance(true);
			if (GameController.skillEffectSprite.isLastFrame()
					&& GameController.skillEffectSprite.getFramesLeft() == 1) {
				this.skillEffectActive = false;
			}
		}
	}

	/**
	 * Fills the whole position history with the new spot, so the trailing follower icon jumps with
	 * the hero instead of sliding across the map.
	 */
	public final void teleport(final int x, final int y) {
		this.setPosition(x, y);
		for (int i = 0; i < Hero.positionHistory.length; ++i) {
			Hero.positionHistory[i][0] = x;
			Hero.positionHistory[i][1] = y;
		}
	}

	/**
	 * Unlocks achievement entry n once, plays the effect, and grants its reward. A second call for
	 * the same n returns at once, so rewards cannot repeat. Entries 3 and 10 grant nothing beyond
	 * the unlock, and any n outside 0 to 12 also grants nothing.
	 */
	public static void useItemSlot(final int n) {
		if (MainMenu.achieveUnlocked[n] != 0) {
			return;
		}
		MainMenu.achieveUnlocked[n] = 1;
		Hero.showAchieveEffect = true;
		if (Hero.achieveEffect == null) {
			Hero.achieveEffect = GameController.loadSceneSprite((short) 196);
		}
		GameController.showPickup(n);
		switch (n) {
		case 0: {
			gainExperience(2000);
			break;
		}
		case 1: {
			Hero.souls += 10;
			break;
		}
		case 2: {
			Hero.baseAttack += 10;
			GameTables.recalcStats();
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			Hero.hpPotionCount += 10;
			break;
		}
		case 5: {
			GameController.money += 300;
			break;
		}
		case 6: {
			GameController.money += 500;
			break;
		}
		case 7: {
			Hero.souls += 2000;
			break;
		}
		case 8: {
			Hero.baseDefense += 10;
			GameTables.recalcStats();
			break;
		}
		case 9: {
			Hero.hpPotionCount += 10;
			break;
		}
		case 10: {
			break;
		}
		case 11: {
			Hero.souls += 100;
			break;
		}
		case 12: {
			Hero.hpPotionCount += 200;
			break;
		}
		}
	}

	/**
	 * Resets run data: four empty {-1,-1} skill slots, a fresh history, empty counters, default
	 * equip slots, cleared cooldowns and idle state. Stats and experience are left untouched.
	 */
	public final void resetPlayerData() {
		// If the vector already holds entries it is replaced, so the four default slots are always
		// the only contents afterwards.
		if (Hero.skillSlots.size() > 0) {
			Hero.skillSlots.removeAllElements();
			Hero.skillSlots = new Vector();
		}
		for (int i = 0; i < 4; ++i) {
			final int[] array = { -1, -1 };
			Hero.skillSlots.addElement(array);
		}
		Hero.positionHistory = new int[15][2];
		Hero.hpPotionCount = 0;
		Hero.souls = 0;
		Hero.activeSlot = 0;
		Hero.equipSlots = new byte[] { 1, 0, -1, 0, 0, 0, 0 };
		Hero.skillCooldowns = new int[9];
		Hero.skillCooldownMax = new int[9];
		Hero.state = 0;
		this.savedDirection = 0;
		Hero.combo = 0;
	}

	/**
	 * Runs once per game tick. It moves the hero along a scripted path, counts down cooldowns,
	 * runs the state machine on one key, then applies hazard damage, auto-potions, buffs and
	 * regen, and updates combo, history, tick and cooldown counters.
	 */
	public final void update() {
		// Scripted walks move on the X axis until the column matches, then on Y. Within one tile
		// of the target, the hero snaps to that tile's origin. For example, from column 2 to 6 at
		// speed 4 the hero moves 4 px per tick, then jumps onto column 6 when one tile away.
		if (this.isMoving) {
			final int tileX = (this.getPosX() >> 8) / TileMap.tileHeight;
			final int tileY = (this.getPosY() >> 8) / TileMap.tileHeight;
			if (tileX - this.targetTileX != 0) {
				if (MathUtils.abs(tileX - this.targetTileX) <= 1) {
					this.setPosition(this.targetTileX * TileMap.tileHeight << 8,
							this.getPosY());
				} else if (tileX > this.targetTileX) {
					this.setPosition(this.getPosX() - (this.moveSpeed << 8),
							this.getPosY());
				} else {
					this.setPosition(this.getPosX() + (this.moveSpeed << 8),
							this.getPosY());
				}
			} else if (tileY - this.targetTileY != 0) {
				if (MathUtils.abs(tileY - this.targetTileY) <= 1) {
					this.setPosition(this.getPosX(),
							this.targetTileY * TileMap.tileHeight << 8);
				} else if (tileY > this.targetTileY) {
					this.setPosition(this.getPosX(),
							this.getPosY() - (this.moveSpeed << 8));
				} else {
					this.setPosition(this.getPosX(),
							this.getPosY() + (this.moveSpeed << 8));
				}
			}
			final int tileX2 = (this.getPosX() >> 8) / TileMap.tileHeight;
			final int tileY2 = (this.getPosY() >> 8) / TileMap.tileHeight;
			if (tileX2 == this.targetTileX && tileY2 == this.targetTileY) {
				this.isMoving = false;
			}
		}
		// Cooldowns tick down even while input is blocked or a menu state is active, because this
		// runs before any key checks.
		for (int i = 0; i < Hero.skillCooldowns.length; ++i) {
			if (Hero.skillCooldowns[i] > 0) {
				--Hero.skillCooldowns[i];
			}
		}
		// Key -1 means no input. It is forced when input is disabled, the hero is disabled or a
		// load is running, so each state falls through to its default handling.
		int key = MainMidlet.gameTask.getFiredKey();
		if (!Hero.inputEnabled || !this.isEnabled() || GameController.loadingActive) {
			key = -1;
		}
		stateSwitch: switch (Hero.state) {
		case 0: {
			// Idle state. While a confirmation box is open, only keys 4 and 5 are handled, and
			// they just close it. Otherwise keys 0 to 3 start walking in that direction.
			Hero.moveDistance = Hero.walkSpeed;
			if (GameController.confirmOpen) {
				if (key == 4 || key == 5) {
					GameController.confirmOpen = false;
					MainMidlet.gameTask.resetKeys();
				}
				this.advance(true);
				break;
			}
			switch (key) {
			case 0: {
				if (!GameController.confirmOpen) {
					// Pressing a direction clears its waiting arrow. When the last of the four
					// clears, Angel.cooldown is set to 20.
					if (Hero.awaitUp) {
						Hero.awaitUp = false;
						if (!Hero.awaitRight && !Hero.awaitDown && !Hero.awaitLeft) {
							Angel.cooldown = 20;
						}
					}
					this.changeState((byte) 1, (byte) key);
				}
				break;
			}
			case 1: {
				if (!GameController.confirmOpen) {
					if (Hero.awaitRight) {
						Hero.awaitRight = false;
						if (!Hero.awaitUp && !Hero.awaitDown && !Hero.awaitLeft) {
							Angel.cooldown = 20;
						}
					}
					this.changeState((byte) 1, (byte) key);
				}
				break;
			}
			case 2: {
				if (!GameController.confirmOpen) {
					if (Hero.awaitDown) {
						Hero.awaitDown = false;
						if (!Hero.awaitUp && !Hero.awaitRight && !Hero.awaitLeft) {
							Angel.cooldown = 20;
						}
					}
					this.changeState((byte) 1, (byte) key);
				}
				break;
			}
			case 3: {
				if (!GameController.confirmOpen) {
					if (Hero.awaitLeft) {
						Hero.awaitLeft = false;
						if (!Hero.awaitUp && !Hero.awaitRight && !Hero.awaitDown) {
							Angel.cooldown = 20;
						}
					}
					this.changeState((byte) 1, (byte) key);
				}
				break;
			}
			case 4: {
				// On an exit tile, key 4 leaves the map instead of interacting. A spawnMapId of -1
				// starts the loading curtain; any other value switches to scene 11. A load already
				// in progress is not restarted.
				if (GameController.onExit) {
					if (!GameController.loadingActive) {
						if (GameController.spawnMapId == -1) {
							GameController.loadingActive = true;
							GameController.curtainWidth = 0;
						} else {
							GameScreen.instance.changeScene(11);
						}
					}
					break;
				}
				// The nearby angel id is pushed to the script runner even when it is -1. Id 17
				// completes the first active quest or opens menu state 16. With no angel, the hero
				// uses a nearby object, or starts the attack chain (state 2) when defaultParam is
				// non-zero.
				Hero.pendingAction = Angel.nearbyId;
				GameScreen.subScreen.scriptRunner.push(Angel.nearbyId);
				if (Hero.pendingAction == 17) {
					final int activeQuest;
					if ((activeQuest = GameTables.findActiveQuest()) != -1) {
						GameTables.completeQuest(activeQuest);
						GameController.completeQuest(activeQuest);
					} else {
						GameScreen.menu.setState((byte) 16);
					}
				} else if (Hero.pendingAction == -1) {
					final Trap npc;
					if ((npc = GameTables.findNearbyObject(this.getPosX() >> 8,
							this.getPosY() >> 8, this.getDirection())) != null) {
						GameTables.useObject(npc);
					} else {
						if (GameScreen.defaultParam == 0) {
							MainMidlet.gameTask.consumeKey(4);
							break;
						}
						this.changeState((byte) 2, this.getDirection());
					}
				}
				// The key is consumed only if nothing above changed state. The attack chain still
				// sees key 4 on its next update.
				if (Hero.state == 0) {
					MainMidlet.gameTask.consumeKey(4);
				}
				break;
			}
			case 5: {
				GameScreen.menu.setState((byte) 4);
				break;
			}
			case 6: {
				// With eventArgA at 0, key 6 shows a notice instead of opening menu state 19.
				// tryConsumeMp also treats eventArgA 0 as free casting.
				if (GameController.eventArgA == 0) {
					GameController.showConfirm("体验关暂无法使用");
				} else {
					GameScreen.menu.setState((byte) 19);
				}
				MainMidlet.gameTask.consumeKey(6);
				break;
			}
			case 8: {
				break;
			}
			case 10: {
				if (Hero.equipSlots[5] == -1) {
					GameController.showConfirm("需要到商城激活天使之翼");
					break;
				}
				if (Hero.awaitFly) {
					Hero.awaitFly = false;
					Angel.cooldown = 10;
				}
				if (!UnitAi.bossFight) {
					this.changeState((byte) 8, this.getDirection());
				}
				GameScreen.instance.resetKeys();
				break;
			}
			case 11: {
				if (GameScreen.defaultParam == 0) {
					MainMidlet.gameTask.consumeKey(11);
					break;
				}
				if (Hero.equipSlots[5] == -1) {
					GameController.showConfirm("需要到商城激活天使之翼");
					break;
				}
				// Skills start only when defaultParam is non-zero, the slot is unlocked (key 11
				// checks slot 5 with its own message), the cooldown is zero, and enough MP is
				// left. MP is deducted inside the && chain, so a cooldown that is not ready costs
				// nothing.
				if (isCooldownReady(5) && tryConsumeMp(5)) {
					this.changeState((byte) 20, this.getDirection());
				}
				break;
			}
			case 13: {
				if (GameScreen.defaultParam == 0) {
					MainMidlet.gameTask.consumeKey(13);
					break;
				}
				if (Hero.equipSlots[4] != -1
						&& isCooldownReady(4) && tryConsumeMp(4)) {
					this.changeState((byte) 19, this.getDirection());
				}
				break;
			}
			case 17: {
				if (GameScreen.defaultParam == 0) {
					MainMidlet.gameTask.consumeKey(17);
					break;
				}
				if (Hero.equipSlots[3] != -1
						&& isCooldownReady(3) && tryConsumeMp(3)) {
					this.changeState((byte) 17, this.getDirection());
				}
				break;
			}
			case 19: {
				if (GameScreen.defaultParam == 0) {
					MainMidlet.gameTask.consumeKey(19);
					break;
				}
				if (Hero.equipSlots[1] != -1
						&& isCooldownReady(1) && tryConsumeMp(1)) {
					this.changeState((byte) 18, this.getDirection());
				}
				break;
			}
			default:
				this.advance(true);
				break;
			}
			break;
		}
		case 1: {
			// Walking continues only while the held key matches the facing. Any other key, or
			// none, drops back to idle on the same tick.
			if (this.cursed) {
				Hero.moveDistance = Hero.walkSpeed / 2;
			} else {
				Hero.moveDistance = Hero.walkSpeed;
			}
			this.collectNearbyPickup();
			GameTables.findNearbyAngel();
			final byte direction = this.getDirection();
			// tryStepForward returns true only when the step was blocked and the hero was snapped
			// to a tile edge. Only then does autoAdvance try to slide around the corner.
			if (key == direction) {
				if (this.tryStepForward()) {
					this.autoAdvance(direction);
				}
				this.advance(true);
			} else {
				this.changeState((byte) 0, this.getDirection());
			}
			// paired warp tiles: standing on one moves the hero next to its partner
			final short tile = TileMap.tileAt(this.getPosX(), this.getPosY());
			if (tile != 55 && tile != 54 && tile != 56 && tile != 57) {
				break;
			}
			int pairTile = 0;
			switch (tile) {
			case 54:
				pairTile = 55;
				break;
			case 55:
				pairTile = 54;
				break;
			case 56:
				pairTile = 57;
				break;
			case 57:
				pairTile = 56;
				break;
			default:
				break;
			}
			for (int row = 0; row < TileMap.mapHeight; ++row) {
				for (int col = 0; col < TileMap.mapWidth; ++col) {
					if (TileMap.tileAt(col * TileMap.tileHeight + 2 / TileMap.tileHeight << 8,
							row * TileMap.tileHeight + 2 / TileMap.tileHeight << 8) == pairTile) {
						// Up, left, right and down neighbours of the partner tile are tried in
						// that order. The first free cell that is not itself a partner tile
						// receives the hero at its centre. Only the first matching partner found
						// scanning rows top-down is used.
						final int[][] offsets = { { 0, -1 }, { -1, 0 }, { 1, 0 }, { 0, 1 } };
						int[] exit = null;
						for (int k = 0; k < offsets.length; ++k) {
							final int px = (col + offsets[k][0]) * TileMap.tileHeight + TileMap.tileHeight / 2 << 8;
							final int py = (row + offsets[k][1]) * TileMap.tileHeight + TileMap.tileHeight / 2 << 8;
							if (isTileFree(px, py) && TileMap.tileAt(px, py) != pairTile) {
								exit = new int[] { px, py };
								break;
							}
						}
						if (exit != null) {
							this.setPosition(exit[0], exit[1]);
						}
						break stateSwitch;
					}
				}
			}
			break;
		}
		case 2:
		case 3:
		case 4:
		case 5: {
			switch (key) {
			case 0:
			case 1:
			case 2:
			case 3: {
				// During the first three attack stages, a direction key cancels into the short
				// dash (state 22). In stage 5 direction keys are ignored.
				if (Hero.state != 5) {
					this.changeState((byte) 22, (byte) key);
					break stateSwitch;
				}
				break;
			}
			case 4: {
				// The final stage is 4 when equipSlots[0] is 0, otherwise 5. Pressing key 4 before
				// that stage queues the next one.
				if (!(Hero.equipSlots[0] == 0 ? Hero.state == 4 : Hero.state == 5)) {
					this.pendingNextState = true;
				}
				break;
			}
			default:
				break;
			}
			// Damage is checked once per animation frame, when getFramesLeft() reports 1. Hero box
			// 2 is tested against each on-screen monster's box 3, skipping monsters in states 7
			// and 15. Each landed hit raises combo and restarts its timeout.
			if (this.getFramesLeft() == 1) {
				final int[] array = new int[4];
				if (this.getLogicBoxes(array, 2) != -1) {
					breakTrapsIn(array);
					for (int n8 = 0; n8 < GameController.enemies.size(); ++n8) {
						final Monster monster = (Monster) GameController.enemies.elementAt(n8);
						if (!MonsterAi.isOutsideScreen(monster)
								&& monster.state != 7
								&& monster.state != 15) {
							final int[] array2 = new int[4];
							if (monster.getLogicBoxes(array2, 3) != -1
									&& GameTables.rectsOverlap(array, array2)) {
								++Hero.combo;
								this.lastHitTime = System.currentTimeMillis();
								MonsterAi.damageUnit(monster, this.getDirection(),
										Hero.activeSlot, Hero.hitElement);
							}
						}
					}
				}
			}
			// Stage 5 shakes the map on frame 10: one parameter pair for left/right facings and
			// the swapped pair for up/down.
			if (Hero.state == 5 && this.getFrameIndex() == 10) {
				if (this.getDirection() != 2 && this.getDirection() != 0) {
					TileMap.startShake(0, 8, 0, 8);
				} else {
					TileMap.startShake(8, 0, 8, 0);
				}
			}
			// Stage 4 lunges 16 px forward at the end of frame 7, and stage 5 lunges 12 px at the
			// end of frame 2, each through tryMove so directional tiles can block it.
			if (Hero.state == 4 && this.getFrameIndex() == 7
					&& this.getFramesLeft() == 1) {
				this.moveByDirection(this.getDirection(), 16);
			}
			if (Hero.state == 5 && this.getFrameIndex() == 2
					&& this.getFramesLeft() == 1) {
				this.moveByDirection(this.getDirection(), 12);
			}
			// On the last frame, the final frame-tick returns to idle. A queued next stage
			// switches earlier, on any frame-tick of the last frame before that one, so a queued
			// press chains without showing the idle pose.
			if (this.isLastFrame()) {
				if (this.getFramesLeft() == 1) {
					this.changeState((byte) 0, this.getDirection());
				} else if (this.pendingNextState) {
					this.changeState((byte) (Hero.state + 1), this.getDirection());
					break;
				}
			}
			this.advance(true);
			break;
		}
		case 8: {
			switch (key) {
			case 0:
			case 1:
			case 2:
			case 3: {
				// Flight hover state. Direction keys start flight movement (state 12), and key 4
				// repeats the idle interaction logic but never attacks.
				this.changeState((byte) 12, (byte) key);
				break;
			}
			case 4: {
				if (GameController.onExit) {
					if (!GameController.loadingActive) {
						if (GameController.spawnMapId == -1) {
							GameController.loadingActive = true;
							GameController.curtainWidth = 0;
						} else {
							GameScreen.instance.changeScene(11);
						}
					}
					break;
				}
				Hero.pendingAction = Angel.nearbyId;
				GameScreen.subScreen.scriptRunner.push(Angel.nearbyId);
				if (Hero.pendingAction == 17) {
					final int activeQuest;
					if ((activeQuest = GameTables.findActiveQuest()) != -1) {
						GameTables.completeQuest(activeQuest);
						GameController.completeQuest(activeQuest);
						break;
					}
					GameScreen.menu.setState((byte) 16);
					break;
				}
				if (Hero.pendingAction == -1) {
					final Trap npc;
					if ((npc = GameTables.findNearbyObject(this.getPosX() >> 8,
							this.getPosY() >> 8, this.getDirection())) != null) {
						GameTables.useObject(npc);
					} else if (GameScreen.defaultParam == 0) {
						MainMidlet.gameTask.consumeKey(4);
					}
				}
				break;
			}
			case 5: {
				GameScreen.menu.setState((byte) 4);
				break;
			}
			case 6: {
				GameScreen.menu.setState((byte) 19);
				MainMidlet.gameTask.consumeKey(6);
				break;
			}
			// Key 9 drops the hero at the map centre and resets the follower history.
			case 9: {
				this.teleport(TileMap.mapWidth * TileMap.tileHeight / 2 << 8,
						TileMap.mapHeight * TileMap.tileHeight / 2 << 8);
				break;
			}
			case 10: {
				// Landing is allowed only where isTileFree passes for the current spot. Keys are
				// reset either way, so a refused landing needs a fresh press.
				if (isTileFree(this.posX, this.posY)) {
					if (Hero.awaitLand) {
						Hero.awaitLand = false;
					}
					this.changeState((byte) 0, this.getDirection());
				}
				GameScreen.instance.resetKeys();
				break;
			}
			default: {
				this.advance(true);
				break;
			}
			}
			break;
		}
		case 12: {
			GameTables.findNearbyAngel();
			this.collectNearbyPickup();
			// Flight animations start at 77, so animIndex-77 is the facing while it stays in 0 to
			// 3. A held key matching it keeps moving, and anything else returns to hover (state
			// 8).
			final int direction = (this.animIndex - 77) % 4;
			if (key == this.animIndex - 77) {
				if (this.tryStepForward()) {
					this.autoAdvance(direction);
				}
				this.advance(true);
				break;
			}
			this.changeState((byte) 8, this.getDirection());
			break;
		}
		case 13: {
			// changeState(13) zeroes holdTicks, so the first update only counts, and the second
			// switches to stun state 14.
			if (this.holdTicks > 0) {
				this.changeState((byte) 14, this.getDirection());
			}
			++this.holdTicks;
			break;
		}
		case 14: {
			// While knocked back the hero is pushed each tick by knockbackSpeed, which drops by 5
			// each time, away from its facing. The tick that finds the speed at zero or below
			// clears the flag, and the stun countdown starts on the next update.
			if (this.knockedBack) {
				if (this.knockbackSpeed <= 0) {
					this.knockedBack = false;
				}
				this.moveByDirection(MonsterAi.oppositeDirs[this.getDirection()], this.knockbackSpeed);
				this.knockbackSpeed -= 5;
				break;
			}
			// stunTicks counts from 0, so the hero returns to idle on the eleventh stun update
			// when stunDuration is 10.
			if (this.stunTicks >= this.stunDuration) {
				this.stunTicks = 0;
				this.changeState((byte) 0, this.getDirection());
			}
			++this.stunTicks;
			break;
		}
		case 15:
		case 16:
		case 21:
		case 23: {
			// These states only play their animation and then return to idle in the direction
			// saved before they started.
			this.finishAnim();
			break;
		}
		case 17:
		case 22: {
			// Dash (17) and short dash (22) start moving at frames 13 and 4 respectively, using
			// the dash vector set in changeState.
			int startFrame = 13;
			if (Hero.state == 22) {
				startFrame = 4;
			}
			if (this.getFrameIndex() >= startFrame) {
				// The push shrinks by 2 per tick, then settles into alternating small steps.
				// Facing right from 30 it goes 28, 26 … 2, then 0 resets to 3, then 1, then 3
				// again. Facing up runs the same pattern with negative values.
				switch (this.getDirection()) {
				case 0:
					this.dashY += 2;
					if (this.dashY >= 0) {
						this.dashY = -3;
					}
					break;
				case 1:
					this.dashX -= 2;
					if (this.dashX <= 0) {
						this.dashX = 3;
					}
					break;
				case 2:
					this.dashY -= 2;
					if (this.dashY <= 0) {
						this.dashY = 3;
					}
					break;
				case 3:
					this.dashX += 2;
					if (this.dashX >= 0) {
						this.dashX = -3;
					}
					break;
				default:
					break;
				}
				// At frame 14 the effect is anchored to the hero's last drawn screen position and
				// restarted from frame 0. The effect stays there while the hero keeps dashing.
				if (this.getFrameIndex() >= 14 && !this.skillEffectActive) {
					this.skillEffectActive = true;
					this.skillEffectX = this.drawX;
					this.skillEffectY = this.drawY;
					GameController.skillEffectSprite.setFrame(0);
				}
				this.tryMove(this.getDirection(), this.dashX, this.dashY);
			} else {
				this.skillEffectActive = false;
			}
			// Dash hits are tested on every update, not once per frame, and without the off-screen
			// filter used by the combo stages.
			final int[] array = new int[4];
			if (this.getLogicBoxes(array, 2) != -1) {
				breakTrapsIn(array);
				for (int n8 = 0; n8 < GameController.enemies.size(); ++n8) {
					final Monster monster = (Monster) GameController.enemies.elementAt(n8);
					if (monster.state != 7 && monster.state != 15) {
						final int[] array2 = new int[4];
						if (monster.getLogicBoxes(array2, 3) != -1
								&& GameTables.rectsOverlap(array, array2)) {
							++Hero.combo;
							this.lastHitTime = System.currentTimeMillis();
							MonsterAi.damageUnit(monster, this.getDirection(),
									Hero.activeSlot, Hero.hitElement);
						}
					}
				}
			}
			// Only the full dash (17) leaves a 5-tick cooldown. Key 4 is consumed so the dash does
			// not immediately start the attack chain.
			if (this.isLastFrame() && this.getFramesLeft() == 1) {
				if (Hero.state != 22 && Hero.state == 17) {
					this.actionCooldown = 5;
				}
				MainMidlet.gameTask.consumeKey(4);
				this.changeState((byte) 0, this.getDirection());
				break;
			}
			this.advance(true);
			break;
		}
		case 18: {
			switch (key) {
			case 0:
			case 1:
			case 2:
			case 3:
				// The hero can still step while casting. Like walking, autoAdvance runs only when
				// the step was blocked and snapped.
				if (this.tryStepDirection((byte) key)) {
					this.autoAdvance(key);
				}
				break;
			default:
				break;
			}
			final int[] array = new int[4];
			if (this.getLogicBoxes(array, 2) != -1) {
				breakTrapsIn(array);
				for (int n8 = 0; n8 < GameController.enemies.size(); ++n8) {
					final Monster monster = (Monster) GameController.enemies.elementAt(n8);
					if (monster.state != 7 && monster.state != 15) {
						final int[] array2 = new int[4];
						if (monster.getLogicBoxes(array2, 3) != -1
								&& GameTables.rectsOverlap(array, array2)) {
							++Hero.combo;
							this.lastHitTime = System.currentTimeMillis();
							MonsterAi.damageUnit(monster, this.getDirection(),
									Hero.activeSlot, Hero.hitElement);
						}
					}
				}
			}
			// At the end of frame 21, slot-1 level 1 fires 4 diagonal shots and level 2 or more
			// fires 8. Each (x,y) pair in the arrays is one shot direction.
			if (this.getFrameIndex() == 21 && this.getFramesLeft() == 1) {
				// projectile directions as x/y pairs: four diagonals, then four more axes
				final float[] diagonals = { -1.2F, -1.2F, 1.2F, -1.2F, -1.2F, 1.2F, 1.2F, 1.2F };
				final float[] allDirections = { -1.2F, -1.2F, 1.2F, -1.2F, -1.2F, 1.2F, 1.2F, 1.2F, 0.0F, -1.0F, -1.0F, 0.0F,
						1.0F, 0.0F, 0.0F, 1.0F };
				if (Hero.equipSlots[1] > 0) {
					float[] directions = diagonals;
					if (Hero.equipSlots[1] >= 2) {
						directions = allDirections;
					}
					for (int n9 = 0; n9 < directions.length / 2; ++n9) {
						final Creature bullet = Creature.create(3);
						bullet.applyAnim(0);
						bullet.speed = 1024;
						bullet.setFrame(0);
						bullet.setEnabled(true);
						// Shots start 40 px times the direction component from the hero (10240 is
						// 40<<8), so diagonals start 48 px out. With speed 1024 a diagonal shot
						// gets vx 1228 and vy 921, since vertical speed is scaled by 6/8.
						bullet.setPosition((int) (this.getPosX() + 10240.0F * directions[n9 << 1]),
								(int) (this.getPosY() + 10240.0F * directions[(n9 << 1) + 1]));
						bullet.velocityX = (int) (bullet.speed * directions[n9 << 1]);
						bullet.velocityY = (int) (bullet.speed * directions[(n9 << 1) + 1] * 6.0F / 8.0F);
						bullet.hitAnim = Hero.hitElement;
						GameController.gameObjects.addElement(bullet);
					}
				}
			}
			if (this.isLastFrame() && this.getFramesLeft() == 1) {
				this.changeState((byte) 0, this.savedDirection);
				break;
			}
			this.advance(true);
			break;
		}
		case 19: {
			if (this.isLastFrame() && this.getFramesLeft() == 1) {
				this.changeState((byte) 0, this.savedDirection);
				break;
			}
			if (this.getFrameIndex() == 12) {
				final Sprite create = Creature.create(15);
				create.applyAnim(this.getDirection());
				create.setFrame(0);
				create.setEnabled(true);
				create.setPosition(this.getPosX(), this.getPosY());
				GameController.gameObjects.addElement(create);
			}
			this.advance(true);
			break;
		}
		case 20: {
			if (this.isLastFrame() && this.getFramesLeft() == 1) {
				if (Hero.awaitHoly) {
					Hero.awaitHoly = false;
				}
				this.changeState((byte) 0, this.savedDirection);
				GameController.markerList.removeAllElements();
				this.actionCooldown = 20;
				break;
			}
			// The area skill fires on the last tick of frames 14 and 15, so it runs twice. Each
			// pass scatters markers and damages every on-screen enemy with element 3. The markers
			// are cleared when the animation ends.
			if (this.getFrameIndex() >= 14 && this.getFrameIndex() <= 15
					&& this.getFramesLeft() == 1) {
				// The screen is split into 200 px cells with one random marker per cell. The row
				// loop runs one extra time, so a 240×320 screen gives 2 columns × 3 rows = 6
				// markers per pass.
				final int rows = GameScreen.screenHeight / 200 + 1;
				final int cols = GameScreen.screenWidth / 200 + 1;
				for (int j = 0; j < rows + 1; ++j) {
					for (int k = 0; k < cols; ++k) {
						final int pointY = 20 + j * 200 + MathUtils.randomInt(0, 200);
						final int pointX = 20 + k * 200 + MathUtils.randomInt(0, 200);
						GameController.markerList.addElement(new int[] { pointX, pointY, 0 });
					}
				}
				for (int l = 0; l < GameController.enemies.size(); ++l) {
					final Monster monster2 = (Monster) GameController.enemies.elementAt(l);
					if (!MonsterAi.isOutsideScreen(monster2)) {
						MonsterAi.damageUnit(monster2, this.getDirection(),
								Hero.activeSlot, 3);
					}
				}
			}
			this.advance(true);
			break;
		}
		case 24: {
			break;
		}
		case 25: {
			// When the revive animation ends, HP and MP are refilled and a 200-tick cooldown
			// blocks hits.
			if (this.isLastFrame() && this.getFramesLeft() == 1) {
				this.changeState((byte) 0, (byte) 0);
				Hero.hpCurrent = Hero.hpMax;
				Hero.mpCurrent = Hero.mpMax;
				this.actionCooldown = 200;
				break;
			}
			this.advance(true);
			break;
		}
		case 100: {
			switch (key) {
			case 0: {
				// State 100 moves by moveDistance per key press with no tile or monster checks.
				this.setPosition(this.posX, this.posY - Hero.moveDistance);
				break;
			}
			case 1: {
				this.setPosition(this.posX + Hero.moveDistance, this.posY);
				break;
			}
			case 2: {
				this.setPosition(this.posX, this.posY + Hero.moveDistance);
				break;
			}
			case 3: {
				this.setPosition(this.posX - Hero.moveDistance, this.posY);
				break;
			}
			default:
				break;
			}
			break;
		}
		default: {
			this.advance(true);
			break;
		}
		}
		// periodic damage outside tile 52 while the hazard is on
		if (UnitAi.falling && UnitAi.bossFight
				&& TileMap.tileAt(this.posX, this.posY) != 52
				&& Hero.state != 25 && Hero.state != 24) {
			// tickCount wraps at 100, so this fires on ticks 0, 10 … 90, i.e. 10 times per cycle.
			// The downward push and death check run on every tick of the hazard.
			if (this.tickCount % 10 == 0) {
				final int roll = MathUtils.randomInt(90, 101);
				int damage;
				// Damage is (143 − defense) scaled by a 90–100 percent roll, at least 1. Defense
				// 43 with roll 95 deals 100 × 95 / 100 = 95.
				if ((damage = (143 - Hero.defense) * roll / 100) <= 0) {
					damage = 1;
				}
				Hero.hpCurrent -= damage;
				MonsterAi.addDamageRecord(this, damage, false);
			}
			this.checkDeathNow();
			this.moveByDirection(2, 2);
		}
		if (Hero.state != 24 && Hero.state != 25
				&& GameScreen.defaultParam != 0
				&& Hero.hpCurrent >= 0) {
			// Auto-use compares HP percent with the configured threshold, using integer math. With
			// hpMax 500 and hp 90, the value is 18, which triggers a 20 percent threshold. The
			// quick slot counts must be positive.
			if (MainMenu.quickSlots[1] > 0
					&& 100 * Hero.hpCurrent / Hero.hpMax < MainMenu.autoUsePercents[0]) {
				GameScreen.menu.useQuickSlot(0);
				GameScreen.subScreen.setMessage("自动HP回复启动", 16776960);
			}
			if (MainMenu.quickSlots[3] > 0
					&& 100 * Hero.mpCurrent / Hero.mpMax < MainMenu.autoUsePercents[1]) {
				GameScreen.menu.useQuickSlot(1);
				GameScreen.subScreen.setMessage("自动MP回复启动", 16776960);
			}
		}
		if (Hero.state != 24 && Hero.state != 25) {
			// A heal buff applies its percentage every tick until buffTicks has gone below zero.
			// The tick that sees zero still heals, then clears the buff.
			if (Hero.buffType != -1) {
				switch (Hero.buffType) {
				case 0: {
					healHp(Hero.hpMax * Hero.buffPower / 100);
					break;
				}
				case 1: {
					healMp(Hero.mpMax * Hero.buffPower / 100);
					break;
				}
				default:
					break;
				}
				if (Hero.buffTicks <= 0) {
					Hero.buffType = -1;
				}
				--Hero.buffTicks;
			}
			final byte regenSlot;
			// Regen uses the HEAL_RATES row chosen by equipSlots[2]: 1 percent of max HP every
			// hpInterval ticks, and MP likewise only if its interval is positive. Because
			// tickCount wraps at 100, an interval of 30 fires at 0, 30, 60 and 90, then again 10
			// ticks later.
			if ((regenSlot = Hero.equipSlots[2]) >= 0) {
				final byte hpInterval = GameText.HEAL_RATES[regenSlot][0];
				final byte mpInterval = GameText.HEAL_RATES[regenSlot][1];
				if (this.tickCount % hpInterval == 0) {
					healHp(Hero.hpMax / 100);
				}
				if (mpInterval > 0 && this.tickCount % mpInterval == 0) {
					healMp(Hero.mpMax / 100);
				}
			}
		}
		// Combo resets once comboTimeout milliseconds pass without a landed hit, measured by wall
		// clock, not ticks.
		if (System.currentTimeMillis() - this.lastHitTime >= this.comboTimeout) {
			Hero.combo = 0;
		}
		// Entries are shifted from the end down so each moves one step older before index 0
		// receives the current position.
		for (int n13 = Hero.positionHistory.length - 1; n13 > 0; --n13) {
			Hero.positionHistory[n13][0] = Hero.positionHistory[n13 - 1][0];
			Hero.positionHistory[n13][1] = Hero.positionHistory[n13 - 1][1];
		}
		Hero.positionHistory[0][0] = this.getPosX();
		Hero.positionHistory[0][1] = this.getPosY();
		++this.tickCount;
		if (this.tickCount >= 100) {
			this.tickCount = 0;
		}
		if (this.actionCooldown > 0) {
			--this.actionCooldown;
		}
		// Until quest 1 is done, HP at or below 300 is topped up by 100 every tick, outside the
		// death and revive states.
		if (!GameTables.isQuestDone(1) && Hero.hpCurrent <= 300 && Hero.state != 24 && Hero.state != 25) {
			healHp(100);
		}
	}

	/**
	 * Sets up the new state's animation and data, then stores the state. Most animations are
	 * base+direction, so getDirection can recover the facing from the animation index.
	 * savedDirection keeps the facing from before the change for states that return to it.
	 */
	public final void changeState(final byte state, final byte b) {
		this.savedDirection = this.getDirection();
		switch (state) {
		case 0: {
			// Idle uses animations 1–4 and walking 5–8, so (anim−1)%4 gives back the direction:
			// walking right is animation 6, and (6−1)%4 = 1.
			this.applyAnim(b + 1);
			break;
		}
		case 1: {
			this.applyAnim(b + 5);
			break;
		}
		case 2: {
			Hero.targetPending = true;
			// Each attack stage reads its base animation from record row 0, column 0–3, child
			// equipSlots[0], field 2. The direction is added to that base.
			final DataRecord record = GameScreen.subScreen.sceneData
					.getRecord(0, 0).getChild(Hero.equipSlots[0]);
			this.applyAnim(b + record.getInt(2));
			Hero.activeSlot = 0;
			this.pendingNextState = false;
			break;
		}
		case 3: {
			final DataRecord record = GameScreen.subScreen.sceneData
					.getRecord(0, 1).getChild(Hero.equipSlots[0]);
			this.applyAnim(b + record.getInt(2));
			Hero.activeSlot = 0;
			this.pendingNextState = false;
			this.moveByDirection(b, 12);
			break;
		}
		case 4: {
			final DataRecord record = GameScreen.subScreen.sceneData
					.getRecord(0, 2).getChild(Hero.equipSlots[0]);
			this.applyAnim(b + record.getInt(2));
			Hero.activeSlot = 0;
			this.pendingNextState = false;
			this.moveByDirection(b, 12);
			break;
		}
		case 5: {
			final DataRecord record = GameScreen.subScreen.sceneData
					.getRecord(0, 3).getChild(Hero.equipSlots[0]);
			this.applyAnim(b + record.getInt(2));
			this.pendingNextState = false;
			break;
		}
		case 8: {
			// Entering hover switches the per-step distance to flyMoveDistance, and idle restores
			// walkSpeed on its next update.
			Hero.moveDistance = Hero.flyMoveDistance;
			this.applyAnim(b + 73);
			break;
		}
		case 12: {
			this.applyAnim(b + 77);
			break;
		}
		// Hit reactions consume key 4 so a held attack key does not fire again as soon as the hero
		// recovers.
		case 13: {
			MainMidlet.gameTask.consumeKey(4);
			this.stunTicks = 0;
			this.holdTicks = 0;
			this.applyAnim(b + 1);
			break;
		}
		case 14: {
			MainMidlet.gameTask.consumeKey(4);
			this.applyAnim(b + 9);
			break;
		}
		case 15: {
			MainMidlet.gameTask.consumeKey(4);
			if (Hero.state != 16 && Hero.state != 15) {
				this.savedDirection = this.getDirection();
			}
			this.applyAnim(47);
			break;
		}
		case 16: {
			MainMidlet.gameTask.consumeKey(4);
			if (Hero.state != 16 && Hero.state != 15) {
				this.savedDirection = this.getDirection();
			}
			this.applyAnim(45);
			break;
		}
		// The dash starts with a 30 px push in the facing direction and charges slot 3's cooldown
		// from field 7 of record row 5, child at the slot's level.
		case 17: {
			Hero.targetPending = true;
			this.dashY = 0;
			this.dashX = 0;
			switch (b) {
			case 0: {
				this.dashY = -30;
				break;
			}
			case 1: {
				this.dashX = 30;
				break;
			}
			case 2: {
				this.dashY = 30;
				break;
			}
			case 3: {
				this.dashX = -30;
				break;
			}
			default:
				break;
			}
			Hero.activeSlot = 3;
			this.applyAnim(b + 49);
			final DataRecord record = GameScreen.subScreen.sceneData
					.getRecord(0, 5).getChild(Hero.equipSlots[Hero.activeSlot]);
			Hero.skillCooldowns[Hero.activeSlot] = record.getInt(7);
			Hero.skillCooldownMax[Hero.activeSlot] = Hero.skillCooldowns[Hero.activeSlot];
			break;
		}
		case 18: {
			Hero.targetPending = true;
			Hero.activeSlot = 1;
			this.applyAnim(48);
			final DataRecord record = GameScreen.subScreen.sceneData
					.getRecord(0, 4).getChild(Hero.equipSlots[Hero.activeSlot]);
			Hero.skillCooldowns[Hero.activeSlot] = record.getInt(7);
			Hero.skillCooldownMax[Hero.activeSlot] = Hero.skillCooldowns[Hero.activeSlot];
			break;
		}
		case 19: {
			Hero.targetPending = true;
			Hero.activeSlot = 4;
			this.applyAnim(b + 61);
			final DataRecord record = GameScreen.subScreen.sceneData
					.getRecord(0, 6).getChild(Hero.equipSlots[Hero.activeSlot]);
			Hero.skillCooldowns[Hero.activeSlot] = record.getInt(7);
			Hero.skillCooldownMax[Hero.activeSlot] = Hero.skillCooldowns[Hero.activeSlot];
			break;
		}
		case 20: {
			Hero.targetPending = true;
			Hero.activeSlot = 5;
			this.savedDirection = this.getDirection();
			this.applyAnim(81);
			final DataRecord record = GameScreen.subScreen.sceneData
					.getRecord(0, 7).getChild(Hero.equipSlots[Hero.activeSlot]);
			Hero.skillCooldowns[Hero.activeSlot] = record.getInt(7);
			Hero.skillCooldownMax[Hero.activeSlot] = Hero.skillCooldowns[Hero.activeSlot];
			break;
		}
		case 21: {
			MainMidlet.gameTask.consumeKey(4);
			if (Hero.state != 16 && Hero.state != 15 && Hero.state != 21) {
				this.savedDirection = this.getDirection();
			}
			this.applyAnim(88);
			break;
		}
		case 22: {
			this.dashY = 0;
			this.dashX = 0;
			switch (b) {
			case 0: {
				this.dashY = -20;
				break;
			}
			case 1: {
				this.dashX = 20;
				break;
			}
			case 2: {
				this.dashY = 20;
				break;
			}
			case 3: {
				this.dashX = -20;
				break;
			}
			default:
				break;
			}
			Hero.activeSlot = 6;
			this.applyAnim(b + 97);
			break;
		}
		case 23: {
			MainMidlet.gameTask.consumeKey(4);
			this.savedDirection = this.getDirection();
			this.applyAnim(46);
			break;
		}
		case 24: {
			this.tickCount = 0;
			this.cursed = false;
			this.applyAnim(0);
			break;
		}
		case 25: {
			this.applyAnim(101);
			break;
		}
		case 100: {
			this.applyAnim(0);
			break;
		}
		default:
			break;
		}
		// Assigned after the switch so the cases above can test the previous state. prevDirection
		// records the facing produced by the new animation.
		Hero.state = state;
		Hero.prevDirection = this.getDirection();
	}

	public final void changeStateTo(final byte b, final int n) {
		this.changeState(b, (byte) n);
	}

	/**
	 * Ready when the remaining ticks are zero or less.
	 */
	private static boolean isCooldownReady(final int slot) {
		if (Hero.skillCooldowns[slot] <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Maps a skill slot to its record row, then compares field 4 of that slot-level child against
	 * current MP. With eventArgA at 0 casting is free. On failure no MP is taken and a message is
	 * shown.
	 */
	private static boolean tryConsumeMp(final int slot) {
		if (GameController.eventArgA == 0) {
			return true;
		}
		// skill slot -> data record holding its mp cost
		final byte recordIndex = new byte[] { 0, 4, 0, 5, 6, 7, 0 }[slot];
		final int cost;
		if ((cost = GameScreen.subScreen.sceneData.getRecord(0, recordIndex)
				.getChild(Hero.equipSlots[slot]).getInt(4)) <= Hero.mpCurrent) {
			Hero.mpCurrent -= cost;
			return true;
		}
		GameScreen.subScreen.setMessage("Mp不足", 255);
		return false;
	}

	/**
	 * Facing is derived from the animation index. Animation 0 (used by the death and state-100
	 * setups) gives −1, because Java's % keeps the sign.
	 */
	public final byte getDirection() {
		return (byte) ((this.getAnimIndex() - 1) % 4);
	}

	/**
	 * Collects the first armed pickup within one tile in both axes (a 3×3 block around the hero),
	 * grants it, and removes it from the object list. At most one item is taken per call.
	 */
	private void collectNearbyPickup() {
		for (int i = 0; i < GameController.sprites.size(); ++i) {
			final Trap pickup = (Trap) GameController.sprites.elementAt(i);
			if (pickup.armed) {
				final int pickupX = (pickup.getPosX() >> 8) / TileMap.tileHeight;
				final int pickupY = (pickup.getPosY() >> 8) / TileMap.tileHeight;
				final int heroX = (this.getPosX() >> 8) / TileMap.tileHeight;
				final int heroY = (this.getPosY() >> 8) / TileMap.tileHeight;
				if (MathUtils.abs(pickupX - heroX) <= 1 && MathUtils.abs(pickupY - heroY) <= 1) {
					String s;
					if (pickup.item[0] == 8) {
						s = new StringBuffer().append("获得").append(pickup.item[1]).append("金币").toString();
					} else {
						String textAt;
						if (pickup.item[0] == 0) {
							textAt = ShopManager.buildItemName(pickup.item);
						} else {
							textAt = GameScreen.subScreen.sceneData
									.getRecord(10, pickup.item[2])
									.getText(0);
						}
						s = new StringBuffer().append("获得").append(textAt).append("X1").toString();
					}
					GameScreen.subScreen.setMessage(s, 16776960);
					ShopManager.grantItem(pickup.item);
					pickup.armed = false;
					GameController.gameObjects.removeElement(pickup);
					return;
				}
			}
		}
	}

	/**
	 * Drives the death prompt once the death animation has fully played. The first call opens a
	 * confirmation, key 5 accepts and key 6 declines. Until the animation ends, it only loops the
	 * animation. Keys are reset after every call.
	 */
	public final void handleMenuChoice(final int n) {
		if (this.getFramesLeft() == 1 && this.isLastFrame()) {
			if (!GameController.confirmOpen) {
				GameController.choiceActive = true;
				boolean hasFruit = false;
				// An inventory entry counts as the revive fruit when its fields 1 and 2 are 3 and
				// 11. Field 0 holds the stack count.
				for (int i = 0; i < Hero.inventoryList.size(); ++i) {
					final int[] array = (int[]) Hero.inventoryList.elementAt(i);
					if (array[1] == 3 && array[2] == 11) {
						hasFruit = true;
						break;
					}
				}
				if (hasFruit) {
					GameController.useMagicFruit = true;
					GameController.showConfirm("是否使用玛雅果实？");
				} else {
					GameController.showConfirm("是否复活？");
				}
			} else if (n == 5) {
				if (GameController.useMagicFruit) {
					// Each matching stack loses one; a stack that reaches zero is removed.
					for (int j = 0; j < Hero.inventoryList.size(); ++j) {
						final int[] array2 = (int[]) Hero.inventoryList.elementAt(j);
						if (array2[1] == 3 && array2[2] == 11) {
							--array2[0];
							if (array2[0] <= 0) {
								Hero.inventoryList.removeElementAt(j);
							}
						}
					}
					this.changeState((byte) 25, (byte) 0);
					GameController.choiceActive = false;
					GameController.confirmOpen = false;
					GameController.useMagicFruit = false;
				} else {
					GameController.choiceActive = false;
					GameController.confirmOpen = false;
					GameScreen.autoRedraw = false;
					GameScreen.menu.releaseAll();
					// Without the fruit, a paid revive is offered. Success revives in place and
					// grants five fruits. Refusal restarts on map 0 with 5 percent of max HP and
					// MP, so hpMax 400 gives 20.
					if (GameScreen.engine.purchase(2, 2, 2, 1, "你死了，是否立刻原地复活？现在复活还将赠送玛雅果实5个，更多复活机会，立刻回到游戏！仅需信息费2元。")) {
						this.changeState((byte) 25, (byte) 0);
						final int[] createConsumable = ShopManager.createConsumable(11);
						for (int k = 0; k < 5; ++k) {
							ShopManager.grantItem(createConsumable);
						}
						GameController.showRewards(TextRenderer.wrapText("玛雅果实X5", '|', 132));
					} else {
						Hero.hpCurrent = (short) (Hero.hpMax * 5 / 100);
						Hero.mpCurrent = (short) (Hero.mpMax * 5 / 100);
						Hero.savedHp = Hero.hpCurrent;
						Hero.savedMp = Hero.mpCurrent;
						this.changeState((byte) 0, (byte) 0);
						GameController.spawnMapId = 0;
						GameController.exitsEnabled = true;
						GameController.cameraTarget = GameController.hero;
						GameController.followCamera = true;
						GameController.requestState((byte) 11);
					}
					GameScreen.autoRedraw = true;
					GameScreen.instance.resetKeys();
				}
			} else if (n == 6) {
				GameController.choiceActive = false;
				GameController.confirmOpen = false;
				Hero.hpCurrent = (short) (Hero.hpMax * 5 / 100);
				Hero.mpCurrent = (short) (Hero.mpMax * 5 / 100);
				Hero.savedHp = Hero.hpCurrent;
				Hero.savedMp = Hero.mpCurrent;
				this.changeState((byte) 0, (byte) 0);
				GameController.spawnMapId = 0;
				GameController.exitsEnabled = true;
				GameController.cameraTarget = GameController.hero;
				GameController.followCamera = true;
				GameScreen.instance.changeScene(11);
			}
		} else {
			this.advanceLoop(true);
		}
		GameScreen.instance.resetKeys();
	}

	/**
	 * Common ending for one-shot animations: on the last frame-tick the hero returns to idle,
	 * facing savedDirection.
	 */
	private void finishAnim() {
		if (this.isLastFrame() && this.getFramesLeft() == 1) {
			this.changeState((byte) 0, this.savedDirection);
			return;
		}
		this.advance(true);
	}

	/**
	 * Turns a direction and distance into a pixel offset (0 up, 1 right, 2 down, 3 left). Other
	 * values do nothing.
	 */
	private void moveByDirection(final int dir, final int distance) {
		switch (dir) {
		case 0: {
			this.tryMove(dir, 0, -distance);
			return;
		}
		case 1: {
			this.tryMove(dir, distance, 0);
			return;
		}
		case 2: {
			this.tryMove(dir, 0, distance);
			return;
		}
		case 3: {
			this.tryMove(dir, -distance, 0);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Checks only the directional blocking of the tile under the hero. Full collision is then
	 * handled by tryMoveBy.
	 */
	private void tryMove(final int dir, final int dx, final int dy) {
		if (isWalkable((byte) dir, this.getPosX(), this.getPosY())) {
			this.tryMoveBy(dx, dy);
		}
	}

	/**
	 * Switches every enabled kind-1 trap with a record id and mode other than 1 to mode 1
	 * (animation 1) once any of its cells overlaps the given box. Each cell is tested as a
	 * tile-sized rectangle.
	 */
	public static void breakTrapsIn(final int[] array) {
		for (int i = 0; i < GameController.traps.size(); ++i) {
			final Trap trigger = (Trap) GameController.traps.elementAt(i);
			if (trigger.recordId != -1 && trigger.isEnabled() && trigger.mode != 1
					&& trigger.kind == 1) {
				for (int j = 0; j < trigger.cells.length; ++j) {
					if (GameTables.rectsOverlap(array, new int[] { trigger.cells[j][0] >> 8,
							trigger.cells[j][1] >> 8, TileMap.tileWidth, TileMap.tileHeight })) {
						trigger.mode = 1;
						switch (trigger.mode) {
						case 1: {
							trigger.applyAnim(1);
							break;
						}
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Type 14 projectiles hit in any state except death and revive. All others need canAct(), so
	 * cooldowns and busy states make the hero immune.
	 */
	public final void onProjectileHit(final Creature projectile) {
		if (projectile.typeId == 14) {
			if (Hero.state == 24 || Hero.state == 25) {
				return;
			}
		} else if (!canAct()) {
			return;
		}
		// Damage is (power − armor) × roll / 100, at least 1. With power 180, defense 20 and roll
		// 95: 160 × 95 / 100 = 152. Buff 2 first scales armor to buffPower percent.
		final int roll = MathUtils.randomInt(90, 101);
		int armor = Hero.defense;
		if (Hero.buffType == 2) {
			armor = armor * Hero.buffPower / 100;
		}
		int damage;
		if ((damage = (projectile.power - armor) * roll / 100) <= 0) {
			damage = 1;
		}
		Hero.hpCurrent -= damage;
		MonsterAi.addDamageRecord(this, damage, false);
		final byte dir = this.getDirection();
		// Data-driven shots choose their reaction by hitStatus: 1 stun, 2 knockback facing
		// oppositeDirs of the shooter's direction, 3, 4 and 5 one-shot animations. They return
		// before the shared setFrame(0) below.
		if (projectile.dataShot) {
			Hero.damageSprite.applyAnim(projectile.hitAnim);
			switch (projectile.hitStatus) {
			case 1: {
				this.actionCooldown = 20;
				this.changeState((byte) 13, dir);
				break;
			}
			case 2: {
				this.actionCooldown = 20;
				this.knockedBack = true;
				this.knockbackSpeed = (byte) MathUtils.sqrt(240L);
				this.changeState((byte) 14, (byte) MonsterAi.oppositeDirs[projectile.shooterDir]);
				break;
			}
			case 3: {
				this.changeState((byte) 15, (byte) 0);
				break;
			}
			case 4: {
				this.changeState((byte) 16, (byte) 0);
				break;
			}
			case 5: {
				this.changeState((byte) 23, (byte) 0);
				break;
			}
			default:
				break;
			}
			this.checkDeathNow();
			return;
		}
		// Other shots choose their reaction and damage animation by type id. Types not listed only
		// take damage.
		if (projectile.typeId == 7 || projectile.typeId == 0) {
			this.changeState((byte) 15, (byte) 0);
			Hero.damageSprite.applyAnim(1);
		}
		if (projectile.typeId == 8 || projectile.typeId == 17) {
			this.changeState((byte) 13, this.getDirection());
			Hero.damageSprite.applyAnim(2);
		}
		if (projectile.typeId == 16) {
			this.changeState((byte) 16, (byte) 0);
			Hero.damageSprite.applyAnim(3);
		}
		if (projectile.typeId == 14) {
			this.knockedBack = true;
			this.knockbackSpeed = (byte) MathUtils.sqrt(240L);
			this.changeState((byte) 14, this.getDirection());
			Hero.damageSprite.applyAnim(5);
		}
		if (projectile.typeId == 9) {
			this.knockedBack = true;
			this.knockbackSpeed = (byte) MathUtils.sqrt(240L);
			this.changeState((byte) 14, (byte) 0);
			Hero.damageSprite.applyAnim(5);
		}
		Hero.damageSprite.setFrame(0);
		this.checkDeathNow();
	}

	/**
	 * Melee hits from monsters, ignored while canAct() is false or the source is null.
	 */
	public final void onMonsterAttack(final Monster src) {
		if (!canAct()) {
			return;
		}
		if (src == null) {
			return;
		}
		// Stance-2 monsters use fixed powers chosen by castTarget and state, and some of them also
		// knock the hero back. Any other castTarget leaves damage at 0, but the zero is still
		// recorded.
		if (src.stance == 2) {
			int damage = 0;
			switch (src.castTarget) {
			case 0: {
				int power;
				if (src.state == 2) {
					power = 150;
					this.knockedBack = true;
					this.knockbackSpeed = (byte) MathUtils.sqrt(240L);
					this.changeState((byte) 14, (byte) 0);
				} else {
					power = 180;
				}
				final int roll = MathUtils.randomInt(90, 101);
				if ((damage = (power - Hero.defense) * roll / 100) <= 0) {
					damage = 1;
				}
				break;
			}
			case 2: {
				int power;
				if (src.state == 3) {
					power = 258;
					this.knockedBack = true;
					this.knockbackSpeed = (byte) MathUtils.sqrt(240L);
					this.changeState((byte) 14, (byte) 0);
				} else {
					power = 217;
				}
				final int roll = MathUtils.randomInt(90, 101);
				if ((damage = (power - Hero.defense) * roll / 100) <= 0) {
					damage = 1;
				}
				break;
			}
			default:
				break;
			}
			Hero.hpCurrent -= damage;
			MonsterAi.addDamageRecord(this, damage, true);
			this.checkDeathNow();
			return;
		}
		// Normal melee uses the monster's attack in the same formula as projectiles. Several
		// hitStatus checks are separate ifs, so the last matching one sets the state.
		final int roll = MathUtils.randomInt(90, 101);
		int armor = Hero.defense;
		if (Hero.buffType == 2) {
			armor = armor * Hero.buffPower / 100;
		}
		int damage;
		if ((damage = (src.attack - armor) * roll / 100) <= 0) {
			damage = 1;
		}
		Hero.hpCurrent -= damage;
		MonsterAi.addDamageRecord(this, damage, false);
		final byte dir = this.getDirection();
		if (src.hitStatus == 1) {
			this.changeState((byte) 13, dir);
		}
		if (src.hitStatus == 2) {
			this.knockedBack = true;
			this.knockbackSpeed = (byte) MathUtils.sqrt(240L);
			this.changeState((byte) 14, (byte) MonsterAi.oppositeDirs[MonsterAi.getFacing(src)]);
		}
		if (src.hitStatus == 4) {
			this.changeState((byte) 16, (byte) 0);
		}
		if (src.hitStatus == 3) {
			this.changeState((byte) 15, (byte) 0);
		}
		Hero.damageSprite.applyAnim(src.hitAnim);
		Hero.damageSprite.setFrame(0);
		this.checkDeathNow();
	}

	/**
	 * The hero can be hit or act only when actionCooldown is zero and the state is idle, walking,
	 * an attack stage, stun or short dash. It reads the live hero through GameController, not an
	 * instance.
	 */
	public static boolean canAct() {
		if (GameController.hero.actionCooldown > 0) {
			return false;
		}
		if (Hero.state != 0 && Hero.state != 1 && Hero.state != 2
				&& Hero.state != 3 && Hero.state != 4 && Hero.state != 5
				&& Hero.state != 13 && Hero.state != 14 && Hero.state != 22) {
			return false;
		}
		return true;
	}

	/**
	 * Any HP at or below zero enters state 24. Callers run this after each damage step.
	 */
	public final void checkDeathNow() {
		if (Hero.hpCurrent <= 0) {
			this.changeState((byte) 24, this.getDirection());
		}
	}

	// nudges the hero sideways around a corner when the way ahead is blocked
	private void autoAdvance(final int direction) {
		// Builds probe offsets in tiles from the direction. For up (0) the side probes are (−1,0),
		// (−1,−1) and (1,0), (1,−1), and forward is (0,−1). For right (1) they are (0,−1), (1,−1)
		// and (0,1), (1,1), and forward is (1,0).
		final int edge = 2 - Math.abs(direction * 2 - 3);
		final int sideStep = 1 - (direction / 2 << 1);
		final int negSideStep = -sideStep;
		final int lateralX = direction % 3 + direction / 3 - 1;
		final int negLateralX = -lateralX;
		final int lateralY = direction % 2 * (direction - 2);
		final int negLateralY = -lateralY;
		boolean slideLeft = false;
		boolean slideRight = false;
		boolean forwardOpen = false;
		int leftDirection = 0;
		int rightDirection = 0;
		switch (direction) {
		case 0:
			leftDirection = 3;
			rightDirection = 1;
			break;
		case 1:
			leftDirection = 0;
			rightDirection = 2;
			break;
		case 2:
			leftDirection = 1;
			rightDirection = 3;
			break;
		case 3:
			leftDirection = 2;
			rightDirection = 0;
			break;
		default:
			break;
		}
		// A side counts as open when both of its probe tiles are free and the tile under the hero
		// allows moving that way. left/rightDirection are the hero's own left and right for the
		// facing.
		if (this.isFreeAt(lateralX, lateralY) && this.isFreeAt(edge, negSideStep)
				&& isWalkable(leftDirection, this.posX, this.posY)) {
			slideLeft = true;
		}
		if (this.isFreeAt(negLateralX, negLateralY) && this.isFreeAt(sideStep, edge)
				&& isWalkable(rightDirection, this.posX, this.posY)) {
			slideRight = true;
		}
		if (this.isFreeAt(negLateralY, lateralX) && isWalkable((byte) direction, this.posX, this.posY)) {
			forwardOpen = true;
		}
		// The hero is nudged 2 px sideways. If forward is open it moves toward the tile centre; if
		// both sides are open it moves away from the centre toward the nearer edge; otherwise it
		// moves toward the single open side.
		if (slideLeft || slideRight || forwardOpen) {
			switch (direction) {
			case 0: {
				// For up, nearStart means the hero is in the left half of its tile. With 16 px
				// tiles and x at 5 px into the tile, an open path ahead moves the hero +2 px
				// toward the centre.
				final boolean nearStart = (this.posX >> 8) % TileMap.tileWidth < TileMap.tileHeight / 2;
				boolean goBack;
				if (forwardOpen) {
					goBack = !nearStart;
				} else if (slideLeft && slideRight) {
					goBack = nearStart;
				} else {
					goBack = slideLeft;
				}
				if (goBack) {
					this.tryMoveBy(-2, 0);
					return;
				}
				this.tryMoveBy(2, 0);
				return;
			}
			case 1: {
				final boolean nearStart = (this.posY >> 8) % TileMap.tileWidth < TileMap.tileHeight / 2;
				boolean goBack;
				if (forwardOpen) {
					goBack = !nearStart;
				} else if (slideLeft && slideRight) {
					goBack = nearStart;
				} else {
					goBack = slideLeft;
				}
				if (goBack) {
					this.tryMoveBy(0, -2);
					return;
				}
				this.tryMoveBy(0, 2);
				return;
			}
			case 2: {
				final boolean nearEnd = (this.posX >> 8) % TileMap.tileWidth >= TileMap.tileHeight / 2;
				boolean goForward;
				if (forwardOpen) {
					goForward = !nearEnd;
				} else if (slideLeft && slideRight) {
					goForward = nearEnd;
				} else {
					goForward = slideLeft;
				}
				if (goForward) {
					this.tryMoveBy(2, 0);
					return;
				}
				this.tryMoveBy(-2, 0);
				return;
			}
			case 3: {
				final boolean nearEnd = (this.posY >> 8) % TileMap.tileWidth >= TileMap.tileHeight / 2;
				boolean goForward;
				if (forwardOpen) {
					goForward = !nearEnd;
				} else if (slideLeft && slideRight) {
					goForward = nearEnd;
				} else {
					goForward = slideLeft;
				}
				if (goForward) {
					this.tryMoveBy(0, 2);
					return;
				}
				this.tryMoveBy(0, -2);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Returns the hero's 18×12 px body box around its feet. While flying (states 8 and 12) the box
	 * is all zeros.
	 */
	public final int[] getHitBox() {
		int[] array = new int[4];
		if (Hero.state != 12 && Hero.state != 8) {
			array[0] = (this.getPosX() >> 8) - 9;
			array[1] = (this.getPosY() >> 8) - 7;
			array[2] = 18;
			array[3] = 12;
			return array;
		}
		return array;
	}

	/**
	 * Tries one step of moveDistance (in pixels) in the given direction. A blocked step snaps the
	 * hero against the tile edge in that direction and returns true. A directional tile that
	 * forbids the move, or a step that succeeds, returns false.
	 */
	private boolean tryStepDirection(final byte direction) {
		final int startY = this.posY;
		final int startX = this.posX;
		boolean snapped = false;
		if (!isWalkable(direction, this.posX, this.posY)) {
			return false;
		}
		switch (direction) {
		case 0:
			if (!this.tryMoveBy(0, -(Hero.moveDistance >> 8))) {
				// The mask clears the pixel-within-tile bits, which lines up with tile edges only
				// when the tile size is a power of two. With 16 px tiles and y at 100 px, the hero
				// snaps to 96 + 5 = 101 px, so the −5 px probe in tryMoveBy sits on the tile's top
				// row.
				this.setPosition(this.posX, (startY & ~(TileMap.tileHeight - 1 << 8)) + 1280);
				snapped = true;
			}
			break;
		case 1:
			if (!this.tryMoveBy(Hero.moveDistance >> 8, 0)) {
				// Right and down snap to the next tile edge minus 7 px and 2 px. That puts the +6
				// px and +1 px probes of tryMoveBy just inside the current tile.
				this.setPosition((startX + (TileMap.tileWidth << 8) & ~(TileMap.tileWidth - 1 << 8)) - 1536 - 256, this.posY);
				snapped = true;
			}
			break;
		case 2:
			if (!this.tryMoveBy(0, Hero.moveDistance >> 8)) {
				this.setPosition(this.posX, (startY + (TileMap.tileHeight << 8) & ~(TileMap.tileHeight - 1 << 8)) - 256 - 256);
				snapped = true;
			}
			break;
		case 3:
			if (!this.tryMoveBy(-(Hero.moveDistance >> 8), 0)) {
				this.setPosition((startX & ~(TileMap.tileWidth - 1 << 8)) + 1536, this.posY);
				snapped = true;
			}
			break;
		default:
			break;
		}
		return snapped;
	}

	private boolean tryStepForward() {
		return this.tryStepDirection(this.getDirection());
	}

	/**
	 * Directional blocking by the tile under the point: up is blocked by tiles 2, 6, 9 and 10,
	 * right by 3, 6, 7 and 11, down by 4, 7, 8 and 10, and left by 5, 8, 9 and 11. Flight movement
	 * (state 12) ignores it.
	 */
	public static boolean isWalkable(final int dir, final int x, final int y) {
		if (Hero.state == 12) {
			return true;
		}
		final short tileAt = TileMap.tileAt(x, y);
		switch (dir) {
		case 0:
			if (tileAt != 2 && tileAt != 6 && tileAt != 9 && tileAt != 10) {
				break;
			}
			return false;
		case 1:
			if (tileAt != 3 && tileAt != 6 && tileAt != 7 && tileAt != 11) {
				break;
			}
			return false;
		case 2:
			if (tileAt != 4 && tileAt != 7 && tileAt != 8 && tileAt != 10) {
				break;
			}
			return false;
		case 3:
			if (tileAt != 5 && tileAt != 8 && tileAt != 9 && tileAt != 11) {
				break;
			}
			return false;
		default:
			break;
		}
		return true;
	}

	/**
	 * Tests the tile at a whole-tile offset from the hero. Tiles 1 and −1 and occupied cells block
	 * it. During a boss fight after quest 1, tile 60 blocks as well.
	 */
	private boolean isFreeAt(final int cols, final int rows) {
		final short tileAt = TileMap.tileAt(this.posX + (cols * TileMap.tileWidth << 8), this.posY + (rows * TileMap.tileHeight << 8));
		if (UnitAi.bossFight) {
			if (!GameTables.isQuestDone(1)) {
				if (tileAt != 1 && tileAt != -1 && !GameTables.isCellOccupied(this.posX + (cols * TileMap.tileWidth << 8), this.posY + (rows * TileMap.tileHeight << 8))) {
					return true;
				}
				return false;
			}
			if (tileAt != 60 && tileAt != 1 && tileAt != -1 && !GameTables.isCellOccupied(this.posX + (cols * TileMap.tileWidth << 8), this.posY + (rows * TileMap.tileHeight << 8))) {
				return true;
			}
			return false;
		}
		if (tileAt != 1 && tileAt != -1 && !GameTables.isCellOccupied(this.posX + (cols * TileMap.tileWidth << 8), this.posY + (rows * TileMap.tileHeight << 8))) {
			return true;
		}
		return false;
	}

	/**
	 * Same rule as isFreeAt at an absolute fixed-point point. In flight movement (state 12) only
	 * the map bounds are checked.
	 */
	private static boolean isTileFree(final int x, final int y) {
		if (Hero.state == 12) {
			if (x >= 0 && y >= 0 && x <= TileMap.tileHeight * TileMap.mapWidth << 8
					&& y <= TileMap.tileHeight * TileMap.mapHeight << 8) {
				return true;
			}
			return false;
		}
		final short tile = TileMap.tileAt(x, y);
		if (UnitAi.bossFight) {
			if (!GameTables.isQuestDone(1)) {
				if (tile != 1 && tile != -1 && !GameTables.isCellOccupied(x, y)) {
					return true;
				}
				return false;
			}
			if (tile != 60 && tile != 1 && tile != -1 && !GameTables.isCellOccupied(x, y)) {
				return true;
			}
			return false;
		}
		if (tile != 1 && tile != -1 && !GameTables.isCellOccupied(x, y)) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the hero by (n, n2) pixels if the body fits. If the move would newly overlap a
	 * visible, enabled monster, it returns true without moving, so callers treat the step as done
	 * and do not snap.
	 */
	private boolean tryMoveBy(final int n, final int n2) {
		final int[] array = new int[4];
		final int[] current;
		System.arraycopy(current = this.getHitBox(), 0, array, 0, 4);
		array[0] += n;
		array[1] += n2;
		for (int i = 0; i < GameController.enemies.size(); ++i) {
			final Monster monster = (Monster) GameController.enemies.elementAt(i);
			if (monster.visible && monster.isEnabled()) {
				final int[] array5 = monster.getHitBox();
				if (!GameTables.rectsOverlap(current, array5)
						&& GameTables.rectsOverlap(array, array5)) {
					return true;
				}
			}
		}
		final int dx = n << 8;
		final int dy = n2 << 8;
		// Four corner probes at ±6 px horizontally, 5 px above and 1 px below the position, all
		// shifted by the move, must be free.
		if (isTileFree(this.posX + dx - 1536, this.posY + dy - 1280)
				&& isTileFree(this.posX + dx + 1536, this.posY + dy - 1280)
				&& isTileFree(this.posX + dx + 1536, this.posY + dy + 256)
				&& isTileFree(this.posX + dx - 1536, this.posY + dy + 256)) {
			this.setPosition(this.posX + dx, this.posY + dy);
			return true;
		}
		return false;
	}

	/**
	 * Adds experience and levels up as many times as it covers. The surplus of each level carries
	 * into the next pass. For example exp 80/100 plus 250 gives 330, one level and 230 left;
	 * against a new threshold of 150 that is another level with 80 kept. At level 99 experience is
	 * zeroed.
	 */
	public static void gainExperience(int amount) {
		while (true) {
			if (Hero.level >= 99) {
				Hero.expCurrent = 0;
				return;
			}
			if ((Hero.expCurrent += amount) < Hero.expToNextLevel) {
				return;
			}
			final int exp = Hero.expCurrent;
			final int needed = Hero.expToNextLevel;
			Hero.expCurrent = 0;
			// Each level raises base stats by small random amounts, recalculates the derived
			// stats, then refills HP and MP to the new maximums.
			Hero.expToNextLevel = GameTables.calcLevelUpExp(++Hero.level);
			final short attackGain = (short) MathUtils.randomInt(1, 4);
			final short defenseGain = (short) MathUtils.randomInt(0, 3);
			final short hpGain = (short) MathUtils.randomInt(1, 4);
			final short mpGain = (short) MathUtils.randomInt(1, 3);
			Hero.baseAttack += attackGain;
			Hero.baseDefense += defenseGain;
			Hero.hpBase += hpGain;
			Hero.mpBase += mpGain;
			GameTables.recalcStats();
			Hero.hpCurrent = Hero.hpMax;
			Hero.mpCurrent = Hero.mpMax;
			GameScreen.subScreen.addMessage(new StringBuffer()
					.append("恭喜你升到")
					.append(Hero.level).append("级！").toString());
			if (Hero.levelUpSprite == null) {
				Hero.levelUpSprite = new Sprite(GameScreen.subScreen.sceneFile, (short) 185);
			}
			Hero.levelUpSprite.applyAnim(0);
			Hero.showLevelUp = true;
			// carry the surplus into the next level
			amount = exp - needed;
		}
	}

	/**
	 * Adds to current HP and clamps at hpMax. A negative amount lowers HP without a lower bound.
	 */
	public static void healHp(final int amount) {
		if ((Hero.hpCurrent += amount) >= Hero.hpMax) {
			Hero.hpCurrent = Hero.hpMax;
		}
	}

	public static void healMp(final int amount) {
		if ((Hero.mpCurrent += amount) >= Hero.mpMax) {
			Hero.mpCurrent = Hero.mpMax;
		}
	}

	/**
	 * Heals, starts the heal popup drawn by drawLayer, and queues a floating number 40 px above
	 * the hero's screen position. Entry field 0 is set to 3.
	 */
	public final void showHealNumber(final int amount) {
		healHp(amount);
		Hero.hpPopupPending = true;
		GameController.healEffectSprite.applyAnim(0);
		final int[] array = new int[6];
		array[0] = 3;
		array[1] = amount;
		array[2] = (this.getPosX() >> 8) - TileMap.getViewX();
		array[3] = (this.getPosY() >> 8) - TileMap.getViewY() - 40;
		GameController.floatingTexts.addElement(array);
	}

	/**
	 * Script command handler keyed by command id. Commands read arguments from the context, report
	 * values with setResult, and some pause the script with waitFrames. Unlisted ids, 13, 15 and
	 * 59–65 do nothing.
	 */
	public final void execute(final ExecContext context, final int n) {
		switch (n) {
		case 5: {
			GameController.askConfirm(context.intArg(0));
			context.waitFrames(2);
			return;
		}
		case 6: {
			if (context.intArg(0) == 1) {
				GameController.tradeOpen = true;
			} else {
				GameController.tradeOpen = false;
			}
			context.waitFrames(2);
			return;
		}
		case 7: {
			GameController.unlockFlag = true;
			return;
		}
		case 9: {
			context.setResult(MathUtils.randomInt(0, 10));
			return;
		}
		case 10: {
			final int anim = context.intArg(0);
			// Command 10 resets the state to idle first, then forces the given animation.
			// getDirection will now follow that animation's index.
			GameController.hero.changeState((byte) 0, GameController.hero.getDirection());
			GameController.hero.applyAnim(anim);
			return;
		}
		case 11: {
			context.setResult(this.objectId);
			return;
		}
		case 12: {
			// Command 12 reports 1 only on the final frame-tick of the hero's current animation,
			// so a script can poll until it ends.
			if (this.isLastFrame() && this.getFramesLeft() == 1) {
				context.setResult(1);
				return;
			}
			context.setResult(0);
			return;
		}
		case 13: {
			return;
		}
		case 14: {
			final boolean enabled = context.intArg(0) != 0;
			if (GameController.hero != null) {
				GameController.hero.setEnabled(enabled);
				return;
			}
			break;
		}
		case 15: {
			return;
		}
		case 17: {
			boolean visible = false;
			if (context.intArg(0) == 1) {
				visible = true;
			}
			for (int i = 0; i < GameController.enemies.size(); ++i) {
				((Monster) GameController.enemies.elementAt(i)).setEnabled(visible);
			}
			return;
		}
		case 18: {
			context.setResult(MonsterAi.lastBossKilled);
			return;
		}
		case 19: {
			final int tileY = context.intArg(0);
			GameController.addPortal(context.intArg(1), tileY);
			return;
		}
		case 20: {
			GameController.showMinimap = context.intArg(0) == 1;
			return;
		}
		case 21: {
			System.out.println("SCRIPT_FUN_defaultHero");
			GameTables.initStats();
			// 体验关到此结束：开启后续关卡需付费，未付费回到标题画面
			GameController.buyFullGame();
			return;
		}
		case 23: {
			final int mode = context.intArg(0);
			if (mode == 0) {
				// Command 23 with mode 0 reads, and mode 1 sets, the flag byte at index
				// defaultParam. Other modes leave the result unset.
				if (GameScreen.subScreen.flagBytes[GameScreen.defaultParam] == 1) {
					context.setResult(1);
					return;
				}
				context.setResult(0);
				return;
			}
			if (mode == 1) {
				GameScreen.subScreen.flagBytes[GameScreen.defaultParam] = 1;
				context.setResult(1);
				return;
			}
			break;
		}
		case 24: {
			final int trapId = context.intArg(0);
			if (GameController.mapChests.size() == 0) {
				return;
			}
			// Command 24 reports 1 when the chest whose field 3 matches the id has field 2 equal
			// to 1. An empty list leaves the result unset, while no match reports 0.
			for (int i = 0; i < GameController.mapChests.size(); ++i) {
				final int[] array = (int[]) GameController.mapChests.elementAt(i);
				if (array[3] == trapId) {
					context.setResult((array[2] == 1) ? 1 : 0);
					return;
				}
			}
			context.setResult(0);
			return;
		}
		case 25: {
			GameTables.resetGame(GameController.hero);
			context.waitFrames(2);
			break;
		}
		case 26: {
			// Command 26 ignores its first argument. A target map of −1 becomes map 0 at column
			// 15, row 38 in pixels, facing up, and the scene then changes to 11.
			context.intArg(0);
			final int dir = context.intArg(1);
			final int x = context.intArg(2);
			final int y = context.intArg(3);
			GameController.spawnMapId = context.intArg(4);
			GameController.spawnX = x;
			GameController.spawnY = y;
			GameController.spawnDir = dir;
			Hero.prevDirection = (byte) dir;
			if (GameController.spawnMapId == -1) {
				GameController.spawnMapId = 0;
				GameController.spawnX = 15 * TileMap.tileWidth;
				GameController.spawnY = 38 * TileMap.tileWidth;
				GameController.spawnDir = 0;
			}
			GameScreen.instance.changeScene(11);
			return;
		}
		case 27: {
			// Command 27 reports 0 when the hero is beyond the map's right or bottom edge.
			// Otherwise it reports whether the tile under the hero equals the argument.
			if ((GameController.hero.getPosX() >> 8) > TileMap.tileHeight * TileMap.mapWidth
					|| (GameController.hero.getPosY() >> 8) > TileMap.tileHeight
							* TileMap.mapHeight) {
				context.setResult(0);
				return;
			}
			if (TileMap.tileAt(GameController.hero.getPosX(), GameController.hero.getPosY()) == context
					.intArg(0)) {
				context.setResult(1);
				return;
			}
			context.setResult(0);
			return;
		}
		case 28: {
			context.setResult(GameScreen.defaultParam);
			return;
		}
		case 29: {
			context.setResult(GameScreen.lastMap);
			return;
		}
		case 31: {
			context.waitFrames(context.intArg(0));
			return;
		}
		case 32: {
			final int id = context.intArg(0);
			final int on = context.intArg(1);
			GameScreen.subScreen.setEnabledById(id, on != 0);
			return;
		}
		case 33: {
			switch (context.intArg(0)) {
			case 0: {
				context.setResult(CommandDispatcher.storedValue);
				break;
			}
			case 1: {
				context.setResult(GameController.eventArgA);
				break;
			}
			case 2: {
				context.setResult(GameController.currentStage);
				break;
			}
			case 3: {
				context.setResult(GameController.flagCounter);
				break;
			}
			default:
				break;
			}
			return;
		}
		case 34: {
			final int b13 = context.intArg(0);
			switch (context.intArg(1)) {
			case 0: {
				CommandDispatcher.storedValue = b13;
				break;
			}
			case 1: {
				GameController.eventArgA = b13;
				break;
			}
			case 2: {
				GameController.currentStage = b13;
				break;
			}
			case 3: {
				GameController.flagCounter = b13;
				break;
			}
			default:
				break;
			}
			return;
		}
		case 35: {
			final int row = context.intArg(0);
			final int col = context.intArg(1);
			final int halfWidth = GameScreen.screenWidth / 2;
			final int halfHeight = GameScreen.screenHeight / 2;
			// Command 35 centres the view on a tile and clamps it. With 16 px tiles and a 240 px
			// screen, column 3 gives 48 − 120 = −72, which clamps to 8 (half a tile), not 0.
			// Values beyond the map width minus the screen are capped.
			GameController.scrollTargetX = col * TileMap.tileHeight - halfWidth;
			if (col < 0) {
				GameController.scrollTargetX = col * TileMap.tileHeight / 2 - halfWidth;
			}
			if (GameController.scrollTargetX < 0) {
				GameController.scrollTargetX = TileMap.tileHeight / 2;
			}
			if (GameController.scrollTargetX > TileMap.mapWidth * TileMap.tileHeight
					- GameScreen.screenWidth) {
				GameController.scrollTargetX = TileMap.mapWidth * TileMap.tileHeight
						- GameScreen.screenWidth;
			}
			GameController.scrollTargetY = row * TileMap.tileHeight - halfHeight;
			if (row < 0) {
				GameController.scrollTargetY = row * TileMap.tileHeight / 2 - halfHeight;
			}
			if (GameController.scrollTargetY < 0) {
				GameController.scrollTargetY = TileMap.tileHeight / 2;
			}
			if (GameController.scrollTargetY > TileMap.mapHeight * TileMap.tileHeight
					- GameScreen.screenHeight) {
				GameController.scrollTargetY = TileMap.mapHeight * TileMap.tileHeight
						- GameScreen.screenHeight;
			}
			TileMap.setPosition(GameController.scrollTargetX, GameController.scrollTargetY);
			GameController.followCamera = false;
			context.waitFrames(2);
			return;
		}
		case 36: {
			final int speed = context.intArg(0);
			int row = context.intArg(1);
			int col;
			// Command 36: a negative column means scroll to the hero's current tile and ignore the
			// row argument.
			if ((col = context.intArg(2)) < 0) {
				col = (GameController.hero.getPosX() >> 8) / TileMap.tileHeight;
				row = (GameController.hero.getPosY() >> 8) / TileMap.tileHeight;
			}
			GameController.scrollCamera(col, row, speed);
			GameController.followCamera = false;
			context.waitFrames(1);
			return;
		}
		case 37: {
			final int stepsX = context.intArg(0);
			final int stepsY = context.intArg(1);
			TileMap.startShake(context.intArg(2), context.intArg(3), stepsX, stepsY);
			context.waitFrames(5);
			return;
		}
		case 38: {
			final String text = context.stringArg(0);
			final String title = context.stringArg(1);
			context.intArg(2);
			final int speaker = context.intArg(3);
			GameController.showDialog(speaker, title, text);
			context.waitFrames(1);
			return;
		}
		case 39: {
			final int b1 = context.intArg(0);
			final int b2 = context.intArg(1);
			final String text = context.stringArg(2);
			GameController.showMessage(text, b2, b1);
			context.waitFrames(1);
			return;
		}
		case 40: {
			if (context.intArg(0) == 0) {
				Hero.inputEnabled = false;
				return;
			}
			Hero.inputEnabled = true;
			GameController.hero.changeState((byte) 0, GameController.hero.getDirection());
			return;
		}
		case 41: {
			final int id = context.intArg(0);
			GameController.cameraTarget = null;
			if (GameController.hero.objectId != id) {
				for (int i = 0; i < GameController.gameObjects.size(); ++i) {
					final Object element = GameController.gameObjects.elementAt(i);
					// Command 41 looks for an Angel with the given id unless the id is the hero's.
					// If none is found, camera following stays off and cameraTarget remains null.
					if (element instanceof Angel && ((Angel) element).objectId == id) {
						GameController.cameraTarget = (Angel) element;
						break;
					}
				}
			} else {
				GameController.cameraTarget = GameController.hero;
			}
			if (GameController.cameraTarget != null) {
				GameController.followCamera = true;
				TileMap.followTarget(
						GameController.cameraTarget.getPosX() >> 8,
						GameController.cameraTarget.getPosY() >> 8);
				return;
			}
			break;
		}
		case 43: {
			final int duration = context.intArg(0);
			final int frame = context.intArg(1);
			Hero.iconActive = true;
			GameController.hero.iconDuration = duration;
			GameController.hero.iconFrame = (byte) frame;
			GameController.hero.iconTicks = 0;
			return;
		}
		case 44: {
			context.setResult(GameScreen.defaultParam);
			return;
		}
		case 45: {
			final int anim = context.intArg(0);
			final int speed = context.intArg(1);
			// Command 45 takes tileY before tileX. Targets past the map are clamped to the last
			// row or column, and the walk itself runs in update().
			final int tileY = context.intArg(2);
			final int tileX = context.intArg(3);
			GameController.hero.applyAnim(anim);
			GameController.hero.moveSpeed = speed;
			GameController.hero.targetTileX = tileX;
			GameController.hero.targetTileY = tileY;
			if (GameController.hero.targetTileX >= TileMap.mapWidth) {
				GameController.hero.targetTileX = TileMap.mapWidth - 1;
			}
			if (GameController.hero.targetTileY >= TileMap.mapHeight) {
				GameController.hero.targetTileY = TileMap.mapHeight - 1;
			}
			GameController.hero.isMoving = true;
			return;
		}
		case 46: {
			final int row = context.intArg(0);
			final int col = context.intArg(1);
			final int anim = context.intArg(2);
			final int actor = context.intArg(3);
			final Sprite sprite = new Sprite(GameScreen.subScreen.sceneFile, (short) actor);
			sprite.applyAnim(anim);
			int spriteX = col * TileMap.tileHeight + TileMap.tileHeight / 2 << 8;
			int spriteY = row * TileMap.tileHeight + TileMap.tileHeight / 2 << 8;
			// Command 46: a row or column of −1 places the effect at the screen centre on that
			// axis. Narrow maps centre on the map width instead.
			if (col == -1) {
				int viewX = GameScreen.screenWidth / 2;
				if (TileMap.mapWidth * TileMap.tileHeight < GameScreen.screenWidth) {
					viewX = TileMap.mapWidth * TileMap.tileHeight / 2;
				}
				spriteX = (TileMap.getViewX() << 8) + (viewX << 8);
			}
			if (row == -1) {
				spriteY = (TileMap.getViewY() << 8) + (GameScreen.screenHeight / 2 << 8);
			}
			sprite.setPosition(spriteX, spriteY);
			GameController.effects.addElement(sprite);
			return;
		}
		case 47: {
			final int anim = context.intArg(0);
			final int row = context.intArg(1);
			final int col = context.intArg(2);
			GameController.hero.setPosition(col * TileMap.tileHeight + TileMap.tileHeight / 2 << 8,
					row * TileMap.tileHeight + TileMap.tileHeight / 2 << 8);
			GameController.hero.applyAnim(anim);
			return;
		}
		case 48: {
			GameController.fadeOut(0);
			context.waitFrames(1);
			return;
		}
		case 49:
		case 54: {
			if (GameController.angelRefresh) {
				context.setResult(0);
				return;
			}
			context.setResult(1);
			return;
		}
		case 50: {
			GameController.angelRefresh = true;
			Angel.phase = 0;
			Angel.step = 0;
			Angel.playStoryEvent(0, 0);
			return;
		}
		case 51: {
			GameController.angelRefresh = true;
			Angel.phase = 1;
			Angel.step = 0;
			Angel.playStoryEvent(1, 0);
			return;
		}
		case 52: {
			if (context.intArg(0) == 0) {
				GameController.exitsEnabled = false;
				return;
			}
			GameController.exitsEnabled = true;
			return;
		}
		case 53: {
			final int row = context.intArg(0);
			final int col = context.intArg(1);
			GameTables.spawnBoss(context.intArg(2),
					col * TileMap.tileHeight + TileMap.tileHeight / 2,
					row * TileMap.tileHeight + TileMap.tileHeight / 2);
			return;
		}
		case 55: {
			GameController.fadeOut(16777215);
			return;
		}
		case 56: {
			final int row = context.intArg(0);
			final int col = context.intArg(1);
			// Command 56 compares the hero's tile with the given row and column.
			final int heroCol = (GameController.hero.getPosX() >> 8) / TileMap.tileHeight;
			final int heroRow = (GameController.hero.getPosY() >> 8) / TileMap.tileHeight;
			if (heroCol == col && heroRow == row) {
				context.setResult(1);
				return;
			}
			context.setResult(0);
			return;
		}
		case 57: {
			final Hero hero = GameController.hero;
			hero.changeState((byte) 20, hero.getDirection());
			return;
		}
		case 58: {
			GameController.fadeIn();
			context.waitFrames(1);
			return;
		}
		case 59:
			return;
		case 60:
			Hero.pendingAction = -1;
			GameScreen.menu.setState((byte) 13);
			return;
		case 61:
			GameScreen.subScreen.menuShowing = false;
			GameScreen.menu.setState((byte) 5);
			return;
		case 62:
			return;
		case 63:
			return;
		case 64:
			return;
		case 65:
			return;
		case 66:
			GameTables.addQuest(context.intArg(0));
			return;
		case 67:
			if (GameTables.canAcceptQuest(context.intArg(0))) {
				context.setResult(1);
				return;
			}
			context.setResult(0);
			return;
		case 68: {
			final int quest = context.intArg(0);
			GameTables.completeQuest(quest);
			GameController.completeQuest(quest);
			return;
		}
		case 71:
			GameController.showText(context.stringArg(0));
			context.waitFrames(2);
			return;
		case 72: {
			String textData = context.stringArg(0);
			System.out.println(textData);
			return;
		}
		case 73: {
			if (GameTables.isQuestActive(context.intArg(0))) {
				context.setResult(1);
				return;
			}
			context.setResult(0);
			return;
		}
		case 74: {
			GameScreen.instance.changeScene(21);
			return;
		}
		default:
			break;
		}
	}

	static {
		// Default stats, speeds and flags before any save or setup is applied. hpCurrent and
		// mpCurrent start at 0 and level at 0 with a 1-point threshold, so the first experience
		// gain levels up.
		Hero.state = 0;
		Hero.damageSprite = null;
		Hero.attackEffect = null;
		Hero.curseEffect = null;
		Hero.levelUpEffect = null;
		Hero.heartSprite = null;
		Hero.levelUpSprite = null;
		Hero.achieveEffect = null;
		Hero.showAchieveEffect = false;
		Hero.awaitUp = false;
		Hero.awaitRight = false;
		Hero.awaitDown = false;
		Hero.awaitLeft = false;
		Hero.flagC = false;
		Hero.flagD = false;
		Hero.flagE = false;
		Hero.flagF = false;
		Hero.flagG = false;
		Hero.flagH = false;
		Hero.flagI = false;
		Hero.flagJ = false;
		Hero.awaitHoly = false;
		Hero.awaitFly = false;
		Hero.awaitLand = false;
		Hero.flagN = false;
		Hero.flagO = false;
		Hero.flagP = false;
		Hero.flagQ = false;
		Hero.upArrow = null;
		Hero.rightArrow = null;
		Hero.downArrow = null;
		Hero.leftArrow = null;
		Hero.pointerSprite = null;
		Hero.markSprite = null;
		Hero.targetPending = false;
		Hero.pendingAction = -1;
		Hero.showLevelUp = false;
		Hero.prevDirection = 0;
		Hero.positionHistory = new int[15][2];
		Hero.pendingWalkList = new Vector();
		Hero.extraWalkList = new Vector();
		Hero.buffType = -1;
		Hero.buffPower = 0;
		Hero.buffTicks = 0;
		Hero.hpPopupPending = false;
		Hero.iconActive = false;
		Hero.baseWalkSpeed = 1280;
		Hero.moveDistance = 1280;
		Hero.walkSpeed = 1280;
		Hero.flyMoveDistance = 2560;
		Hero.level = 0;
		Hero.expCurrent = 0;
		Hero.expToNextLevel = 1;
		Hero.hpBase = 100;
		Hero.hpMax = 100;
		Hero.hpCurrent = 0;
		Hero.mpBase = 100;
		Hero.mpMax = 100;
		Hero.mpCurrent = 0;
		Hero.baseAttack = 100;
		Hero.finalAttack = 0;
		Hero.baseDefense = 20;
		Hero.defense = 0;
		Hero.baseCrit = 5;
		Hero.critRate = 5;
		Hero.lifesteal = 0;
		Hero.expBonus = 0;
		Hero.shieldChance = 0;
		Hero.rageChance = 90;
		Hero.hitElement = 5;
		Hero.savedHp = 0;
		Hero.savedMp = 0;
		Hero.inventoryList = new Vector();
		Hero.skillSlots = new Vector();
		Hero.hpPotionCount = 0;
		Hero.souls = 11110;
		Hero.activeSlot = 0;
		Hero.equipSlots = new byte[] { 1, 0, -1, 0, 0, 0, 0 };
		Hero.skillCooldowns = new int[9];
		Hero.skillCooldownMax = new int[9];
		Hero.combo = 0;
		Hero.inputEnabled = true;
	}
}
