package game.core;

import app.anim.TileMap;
import app.script.CommandHandler;
import app.script.ExecContext;
import app.script.ScriptRunner;
import game.ai.Angel;
import game.ai.UnitAi;

public final class CommandDispatcher implements CommandHandler {

	ScriptRunner context = null;
	public int counter = 0;

	public final void execute(ExecContext exec, int cmd) {
		switch (cmd) {
			case 11:
				exec.pushInt(this.counter);
				return;
			case 22:
				if (UnitAi.attacking) {
					exec.pushInt(1);
					return;
				}

				exec.pushInt(0);
				return;
			case 27:
				if (TileMap.tileAt(GameController.hero.getPosX(), GameController.hero.getPosY()) == exec.typeOfArg(0)) {
					exec.pushInt(1);
					return;
				} else {
					exec.pushInt(0);
					return;
				}

			case 28:
				exec.pushInt(GameScreen.defaultParam);
				return;
			case 29:
				exec.pushInt(GameScreen.pendingScene);
				return;
			case 31:
				exec.setArgCount(exec.typeOfArg(0));
				return;
			case 32: {
				int scene = exec.typeOfArg(1);
				boolean flag = exec.typeOfArg(0) != 0;
				GameScreen.subScreen.onSceneChange(scene, flag);
				return;
			}
			case 33: {
				int value = exec.typeOfArg(0);
				if (value == 0) {
					exec.pushInt(storedValue);
					return;
				}
				break;
			}
			case 34: {
				int value = exec.typeOfArg(0);
				int idx = exec.typeOfArg(1);
				if (idx == 0) {
					storedValue = value;
					return;
				}
				break;
			}
			case 35: {
				// Center the camera on the given tile, clamped to the map bounds
				int idx = exec.typeOfArg(0);
				int tileX = exec.typeOfArg(1);
				int halfWidth = GameScreen.screenWidth / 2;
				int halfHeight = GameScreen.screenHeight / 2;
				GameController.cameraX = tileX * TileMap.tileHeight - halfWidth;
				if (tileX < 0) {
					GameController.cameraX = tileX * TileMap.tileHeight / 2 - halfWidth;
				}

				if (GameController.cameraX < 0) {
					GameController.cameraX = TileMap.tileHeight / 2;
				}

				if (GameController.cameraX > TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth) {
					GameController.cameraX = TileMap.mapWidth * TileMap.tileHeight - GameScreen.screenWidth;
				}

				GameController.cameraY = idx * TileMap.tileHeight - halfHeight;
				if (idx < 0) {
					GameController.cameraY = idx * TileMap.tileHeight / 2 - halfHeight;
				}

				if (GameController.cameraY < 0) {
					GameController.cameraY = TileMap.tileHeight / 2;
				}

				if (GameController.cameraY > TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight) {
					GameController.cameraY = TileMap.mapHeight * TileMap.tileHeight - GameScreen.screenHeight;
				}

				TileMap.setPosition(GameController.cameraX, GameController.cameraY);
				GameController.cameraFollowing = false;
				exec.setArgCount(20);
				return;
			}
			case 41: {
				int targetId = exec.typeOfArg(0);
				if (GameController.hero.id != targetId) {
					for (int idx = 0; idx < GameController.gameObjects.size(); idx++) {
						Object obj = GameController.gameObjects.elementAt(idx);
						if (obj instanceof Angel) {
							Angel angel = (Angel) obj;
							if (angel.id == targetId) {
								GameController.cameraTarget = angel;
								break;
							}
						}
					}
				} else {
					GameController.cameraTarget = GameController.hero;
				}

				if (GameController.cameraTarget != null) {
					GameController.cameraFollowing = true;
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

	public static int storedValue = -1;
}
