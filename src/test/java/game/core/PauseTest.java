/*
 * Uses the emulator's MIDlet access to call pauseApp and startApp on the running MIDlet. While
 * paused, walking must not change the hero's tile. After startApp the game stays paused until the
 * left soft key (continue) is pressed. Continuing must not open the bag menu (state 4), and
 * walking then moves the hero again.
 */
package game.core;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import app.gfx.AppHost;
import support.Midp;

/** 手机把 MIDlet 藏起来（pauseApp）时游戏暂停（暂停中）；再显示（startApp）后仍停着，按“继续”（左软键）才接着玩。 */
public class PauseTest {

	@Test
	public void hideThenShowThenContinue() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		public void run() {
			TrialTest.toTrial();
			// The MIDlet access gives the lifecycle calls a phone would make on the running
			// application.
			MIDletAccess phone = MIDletBridge.getMIDletAccess(AppHost.get());
			String start = TravelTest.tile();
			phone.pauseApp();
			assertTrue(GameScreen.paused);
			TravelTest.walk(-3, 10);
			// The tile string is unchanged, so ten steps of walking did nothing while paused.
			assertEquals(start, TravelTest.tile());
			try {
				// startApp's checked exception is rethrown unchecked because run() cannot declare
				// it.
				phone.startApp();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			TravelTest.walk(-3, 10);
			// Showing the app again does not resume the game on its own.
			assertTrue(GameScreen.paused);
			assertEquals(start, TravelTest.tile());
			Midp.press(-6, 5); // 继续
			assertFalse(GameScreen.paused);
			assertNotEquals("继续只是继续，不打开菜单", 4, TrialTest.menuState());
			TravelTest.walk(-3, 10);
			assertFalse(start.equals(TravelTest.tile()));
		}
	}
}
