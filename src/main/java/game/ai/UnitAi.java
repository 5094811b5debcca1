/*
 * Runs boss monsters one tick at a time. updateUnit reads the unit's state and calls setState to
 * move between states: 0 plays an opening animation, 1 idles and counts down to the next move, 2
 * and 3 run attacks, 5 recalls orbs, and 6 teleports. castTarget picks which variant of each state
 * runs. setState resets the unit's tick and sets its animation, attackStep and idleCountdown,
 * which the next updateUnit calls depend on. Attacks add Creature projectiles to GameController's
 * creatures or gameObjects lists, and orbs are also tracked in the shared activeShots vector.
 * Positions are pixel values shifted left by 8, so getPosX() >> 8 gives pixels and setPosition
 * takes values shifted back with << 8.
 */
package game.ai;

import java.util.Vector;

import app.anim.Sprite;
import app.anim.TileMap;
import util2.MathUtils;
import game.core.GameController;
import game.core.GameScreen;
import game.core.GameTables;

// Boss behaviour: a state machine driven by the unit's state.
public final class UnitAi {
    public static boolean paused = false;
    /**
     * Set to false when the castTarget 1 special (state 3) spawns its falling creatures.
     */
    public static boolean rainOver = true;
    /**
     * Set when a unit enters state 0 and cleared by setState with state 4.
     */
    public static boolean bossFight = false;
    public static boolean falling = false;
    public static boolean trialActive = false;
    /**
     * The unit that most recently entered state 0 through setState.
     */
    public static Monster focusUnit = null;
    /**
     * Orbs cast by castTarget 4 in state 2. Idle keeps casting while fewer than 12 are listed,
     * state 5 redirects every entry, and setState with state 4 releases and empties the vector.
     * Entries are read back as Creature or Sprite.
     */
    public static Vector activeShots = new Vector();

    /**
     * One row per hpPhase. The index that GameTables.rollIndex returns for a row is used directly
     * as the animation number of each creature spawned by the castTarget 0 special.
     */
    private static int[][] frameTable = new int[][] { { 80, 20 }, { 50, 50 }, { 50, 50 } };
    /**
     * One row per hpPhase for every castTarget except 4. A rolled index of 0 leads to state 2, and
     * any other index leads to state 3.
     */
    private static int[][] attackWeights = new int[][] { { 60, 4 }, { 50, 50 }, { 30, 70 } };
    /**
     * One row per hpPhase for castTarget 4. Index 0 leads to state 6, index 1 to state 3, and
     * index 2 to state 5.
     */
    private static int[][] boss4Weights = new int[][] { { 20, 100, 100 }, { 20, 50, 150 }, { 20, 50, 150 } };
    /**
     * Upper bound of the idle countdown for each hpPhase. setState with state 1 draws the
     * countdown from this value.
     */
    private static int[] cooldowns = new int[] { 120, 100, 60 };

    /**
     * Written by pickTeleportTarget and read by state 6 straight after the call, in shifted units.
     */
    private static int targetX = 0;
    private static int targetY = 0;

    /**
     * Call once per game tick for each boss. Most branches end with advance(true), which moves the
     * animation one tick. A branch that returns early skips it, so the animation holds still.
     * Checks of isLastFrame() together with getFramesLeft() == 1 fire only on the final tick of
     * the final frame. Checks of getFramesLeft() == 1 alone fire once per frame, so a frame shown
     * for several ticks does not trigger its event more than once.
     */
    public static void updateUnit(Monster unit) {
        switch (unit.state) {
            case 0:
                Monster u = unit;
                // advance still runs after setState, so the first tick of the idle animation is
                // used up in this same update.
                if (unit.isLastFrame()) {
                    setState(u, (byte) 1);
                }
                u.advance(true);
                break;
            case 1:
                u = unit;
                // A unit in rage mode or summoning stays frozen, with no countdown and no
                // animation. summoning is set by the last step of state 5 when the hero was
                // cursed.
                if (unit.rageMode || u.summoning) {
                    return;
                }
                // The 40% health check below raises aggressive only while usedSpecial is false.
                // That forces the special attack on the next tick. State 3 clears aggressive and
                // sets usedSpecial, so the trigger does not fire again while usedSpecial stays
                // true.
                if (u.aggressive) {
                    setState(u, (byte) 3);
                    return;
                }
                switch (u.castTarget) {
                    case 2:
                        // castTarget 2 only turns toward the hero here. It uses animation 6 when
                        // the hero is to the right and 5 when the hero is to the left. Equal X
                        // keeps the current animation. The switch then falls through to the shared
                        // countdown below. The odd or even parity of this animation later picks
                        // the attack animation and the side bullets spawn from.
                        if (GameController.hero.getPosX() > u.getPosX()) {
                            u.applyAnim(6);
                            break;
                        }
                        if (GameController.hero.getPosX() < u.getPosX()) {
                            u.applyAnim(5);
                            break;
                        }
                        break;
                    case 4:
                        // Each orb cast adds six entries to activeShots. Starting from none, the
                        // unit casts twice (0 to 6, then 6 to 12) before it starts rolling moves.
                        if (activeShots.size() < 12) {
                            setState(u, (byte) 2);
                            return;
                        }
                        // Clamping at 0 keeps the countdown from going negative. setState for
                        // states 3, 5 and 6 leaves idleCountdown alone, so it is only refilled on
                        // the next return to state 1. setState does not return, so the health
                        // checks and advance below still run in this update.
                        u.idleCountdown--;
                        if (u.idleCountdown <= 0) {
                            u.idleCountdown = 0;
                            int pick;
                            if ((pick = GameTables.rollIndex(boss4Weights[u.hpPhase])) == 0) {
                                setState(u, (byte) 6);
                            } else if (pick == 1) {
                                setState(u, (byte) 3);
                            } else {
                                setState(u, (byte) 5);
                            }
                        }
                        // Integer math multiplies first. With maxHp 250 the limit is 250 * 40 /
                        // 100 = 100, so phase 1 starts at hp 100 or less. Nothing here lowers
                        // hpPhase again.
                        if (u.hp <= u.maxHp * 40 / 100) {
                            u.hpPhase = 1;
                            if (!u.usedSpecial) {
                                u.aggressive = true;
                            }
                        }
                        // This check runs after the 40% one, so in hard mode phase 2 wins once
                        // both limits are met. With maxHp 250, that happens at hp 50 or less.
                        if (GameController.hardMode && u.hp <= u.maxHp * 20 / 100) {
                            u.hpPhase = 2;
                        }
                        u.advance(true);
                        break;
                }
                // Shared idle path for every castTarget except 4, including castTarget 2 after its
                // turn above. It uses attackWeights in place of boss4Weights.
                if (u.castTarget != 4) {
                    u.idleCountdown--;
                    if (u.idleCountdown <= 0) {
                        u.idleCountdown = 0;
                        int pick;
                        if ((pick = GameTables.rollIndex(attackWeights[u.hpPhase])) == 0) {
                            setState(u, (byte) 2);
                        } else {
                            setState(u, (byte) 3);
                        }
                    }
                    if (u.hp <= u.maxHp * 40 / 100) {
                        u.hpPhase = 1;
                        if (!u.usedSpecial) {
                            u.aggressive = true;
                        }
                    }
                    if (GameController.hardMode && u.hp <= u.maxHp * 20 / 100) {
                        u.hpPhase = 2;
                    }
                    u.advance(true);
                }
                break;
            case 2:
                u = unit;
                switch (unit.castTarget) {
                    case 0:
                        // The idle switch is checked before the hit test. On that final tick, the
                        // rest of this branch runs against the animation setState has just
                        // applied.
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            setState(u, (byte) 1);
                        }
                        // Once per frame, logic box 2 of the unit is tested against logic box 3 of
                        // the hero. A return value of -1 means the frame has no such box, so no
                        // hit is possible.
                        if (u.getFramesLeft() == 1) {
                            int[] box = new int[4];
                            int src;
                            if ((src = u.getLogicBoxes(box, 2)) != -1) {
                                Hero t = GameController.hero;
                                int[] tb = new int[4];
                                if (t.getLogicBoxes(tb, 3) != -1 && GameTables.rectsOverlap(box, tb)) {
                                    t.onMonsterAttack(u);
                                }
                            }
                        }
                        u.advance(true);
                        break;
                    case 1:
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            setState(u, (byte) 1);
                        }
                        // castTarget 1 fires a single aimed shot on the last tick of frame 13.
                        if (u.getFrameIndex() == 13 && u.getFramesLeft() == 1) {
                            Monster mon = u;
                            Creature bullet = Creature.create(9);

                            // The shot starts 52 px above the unit's position. It aims at the
                            // hero's position in pixels at that moment.
                            int x = mon.getPosX() >> 8;
                            int y = mon.getPosY() >> 8;
                            y -= 52;
                            int hx = GameController.hero.getPosX() >> 8;
                            int hy = GameController.hero.getPosY() >> 8;
                            // Each velocity part is speed multiplied by the offset and divided by
                            // the distance, so the vector's length comes out close to speed. For
                            // example, with dx 30 and dy 40 the distance is 50, so velocityX =
                            // 3840 * 30 / 50 = 2304 and velocityY = 3072.
                            bullet.speed = 3840;
                            // worldX and worldY keep the hero's pixel position at the moment of
                            // firing.
                            bullet.worldX = hx;
                            bullet.worldY = hy;
                            bullet.velocityY = (int) ((long) (bullet.speed * (hy - y)) / MathUtils
                                    .sqrt((long) ((y - hy) * (y - hy) + (x - hx) * (x - hx))));
                            bullet.velocityX = (int) ((long) (bullet.speed * (hx - x)) / MathUtils
                                    .sqrt((long) ((y - hy) * (y - hy) + (x - hx) * (x - hx))));
                            bullet.applyAnim(0);
                            bullet.setFrame(0);
                            bullet.power = 190;
                            bullet.setEnabled(true);
                            bullet.attachTo(mon);
                            // Position and origin are both set to the launch point in shifted
                            // units. attachTo runs first, so the placement here is the last one
                            // applied.
                            bullet.setPosition(x << 8, y << 8);
                            bullet.setOrigin(x << 8, y << 8);
                            GameController.creatures.addElement(bullet);
                        }
                        u.advance(true);
                        break;
                    case 2:
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            setState(u, (byte) 1);
                        }
                        // From frame 2 on, tick counts updates and a bullet spawns every third
                        // one. setState zeroed tick when the attack began.
                        if (u.getFrameIndex() >= 2) {

                            if (u.tick % 3 == 0) {
                                Monster mon = u;
                                Creature bullet = Creature.create(6);

                                bullet.applyAnim(0);
                                bullet.setFrame(0);
                                // Later bullets start further into their animation. The bullet
                                // spawned at tick 9 is advanced 9 / 3 = 3 times before it appears.
                                for (int k = 0; k < mon.tick / 3; k++) {
                                    bullet.advance(true);
                                }
                                bullet.setEnabled(true);
                                bullet.attachTo(mon);
                                bullet.power = 152;

                                int x = mon.getPosX() >> 8;
                                int y = mon.getPosY() >> 8;
                                y -= 73;

                                // An even animation index spawns the bullet 18 px to the right and
                                // an odd one 18 px to the left. That matches the facing parity
                                // kept by setState's 4 + animIndex % 2.
                                if (mon.getAnimIndex() % 2 == 0) {
                                    x += 18;
                                } else {
                                    x -= 18;
                                }

                                int hx = GameController.hero.getPosX() >> 8;
                                int hy = GameController.hero.getPosY() >> 8;

                                // speed is not set in this branch, so the aim uses whatever speed
                                // Creature.create gave this type.
                                bullet.velocityY = (int) ((long) (bullet.speed * (hy - y)) / MathUtils
                                        .sqrt((long) ((y - hy) * (y - hy) + (x - hx) * (x - hx))));
                                bullet.velocityX = (int) ((long) (bullet.speed * (hx - x)) / MathUtils
                                        .sqrt((long) ((y - hy) * (y - hy) + (x - hx) * (x - hx))));
                                // Here the origin is the unit's own position, not the offset
                                // launch point used for aiming.
                                bullet.setOrigin(mon.getPosX(), mon.getPosY());
                                GameController.creatures.addElement(bullet);
                            }
                            u.tick++;
                        }
                        u.advance(true);
                        break;
                    case 3:
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            setState(u, (byte) 1);
                        }
                        // The same three-tick stream as castTarget 2, starting at frame 11, fired
                        // from the unit's own position.
                        if (u.getFrameIndex() >= 11) {

                            if (u.tick % 3 == 0) {
                                Monster mon = u;
                                Creature bullet = Creature.create(7);

                                bullet.applyAnim(3);
                                bullet.setFrame(0);
                                for (int k = 0; k < mon.tick / 3; k++) {
                                    bullet.advance(true);
                                }
                                bullet.setEnabled(true);
                                bullet.attachTo(mon);
                                bullet.power = 158;

                                int x = mon.getPosX() >> 8;
                                int y = mon.getPosY() >> 8;
                                int hx = GameController.hero.getPosX() >> 8;
                                // Aims 20 px above the hero's position.
                                int hy = (GameController.hero.getPosY() >> 8) - 20;

                                bullet.velocityY = (int) ((long) (bullet.speed * (hy - y)) / MathUtils
                                        .sqrt((long) ((y - hy) * (y - hy) + (x - hx) * (x - hx))));
                                bullet.velocityX = (int) ((long) (bullet.speed * (hx - x)) / MathUtils
                                        .sqrt((long) ((y - hy) * (y - hy) + (x - hx) * (x - hx))));

                                GameController.creatures.addElement(bullet);
                            }
                            u.tick++;
                        }
                        u.advance(true);
                        break;
                    case 4:
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            setState(u, (byte) 1);
                        }
                        // On the last tick of frame 10, castTarget 4 spawns a ring of six slow
                        // orbs.
                        if (u.getFrameIndex() == 10 && u.getFramesLeft() == 1) {
                            // Each row holds the pixel offset from the unit, then the x and y
                            // velocity factors. Each factor is multiplied by the orb's speed of
                            // 128. For example, row {0, -68, 0, -10} starts 68 px above the unit
                            // with velocityY = -1280, which is -5 px in shifted units.
                            int[][] offsets = new int[][] { { 0, 3, 0, 10 }, { -32, -15, -8, 5 }, { -33, -50, -8, -5 },
                                    { 0, -68, 0, -10 }, { 33, -50, 8, -5 }, { 32, -15, 8, 5 } };

                            int x = u.getPosX() >> 8;
                            int y = u.getPosY() >> 8;
                            for (int k = 0; k < offsets.length; k++) {
                                Creature orb = Creature.create(11);

                                orb.applyAnim(1);
                                orb.setEnabled(true);
                                // + binds tighter than <<, so the pixel offset is added before the
                                // shift to shifted units.
                                orb.setPosition(x + offsets[k][0] << 8, y + offsets[k][1] << 8);
                                orb.speed = 128;
                                orb.power = 252;
                                orb.velocityX = offsets[k][2] * orb.speed;
                                orb.velocityY = offsets[k][3] * orb.speed;
                                // Each orb carries a sprite built from scene entry 42, held on its
                                // final frame.
                                orb.attached = new Sprite(GameScreen.subScreen.sceneFile, (short) 42);
                                orb.attached.applyAnim(0);
                                orb.attached.setFrame(orb.attached.getFrameCount() - 1);
                                GameController.gameObjects.addElement(orb);
                                // Listed in both collections. Idle counts activeShots to decide
                                // whether to cast again.
                                activeShots.addElement(orb);
                            }
                        }
                        u.advance(true);
                        break;
                }
                break;
            case 3:
                u = unit;
                switch (unit.castTarget) {
                    case 0:
                        if (u.getFrameIndex() == 13 && u.getFramesLeft() == 1) {
                            TileMap.startShake(16, 0, 8, 0);
                        }

                        // On frame 10, one creature is dropped on the hero and then a grid of more
                        // across the screen area. The animation of each one is chosen from the
                        // current hpPhase row of frameTable.
                        if (u.getFrameIndex() == 10 && u.getFramesLeft() == 1) {
                            Monster mon = u;
                            Creature bullet = Creature.create(5);

                            bullet.applyAnim(GameTables.rollIndex(frameTable[mon.hpPhase]));
                            bullet.setFrame(0);
                            bullet.setEnabled(true);
                            bullet.attachTo(mon);
                            bullet.setPosition(GameController.hero.getPosX(), GameController.hero.getPosY());
                            GameController.gameObjects.addElement(bullet);

                            // The grid count comes from the screen size. For height 320 and width
                            // 240, x = 4 and y = 3, and the outer loop runs x + 1 = 5 times,
                            // giving 15 extra creatures. Each cell is 200 px from a base of 20,
                            // plus a random offset. sy becomes the horizontal position and sx the
                            // vertical one.
                            int x = (GameScreen.screenHeight / 100) + 1;
                            int y = (GameScreen.screenWidth / 100) + 1;
                            for (int k = 0; k < x + 1; k++) {
                                for (int l = 0; l < y; l++) {
                                    int sx = 20 + k * 200 + MathUtils.randomInt(0, 200);
                                    int sy = 20 + l * 200 + MathUtils.randomInt(0, 200);

                                    Creature bullet2 = Creature.create(5);

                                    bullet2.applyAnim(GameTables.rollIndex(frameTable[mon.hpPhase]));
                                    bullet2.setFrame(0);
                                    bullet2.setEnabled(true);
                                    bullet2.attachTo(mon);
                                    bullet2.setPosition(sy << 8, sx << 8);
                                    GameController.gameObjects.addElement(bullet2);
                                }
                            }
                            // charging is set once the barrage is placed. The check below uses it
                            // to hold the animation.
                            u.charging = true;
                        }
                        // The big hit lands only if Hero.state is 21 on frame 13. Damage is the
                        // roll times (180 - defense) / 100. For example, a roll of 95 with defense
                        // 60 gives 95 * 120 / 100 = 114. Defense of 180 or more yields 0 or less,
                        // which is raised to 1.
                        if (u.getFrameIndex() == 13 && u.getFramesLeft() == 1 && Hero.state == 21) {
                            int roll;
                            int dmg = (roll = MathUtils.randomInt(90, 100 + 1))
                                    * (180 - Hero.defense) / 100;
                            if (dmg <= 0) {
                                dmg = 1;
                            }
                            Hero.hpCurrent -= dmg;
                            MonsterAi.addDamageRecord(GameController.hero, dmg, true);
                            GameController.hero.checkDeathNow();
                        }

                        // While charging is true and frame 11 is showing, the update returns
                        // before the hit test and advance. The animation stays on frame 11 for as
                        // long as charging remains set.
                        if (u.charging && u.getFrameIndex() == 11) {
                            return;
                        }

                        if (u.getFramesLeft() == 1) {
                            int[] box = new int[4];
                            int src;
                            if ((src = u.getLogicBoxes(box, 2)) != -1) {
                                Hero t = GameController.hero;
                                int[] tb = new int[4];
                                if (t.getLogicBoxes(tb, 3) != -1 && GameTables.rectsOverlap(box, tb)) {
                                    t.onMonsterAttack(u);
                                }
                            }
                        }

                        // Finishing the special marks it used and clears aggressive before
                        // returning to idle.
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            u.usedSpecial = true;
                            u.aggressive = false;
                            setState(u, (byte) 1);
                        }

                        u.advance(true);
                        break;
                    case 1:
                        // castTarget 1 fires all its effects at once, on the final tick of its
                        // animation.
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            setState(u, (byte) 1);
                            // Tile coordinates are turned into pixel centres using tileHeight on
                            // both axes. With tileHeight 16, {11, 16} becomes (184, 264) px.
                            int[][] tiles = new int[][] { { 11, 16 }, { 30, 16 }, { 4, 21 }, { 37, 21 } };

                            Sprite sprite;
                            for (int k = 0; k < tiles.length; k++) {
                                (sprite = Creature.create(18)).applyAnim(4);
                                sprite.setPosition(
                                        tiles[k][0] * TileMap.tileHeight + TileMap.tileHeight / 2
                                                << 8,
                                        tiles[k][1] * TileMap.tileHeight + TileMap.tileHeight / 2
                                                << 8);

                                sprite.setEnabled(true);
                                GameController.gameObjects.addElement(sprite);
                            }
                            rainOver = false;

                            Creature bullet;
                            // Two passes each run across the map width from x = 10 px in random
                            // steps of 25 to 45. Each step places a disabled creature at the top
                            // edge with a random delay of 5 to 45 and a downward speed of 20 to 40
                            // px, shifted.
                            for (int k = 0; k < 2; k++) {
                                for (int l = 10; l < TileMap.mapWidth * TileMap.tileHeight; l += MathUtils
                                        .randomInt(25, 45)) {
                                    bullet = Creature.create(10);

                                    bullet.applyAnim(MathUtils.randomInt(0, 2) + 2);
                                    bullet.setPosition(l << 8, 0);
                                    bullet.power = 231;
                                    bullet.delay = MathUtils.randomInt(5, 45);
                                    bullet.velocityY = MathUtils.randomInt(20, 40) << 8;
                                    bullet.setEnabled(false);
                                    GameController.creatures.addElement(bullet);
                                }
                            }

                            TileMap.startShake(0, 16, 0, 15);
                        }
                        u.advance(true);
                        break;
                    case 2:
                        // attackStep runs a four-step ambush: play out and hide, wait, reappear
                        // beside the hero, then strike.
                        switch (u.attackStep) {
                            case 0:
                                // The unit hides at the end of the opening animation. Step 1 does
                                // not call advance, so nothing animates while hidden.
                                if (u.isLastFrame() && u.getFramesLeft() == 1) {
                                    u.attackStep = 1;
                                    u.setEnabled(false);
                                }
                                u.advance(true);
                                break;
                            case 1:
                                // The unit waits 50 hidden ticks. Pinning tick at 50 means a
                                // failed placement is retried on every later tick.
                                u.tick++;

                                if (u.tick >= 50) {
                                    u.tick = 50;
                                    Monster mon = u;

                                    // The side is random, but forced to 1 when the hero is within
                                    // 30720 (120 px) of the left edge and to 0 near the right
                                    // edge. The right-edge check comes last, so it wins on a map
                                    // too narrow for both.
                                    u.moveDir = (byte) MathUtils.randomInt(0, 2);
                                    int heroX = GameController.hero.getPosX();
                                    // The unit appears 16640 (65 px) above the hero's position.
                                    int heroY = GameController.hero.getPosY() - 16640;

                                    if (heroX <= 30720) {
                                        mon.moveDir = 1;
                                    }
                                    if (heroX >= (TileMap.tileHeight * TileMap.mapWidth << 8) - 30720) {
                                        mon.moveDir = 0;
                                    }

                                    if (mon.moveDir == 0) {
                                        // 22272 is 87 px. moveDir 0 places the unit to the left of
                                        // the hero and 1 to the right. Animation 6 + moveDir then
                                        // picks the matching strike.
                                        heroX -= 22272;
                                    } else {
                                        heroX += 22272;
                                    }

                                    boolean ok = false;
                                    // Bounds are map pixels shifted by 8. An out-of-map spot
                                    // leaves the unit hidden in step 1, and it rerolls next tick.
                                    if (heroX >= 0 && heroX <= TileMap.tileHeight * TileMap.mapWidth << 8
                                            && heroY >= 0 && heroY <= TileMap.tileHeight * TileMap.mapHeight << 8) {
                                        mon.setPosition(heroX, heroY);
                                        ok = true;
                                    }

                                    if (ok) {
                                        u.attackStep = 2;
                                        u.applyAnim(0);
                                        u.setEnabled(true);
                                    }
                                }
                                break;
                            case 2:
                                if (u.isLastFrame() && u.getFramesLeft() == 1) {
                                    u.attackStep = 3;
                                    u.applyAnim(6 + u.moveDir);
                                }
                                u.advance(true);
                                break;
                            case 3:
                                // The last step is a plain melee strike with the same per-frame
                                // box test as state 2, then a return to idle.
                                if (u.isLastFrame() && u.getFramesLeft() == 1) {
                                    setState(u, (byte) 1);
                                }
                                if (u.getFramesLeft() == 1) {
                                    int[] box = new int[4];
                                    int src;
                                    if ((src = u.getLogicBoxes(box, 2)) != -1) {
                                        Hero t = GameController.hero;
                                        int[] tb = new int[4];
                                        if (t.getLogicBoxes(tb, 3) != -1 && GameTables.rectsOverlap(box, tb)) {
                                            t.onMonsterAttack(u);
                                        }
                                    }
                                }
                                u.advance(true);
                                break;
                        }
                        break;
                    case 3:
                        // The three strikes land at the hero's position saved earlier in the
                        // animation, not where the hero is now.
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            setState(u, (byte) 1);
                            Monster mon = u;
                            // Pixel offsets from the saved spot and start delays for each strike.
                            // Only the first, with delay 0, starts enabled.
                            int[][] offsets = new int[][] { { 0, 20 }, { 26, 20 }, { -26, 20 } };
                            int[] delays = new int[] { 0, 6, 12 };

                            Creature bullet;
                            for (int k = 0; k < offsets.length; k++) {
                                bullet = Creature.create(8);

                                bullet.applyAnim(0);
                                bullet.setFrame(0);
                                bullet.power = 289;
                                bullet.delay = delays[k];
                                bullet.setEnabled(bullet.delay == 0);
                                bullet.attachTo(mon);
                                bullet.setPosition(mon.savedHeroX + offsets[k][0] << 8, mon.savedHeroY + offsets[k][1] << 8);
                                GameController.gameObjects.addElement(bullet);
                            }
                        }

                        // On frame 4, the hero's position in pixels is saved for use when the
                        // animation ends.
                        if (u.getFrameIndex() == 4 && u.getFramesLeft() == 1) {
                            u.savedHeroX = GameController.hero.getPosX() >> 8;
                            u.savedHeroY = GameController.hero.getPosY() >> 8;
                        }

                        u.tick++;
                        u.advance(true);
                        break;
                    case 4:
                        // castTarget 4's special has the same layout as castTarget 0's barrage,
                        // with no damage roll. It uses animation 2 and a coarser grid. With height
                        // 320 and width 240, x = 3 and y = 2, so 4 * 2 = 8 extra creatures.
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            Sprite bullet = Creature.create(12);

                            bullet.applyAnim(2);
                            bullet.setEnabled(true);
                            bullet.setPosition(GameController.hero.getPosX(), GameController.hero.getPosY());
                            GameController.gameObjects.addElement(bullet);

                            int x = (GameScreen.screenHeight / 150) + 1;
                            int y = (GameScreen.screenWidth / 150) + 1;
                            for (int k = 0; k < x + 1; k++) {
                                for (int l = 0; l < y; l++) {
                                    int sx = 20 + k * 200 + MathUtils.randomInt(0, 200);
                                    int sy = 20 + l * 200 + MathUtils.randomInt(0, 200);

                                    Sprite bullet2 = Creature.create(12);

                                    bullet2.applyAnim(2);
                                    bullet2.setFrame(0);
                                    bullet2.setEnabled(true);
                                    bullet2.setPosition(sy << 8, sx << 8);
                                    GameController.gameObjects.addElement(bullet2);
                                }
                            }

                            setState(u, (byte) 1);
                        }
                        u.advance(true);
                        break;
                }

                // Runs for every castTarget after its inner branch. If setState(1) ran above, this
                // test sees the idle animation just applied.
                if (u.isLastFrame()) {
                    u.usedSpecial = true;
                    u.aggressive = false;
                }
                break;
            case 5:
                u = unit;
                // attackStep sequence for state 5: pull back all orbs, wait for them to clear,
                // hide, reappear next to the hero, then strike.
                switch (unit.attackStep) {
                    case 0:
                        if (u.getFrameIndex() == 11 && u.getFramesLeft() == 1) {
                            u.attackStep = 1;
                            Monster mon = u;

                            for (int k = 0; k < activeShots.size(); k++) {
                                Creature bullet = (Creature) activeShots.elementAt(k);

                                // Every listed orb is marked landed and aimed at a point 74 px
                                // above the unit. The point is 15 px right when
                                // MonsterAi.getFacing gives 0 or 1, and 17 px left otherwise.
                                bullet.landed = true;
                                int y = -17;

                                int orient;
                                if ((orient = MonsterAi.getFacing(mon)) == 0 || orient == 1) {
                                    y = 15;
                                }

                                int bx = bullet.getPosX() >> 8;
                                int by = bullet.getPosY() >> 8;
                                int tx = (mon.getPosX() >> 8) + y;
                                int ty = (mon.getPosY() >> 8) - 74;

                                bullet.worldX = tx;
                                bullet.worldY = ty;
                                // 2048 is 8 px in shifted units. The aim uses the same
                                // speed-times-offset-over-distance rule as the boss's shots.
                                bullet.speed = 2048;

                                bullet.velocityY = (int) ((long) (bullet.speed * (ty - by)) / MathUtils
                                        .sqrt((long) ((by - ty) * (by - ty) + (bx - tx) * (bx - tx))));
                                bullet.velocityX = (int) ((long) (bullet.speed * (tx - bx)) / MathUtils
                                        .sqrt((long) ((by - ty) * (by - ty) + (bx - tx) * (bx - tx))));
                            }
                        }
                        break;
                    case 1:
                        // Step 1 loops back to frame 11 at the end of the animation until
                        // activeShots is empty.
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            u.setFrame(11);
                        }
                        if (activeShots.size() == 0) {
                            u.attackStep = 2;
                        }
                        break;
                    case 2:
                        // tick is still 0 when step 2 begins, since steps 0 and 1 leave it alone.
                        // The unit shows frame 11 for two ticks, hides at tick 2, and comes back
                        // at tick 30.
                        u.setFrame(11);
                        if (u.tick == 2) {
                            u.setEnabled(false);
                        }
                        if (u.tick >= 30) {
                            u.setEnabled(true);
                            u.attackStep = 3;
                            Monster mon = u;
                            int[][] offsets = new int[][] { { 0, 33 }, { -42, 0 }, { 0, -33 }, { 42, 0 } };

                            int x = GameController.hero.getPosX() >> 8;
                            int y = GameController.hero.getPosY() >> 8;
                            // The direction is random, then overridden near the edges: 4 tiles
                            // from the left or right, 3 tiles from the top or bottom. Later checks
                            // win, so the vertical edges beat the horizontal ones. Offset index 0
                            // is below the hero, 1 left, 2 above and 3 right. With tileHeight 16
                            // and the hero at x = 40 px, 40 is at most 64, so moveDir is 3 and the
                            // unit appears 42 px to the right.
                            mon.moveDir = (byte) MathUtils.randomInt(0, 4);
                            if (x <= (TileMap.tileHeight * (4))) {
                                mon.moveDir = 3;
                            }
                            if (x >= TileMap.tileHeight * TileMap.mapWidth - (TileMap.tileHeight * (4))) {
                                mon.moveDir = 1;
                            }
                            if (y <= (TileMap.tileHeight * (3))) {
                                mon.moveDir = 0;
                            }
                            if (y >= TileMap.tileHeight * TileMap.mapHeight - (TileMap.tileHeight * (3))) {
                                mon.moveDir = 2;
                            }
                            mon.setPosition(x + offsets[mon.moveDir][0] << 8, y + offsets[mon.moveDir][1] << 8);
                            u.applyAnim(24 + u.moveDir);
                        }
                        u.tick++;
                        break;
                    case 3:
                        // At the end, a cursed hero has the curse removed and the unit starts
                        // summoning for 300 ticks, which idle's early return freezes on. Otherwise
                        // a strike creature is dropped on the hero.
                        if (u.isLastFrame() && u.getFramesLeft() == 1) {
                            Hero hero = GameController.hero;
                            setState(u, (byte) 1);
                            if (hero.cursed) {
                                hero.cursed = false;
                                u.summoning = true;
                                u.summonTicks = 300;
                            } else {
                                Creature bullet = Creature.create(14);

                                bullet.applyAnim(4);
                                bullet.setEnabled(true);
                                bullet.power = 293;
                                bullet.setPosition(GameController.hero.getPosX(), GameController.hero.getPosY());
                                GameController.gameObjects.addElement(bullet);
                            }
                        }
                        break;
                }
                // advance runs for every step, including while hidden, so step 1's frame 11 loop
                // keeps animating.
                u.advance(true);
                break;
            case 6:
                u = unit;
                // While still visible, the teleport animation plays out and the unit then disables
                // itself. Returning here skips the tick count.
                if (unit.isEnabled()) {
                    if (u.isLastFrame() && u.getFramesLeft() == 1) {
                        u.setEnabled(false);
                    }
                    u.advance(true);
                    return;
                }
                // tick counts only the hidden updates. The move happens on the 21st hidden update
                // after setState(6) zeroed it.
                if (u.tick >= 20) {
                    Monster mon = u;
                    pickTeleportTarget();
                    // 15360 is 60 px. A target more than 60 px to the right of the hero gives
                    // moveDir 3, and more than 60 px to the left gives 1. Otherwise below the hero
                    // gives 0 and anything else gives 2, the same meanings as the state 5 offsets.
                    if (targetX > GameController.hero.getPosX() + 15360) {
                        mon.moveDir = 3;
                    } else if (targetX < GameController.hero.getPosX() - 15360) {
                        mon.moveDir = 1;
                    } else if (targetY > GameController.hero.getPosY()) {
                        mon.moveDir = 0;
                    } else {
                        mon.moveDir = 2;
                    }
                    mon.setPosition(targetX, targetY);
                    // moveDir must be set before this call, because state 0 for castTarget 4 picks
                    // animation 8 + moveDir. The unit is re-enabled only after the new animation
                    // is applied.
                    setState(u, (byte) 0);
                    u.setEnabled(true);
                }
                u.tick++;
                break;
        }
    }

    /**
     * Draws random tile cells until one is neither tile 1 nor -1 and not occupied. Columns are
     * drawn between 1 and mapWidth - 1 and rows start at 22. The cell centre is stored in targetX
     * and targetY in shifted units. With tileHeight 16, cell (5, 30) gives (88 << 8, 488 << 8).
     */
    private static void pickTeleportTarget() {
        short tile;
        do {
            int tileX = MathUtils.randomInt(1, TileMap.mapWidth - 1);
            int tileY = MathUtils.randomInt(22, TileMap.mapHeight - 1);
            targetX = tileX * TileMap.tileHeight + TileMap.tileHeight / 2
                    << 8;
            targetY = tileY * TileMap.tileHeight + TileMap.tileHeight / 2
                    << 8;
        } while ((tile = TileMap.tileAt(targetX, targetY)) == 1 || tile == -1
                || GameTables.isCellOccupied(targetX, targetY));
    }

    /**
     * Zeroes tick, sets up the animation and counters for the new state, then stores it. The setup
     * code therefore still sees the previous u.state.
     */
    public static void setState(Monster u, byte state) {
        u.tick = 0;

        int[] rates;
        switch (state) {
            case 0:
                // Entering state 0 resets the hero to state 0 in its current direction and makes
                // this unit the focus of the boss fight.
                GameController.hero.changeState((byte) 0, GameController.hero.getDirection());
                bossFight = true;
                focusUnit = u;
                u.applyAnim(0);
                if (u.castTarget == 4) {
                    u.applyAnim(8 + u.moveDir);
                }
                break;
            case 1:
                // The idle countdown is drawn between rate * percentage / 100 and rate + 1. In
                // phase 0 that is 120 * 40 / 100 = 48 to 121. For castTarget 1 in phase 2 it is 60
                // * 30 / 100 = 18 to 61, so castTarget 1 waits longer in later phases.
                int rate = cooldowns[u.hpPhase];
                rates = new int[] { 40, 20, 1 };
                if (u.castTarget == 1) {
                    rates = new int[] { 50, 40, 30 };
                }
                u.idleCountdown = MathUtils.randomInt(rate * rates[u.hpPhase] / 100, rate + 1);

                setIdleFrame(u);
                break;
            case 2:
                switch (u.castTarget) {
                    case 0:
                    case 1:
                    case 3:
                        u.applyAnim(2);
                        break;
                    case 2:
                        // 4 or 5 keeps the odd or even facing chosen by the idle turn, which
                        // animations 6 and 5 set up.
                        u.applyAnim(4 + u.getAnimIndex() % 2);
                        break;
                    case 4:
                        u.applyAnim(12 + MonsterAi.getFacing(u));
                }

                break;
            case 3:
                u.attackStep = 0;
                switch (u.castTarget) {
                    case 0:
                    case 1:
                    case 3:
                        u.applyAnim(3);
                        break;
                    case 2:
                        u.applyAnim(1);
                        break;
                    case 4:
                        u.applyAnim(16 + MonsterAi.getFacing(u));
                }

                break;
            case 4:
                // State 4 is a full teardown. It ends the fight, releases and forgets every orb,
                // and removes every Creature from gameObjects.
                bossFight = false;

                for (int i = 0; i < activeShots.size(); i++) {
                    Sprite shot = (Sprite) activeShots.elementAt(i);
                    shot.release();
                }

                activeShots.removeAllElements();

                for (int i = 0; i < GameController.gameObjects.size(); i++) {
                    Object o = GameController.gameObjects.elementAt(i);
                    if (o instanceof Creature) {
                        Creature creature = (Creature) o;
                        creature.release();
                        // Stepping i back after removeElementAt re-checks the element that shifted
                        // into this slot. Objects that are not Creature stay in the list.
                        GameController.gameObjects.removeElementAt(i);
                        i--;
                    }
                }

                u.setEnabled(false);
                setIdleFrame(u);
                break;
            case 5:
                u.attackStep = 0;
                if (u.castTarget == 4) {
                    u.applyAnim(20 + MonsterAi.getFacing(u));
                }
                break;
            case 6:
                // The teleport animation is picked by facing. State 6 in updateUnit hides the unit
                // at its end.
                u.applyAnim(4 + MonsterAi.getFacing(u));
        }

        u.state = state;
    }

    /**
     * castTarget 2 idles on animation 2, castTarget 4 on its facing from MonsterAi.getFacing, and
     * every other castTarget on animation 1.
     */
    private static void setIdleFrame(Monster u) {
        if (u.castTarget == 2) {
            u.applyAnim(2);
        } else if (u.castTarget == 4) {
            u.applyAnim(MonsterAi.getFacing(u));
        } else {
            u.applyAnim(1);
        }

    }

    /**
     * Returns 0 for an even animation index and 1 for an odd one. This is the same parity that
     * state 2 of castTarget 2 uses for its animation and bullet side.
     */
    public static int parityOf(Monster u) {
        return u.getAnimIndex() % 2;
    }

    /**
     * Spawns three creatures of type 13 around the source, at pixel offsets left, centre and
     * right. Each gets a random start delay of 0 to 20 and keeps the source as its partner. They
     * are added to the creatures list.
     */
    public static void spawnSideBullets(Creature source) {
        int[][] offsets = new int[][] { { -24, -8 }, { 0, 0 }, { 30, -4 } };

        int x = source.getPosX() >> 8;
        int y = source.getPosY() >> 8;
        for (int k = 0; k < offsets.length; k++) {
            Creature bullet = Creature.create(13);

            bullet.applyAnim(3);
            bullet.setEnabled(true);
            bullet.setPosition(x + offsets[k][0] << 8, y + offsets[k][1] << 8);
            bullet.delay = MathUtils.randomInt(0, 20);
            bullet.partner = source;
            GameController.creatures.addElement(bullet);
        }

    }
}
