/*
 * Puts the hero on map 1 at a fixed tile, starting a new game first when map 1 is not already
 * loaded. It also places a chosen monster a set distance below the hero, and waits for conditions
 * through the harness.
 */
package game.ai;

import java.util.function.BooleanSupplier;

import game.core.GameController;
import game.core.GameScreen;
import game.core.GameTables;
import support.Midp;

/**
 * 这些测试的出发点：新游戏到了序章（地图 81）后，像出口那样直接载入荒野（地图 1，第 14 列 8–22 行是墙），
 * 主角放在离出口远些的 (6, 20)。主角是城镇的 defaultHero（命令 21）给的 1 级主角，脚本变量 1 是 1（不在体验关）。
 */
final class Field {

	private Field() {}

	static Hero enter() {
		// When map 1 is already loaded, the whole start-up sequence is skipped and only the hero
		// is moved.
		if (GameScreen.defaultParam != 1) {
			until(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return GameScreen.scene == 2;
				}
			});
			Midp.press(-7, 5); // 不开声音
			for (int i = 0; i < 5; i++) Midp.press(-5, 15); // 开始游戏，四页前言
			until(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return GameScreen.scene == 5 && GameScreen.defaultParam == 81;
				}
			});
			GameTables.initStats();
			GameController.eventArgA = 1;
			GameController.spawnMapId = 1;
			GameScreen.instance.changeScene(11);
			until(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return GameScreen.scene == 5 && GameScreen.defaultParam == 1;
				}
			});
		}
		// Tile (6, 20) with 16-pixel tiles has its centre at 6*16+8 = 104 and 20*16+8 = 328,
		// shifted into 8.8 fixed point. The shift binds looser than + here.
		GameController.hero.teleport(6 * 16 + 8 << 8, 20 * 16 + 8 << 8);
		Midp.press(0, 20);
		return GameController.hero;
	}

	/** 第 i 只怪物，放在主角下方 dy 像素处（主角在地图 1 开始时朝下）。 */
	static Monster monster(int i, int dy) {
		Monster m = (Monster) GameController.enemies.elementAt(i);
		// dy is in pixels and is shifted into the same 8.8 fixed point as the hero's position.
		m.setPosition(GameController.hero.getPosX(), GameController.hero.getPosY() + (dy << 8));
		return m;
	}

	static void until(BooleanSupplier done) {
		Midp.waitFor(done, 40);
	}
}
