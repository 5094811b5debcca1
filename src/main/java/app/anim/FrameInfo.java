package app.anim;

/**
 * Plain holder; every field is public and set by the caller.
 */
public final class FrameInfo {

// Frame information fields

	public int x = 0, y = 0;
	public int actorId, anim;
	public int frame;

	public byte enabled;

	public short id;

// Tile fields

	public short[] args;
	
}
