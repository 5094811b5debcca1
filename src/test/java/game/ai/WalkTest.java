/*
 * Walks the hero with each direction key and checks the sign of the movement. It then checks the
 * wall at column 14, that the camera keeps the hero about 120 px from the view's left edge, and
 * that a one-way tile lets the hero step onto it from below but not go up past it. Further checks:
 * scripted movement proceeds step by step, a paired teleport tile sends the hero to its partner,
 * and a map loaded with no exit table ignores an exit attribute. Positions are pixels shifted left
 * by 8, and tiles are 16 px.
 */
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
			// Each row is a key code and the expected signs of the x and y change: -1..-4 are the
			// arrows, and 50, 52, 54, 56 are '2', '4', '6', '8'.
			int[][] keys = { { -4, 1, 0 }, { 54, 1, 0 }, { -1, 0, -1 }, { 50, 0, -1 }, { -2, 0, 1 }, { 56, 0, 1 }, { -3, -1, 0 }, { 52, -1, 0 } };
			for (int i = 0; i < keys.length; i++) {
				int x = h.getPosX(), y = h.getPosY();
				Midp.press(keys[i][0], 2);
				// Pressed twice so the move is large enough to show in the position.
				Midp.press(keys[i][0], 2);
				assertEquals("key " + keys[i][0], keys[i][1], Integer.signum(h.getPosX() - x));
				assertEquals("key " + keys[i][0], keys[i][2], Integer.signum(h.getPosY() - y));
			}
			int view = TileMap.getViewX();
			// Stops when a press no longer changes x (the wall) or after 80 tries.
			for (int i = 0, x = 0; i < 80 && h.getPosX() != x; i++) { // 向右走，直到第 14 列的墙挡住
				x = h.getPosX();
				Midp.press(-4, 2);
			}
			Midp.press(0, 20);
			// The position is shifted right by 8 to get pixels and divided by the tile width, so
			// the hero must be in column 13, just left of the wall.
			assertEquals(13, (h.getPosX() >> 8) / TileMap.tileWidth);
			assertTrue(TileMap.getViewX() > view);
			// The hero must be 120 px right of the view's left edge, within 8 px.
			assertEquals(120, (h.getPosX() >> 8) - TileMap.getViewX(), 8);
			// tile × 16 + 8 is the centre pixel of a tile, shifted left by 8 into the position
			// format; this is column 4, row 27.
			h.teleport(4 * 16 + 8 << 8, 27 * 16 + 8 << 8); // 单向格（第 26 行，属性 2）下面
			// Eight presses up take the hero onto row 26, where the one-way tile must stop any
			// further upward movement.
			for (int i = 0; i < 8; i++) Midp.press(-1, 2);
			assertEquals("走上单向格，再往上走不了", 26, (h.getPosY() >> 8) / TileMap.tileHeight);
			int y = h.getPosY();
			Midp.press(-2, 2);
			Midp.press(-2, 2);
			assertTrue("往下走得了", h.getPosY() > y);
			// 脚本让主角往下走 5 格（每帧 8 像素）：一步步走，不是一下就到
			h.teleport(6 * 16 + 8 << 8, 20 * 16 + 8 << 8);
			Midp.press(0, 5);
			// Speed 8 and a target five rows down: the hero cannot arrive within one step, so
			// isMoving must still be true after it.
			h.moveSpeed = 8;
			h.targetTileX = 6;
			h.targetTileY = 25;
			h.isMoving = true;
			Midp.press(0, 1);
			assertTrue("还在走", h.isMoving);
			Field.until(new java.util.function.BooleanSupplier() {
				public boolean getAsBoolean() {
					return !game.core.GameController.hero.isMoving;
				}
			});
			// 成对的传送格 54/55：踩上 (7, 20) 的 54，到 (10, 12) 的 55 旁边格子的中心
			h.teleport(6 * 16 + 8 << 8, 20 * 16 + 8 << 8);
			Midp.press(0, 5);
			tile(7, 20, 54);
			tile(10, 12, 55);
			// Shifting right by 12 is the shift of 8 plus division by 16, giving the tile row; the
			// hero walks right until it leaves row 20.
			for (int i = 0; i < 10 && h.getPosY() >> 12 == 20; i++) Midp.press(-4, 2);
			assertEquals(12, h.getPosY() >> 12, 1);
			// The hero lands on the centre of the tile, pixel 8 inside it.
			assertEquals(8, (h.getPosY() >> 8) % 16);
			// 再载入没有出口表的序章（地图 81）：荒野的出口（属性 21 去首领图）不再算数
			game.core.GameController.spawnMapId = 81;
			game.core.GameScreen.instance.changeScene(11);
			Field.until(new java.util.function.BooleanSupplier() {
				public boolean getAsBoolean() {
					return game.core.GameScreen.scene == 5 && game.core.GameScreen.defaultParam == 81;
				}
			});
			Midp.press(0, 20);
			Hero g = game.core.GameController.hero;
			g.teleport(1 * 16 + 8 << 8, 1 * 16 + 8 << 8); // 左上角的出口格（属性 21）
			Midp.press(0, 5);
			assertEquals(21, TileMap.tileAt(g.getPosX(), g.getPosY()));
			// The hero stands on attribute 21, yet no exit is triggered on this map.
			assertFalse("荒野的出口表不再算数", game.core.GameController.onExit);
		}
	}

	/** 把属性层第 (x, y) 格改成 value。 */
	static void tile(int x, int y, int value) {
		((short[]) game.core.TrialTest.field(TileMap.class, null, "layer1Tiles"))[x * TileMap.mapHeight + y] = (short) value;
	}
}
