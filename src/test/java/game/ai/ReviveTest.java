/*
 * Covers the hero's death and the revive choice in three rounds. die() keeps the hero at 1 HP next
 * to an aggressive monster until state 24 and the confirm dialog appear. The first round has a
 * Maya fruit, which is consumed for a revive in place (state 25, full HP). The second round has no
 * fruit, so the paid revive is declined and the hero returns to town with 5% HP. The third removes
 * the finished-quest record, and a dead hero then stays at zero or below HP.
 */
package game.ai;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import game.core.GameController;
import game.core.GameScreen;
import game.core.ShopManager;
import support.Midp;

/** 死亡：出现复活的选择；有玛雅果实时用掉一个原地复活，没有时问付费复活，未付费回城镇，HP 5%。 */
public class ReviveTest {

	@Test
	public void revive() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		/** 让怪物打倒只剩 1 点 HP 的主角，等到复活的选择出现；然后让那只怪物停下，等飞着的子弹消失。 */
		static void die() {
			Monster m = Field.monster(1, 30);
			m.setEnabled(true);
			for (int i = 0; i < 80 && !(Hero.state == 24 && GameController.confirmOpen); i++) {
				if (Hero.state != 24) {
					Hero.hpCurrent = 1;
					Field.monster(1, 30).aggressive = true;
				}
				Midp.press(0, 2);
			}
			assertTrue(GameController.confirmOpen);
			// The attacker is disabled before the wait so it cannot strike again while the choice
			// is pending.
			m.setEnabled(false);
			Midp.press(0, 30);
		}

		public void run() {
			Field.enter();
			// A {1, 0, 0} entry marks quest 1 as done, which switches off the low-HP refill that
			// would otherwise keep the hero alive.
			Hero.extraWalkList.addElement(new int[] { 1, 0, 0 }); // 任务 1 完成了（在那之前 HP 低于 300 就回满）
			GameScreen.subScreen.flagBytes[0] = 1; // 到过城镇
			ShopManager.grantItem(ShopManager.createConsumable(11)); // 一个玛雅果实
			die();
			// With a fruit in the bag the dialog offers the fruit instead of the paid revive.
			assertTrue(GameController.useMagicFruit);
			Midp.press(-6, 2); // 是：用玛雅果实
			assertEquals(25, Hero.state);
			Field.until(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return Hero.state == 0;
				}
			});
			assertEquals(Hero.hpMax, Hero.hpCurrent);
			// The fruit is an inventory entry with type 3 and id 11, and none may remain after it
			// is used.
			for (int i = 0; i < Hero.inventoryList.size(); i++) {
				int[] item = (int[]) Hero.inventoryList.elementAt(i);
				assertFalse("玛雅果实用掉了", item[1] == 3 && item[2] == 11);
			}
			die();
			assertFalse(GameController.useMagicFruit);
			Midp.press(-6, 2); // 是：付费复活（替身答未付）→ 回城镇
			Field.until(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return GameScreen.scene == 5 && GameScreen.defaultParam == 0;
				}
			});
			assertEquals(0, Hero.state);
			// Integer 5%: for hpMax 300 the hero wakes with 15 HP.
			assertEquals(Hero.hpMax * 5 / 100, Hero.hpCurrent);
			// 任务 1 完成前（新手的回血）死了：倒下时不回血
			Hero.extraWalkList.removeAllElements();
			// Without the quest 1 record the death must not refill HP, so the value stays at or
			// below zero after 15 steps.
			Hero.hpCurrent = -1000;
			GameController.hero.checkDeathNow();
			Midp.press(0, 15);
			assertEquals(24, Hero.state);
			assertTrue("HP " + Hero.hpCurrent, Hero.hpCurrent <= 0);
		}
	}
}
