package app.anim;

import app.data.DataBank;
import app.script.ScriptBank;
import util2.ResourcePack;

public final class GameContext {

// Fields (class)

	/* World Data */

	public AnimData cache;
	public TextBundle texts;
	public ScriptBank scripts;
	public DataBank data;
	public ResourcePack pack;

	String path;
	boolean encrypted = false;

// Constructor

	/**
	 * GameContext constructor.
	 */
	public GameContext(String path, boolean preloadTexts) {
		// Strips the extension, so "world.dat" becomes "world". A path without a dot makes
		// substring throw.
		super();

		/* Generate path */
		this.path = path.substring(0, path.lastIndexOf('.'));

		/* Create container */
		this.cache = new AnimData(this);
		// path must be set first because TextBundle reads owner.path while it is being
		// constructed.
		this.texts = new TextBundle(this, preloadTexts);

		/* Load secondary information */
		this.scripts = new ScriptBank(this);
		this.data = new DataBank(this);
		this.pack = new ResourcePack(this);
	}

// R/W validation

	/**
	 * Is component valid.
	 */
	public final boolean isEncrypted() {
		return encrypted;
	}

// Accessors

	/**
	 * Pathname.
	 */
	public final String getPath() {
		return this.path;
	}
	
}
