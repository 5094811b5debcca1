/*
 * Picks the exit entry (index 6) on the title menu. Answering no closes the dialog and keeps the
 * same MIDlet on scene 3; answering yes must hand the current MIDlet away within the wait.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.MIDletBridge;

import support.Midp;

/** 退出：先问一句；“否”回到主菜单，“是”结束 MIDlet。 */
public class ExitTest {

	@Test
	public void confirmThenQuit() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		public void run() {
			TitleTest.pick(6);
			assertTrue(GameController.confirmOpen);
			// The right soft key answers no.
			Midp.press(-7, 4); // 否
			assertFalse(GameController.confirmOpen);
			assertEquals(3, GameScreen.scene);
			assertSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
			// Fire on the same entry opens the dialog again.
			Midp.press(-5, 4);
			assertTrue(GameController.confirmOpen);
			Midp.press(-6, 2); // 是
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return MIDletBridge.getCurrentMIDlet() != MainMidlet.instance;
				}
			}, 5);
		}
	}
}
