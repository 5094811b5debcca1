/*
 * Checks payment paths using QQSMS.paid, which the test sets itself. A paid trial exit stores
 * regData and unlocks the full version. Unpaid, key 0 and key 1 show the wings message, a death
 * returns to town with 5% HP, and the six mall entries give nothing. Paid, all six give their
 * items and the three one-off purchases are written to smsData and read back by loadSmsData. A
 * later unpaid new game is already registered and keeps the wings.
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
 * 付费：测试自己把 QQSMS.paid 设为已付时买下后续关卡（regData），此后不再询问；未付时天使之翼的限制、
 * 复活回城镇，商城六项都不给；已付时六项都给，一次性的三项记在 smsData。
 */
public class PurchaseTest {

	@Test
	public void fullGameThenWingsReviveAndMall() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	static void dismiss() {
		// Presses fire until the game is idle with no quest panel, at most 40 times.
		for (int i = 0; i < 40 && (!GameController.isIdle() || GameController.questPanelOpen); i++) Midp.press(-5, 5);
	}

	/** 身上的玛雅果实（消耗品 11）个数。 */
	static int fruits() {
		// Adds up the stack counts (element 0) of every entry with type 3 and id 11.
		int n = 0;
		for (int i = 0; i < Hero.inventoryList.size(); i++) {
			int[] item = (int[]) Hero.inventoryList.elementAt(i);
			if (item[1] == 3 && item[2] == 11) n += item[0];
		}
		return n;
	}

	public static class Body implements Runnable {
		public void run() {
			// paid is true only while the trial ends, so the purchase happens there and everything
			// after it runs unpaid.
			QQSMS.paid = true;
			toTrial();
			leaveTrial();
			QQSMS.paid = false;
			assertEquals(5, GameScreen.scene);
			assertTrue(GameController.hasRecord("regData"));
			assertTrue(MainMenu.fullVersion);
			// eventArgA is 1 after the purchase on the way out of the trial.
			assertEquals(1, GameController.eventArgA);
			dismiss();
			// 没有天使之翼：0 键飞行
			assertEquals(-1, Hero.equipSlots[5]);
			Midp.press(48, 5);
			assertEquals("需要到商城激活天使之翼", shown("confirm"));
			dismiss();
			// 荒野（城镇里技能键不起作用）：1 键技能 5
			GameController.hero.teleport(12 * 16 + 8 << 8, 40 * 16 + 8 << 8);
			Midp.press(0, 10);
			Midp.press(-5, 20);
			waitFor(5, 1);
			Midp.press(49, 5);
			assertEquals("需要到商城激活天使之翼", shown("confirm"));
			dismiss();
			// 死亡（到城镇时任务 1 已完成：新手保护已过）：付费复活未付，回城镇，生命 5%
			Hero.hpCurrent = 0;
			GameController.hero.checkDeathNow();
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return GameController.confirmOpen;
				}
			}, 10);
			assertEquals("是否复活？", shown("confirm"));
			// Yes with paid false does not complete the payment, so the hero goes back to map 0
			// with integer 5% of hpMax.
			Midp.press(-6, 5);
			waitFor(5, 0);
			assertEquals(Hero.hpMax * 5 / 100, Hero.hpCurrent);
			assertEquals(0, fruits());
			dismiss();
			// 商城：未付，六项都不给
			Midp.press(-7, 10);
			assertEquals(19, menuState());
			// The souls variable holds hpPotionCount, the counter the mall raises by 500.
			int level = Hero.level, exp = Hero.expCurrent, money = GameController.money, souls = Hero.hpPotionCount;
			for (int i = 0; i < 6; i++) {
				assertEquals(i, GameScreen.menu.selectedIndex);
				// Each entry is confirmed and must not open the text panel while unpaid; down
				// moves on to the next entry.
				Midp.press(-5, 5);
				assertFalse(GameController.textPanelActive);
				Midp.press(-2, 5);
			}
			assertEquals(level, Hero.level);
			assertEquals(exp, Hero.expCurrent);
			assertEquals(money, GameController.money);
			assertEquals(souls, Hero.hpPotionCount);
			assertEquals(0, fruits());
			assertFalse(MainMenu.boughtOne || MainMenu.boughtTwo || MainMenu.boughtThree);
			assertEquals(-1, Hero.equipSlots[5]);
			assertFalse(GameController.hasRecord("smsData"));
			// 已付：六项都给
			QQSMS.paid = true;
			for (int i = 0; i < 6; i++) {
				Midp.press(-5, 5);
				assertTrue(GameController.textPanelActive);
				dismiss();
				Midp.press(-2, 5);
			}
			QQSMS.paid = false;
			assertTrue(Hero.level > level || Hero.expCurrent > exp);
			// The six entries together add 110000 money, 500 to the counter, 5 fruits and the
			// wings in slot 5.
			assertEquals(money + 110000, GameController.money);
			assertEquals(souls + 500, Hero.hpPotionCount);
			assertEquals(5, fruits());
			assertTrue(MainMenu.boughtOne && MainMenu.boughtTwo && MainMenu.boughtThree);
			assertEquals(0, Hero.equipSlots[5]);
			// 一次性的三项在 smsData：启动时 loadSmsData 读回
			assertArrayEquals(new byte[] { 1, 1, 1 }, GameController.readRecord("smsData"));
			// The flags are cleared first so only loadSmsData can set them back.
			MainMenu.boughtOne = MainMenu.boughtTwo = MainMenu.boughtThree = false;
			GameController.loadSmsData();
			assertTrue(MainMenu.boughtOne && MainMenu.boughtTwo && MainMenu.boughtThree);
			// 有了天使之翼：0 键飞起来
			Midp.press(-7, 10);
			Midp.press(48, 5);
			assertFalse(GameController.confirmOpen);
			assertEquals(8, Hero.state);
			// 回标题再开新游戏（未付）：已注册，体验关结束时不再询问；翅膀仍在
			Midp.press(-6, 20);
			Midp.press(-3, 5);
			Midp.press(-5, 5);
			while (GameScreen.menu.selectedIndex != 5) Midp.press(-2, 5);
			Midp.press(-5, 5);
			Midp.press(-5, 20);
			toTrial();
			leaveTrial();
			assertEquals(5, GameScreen.scene);
			// The wings survive the new game.
			assertEquals(0, Hero.equipSlots[5]);
		}
	}
}
