/*
 * Sprite subclass that holds one enemy's movement, combat, boss-timer and effect state, and gives
 * it a hit box, a release step and a layered draw. The drawing method lays out, in order, the
 * screen flash, shadow, body, rage, summon and shield overlays, and the hit spark. Each timed
 * overlay counts its own ticks down once per draw and clears its flag when they run out. Releasing
 * the monster also releases the creature held in its shot field.
 */
package game.ai;

import app.anim.GameContext;
import app.anim.Sprite;
import app.gfx.Painter;
import game.core.GameController;
import game.core.GameScreen;

public final class Monster extends Sprite {

    public byte moveDir = 0;

    public byte wanderTicks = 0;

    public byte stance = 0;

    public int health = 0;

    public int maxHealth = 0;

    public byte state = 0;

    public byte typeId = 0;

    public byte poolId = 0;

    public short spawnCode = 0;

    public Creature shot = null;

    public boolean fired = false;

    public boolean visible = true;

    public int deathTicks = 0;

    public boolean chaseAlongX = true;

    public int trailIndex = 0;

    public short level = 0;

    public int walkSpeed = 256;

    public int speed = 256;

    /**
     * Set only once, from the initial speed of 256, so it starts at 512; later changes to speed do
     * not update it.
     */
    public int fleeSpeed = speed << 1;

    public short sightRange = 120;

    public short portraitFrame = 0;

    public boolean bornAggressive = false;

    public boolean aggressive = false;

    public byte fleeChance = 100;

    public boolean fleeAlongX = true;

    public boolean respawns = false;

    public boolean blinkOn = true;

    public String label = null;

    public int attackDelay = 0;

    public int attackRange = 100;

    public boolean moving = true;

    public byte hitAnim = 5;

    public byte hitStatus = 0;

    public byte attackKind = 0;

    public int baseAttack = 0;

    public int attack = 0;

    public int defenseRate = 100;

    public int spawnX = 0;

    public int spawnY = 0;

    public int maxHp = 0;

    public int hp = 0;

    public int savedHeroX = 0;

    public int savedHeroY = 0;

    public byte knockbackDir = 0;

    public byte hurtTicks = 0;

    public byte elementType = 0;

    public boolean knockedBack = false;

    public boolean stunned = false;

    public int stunTicks = 0;

    public boolean dropped = false;

    public int attackTicks = 0;

    public byte knockbackSpeed = 0;

    public int dashTicks = 0;

    // Boss state timer for UnitAi (Sprite's own tick is private to the animation)
    public int tick = 0;

    // ─── Effect sprites ───

    public Sprite hitSpark = null;

    public Sprite hitEffect = null;

    public Sprite deathEffect = null;

    public Sprite auraEffect = null;

    public int auraTicks = 0;

    public double dashX = 0;

    public double dashY = 0;

    public int idleCountdown = 0;

    public int orbitOffset = 0;

    public boolean usedSpecial = false;

    public int hpPhase = 0;

    public int castTarget = 0;

    public boolean charging = false;

    public int attackStep = 0;

    public boolean rageMode = false;

    public int rageTicks = 0;

    public boolean summoning = false;

    public int summonTicks = 0;

    public boolean shielded = false;

    public int shieldTicks = 0;

    public static Monster current = null;

    public Monster(GameContext context, int animIndex) {
        super(context, animIndex);
    }

    public Monster(GameContext context, short animIndex) {
        super(context, animIndex);
    }

    // ─── Accessors ───

    // Bounding box as {x, y, width, height}; states 7 and 15 (dying, dead) have an empty box
    public final int[] getHitBox() {
        // The box is in whole pixels, because the shift drops the 8 fractional bits of the
        // fixed-point position.
        int[] rect = new int[4];
        // Returns all zeros, so there is no area for anything to overlap.
        if (state == 7 || state == 15)
            return rect;
        // For posX 0x6400 (pixel 100), the box starts at x 91 and spans 18 pixels; vertically it
        // starts 7 pixels above the position and is 12 tall.
        rect[0] = (getPosX() >> 8) - 9;
        rect[1] = (getPosY() >> 8) - 7;
        rect[2] = 18;
        rect[3] = 12;
        return rect;
    }

    public final void release() {
        super.release();
        // Nulling the reference means a second release does not release the shot again.
        if (shot != null) {
            shot.release();
            shot = null;
        }
    }

    // ─── Main render ───

    public final void drawLayer(Painter tpm, int x, int y, boolean flipH, short[] colors) {
        // Runs before the enabled and on-screen checks, so the flash is drawn even when the
        // monster itself is skipped.
        GameController.drawFlash(tpm);
        if (!enabled)
            return;
        if (MonsterAi.isOutsideScreen(this))
            return;
        if (visible && blinkOn) {
            // Stance 2 draws no shadow.
            if (stance != 2)
                GameController.shadowSprite.drawLayer(tpm, x, y, flipH, colors);
            // the shield overlay replaces the monster sprite
            if (!shielded) {
                // The body is drawn one pixel above the passed y.
                super.drawLayer(tpm, x, y + -1, flipH, colors);
            }
        }
        if (rageMode) {
            // Created on first use and kept after rage ends, so the same sprite is reused next
            // time.
            if (hitEffect == null) {
                hitEffect = new Sprite(GameScreen.subScreen.sceneFile, (short)176);
                hitEffect.applyAnim(0);
            }
            hitEffect.draw(tpm, x, y + -64, null);
            hitEffect.advance(true);
            // The count drops once per draw call; a rageTicks of 0 or less still shows the overlay
            // for exactly one draw.
            rageTicks--;
            if (rageTicks <= 0) rageMode = false;
        }
        if (summoning) {
            if (deathEffect == null) {
                deathEffect = new Sprite(GameScreen.subScreen.sceneFile, (short)175);
                deathEffect.applyAnim(0);
            }
            deathEffect.draw(tpm, x, y, null);
            deathEffect.advance(true);
            summonTicks--;
            if (summonTicks <= 0) summoning = false;
        }
        if (shielded) {
            // One shield sprite, loaded on first need, is shared by every monster and is drawn
            // here but not advanced.
            if (GameController.shieldEffectSprite == null) {
                GameController.shieldEffectSprite = GameController.loadSceneSprite((short)193);
            }
            GameController.shieldEffectSprite.draw(tpm, x, y, null);
            shieldTicks--;
            if (shieldTicks <= 0) shielded = false;
        }
        // Hit-spark overlay, drawn until its last frame finishes
        if (hitSpark != null) {
            // Stops drawing once the spark sits on its last frame with one frame left; the
            // reference stays set.
            if (!hitSpark.isLastFrame() || hitSpark.getFramesLeft() != 1) {
                hitSpark.draw(tpm, x, y + -10, colors);
                hitSpark.advance(true);
            }
        }
    }

    // ─── Frame advance ───

    public final boolean advance(boolean flag) {
        return super.advance(flag);
    }
}
