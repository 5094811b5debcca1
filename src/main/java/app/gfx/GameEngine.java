package app.gfx;

/** 游戏主循环的退出请求与退出。 */
public final class GameEngine {

	/** 为 true 时 GameScreen 的主循环结束。 */
	public static boolean exitRequested = false;

	private GameEngine() {}

	/** 通知手机 MIDlet 已结束。 */
	public static void shutdown() {
		AppHost.get().notifyDestroyed();
	}
}
