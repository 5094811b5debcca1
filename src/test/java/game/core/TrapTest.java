/*
 * Loads the wild map as an exit would and tests its fixtures in order. It opens the chest and
 * breaks a breakable from the left. It drops loot from a disabled monster and walks onto it.
 * Finally it uses the portal's travel list to return to town. Item counts are compared with the
 * count taken before the chest.
 */
package game.core;

import static org.junit.Assert.*;

import org.junit.Test;

import game.ai.Hero;
import game.ai.Monster;
import game.ai.Trap;
import support.Midp;

/** 荒野里的机关：宝箱给物品，可破坏物被打碎，掉落物走过去就捡起；传送门打开传送列表，选中的地图就去。 */
public class TrapTest {

	@Test
	public void chestBreakablePickupPortal() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		public void run() {
			// 像出口那样载入荒野：宝箱 (10, 5)，可破坏物 (8, 24)、(9, 24)，传送门 (30, 25)
			TrialTest.toMap(1);
			// The chest is trap 0 and the breakable is trap 1 in the loaded order.
			Trap chest = (Trap) GameController.traps.elementAt(0), breakable = (Trap) GameController.traps.elementAt(1);
			int items = Hero.inventoryList.size();
			TravelTest.to(10, 7);
			TravelTest.walk(-1, 8); // 走到宝箱前，面朝它
			Midp.press(-5, 10);
			// Animation index 1 shows the opened chest, and the bag gains one item.
			assertEquals(1, chest.getAnimIndex());
			assertEquals(items + 1, Hero.inventoryList.size());
			Midp.press(-5, 10);
			// 从左边打可破坏物
			TravelTest.to(6, 24);
			TravelTest.walk(-4, 6);
			Midp.press(-5, 30);
			assertEquals(1, breakable.mode);
			assertFalse(breakable.isEnabled());
			// 怪物掉下的东西：走近就捡起
			Monster monster = (Monster) GameController.enemies.elementAt(0);
			monster.setEnabled(false);
			GameTables.dropItem(ShopManager.createConsumable(4), monster, 0);
			// dropItem appends the loot to sprites, so the last element is the new drop.
			Trap loot = (Trap) GameController.sprites.lastElement();
			// The hero starts three tiles below the loot and walks up into it; armed turns false
			// once it is picked up.
			TravelTest.to(loot.getPosX() >> 12, (loot.getPosY() >> 12) + 3);
			TravelTest.walk(-1, 10);
			assertFalse(loot.armed);
			assertEquals(items + 2, Hero.inventoryList.size());
			// 传送门：站到门前按 5 键是传送列表，选第一项（城镇）就去
			TravelTest.to(29, 27);
			TravelTest.walk(-1, 6);
			Midp.press(-5, 10);
			// Menu state 10 is the travel list; confirming its first entry loads map 0, the town.
			assertEquals(10, TrialTest.menuState());
			Midp.press(-5, 10);
			TrialTest.waitFor(5, 0);
		}
	}
}
