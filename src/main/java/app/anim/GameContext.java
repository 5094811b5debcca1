package app.anim;

import app.data.DataBank;
import app.script.ScriptBank;
import util2.ResourcePack;

public final class GameContext {

// Fields (class)

	/* World Data */

	public AnimData cache;
	public TextBundle texts;
	public ScriptBank sounds;
	public DataBank images;
	public ResourcePack palette;

	String path;
	boolean ready = false;

// Constructor

	/**
	 * GameContext constructor.
	 */
	public GameContext(String path, boolean changeLocale) {
		super();

		/* Generate path */
		this.path = path.substring(0, path.lastIndexOf('.'));

		/* Create container */
		this.cache = new AnimData(this);
		this.texts = new TextBundle(this, changeLocale);

		/* Load secondary information */
		this.sounds = new ScriptBank(this);
		this.images = new DataBank(this);
		this.palette = new ResourcePack(this);
	}

// R/W validation

	/**
	 * Is component valid.
	 */
	public final boolean isReady() {
		return ready;
	}

// Accessors

	/**
	 * Pathname.
	 */
	public final String getPath() {
		return this.path;
	}
	
}
