package app.anim;

import app.gfx.Painter;
import app.gfx.SoundPlayer;

/**
 * Plays one actor's animation. Positions carry 8 fractional bits and >> 8 gives the pixel, so 2560
 * is pixel 10.
 */
public class Sprite {

// Fields (class, variables)

	/* Entry flags */

	protected boolean enabled = true;
	
	public byte layer = -1;

	/* Entry position */

	protected int posX = 0, posY = 0;

	private GameContext world = null;

	private short actorIndex = -1;
	protected short animIndex = 0, frameIndex = 0;
	private short tick = 0;

	public boolean looping = true;

	public short objectId = -1;

	/* Cache data */

	Animation anim = null;
	IndexMap imageMap = null;

	private short[] imageIds = null;

	/* Bounding box padding */

	protected short padLeft = 0, padTop = 0, padRight = 0, padBottom = 0;

// Constructor and init/deinit

	/**
	 * Sprite constructor.
	 */
	public Sprite(GameContext world, short actorIndex) {
		/* Set parameters */
		this.world = world;
		this.actorIndex = actorIndex;

		/* Refresh entry */
		refresh();
	}

	/**
	 * Sprite constructor.
	 */
	public Sprite(GameContext world, int mapIndex) {
		/* Set parameters */
		this.world = world;

		/* Fetch index */
		if (mapIndex >= 0) {
			this.imageMap = world.cache.getImageMap(mapIndex);
		}
		// With a negative mapIndex or no map, actorIndex stays -1 and no animation is loaded.
		if (this.imageMap != null) {
			this.actorIndex = this.imageMap.actorIndex;
		}

		/* Refresh entry */
		refresh();
	}

	/**
	 * Refresh entry.
	 */
	private void refresh() {
		/* Set animation */
		if (world != null && world.cache != null && actorIndex >= 0) {
			this.anim = world.cache.getActor(actorIndex);
			this.imageIds = this.anim.getImageIds();
		}

		/* Acquire data */
		if (world != null && world.cache != null) {
			// Images are prepared even when no actor was loaded.
			world.cache.prepareImages(this);
		}
	}

	/**
	 * Release Sprite.
	 */
	public void release() {
		/* Release tiles */
		if (world != null && world.cache != null) {
			// Images are released before the actor while anim and imageIds are still set, the
			// reverse of refresh().
			world.cache.releaseImages(this);
		}

		/* Release cache */
		if (world != null && world.cache != null) {
			world.cache.releaseActor(actorIndex);
		}

		/* Release pointers */
		anim = null;
		imageMap = null;

		this.imageIds = null;

		this.world = null;

		this.imageIds = null;

		this.anim = null;
		this.imageMap = null;
	}

	/**
	 * Get animation frame data.
	 */
	final short[] getImageIds() {
		return this.imageIds;
	}

// Sprite animation (non-static)

	/**
	 * Apply animation.
	 */
	public final boolean setAnim(int anim) {
		// Asking for the current index returns false without restarting. Use applyAnim to restart.
		if (anim == animIndex) {
			return false;
		}

		return applyAnim(anim);
	}

	/**
	 * Apply animation.
	 */
	public final boolean applyAnim(int anim) {
		if (this.anim == null) {
			return false;
		}

		if (anim < 0 || anim >= this.anim.getCount()) {
			/* Invalid animation */
			return false;
		}

		/* Initialize */
		this.animIndex = (short) anim;
		// Every successful change restarts at the first frame with the tick cleared.
		this.tick = 0;
		this.frameIndex = 0;

		/* Play sound and repaint */
		playSound();
		// repaint marks the old bounds, updates the padding for animIndex and frameIndex, then
		// marks the new bounds. Both indices must be set before this call.
		repaint();

		return true;
	}

	/**
	 * Set frame.
	 */
	public final boolean setFrame(int frame) {
		if (world == null || anim == null) {
			return false;
		}

		// The frame is checked against the current animation only.
		if (frame < 0 || frame >= anim.getDuration(animIndex)) {
			return false;
		}

		/* Initialize */
		this.tick = 0;

		// Setting the same frame only resets the tick; there is no sound or repaint.
		if (frame != this.frameIndex) {
			this.frameIndex = (short) frame;

			/* Play sound and repaint */
			playSound();
			repaint();
		}

		return true;
	}

	/**
	 * Move to next frame.
	 * <p>
	 * Returns true when the end of the animation was passed. With looping the
	 * animation restarts at the first frame, otherwise it stays at the end frame.
	 */
	public boolean advance(boolean loop) {
		return step(loop, true);
	}

	/**
	 * Advance to next frame with looping, without sound or repaint.
	 */
	public final boolean advanceLoop(boolean loop) {
		return step(true, false);
	}

	/**
	 * Advance to next frame.
	 */
	private boolean step(boolean loop, boolean withEffects) {
		if (anim == null || world == null) {
			return false;
		}

		short previous = frameIndex;
		boolean ended = false;

		/* Count tick */
		tick++;
		// Ticks are read for the frame that was showing before this step.
		byte frameTicks = anim.getFrameTicks(animIndex, frameIndex);

		/* Change frame */
		if (tick >= frameTicks) {
			/* Reset delay */
			tick = 0;
			// A frame with 0 or 1 ticks advances on every call.
			frameIndex++;

			/* Reached end of animation */
			int duration = anim.getDuration(animIndex);
			if (frameIndex >= duration) {
				/* Check for looping */
				if (loop) {
					/* Reset to start */
					frameIndex = 0;
				} else {
					/* End of animation */
					frameIndex--;
					// The frame stays on the last one, with tick one below the threshold. With 4
					// ticks, tick becomes 3, so every later call reaches the end again and returns
					// true.
					tick = (short) (frameTicks - 1);
				}

				// Also true when looping wraps back to frame 0.
				ended = true;
			}
		}

		/* Check for repaint */
		if (withEffects) {
			// Sound and repaint happen only when the frame actually changed, so a held end frame
			// stays silent.
			if (previous != frameIndex) {
				/* Play sound and repaint */
				playSound();
				repaint();
			}
		}

		return ended;
	}

// Animation (non-static) - Sound

	/**
	 * Play animation sound.
	 */
	private void playSound() {
		if (!world.cache.hasSounds || anim == null) {
			return;
		}

		short soundToken, channel;
		short[] data = anim.getSoundTriggers();

		/* Entries of four: animation, frame, sound, channel */
		for (int r = 0; r < data.length; r += 4) {
			if (data[r] == animIndex && data[r + 1] == frameIndex) {
				/* Data */

				soundToken = data[r + 2];
				channel = data[r + 3];

				/* Play sound */

				SoundPlayer.play(world.cache.strings[soundToken], channel);

				return;
			}
		}
	}

// Animation (non-static) - Dirty repaint (tilemap)

	/**
	 * Animation repaint.
	 */
	private void repaint() {
		/* Draw rect */
		TileMap.markDirty((posX >> 8) + padLeft, (posY >> 8) + padTop, (posX >> 8) + padRight, (posY >> 8) + padBottom);
		/* Inject rect */
		world.cache.computeKeyFrameBounds(this, animIndex, frameIndex, false);
		/* Draw rect */
		TileMap.markDirty((posX >> 8) + padLeft, (posY >> 8) + padTop, (posX >> 8) + padRight, (posY >> 8) + padBottom);
	}

// Animation (non-static) - Fetch info

	/**
	 * Check for last frame.
	 */
	public final boolean isLastFrame() {
		int duration;

		// Requires a loaded animation. An empty animation counts as being on its last frame.
		duration = anim.getDuration(animIndex);
		
		if (frameIndex >= duration - 1) {
			return true;
		}

		return false;
	}

	/**
	 * Get animation index.
	 */
	public final int getAnimIndex() {
		return animIndex;
	}

	/**
	 * Get animation count.
	 */
	private int animCount() {
		return this.anim == null ? 0 : this.anim.getCount();
	}

	/**
	 * Get frame index.
	 */
	public final int getFrameIndex() {
		return frameIndex;
	}

	/**
	 * Get frames left.
	 */
	public final int getFramesLeft() {
		if (anim == null) {
			return -1;
		}

		int frameTicks, framesLeft;

		frameTicks = anim.getFrameTicks(animIndex, frameIndex);
		// Ticks left on the current frame; -1 when no animation is loaded.
		framesLeft = frameTicks - tick;

		return framesLeft;
	}

	/**
	 * Get valid frame count.
	 */
	public final int getFrameCount() {
		int duration;

		if (anim == null || animIndex < 0 || animIndex >= animCount()) {
			/* No animations */
			return 0;
		}

		duration = anim.getDuration(animIndex);

		return duration;
	}

	/**
	 * Get animation frame count.
	 */
	public final int getAnimFrameCount(int anim) {
		int duration;

		if (this.anim == null || (anim < 0 || anim >= animCount())) {
			/* No animations */
			return 0;
		}

		/* Fetch */

		duration = this.anim.getDuration(anim);

		return duration;
	}

// Sprite position routines

	/**
	 * Set position.
	 */
	public final void setPosition(int x, int y) {
		/* Check valid */
		if (posX != x || posY != y) {
			
			/* Remove old tiles */
			TileMap.markDirty((posX >> 8) + padLeft, (posY >> 8) + padTop, (posX >> 8) + padRight, (posY >> 8) + padBottom);

			/* Set new position */
			posX = x;
			// The old rectangle is marked before the move and the new one after, with the padding
			// unchanged.
			posY = y;

			/* Add new tiles */
			TileMap.markDirty((posX >> 8) + padLeft, (posY >> 8) + padTop, (posX >> 8) + padRight, (posY >> 8) + padBottom);
		}
	}

// Sprite accessors

	/**
	 * Get X position.
	 */
	public final int getPosX() {
		return this.posX;
	}

	/**
	 * Get Y position.
	 */
	public final int getPosY() {
		return this.posY;
	}

	/**
	 * Get enabled status.
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Set enabled status.
	 */
	public final void setEnabled(boolean enabled) {
		/* Perform change */
		if (this.enabled != enabled) {
			/* Repaint */
			repaint();
		}

		/* Enable or disable */
		this.enabled = enabled;
	}

// Sprite drawing routines

	/**
	 * Draw entry.
	 */
	public final void draw(Painter painter, int xOffset, int yOffset, short[] clippingRect) {
		/* Draw with default layer setting */
		drawLayer(painter, xOffset, yOffset, false, clippingRect);
	}

	/**
	 * Draw entry layer.
	 */
	public void drawLayer(Painter painter, int xOffset, int yOffset, boolean flip, short[] clippingRect) {
		/* Check if can draw */
		if (!this.enabled) {
			// A disabled sprite draws nothing, though it still keeps its position and frame.
			return;
		}

		if (world != null) {
			/* Draw keyframe */
			world.cache.drawKeyFrame(painter, this, xOffset, yOffset, flip, clippingRect);
		}
	}

// Sprite routines (box - logic)

	/**
	 * Find index under entry position (in logic boxes).
	 */
	public final int getLogicBoxes(int[] boxes, int type) {
		if (world != null) {
			// Positions are passed in pixels. Returns -1 after release().
			return world.cache.collectLogicBoxes(boxes, type, actorIndex, this.animIndex, frameIndex, posX >> 8, posY >> 8);
		}

		return -1;
	}

	/**
	 * Find index under entry position (in logic boxes), but check against a specified animation frame.
	 */
	public final int getLogicBoxesAt(int[] boxes, int type, int anim, int frame) {
		if (world != null) {
			return world.cache.collectLogicBoxes(boxes, 2, actorIndex, anim, frame, posX >> 8, posY >> 8);
		}

		return -1;
	}
	
}
