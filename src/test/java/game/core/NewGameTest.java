/*
 * Plays a new game through the intro up to the question of whether to watch the story, on map 81.
 * It then checks that the hero is in the object list, enabled and in view, that the five HUD
 * fields are set, that HP is full, and that the map holds monsters of exactly two labels.
 * Answering yes must open a dialog and start the tutorial at step 1.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import app.anim.TileMap;
import game.ai.Angel;
import game.ai.Hero;
import game.ai.Monster;
import support.Midp;

/** 新游戏：开始游戏、开场、载入，到序章（地图 81）：主角在画面上，HUD（血、魔、经验）就绪，有两种怪物；看剧情时天使开始教程。 */
public class NewGameTest {

	@Test
	public void newGameLoadsMap81() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		public void run() {
			TitleTest.pick(0);
			// Four fire presses pass the intro pages and start loading.
			for (int i = 0; i < 4; i++) Midp.press(-5, 4); // 开场的几页
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return GameScreen.scene == 5 && GameController.confirmOpen; // “是否观看剧情？”
				}
			}, 40);
			assertEquals(81, GameScreen.defaultParam);
			Hero hero = GameController.hero;
			// intersectsView confirms the hero is drawn inside the camera's view.
			assertTrue(GameController.gameObjects.contains(hero) && hero.isEnabled() && TileMap.intersectsView(hero));
			String[] hud = { "hudSprite", "heroHpBar", "heroMpBar", "heroExpBar", "battleUiImage" };
			for (int i = 0; i < hud.length; i++) assertNotNull(hud[i], TrialTest.field(GameController.class, GameScreen.subScreen, hud[i]));
			assertTrue(Hero.hpCurrent == Hero.hpMax && Hero.hpMax > 0 && Hero.mpMax > 0 && Hero.expToNextLevel > 0);
			HashSet kinds = new HashSet();
			// Distinct monster labels are counted through the set, so repeats of one kind count
			// once.
			for (int i = 0; i < GameController.enemies.size(); i++) kinds.add(((Monster) GameController.enemies.elementAt(i)).label);
			assertEquals(2, kinds.size());
			Midp.press(-6, 2); // 是：阿斯莫德出现，说第一句
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return GameController.dialogActive;
				}
			}, 5);
			// Answering yes turns on angelRefresh with the tutorial at step 1.
			assertTrue(GameController.angelRefresh);
			assertEquals(1, Angel.step);
		}
	}
}
