/*
 * Round-trips every saved field. set(k) writes a value that depends on k into each saved static.
 * saved(slot) saves and reads the record back with the time bytes zeroed. Body saves the set(1)
 * values to slot 2, overwrites everything with set(2), and loads slot 2. It then saves to slot 1
 * and requires identical bytes, which holds only if every written field is read back. The save
 * info record is checked on its own.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import game.ai.Hero;
import support.Midp;

/**
 * 存档格式的往返：存下的每一项（主角、物品、任务、地图记录、成就、快捷栏、标志……）经 RMS 读回，
 * 再存一次得到同样的字节（时间除外）；存档信息是 {等级, 年, 月, 日, 时, 分, 通关}。
 */
public class SaveLayoutTest {

	@Test
	public void everySavedFieldRoundTrips() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/**
	 * Prepends a count: counted(3, {a, b}) gives {3, a, b}. This is the entry form the bag and
	 * skill-slot vectors hold here.
	 */
	static int[] counted(int n, int[] item) {
		int[] entry = new int[item.length + 1];
		entry[0] = n;
		System.arraycopy(item, 0, entry, 1, item.length);
		return entry;
	}

	static Vector vector(int[]... items) {
		Vector v = new Vector();
		for (int i = 0; i < items.length; i++) v.addElement(items[i]);
		return v;
	}

	/** 存档里的所有东西都设成随 k 不同的值。 */
	static void set(int k) {
		// Every value depends on k. A field that failed to load would keep its set(2) value and
		// make the second save differ.
		Hero.level = (short) (5 + k);
		GameController.hardMode = k == 1;
		try {
			// keyFound is private, so it is set by reflection; any failure is rethrown unchecked
			// and fails the test.
			java.lang.reflect.Field f = GameController.class.getDeclaredField("keyFound");
			f.setAccessible(true);
			f.set(null, k == 1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		int[] none = { -1, -1 };
		Hero.skillSlots = vector(counted(1, ShopManager.createBasicItem(k)), none, none, counted(1, ShopManager.createWeapon(k, 1)));
		Hero.inventoryList = vector(counted(3 + k, ShopManager.createConsumable(k)), counted(k, ShopManager.createGem(52)));
		Hero.souls = 100 + k;
		Hero.expCurrent = 10 + k;
		Hero.expToNextLevel = 1000 + k;
		Hero.baseAttack = (short) (20 + k);
		Hero.baseDefense = (short) (30 + k);
		Hero.baseCrit = (short) (40 + k);
		Hero.hpBase = (short) (50 + k);
		Hero.mpBase = (short) (60 + k);
		Hero.extraWalkList = vector(new int[] { k, 0, 0 }, new int[] { k + 2, 0, 0 });
		Hero.pendingWalkList = vector(new int[] { 13, 5, k });
		Hero.hpPotionCount = 70 + k;
		// With k = 1, slot 5 becomes -1; with k = 2, it becomes 0. Both values go through the
		// save.
		Hero.equipSlots = new byte[] { (byte) k, 0, 0, -1, -1, (byte) (k - 2), -1 };
		GameController.killCount = 80 + k;
		GameController.potionsUsed = 90 + k;
		GameController.money = 1000 + k;
		GameController.savedChests = vector(new int[] { 1, 160, 80, k, 1000 });
		GameController.eventArgA = k;
		GameController.currentStage = 2 + k;
		GameController.portalActive = new byte[] { 1, (byte) (k - 2), -1, -1, -1, 1 };
		GameController.regionOpen = new byte[] { 1, 1, (byte) k, -1, -1, -1, -1 };
		GameController.exitsEnabled = k == 1;
		GameController.hpBonus = k;
		MainMenu.achieveUnlocked = new byte[15];
		MainMenu.achieveUnlocked[k] = 1;
		MainMenu.specialItemIds = new short[] { 73, (short) (k == 1 ? -1 : 108) };
		MainMenu.quickSlots = new short[] { (short) k, (short) (3 + k), -1, -1 };
		MainMenu.autoUsePercents = new byte[] { (byte) (10 * k), 20 };
		MainMenu.freeQuestCount = (short) (5 + k);
		MainMenu.keyQuestCount = (short) (6 + k);
		// A fresh 82-byte array is used so no flag left from an earlier call survives.
		GameScreen.subScreen.flagBytes = new byte[82];
		GameScreen.subScreen.flagBytes[0] = 1; // 到过城镇：城镇脚本不再重置主角
		GameScreen.subScreen.flagBytes[1] = (byte) k;
		GameController.flagCounter = 7 + k;
		MainMenu.fullVersion = k == 1;
		GameScreen.subScreen.unlockFlags = new byte[] { 1, 1, 1, 1, 1, (byte) (k - 1), 0, 0, 0 };
		// recalcStats derives hpMax and mpMax from the bases just set, so hp and mp are filled
		// only after it.
		GameTables.recalcStats();
		Hero.hpCurrent = Hero.hpMax;
		Hero.mpCurrent = Hero.mpMax;
	}

	/** 第 slot 格存档，时间（第 2–11 字节）清零。 */
	static byte[] saved(int slot) {
		assertTrue(GameController.saveGame(slot));
		byte[] data = GameController.readRecord("saveData" + slot);
		// Bytes 2 to 11 hold the save time. Zeroing them lets two saves made at different moments
		// compare equal.
		for (int i = 2; i < 12; i++) data[i] = 0;
		return data;
	}

	public static class Body implements Runnable {
		public void run() {
			GameController game = TablesTest.loadTables();
			set(1);
			byte[] first = saved(2);
			int[] info = GameController.readSaveInfo(2);
			// Level 6 is 5 + 1 from set(1); info[1] is the current calendar year.
			assertEquals(6, info[0]);
			assertEquals(Calendar.getInstance().get(Calendar.YEAR), info[1]);
			assertEquals(1, info[6]);
			// 改成另一组值，读档：载入城镇，读回第一组
			set(2);
			// Loading goes through town, so the wait requires scene 5, the level back at 6 (set(2)
			// had 7), and a hero. It waits up to 40.
			GameController.loadGame(2);
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return GameScreen.scene == 5 && Hero.level == 6 && GameController.hero != null;
				}
			}, 40);
			assertEquals(0, GameScreen.defaultParam);
			// The second save goes to a different record (slot 1) and is compared byte for byte
			// with the first.
			assertArrayEquals(first, saved(1));
		}
	}
}
