package support;

import app.gfx.AppHost;

/** 框架测试用的空 MIDlet：只为让 MicroEmulator 建好设备与 MIDlet 类加载器。 */
public final class TestHost extends AppHost {
	/**
	 * Starts no game loop, so Midp.press finds no game thread and presses at once.
	 */
	public void startApp() {}
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {}
}
