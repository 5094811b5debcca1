package app.anim;

public final class FrameInfo {

// Frame information fields

	public int srcX = 0, srcY = 0;
	public int width, height;
	public int duration;

	public byte alpha;

	public short flags;

// Tile fields

	public short[] indices;
	
}
