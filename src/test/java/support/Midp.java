package support;

import java.io.File;

import app.gfx.AppHost;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * 测试用的手机：像 MicroEmulator 自己启动时那样，无界面地建好 240x320 的设备与内存 RMS，
 * 再经 MIDlet 类加载器（它改写 getResourceAsStream）载入 MIDlet 与测试体。
 * 每个测试类在自己的 JVM 里运行（surefire reuseForks=false），一个 JVM 只启动一个 MIDlet。
 */
public final class Midp {

	/**
	 * Set once by start and shared by every run in this JVM.
	 */
	private static ClassLoader loader;

	private Midp() {}

	/** 启动 MIDlet（只一次），返回载入它的 MIDlet 类加载器；jad 不为 null 时是 test-classes 下的 .jad，其属性成为应用属性。 */
	public static synchronized ClassLoader start(String midletClass, String jad) {
		if (loader == null) {
			String dir = System.getProperty("buildDir", "target");
			String cp = new File(dir, "classes").getAbsolutePath() + File.pathSeparator
					+ new File(dir, "test-classes").getAbsolutePath();
			String[] args = { "--resizableDevice", "240", "320", "--appclassloader", "delegating",
					"--appclasspath", cp, midletClass, "--propertiesjad", new File(dir, "test-classes/" + jad).getPath() };
			// With no jad, copyOf keeps the first 8 arguments and drops --propertiesjad and its
			// path.
			Headless.main(jad == null ? java.util.Arrays.copyOf(args, 8) : args);
			loader = MIDletResourceLoader.classLoader;
			// 测试体里的 Midp 副本要用模拟器自己的这些类，不要 MIDlet 类加载器的副本
			String[] own = { "org.microemu.MIDletBridge", "org.microemu.MIDletAccess", "org.microemu.DisplayAccess",
					"org.microemu.app.ui.Message", "org.microemu.app.ui.MessageListener" }; // Message：手机收到的 platformRequest
			// Each listed class is exempted from the loader's class rewriting.
			for (int i = 0; i < own.length; i++) ((MIDletClassLoader) loader).disableClassPreporcessing(own[i]);
		}
		return loader;
	}

	/**
	 * 像手机按键一样按下 keyCode（经 Display 送到当前画布），保持到游戏循环读过它再松开，然后等 frames 帧。
	 * 游戏每帧读一次键（GameScreen 循环里的 updateKeys），松开就清掉未读的键：所以按住到帧数加二，即按下后整整走完一帧。
	 * 按下前等游戏线程在帧尾休眠：本帧读键之后才按下的键，会被本帧处理按键时的 resetKeys 清掉而丢失。
	 */
	public static void press(int keyCode, int frames) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(AppHost.get()).getDisplayAccess();
		// Waits up to 2 s for the game thread to sleep at frame end. With no game thread found,
		// the key is pressed at once.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; sleep(1)) {
			if (gameThread() == null || gameThread.getState() == Thread.State.TIMED_WAITING) break;
		}
		display.keyPressed(keyCode);
		frames(2);
		display.keyReleased(keyCode);
		frames(frames);
	}

	/** 等游戏循环走 n 帧（GameScreen 的帧数）；循环没在走时（例如已退出）最多等 n 帧的时间（一帧约 55 ms）再加两秒。 */
	private static void frames(int n) {
		int start = frameCount();
		// For example, n=10 waits at most 550 ms + 2000 ms, then returns without failing.
		for (long end = System.currentTimeMillis() + 55L * n + 2000; frameCount() - start < n; sleep(5)) {
			if (System.currentTimeMillis() > end) return;
		}
	}

	private static Thread gameThread;

	/** 运行游戏循环（GameScreen.run）的线程；还没有时为 null。 */
	private static Thread gameThread() {
		// The thread is cached after the first scan; a dead thread causes a rescan.
		if (gameThread != null && gameThread.isAlive()) return gameThread;
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement el : e.getValue()) {
				// A thread counts if any frame of its stack is GameScreen.run.
				if (el.getClassName().equals("game.core.GameScreen") && el.getMethodName().equals("run")) return gameThread = e.getKey();
			}
		}
		return null;
	}

	/** GameScreen 的帧数：游戏循环每帧开头加一（私有字段，游戏代码不为测试改动）。 */
	private static int frameCount() {
		try {
			java.lang.reflect.Field f = game.core.GameScreen.class.getDeclaredField("frameCount");
			f.setAccessible(true);
			// The field is static, so the instance argument is null.
			return f.getInt(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 等到 done 成立，最多 seconds 秒；到时仍不成立时失败。（MicroEmulator 的类改写读不了 lambda：用匿名类。） */
	public static void waitFor(java.util.function.BooleanSupplier done, int seconds) {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** 在 MIDlet 类加载器里新建 body 并运行它：body 里用到的游戏类都经这个加载器载入。 */
	public static void run(String midletClass, Class<? extends Runnable> body) throws Exception {
		run(midletClass, null, body);
	}

	/** 同上，MIDlet 带着 jad 的属性启动。 */
	public static void run(String midletClass, String jad, Class<? extends Runnable> body) throws Exception {
		((Runnable) start(midletClass, jad).loadClass(body.getName()).getDeclaredConstructor().newInstance()).run();
	}
}
