/*
 * The phone calls startApp both at launch and on every later return to the foreground, and the
 * gameTask field tells these cases apart. The first call creates the GameScreen, shows it and runs
 * it on its own thread.
 */
package game.core;

import app.gfx.AppHost;
import app.gfx.Device;
import app.gfx.GameEngine;

/** 手机调用的 MIDlet：第一次 startApp 时建立 GameScreen 并启动它的主循环，以后的显示/隐藏恢复或暂停游戏。 */
public final class MainMidlet extends AppHost {

	public static MainMidlet instance;
	public static GameScreen gameTask;

	public MainMidlet() {
		instance = this;
	}

	public void startApp() {
		if (gameTask != null) {
			gameTask.onResumed();
			return;
		}
		gameTask = new GameScreen();
		Device.setCurrent(gameTask);
		// The game's main loop runs on this thread rather than on the thread that called startApp.
		new Thread(gameTask).start();
	}

	public void pauseApp() {
		if (gameTask != null) gameTask.onPaused();
	}

	public void destroyApp(boolean unconditional) {
		// This only sets the flag that ends GameScreen's main loop; it does not stop anything
		// directly.
		GameEngine.exitRequested = true;
	}
}
