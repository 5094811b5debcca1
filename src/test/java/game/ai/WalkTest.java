package game.ai;

import static org.junit.Assert.*;

import org.junit.Test;

import app.anim.TileMap;
import support.Midp;

/** 行走：方向键和 2/4/6/8 都走；墙和单向格挡住；镜头跟着主角。 */
public class WalkTest {

	@Test
	public void walk() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		public void run() {
			Hero h = Field.enter();
			int[][] keys = { { -4, 1, 0 }, { 54, 1, 0 }, { -1, 0, -1 }, { 50, 0, -1 }, { -2, 0, 1 }, { 56, 0, 1 }, { -3, -1, 0 }, { 52, -1, 0 } };
			for (int i = 0; i < keys.length; i++) {
				int x = h.getPosX(), y = h.getPosY();
				Midp.press(keys[i][0], 2);
				Midp.press(keys[i][0], 2);
				assertEquals("key " + keys[i][0], keys[i][1], Integer.signum(h.getPosX() - x));
				assertEquals("key " + keys[i][0], keys[i][2], Integer.signum(h.getPosY() - y));
			}
			int view = TileMap.getViewX();
			for (int i = 0, x = 0; i < 80 && h.getPosX() != x; i++) { // 向右走，直到第 14 列的墙挡住
				x = h.getPosX();
				Midp.press(-4, 2);
			}
			Midp.press(0, 20);
			assertEquals(13, (h.getPosX() >> 8) / TileMap.tileWidth);
			assertTrue(TileMap.getViewX() > view);
			assertEquals(120, (h.getPosX() >> 8) - TileMap.getViewX(), 8);
			h.teleport(4 * 16 + 8 << 8, 27 * 16 + 8 << 8); // 单向格（第 26 行，属性 2）下面
			for (int i = 0; i < 8; i++) Midp.press(-1, 2);
			assertEquals("走上单向格，再往上走不了", 26, (h.getPosY() >> 8) / TileMap.tileHeight);
			int y = h.getPosY();
			Midp.press(-2, 2);
			Midp.press(-2, 2);
			assertTrue("往下走得了", h.getPosY() > y);
		}
	}
}
