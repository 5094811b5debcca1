/*
 * Drives the six-tab bag menu by key presses in town, after toTown has started a full-version game
 * there. The steps run in order and each depends on the inventory layout the previous one left: an
 * upgrade, an attachment, equipping, a potion, the quick slot, auto-use, sorting, unequipping, a
 * skill upgrade, the quest and achievement pages, and finally the system page. Menu state is read
 * through the field helper imported from TrialTest.
 */
package game.core;

import static game.core.TrialTest.*;
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import com.qq.sms.QQSMS;

import game.ai.Hero;
import support.Midp;

/**
 * 背包菜单（左软键）的六页，在城镇里（后续关卡已买下）用按键操作：物品页附魂、升级魂石、装备、使用、快捷栏、自动喝药、整理；
 * 装备页卸下；技能页用魂升级；任务页、成就页（装满四件时解锁，有横幅）；系统页的帮助、设置、退出到标题。
 */
public class BagTest {

	@Test
	public void sixTabs() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/**
	 * Negative game key codes used throughout: the arrows, fire, and the left and right soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	/** 从声音提示开新游戏，直接载入城镇（测试自己付费：到城镇时买下后续关卡），关掉提示。 */
	static void toTown() {
		Midp.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return GameScreen.scene == 2;
			}
		}, 15);
		Midp.press(RSK, 5);
		QQSMS.paid = true;
		MainMenu.newGame = true;
		GameController.spawnMapId = 0;
		GameScreen.instance.changeScene(11);
		waitFor(5, 0);
		QQSMS.paid = false;
		assertTrue(MainMenu.fullVersion);
		PurchaseTest.dismiss();
	}

	static void keys(int... codes) {
		// Each key gets 5 steps so the menu can react before the next one.
		for (int i = 0; i < codes.length; i++) Midp.press(codes[i], 5);
	}

	/** 站到格子 (x, y) 上。 */
	static void to(int x, int y) {
		// Teleports to the centre of the tile and then lets 5 steps pass.
		GameController.hero.teleport(x * 16 + 8 << 8, y * 16 + 8 << 8);
		Midp.press(0, 5);
	}

	static int[] item(int i) {
		return (int[]) Hero.inventoryList.elementAt(i);
	}

	static int[] worn(int slot) {
		return (int[]) Hero.skillSlots.elementAt(slot);
	}

	public static class Body implements Runnable {
		public void run() {
			toTown();
			// 背包：药剂、水晶 2、战靴、护符、戒指、魂石（种类 1、2 级）
			ShopManager.grantItem(ShopManager.createBasicItem(2));
			ShopManager.grantItem(ShopManager.createWeapon(1, 0));
			ShopManager.grantItem(ShopManager.createAmulet(0, 0));
			ShopManager.grantItem(ShopManager.createRelic(0, 0));
			ShopManager.grantItem(ShopManager.createEquipment(1, 2));
			// The left soft key opens the bag, which is menu state 4.
			Midp.press(LSK, 25);
			assertEquals(4, menuState());
			// 物品页：魂石升级（魂咒 8 个）
			keys(RIGHT, RIGHT, FIRE, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
			assertEquals("升级需消耗魂咒8个", shown("confirm"));
			keys(FIRE);
			// After the upgrade the hpPotionCount counter is 2 and the stone's level field (index
			// 4) is 3.
			assertEquals(2, Hero.hpPotionCount);
			assertEquals(3, item(5)[4]);
			// 水晶附魂：选“附魂”，再选魂石
			keys(LEFT, LEFT, LEFT, LEFT, FIRE, DOWN, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
			assertEquals(1, item(1)[4]);
			assertEquals(5, Hero.inventoryList.size());
			// 装备水晶、战靴、护符、戒指：四件装满解锁成就 6，显示横幅
			for (int i = 0; i < 4; i++) keys(FIRE, FIRE);
			// The crystal goes to slot 0, the boots to 3, the amulet to 1 and the ring to 2, with
			// kinds 0, 1, 6 and 7.
			int[] slots = { 0, 3, 1, 2 }, kinds = { 0, 1, 6, 7 };
			for (int i = 0; i < 4; i++) assertEquals(kinds[i], worn(slots[i])[1]);
			assertEquals(1, worn(0)[4]);
			// A full set of four unlocks achievement 6 and raises the banner (pickupActive with
			// pickupItem 6).
			assertEquals(1, MainMenu.achieveUnlocked[6]);
			assertEquals(true, field(GameController.class, GameScreen.subScreen, "pickupActive"));
			assertEquals(6, field(GameController.class, GameScreen.subScreen, "pickupItem"));
			// 使用药剂，放进快捷栏，自动喝药 30% → 40%
			Hero.hpCurrent = 10;
			keys(FIRE, FIRE);
			// From 10 HP one potion gives up to 100 more, capped at hpMax.
			assertEquals(Math.min(110, Hero.hpMax), Hero.hpCurrent);
			// The potion stack at index 0 drops to 19.
			assertEquals(19, item(0)[0]);
			keys(FIRE, DOWN, FIRE);
			assertArrayEquals(new short[] { 0, 19, -1, -1 }, MainMenu.quickSlots);
			// The left soft key inside the auto-use submenu must leave the value alone, so only
			// the RIGHT step changes 30 to 40.
			keys(UP, RIGHT, RIGHT, FIRE, LSK, FIRE, RIGHT, FIRE); // 自动喝药的小菜单里按左软键：什么也不做
			assertEquals(40, MainMenu.autoUsePercents[0]);
			// 整理（左软键）：消耗品排在前面
			ShopManager.grantItem(ShopManager.createWeapon(0, 0));
			ShopManager.grantItem(ShopManager.createConsumable(1));
			// Sorting puts the consumable (type 3) ahead of the basic item (type 1).
			keys(LSK);
			assertEquals(3, item(1)[1]);
			assertEquals(1, item(2)[1]);
			// 装备页：卸下水晶
			keys(RSK, LEFT, LEFT, FIRE, FIRE, FIRE);
			assertEquals(-1, worn(0)[0]);
			assertEquals(0, item(3)[1]);
			// 技能页：连击用魂升到 1 级
			Hero.souls = 1000;
			keys(RIGHT, FIRE, FIRE, FIRE);
			assertEquals("升级成功！", shown("confirm"));
			assertEquals(1, Hero.equipSlots[0]);
			assertTrue(Hero.souls < 1000);
			// 任务页：第一项是到城镇时接下的任务 2
			keys(FIRE, RSK, RIGHT, RIGHT, FIRE, FIRE);
			assertEquals("任务名：前往城镇", ((String[]) field(MainMenu.class, GameScreen.menu, "detailLines"))[0]);
			// 成就页：第 7 项是刚解锁的成就 6
			keys(RSK, RSK, RIGHT, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
			String[] lines = (String[]) field(MainMenu.class, GameScreen.menu, "achieveLines");
			assertEquals("成就名：" + MainMenu.achievementNames[6], lines[0]);
			// 系统页：帮助、设置（声音开关）、退出到标题
			keys(RSK, RIGHT, FIRE, DOWN, FIRE);
			assertEquals(true, field(MainMenu.class, GameScreen.menu, "showHelp"));
			keys(RSK, DOWN, FIRE, FIRE);
			// The settings toggle must leave sound enabled.
			assertTrue(app.gfx.SoundPlayer.enabled);
			keys(RSK, DOWN, DOWN, DOWN, FIRE);
			assertEquals("确定退出当前游戏？", shown("confirm"));
			Midp.press(FIRE, 20);
			// Confirming the exit returns to scene 3, the title.
			assertEquals(3, GameScreen.scene);
		}
	}
}
