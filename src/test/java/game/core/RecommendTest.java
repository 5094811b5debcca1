/*
 * Opens the recommendation page from the main menu with the phone.jad attributes and checks that
 * only the two configured entries are listed. It moves to the second entry and confirms twice. The
 * game must then send that entry's URL to the phone and leave the MIDlet. TitleTest.listen records
 * the URL.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.MIDletBridge;

import support.Midp;

/** 推荐页（phone.jad 给出 Tj1Url、Tj3Url，Tj2Url 为 null）：主菜单右软键进入，只列出给出的两个，确认后打开选中的并退出。 */
public class RecommendTest {

	@Test
	public void showsAndOpensTheChosenGame() throws Exception {
		Midp.run("game.core.MainMidlet", TitleTest.JAD, Body.class);
	}

	public static class Body implements Runnable {
		public void run() {
			TitleTest.listen();
			TitleTest.menu();
			Midp.press(-7, 4);
			assertEquals(24, GameScreen.scene);
			// Entry 1 is missing because its URL attribute is absent, so the page holds only
			// indices 0 and 2.
			assertArrayEquals(new int[] { 0, 2 }, (int[]) TitleTest.field("recommendIndex"));
			Midp.press(-4, 2);
			assertEquals(1, GameScreen.menu.selectedIndex);
			Midp.press(-6, 4); // 免费下载：先确认
			assertTrue(GameController.confirmOpen);
			// The first confirmation only opens the prompt; no URL has been sent yet.
			assertNull(TitleTest.request);
			Midp.press(-6, 2);
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					// Both conditions are needed: the URL has arrived and the running MIDlet is no
					// longer this game.
					return TitleTest.request != null && MIDletBridge.getCurrentMIDlet() != MainMidlet.instance;
				}
			}, 5);
			assertEquals("http://localhost/tj3", TitleTest.request);
		}
	}
}
