/*
 * Recomputes the game's prices with closed formulas. After the tables load and the shop is
 * refreshed, each of the 30 armour shop entries is checked against its level and bonus formula.
 * The crystal house soul stone is checked against stonePrice. Three enchantments compound a
 * crystal's price and a fourth is refused. Upgrading the stone draws on hpPotionCount.
 */
package game.core;

import static org.junit.Assert.*;

import org.junit.Test;

import game.ai.Hero;
import support.Midp;

/**
 * 价钱（水晶与药剂见 TablesTest）：防具店的战靴、护符、戒指随等级与附加属性；魂石随等级；
 * 附魂把魂石的价钱加到水晶上，最多三次；升级魂石花魂咒 3n²-2n 个，不够时不升。
 */
public class ShopPriceTest {

	@Test
	public void gearSoulStonesEnchantAndUpgrade() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/**
	 * Worked values: stonePrice(1) = (1 + 18 + 19) * 20 * 1 = 760, and stonePrice(2) = (4 + 36 +
	 * 19) * 40 = 2360.
	 */
	static int stonePrice(int level) {
		return (level * level + 18 * level + 19) * 20 * level;
	}

	public static class Body implements Runnable {
		public void run() {
			TablesTest.loadTables();
			ShopManager.refreshShop();
			// 防具店：10 双战靴、10 个护符、10 个戒指，第 i 级的价钱 (i²+20i)(4+k·附加)i+100
			assertEquals(30, ShopManager.gearItems.size());
			int bonuses = 0;
			for (int n = 0; n < 30; n++) {
				int[] e = (int[]) ShopManager.gearItems.elementAt(n);
				if (e[1] == 1) bonuses += e[6];
				// i is the 1-based level from e[2]. Type 1 uses its bonus count e[6] directly,
				// while other types count any bonus as 1. k is 70 for type 6 and 35 otherwise.
				// Example: level 1 boots with no bonus cost (1 + 20) * 4 * 1 + 100 = 184.
				int i = e[2] + 1, bonus = e[1] == 1 ? e[6] : e[6] > 0 ? 1 : 0, k = e[1] == 6 ? 70 : 35;
				// Entries come in blocks of ten: indices 0 to 9 are type 1, 10 to 19 type 6, 20 to
				// 29 type 7.
				assertEquals(new int[] { 1, 6, 7 }[n / 10], e[1]);
				assertEquals((i * i + 20 * i) * (4 + k * bonus) * i + 100, ShopManager.getPrice(e));
			}
			assertTrue("战靴带附加属性的只有两成左右", bonuses < 10);
			// 水晶屋的魂石
			int[] stone = (int[]) ShopManager.extraItems.elementAt(6);
			assertEquals(2, stone[1]);
			assertEquals(stonePrice(stone[4]), ShopManager.getPrice(stone));
			// 附魂：水晶的价钱 (p·100/t[n-1] + 魂石价钱)·t[n]/100，t = 100, 120, 150, 200
			int[] crystal = SaveLayoutTest.counted(1, ShopManager.createBasicItem(0));
			int[] seal = SaveLayoutTest.counted(1, ShopManager.createEquipment(0, 1));
			int[] t = { 100, 120, 150, 200 };
			int price = ShopManager.getPrice(crystal);
			for (int n = 1; n <= 3; n++) {
				assertTrue(ShopManager.applyReforge(crystal, seal));
				// Each step divides out the previous multiplier, adds a level-1 stone, and applies
				// the next multiplier, with integer division at each stage. Starting from 1000:
				// (1000 * 100 / 100 + 760) * 120 / 100 = 2112.
				price = (price * 100 / t[n - 1] + stonePrice(1)) * t[n] / 100;
				assertEquals(price, ShopManager.getPrice(crystal));
			}
			// A fourth enchant is refused and leaves the price as it was.
			assertFalse(ShopManager.applyReforge(crystal, seal));
			assertEquals(price, ShopManager.getPrice(crystal));
			// 升级魂石：1 级要 1 个魂咒，2 级要 8 个
			Hero.hpPotionCount = 8;
			assertTrue(ShopManager.upgradeEquipment(seal));
			assertEquals(7, Hero.hpPotionCount);
			assertEquals(2, seal[4]);
			assertEquals(stonePrice(2), ShopManager.getPrice(seal));
			Hero.hpPotionCount = 7;
			assertFalse(ShopManager.upgradeEquipment(seal));
			assertEquals(7, Hero.hpPotionCount);
			assertEquals(2, seal[4]);
		}
	}
}
