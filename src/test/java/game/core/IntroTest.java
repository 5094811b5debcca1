/*
 * Starts a game on a fresh device, with no cleared save, which skips the difficulty question and
 * goes to the intro scene 15. Each of the first three fire presses advances stepIndex by one. The
 * fourth leaves scene 15 for loading, which creates the subscreen and sets spawn map 81.
 */
package game.core;

import static org.junit.Assert.*;

import org.junit.Test;

import support.Midp;

/** 开始游戏（新手机，未通关：不问难度）：开场两页字，每按一次确定键进一步（打字中按下则补全这一页），然后开始载入。 */
public class IntroTest {

	@Test
	public void keyPressesAdvanceTheIntroThenLoading() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		public void run() {
			TitleTest.pick(0);
			assertEquals(15, GameScreen.scene);
			for (int step = 1; step <= 3; step++) {
				Midp.press(-5, 4);
				assertEquals(step, TitleTest.field(GameScreen.instance, "stepIndex"));
			}
			// No subscreen exists until loading begins.
			assertNull(GameScreen.subScreen);
			Midp.press(-5, 2);
			assertNotEquals(15, GameScreen.scene); // 载入（11）开始了：建好了 GameController，出生在地图 81
			assertNotNull(GameScreen.subScreen);
			assertEquals(81, GameController.spawnMapId);
		}
	}
}
