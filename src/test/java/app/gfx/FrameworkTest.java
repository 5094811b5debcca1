/*
 * Runs graphics and input checks inside the MIDP test host: image loading, recolouring and alpha,
 * dialog layout, centring of a small map with its sprites, and mapping keys and touches to logical
 * keys. Pixel checks read single RGB values from mutable 240x320 or smaller canvases, which start
 * out white.
 */
package app.gfx;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;
import java.util.Vector;

import app.anim.AnimData;
import app.anim.GameContext;
import app.anim.Sprite;
import app.anim.TileMap;
import support.Midp;

public class FrameworkTest {

	private static int rgb(Image2 img, int x, int y) {
		int[] px = new int[1];
		img.getImage().getRGB(px, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off so colours can be compared as plain 0xRRGGBB.
		return px[0] & 0xFFFFFF;
	}

	@Test
	public void imagesLoadFromResAndPacksAndAreDrawn() throws Exception {
		Midp.run("support.TestHost", Images.class);
	}

	public static class Images implements Runnable {
		public void run() {
			// /res/t.png 是 2x3 的红图，画到白色的可变图片 (1,1) 处
			Image2 canvas = Image2.create(4, 4);
			Painter.drawImageAt(canvas.getGraphics(), Image2.load("t"), 1, 1, 0);
			assertEquals(0xFF0000, rgb(canvas, 1, 1));
			// The 2x3 image drawn at (1,1) covers x 1..2 and y 1..3, so (2,3) is its last pixel
			// and (3,1) is outside it.
			assertEquals(0xFF0000, rgb(canvas, 2, 3));
			assertEquals(0xFFFFFF, rgb(canvas, 3, 1));
			assertNull(Image2.load("none"));

			// 资源包 t_0.aep 里 a.png 之后是 4x5 的绿图 b.png；t.pal 把绿换成蓝
			GameContext ctx = new GameContext("t.bin", false);
			// An empty palette name means the bytes are decoded without any remapping.
			Image2 b = Image2.create("b", "", "b.png", (short) 0, ctx.pack);
			assertEquals(4, b.getWidth());
			assertEquals(5, b.getHeight());
			assertEquals(0x00FF00, rgb(b, 0, 0));
			assertEquals(0x0000FF, rgb(Image2.create("b", "t.pal", "b.png", (short) 0, ctx.pack), 3, 4));
			// A file that is not in the pack gives null instead of throwing.
			assertNull(Image2.create("x", "", "x.png", (short) 0, ctx.pack));
			byte[] png = AnimData.readResourceBytes("/res/t.png", 0, -1);
			// The arguments are offset 1 and length 3, which must match bytes 1 through 3 of the
			// whole file; length -1 reads the whole file.
			assertArrayEquals(Arrays.copyOfRange(png, 1, 4), AnimData.readResourceBytes("/res/t.png", 1, 3));

			// 半透明副本保留颜色，alpha 乘上给定值
			int[] px = new int[1];
			Image2.withAlpha(b, 0x80).getImage().getRGB(px, 0, 1, 0, 0, 1, 1);
			// 0xFF * 0x80 / 255 = 0x80, so the copy is 0x80 alpha over the same green.
			assertEquals(0x8000FF00, px[0]);
			Image2.withAlpha(Image2.withAlpha(b, 0), 0x80).getImage().getRGB(px, 0, 1, 0, 0, 1, 1);
			// Alpha 0 scaled by 0x80 gives 0*128/255 = 0.
			assertEquals(0, px[0] >>> 24); // 全透明的像素仍全透明
		}
	}

	@Test
	public void clampHoldsToItsMinimum() {
		// 3 lies below the range 5..10, so clamp returns the lower bound.
		assertEquals(5, util2.MathUtils.clamp(3, 5, 10));
	}

	@Test
	public void dialogTakesItsWidthAndPlace() throws Exception {
		Midp.run("support.TestHost", Dialogs.class);
	}

	public static class Dialogs implements Runnable {
		public void run() {
			TextRenderer.initFont();
			// 半宽的对话框：折行后的三十个字占不到屏幕左边 x=20 那一列
			Image2 half = Image2.create(240, 320);
			new ui.dialog.MessageDialog(50, 100, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", null, true)
					.draw(half.getGraphics());
			for (int y = 0; y < 320; y++)
				assertEquals(0xFFFFFF, rgb(half, 20, y));
			// 不居中：外框从左上角画起；只有一行时也是半宽
			Image2 corner = Image2.create(240, 320);
			new ui.dialog.MessageDialog(50, 100, "", null, false).draw(corner.getGraphics());
			assertEquals(0x434343, rgb(corner, 0, 0));
			assertEquals(0xFFFFFF, rgb(corner, 200, 0));
		}
	}

	@Test
	public void smallMapIsCentredWithItsObjects() throws Exception {
		Midp.run("support.TestHost", SmallMap.class);
	}

	/** map_90.bin：10x8 格（160x128）的绿地图，比 240x320 的屏幕小，居中画在 (40, 96)。 */
	public static class SmallMap implements Runnable {
		public void run() {
			final int[] drawnAt = new int[2];
			Sprite obj = new Sprite(null, (short) -1) {
				public void drawLayer(Painter g, int x, int y, boolean flip, short[] clip) {
					drawnAt[0] = x;
					drawnAt[1] = y;
				}
			};
			// Positions are 8.8 fixed point, so 8 << 8 is pixel (8, 8) on the map.
			obj.setPosition(8 << 8, 8 << 8);
			Vector bg = new Vector(), fg = new Vector();
			TileMap.init(1);
			TileMap.loadMap(90, 0, bg, fg, new Vector(), null);
			bg.addElement(obj);
			TileMap.centerOn(80, 64);
			// A map smaller than the screen keeps the view at 0,0 even when it is centred on the
			// map's middle.
			assertEquals(0, TileMap.getViewX());
			assertEquals(0, TileMap.getViewY());
			TileMap.updateVisible(fg, bg, null);
			Image2 screen = Image2.create(240, 320);
			TileMap.drawMap(screen.getGraphics(), bg, fg, null);
			assertEquals(0x00FF00, rgb(screen, 40, 96));
			assertEquals(0xFFFFFF, rgb(screen, 39, 96));
			// The sprite is drawn at the map origin (40, 96) plus its own (8, 8).
			assertArrayEquals(new int[] { 48, 104 }, drawnAt);

			// 在地图左上角震屏：视口移到地图外时，从滚动缓冲区的另一边取图，左边不留空
			TileMap.startShake(-4, -4, 100, 100);
			screen = Image2.create(240, 320);
			TileMap.drawMap(screen.getGraphics(), bg, fg, null);
			assertEquals(0x00FF00, rgb(screen, 40, 96));
			TileMap.unload();
		}
	}

	@Test
	public void keysAndTouchMapToLogicalKeys() throws Exception {
		Midp.run("support.TestHost", Keys.class);
	}

	/** 与 GameScreen 相同的热区：屏幕四边对应上右下左。 */
	public static class Keys extends GameView implements Runnable {
		protected void paint(Painter g) {}
		protected void update() {}
		protected void onStart() {}

		public void run() {
			// Each row is {shape 0, x, y, width, height, key}: top strip is 0, right is 1, bottom
			// is 2, left is 3.
			hitTarget = new HitTarget(new int[][] { { 0, 0, 0, 240, 60, 0 }, { 0, 220, 0, 240, 320, 1 },
					{ 0, 0, 260, 240, 320, 2 }, { 0, 0, 0, 20, 320, 3 } });
			secondaryTarget = new HitTarget(new int[][] { { 0, 100, 100, 40, 40, 7 } });
			InputCanvas c = getCanvas();

			c.keyPressed(-1); // 上
			updateKeys();
			// Key code -1 is reported as logical key 0, both as the fired key and as held.
			assertEquals(0, getFiredKey());
			assertTrue(isKeyHeld(0));
			c.keyReleased(-1);
			updateKeys();
			assertEquals(-1, getFiredKey());
			assertFalse(isKeyHeld(0));

			c.pointerPressed(230, 150); // 右边缘
			updateKeys();
			assertEquals(1, getFiredKey());
			c.pointerReleased(230, 150);
			updateKeys();
			assertEquals(-1, getFiredKey());

			c.pointerPressed(120, 120); // 中间：不命中方向，命中次级热区
			// A hit on the secondary target is recorded as soon as the pointer is pressed, before
			// updateKeys runs.
			assertEquals(7, getLastAction(this));
			updateKeys();
			assertEquals(24, getFiredKey()); // 24：无按键
			c.pointerReleased(120, 120);
			updateKeys();

			c.pointerPressed(219, 150); // 右热区从 x=220 起
			updateKeys();
			// x = 219 at y = 150 misses all four zones: it is right of 0..19, left of 220 and
			// between y 60 and 260.
			assertEquals(24, getFiredKey());
		}
	}
}
