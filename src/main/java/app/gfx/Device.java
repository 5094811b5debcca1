/*
 * Holds the one active GameView and sends display switches, vibration and platform requests
 * through the Display of AppHost.get(). setCurrent resets ignoredViewEvents to 0, so InputCanvas
 * skips the next two show/hide notifications instead of pausing or resuming the app. Vibration is
 * throttled by timestamp: a call is dropped while the previous 5000 ms window is still running.
 */
package app.gfx;

import javax.microedition.lcdui.Display;

public final class Device {
	
	/*---------------------界面管理及震动、电话-------------------------------------------------*/
	private static GameView current = null; // 当前显示的视图

	private Device() {}

	/** 切换当前显示的视图。
	 *  @param v  要激活的视图 */
	public static void setCurrent (GameView v) {
		// 切换后忽略接下来的两次显示/隐藏事件
		ignoredViewEvents = 0;
		// 显示该视图的 Canvas
		current = v;
		Display.getDisplay(AppHost.get()).setCurrent(v.getCanvas());
	}
	public static GameView getCurrent() { return current; }
	public static boolean isCurrent(GameView v) {
	 	// Uses equals, and gives false before any view has been set.
	 	return current != null && current.equals(v);
	}
	/** 是否允许震动（默认允许）。 */
	public static  boolean vibrateEnabled = true;
	private static  long vibrateDuration    = 0;          // 震动持续时间，毫秒。
	private static  long lastVibrate     = 0;         // 上次震动调用时间。
	
	/** 切换视图后已忽略的显示/隐藏事件数；-1 表示不再忽略。 */
	static int ignoredViewEvents = -1;
	
	/** 触发设备震动 5000 毫秒；上一次震动尚未结束时忽略。
	 *  @param duration  未使用。 */
	public static final void vibrate(int duration) {

		// Example: lastVibrate 1000 and vibrateDuration 5000 drop every call until time 6000. Both
		// start at 0, so the first call always passes.
		if (!vibrateEnabled || System.currentTimeMillis() < vibrateDuration + lastVibrate) return;

		try {
			lastVibrate = System.currentTimeMillis();
			vibrateDuration = 5000;
			Display.getDisplay(AppHost.get()).vibrate(5000);
		} catch (Exception e) { e.printStackTrace(); }
	}


	/** 立即取消设备震动。*/
	public static final void stopVibrate() {
		if (!vibrateEnabled) return;

		try {
			// This does not reset lastVibrate, so a vibrate right after a stop is still dropped
			// until the old window ends.
			Display.getDisplay(AppHost.get()).vibrate(0);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/** 请求平台处理给定的 URL。
	 *  @param url  URL 字符串 */
	public static void platformRequest(String url) {
		if (AppHost.get() == null) return;
		try {
			AppHost.get().platformRequest(url);
		} catch (Exception e) { e.printStackTrace(); }
	}
}
