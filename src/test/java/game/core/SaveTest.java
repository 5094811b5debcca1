/*
 * Saves and loads through the bag's system page and through the title's continue menu, using only
 * keys. Body gives the hero 77 souls, 1234 money, an item and quest 13, then saves to the second
 * slot. scramble wipes those values. Loading from the bag, then from the title, must bring them
 * back. loaded waits for town, clicks through the return dialogue, and asserts the restored state.
 */
package game.core;

import static game.core.BagTest.*;
import static game.core.TrialTest.*;
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import game.ai.Hero;
import support.Midp;

/**
 * 存档与读档，用按键操作：在背包的系统页存到第 2 格（第 1 格是自动存档），改乱之后在系统页读回；
 * 退出到标题，从“继续游戏”再读一次。读档恢复主角、物品与任务进度。
 */
public class SaveTest {

	@Test
	public void saveThenLoadFromBagAndTitle() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/** 改乱存过的东西。 */
	static void scramble() {
		// These four are exactly what loaded checks against the values Body set.
		Hero.souls = 0;
		GameController.money = 0;
		Hero.inventoryList = new Vector();
		Hero.pendingWalkList = new Vector();
	}

	/** 等读档载入城镇，看完回城镇的剧情；主角、物品、任务都回来了。 */
	static void loaded() {
		Midp.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Souls equal 77 only after the save has been read back, because scramble zeroed
				// them.
				return GameScreen.scene == 5 && Hero.souls == 77 && GameController.hero != null;
			}
		}, 40);
		// Key code 0 only advances frames.
		Midp.press(0, 10);
		while (GameController.dialogActive || !Hero.inputEnabled) Midp.press(FIRE, 10);
		assertEquals(0, GameScreen.defaultParam);
		assertEquals(1234, GameController.money);
		assertEquals(2, Hero.inventoryList.size());
		assertEquals(3, item(1)[2]);
		assertTrue(GameTables.isQuestActive(13));
		assertTrue(GameTables.isQuestActive(12));
		assertTrue(MainMenu.fullVersion);
	}

	public static class Body implements Runnable {
		public void run() {
			toTown();
			Hero.souls = 77;
			GameController.money = 1234;
			ShopManager.grantItem(ShopManager.createBasicItem(3));
			GameTables.addQuest(13);
			// 系统页：保存（光标从第 2 格开始）
			Midp.press(LSK, 25);
			keys(LEFT, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
			assertEquals(1, GameScreen.menu.selectedIndex);
			keys(UP, FIRE);
			assertEquals("保存成功", shown("textPanel"));
			// Record names count from 0: the second slot is saveData1. saveData0, the autosave
			// slot, stays unwritten in this run.
			assertTrue(GameController.hasRecord("saveData1"));
			assertFalse(GameController.hasRecord("saveData0"));
			// 读取第 2 格
			scramble();
			// scramble ran just before, so a passing loaded() proves the load restored the values.
			keys(FIRE, RSK, UP, FIRE, FIRE);
			loaded();
			// 退出到标题，继续游戏：三格，第 2 格是主角这一级的存档
			Midp.press(LSK, 25);
			// Five DOWNs instead of four reach the quit-to-title entry.
			keys(LEFT, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
			Midp.press(FIRE, 20);
			assertEquals(3, GameScreen.scene);
			scramble();
			TitleTest.pick(1);
			assertEquals(18, GameScreen.scene);
			int[][] slots = (int[][]) field(MainMenu.class, GameScreen.menu, "saveSlots");
			assertEquals(3, slots.length);
			// slots[i][0] holds the level stored in each slot; the second slot must show the level
			// just loaded.
			assertEquals(Hero.level, slots[1][0]);
			while (GameScreen.menu.selectedIndex != 1) Midp.press(DOWN, 5);
			Midp.press(FIRE, 5);
			loaded();
		}
	}
}
