/*
 * Exercises the town potion shop, armour shop and inn through key presses. talk stands below a
 * character and opens their service, and leave backs out to the game. Body buys and sells potions
 * and checks the money arithmetic. It buys the first gear entry, then rests at the inn with hp and
 * mp lowered.
 */
package game.core;

import static game.core.BagTest.*;
import static game.core.TrialTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

import game.ai.Hero;
import support.Midp;

/** 城镇的商店与旅馆，用按键操作：药剂店买 3 个、卖 2 个（一成的价钱），防具店买一件，旅馆休息回满生命与法力。 */
public class ShopTest {

	@Test
	public void buySellAndRest() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/** 在人物 (x, y) 下面按确定键：对话，再按一次打开他的商店或服务。 */
	static void talk(int x, int y) {
		to(x, y + 1);
		keys(UP, FIRE); // 朝上走一步才认出旁边的人物
		assertTrue(GameController.dialogActive);
		Midp.press(FIRE, 10);
	}

	/** 关掉商店回到游戏（多按的右软键会打开商城）。 */
	static void leave() {
		while (menuState() != 5) Midp.press(RSK, 5);
	}

	public static class Body implements Runnable {
		public void run() {
			toTown();
			GameController.money = 1000;
			// 药剂店（人物 4）：第一格小生命药剂，数量 3
			talk(14, 10);
			assertEquals(14, menuState());
			int price = ShopManager.getPrice((int[]) ShopManager.potionItems.elementAt(0));
			keys(FIRE, FIRE, FIRE, RIGHT, RIGHT, FIRE);
			assertTrue(GameController.confirmOpen);
			keys(FIRE);
			// Each potion is paid at full price: with a price of 10, 1000 becomes 970.
			assertEquals(1000 - 3 * price, GameController.money);
			// The count goes from 23 after buying 3 to 21 after selling 2, so the bag started with
			// 20 of this potion.
			assertEquals(23, item(0)[0]);
			// 右键切到出售：卖 2 个
			keys(RSK, RIGHT, FIRE, FIRE, FIRE, RIGHT, FIRE, FIRE);
			// The refund is a tenth of the total, with integer division: a price of 25 gives 2 *
			// 25 / 10 = 5.
			assertEquals(1000 - 3 * price + 2 * price / 10, GameController.money);
			assertEquals(21, item(0)[0]);
			leave();
			// 防具店（人物 5）：买第一件
			talk(18, 10);
			assertEquals(13, menuState());
			int[] gear = (int[]) ShopManager.gearItems.elementAt(0);
			// Money is raised so any gear price is affordable. The bought piece must appear in bag
			// slot 1 with the same type and level.
			int money = GameController.money = 100000;
			keys(FIRE, FIRE, FIRE, FIRE);
			assertEquals(money - ShopManager.getPrice(gear), GameController.money);
			assertEquals(gear[2], item(1)[2]);
			assertEquals(gear[1], item(1)[1]);
			leave();
			// 旅馆（人物 6）：是否需要休息？左软键“是”
			Hero.hpCurrent = 5;
			Hero.mpCurrent = 1;
			talk(6, 16);
			assertEquals("是否需要休息？", shown("confirm"));
			// Resting runs 60 frames before hp and mp are checked as full.
			Midp.press(LSK, 60);
			assertEquals(Hero.hpMax, Hero.hpCurrent);
			assertEquals(Hero.mpMax, Hero.mpCurrent);
		}
	}
}
