/*
 * Runs numbered script commands for a ScriptRunner. Each case of execute reads its arguments from
 * the ExecContext and then writes a result back, pauses the script for some frames, or changes
 * static game state such as camera scroll targets, the followed target and sub-screen enablement.
 * That state sits in static fields of GameController, GameScreen, TileMap and storedValue, so
 * every instance shares it. objectId is the one per-instance value. Codes with no case do nothing.
 */
package game.core;

import app.anim.TileMap;
import app.script.CommandHandler;
import app.script.ExecContext;
import app.script.ScriptRunner;
import game.ai.Angel;
import game.ai.UnitAi;

public final class CommandDispatcher implements CommandHandler {

	ScriptRunner script = null;
	public int objectId = 0;

	/**
	 * Cases ending in return have done their work; cases reaching break set no result.
	 */
	public final void execute(ExecContext exec, int cmd) {
		switch (cmd) {
			case 11:
				exec.setResult(this.objectId);
				return;
			case 22:
				if (UnitAi.bossFight) {
					exec.setResult(1);
					return;
				}

				exec.setResult(0);
				return;
			case 27:
				// The hero's raw position is passed to tileAt and compared with argument 0.
				if (TileMap.tileAt(GameController.hero.getPosX(), GameController.hero.getPosY()) == exec.intArg(0)) {
					exec.setResult(1);
					return;
				} else {
					exec.setResult(0);
					return;
				}

			case 28:
				exec.setResult(GameScreen.defaultParam);
				return;
			case 29:
				exec.setResult(GameScreen.lastMap);
				return;
			case 31:
				exec.waitFrames(exec.intArg(0));
				return;
			case 32: {
				int id = exec.intArg(0);
				boolean flag = exec.intArg(1) != 0;
				GameScreen.subScreen.setEnabledById(id, flag);
				return;
			}
			// Only index 0 is backed by storage; any other index leaves the result unset.
			case 33: {
				int index = exec.intArg(0);
				if (index == 0) {
					exec.setResult(storedValue);
					return;
				}
				break;
			}
			case 34: {
				int value = exec.intArg(0);
				int idx = exec.intArg(1);
				if (idx == 0) {
					storedValue = value;
					return;
				}
				break;
			}
			case 35: {
				// Center the camera on the given tile, clamped to the map bounds
				int tileY = exec.intArg(0);
				// Argument 0 is the row and argument 1 the column.
				int tileX = exec.intArg(1);
				int halfWidth = GameScreen.screenWidth / 2;
				int halfHeight = GameScreen.screenHeight / 2;
				// Both axes scale by tileHeight; with tileHeight 16 and screenWidth 240, column 10
				// gives 160 - 120 = 40.
				GameController.scrollTargetX = tileX * TileMap.tileHeight - halfWidth;
				if (tileX < 0) {
					GameController.scrollTargetX = tileX * TileMap.tileHeight / 2 - halfWidth;
				}

				// A target below zero becomes half a tile rather than zero.
				if (GameController.scrollTargetX < 0) {
					GameController.scrollTargetX = TileMap.tileHeight / 2;
				}

				// Caps the target so the view's far edge stops at the map's last pixel.
				if (GameController.scrollTargetX > TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth) {
					GameController.scrollTargetX = TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth;
				}

				GameController.scrollTargetY = tileY * TileMap.tileHeight - halfHeight;
				if (tileY < 0) {
					GameController.scrollTargetY = tileY * TileMap.tileHeight / 2 - halfHeight;
				}

				if (GameController.scrollTargetY < 0) {
					GameController.scrollTargetY = TileMap.tileHeight / 2;
				}

				if (GameController.scrollTargetY > TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight) {
					GameController.scrollTargetY = TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight;
				}

				TileMap.setPosition(GameController.scrollTargetX, GameController.scrollTargetY);
				// The fixed view turns off following, then the script waits 20 frames.
				GameController.followCamera = false;
				exec.waitFrames(20);
				return;
			}
			case 41: {
				int targetId = exec.intArg(0);
				// Cleared first so an unmatched id keeps no stale target; followCamera is then
				// left unchanged.
				GameController.cameraTarget = null;
				if (GameController.hero.objectId != targetId) {
					for (int idx = 0; idx < GameController.gameObjects.size(); idx++) {
						Object obj = GameController.gameObjects.elementAt(idx);
						if (obj instanceof Angel) {
							Angel angel = (Angel) obj;
							if (angel.objectId == targetId) {
								GameController.cameraTarget = angel;
								break;
							}
						}
					}
				} else {
					GameController.cameraTarget = GameController.hero;
				}

				if (GameController.cameraTarget != null) {
					GameController.followCamera = true;
					// Positions are shifted right 8 bits, i.e. divided by 256, before being passed
					// to followTarget.
					TileMap.followTarget(GameController.cameraTarget.getPosX() >> 8, GameController.cameraTarget.getPosY() >> 8);
					return;
				}
				break;
			}
			case 72: {
				String strVal = exec.stringArg(0);
				System.out.println(strVal);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Starts at -1 until command 34 writes index 0.
	 */
	public static int storedValue = -1;
}
