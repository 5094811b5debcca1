/*
 * Drives loading by passing the current progress percent to a Callback until GameScreen reports
 * 100, then switches scene, starts sound and clears the loading flag.
 */
package game.core;

import app.gfx.SoundPlayer;

final class ResourceLoader implements Runnable {


    private final Callback loader;

	ResourceLoader(Callback loader) {
		this.loader = loader;
	}

	public final void run() {

		// Load step by step until the progress reaches 100 percent
		while (GameScreen.getLoadProgress() < 100) {
			try {
				// A failing step is only logged, and progress still advances.
				this.loader.loadStep(GameScreen.getLoadProgress());
			} catch (Exception ex) {

				String message = (new StringBuffer()).append("[Loading]").append(ex).append(":").append(ex.getMessage()).append(" loadPercent:").
						append(GameScreen.getLoadProgress()).toString();
				System.out.println(message);
			}


			GameScreen.nextLoadProgress();
		}


		GameScreen.instance.changeScene(5);
		SoundPlayer.init();

		// Cleared only after the scene change and sound setup.
		GameScreen.loading = false;
	}
}
