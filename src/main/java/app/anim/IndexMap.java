package app.anim;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Remaps image indices. Any key without an entry maps to itself.
 */
public class IndexMap {

// Fields

	public short actorIndex = 0;

	private Hashtable map = null;

// Constructor

	/**
	 * Index Map Constructor.
	 */
	public IndexMap(DataInputStream dis) {
		try {
			actorIndex = dis.readShort();

			/* Read entries */

			short r, entryCount;
			// Stream layout: actor index, entry count, then that many key/value short pairs. A
			// negative count throws and is caught below.
			short[][] rawMap = new short [entryCount = dis.readShort()][2];

			for (r = 0; r < entryCount; r++) {
				rawMap[r][0] = dis.readShort();
				rawMap[r][1] = dis.readShort();
			}

			/* Copy to map */

			map = new Hashtable();
			boolean populated = false;

			for (r = 0; r < rawMap.length; r++) {
				int toKey = rawMap[r][0];
				int toValue = rawMap[r][1];

				// Pairs with a negative key or value are dropped.
				if (toKey >= 0 && toValue >= 0) {
					map.put(new Short((short) toKey), new Short((short) toValue));
					populated = true;
				}
			}

			// A null map makes lookup return every key unchanged.
			if (!populated) {
				/* Map is empty */
				map = null;
			}
		} catch (Exception e) {
			// If reading fails, map stays null and actorIndex keeps whatever was read before the
			// failure.
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Empty Index Map Constructor.
	 */
	public IndexMap() {
	}

// Lookup routines (non-static)

	/**
	 * Map from key to value.
	 */
	public final short lookup(short key) {
		Short keyRaw, value;
		// Negative keys pass through without a lookup.
		if (map == null || key < 0) {
			return key;
		}

		keyRaw = new Short(key);
		value = (Short) map.get(keyRaw);

		if (value == null) {
			return key;
		}
		return value.shortValue();
	}

// Clear routines (non-static)

	/**
	 * Clear all properties.
	 */
	final void reset() {
		/* Set size */
		actorIndex = 0;

		/* Reset map */

		if (map != null) {
			map.clear();
		}
		map = null;
	}
	
}
