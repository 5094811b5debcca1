/*
 * Runs the per-tick behaviour of ordinary monsters as a state machine keyed on the numeric state
 * field, covering wandering, chasing, attacking, fleeing, hurt reactions, death blinking and
 * respawn. It also steps every projectile by its data pattern or type id, and turns hero hits on
 * monsters into damage, loot, experience and kill counts. updateAi stores the unit in the static
 * currentUnit before its switch, and the private movement and range helpers read that field rather
 * than taking the unit, so they act on whichever unit updateAi last set. Positions are fixed
 * point: shifting right by 8 gives pixels, and tile lookups divide those pixels by the tile size.
 */
package game.ai;

import app.anim.Sprite;
import app.anim.TileMap;
import app.data.DataRecord;
import util2.MathUtils;
import game.core.GameController;
import game.core.GameScreen;
import game.core.GameTables;
import game.core.GameText;
import game.core.MainMenu;
import game.core.ShopManager;

public final class MonsterAi implements GameText {

	/**
	 * Unit being updated, set by updateAi just before its state switch. isPlayerInRange,
	 * stepForward, tryMove, steer, canSteer, the chase helpers, isWalkableOffset,
	 * moveUnitDirection and isCloserVertically all read it, so they must only run inside an
	 * updateAi call.
	 */
	private static Monster currentUnit = null;

	/**
	 * Ticks counted in deathTicks by states 7 and 15 before replaceUnit is tried. It is static, so
	 * the same delay applies to every unit.
	 */
	private static int respawnDelay = 100;
	/**
	 * Set to the castTarget of a stance-2 unit when damageUnit takes its hp to zero; stays -1
	 * until the first such kill.
	 */
	public static int lastBossKilled = -1;

	/**
	 * The position is also stored as the spawn point, which replaceUnit reads so a respawned
	 * monster appears where this one was placed. Coordinates are passed through unchanged, in the
	 * same fixed-point units as setPosition.
	 */
	public static void placeUnit(Monster unit, int targetPosX, int targetPosY) {
		unit.setPosition(targetPosX, targetPosY);
		unit.spawnX = targetPosX;
		unit.spawnY = targetPosY;
	}

	/**
	 * Each effect sprite field is overwritten with whatever releaseSprite returns, and the shot is
	 * released and cleared, so later ticks find no shot to update.
	 */
	public static void releaseUnit(Monster unit) {
		unit.hitSpark = GameController.releaseSprite(unit.hitSpark);
		unit.hitEffect = GameController.releaseSprite(unit.hitEffect);
		unit.deathEffect = GameController.releaseSprite(unit.deathEffect);
		unit.auraEffect = GameController.releaseSprite(unit.auraEffect);
		if (unit.shot != null) {
			unit.shot.release();
			unit.shot = null;
		}
	}

	/**
	 * One tick for one unit. The gates run in order: nothing happens while the controller is not
	 * idle; stance-2 units go to UnitAi even when disabled; other disabled units are skipped; an
	 * off-screen unit in state 0 is frozen. Units in any other state keep running off-screen, so
	 * attacks, knockback and death timers still finish.
	 */
	public static void updateAi(Monster unit) {
		if (!GameController.isIdle()) {
			return;
		}

		if (unit.stance == 2) {
			UnitAi.updateUnit(unit);
			return;
		}
		if (!unit.isEnabled()) {
			return;
		}

		if (MonsterAi.isOutsideScreen(unit)) {

			if (unit.state == 0) {
				if (unit.stance != 2) {
					return;
				}
			}
		}
		currentUnit = unit;
		// Facing is read from the animation as it stands on entry, before any case below changes
		// the animation this tick.
		int facing = MonsterAi.getFacing(unit);

		switch (currentUnit.state) {
			// Wander and watch. Shielded or raging units neither move nor advance their animation.
			// When the wander timer runs out, a roll below 4 becomes the new direction with the
			// walking animation at 5 plus that direction; any higher roll keeps the direction and
			// shows the block at 1 plus it, which stops movement. The timer is then rerolled
			// between 40 and 60.
			case 0: {
				if (currentUnit.shielded || currentUnit.rageMode) {
					return;
				}

				if (currentUnit.aggressive && MonsterAi.isPlayerInRange()) {
					MonsterAi.setState(currentUnit, (byte) 1);
				} else {

					--currentUnit.wanderTicks;
					if (currentUnit.wanderTicks <= 0) {
						byte newDir;
						if ((newDir = (byte) MathUtils.randomInt(0, 5)) < 4) {

							currentUnit.moveDir = newDir;
							currentUnit.setAnim(currentUnit.moveDir + 5);
						} else {
							currentUnit.setAnim(currentUnit.moveDir + 1);

						}
						currentUnit.wanderTicks = (byte) MathUtils.randomInt(40, 60);

					}

					// Only the walking block (index 5 and up) moves. stepForward returns true only
					// after it has snapped against a wall, and steer then slides the unit sideways
					// around the blocking corner.
					if (currentUnit.getAnimIndex() >= 5 && stepForward()) {
						MonsterAi.steer(facing);
					}
				}
				currentUnit.advance(true);

				return;
			}
			// Chase and attack. Losing sight of the hero drops back to state 0. Attack kind 0
			// looks for a melee swing that would land, while kinds 1 to 4 only need the hero
			// within attackRange.
			case 1: {
				if (!MonsterAi.isPlayerInRange()) {
					MonsterAi.setState(currentUnit, (byte) 0);
				} else {

					boolean acted = false;
					if (Hero.canAct()) {
						switch (currentUnit.attackKind) {
							case 0: {
								// Melee test: tries the four directions starting from the current
								// facing and, for each, every frame of the attack animation at 13
								// plus direction. The first frame whose type-2 box overlaps the
								// hero's type-3 box turns the unit that way.
								final int[] heroArea = new int[4];
								if (GameController.hero.getLogicBoxes(heroArea, 3) != -1) {
									int front = MonsterAi.getFacing(currentUnit);
									for (int i = front; i < front + 4; ++i) {
										int dir;
										int candidate = dir = i % 4;
										for (int j = 0; j < currentUnit.getAnimFrameCount(dir + 13); ++j) {
											int[] attackArea = new int[4];
											if (currentUnit.getLogicBoxesAt(attackArea, 2, dir + 13, j) != -1 && GameTables.rectsOverlap(attackArea, heroArea)) {
												currentUnit.moveDir = (byte) candidate;
												currentUnit.setAnim(currentUnit.moveDir + 1);
												acted = true;
												break;
											}
										}
										if (acted) {
											break;
										}
									}
								}
								break;
							}
							case 1:
							case 2:
							case 3:
							case 4: {
								if (MonsterAi.isWithinRange(currentUnit, GameController.hero, currentUnit.attackRange)) {
									int candidate;
									// Faces the hero along the larger axis gap, with ties going
									// vertical. Example: unit at (100,50) and hero at (110,80)
									// give gaps 10 and 30, so the unit faces vertically, and since
									// 50 is less than 80 it faces 2 (down).
									if (MonsterAi.isCloserVertically()) {
										candidate = currentUnit.getPosY() >= GameController.hero.getPosY() ? 0 : 2;
									} else {
										candidate = currentUnit.getPosX() >= GameController.hero.getPosX() ? 3 : 1;
									}

									currentUnit.moveDir = (byte) candidate;
									currentUnit.setAnim(currentUnit.moveDir + 1);
									acted = true;
								}
								break;
							}
						}
					}
					// An attack starts only once attackTicks has reached attackDelay while moving
					// is set. setState(3) clears moving, so attackTicks stops counting during the
					// attack until resetAttackTimer or setState(0) restores it.
					if (acted) {

						currentUnit.setAnim(currentUnit.moveDir + 1);
						if (currentUnit.attackTicks >= currentUnit.attackDelay && currentUnit.moving) {
							MonsterAi.setState(currentUnit, (byte) 3);
						}
					} else {
						// Closes the gap on the chosen axis while it is more than 8 pixels. If
						// that way cannot be steered or walked, or the axis is already lined up,
						// the other chase helper runs instead; it flips chaseAlongX, so the next
						// tick starts on the other axis. When neither helper can move, moveDir
						// keeps its old value.
						if (currentUnit.chaseAlongX) {
							int unitX = currentUnit.getPosX() >> 8;
							int heroX = GameController.hero.getPosX() >> 8;
							if (MathUtils.abs(unitX - heroX) > 8) {
								if (unitX < heroX) {
									if (MonsterAi.canSteer(1) && Hero.isWalkable(1, currentUnit.getPosX(), currentUnit.getPosY())) {
										currentUnit.moveDir = 1;
									} else {
										MonsterAi.chaseVertical();
									}
								} else if (MonsterAi.canSteer(3) && Hero.isWalkable(3, currentUnit.getPosX(), currentUnit.getPosY())) {
									currentUnit.moveDir = 3;
								} else {
									MonsterAi.chaseVertical();
								}
							} else {
								MonsterAi.chaseVertical();
							}
						} else {
							int unitY = currentUnit.getPosY() >> 8;
							int heroY = GameController.hero.getPosY() >> 8;
							if (MathUtils.abs(unitY - heroY) > 8) {
								if (unitY < heroY) {
									if (MonsterAi.canSteer(2) && Hero.isWalkable(2, currentUnit.getPosX(), currentUnit.getPosY())) {
										currentUnit.moveDir = 2;
									} else {
										MonsterAi.chaseHorizontal();
									}
								} else if (MonsterAi.canSteer(0) && Hero.isWalkable(0, currentUnit.getPosX(), currentUnit.getPosY())) {
									currentUnit.moveDir = 0;
								} else {
									MonsterAi.chaseHorizontal();
								}
							} else {
								MonsterAi.chaseHorizontal();
							}
						}

						// The walking animation is set for the chosen direction and one step is
						// taken. After a snap, steer uses the direction read back from that
						// animation, which is moveDir.
						currentUnit.setAnim(currentUnit.moveDir + 5);
						if (MonsterAi.stepForward()) {
							MonsterAi.steer((currentUnit.getAnimIndex() - 1) % 4);
						}
					}
					if (currentUnit.moving) {
						++currentUnit.attackTicks;
					}
				}
				currentUnit.advance(true);

				return;
			}
			// Attack animation. On each tick where getFramesLeft returns 1, the unit's type-2 box
			// is tested against the hero's type-3 box, so the hero can be hit once for every frame
			// that has an attack box.
			case 3: {

				if (currentUnit.getFramesLeft() == 1) {
					final int[] mine = new int[4];
					int j;
					if ((j = currentUnit.getLogicBoxes(mine, 2)) != -1) {
						final Hero hero = GameController.hero;
						final int[] theirs = new int[4];
						if (hero.getLogicBoxes(theirs, 3) != -1 && GameTables.rectsOverlap(mine, theirs)) {
							hero.onMonsterAttack(currentUnit);
						}
					}
				}
				// fired is cleared by setState(3), so the projectile below spawns once per attack,
				// on the last frame. Field 6 of the monster's table-4 row is a 1-based index into
				// table 25, with 0 meaning no shot. From that table-25 row, fields 1 to 5 give the
				// creature id, animation, pattern, hit animation and hit status.
				if (currentUnit.isLastFrame() && !currentUnit.fired) {
					currentUnit.fired = true;
					if (currentUnit.attackKind == 2) {
						final DataRecord current;
						int recordIndex;
						if ((recordIndex = (current = GameScreen.subScreen.sceneData.getRecord(4, unit.typeId)).getInt(6)) != 0) {
							DataRecord dataRecord = GameScreen.subScreen.sceneData.getRecord(25, recordIndex - 1);
							unit.shot = new Creature(GameScreen.subScreen.sceneFile, (short) dataRecord.getInt(1));
							unit.shot.setEnabled(true);
							unit.shot.applyAnim(dataRecord.getInt(2));
							unit.shot.owner = unit;
							unit.shot.power = unit.attack;
							int id = dataRecord.getInt(3);
							final Creature shot;
							(shot = unit.shot).dataShot = true;
							shot.shotPattern = (byte) id;
							switch (id) {
								case 0: {
									// Pattern 0 spawns 20 pixels ahead of the owner's facing and
									// aims at a point 20 pixels above the hero. Each velocity part
									// is speed times the gap over the straight-line distance,
									// giving a vector of length speed. Example: spawn at (100,100)
									// with target (100,160) gives distance 60, so velocityY equals
									// speed and velocityX is 0.
									shot.shooterDir = (byte) MonsterAi.getFacing(shot.owner);
									int posX = shot.owner.getPosX() >> 8;
									int posY = shot.owner.getPosY() >> 8;
									final int targetPosX = GameController.hero.getPosX() >> 8;
									final int targetPosY = (GameController.hero.getPosY() >> 8) - 20;
									final int[][] dirOffsets = { { 0, -20 }, { 20, 0 }, { 0, 20 }, { -20, 0 } };
									final int dir = MonsterAi.getFacing(shot.owner);
									int tx = posX + dirOffsets[dir][0];
									int ty = posY + dirOffsets[dir][1];
									shot.setPosition(tx << 8, ty << 8);
									shot.velocityY = (int) (shot.speed * (targetPosY - ty)
											/ MathUtils.sqrt((long) ((ty - targetPosY) * (ty - targetPosY) + (tx - targetPosX) * (tx - targetPosX))));
									shot.velocityX = (int) (shot.speed * (targetPosX - tx)
											/ MathUtils.sqrt((long) ((ty - targetPosY) * (ty - targetPosY) + (tx - targetPosX) * (tx - targetPosX))));
									break;
								}
								// Pattern 2 appears directly on the hero with exploding set, and
								// worldX/worldY keep that spot.
								case 2: {
									shot.effectTicks = 0;
									shot.exploding = true;
									shot.setPosition(GameController.hero.getPosX(), GameController.hero.getPosY());
									shot.worldX = GameController.hero.getPosX();
									shot.worldY = GameController.hero.getPosY();
									break;
								}
							}
							unit.shot.hitAnim = (byte) dataRecord.getInt(4);
							unit.shot.hitStatus = (byte) dataRecord.getInt(5);
							unit.shot.setEnabled(true);
							GameController.gameObjects.addElement(unit.shot);
						}
					}
				}
				// At the end of the attack animation: kind 0 resets its timer, kind 1 moves on to
				// state 8, and kind 4 saves the hero's position and jumps there through state 12.
				// Any other kind falls through to state 0.
				if (currentUnit.isLastFrame()) {
					if (currentUnit.getFramesLeft() == 1) {
						switch (currentUnit.attackKind) {
							case 0: {
								MonsterAi.resetAttackTimer(currentUnit);
								break;
							}
							case 1: {
								MonsterAi.setState(currentUnit, (byte) 8);
								return;
							}
							case 4: {
								currentUnit.savedHeroX = GameController.hero.getPosX();
								currentUnit.savedHeroY = GameController.hero.getPosY();
								MonsterAi.setState(currentUnit, (byte) 12);
								return;
							}
						}
						MonsterAi.setState(currentUnit, (byte) 0);
					}
				}
				currentUnit.advance(true);

				return;
			}
			// Flee. The unit moves ahead and slides around corners as in state 1, picks a new
			// direction when needed, and returns to state 0 at walking speed once the hero is out
			// of sight.
			case 4: {
				if (MonsterAi.stepForward()) {
					MonsterAi.steer(MonsterAi.getFacing(currentUnit));
				}
				// Turn when the way ahead is blocked or would run into the hero
				boolean turn = true;
				if (MonsterAi.canSteer(MonsterAi.getFacing(currentUnit))
						&& Hero.isWalkable(MonsterAi.getFacing(currentUnit), currentUnit.getPosX(), currentUnit.getPosY())) {
					final int dir = MonsterAi.getFacing(currentUnit);
					int stepX = 0;
					int stepY = 0;
					switch (dir) {
						case 0: {
							stepY = -2;
							break;
						}
						case 1: {
							stepX = 2;
							break;
						}
						case 2: {
							stepY = 2;
							break;
						}
						case 3: {
							stepX = -2;
							break;
						}
					}
					turn = MonsterAi.wouldCollideWithPlayer(currentUnit, stepX, stepY);
				}
				if (turn) {
					int newId;
					// A new direction is rolled that differs from the current facing: if the roll
					// matches, the next direction is taken, wrapping past 3 to 0. Example: roll 3
					// while facing 3 becomes 4 and then 0.
					if ((newId = MathUtils.randomInt(0, 4)) == MonsterAi.getFacing(currentUnit)) {
						if (++newId >= 4) {
							newId = 0;
						}
					}
					currentUnit.moveDir = (byte) newId;
					currentUnit.setAnim(currentUnit.moveDir + 5);
				}
				if (!MonsterAi.isPlayerInRange()) {
					MonsterAi.setState(currentUnit, (byte) 0);
					currentUnit.speed = currentUnit.walkSpeed;
				}
				currentUnit.advance(true);

				return;
			}
			// setState(5) zeroes stunTicks, so the first tick stays in state 5 and the second
			// moves on to state 6. This leaves exactly one tick between the hit and the recovery
			// logic.
			case 5: {
				if (currentUnit.stunTicks > 0) {
					MonsterAi.setState(currentUnit, (byte) 6);
				}
				currentUnit.stunTicks++;
				currentUnit.advance(true);

				return;
			}
			// Hurt recovery. A knocked-back unit is pushed along knockbackDir by knockbackSpeed
			// pixels per tick, and the speed drops by 5 each tick. A stunned unit waits for
			// hurtTicks to run out. Either way it then either flees, with fleeChance percent
			// unless raging, or returns to state 0 as aggressive.
			case 6: {
				if (currentUnit.knockedBack) {
					if (currentUnit.knockbackSpeed <= 0) {
						currentUnit.knockedBack = false;
						currentUnit.stunned = false;
						if (currentUnit.fleeChance > 0 && MathUtils.randomInt(0, 100) < currentUnit.fleeChance && !currentUnit.rageMode) {
							MonsterAi.setState(currentUnit, (byte) 4);
							return;
						}
						MonsterAi.setState(currentUnit, (byte) 0);
						currentUnit.aggressive = true;
					}
					// With a starting speed of 15, the pushes are 15, 10 and 5 pixels, and
					// recovery happens on the fourth tick, when the speed reads 0.
					MonsterAi.moveUnitDirection(currentUnit.knockbackDir, currentUnit.knockbackSpeed);
					currentUnit.knockbackSpeed -= 5;
				} else if (currentUnit.stunned) {
					if (currentUnit.hurtTicks <= 0) {
						currentUnit.knockedBack = false;
						currentUnit.stunned = false;
						if (currentUnit.fleeChance > 0 && MathUtils.randomInt(0, 100) < currentUnit.fleeChance && !currentUnit.rageMode) {
							MonsterAi.setState(currentUnit, (byte) 4);
							return;
						}
						MonsterAi.setState(currentUnit, (byte) 0);
						currentUnit.aggressive = true;
					}
					--currentUnit.hurtTicks;
				}
				currentUnit.advance(true);

				return;
			}
			// Death blink: blinkOn is false on every third tick. After 15 ticks the unit turns
			// invisible and moves to state 15.
			case 7: {
				if (currentUnit.deathTicks % 3 == 0) {
					currentUnit.blinkOn = false;
				} else {
					currentUnit.blinkOn = true;
				}
				if (currentUnit.deathTicks >= 15) {
					currentUnit.visible = false;
					currentUnit.deathTicks = 0;
					MonsterAi.setState(currentUnit, (byte) 15);
				} else {
					if (currentUnit.visible) {
						if (currentUnit.deathTicks >= 50) {
							currentUnit.visible = false;
							currentUnit.deathTicks = 0;
							MonsterAi.setState(currentUnit, (byte) 15);
						}
					} else if (currentUnit.deathTicks >= respawnDelay) {
						MonsterAi.replaceUnit(currentUnit);
						currentUnit.deathTicks = 0;
						return;
					}
					currentUnit.deathTicks++;
				}
				return;
			}
			// Only respawning units count here. Each time the delay passes, replaceUnit is tried
			// and the counter restarts, so a spawn table returning -1 just leads to another try
			// after another respawnDelay ticks.
			case 15: {
				if (currentUnit.respawns) {
					if (currentUnit.deathTicks >= respawnDelay) {
						MonsterAi.replaceUnit(currentUnit);
						currentUnit.deathTicks = 0;
						return;
					}
					currentUnit.deathTicks++;
				}
				return;
			}
			// Ground-marker attack, entered from attack kind 1. At the end of the animation, one
			// marker creature is placed on the hero and its frame value is kept in trailIndex. The
			// unit then holds its last attack frame facing the hero for 100 ticks, then moves to
			// state 10, or gives up and returns to state 0 when the hero leaves sight.
			case 8: {
				if (currentUnit.isLastFrame()) {
					if (!currentUnit.dropped) {
						final Creature warning;
						(warning = Creature.create(1)).applyAnim(0);
						warning.setFrame(0);
						warning.setEnabled(true);
						warning.attachTo(currentUnit);
						currentUnit.trailIndex = warning.frame;
						warning.setPosition(GameController.hero.getPosX(), GameController.hero.getPosY());
						GameController.gameObjects.addElement(warning);
					}
					currentUnit.dropped = true;
				}
				if (!currentUnit.dropped) {
					currentUnit.advance(true);

				}
				if (currentUnit.dropped) {
					// attackDelay serves as this state's wait counter; setState(8) zeroes it
					// beforehand.
					++currentUnit.attackDelay;
					if (!MonsterAi.isPlayerInRange()) {
						currentUnit.dropped = false;
						currentUnit.attackDelay = 0;
						MonsterAi.resetAttackTimer(currentUnit);
						MonsterAi.setState(currentUnit, (byte) 0);
					} else {

						int candidate;
						if (MonsterAi.isCloserVertically()) {
							candidate = currentUnit.getPosY() >= GameController.hero.getPosY() ? 0 : 2;
						} else {
							candidate = currentUnit.getPosX() >= GameController.hero.getPosX() ? 3 : 1;
						}

						currentUnit.moveDir = (byte) candidate;
						currentUnit.setAnim(currentUnit.moveDir + 13);
						currentUnit.setFrame(currentUnit.getFrameCount() - 1);
						if (currentUnit.attackDelay >= 100) {
							MonsterAi.setState(currentUnit, (byte) 10);
						}
					}
				}
				return;
			}
			// On the last tick of the animation at 17 plus facing, the unit returns to state 0 and
			// spawns effect creature 17. The effect carries the unit's attack as power and is
			// placed at the hero position recorded under trailIndex.
			case 10: {
				if (currentUnit.isLastFrame() && currentUnit.getFramesLeft() == 1) {
					currentUnit.attackTicks = 0;
					currentUnit.moving = true;
					MonsterAi.setState(currentUnit, (byte) 0);
					final Creature endEffect;
					(endEffect = Creature.create(17)).applyAnim(1);
					endEffect.setEnabled(true);
					endEffect.attachTo(currentUnit);
					endEffect.hitStatus = 1;
					endEffect.power = currentUnit.attack;
					endEffect.setPosition(Hero.positionHistory[currentUnit.trailIndex][0], Hero.positionHistory[currentUnit.trailIndex][1]);
					GameController.gameObjects.addElement(endEffect);
				}
				currentUnit.advance(true);

				return;
			}
			// Waits for the animation to end, then moves the unit to the saved hero position and
			// enters state 12.
			case 11: {
				if (currentUnit.isLastFrame() && currentUnit.getFramesLeft() == 1) {
					currentUnit.setPosition(currentUnit.savedHeroX, currentUnit.savedHeroY);
					MonsterAi.setState(currentUnit, (byte) 12);
				}
				return;
			}
			// Performs the same per-frame hit test as state 3 at the position state 12 jumped to,
			// then moves on to fleeing (state 4) when the animation ends.
			case 12: {
				if (currentUnit.getFramesLeft() == 1) {
					final int[] mine = new int[4];
					int j;
					if ((j = currentUnit.getLogicBoxes(mine, 2)) != -1) {
						final Hero hero = GameController.hero;
						final int[] theirs = new int[4];
						if (hero.getLogicBoxes(theirs, 3) != -1 && GameTables.rectsOverlap(mine, theirs)) {
							hero.onMonsterAttack(currentUnit);
						}
					}
				}
				if (currentUnit.isLastFrame() && currentUnit.getFramesLeft() == 1) {
					MonsterAi.setState(currentUnit, (byte) 4);
				}
				currentUnit.advance(true);

				return;
			}
			// Dash, with dashX/dashY being a unit vector toward the hero set by setState(13).
			// During ticks 0 to 10 the unit backs away at 4 times the vector per tick, during
			// ticks 11 to 19 it waits, and from tick 20 it lunges forward at 2 times the vector
			// times (30 minus ticks). Example: straight right (dashX 1) backs off 44 pixels, then
			// lunges 20, 18, down to 0, for 110 pixels.
			case 13: {
				if (currentUnit.dashTicks <= 10) {
					MonsterAi.moveUnitDirection(3, (int) (currentUnit.dashX * 4.0));
					MonsterAi.moveUnitDirection(0, (int) (currentUnit.dashY * 4.0));
				} else if (currentUnit.dashTicks >= 20) {
					if (currentUnit.getFramesLeft() == 1) {
						final int[] mine = new int[4];
						int j;
						if ((j = currentUnit.getLogicBoxes(mine, 2)) != -1) {
							final Hero hero = GameController.hero;
							final int[] theirs = new int[4];
							if (hero.getLogicBoxes(theirs, 3) != -1 && GameTables.rectsOverlap(mine, theirs)) {
								hero.onMonsterAttack(currentUnit);
							}
						}
					}
					MonsterAi.moveUnitDirection(1, (int) (currentUnit.dashX * 2.0 * (30 - currentUnit.dashTicks)));
					MonsterAi.moveUnitDirection(2, (int) (currentUnit.dashY * 2.0 * (30 - currentUnit.dashTicks)));
					if (currentUnit.dashTicks >= 30) {
						MonsterAi.setState(currentUnit, (byte) 0);
					}
				}
				++currentUnit.dashTicks;
				currentUnit.advance(true);

				return;
			}
		}
	}

	/**
	 * Animations come in blocks of four, one per direction, starting at index 1, so facing is
	 * (index minus 1) mod 4. For example, 5 gives 0 and 16 gives 3, and index 0 counts as facing
	 * 0. Stance-2 units with castTarget 4 use index mod 4 directly.
	 */
	public static int getFacing(Monster unit) {
		if (unit.stance == 2 && unit.castTarget == 4) {
			return unit.getAnimIndex() % 4;
		}
		if (unit.getAnimIndex() == 0) {
			return 0;
		}
		return (unit.getAnimIndex() - 1) % 4;
	}

	/**
	 * Sets the state, then performs that state's entry actions. States with no case here (2, 9,
	 * 14, 15) change only the field.
	 */
	public static void setState(Monster unit, byte state) {
		unit.state = state;

		switch (unit.state) {
			// Entry to state 0 restores walking speed, restarts the attack timer with moving set,
			// and shows the block at 1 plus facing.
			case 0: {
				unit.attackTicks = 0;
				unit.moving = true;
				unit.speed = unit.walkSpeed;
				unit.applyAnim(MonsterAi.getFacing(unit) + 1);

				return;
			}
			// Picks the first chase axis from the parity of a random roll.
			case 1: {
				int n;
				if ((n = MathUtils.randomInt(0, 10)) % 2 == 0) {
					unit.chaseAlongX = true;
					return;
				}
				unit.chaseAlongX = false;
				return;
			}
			// Clears fired and moving and starts the attack animation at 13 plus facing. Attack
			// kind 3 is chained straight into the dash state, which replaces that animation.
			case 3: {
				unit.fired = false;
				unit.moving = false;
				unit.applyAnim(MonsterAi.getFacing(unit) + 13);
				if (unit.attackKind == 3) {
					MonsterAi.setState(unit, (byte) 13);
				}
				return;
			}
			// Builds a unit vector toward the hero in pixels and faces the larger axis gap, with
			// ties going horizontal. Example: unit at (0,0) and hero at (30,40) give distance 50,
			// so dashX is 0.6 and dashY is 0.8; since 30 is less than 40, facing is 2 (down).
			case 13: {
				final int x = unit.getPosX() >> 8;
				final int y = unit.getPosY() >> 8;
				final int targetX = GameController.hero.getPosX() >> 8;
				final int targetY = GameController.hero.getPosY() >> 8;
				final int dirY = targetY - y;
				final float dashY = (float) dirY / MathUtils.sqrt((long) (dirY * dirY + (x - targetX) * (x - targetX)));
				unit.dashY = dashY;
				final int dirX = targetX - x;
				final float dashX = (float) dirX / MathUtils.sqrt((long) (dirY * dirY + (x - targetX) * (x - targetX)));
				unit.dashX = dashX;
				int facing = 0;
				if (x > targetX) {
					facing = 3;
				}
				if (x < targetX) {
					facing = 1;
				}
				if (MathUtils.abs(x - targetX) < MathUtils.abs(y - targetY)) {
					if (y > targetY) {
						facing = 0;
					}
					if (y < targetY) {
						facing = 2;
					}
				}
				unit.dashTicks = 0;
				unit.applyAnim(facing + 13);
				return;
			}
			// Uses fleeSpeed and runs away from the hero along a randomly chosen axis. Example:
			// fleeing along x while right of the hero picks 1 (right), otherwise 3.
			case 4: {
				unit.speed = unit.fleeSpeed;
				int n;
				if ((n = MathUtils.randomInt(0, 10)) % 2 == 0) {
					unit.fleeAlongX = true;
				} else {
					unit.fleeAlongX = false;
				}

				if (unit.fleeAlongX) {
					if (unit.getPosX() > GameController.hero.getPosX()) {
						unit.moveDir = 1;
					} else {
						unit.moveDir = 3;
					}
				} else if (unit.getPosY() > GameController.hero.getPosY()) {
					unit.moveDir = 2;
				} else {
					unit.moveDir = 0;
				}

				unit.applyAnim(unit.moveDir + 5);
				return;
			}
			case 5: {
				unit.stunTicks = 0;
				unit.moving = true;
				return;
			}
			case 6: {
				unit.moving = true;
				unit.applyAnim(9 + MonsterAi.getFacing(unit));
				return;
			}
			// Clears shield and rage so the dying unit takes no further part in those checks, and
			// zeroes deathTicks for the blink count.
			case 7: {
				unit.shielded = false;
				unit.rageMode = false;
				unit.deathTicks = 0;
				return;
			}
			// Entry to states 8 and 11 is identical: it clears the marker flag, zeroes the
			// attackDelay wait counter and starts the attack block at 13 plus facing.
			case 8: {
				unit.dropped = false;
				unit.attackDelay = 0;
				unit.applyAnim(MonsterAi.getFacing(unit) + 13);
				return;
			}
			case 11: {
				unit.dropped = false;
				unit.attackDelay = 0;
				unit.applyAnim(MonsterAi.getFacing(unit) + 13);
				return;
			}
			// State 10 plays the second attack block, at 17 plus facing.
			case 10: {
				unit.dropped = false;
				unit.attackDelay = 0;
				unit.applyAnim(MonsterAi.getFacing(unit) + 13 + 4);

				return;
			}
			// Jumps the unit to the hero position saved in state 3 and plays the block at 17 plus
			// facing from its first frame.
			case 12: {
				unit.setPosition(unit.savedHeroX, unit.savedHeroY);
				unit.setFrame(0);
				unit.applyAnim(MonsterAi.getFacing(unit) + 17);
				return;
			}
		}
	}

	/**
	 * Returns false when the hero is in state 12 or 8 or cannot act, and true when the hero is
	 * within sightRange. Only the out-of-sight path also restores bornAggressive and sets
	 * attackTicks to attackDelay, so the next time the unit faces the hero it can attack at once.
	 */
	private static boolean isPlayerInRange() {
		if (Hero.state == 12 || Hero.state == 8) {
			return false;
		}
		if (!Hero.canAct()) {
			return false;
		}

		if (MonsterAi.isWithinRange(currentUnit, GameController.hero, currentUnit.sightRange)) {
			return true;
		}
		currentUnit.aggressive = currentUnit.bornAggressive;
		currentUnit.attackTicks = currentUnit.attackDelay;
		return false;
	}

	/**
	 * Compares squared pixel distance with range squared, and the bound is inclusive. Example:
	 * gaps of 30 and 40 give 2500, which is within range 50.
	 */
	private static boolean isWithinRange(final Sprite sprite, final Sprite other, final int range) {
		final int x = sprite.getPosX() >> 8;
		final int y = sprite.getPosY() >> 8;
		final int otherX = other.getPosX() >> 8;
		final int otherY = other.getPosY() >> 8;
		if ((x - otherX) * (x - otherX) + (y - otherY) * (y - otherY) <= range * range) {
			return true;
		}
		return false;
	}

	/**
	 * Sets chaseAlongX so the next chase tick tries x first. It only changes moveDir when the gap
	 * is over 4 pixels and the cell one tile over in that direction is walkable.
	 */
	private static void chaseHorizontal() {
		currentUnit.chaseAlongX = true;
		int unitX = currentUnit.getPosX() >> 8;
		int heroX = GameController.hero.getPosX() >> 8;
		if (MathUtils.abs(unitX - heroX) > 4) {
			if (unitX < heroX) {
				if (MonsterAi.isWalkableOffset(1, 0)) {
					currentUnit.moveDir = 1;
				}
			} else if (MonsterAi.isWalkableOffset(-1, 0)) {
				currentUnit.moveDir = 3;
			}
		}
	}

	/**
	 * Vertical counterpart of chaseHorizontal. It clears chaseAlongX and only turns up or down
	 * when the gap is over 4 pixels and the cell one tile away is walkable.
	 */
	private static void chaseVertical() {
		currentUnit.chaseAlongX = false;
		int unitY = currentUnit.getPosY() >> 8;
		int heroY = GameController.hero.getPosY() >> 8;
		if (MathUtils.abs(unitY - heroY) > 4) {
			if (unitY < heroY) {
				if (MonsterAi.isWalkableOffset(0, 1)) {
					currentUnit.moveDir = 2;
				}
			} else if (MonsterAi.isWalkableOffset(0, -1)) {
				currentUnit.moveDir = 0;
			}
		}
	}

	/**
	 * Rolls a new monster for the old spawn code on the current map, using
	 * GameScreen.defaultParam; a type of -1 leaves the dead unit in place. The replacement is
	 * placed at the old spawn point, put in state 0, enabled and initialised after its typeId is
	 * set. It then takes the old unit's place in both lists, and the old unit is released only
	 * after it has left them.
	 */
	private static void replaceUnit(final Monster unit) {
		final int homeX = unit.spawnX;
		final int homeY = unit.spawnY;
		final short spawnCode = unit.spawnCode;
		final DataRecord propRecord = GameTables.pickSpawnMonster(GameScreen.defaultParam, unit.spawnCode);
		final DataRecord propInstance = GameTables.getMapMonsterGroup(GameScreen.defaultParam);
		final int monsterType;
		if ((monsterType = propRecord.getInt(0)) == -1) {
			return;
		}
		final Monster replacement;
		(replacement = new Monster(GameScreen.subScreen.sceneFile, monsterType)).visible = true;
		replacement.spawnCode = spawnCode;
		MonsterAi.placeUnit(replacement, homeX, homeY);
		replacement.applyAnim(1);
		replacement.setFrame(0);
		replacement.label = propInstance.getChild(1).getChild(1).getText(0);
		replacement.level = (short) GameTables.rollMonsterLevel(GameScreen.defaultParam);
		replacement.poolId = (byte) propInstance.getId();
		MonsterAi.setState(replacement, (byte) 0);
		replacement.setEnabled(true);
		replacement.layer = 4;
		replacement.typeId = (byte) propRecord.getId();
		GameTables.initMonster(replacement);
		GameController.gameObjects.removeElement(unit);
		GameController.gameObjects.addElement(replacement);
		GameController.enemies.removeElement(unit);
		GameController.enemies.addElement(replacement);
		unit.release();
	}

	/**
	 * One tick for a projectile. While delay is positive the shot only counts down; when it
	 * reaches 0 the shot is enabled and restarted at frame 0. Shots built in state 3 (dataShot)
	 * follow shotPattern; all others are handled by typeId.
	 */
	public static void updateProjectile(Creature shot) {
		if (GameController.hero == null) {
			return;
		}
		if (shot.delay > 0) {
			shot.delay--;
			if (shot.delay == 0) {
				shot.setEnabled(true);
				shot.setFrame(0);
			}
			return;
		}
		if (shot.dataShot) {
			final Hero hero = GameController.hero;
			if (!shot.exploding) {
				switch (shot.shotPattern) {
					case 0: {
						// A 10-pixel box at the shot is tested against the hero's box raised 20
						// pixels, matching the raised aim point. A hero in state 15 ignores type-7
						// shots. A hit frees the owner's attack timer, and the shot leaves the
						// creatures list if it is type 6, otherwise gameObjects.
						final int[] heroArea = new int[4];
						GameController.hero.getLogicBoxes(heroArea, 3);
						heroArea[1] -= 20;
						if (GameTables.rectsOverlap(new int[] { shot.getPosX() >> 8, shot.getPosY() >> 8, 10, 10 }, heroArea) && Hero.canAct()) {
							if (Hero.state == 15 && shot.typeId == 7) {
								break;
							}
							hero.onProjectileHit(shot);
							MonsterAi.resetAttackTimer(shot.owner);
							if (shot.typeId == 6) {
								GameController.creatures.removeElement(shot);
								break;
							}
							GameController.gameObjects.removeElement(shot);
							return;
						}
						if (MonsterAi.isOutsideScreen(shot.getPosX(), shot.getPosY())) {
							MonsterAi.resetAttackTimer(shot.owner);
							if (shot.typeId != 6 && shot.typeId != 7) {
								GameController.gameObjects.removeElement(shot);
								return;
							}
							GameController.creatures.removeElement(shot);
							break;
						}
						shot.setPosition(shot.getPosX() + shot.velocityX, shot.getPosY() + shot.velocityY);
						shot.advance(true);
						return;
					}
					// The explosion's type-2 box breaks traps and hits the hero on every tick the
					// boxes overlap, and the shot is removed on the last tick of its animation.
					case 2: {
						if (!shot.exploding) {
							if (shot.isLastFrame() && shot.getFramesLeft() == 1) {
								GameController.gameObjects.removeElement(shot);
								return;
							}
							final int[] area = new int[4];
							if (shot.getLogicBoxes(area, 2) != -1) {
								Hero.breakTrapsIn(area);
								final int[] heroArea = new int[4];
								if (hero.getLogicBoxes(heroArea, 3) != -1 && GameTables.rectsOverlap(area, heroArea)) {
									hero.onProjectileHit(shot);
									MonsterAi.resetAttackTimer(shot.owner);
								}
							}
							shot.advance(true);
						}
						break;
					}
				}
			}
			return;
		}
		switch (shot.typeId) {
			case 0:
			case 6:
			case 7:
			// Straight shots with a 6-pixel box tested against the raised hero box. Types 6 and 7
			// live in the creatures list and the rest in gameObjects, which decides the list they
			// are removed from.
			case 16: {
				final int[] heroArea = new int[4];
				GameController.hero.getLogicBoxes(heroArea, 3);
				heroArea[1] -= 20;
				final Hero hero = GameController.hero;
				if (GameTables.rectsOverlap(new int[] { shot.getPosX() >> 8, shot.getPosY() >> 8, 6, 6 }, heroArea)) {
					if (Hero.state == 15 && shot.typeId == 7) {
						return;
					}
					hero.onProjectileHit(shot);
					MonsterAi.resetAttackTimer(shot.owner);
					if (shot.typeId == 6) {
						GameController.creatures.removeElement(shot);
						return;
					}
					GameController.gameObjects.removeElement(shot);
					return;
				}
				final int x = shot.getPosX() >> 8;
				final int y = shot.getPosY() >> 8;
				final int originX = shot.originX >> 8;
				final int originY = shot.originY >> 8;
				// Remove once the shot has travelled 400 pixels from its origin
				if ((x - originX) * (x - originX) + (y - originY) * (y - originY) >= 160000) {
					MonsterAi.resetAttackTimer(shot.owner);
					if (shot.typeId != 6 && shot.typeId != 7) {
						GameController.gameObjects.removeElement(shot);
						return;
					}
					GameController.creatures.removeElement(shot);
					return;
				}
				shot.setPosition(shot.getPosX() + shot.velocityX, shot.getPosY() + shot.velocityY);
				return;
			}
			// The marker survives only while its owner is in state 8 or 10. It waits until its
			// position equals the positionHistory entry indexed by its frame, and after that it is
			// moved onto that entry every tick.
			case 1: {
				if (shot.owner.state != 8 && shot.owner.state != 10) {
					GameController.gameObjects.removeElement(shot);
					return;
				}
				if (!shot.landed) {
					final int x = shot.getPosX();
					final int y = shot.getPosY();
					if (x == Hero.positionHistory[shot.frame][0] && y == Hero.positionHistory[shot.frame][1]) {
						shot.landed = true;
					}
					return;
				}
				shot.setPosition(Hero.positionHistory[shot.frame][0], Hero.positionHistory[shot.frame][1]);
				return;
			}
			// Moving wave that hurts monsters rather than the hero. Every on-screen living enemy
			// whose box overlaps the 44 by 47 area takes kind-1 damage on each tick of overlap.
			case 3: {
				if (MonsterAi.isOutsideScreen(shot.getPosX(), shot.getPosY())) {
					MonsterAi.resetAttackTimer(shot.owner);
					if (shot.typeId != 6 && shot.typeId != 7) {
						GameController.gameObjects.removeElement(shot);
						return;
					}
					GameController.creatures.removeElement(shot);
					return;
				}
				final int[] area = { (shot.getPosX() >> 8) - 20, (shot.getPosY() >> 8) - 32, 44, 47 };
				for (int i = 0; i < GameController.enemies.size(); ++i) {
					final Monster enemy;
					if (!MonsterAi.isOutsideScreen(enemy = (Monster) GameController.enemies.elementAt(i)) && enemy.state != 7 && enemy.state != 15) {
						final int[] enemyArea = new int[4];
						if (enemy.getLogicBoxes(enemyArea, 3) != -1 && GameTables.rectsOverlap(enemyArea, area)) {
							final int enemyFacing = MonsterAi.getFacing(enemy);
							MonsterAi.damageUnit(enemy, (byte) oppositeDirs[enemyFacing], 1, shot.hitAnim);
						}
					}
				}
				shot.setPosition(shot.getPosX() + shot.velocityX, shot.getPosY() + shot.velocityY);
				break;
			}
			// First the shot rises 3 pixels (768) per tick while frame is 40 or less, which is 41
			// ticks or 123 pixels, and is then marked landed. After that it homes on the hero,
			// gaining 50 speed per tick, and is removed once within 20 pixels on both axes.
			case 4: {
				if (shot.landed) {
					final int x = shot.getPosX() >> 8;
					final int y = shot.getPosY() >> 8;
					final int heroX = GameController.hero.getPosX() >> 8;
					final int heroY = GameController.hero.getPosY() >> 8;
					if (MathUtils.abs(x - heroX) <= 20 && MathUtils.abs(y - heroY) <= 20) {
						GameController.gameObjects.removeElement(shot);
						break;
					}
					shot.velocityY = (int) (shot.speed * (heroY - y)
							/ MathUtils.sqrt((long) ((y - heroY) * (y - heroY) + (x - heroX) * (x - heroX))));
					shot.velocityX = (int) (shot.speed * (heroX - x)
							/ MathUtils.sqrt((long) ((y - heroY) * (y - heroY) + (x - heroX) * (x - heroX))));
					shot.setPosition(shot.getPosX() + shot.velocityX, shot.getPosY() + shot.velocityY);
					shot.speed += 50;
				}
				if (shot.frame <= 40) {
					shot.setPosition(shot.getPosX(), shot.getPosY() - 768);
					shot.frame++;
					break;
				}
				shot.landed = true;
				return;
			}
			// From frame 4 on, it checks tile cells in the shot's row: columns 0 and 1 from the
			// shot, or -1 to 2 for animation 1. A hero standing in one, not in the listed states
			// and able to act, is put into state 21. At the end of the animation the owner's
			// charging flag is cleared.
			case 5: {
				if (shot.isLastFrame() && shot.getFramesLeft() == 1) {
					if (shot.owner.charging) {
						shot.owner.charging = false;
					}
					GameController.gameObjects.removeElement(shot);
					break;
				}
				if (shot.getFrameIndex() >= 4) {
					int[] offsets = { 0, 1 };
					if (shot.getAnimIndex() == 1) {
						offsets = new int[] { -1, 0, 1, 2 };
					}
					final Hero hero = GameController.hero;
					if (Hero.state == 12 || Hero.state == 8 || Hero.state == 19 || Hero.state == 17 || Hero.state == 20 || Hero.state == 18) {
						break;
					}
					final int heroCol = (GameController.hero.getPosX() >> 8) / TileMap.tileHeight;
					final int heroRow = (GameController.hero.getPosY() >> 8) / TileMap.tileHeight;
					for (int i = 0; i < offsets.length; ++i) {
						final int col = (shot.getPosX() >> 8) / TileMap.tileHeight + offsets[i];
						final int row = (shot.getPosY() >> 8) / TileMap.tileHeight;
						if (heroCol == col && heroRow == row && Hero.canAct()) {
							hero.changeStateTo((byte) 21, 0);
						}
					}
				}
				return;
			}
			// Hits once per animation, on the last tick of frame 6, if the hero is within 2 tiles
			// on both axes.
			case 8: {
				if (shot.isEnabled()) {
					if (shot.isLastFrame() && shot.getFramesLeft() == 1) {
						GameController.gameObjects.removeElement(shot);
						break;
					}
					if (shot.getFrameIndex() == 6 && shot.getFramesLeft() == 1) {
						final Hero hero = GameController.hero;
						final int col = (shot.getPosX() >> 8) / TileMap.tileHeight;
						final int row = (shot.getPosY() >> 8) / TileMap.tileHeight;
						final int heroCol = (GameController.hero.getPosX() >> 8) / TileMap.tileHeight;
						final int heroRow = (GameController.hero.getPosY() >> 8) / TileMap.tileHeight;
						if (MathUtils.abs(heroCol - col) <= 2 && MathUtils.abs(heroRow - row) <= 2) {
							hero.onProjectileHit(shot);
						}
					}
				}
				return;
			}
			// Animation 0 flies toward worldX/worldY (pixels turned into tiles) and switches to
			// animation 1 within one tile of it. Animation 1 hits the hero once, on the last tick
			// of frame 0, within 2 columns and 3 rows, and is removed when it ends.
			case 9: {
				final int col = (shot.getPosX() >> 8) / TileMap.tileHeight;
				final int row = (shot.getPosY() >> 8) / TileMap.tileHeight;
				final int targetCol = shot.worldX / TileMap.tileHeight;
				final int targetRow = shot.worldY / TileMap.tileHeight;
				if (shot.getAnimIndex() == 1) {
					if (shot.isLastFrame() && shot.getFramesLeft() == 1) {
						GameController.creatures.removeElement(shot);
						break;
					}
					if (shot.getFrameIndex() == 0 && shot.getFramesLeft() == 1) {
						final Hero hero = GameController.hero;
						final int heroCol = (GameController.hero.getPosX() >> 8) / TileMap.tileHeight;
						final int heroRow = (GameController.hero.getPosY() >> 8) / TileMap.tileHeight;
						System.out.println(new StringBuffer().append("hi=").append(heroCol).append(" hj=").append(heroRow)
								.append(" i1=").append(col).append(" j1=").append(row).toString());
						if (MathUtils.abs(col - heroCol) <= 2 && MathUtils.abs(row - heroRow) <= 3) {
							hero.onProjectileHit(shot);
						}
					}
				}
				if (shot.getAnimIndex() == 0) {
					if (MonsterAi.isOutsideScreen(shot.getPosX(), shot.getPosY()) && shot.getPosX() > 0) {
						GameController.creatures.removeElement(shot);
						break;
					}
					if (MathUtils.abs(col - targetCol) <= 1 && MathUtils.abs(row - targetRow) <= 1) {
						shot.applyAnim(1);
					}
					shot.setPosition(shot.getPosX() + shot.velocityX, shot.getPosY() + shot.velocityY);
				}
				return;
			}
			// While falling shots exist, UnitAi.falling stays set. Each shot is dropped 100 pixels
			// below the map, and when the creatures list becomes empty, falling ends and rainOver
			// is raised.
			case 10: {
				UnitAi.falling = true;
				if (shot.getPosY() >> 8 > TileMap.tileHeight * TileMap.mapHeight + 100) {
					GameController.creatures.removeElement(shot);
					if (GameController.creatures.size() == 0) {
						UnitAi.falling = false;
						UnitAi.rainOver = true;
					}
					break;
				}
				shot.setPosition(shot.getPosX() + shot.velocityX, shot.getPosY() + shot.velocityY);
				return;
			}
			// Reflectable shot. With hitStatus 0 it hurts the hero; touching the hero's attack box
			// sets hitStatus 1 and knocks it away. With hitStatus 1 it only affects enemies with
			// castTarget 4, putting them into rage for 100 ticks. A landed shot flies to
			// worldX/worldY and is released once within speed pixels on both axes.
			case 11: {
				if (shot.landed) {
					final int x = shot.getPosX() >> 8;
					final int y = shot.getPosY() >> 8;
					final int destX = shot.worldX;
					final int destY = shot.worldY;
					if (MathUtils.abs(x - destX) <= shot.speed >> 8 && MathUtils.abs(y - destY) <= shot.speed >> 8) {
						GameController.gameObjects.removeElement(shot);
						UnitAi.activeShots.removeElement(shot);
						shot.release();
						break;
					}
					shot.setPosition(shot.getPosX() + shot.velocityX, shot.getPosY() + shot.velocityY);
					break;
				}
				final int[] area = { (shot.getPosX() >> 8) - 15, (shot.getPosY() >> 8) - 15, 30, 30 };
				if (shot.hitStatus == 0) {
					final Hero hero;
					if ((hero = GameController.hero) == null) {
						return;
					}
					final int[] heroArea = new int[4];
					if (hero.getLogicBoxes(heroArea, 3) != -1) {
						heroArea[1] -= 20;
						if (Hero.canAct() && GameTables.rectsOverlap(area, heroArea)) {
							hero.onProjectileHit(shot);
							GameController.gameObjects.removeElement(shot);
							UnitAi.activeShots.removeElement(shot);
							shot.release();
							break;
						}
					}
					final int[] attackArea = new int[4];
					if (hero.getLogicBoxes(attackArea, 2) != -1 && GameTables.rectsOverlap(attackArea, area)) {
						// Knocked back by the hero's attack
						shot.hitStatus = 1;
						shot.attached.setFrame(0);
						final int[][] dirSteps = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
						final Hero player;
						byte dir;
						if ((dir = (player = GameController.hero).getDirection()) == -1) {
							dir = player.savedDirection;
						}
						// In hero state 18 the direction is taken from the hero to the shot by
						// diagonal quadrant. Examples: a delta of (5,10) gives 2 (down), (10,2)
						// gives 1 (right), (3,-10) gives 0 (up), and (-10,2) gives 3 (left).
						if (Hero.state == 18) {
							final int x = shot.getPosX() >> 8;
							final int y = shot.getPosY() >> 8;
							final int heroX = GameController.hero.getPosX() >> 8;
							final int heroY = GameController.hero.getPosY() >> 8;
							final int[] delta = { x - heroX, y - heroY };
							dir = delta[1] >= delta[0] && delta[1] > -delta[0] ? (byte) 2
									: delta[1] < delta[0] && delta[1] >= -delta[0] ? (byte) 1
									: delta[1] <= delta[0] && delta[1] < delta[0] ? (byte) 0 : (byte) 3;
						}
						// One-step direction vectors shifted by 11 give 2048 fixed-point units,
						// which is 8 pixels per tick.
						shot.velocityX = dirSteps[dir][0] << 11;
						shot.velocityY = dirSteps[dir][1] << 11;
					}
					GameTables.clampToBounds(shot);
				} else {
					for (int i = 0; i < GameController.enemies.size(); ++i) {
						final Monster enemy;
						if ((enemy = (Monster) GameController.enemies.elementAt(i)).castTarget == 4) {
							final int[] enemyArea = new int[4];
							if (enemy.getLogicBoxes(enemyArea, 3) != -1 && GameTables.rectsOverlap(area, enemyArea)) {
								enemy.rageMode = true;
								enemy.rageTicks = 100;
								enemy.hitSpark.setFrame(0);
								GameController.gameObjects.removeElement(shot);
								UnitAi.activeShots.removeElement(shot);
								shot.release();
								return;
							}
						}
					}
					if (MonsterAi.isOutsideScreen(shot.getPosX(), shot.getPosY())) {
						GameController.gameObjects.removeElement(shot);
						UnitAi.activeShots.removeElement(shot);
						shot.release();
						break;
					}
				}
				shot.setPosition(shot.getPosX() + shot.velocityX, shot.getPosY() + shot.velocityY);
				return;
			}
			case 12: {
				// Stage 0 spawns the side bullets on the last tick of frame 5 and moves to stage
				// 1. Stage 1 loops frames 3 and 4 by jumping back to 3. Stage 2, set by a type-13
				// partner, plays out once and removes the shot.
				switch (shot.stage) {
					case 0: {
						if (shot.getFrameIndex() == 5 && shot.getFramesLeft() == 1) {
							UnitAi.spawnSideBullets(shot);
							shot.stage = 1;
							return;
						}
						break;
					}
					case 1: {
						if (shot.getFrameIndex() >= 5) {
							shot.setFrame(3);
							return;
						}
						break;
					}
					case 2: {
						if (shot.isLastFrame() && shot.getFramesLeft() == 1) {
							GameController.gameObjects.removeElement(shot);
							UnitAi.activeShots.removeElement(shot);
							shot.release();
						}
						break;
					}
				}
				return;
			}
			// Ends at the end of its animation or when the boss fight stops. Unless it is already
			// in stage 2, it first moves its partner to stage 2 so the looping partner can finish.
			case 13: {
				if (shot.isLastFrame() && shot.getFramesLeft() == 1 || !UnitAi.bossFight) {
					if (shot.stage != 2) {
						shot.partner.stage = 2;
					}
					GameController.creatures.removeElement(shot);
					shot.release();
					break;
				}
				final Hero hero;
				if ((shot.getFrameIndex() == 3 || shot.getFrameIndex() == 4) && shot.getFramesLeft() == 1 && (hero = GameController.hero) != null) {
					final int col = (shot.getPosX() >> 8) / TileMap.tileHeight;
					final int row = (shot.getPosY() >> 8) / TileMap.tileHeight;
					final int heroCol = (hero.getPosX() >> 8) / TileMap.tileHeight;
					final int heroRow = (hero.getPosY() >> 8) / TileMap.tileHeight;
					// A hero within one tile is cursed for 500 ticks and loses a tenth of hpMax,
					// rounded down. For example, hpMax 95 costs 9. The loss is shown as a floating
					// number and checked for death at once.
					if (MathUtils.abs(col - heroCol) <= 1 && MathUtils.abs(row - heroRow) <= 1 && Hero.canAct()) {
						hero.cursed = true;
						hero.curseTicks = 500;
						final int loss = Hero.hpMax / 10;
						Hero.hpCurrent -= loss;
						MonsterAi.addDamageRecord(GameController.hero, loss, false);
						GameController.hero.checkDeathNow();
					}
				}
				return;
			}
			case 14: {
				if (shot.isLastFrame() && shot.getFramesLeft() == 1) {
					GameController.gameObjects.removeElement(shot);
					shot.release();
					break;
				}
				// Hits the hero once, on the last tick of frame 5, regardless of distance, and
				// shakes the screen.
				if (shot.getFrameIndex() == 5 && shot.getFramesLeft() == 1) {
					final Hero hero;
					(hero = GameController.hero).onProjectileHit(shot);
					TileMap.startShake(8, 0, 8, 0);
				}
				return;
			}
			// Hero-side area attack. Its box breaks traps and, on every tick of overlap, adds to
			// the hero's combo and deals kind-4 damage to each living enemy, with the animation
			// index as hitDir.
			case 15: {
				if (shot.isLastFrame() && shot.getFramesLeft() == 1) {
					GameController.gameObjects.removeElement(shot);
					break;
				}
				final int[] area = new int[4];
				if (shot.getLogicBoxes(area, 2) != -1) {
					Hero.breakTrapsIn(area);
					for (int i = 0; i < GameController.enemies.size(); ++i) {
						final Monster enemy;
						if ((enemy = (Monster) GameController.enemies.elementAt(i)).state != 7 && enemy.state != 15) {
							final int[] enemyArea = new int[4];
							if (enemy.getLogicBoxes(enemyArea, 3) != -1 && GameTables.rectsOverlap(area, enemyArea)) {
								Hero.combo++;
								MonsterAi.damageUnit(enemy, (byte) shot.getAnimIndex(), 4, 1);
							}
						}
					}
				}
				return;
			}
			case 17: {
				if (shot.isLastFrame() && shot.getFramesLeft() == 1) {
					GameController.gameObjects.removeElement(shot);
					break;
				}
				// Hits only when the hero stands in the same tile cell as the shot, on the last
				// tick of frame 1.
				if (shot.getFramesLeft() == 1 && shot.getFrameIndex() == 1) {
					final int col = (shot.getPosX() >> 8) / TileMap.tileHeight;
					final int row = (shot.getPosY() >> 8) / TileMap.tileHeight;
					final int heroCol = (GameController.hero.getPosX() >> 8) / TileMap.tileHeight;
					final int heroRow = (GameController.hero.getPosY() >> 8) / TileMap.tileHeight;
					final Hero hero = GameController.hero;
					final int[] heroArea = new int[4];
					if (col == heroCol && row == heroRow && hero.getLogicBoxes(heroArea, 3) != -1) {
						hero.onProjectileHit(shot);
					}
				}
				return;
			}
			// Lingers with no effect until the boss fight ends or rainOver is raised.
			case 18: {
				if (!UnitAi.bossFight) {
					GameController.gameObjects.removeElement(shot);
					break;
				}
				if (UnitAi.rainOver) {
					GameController.gameObjects.removeElement(shot);
				}
				return;
			}
		}
	}

	/**
	 * Applies one hero hit to a monster. Disabled and dying units are ignored. A stance-2 unit
	 * with castTarget 4, outside rage and summoning, only switches to its UnitAi state 6 while
	 * eventArgA is nonzero. After damage, a unit whose hp reaches zero dies with rewards;
	 * otherwise it reacts according to damageKind or the record's effect type.
	 */
	public static void damageUnit(Monster unit, byte hitDir, int damageKind, int hitAnim) {
		if (!unit.isEnabled()) {
			return;
		}
		if (unit.state == 7 || unit.state == 15) {
			return;
		}
		if (unit.stance == 2 && unit.castTarget == 4 && !unit.rageMode && !unit.summoning && GameController.eventArgA != 0) {
			UnitAi.setState(unit, (byte) 6);
			return;
		}

		if (Hero.targetPending) {
			Hero.targetPending = false;
			Monster.current = unit;
		}
		if (hitAnim >= 0) {
			unit.hitSpark.applyAnim(hitAnim);
		}
		unit.hitSpark.setFrame(0);
		final DataRecord record;
		// Kind 6 reads row 24 of table 1. Other kinds map to a table-0 group (kind 0 uses the
		// hero's state minus 2), and the child is picked by the equipment slot for that kind.
		// Fields 3, 5 and 6 give power, effect type and effect ticks.
		if (damageKind == 6) {
			record = GameScreen.subScreen.sceneData.getRecord(1, 24);
		} else {
			int group = new byte[] { 0, 4, 0, 5, 6, 7, 0 }[damageKind];
			if (damageKind == 0) {
				group = Hero.state - 2;
			}
			record = GameScreen.subScreen.sceneData.getRecord(0, group).getChild(Hero.equipSlots[damageKind]);
		}
		final int power = record.getInt(3);
		int comboBonus = 100;
		// From a combo of 2, the bonus is 100 percent plus 10 per full ten hits, capped at 200.
		// Example: combo 35 gives 130, and combo 120 would give 220, which is capped to 200.
		if (Hero.combo >= 2 && (comboBonus = 100 + 10 * (Hero.combo / 10)) >= 200) {
			comboBonus = 200;
		}
		final int effectType = record.getInt(5);
		final int effectTicks = record.getInt(6);
		final boolean chance = GameTables.chance(Hero.critRate);
		final int roll = MathUtils.randomInt(90, 110);
		int attack = Hero.finalAttack;
		if (Hero.buffType == 3) {
			attack = attack * Hero.buffPower / 100;
		}
		// Integer steps truncate: power and the bonus lose their last digit, and defenseRate is
		// rounded down to hundreds before multiplying by 10000, so defenseRate must be at least
		// 100 to keep the divisor nonzero. Example: attack 50, power 120, bonus 100, roll 100 and
		// defenseRate 100 give 50*12*10*100/10000 = 60.
		int damage = attack * (power / 10) * (comboBonus / 10) * roll / (unit.defenseRate / 100 * 100 * 100);
		if (chance) {
			damage <<= 1;
			TileMap.startShake(3, 0, 3, 0);
		}
		if (hitAnim >= 0) {
			if (chance) {
				unit.hitSpark.applyAnim(hitAnim + 6);
			} else {
				unit.hitSpark.applyAnim(hitAnim);
			}
		}
		unit.hitSpark.setFrame(0);
		int dealt;
		// The element multiplier is a percentage, and any hit deals at least 1 damage.
		if ((dealt = damage * GameTables.getTypeMultiplier(hitAnim, unit.elementType) / 100) <= 0) {
			dealt = 1;
		}
		unit.hp -= dealt;
		MonsterAi.addDamageRecord(unit, dealt, chance);
		// On a 5 percent chance, shows a heal number of lifesteal percent of the damage dealt.
		if (Hero.lifesteal > 0 && GameTables.chance(5)) {
			GameController.hero.showHealNumber(dealt * Hero.lifesteal / 100);
		}
		// Death. The enabled and state checks are repeated before rewards. Five kills set
		// Angel.canAdvance. A stance-2 unit records lastBossKilled and lifts the hero's curse,
		// then stops if its state is already 4; otherwise it gets UnitAi state 4 before MonsterAi
		// state 7.
		if (unit.hp <= 0) {
			Monster monster2 = unit;
			if (!unit.isEnabled()) {
				return;
			}
			monster2.hp = 0;
			if (monster2.state == 7 || monster2.state == 15) {
				return;
			}
			if (!Angel.canAdvance && ++Angel.killCount >= 5) {
				Angel.canAdvance = true;
			}
			if (monster2.stance == 2) {
				MonsterAi.lastBossKilled = monster2.castTarget;
				final Hero hero;
				(hero = GameController.hero).cursed = false;
				hero.curseTicks = 0;
				if (monster2.state == 4) {
					return;
				}
				UnitAi.setState(monster2, (byte) 4);
			}
			MonsterAi.setState(monster2, (byte) 7);
			// No further rewards for a stance-2 unit while eventArgA is 0, or when
			// GameScreen.defaultParam is 80 or 77.
			if ((monster2.stance == 2 && GameController.eventArgA == 0) || GameScreen.defaultParam == 80 || GameScreen.defaultParam == 77) {
				return;
			}
			if (monster2.stance != 2) {
				// Souls are level/18 + 1, doubled when MainMenu.boughtTwo is set. Example: level
				// 40 gives 3, or 6 when doubled.
				int gold = monster2.level / 18 + 1;
				if (MainMenu.boughtTwo) {
					gold <<= 1;
				}
				Hero.souls += gold;
				final Sprite sprite;
				(sprite = Creature.create(4)).applyAnim(0);
				sprite.setFrame(0);
				sprite.setEnabled(true);
				sprite.setPosition(monster2.getPosX(), monster2.getPosY());
				GameController.gameObjects.addElement(sprite);
			}
			int dropIndex = 0;
			// Experience scales by the hero's percentage bonus and doubles with
			// MainMenu.boughtOne. The message is posted even for units that get no drops below.
			int exp = GameTables.calcKillExp(monster2.level) * (100 + Hero.expBonus) / 100;
			if (MainMenu.boughtOne) {
				exp <<= 1;
			}
			final String message = new StringBuffer().append("获得").append(exp).append("点经验值").toString();
			GameScreen.subScreen.addMessage(message);
			// Respawning units, and stance-2 units while quest 5 is active, skip this block, which
			// includes loot, gainExperience and the kill counters. dropIndex counts the items
			// dropped so far and goes to dropItem with each drop.
			if ((monster2.stance != 2 || !GameTables.isQuestActive(5)) && !monster2.respawns) {
				if (GameTables.chance(50)) {
					final int[] createMoneyItem = ShopManager.createMoneyItem(GameTables.calcCost(monster2.level));
					++dropIndex;
					GameTables.dropItem(createMoneyItem, monster2, 0);
				}
				final int dropCount = GameTables.getDropRolls(monster2.stance);
				// Each roll may add a soul, with chances cycling through three per-stance values,
				// and may drop one item of a rolled kind.
				for (int i = 0; i < dropCount; ++i) {
					if (GameTables.chance(GameTables.soulDropChances[monster2.stance][i % 3])) {
						++Hero.souls;
						GameScreen.subScreen.addMessage("获得魂晶1个");
					}
					if (GameTables.rollItemDrop(monster2.stance)) {
						int[] array = null;
						switch (GameTables.rollDropKind()) {
							case 0: {
								final int[] createBasicItem = ShopManager.createBasicItem(GameTables.rollBasicItemType());
								final int affixCount;
								if ((affixCount = GameTables.rollEquipmentLevel(monster2.level)) > 0) {
									for (int j = 0; j < affixCount; ++j) {
										ShopManager.applyEnhanceLevel(createBasicItem,
												ShopManager.createEquipment(GameTables.rollGemType(monster2.level), GameTables.rollEquipmentLevel(monster2.level)));
									}
								}
								ShopManager.buildItemName(createBasicItem);
								array = createBasicItem;
								break;
							}
							case 1: {
								final int[] createEquipment = ShopManager.createEquipment(GameTables.rollGemType(monster2.level), GameTables.rollEquipmentLevel(monster2.level));
								GameScreen.subScreen.sceneData.getRecord(10, createEquipment[3]).getText(0);
								array = createEquipment;
								break;
							}
							case 2: {
								final int[] createWeapon = ShopManager.createWeapon(GameTables.rollGearIndex(monster2.level), GameTables.rollGearBonus(monster2.level));
								GameScreen.subScreen.sceneData.getRecord(10, createWeapon[2]).getText(0);
								array = createWeapon;
								break;
							}
							case 3: {
								final int[] createConsumable = ShopManager.createConsumable(GameTables.rollConsumable(monster2.level));
								GameScreen.subScreen.sceneData.getRecord(10, createConsumable[2]).getText(0);
								array = createConsumable;
								break;
							}
							case 4: {
								array = ShopManager.createAmulet(GameTables.rollGearIndex(monster2.level), GameTables.rollGearBonus(monster2.level));
								break;
							}
							case 5: {
								array = ShopManager.createRelic(GameTables.rollGearIndex(monster2.level), GameTables.rollGearBonus(monster2.level));
								break;
							}
						}
						GameTables.dropItem(array, monster2, dropIndex++);
					}
				}
				MonsterAi.dropLoot(monster2);
				Hero.gainExperience(exp);
				// The kill count grows only while eventArgA is positive. Once past 100, 1000 or
				// 10000, every later kill calls useItemSlot again for slot 0, 1 or 2.
				if (GameController.eventArgA > 0) {
					++GameController.killCount;
				}
				if (GameController.killCount >= 100) {
					Hero.useItemSlot(0);
				}
				if (GameController.killCount >= 1000) {
					Hero.useItemSlot(1);
				}
				if (GameController.killCount >= 10000) {
					Hero.useItemSlot(2);
				}
			}
			return;
		}
		// A surviving stance-2 unit gets no hurt reaction here.
		if (unit.stance == 2) {
			return;
		}
		// For kinds 0 and 6, the shield and rage rolls come first. Either one ends the hit without
		// any stagger, and an effect already active is not restarted.
		if (damageKind == 0 || damageKind == 6) {
			if (GameTables.chance(Hero.shieldChance)) {
				if (!unit.shielded) {
					unit.shielded = true;
					unit.shieldTicks = 50;
					MonsterAi.setState(unit, (byte) 0);
				}
				return;
			}
			if (GameTables.chance(Hero.rageChance)) {
				if (!unit.rageMode) {
					unit.rageMode = true;
					unit.rageTicks = 50;
					MonsterAi.setState(unit, (byte) 0);
				}
				return;
			}
		}
		if (unit.shielded) {
			return;
		}
		// Kind 1 knocks the unit back against its own facing for 24 hurt ticks. Kinds 3 and 6
		// knock it along hitDir for 12 ticks, with the animation turned to face the hit. These go
		// straight to state 6, while the stuns below pass through state 5.
		if (damageKind == 1) {
			unit.knockedBack = true;
			unit.hurtTicks = 24;
			unit.knockbackSpeed = (byte) MathUtils.sqrt(240L);
			unit.knockbackDir = (byte) MonsterAi.oppositeDirs[MonsterAi.getFacing(unit)];
			unit.applyAnim(1 + MonsterAi.getFacing(unit));
			MonsterAi.setState(unit, (byte) 6);
			return;
		}
		if (damageKind == 3) {
			unit.knockedBack = true;
			unit.hurtTicks = 12;
			unit.knockbackSpeed = (byte) MathUtils.sqrt(240L);
			unit.knockbackDir = hitDir;
			unit.applyAnim(1 + MonsterAi.oppositeDirs[hitDir]);
			MonsterAi.setState(unit, (byte) 6);
			return;
		}
		if (damageKind == 6) {
			unit.knockedBack = true;
			unit.hurtTicks = 12;
			unit.knockbackSpeed = (byte) MathUtils.sqrt(240L);
			unit.knockbackDir = hitDir;
			unit.applyAnim(1 + MonsterAi.oppositeDirs[hitDir]);
			MonsterAi.setState(unit, (byte) 6);
			return;
		}
		// Kinds 4 and 5 stun for the record's effect ticks; kind 4 turns the unit to face the hit
		// and kind 5 keeps its facing. The byte cast wraps values above 127 to negatives, which
		// the recovery check treats as already over.
		if (damageKind == 4) {
			unit.stunned = true;
			unit.hurtTicks = (byte) effectTicks;
			unit.knockbackDir = hitDir;
			unit.applyAnim(1 + MonsterAi.oppositeDirs[hitDir]);
			MonsterAi.setState(unit, (byte) 5);
			return;
		}
		if (damageKind == 5) {
			unit.stunned = true;
			unit.hurtTicks = (byte) effectTicks;
			unit.knockbackDir = (byte) MonsterAi.oppositeDirs[MonsterAi.getFacing(unit)];
			unit.applyAnim(1 + MonsterAi.getFacing(unit));
			MonsterAi.setState(unit, (byte) 5);
			return;
		}
		// For other kinds, effect type 1 stuns and effect type 2 knocks back at
		// sqrt(effectTicks*10) pixels per tick. Other effect types leave the unit in its current
		// state.
		switch (effectType) {
			case 1: {
				unit.stunned = true;
				unit.hurtTicks = (byte) effectTicks;
				unit.knockbackDir = hitDir;
				unit.applyAnim(1 + MonsterAi.oppositeDirs[hitDir]);
				MonsterAi.setState(unit, (byte) 5);
				return;
			}
			case 2: {
				unit.knockedBack = true;
				unit.hurtTicks = (byte) effectTicks;
				unit.knockbackSpeed = (byte) MathUtils.sqrt((long) (effectTicks * 10));
				unit.knockbackDir = hitDir;
				MonsterAi.setState(unit, (byte) 5);
				return;
			}
		}
	}

	/**
	 * Adds a floating damage number. Slot 0 is 1 for a critical hit and 2 when the sprite's
	 * objectId is 1, which overrides the critical value. Slot 1 is the amount. Slots 2 and 3 are
	 * screen coordinates 40 pixels above the sprite, with x shifted by 5 times a roll minus 5
	 * (roll 0 gives -5). Slot 5 holds a random value.
	 */
	public static void addDamageRecord(Sprite sprite, int i, boolean flag) {
		int[] record = new int[6];
		if (flag) {
			record[0] = 1;
		}
		if (sprite.objectId == 1) {
			record[0] = 2;
		}
		record[1] = i;
		record[2] = (sprite.getPosX() >> 8) - TileMap.getViewX() + ((i = MathUtils.randomInt(0, 3)) * 5 - 5);
		record[3] = (sprite.getPosY() >> 8) - TileMap.getViewY() - 40;
		record[5] = MathUtils.randomInt(0, 2);
		GameController.floatingTexts.addElement(record);
	}

	/**
	 * For children 2 to 4 of the monster's table-4 record, each child whose id has a pending quest
	 * grants one gem of that id and posts its name. Missing children are skipped.
	 */
	private static void dropLoot(final Monster unit) {
		if (unit.stance == 2) {
			return;
		}
		final DataRecord record = GameScreen.subScreen.sceneData.getRecord(4, unit.typeId);
		for (int slot = 2; slot <= 4; ++slot) {
			final DataRecord child;
			if ((child = record.getChild(slot)) == null || !GameTables.hasPendingQuest(child.getId())) {
				continue;
			}
			final int[] gem = ShopManager.createGem(child.getId());
			final String s = GameScreen.subScreen.sceneData.getRecord(10, gem[2]).getText(0);
			GameScreen.subScreen.addMessage(new StringBuffer().append("获得").append(s).append("1个").toString());
			ShopManager.grantItem(gem);
		}
	}

	/**
	 * dx and dy are in pixels. A step that would newly touch the hero returns true without moving,
	 * so stepForward does not snap. Otherwise the unit moves only if all four corners of its
	 * footprint are walkable: 6 pixels to each side (1536), from 5 pixels above (1280) to 1 pixel
	 * below (256).
	 */
	private static boolean tryMove(int dx, int dy) {
		int x = currentUnit.getPosX();
		int y = currentUnit.getPosY();
		if (MonsterAi.wouldCollideWithPlayer(currentUnit, dx, dy)) {
			return true;
		}
		dx <<= 8;
		dy <<= 8;

		if (MonsterAi.isWalkable(x + dx - 1536, y + dy - 1280) && MonsterAi.isWalkable(x + dx + 1536, y + dy - 1280) && MonsterAi.isWalkable(x + dx + 1536, y + dy + 256) && MonsterAi.isWalkable(x + dx - 1536, y + dy + 256)) {
			currentUnit.setPosition(x + dx, y + dy);

			return true;
		}
		return false;
	}

	public static boolean isOutsideScreen(final Sprite sprite) {
		return MonsterAi.isOutsideScreen(sprite.getPosX(), sprite.getPosY());
	}

	/**
	 * Screen test in pixels against the current view, with inclusive edges.
	 */
	public static boolean isOutsideScreen(final int posX, final int posY) {
		final int viewX = TileMap.getViewX();
		final int viewY = TileMap.getViewY();
		final int x = posX >> 8;
		final int y = posY >> 8;
		if (x >= viewX && y >= viewY && x <= viewX + GameScreen.screenWidth && y <= viewY + GameScreen.screenHeight) {
			return false;
		}
		return true;
	}

	/**
	 * A cell counts as walkable when its tile value is neither 1 nor -1 and no object occupies it.
	 */
	private static boolean isWalkable(final int x, final int y) {
		final int tileAt;
		if ((tileAt = TileMap.tileAt(x, y)) != 1 && tileAt != -1 && !GameTables.isCellOccupied(x, y)) {
			return true;
		}
		return false;
	}

	/**
	 * Probes the cell the given number of tile widths and heights away from the current unit's
	 * position.
	 */
	private static boolean isWalkableOffset(final int cols, final int rows) {
		final int tileAt;
		if ((tileAt = TileMap.tileAt(currentUnit.getPosX() + (cols * TileMap.tileWidth << 8), currentUnit.getPosY() + (rows * TileMap.tileHeight << 8))) != 1 && tileAt != -1 && !GameTables.isCellOccupied(currentUnit.getPosX() + (cols * TileMap.tileWidth << 8), currentUnit.getPosY() + (rows * TileMap.tileHeight << 8))) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the current unit one step of speed pixels in its facing direction. It returns false
	 * when the move succeeds or the direction is not allowed at all. On a blocked move it snaps
	 * the unit against the tile edge and returns true. The masks clear the whole-pixel bits below
	 * the tile size, so tile sizes must be powers of two.
	 */
	private static boolean stepForward() {
		final int speed = currentUnit.speed;
		final int posX = currentUnit.getPosX();
		final int posY = currentUnit.getPosY();
		final int originY = currentUnit.getPosY();
		final int originX = currentUnit.getPosX();
		final int state;
		if (!Hero.isWalkable(state = MonsterAi.getFacing(currentUnit), posX, posY)) {
			return false;
		}
		boolean snapped = false;
		switch (state) {
			case 0: {
				if (!MonsterAi.tryMove(0, -(speed >> 8))) {
					currentUnit.setPosition(posX, (originY & ~(TileMap.tileHeight - 1 << 8)) + 1280);
					snapped = true;
				}
				return snapped;
			}
			case 1: {
				if (!MonsterAi.tryMove(speed >> 8, 0)) {
					// Snaps so that the right footprint corner (x plus 6) sits one pixel inside
					// the next tile boundary. Example with tiles of 16: x at 40 gives 56 masked to
					// 48, minus 7, which is 41.
					currentUnit.setPosition((originX + (TileMap.tileWidth << 8) & ~(TileMap.tileWidth - 1 << 8)) - 1536 - 256, posY);
					snapped = true;
				}
				return snapped;
			}
			case 2: {
				if (!MonsterAi.tryMove(0, speed >> 8)) {
					currentUnit.setPosition(posX, (originY + (TileMap.tileHeight << 8) & ~(TileMap.tileHeight - 1 << 8)) - 256 - 256);
					snapped = true;
				}
				return snapped;
			}
			case 3: {
				if (!MonsterAi.tryMove(-(speed >> 8), 0)) {
					// Snaps so that the left footprint corner (x minus 6) lies on the tile's left
					// edge. Example with tiles of 16: x at 40 gives 32 plus 6, which is 38.
					currentUnit.setPosition((originX & ~(TileMap.tileWidth - 1 << 8)) + 1536, posY);
					snapped = true;
				}
				return snapped;
			}
			default: {
				return snapped;
			}
		}
	}

	/**
	 * Slides the blocked unit 2 pixels sideways. For facing 0 (up), left counts as open when the
	 * cell to the left and the up-left diagonal are walkable, right likewise, and ahead is the
	 * cell straight up; the other facings use the same pattern rotated. If ahead is open, the unit
	 * slides toward the middle of its tile. If ahead is blocked, it picks the open side, or the
	 * side nearer its position when both are open.
	 */
	private static void steer(final int dir) {
		final int posX = currentUnit.getPosX();
		final int posY = currentUnit.getPosY();
		final int sideX = 2 - Math.abs(dir * 2 - 3);
		final int sideY = 1 - (dir / 2 << 1);
		final int edgeX = dir % 3 + dir / 3 - 1;
		final int edgeY = dir % 2 * (dir - 2);
		int canLeft = 0;
		int canRight = 0;
		int canAhead = 0;
		int leftDir = 0;
		int rightDir = 0;
		switch (dir) {
			case 0: {
				leftDir = 3;
				rightDir = 1;
				break;
			}
			case 1: {
				leftDir = 0;
				rightDir = 2;
				break;
			}
			case 2: {
				leftDir = 1;
				rightDir = 3;
				break;
			}
			case 3: {
				leftDir = 2;
				rightDir = 0;
				break;
			}
		}
		// The offsets work out per direction. For example, facing 1 probes (0,-1) and (1,-1) for
		// left, (0,1) and (1,1) for right, and (1,0) ahead.
		if (MonsterAi.isWalkableOffset(edgeX, edgeY) && MonsterAi.isWalkableOffset(sideX, -sideY) && Hero.isWalkable(leftDir, posX, posY)) {
			canLeft = 1;
		}
		if (MonsterAi.isWalkableOffset(-edgeX, -edgeY) && MonsterAi.isWalkableOffset(sideY, sideX) && Hero.isWalkable(rightDir, posX, posY)) {
			canRight = 1;
		}
		if (MonsterAi.isWalkableOffset(-edgeY, edgeX)) {
			canAhead = 1;
		}
		if (canLeft == 0 && canRight == 0 && canAhead == 0) {
			return;
		}
		switch (dir) {
			case 0: {
				int nearStart;
				// The position within the tile picks the slide. Example: facing up in the left
				// half of a tile with the cell ahead open slides right toward the middle; with
				// ahead blocked and both sides open, it slides left.
				if ((currentUnit.getPosX() >> 8) % TileMap.tileWidth < TileMap.tileHeight / 2) {
					nearStart = 1;
				} else {
					nearStart = 0;
				}
				int back;
				if (canAhead != 0) {
					back = ((nearStart == 0) ? 1 : 0);
				} else if (canLeft != 0 && canRight != 0) {
					back = nearStart;
				} else {
					back = canLeft;
				}
				if (back != 0) {
					MonsterAi.tryMove(-2, 0);
					return;
				}
				MonsterAi.tryMove(2, 0);
				return;
			}
			case 1: {
				int nearStart;
				if ((currentUnit.getPosY() >> 8) % TileMap.tileWidth < TileMap.tileHeight / 2) {
					nearStart = 1;
				} else {
					nearStart = 0;
				}
				int back;
				if (canAhead != 0) {
					back = ((nearStart == 0) ? 1 : 0);
				} else if (canLeft != 0 && canRight != 0) {
					back = nearStart;
				} else {
					back = canLeft;
				}
				if (back != 0) {
					MonsterAi.tryMove(0, -2);
					return;
				}
				MonsterAi.tryMove(0, 2);
				return;
			}
			case 2: {
				int nearEnd;
				if ((currentUnit.getPosX() >> 8) % TileMap.tileWidth >= TileMap.tileHeight / 2) {
					nearEnd = 1;
				} else {
					nearEnd = 0;
				}
				int back;
				if (canAhead != 0) {
					back = ((nearEnd == 0) ? 1 : 0);
				} else if (canLeft != 0 && canRight != 0) {
					back = nearEnd;
				} else {
					back = canLeft;
				}
				if (back != 0) {
					MonsterAi.tryMove(2, 0);
					return;
				}
				MonsterAi.tryMove(-2, 0);
				return;
			}
			case 3: {
				int nearEnd;
				if ((posY >> 8) % TileMap.tileWidth >= TileMap.tileHeight / 2) {
					nearEnd = 1;
				} else {
					nearEnd = 0;
				}
				int back;
				if (canAhead != 0) {
					back = ((nearEnd == 0) ? 1 : 0);
				} else if (canLeft != 0 && canRight != 0) {
					back = nearEnd;
				} else {
					back = canLeft;
				}
				if (back != 0) {
					MonsterAi.tryMove(0, 2);
					return;
				}
				MonsterAi.tryMove(0, -2);
				return;
			}
		}
	}

	/**
	 * Runs the same three probes as steer without moving and returns true if any of them is open,
	 * so states 1 and 4 only choose a direction the unit could slide around.
	 */
	private static boolean canSteer(final int dir) {
		final int posX = currentUnit.getPosX();
		final int posY = currentUnit.getPosY();
		final int sideX = 2 - Math.abs(dir * 2 - 3);
		final int sideY = 1 - (dir / 2 << 1);
		final int edgeX = dir % 3 + dir / 3 - 1;
		final int edgeY = dir % 2 * (dir - 2);
		int canLeft = 0;
		int canRight = 0;
		int canAhead = 0;
		int leftDir = 0;
		int rightDir = 0;
		switch (dir) {
			case 0: {
				leftDir = 3;
				rightDir = 1;
				break;
			}
			case 1: {
				leftDir = 0;
				rightDir = 2;
				break;
			}
			case 2: {
				leftDir = 1;
				rightDir = 3;
				break;
			}
			case 3: {
				leftDir = 2;
				rightDir = 0;
				break;
			}
		}
		if (MonsterAi.isWalkableOffset(edgeX, edgeY) && MonsterAi.isWalkableOffset(sideX, -sideY) && Hero.isWalkable(leftDir, posX, posY)) {
			canLeft = 1;
		}
		if (MonsterAi.isWalkableOffset(-edgeX, -edgeY) && MonsterAi.isWalkableOffset(sideY, sideX) && Hero.isWalkable(rightDir, posX, posY)) {
			canRight = 1;
		}
		if (MonsterAi.isWalkableOffset(-edgeY, edgeX)) {
			canAhead = 1;
		}
		if (canLeft == 0 && canRight == 0 && canAhead == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false when the boxes already overlap, so a unit touching the hero is never held in
	 * place by this check. It returns true only when the offset box would newly overlap the hero's
	 * box.
	 */
	private static boolean wouldCollideWithPlayer(final Monster monster, final int dx, final int dy) {
		final int[] hitBox = monster.getHitBox();
		final int[] heroBox = GameController.hero.getHitBox();
		if (GameTables.rectsOverlap(hitBox, heroBox)) {
			return false;
		}
		hitBox[0] += dx;
		hitBox[1] += dy;
		if (GameTables.rectsOverlap(hitBox, heroBox)) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts null because a shot's owner may be missing.
	 */
	public static void resetAttackTimer(final Monster monster) {
		if (monster != null) {
			monster.attackTicks = 0;
			monster.moving = true;
		}
	}

	/**
	 * Turns a direction and pixel distance into a step. The step runs only when Hero.isWalkable
	 * allows that direction, and a negative distance moves the other way under the same check.
	 */
	private static void moveUnitDirection(final int dir, final int distance) {
		int dx = 0;
		int dy = 0;
		switch (dir) {
			case 0: {
				dy = -distance;
				break;
			}
			case 1: {
				dx = distance;
				break;
			}
			case 2: {
				dy = distance;
				break;
			}
			case 3: {
				dx = -distance;
				break;
			}
		}
		if (Hero.isWalkable((byte) dir, currentUnit.getPosX(), currentUnit.getPosY())) {
			MonsterAi.tryMove(dx, dy);
		}
	}

	/**
	 * Ties count as vertical: equal gaps return true.
	 */
	private static boolean isCloserVertically() {
		final int x = currentUnit.getPosX() >> 8;
		final int y = currentUnit.getPosY() >> 8;
		final int heroX = GameController.hero.getPosX() >> 8;
		final int heroY = GameController.hero.getPosY() >> 8;
		if (MathUtils.abs(x - heroX) <= MathUtils.abs(y - heroY)) {
			return true;
		}
		return false;
	}

	/**
	 * Reverse of each direction, indexed 0 up, 1 right, 2 down and 3 left, so 0 and 2 swap and so
	 * do 1 and 3.
	 */
	public static int[] oppositeDirs = { 2, 3, 0, 1 };
	public static Monster taunter = null;
	public static boolean taunting = false;

}
