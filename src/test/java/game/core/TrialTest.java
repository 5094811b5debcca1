/*
 * Provides navigation helpers used across these tests and checks the trial restrictions. toTrial
 * starts a new game from the prompt through map 81 to map 77, declining story and tutorial.
 * leaveTrial teleports onto the exit ring and handles both the title and town outcomes, and toMap
 * combines these with the paid flag to load any map. Body checks that the mall, unequipping,
 * loading and saving are blocked. It then checks that an unpaid exit returns to the title without
 * writing regData, and that cleared data makes a new game ask for difficulty.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import game.ai.Hero;
import game.ai.UnitAi;
import support.Midp;

/** 体验关（序章 81、试炼之地 77）的限制，短信计费替身未付：体验关结束时不买后续关卡就回到标题画面。 */
public class TrialTest {

	@Test
	public void trialLimitsThenUnpaidEndOfTrialBackToTitle() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/** 静态字段（或 o 的字段）的值。 */
	public static Object field(Class c, Object o, String name) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 提示框（confirm）或文字框（textPanel）的文字。 */
	static String shown(String panel) {
		// "confirm" reads confirmLines. When the panel's lines are null this returns null instead
		// of joining.
		String[] lines = (String[]) field(GameController.class, null, panel + "Lines");
		return lines == null ? null : String.join("", lines);
	}

	/** 主菜单对象（游戏中的菜单也是它）的状态。 */
	static int menuState() {
		return ((Byte) field(MainMenu.class, GameScreen.menu, "state")).intValue();
	}

	static void waitFor(final int scene, final int map) {
		Midp.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// A negative map skips the map check; otherwise the map must match and a hero must
				// exist. After the wait, 10 idle frames follow.
				return GameScreen.scene == scene && (map < 0 || GameScreen.defaultParam == map && GameController.hero != null);
			}
		}, 40);
		Midp.press(0, 10);
	}

	/** 从声音提示或主菜单开始新游戏，不看剧情、不开教程，到试炼之地 77。 */
	static void toTrial() {
		Midp.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return GameScreen.scene == 2 || GameScreen.scene == 3;
			}
		}, 15);
		if (GameScreen.scene == 2) Midp.press(-7, 5); // 声音：否
		Midp.press(-5, 20); // 开始游戏
		assertEquals("没有通关记录：不问难度", 15, GameScreen.scene);
		// Four confirm presses pass the screens between scene 15 and map 81.
		for (int i = 0; i < 4; i++) Midp.press(-5, 15);
		waitFor(5, 81);
		assertEquals("是否观看剧情？", shown("confirm"));
		Midp.press(-7, 10);
		waitFor(5, 77);
		assertEquals("是否开启教程？", shown("confirm"));
		Midp.press(-7, 20);
		while (GameController.textPanelActive) Midp.press(-5, 10);
	}

	/** 已付费走完体验关，再像出口那样载入地图 map。 */
	static void toMap(int map) {
		toTrial();
		com.qq.sms.QQSMS.paid = true;
		leaveTrial();
		Midp.press(-5, 10);
		// spawnMapId must be set before requestState(11) so the load picks up the target map.
		GameController.spawnMapId = map;
		GameController.requestState((byte) 11);
		waitFor(5, map);
	}

	/** 从 77 走进上边的光圈去城镇：体验关结束（脚本命令 21）。 */
	static void leaveTrial() {
		// Tile (15, 5) centre, in the same fixed-point form as TravelTest.to.
		GameController.hero.teleport(15 * 16 + 8 << 8, 5 * 16 + 8 << 8);
		Midp.press(0, 10);
		Midp.press(-5, 20);
		Midp.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// && binds tighter than ||: either the title (unpaid) or town map 0 with a hero
				// (paid).
				return GameScreen.scene == 3 || GameScreen.scene == 5 && GameScreen.defaultParam == 0 && GameController.hero != null;
			}
		}, 40);
		Midp.press(0, 10);
		if (GameScreen.scene == 5) { // 到了城镇：任务 1（初次战斗）完成，奖励面板两页
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return GameController.questPanelOpen;
				}
			}, 10);
			assertTrue(GameTables.isQuestDone(1));
			// Two presses, one per reward page.
			Midp.press(-5, 5);
			Midp.press(-5, 10);
		}
	}

	public static class Body implements Runnable {
		public void run() {
			toTrial();
			assertFalse(MainMenu.fullVersion);
			assertEquals(0, GameController.eventArgA);
			// 右软键：商城
			Midp.press(-7, 5);
			assertEquals("体验关暂无法使用", shown("confirm"));
			Midp.press(-5, 5);
			// 左软键：菜单；装备页选中穿着的第一件，子菜单“卸下”
			Midp.press(-6, 20);
			assertEquals(4, menuState());
			// Keeps the worn entry's reference so assertSame can prove the slot was not replaced.
			int[] worn = (int[]) Hero.skillSlots.elementAt(0);
			for (int i = 0; i < 3; i++) Midp.press(-5, 5);
			assertEquals("体验模式无法操作", shown("confirm"));
			assertSame(worn, Hero.skillSlots.elementAt(0));
			Midp.press(-5, 5);
			Midp.press(-7, 5);
			// 系统页：商城、读取、保存
			Midp.press(-3, 5);
			Midp.press(-5, 5);
			Midp.press(-5, 5);
			assertEquals("体验关暂无法使用", shown("textPanel"));
			assertEquals(4, menuState());
			// Each row sets map, trial flag and save flag; the first three rows each block in a
			// different way.
			int[][] cases = { { 77, 0, 1 }, { 80, 0, 1 }, { 0, 1, 1 }, { 0, 0, 0 } }; // 地图、trialActive、saveAllowed
			for (int i = 0; i < cases.length; i++) {
				GameScreen.defaultParam = cases[i][0];
				UnitAi.trialActive = cases[i][1] == 1;
				GameController.saveAllowed = cases[i][2] == 1;
				for (int item = 3; item <= 4; item++) {
					// In the last row, where every flag is off, only item 4 is tried.
					if (item == 4 || i < 3) {
						Midp.press(-5, 5);
						while (GameScreen.menu.selectedIndex != item) Midp.press(-2, 5);
						Midp.press(-5, 5);
						assertEquals("体验关暂无法使用", shown("textPanel"));
						// Item 3 must leave storyMode false and item 4 must leave saveMode false,
						// so neither screen was entered.
						assertFalse((Boolean) field(MainMenu.class, GameScreen.menu, item == 3 ? "storyMode" : "saveMode"));
					}
				}
			}
			// Restores the trial map and flags before closing the menu and leaving the trial.
			GameScreen.defaultParam = 77;
			UnitAi.trialActive = false;
			GameController.saveAllowed = true;
			Midp.press(-5, 5);
			Midp.press(-7, 5);
			Midp.press(-7, 20);
			assertEquals(5, menuState());
			// 体验关结束：未付费回到标题画面，不记下注册
			leaveTrial();
			assertEquals(3, GameScreen.scene);
			assertFalse(GameController.hasRecord("regData"));
			// 通关之后（passData）开始游戏才问难度
			GameController.savePassData();
			Midp.press(-5, 20);
			assertEquals(23, GameScreen.scene);
		}
	}
}
