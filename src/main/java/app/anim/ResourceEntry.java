package app.anim;

import app.gfx.Image2;
import util2.ResourcePack;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Named image resource with its own reference count, separate from the count the image keeps
 * itself.
 */
final class ResourceEntry {

// Fields (class, variables)

	private String name;
	private String category;
	private String file;
	private short type;

	private Image2 image;
	private boolean loaded;

	private short refCount;

// Constructor and init/deinit

	/**
	 * ResourceEntry constructor.
	 */
	public ResourceEntry(Image2 source) {
		this.loaded = false;
		this.refCount = 0;

		/* Populate data source */
		setData(source);
	}

	/**
	 * Set data source.
	 */
	private void setData(Image2 data) {
		// A different image, or null, releases the one held now. Passing the same instance skips
		// the release.
		if (image != null && !image.equals(data)) {
			/* Invalidate data source */
			image.release();
			image = null;
		}

		if (data != null) {
			image = data;

			// The entry holds a retain on its image, undone by release() or clear().
			image.retain();
		}
	}

// Read/write routines (static)

	/**
	 * Read entry data.
	 */
	public final void read(DataInputStream dis) throws IOException {
		/* Read strings */
		name = AnimData.readString(dis);
		category = AnimData.readString(dis);
		file = AnimData.readString(dis);

		/* Read data */
		this.type = (short) (dis.readByte() & 0xff);
	}

// Resource (non-static)

	/**
	 * Add entry reference.
	 */
	public final void retain() {
		refCount++;
	}

// Loading/unloading routines (non-static)

	/**
	 * Load image data.
	 */
	public final void load(ResourcePack pack) {
		// Loads only once. Later calls keep the image already held.
		if (image == null) {
			setData(Image2.create(name, category, file, type, pack));
		}
	}

	/**
	 * Release entry reference. (Clear if necessary)
	 */
	public final boolean release() {
		// The count stops at zero. The image is released once the count reaches zero, and the call
		// returns true.
		if (refCount > 0) {
			refCount--;
		}

		/* Check for reset */
		if (refCount <= 0) {
			if (image != null) {
				image.release();
				image = null;
			}

			return true;
		}

		return false;
	}

	/**
	 * Clear all entries and fields.
	 */
	public final void clear() {
		/* Reset properties */
		this.name = null;
		// The reference count is left unchanged. Only the strings and the image are dropped.
		this.category = null;
		this.file = null;
		/* Release image */

		if (image != null) {
			image.release();
			image = null;
		}
	}

// Accessors (non-static)

	/**
	 * Get image data.
	 */
	public final Image2 getData() {
		return this.image;
	}

}
