package support;

import java.io.File;

import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * 测试用的手机：像 MicroEmulator 自己启动时那样，无界面地建好 240x320 的设备与内存 RMS，
 * 再经 MIDlet 类加载器（它改写 getResourceAsStream）载入 MIDlet 与测试体。
 * 每个测试类在自己的 JVM 里运行（surefire reuseForks=false），一个 JVM 只启动一个 MIDlet。
 */
public final class Midp {

	private static ClassLoader loader;

	private Midp() {}

	/** 启动 MIDlet（只一次），返回载入它的 MIDlet 类加载器。 */
	public static synchronized ClassLoader start(String midletClass) {
		if (loader == null) {
			String dir = System.getProperty("buildDir", "target");
			String cp = new File(dir, "classes").getAbsolutePath() + File.pathSeparator
					+ new File(dir, "test-classes").getAbsolutePath();
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "delegating",
					"--appclasspath", cp, midletClass });
			loader = MIDletResourceLoader.classLoader;
		}
		return loader;
	}

	/** 在 MIDlet 类加载器里新建 body 并运行它：body 里用到的游戏类都经这个加载器载入。 */
	public static void run(String midletClass, Class<? extends Runnable> body) throws Exception {
		((Runnable) start(midletClass).loadClass(body.getName()).getDeclaredConstructor().newInstance()).run();
	}
}
