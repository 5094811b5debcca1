/*
 * Follows three exits across maps. The prologue exit plays the map-change animation into the trial
 * area. The town's lower exit leads to the wild. The wild's lower exit goes through the world map
 * back to town. to places the hero on a tile centre, walk holds a direction key for a number of
 * frames, tile reports the current tile, and waitFor waits up to 20 for a scene.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.gfx.AppHost;
import game.ai.Hero;
import support.Midp;

/** 出口与换图：序章的出口放换图动画（场景 21）到试炼之地；城镇下边的出口到荒野；荒野下边的出口经世界地图（场景 17）回城镇。 */
public class TravelTest {

	@Test
	public void exitsMapChangeAndWorldMap() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	/** 把主角放到格子 (x, y) 的中心。 */
	static void to(int x, int y) {
		// Shift binds looser than + here, so this is (x * 16 + 8) << 8. Tile 12 gives pixel 200,
		// which becomes 51200.
		GameController.hero.teleport(x * 16 + 8 << 8, y * 16 + 8 << 8);
		Midp.press(0, 5);
	}

	/** 按住方向键 frames 帧（走一格要好几帧）。 */
	static void walk(int keyCode, int frames) {
		// Holding a key needs raw keyPressed and keyReleased on the display; Midp.press(0, n) only
		// advances frames.
		DisplayAccess display = MIDletBridge.getMIDletAccess(AppHost.get()).getDisplayAccess();
		display.keyPressed(keyCode);
		Midp.press(0, frames);
		display.keyReleased(keyCode);
		Midp.press(0, 3);
	}

	/** 主角所在的格子。 */
	static String tile() {
		// Shifting right by 12 undoes both the << 8 and the 16-pixel tile size.
		return (GameController.hero.getPosX() >> 12) + "," + (GameController.hero.getPosY() >> 12);
	}

	static void waitFor(final int scene) {
		Midp.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return GameScreen.scene == scene;
			}
		}, 20);
	}

	public static class Body implements Runnable {
		public void run() {
			waitFor(2);
			Midp.press(-7, 5);
			Midp.press(-5, 20);
			for (int i = 0; i < 4; i++) Midp.press(-5, 15);
			TrialTest.waitFor(5, 81);
			Midp.press(-6, 10); // 看剧情：是
			GameController.angelRefresh = false; // 教程到此为止
			Hero.inputEnabled = true;
			Midp.press(0, 20);
			// At most five presses to close any dialogue or text panel left open.
			for (int i = 0; i < 5 && (GameController.dialogActive || GameController.textPanelActive); i++) Midp.press(-5, 10);
			// 走进左上角的出口：换图动画放完四段后到试炼之地
			to(4, 2);
			walk(-3, 12);
			waitFor(21);
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					// Stops when the scene leaves 21 or mapPhase reaches 3. The assertion after it
					// then proves phase 3 was reached while still in scene 21.
					return GameScreen.scene != 21 || ((Integer) TitleTest.field("mapPhase")).intValue() == 3;
				}
			}, 15);
			assertEquals(21, GameScreen.scene);
			TrialTest.waitFor(5, 77);
			assertEquals("20,23", tile());
			Midp.press(-7, 20); // 不开教程
			while (GameController.textPanelActive) Midp.press(-5, 10);
			// Setting the paid flag lets the end of the trial go on to town instead of the title.
			com.qq.sms.QQSMS.paid = true;
			TrialTest.leaveTrial();
			Midp.press(-5, 10);
			// 城镇：走到下边的出口上按 5 键，到荒野左边
			to(12, 38);
			walk(-2, 12);
			assertTrue(GameController.onExit);
			Midp.press(-5, 5);
			TrialTest.waitFor(5, 1);
			assertEquals("3,15", tile());
			// 荒野下边的出口：幕布落下后是世界地图，光标在荒野；选城镇
			to(20, 28);
			walk(-2, 12);
			Midp.press(-5, 5);
			waitFor(17);
			Midp.press(0, 1); // 场景号先于 initTravel 置上：等它放好光标
			assertEquals(1, GameScreen.menu.selectedIndex);
			// The cursor starts on the wild (index 1); moving up selects the town at index 0.
			Midp.press(-1, 5);
			assertEquals(0, GameScreen.menu.selectedIndex);
			Midp.press(-5, 5);
			TrialTest.waitFor(5, 0);
			// Arriving from the world map places the hero at tile 12,36.
			assertEquals("12,36", tile());
		}
	}
}
