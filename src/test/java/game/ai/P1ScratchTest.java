package game.ai;

import java.util.function.BooleanSupplier;
import org.junit.Test;
import support.Midp;
import game.core.*;
import app.anim.TileMap;

public class P1ScratchTest {
	@Test
	public void explore() throws Exception {
		Midp.run("game.core.MainMidlet", Body.class);
	}

	public static class Body implements Runnable {
		static void dump(String tag) {
			StringBuffer sb = new StringBuffer(tag + " scene=" + GameScreen.scene + " map=" + GameScreen.defaultParam);
			Hero h = GameController.hero;
			if (h != null) sb.append(" hero=" + (h.getPosX() >> 8) + "," + (h.getPosY() >> 8) + " view=" + TileMap.getViewX() + "," + TileMap.getViewY() + " st=" + Hero.state + " anim=" + h.getAnimIndex() + " hp=" + Hero.hpCurrent + "/" + Hero.hpMax + " mp=" + Hero.mpCurrent + "/" + Hero.mpMax + " lv=" + Hero.level + " exp=" + Hero.expCurrent + "/" + Hero.expToNextLevel + " gold=" + Hero.goldCount + " combo=" + Hero.combo + " conf=" + GameController.confirmOpen + " def=" + Hero.defense + " atk=" + Hero.attackPower);
			for (int i = 0; i < GameController.floatingTexts.size(); i++) { int[] e = (int[]) GameController.floatingTexts.elementAt(i); sb.append(" ft[" + e[0] + ":" + e[1] + "]"); }
			if (MONS) for (int i = 0; i < GameController.enemies.size(); i++) {
				Monster m = (Monster) GameController.enemies.elementAt(i);
				sb.append("\n   m" + i + "(" + (m.getPosX() >> 8) + "," + (m.getPosY() >> 8) + " en=" + m.isEnabled() + " st=" + m.attackType + " hp=" + m.distanceLeft + "/" + m.spawnY + " lv=" + m.spawnId + " atk=" + m.stepCount + ")");
			}
			System.out.println("P1 " + sb);
		}
		static boolean MONS = false;
		static void shot(String name) {
			try {
				javax.microedition.lcdui.Displayable d = javax.microedition.lcdui.Display.getDisplay(MainMidlet.instance).getCurrent();
				javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
				java.lang.reflect.Method pm = d.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
				pm.setAccessible(true);
				pm.invoke(d, img.getGraphics());
				int[] rgb = new int[240 * 320];
				img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
				java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
				bi.setRGB(0, 0, 240, 320, rgb, 0, 240);
				javax.imageio.ImageIO.write(bi, "png", new java.io.File("/tmp/p1s_" + name + ".png"));
			} catch (Exception e) { e.printStackTrace(); }
		}
		static void to(int x, int y) { GameController.hero.teleport(x * 16 + 8 << 8, y * 16 + 8 << 8); Midp.press(0, 5); }
		static void map1() {
			com.qq.sms.QQSMS.paid = true;
			Midp.waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return GameScreen.scene == 2; } }, 15);
			Midp.press(-7, 5);
			Midp.press(-5, 20);
			for (int i = 0; i < 4; i++) Midp.press(-5, 15);
			Midp.waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return GameScreen.scene == 5 && GameController.confirmOpen; } }, 30);
			Midp.press(-7, 10);
			Midp.waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return GameScreen.scene == 5 && GameScreen.defaultParam == 77 && GameController.confirmOpen; } }, 30);
			Midp.press(-7, 20);
			GameTables.initStats(); GameController.eventArgA = 1;
			GameController.spawnMapId = 1;
			GameScreen.instance.mapKeyCode(11);
			Midp.waitFor(new BooleanSupplier() { public boolean getAsBoolean() { return GameScreen.scene == 5 && GameScreen.defaultParam == 1; } }, 30);
			Midp.press(0, 20);
			dump("map1");
		}
		public void run() {
			for (int i = 0; i < 30; i++) { Midp.press(0, 10); dump("t" + i); if (GameScreen.scene == 2) break; }
			Midp.press(-7, 5); dump("rsk");
			for (int i = 0; i < 8; i++) { Midp.press(-5, 15); dump("fire" + i + " idx=" + GameScreen.stageManager.selectedIndex); shot("f" + i); }
			for (int i = 0; i < 20; i++) { Midp.press(0, 20); dump("w" + i); }
		}
	}
}
