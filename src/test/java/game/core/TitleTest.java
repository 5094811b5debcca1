/*
 * Holds helpers shared by other tests and one test per main-menu entry, each run with phone.jad.
 * menu reaches the main menu and pick moves the cursor to an entry and confirms. field reads
 * private fields of the menu by reflection. listen copies URLs from emulator messages into
 * request. back returns with the right soft key and checks that the selection was kept.
 */
package game.core;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import app.gfx.Device;
import app.gfx.SoundPlayer;
import support.Midp;

/** 主菜单的各项（手机带着 phone.jad 的属性）：每个测试从主菜单进入一项，再按右软键回到主菜单。 */
public class TitleTest {

	static final String JAD = "phone.jad";
	/** 手机收到的最后一个 platformRequest 的地址。 */
	static String request;

	/** 到主菜单（声音提示上按“否”）。 */
	static void menu() {
		Midp.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return GameScreen.scene == 2 || GameScreen.scene == 3;
			}
		}, 10);
		// The prompt is answered only when it is showing; on scene 3 nothing is pressed.
		if (GameScreen.scene == 2) Midp.press(-7, 2);
	}

	/** 在主菜单选中第 item 项并按确定键。 */
	static void pick(int item) {
		menu();
		// At most seven presses, one full cycle of the seven entries, 12 frames each so the arrow
		// animation finishes.
		for (int i = 0; i < 7 && GameScreen.menu.selectedIndex != item; i++) Midp.press(-4, 12);
		Midp.press(-5, 4);
	}

	/** 主菜单对象的私有字段。 */
	static Object field(String name) {
		return field(GameScreen.menu, name);
	}

	/**
	 * getDeclaredField looks only at the object's runtime class. A field declared in a superclass
	 * is not found and surfaces as a RuntimeException.
	 */
	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void listen() {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				// Keeps the text after the last space, so a message ending in a URL yields just
				// the URL. Every later message overwrites request.
				request = text.substring(text.lastIndexOf(' ') + 1);
			}
		});
	}

	/** 右软键回到主菜单，选中的仍是 item。 */
	static void back(int item) {
		Midp.press(-7, 4);
		assertEquals(3, GameScreen.scene);
		assertEquals(item, GameScreen.menu.selectedIndex);
	}

	@Test
	public void settings() throws Exception {
		Midp.run("game.core.MainMidlet", JAD, Settings.class);
	}

	@Test
	public void help() throws Exception {
		Midp.run("game.core.MainMidlet", JAD, Help.class);
	}

	@Test
	public void about() throws Exception {
		Midp.run("game.core.MainMidlet", JAD, About.class);
	}

	@Test
	public void saveSlots() throws Exception {
		Midp.run("game.core.MainMidlet", JAD, Slots.class);
	}

	@Test
	public void moreGames() throws Exception {
		Midp.run("game.core.MainMidlet", JAD, MoreGames.class);
	}

	/** 设置：确定键切换声音、震动；离开再进来仍是切换后的值。 */
	public static class Settings implements Runnable {
		public void run() {
			pick(3);
			assertEquals(20, GameScreen.scene);
			boolean sound = SoundPlayer.enabled, vibrate = Device.vibrateEnabled;
			// Toggles sound, moves down to vibration and toggles it.
			Midp.press(-5, 2);
			Midp.press(-2, 2);
			Midp.press(-5, 2);
			assertEquals(!sound, SoundPlayer.enabled);
			assertEquals(!vibrate, Device.vibrateEnabled);
			back(3);
			// Re-entering from the main menu must show the toggled values.
			Midp.press(-5, 4);
			assertEquals(20, GameScreen.scene);
			assertEquals(!sound, SoundPlayer.enabled);
			assertEquals(!vibrate, Device.vibrateEnabled);
			back(3);
		}
	}

	/** 帮助：三页，左右翻页（循环），长的一页上下滚动。 */
	public static class Help implements Runnable {
		public void run() {
			pick(4);
			assertEquals(6, GameScreen.scene);
			assertEquals(0, field("helpPage"));
			Midp.press(-4, 2);
			assertEquals(1, field("helpPage"));
			// Compares only the first five characters of the page text with the first wrapped
			// line.
			assertEquals(GameText.HELP_TEXTS[1].substring(0, 5), ((String[]) field("lines"))[0].substring(0, 5));
			Midp.press(-2, 2);
			// Scrolling down makes the offset negative; scrolling up raises it again.
			int down = (Integer) field("scrollOffset");
			assertTrue(down < 0);
			Midp.press(-1, 2);
			assertTrue((Integer) field("scrollOffset") > down);
			// Two right presses from page 1 wrap to page 0, and left from page 0 wraps to page 2
			// of three.
			Midp.press(-4, 2);
			Midp.press(-4, 2);
			assertEquals(0, field("helpPage"));
			Midp.press(-3, 2);
			assertEquals(2, field("helpPage"));
			back(4);
		}
	}

	/** 关于：制作信息。 */
	public static class About implements Runnable {
		public void run() {
			pick(5);
			assertEquals(8, GameScreen.scene);
			assertTrue(((String[]) field("lines"))[0].endsWith("天使的复仇"));
			back(5);
		}
	}

	/** 继续游戏：新手机上三个存档都是空的，空档选不了。 */
	public static class Slots implements Runnable {
		public void run() {
			pick(1);
			assertEquals(18, GameScreen.scene);
			int[][] slots = (int[][]) field("saveSlots");
			assertEquals(3, slots.length);
			// A level of 0 marks an empty slot.
			for (int i = 0; i < 3; i++) assertEquals(0, slots[i][0]);
			Midp.press(-2, 2);
			// Confirming on an empty slot keeps the slot screen open.
			Midp.press(-5, 4);
			assertEquals(18, GameScreen.scene);
			assertEquals(1, GameScreen.menu.selectedIndex);
			back(1);
		}
	}

	/** 更多游戏：把 GameCenterUrl 交给手机打开，游戏留在主菜单。 */
	public static class MoreGames implements Runnable {
		public void run() {
			listen();
			pick(2);
			Midp.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return request != null;
				}
			}, 5);
			assertEquals("http://localhost/gamecenter", request);
			// The game stays on the main menu after handing the URL to the phone.
			assertEquals(3, GameScreen.scene);
		}
	}
}
