package app.anim;

/**
 * Shared per-actor animation tables, counted with retain/release. durations holds two shorts per
 * animation: the offset of its first frame in frameData, then its frame count.
 */
final class Animation {

// Fields (class, variables)

	short[] frameTable = null;
	short[] keyFrames = null;
	private short[] frameData = null;
	private short[] durations = null;
	private short[] imageIds = null;

	private short[] soundTriggers = null;

	private short refCount = 0;

// Constructor

	/**
	 * Animation constructor.
	 */
	Animation(AnimData cache, short[] frameTable, short[] keyFrames, short[] frameData, short[] durations, short[] imageIds, short[] soundTriggers, byte[] mapping) {
		this.frameTable = frameTable;
		this.keyFrames = keyFrames;
		this.frameData = frameData;
		this.durations = durations;
		this.imageIds = imageIds;
		
		this.soundTriggers = soundTriggers;
	}

// Animation (non-static)

	/**
	 * Get animation count.
	 */
	public final int getCount() {
		if (durations == null) {
			return 0;
		}

		// Two entries per animation, so a length of 6 gives 3 animations.
		return durations.length / 2;
	}

	/**
	 * Get animation duration.
	 */
	public final int getDuration(int anim) {
		if (durations == null) {
			return 0;
		}

		if (anim < 0 || anim >= getCount()) {
			return 0;
		}

		// The second short of the pair is the frame count.
		return durations[(anim << 1) + 1];
	}

	/**
	 * Get animation frame ID.
	 */
	public final int getFrameId(int anim, int frame) {
		if (durations == null || frameData == null) {
			return 0;
		}

		if (anim < 0 || anim >= getCount()) {
			return 0;
		}

		if (frame < 0 || frame >= getDuration(anim)) {
			return 0;
		}

		/* Retrieve properties */
		int entry = durations[anim << 1] + (frame << 1);
		// Each frame takes two shorts from the animation's offset. With offset 10, frame 3 reads
		// frameData[16] and frameData[17].
		return frameData[entry];
	}

	/**
	 * Get animation frame properties.
	 */
	public final byte getFrameFlags(int anim, int frame) {
		if (durations == null || frameData == null) {
			return 0;
		}

		if (anim < 0 || anim >= getCount()) {
			return 0;
		}

		if (frame < 0 || frame >= getDuration(anim)) {
			return 0;
		}

		/* Retrieve properties */
		int entry = durations[anim << 1] + (frame << 1);
		// Bits 7 to 9 of the frame's second short hold the flags, giving a value from 0 to 7.
		return (byte) ((frameData[entry + 1] >> 7) & 7);
	}

	/**
	 * Get animation frame ticks.
	 */
	public final byte getFrameTicks(int anim, int frame) {
		if (durations == null || frameData == null) {
			return 0;
		}

		if (anim < 0 || anim >= getCount()) {
			return 0;
		}

		if (frame < 0 || frame >= getDuration(anim)) {
			return 0;
		}

		/* Retrieve properties */
		int entry = durations[anim << 1] + (frame << 1);
		// The low seven bits hold the tick count, from 0 to 127.
		return (byte) (frameData[entry + 1] & 0x7f);
	}

// Animation (non-static) - Callbacks

	/**
	 * Get event data.
	 */
	public final short[] getImageIds() {
		return imageIds;
	}

// Animation (non-static) - Sounds

	/**
	 * Get sound triggers.
	 */
	public final short[] getSoundTriggers() {
		return soundTriggers;
	}

// Animation (non-static) - Resource count

	/**
	 * Increase resource count.
	 */
	public final void retain() {
		refCount++;
	}

	/**
	 * Decrease resource count.
	 */
	public final boolean release() {
		// The count never drops below zero. A release at zero still clears the tables and returns
		// true.
		if (refCount > 0) {
			refCount--;
		}

		/* Check for reset */
		if (refCount <= 0) {
			/* Clear cache */
			clear();
			return true;
		}

		return false;
	}

	/**
	 * Get resource count.
	 */
	public final int getRefCount() {
		return refCount;
	}

// clear() (non-static)

	/**
	 * Clear all resources.
	 */
	public final void clear() {
		/* Clear tables */
		frameTable = null;
		keyFrames = null;
		frameData = null;
		durations = null;
		imageIds = null;

		/* Clear sounds */
		soundTriggers = null;
	}

}
