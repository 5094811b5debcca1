/*
 * Waits for the sound prompt (scene 2), answers no, and checks that sound is off and scene 3 is
 * shown. It then steps right seven times through the main menu, wrapping back to entry 0, and once
 * left from 0 to 6.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import app.gfx.SoundPlayer;
import support.Midp;

/** 启动：三个标志、声音提示（是/否），然后是主菜单的 7 项。 */
public class StartTest {

	@Test
	public void logosThenSoundPromptThenMenu() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		public void run() {
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return GameScreen.scene == 2;
				}
			}, 10);
			Midp.press(-7, 2); // 右软键“否”
			assertFalse(SoundPlayer.enabled);
			assertEquals(3, GameScreen.scene);
			for (int i = 1; i <= 7; i++) {
				Midp.press(-4, 12); // 右：下一项（等箭头动画放完）
				// i % 7 means the seventh press must wrap back to 0.
				assertEquals(i % 7, GameScreen.menu.selectedIndex);
			}
			Midp.press(-3, 12); // 左：上一项
			assertEquals(6, GameScreen.menu.selectedIndex);
		}
	}
}
