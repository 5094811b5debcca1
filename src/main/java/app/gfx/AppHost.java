/*
 * Abstract MIDlet base that stores the latest constructed instance in a static field, so other
 * classes reach it through get().
 */
package app.gfx;

import javax.microedition.midlet.MIDlet;

/** 宿主 MIDlet：Device 与 InputCanvas 经 get() 取得它（显示、震动、平台请求、暂停/恢复）。 */
public abstract class AppHost extends MIDlet {

	private static AppHost host = null;

	protected AppHost() {
		host = this;
	}

	public static AppHost get() {
		// Null until a subclass is constructed.
		return host;
	}

	/** 首次调用时启动游戏，以后的调用恢复它；不抛出受检异常。 */
	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);
}
