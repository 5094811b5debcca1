/*
 * Loads the string table from the "_texts.bin" resource named after the context path, either all
 * at once or one string at a time on demand. The stream starts with a short count. getText reopens
 * the stream and skips the entries before the one asked for. It can cache the result in the table,
 * and clear drops the table.
 */
package app.anim;

import java.io.DataInputStream;

public final class TextBundle {

// Fields (class, variables)

	/* Text internals */
	private GameContext owner;
	private String[] texts = null;

// Constructor and init/deinit

	/**
	 * TextBundle constructor.
	 */
	TextBundle(GameContext owner, boolean preloadTexts) {
		this.owner = owner;

		/* Load text strings */
		loadTexts(preloadTexts);
	}

	/**
	 * Cache text data.
	 */
	private void loadTexts(boolean preloadTexts) {
		DataInputStream dis;
		String textPath;

		textPath = "/res/ks/" + owner.path + "_texts.bin";
		if ((dis = AnimData.openStream(textPath)) != null) {
			try {
				// An empty resource leaves texts null, so every later getText returns null.
				if (dis.available() > 0) {
					short count = dis.readShort();
					// The table is sized from the count even without preloading; a null slot marks
					// a string not yet read.
					texts = new String[count];

					if (preloadTexts) {
						for (int r = 0; r < count; r++) {
							/* Read string */
							texts[r] = AnimData.readString(dis);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				/* Close stream */

				try {
					if (dis != null) {
						dis.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Get text string.
	 */
	public final String getText(int index, boolean cache) {
		DataInputStream dis;

		if (texts == null || (index < 0 || index >= texts.length)) {
			return null;
		}

		/* Check if cached */
		if (texts[index] != null) {
			return texts[index];
		}

		/* Open text resource */

		String textPath = "/res/ks/" + owner.path + "_texts.bin";
		String returnValue = null;
		dis = AnimData.openStream(textPath);

		if (dis != null) {
			try {
				short count = dis.readShort();

				// For index 2, entries 0 and 1 are skipped by reading each short length and
				// skipping that many bytes, then entry 2 is read.
				for (int r = 0; r < count; r++) {
					if (index == r) {
						returnValue = AnimData.readString(dis);

						/* Cache string */
						if (cache) {
							texts[index] = returnValue;
						}

						break;
					} else {
						/* Skip string */

						short len;
						len = dis.readShort();
						dis.skipBytes(len);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					/* Close stream */
					if (dis != null) {
						dis.close();
					}
				} catch (Exception e) {
				}
			}
		}

		return returnValue;
	}

	/**
	 * Clear string cache.
	 */
	public final void clear() {
		/* Clear */
		if (texts != null) {
			for (int r = 0; r < texts.length; r++) {
				texts[r] = null;
			}
		}
		texts = null;
	}
}
