package app.anim;

import app.gfx.Device;
import app.gfx.GameView;
import app.gfx.Image2;
import app.gfx.Painter;
import util2.MathUtils;
import util2.ResourcePack;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Static tile-map engine: loads a map, keeps a wrap-around tile buffer around the view, blits it
 * each frame, draws objects, and handles camera follow and shake.
 */
public final class TileMap {

	private static final int BLIT_SCROLL = 1;
	private static final int DIRTY_RECT_SCROLL = 2;

	/** Current scroll rendering mode (one of the *_SCROLL constants). */
	private static int mode = BLIT_SCROLL;

	/** Previous frame scroll positions for detecting movement. */
	private static int prevViewX, prevViewY;

	/** Current device-pixel viewport X. */
	private static int viewX;

	/** Current device-pixel viewport Y. */
	private static int viewY;

	/**
	 * Ring buffer of tiles; map cell (c, r) sits at c * tileWidth modulo bufferWidth and r *
	 * tileHeight modulo bufferHeight.
	 */
	private static Image2 buffer;
	private static Painter bufferGraphics;

	/** Buffer dimensions in pixels (whole tiles). */
	private static int bufferWidth;
	private static int bufferHeight;

	private static Image2 buffer2;
	private static Painter buffer2Graphics;

	/**
	 * Per-cell flags indexed [column][row], relative to the tile at the view's top-left.
	 */
	private static boolean visited[][];

	/** True between clearVisited() and the next updateVisible(); enables markDirty(). */
	private static boolean invalidated = false;

	/** True once centerOn() has sized the view and the buffers. */
	private static boolean initialized = false;

	private static int viewWidth = GameView.viewWidth;

	private static int viewHeight = GameView.viewHeight;



	/** Total map size in tiles. */
	public static int mapWidth, mapHeight;

	/** Tile dimensions in device pixels. */
	public static short tileWidth, tileHeight;

	/** Total map size in device pixels (mapWidth * tileWidth, etc.). */
	private static int pixelWidth, pixelHeight;

	/** Number of tile columns in the scroll buffer (visible + partial edges). */
	private static int visibleCols;

	/** Number of tile rows in the scroll buffer (visible + partial edges). */
	private static int visibleRows;

	/**
	 * Bits 1, 2 and 4 mark tile layers present, 8 background objects, 16 foreground objects, 32
	 * object sequences.
	 */
	private static byte layerFlags;

	private static int backgroundColor;

	private static short styleId;

	private static short[] layer1Tiles;

	private static short[] layer2Tiles;

	private static short[] layer3Tiles;


	private static ResourceEntry images[];

	/** Tile styles, six shorts each: image id, source x, source y, width, height, transform. */
	private static short[] styles; 

	/**
	 * Per image id, the replacement id for this map, or -1.
	 */
	private static short[] tileRemap;

	/** Cached visible cell range from the last full or incremental draw. */
	private static int cellStartX, cellEndX;

	/** Cached visible cell range from the last full or incremental draw. */
	private static int cellStartY, cellEndY;

	/** True when the entire buffer needs to be redrawn (after centerOn or unload). */
	private static boolean needsRedraw = true;

	/** Dirty rect array: [x1, y1, x2, y2] per rect, packed sequentially. */
	private static int[] dirtyRects;

	/** Number of valid dirty rects currently stored in dirtyRects. */
	private static int dirtyRectCount = 0;

	/** Divisor for follow scrolling (higher = slower catch-up). */
	private static int scrollEaseDivisor = 8;

	/** Farthest the followed target may be from the view centre before the camera snaps. */
	private static int scrollMaxStep = 20;

	/** Pending shake amplitude X, stored in sub-pixel units (value << 8). */
	private static int pendingShakeX;

	/** Pending shake amplitude Y, stored in sub-pixel units (value << 8). */
	private static int pendingShakeY;

	/** Divisor for the per-frame decay of pendingShakeX. */
	private static int shakeStepsX;

	/** Divisor for the per-frame decay of pendingShakeY. */
	private static int shakeStepsY;

	/** Pixel offset taken from pendingShakeX; added to the view's Y. */
	private static int shakeOffsetX;

	/** Pixel offset taken from pendingShakeY; added to the view's X. */
	private static int shakeOffsetY;


	private TileMap() {
	}

	/**
	 * Initialises the tile map engine. The requested mode is ignored; blit scrolling is always used.
	 *
	 * @param requestedMode requested scroll mode (unused)
	 */
	public static void init(int requestedMode) {
		mode = BLIT_SCROLL;
		if (mode == DIRTY_RECT_SCROLL)
			dirtyRects = new int[800];
	}

	/**
	 * Loads a map from a file, populating the provided object lists.
	 *
	 * @param mapId   map index (file: map_N.bin)
	 * @param objIndex index to select a specific sprite sequence from sprite sequence
	 * @param bgObjs  destination list for background objects
	 * @param fgObjs  destination list for foreground objects
	 * @param objSeq  destination list for object animation sequences
	 * @param resPack resource pack for lazy-loading tile image data
	 */
	public static void loadMap(int mapId, int objIndex, Vector bgObjs, Vector fgObjs, Vector objSeq, ResourcePack resPack) {

		String path;
		
		if (bgObjs == null || fgObjs == null || objSeq == null)
			return;
		
		// Lists are cleared before reading, so after a read failure they hold only the objects
		// read before it.
		bgObjs.removeAllElements();
		fgObjs.removeAllElements();
		objSeq.removeAllElements();

		DataInputStream dis = null;

		// mapImgsDic.bin
		path = "/res/ks/mapImgsDic.bin";
		// The image dictionary is read once and kept across maps until unload().
		if (images == null) {
			try {
				dis = AnimData.openStream(path);
				int num = dis.readShort();
				images = new ResourceEntry[num];

				for (int i = 0; i < images.length; i++) {
					images[i] = new ResourceEntry(null);
					images[i].read(dis);
				}

				
			} catch (Exception e) {
				new StringBuffer().append("[==fail to load map imgs:").append(e).append("==]").toString();
				e.printStackTrace();
			} finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException ioe) {
					}

					dis = null;
				}
			}
		}

		// map_N.bin
		path = new StringBuffer().append("/res/ks/map_").append(mapId).append(".bin").toString();

		try {
			dis = AnimData.openStream(path);
			backgroundColor = dis.readInt();
			styleId = dis.readShort();
			tileWidth = dis.readShort();
			tileHeight = dis.readShort();

			mapWidth = dis.readShort();
			mapHeight = dis.readShort();
	
			pixelWidth = mapWidth * tileWidth;
			pixelHeight = mapHeight * tileHeight;

			layerFlags = dis.readByte();

			if ((layerFlags & 1) != 0) {
				layer1Tiles = new short[mapWidth * mapHeight];
				// Layers are stored column-major: cell (x, y) is at x * mapHeight + y, matching
				// layerValue and tileAt.
				for (int k = 0, index = 0; k < mapWidth; k++)
					for (int m = 0; m < mapHeight; m++)
						layer1Tiles[index++] = dis.readShort();
			}

			if ((layerFlags & 2) != 0) {
				layer2Tiles = new short[mapWidth * mapHeight];
				for (int k = 0, index = 0; k < mapWidth; k++)
					for (int m = 0; m < mapHeight; m++)
						layer2Tiles[index++] = dis.readShort();
			}

			if ((layerFlags & 4) != 0) {
				layer3Tiles = new short[mapWidth * mapHeight];
				for (int k = 0, index = 0; k < mapWidth; k++)
					for (int m = 0; m < mapHeight; m++)
						layer3Tiles[index++] = dis.readShort();
			}

			if ((layerFlags & 8) != 0) {
				int num = dis.readShort();
				for (int i = 0; i < num; i++) {
					readObject(bgObjs, dis);
				}
			}

			if ((layerFlags & 16) != 0) {
				int num = dis.readShort();
				for (int i = 0; i < num; i++) {
					readObject(fgObjs, dis);
				}
			}

			// The sequence count is always present, because the remap table below has one block
			// per sequence even without flag 32.
			int seqCount = dis.readShort();

			if ((layerFlags & 32) != 0) {
				FrameInfo info = new FrameInfo();

				for (int i = 0; i < seqCount; i++) {
					int count = dis.readByte() & 0xff;
					if (i == objIndex) {
						info.args = new short[count];
						for (int b = 0; b < count; b++)
							info.args[b] = dis.readShort();
						objSeq.addElement(info);
					} else {
						// Skips count shorts of arguments for sequences other than objIndex.
						dis.skipBytes(count << 1);
					}

					int num = dis.readShort();
					for (int b = 0; b < num; b++) {
						if (i == objIndex) {
							readObject(objSeq, dis);
						} else {
							// Object records vary in length (args only when id > 0), so other
							// sequences' objects are parsed and dropped to stay in step with the
							// stream.
							readObject(null, dis);
						}
					}
				}
			}

			// read mapping array
			short[][] remaps = null;
			for (int i = 0; i < seqCount; i++) {
				int count = dis.readShort();
				
				if (i == objIndex) {
					remaps = new short[count][2];
					for (int b = 0; b < count; b++) {
						remaps[b][0] = dis.readShort();
						remaps[b][1] = dis.readShort();
					}
				} else {
					// Each remap entry is two shorts, so count entries take count << 2 bytes.
					dis.skipBytes(count << 2);
				}
			}
			
			// init tileRemap
			tileRemap = new short[images.length];
			for (int i = 0; i < tileRemap.length; i++)
				tileRemap[i] = -1;

			for (int i = 0; i < remaps.length; i++) {
				short src = remaps[i][0];
				short dst = remaps[i][1];
				// Pairs naming an image outside the dictionary are ignored.
				if (src >= 0 && src < tileRemap.length && dst >= 0 && dst < tileRemap.length)
					tileRemap[src] = dst;
			}
		} catch (Exception e) {
			new StringBuffer().append("[==fail to load map ").append(path).append(e).append("==]").toString();
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
				}
				
				dis = null;
			}
		}


		path = new StringBuffer().append("/res/ks/mapStyle_").append(styleId).append(".bin").toString();
		
		short [] imageIds = null;

		try {
			dis = AnimData.openStream(path);
			int num = dis.readShort();
			styles = new short[num * 6];
			for (int i = 0, index = 0; i < num; i++) {
				styles[index++] = dis.readShort();
				styles[index++] = dis.readShort();
				styles[index++] = dis.readShort();
				styles[index++] = dis.readShort();
				styles[index++] = dis.readShort();
				// The transform is stored as an unsigned byte.
				styles[index++] = (short) (dis.readByte() & 255);
			}

			imageIds = new short[dis.readShort()];
			for (int i = 0; i < imageIds.length; i++)
				imageIds[i] = dis.readShort();
		} catch (Exception e) {
			new StringBuffer().append("[==fail to load mapStyle:").append(e).append("==]").toString();
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
				}
			}
		}

		// apply the tile remapping to the list of images to load
		for (int i = 0; imageIds != null && i < tileRemap.length; i++) {
			if (tileRemap[i] >= 0) {
				for (int k = 0; k < imageIds.length; k++) {
					if (imageIds[k] == i) {
						imageIds[k] = tileRemap[i];
						break;
					}
				}
			}
		}

		if (images != null && imageIds != null) {
			for (int i = 0; i < imageIds.length; i++) {
				short imageId = imageIds[i];
				// Only entries with no data are loaded, so images kept from an earlier map are
				// reused.
				if (images != null && imageId >= 0 && imageId < images.length && images[imageId] != null && images[imageId].getData() == null) {
					images[imageId].load(resPack);
				} else {
					new StringBuffer().append("error img ID ").append(imageId).toString();
				}
			}
		}
	}

	private static void readObject(Vector list, DataInputStream dis) throws IOException {
		FrameInfo info = new FrameInfo();
		// Positions are stored as unsigned tile coordinates. Below they become the tile's centre
		// pixel: x 3 with tileWidth 16 gives 56. The header must be read first because this uses
		// tileWidth.
		info.x = dis.readByte() & 255;
		info.y = dis.readByte() & 255;
		info.id = dis.readShort();
		info.actorId = dis.readShort();
		// Read and discarded to keep the record layout in step.
		dis.readShort();
		info.anim = dis.readShort();
		info.frame = dis.readShort();
		info.enabled = dis.readByte();

		info.x = (short) (info.x * tileWidth + tileWidth / 2);
		info.y = (short) (info.y * tileHeight + tileHeight / 2);

		// Arguments exist only for ids above 0; the count is an unsigned byte.
		if (info.id > 0) {
			int count = dis.readByte() & 255;
			if (count > 0) {
				info.args = new short[count];
				for (int i = 0; i < count; i++)
					info.args[i] = dis.readShort();
			}
		}

		if (list != null)
			list.addElement(info);
	}

	/**
	 * Immediately positions the camera so the given map pixel is centered.
	 * Sizes the view and allocates rendering buffers if not yet initialised.
	 *
	 * @param px target pixel X
	 * @param py target pixel Y
	 */
	public static void centerOn(int px, int py) {
		// Before the first initialisation viewWidth and viewHeight are still the screen size.
		viewX = px - viewWidth / 2;
		viewY = py - viewHeight / 2;
		clampView();
		prevViewX = viewX;
		prevViewY = viewY;
		needsRedraw = true;
		if (!initialized) {
			initialized = true;
			// A map smaller than the screen shrinks the view to the map size; drawMap then centres
			// it using x0 and y0.
			if (GameView.viewWidth > tileWidth * mapWidth) {
				visibleCols = mapWidth;
				viewWidth = tileWidth * mapWidth;
			} else {
				// The buffer is one column wider than the view when the view is a whole number of
				// tiles, and two wider otherwise, so any scroll offset is covered by whole tiles.
				// Example: tileWidth 16 gives 12 columns for a 176 px view and 13 for a 180 px
				// view.
				visibleCols = GameView.viewWidth / tileWidth + (GameView.viewWidth % tileWidth == 0 ? 1 : 2);
				viewWidth = GameView.viewWidth;
			}

			bufferWidth = tileWidth * visibleCols;

			if (GameView.viewHeight > tileHeight * mapHeight) {
				visibleRows = mapHeight;
				viewHeight = tileHeight * mapHeight;
			} else {
				visibleRows = GameView.viewHeight / tileHeight + (GameView.viewHeight % tileHeight == 0 ? 1 : 2);
				viewHeight = GameView.viewHeight;
			}

			bufferHeight = tileHeight * visibleRows;

			if (mode == DIRTY_RECT_SCROLL || mode == BLIT_SCROLL) {
				if (buffer == null) {
					buffer = Image2.create(bufferWidth, bufferHeight);
				}

				bufferGraphics = buffer.getGraphics();

			}
			if (mode == DIRTY_RECT_SCROLL) {
				visited = new boolean[visibleCols][visibleRows];

				if (buffer2 == null) {
					buffer2 = Image2.create(bufferWidth, bufferHeight);
				}

				buffer2Graphics = buffer2.getGraphics();
			}
			// Repositions using the final viewWidth and viewHeight, since the clamp above used the
			// values from before sizing. initialized is already true, so this recursion is one
			// level deep.
			centerOn(px, py);
		}
	}

	private static int mapTile(int id) {
		if (tileRemap == null)
			return id;
		if (id < 0 || id >= tileRemap.length)
			return id;
		if (tileRemap[id] < 0)
			return id;
		return tileRemap[id];
	}

	/**
	 * Clears all dirty-cell flags and enables markDirty() until the next
	 * updateVisible(). Only has an effect in dirty-rect mode.
	 */
	public static void clearVisited() {
		if (mode != DIRTY_RECT_SCROLL)
			return;
		invalidated = true;
		if (visited != null) {
			for (int px = 0; px < visited.length; px++)
				for (int py = 0; py < visited[px].length; py++)
					visited[px][py] = false;
		}
	}

	/**
	 * Draws the map and all objects onto the given graphics surface.
	 * Uses the scroll mode selected in init() to determine how tiles are composited.
	 *
	 * @param g            target graphics
	 * @param bgObjs       background object list
	 * @param fgObjs       foreground object list
	 * @param drawOrder      draw-order table; column 4 holds the index into fgObjs
	 */
	public static void drawMap(Painter g, Vector bgObjs, Vector fgObjs, int[][] drawOrder) {
		// decay the pending shake, flipping its sign every frame
		boolean prevShake = (pendingShakeX != 0 || pendingShakeY != 0);
		// Each frame takes the current offset, then shrinks the amplitude by 1/shakeStepsY and
		// flips its sign. Example: dy 4 with stepsY 2 starts at 1024 and yields offsets 4, -2, 1,
		// then 0, with the shake cleared on the fourth frame. If shakeStepsY is 0 or less the
		// pending value is never consumed and the offset stays 0.
		if (Math.abs(pendingShakeY) > 0 && shakeStepsY > 0) {
			shakeOffsetY = pendingShakeY >> 8;
			int step = Math.abs(pendingShakeY) / shakeStepsY;
			// At least one sub-pixel per frame, so the decay always ends even when the division
			// truncates to 0.
			if (Math.abs(step) <= 0)
				step = 1;
			pendingShakeY = (pendingShakeY > 0 ? -1 : 1) * (Math.abs(pendingShakeY) - step);
			// The arithmetic shift of a small negative remainder gives -1, not 0, so a negative
			// tail lasts one frame longer than a positive one.
			if (Math.abs(pendingShakeY >> 8) <= 0) {
				pendingShakeY = 0;
				shakeOffsetY = 0;
			}
		}

		if (Math.abs(pendingShakeX) > 0 && shakeStepsX > 0) {
			shakeOffsetX = pendingShakeX >> 8;
			int step = Math.abs(pendingShakeX) / shakeStepsX;
			if (Math.abs(step) <= 0)
				step = 1;
			pendingShakeX = (pendingShakeX > 0 ? -1 : 1) * (Math.abs(pendingShakeX) - step);
			if (Math.abs(pendingShakeX >> 8) <= 0) {
				pendingShakeX = 0;
				shakeOffsetX = 0;
			}
		}

		// Stops vibration only on the frame the shake settles, not on every idle frame.
		if (prevShake && pendingShakeX == 0 && pendingShakeY == 0) {
			Device.stopVibrate();
		}

		// Zero when the view fills the screen; otherwise half the leftover space, which centres a
		// small map.
		int x0 = (GameView.viewWidth - viewWidth) >> 1;
		int y0 = (GameView.viewHeight - viewHeight) >> 1;

		if (mode == DIRTY_RECT_SCROLL || mode == BLIT_SCROLL) {

			Painter dst = g;

			int sx = viewX + shakeOffsetY;
			int sy = viewY + shakeOffsetX;
			int sz_x = bufferWidth, sz_y = bufferHeight;

			// Source position in the ring buffer; the double modulo keeps x1 non-negative.
			// Example: bufferWidth 192, viewWidth 176 and sx 300 give x1 108 and x2 92. Since x2
			// <= x1 the view is blitted in two strips: 84 px from column 108 to the buffer's right
			// edge, then 92 px from column 0.
			int x1 = (sx % sz_x + sz_x) % sz_x;
			int y1 = (sy % sz_y + sz_y) % sz_y;
			int x2 = (sx + viewWidth) % sz_x;
			int y2 = (sy + viewHeight) % sz_y;
			if (x2 > x1) {
				if (y2 > y1) {
					drawBuffer(dst, x1, y1, viewWidth, viewHeight, x0, y0);
				} else {
					drawBuffer(dst, x1, y1, viewWidth, viewHeight - y2, x0, y0);
					drawBuffer(dst, x1, 0, viewWidth, y2, x0, y0 + viewHeight - y2);
				}
			} else {
				if (y2 > y1) {
					drawBuffer(dst, x1, y1, viewWidth - x2, viewHeight, x0, y0);
					drawBuffer(dst, 0, y1, x2, viewHeight, x0 + viewWidth - x2, y0);
				} else {
					drawBuffer(dst, x1, y1, viewWidth - x2, viewHeight - y2, x0, y0);
					drawBuffer(dst, x1, 0, viewWidth - x2, y2, x0, y0 + viewHeight - y2);
					drawBuffer(dst, 0, y1, x2, viewHeight - y2, x0 + viewWidth - x2, y0);
					drawBuffer(dst, 0, 0, x2, y2, x0 + viewWidth - x2, y0 + viewHeight - y2);
				}
			}
			if (mode == BLIT_SCROLL) {
				// Objects use the same shaken origin as the blitted tiles, less the centring
				// offset, so they stay aligned with the map.
				drawObjects(g, viewX + shakeOffsetY - x0, viewY + shakeOffsetX - y0, bgObjs, null);
				drawObjects(g, viewX + shakeOffsetY - x0, viewY + shakeOffsetX - y0, fgObjs, drawOrder);
			}
		} else {
			int view_x = x0 + viewX + shakeOffsetY;
			int view_y = y0 + viewY + shakeOffsetX;
			int vx = view_x;
			int vy = view_y;
			int sx = vx / tileWidth;
			int sy = vy / tileHeight;
			int ex = (vx + viewWidth) / tileWidth;
			int ey = (vy + viewHeight) / tileHeight;

			int xx = sx * tileWidth;
			int yy = sy * tileHeight;

			int cc = 0;
			for (int y = sy, py = yy; y <= ey; y++) {
				if (y < 0 || y >= mapHeight)
					continue;
				for (int x = sx, px = xx; x <= ex; x++) {
					if (x < 0 || x >= mapWidth)
						continue;

					if ((layerFlags & 2) != 0) {
						int styleIndex = layerValue((byte) 2, x, y);
						if (styleIndex > 0) {
							styleIndex -= 1;
							int index = styleIndex * 6;
							short imgId 	= styles[index++];
							short imgX 		= styles[index++];
							short imgY 		= styles[index++];
							short imgW 		= styles[index++];
							short imgH 		= styles[index++];
							short transform	= styles[index++];

							short type = AnimData.classifyClip(imgId);
							
							if (type == 1) {
								// solid colour
								Painter.fillRectColor(g, px, py, imgW, imgH, 0xff000000 | imgX << 16 | imgY & 0xFFFF);

							} else if (type == 0) {
								// image region
								Painter.drawImage(g, images[imgId].getData(), px - view_x, py - view_y, imgX, imgY, imgW, imgH, transform);

							} else {
								new StringBuffer().append("Error resType:").append(type).toString();
							}

						}
					}

					if ((layerFlags & 4) != 0) {
						int styleIndex = layerValue((byte) 4, x, y);

						if (styleIndex > 0) {
							styleIndex -= 1;
							int index = styleIndex * 6;
							short imgId 	= styles[index++];
							short imgX 		= styles[index++];
							short imgY 		= styles[index++];
							short imgW 		= styles[index++];
							short imgH 		= styles[index++];
							short transform	= styles[index++];

							short type = AnimData.classifyClip(imgId);

							if (type == 1) {
								Painter.fillRectColor(g, px - view_x, py - view_y, imgW, imgH, 0xff000000 | (imgX << 16) + (imgY & 0xFFFF));

							} else if (type == 0) {
								Painter.drawImage(g, images[imgId].getData(), px , py, imgX, imgY, imgW, imgH, transform);

							} else {
								new StringBuffer().append("Error resType:").append(type).toString();
							}
						}
					}

					px += tileWidth;
				}
				py += tileHeight;
			}

			drawObjects(g, vx, vy, bgObjs, null);
			drawObjects(g, vx, vy, fgObjs, drawOrder);

			return;
		}
	}



	/**
	 * Draws newly exposed tiles into the scroll buffer. In dirty-rect mode it also
	 * copies dirty rects to the second buffer and redraws the objects inside them.
	 * In other modes it only resets the dirty-marking flag.
	 *
	 * @param fgObjs    objects redrawn in dirty rects, in list order
	 * @param bgObjs    objects redrawn in dirty rects, in drawOrder order
	 * @param drawOrder   draw-order table; column 4 holds the index into bgObjs
	 */
	public static void updateVisible(Vector fgObjs, Vector bgObjs, int[][] drawOrder) {
		if (mode != DIRTY_RECT_SCROLL && mode != BLIT_SCROLL) {
			invalidated = false;
			return;
		}

		// Tile range for the shaken view, one tile wider than needed and clipped to the map.
		// Example: px 200, tileWidth 16 and viewWidth 176 give columns 12..23, twelve columns.
		int px = viewX + shakeOffsetY;
		int py = viewY + shakeOffsetX;
		int sx = px / tileWidth;
		int sy = py / tileHeight;
		int ex = sx + (viewWidth + tileWidth - 1) / tileWidth;
		if (ex >= mapWidth)
			ex = mapWidth - 1;

		int ey = sy + (viewHeight + tileHeight - 1) / tileHeight;
		if (ey >= mapHeight)
			ey = mapHeight - 1;

		// After centerOn or unload, the whole buffer is cleared and refilled, and the cached range
		// reset.
		if (needsRedraw) {
			Painter.fillRectColor(bufferGraphics, 0, 0, bufferWidth, bufferHeight, backgroundColor);
			needsRedraw = false;
			drawTiles(bufferGraphics, sx, sy, ex, ey);
			if (mode == DIRTY_RECT_SCROLL) {
				Painter.drawImage(buffer2Graphics, buffer, 0, 0, 0, 0, buffer.getWidth(), buffer.getHeight(), 0);

				markDirty(sx * tileWidth, sy * tileHeight, (ex + 1) * tileWidth, (ey + 1) * tileHeight);
			}

			cellStartX = sx;
			cellStartY = sy;
			cellEndX = ex;
			cellEndY = ey;
		}

		// Only newly exposed columns are drawn: cellEndX+1..ex when moving right, sx..cellStartX-1
		// when moving left, across the current rows. This step updates the column cache before the
		// row step runs, so on a diagonal move the new rows are filled across the whole new column
		// range.
		if (cellStartX != sx) {
			int dstX1, dstY2;
			if (cellStartX < sx) {
				dstX1 = cellEndX + 1;
				dstY2 = ex;
			} else {
				dstX1 = sx;
				dstY2 = cellStartX - 1;
			}


			drawTiles(bufferGraphics, dstX1, sy, dstY2, ey);

			if (mode == DIRTY_RECT_SCROLL) {
				markDirty(dstX1 * tileWidth, sy * tileHeight, (dstY2 + 1) * tileWidth, (ey + 1) * tileHeight);
			}

			cellStartX = sx;
			cellEndX = ex;
		}

		if (cellStartY != sy) {
			int dstY1, dstY2;
			if (cellStartY < sy) {
				dstY1 = cellEndY + 1;
				dstY2 = ey;
			} else {
				dstY1 = sy;
				dstY2 = cellStartY - 1;
			}


			drawTiles(bufferGraphics, sx, dstY1, ex, dstY2);

			if (mode == DIRTY_RECT_SCROLL) {
				markDirty(sx * tileWidth, dstY1 * tileHeight, (ex + 1) * tileWidth, (dstY2 + 1) * tileHeight);
			}

			cellStartY = sy;
			cellEndY = ey;
		}

		if (mode == DIRTY_RECT_SCROLL) {
			// blit every dirty rect from buffer to buffer2, and draw objects
			dirtyRectCount = 0;

			// Start four before 0, so the first increment of 4 lands on the first rect's x1, y1,
			// x2, y2.
			int sci1 = -4;
			int scj1 = -3;
			int sci2 = -2;
			int scj2 = -1;

			int vx1 = viewX + shakeOffsetY;
			int vy1 = viewY + shakeOffsetX;
			vx1 %= bufferWidth;
			vy1 %= bufferHeight;
			int vx2 = (viewX + shakeOffsetY + viewWidth) % bufferWidth;
			int vy2 = (viewY + shakeOffsetX + viewHeight) % bufferHeight;

			int x0 = (viewX / bufferWidth) * bufferWidth;
			int y0 = (viewY / bufferHeight) * bufferHeight;
			int x1 = (x0 + bufferWidth + tileWidth - 1) / tileWidth * tileWidth;
			int y1 = (y0 + bufferHeight + tileHeight - 1) / tileHeight * tileHeight;

			if (vx2 > vx1) {
				if (vy2 > vy1)
					// view does not wrap in the buffer
					buildVisitedRects(vx1 / tileWidth, vy1 / tileHeight, vx2 / tileWidth, vy2 / tileHeight);
				else {
					// view wraps vertically
					buildVisitedRects(vx1 / tileWidth, 0, vx2 / tileWidth, visibleRows - 1 - vy1 / tileHeight);
					buildVisitedRects(vx1 / tileWidth, visibleRows - vy1 / tileHeight, vx2 / tileWidth, visibleRows - 1);
				}
			} else {
				if (vy2 > vy1) {
					// view wraps horizontally
					buildVisitedRects(0, vy1 / tileHeight, visibleCols - 1 - vx1 / tileWidth, vy2 / tileHeight);
					buildVisitedRects(visibleCols - vx1 / tileWidth, vy1 / tileHeight, visibleCols - 1, vy2 / tileHeight);
				} else {
					// view wraps in both directions
					buildVisitedRects(0, 0, visibleCols - 1 - vx1 / tileWidth, visibleRows - 1 - vy1 / tileHeight);
					buildVisitedRects(visibleCols - vx1 / tileWidth, visibleRows - vy1 / tileHeight, visibleCols - 1, visibleRows - 1);
					buildVisitedRects(visibleCols - vx1 / tileWidth, 0, visibleCols - 1, visibleRows - 1 - vy1 / tileHeight);
					buildVisitedRects(0, visibleRows - vy1 / tileHeight, visibleCols - 1 - vx1 / tileWidth, visibleRows - 1);
				}
			}
			short[] rect = new short[4];

			for (int k = 0; k < dirtyRectCount; k++) {
				sci1 += 4;
				scj1 += 4;
				sci2 += 4;
				scj2 += 4;

				rect[0] = (short) (dirtyRects[sci1] % bufferWidth);
				rect[1] = (short) (dirtyRects[scj1] % bufferHeight);
				rect[2] = (short) (dirtyRects[sci2] - dirtyRects[sci1]);
				rect[3] = (short) (dirtyRects[scj2] - dirtyRects[scj1]);

				// copy dirty rect from buffer to buffer2
				Painter.drawImage(buffer2Graphics, buffer, rect[0], rect[1], rect[0], rect[1], rect[2], rect[3], 0);

				// draw the first object list to buffer2
				int ex1, ey1;
				for (int m = 0; m < fgObjs.size(); m++) {
					Sprite o = (Sprite) fgObjs.elementAt(m);
					ex1 = o.posX >> 8;
					ey1 = o.posY >> 8;

					if (ex1 + o.padLeft < dirtyRects[sci2] && ex1 + o.padRight > dirtyRects[sci1] && ey1 + o.padTop < dirtyRects[scj2] && ey1 + o.padBottom > dirtyRects[scj1]) {
						// drawn to buffer2, clipped by dirty rect

						int xx = ex1 - dirtyRects[sci1];
						int yy = ey1 - dirtyRects[scj1];

						int srcX, srcY;
						if (dirtyRects[sci1] >= x1)
							srcX = dirtyRects[sci1] % bufferWidth;
						else if (dirtyRects[sci1] < x0)
							srcX = dirtyRects[sci1] - x0 + bufferWidth;
						else 
							srcX = dirtyRects[sci1] - x0;

						if (dirtyRects[scj1] >= y1)
							srcY = dirtyRects[scj1] % bufferHeight;
						else if (dirtyRects[scj1] < y0)
							srcY = dirtyRects[scj1] - y0 + bufferHeight;
						else
							srcY = dirtyRects[scj1] - y0;

						o.draw(buffer2Graphics, srcX + xx, srcY + yy, rect);
					}
				}

				// draw the second object list to buffer2, in drawOrder order
				for (int m = 0; m < bgObjs.size(); m++) {
					Object o2 = bgObjs.elementAt(drawOrder[m][4]);
					Sprite o = (Sprite) o2;
					ex1 = o.posX >> 8;
					ey1 = o.posY >> 8;

					if (ex1 + o.padLeft < dirtyRects[sci2] && ex1 + o.padRight > dirtyRects[sci1] && ey1 + o.padTop < dirtyRects[scj2] && ey1 + o.padBottom > dirtyRects[scj1]) {
						// draw onto buffer2

						int xx = ex1 - dirtyRects[sci1];
						int yy = ey1 - dirtyRects[scj1];

						int srcX, srcY;
						if (dirtyRects[sci1] >= x1)
							srcX = dirtyRects[sci1] % bufferWidth;
						else if (dirtyRects[sci1] < x0)
							srcX = dirtyRects[sci1] - x0 + bufferWidth;
						else 
							srcX = dirtyRects[sci1] - x0;

						if (dirtyRects[scj1] >= y1)
							srcY = dirtyRects[scj1] % bufferHeight;
						else if (dirtyRects[scj1] < y0)
							srcY = dirtyRects[scj1] - y0 + bufferHeight;
						else
							srcY = dirtyRects[scj1] - y0;

						o.draw(buffer2Graphics, srcX + xx, srcY + yy, rect);
					}
				}
			}
		}
		
		// markDirty stays a no-op until the next clearVisited().
		invalidated = false;
	}

	/* Marks a world-space region as dirty so the dirty rect scroll
	 * algorithm will recompute tiles in that region on the next update.
	 * @return true if the region overlapped the buffered area
	 */
	static boolean markDirty(int minX, int minY, int maxX, int maxY) {
		if (!invalidated || mode != DIRTY_RECT_SCROLL)
			return false;

		int viewLeft = viewX + shakeOffsetY; 
		int viewTop = viewY + shakeOffsetX;
		// Buffered area: from the tile holding the view's top-left corner, one buffer in size.
		// bufferWidth is whole tiles, so the rounding leaves vx1 + bufferWidth unchanged.
		int vx1 = (viewLeft / tileWidth) * tileWidth;
		int vy1 = (viewTop / tileHeight) * tileHeight;
		int vx2 = (vx1 + bufferWidth + tileWidth - 1) / tileWidth * tileWidth;
		int vy2 = (vy1 + bufferHeight + tileHeight - 1) / tileHeight * tileHeight;

		// Touching edges count as overlap here, unlike intersectsView.
		if (maxX >= vx1 && minX <= vx2 && minY <= vy2 && maxY >= vy1) {
			minX = Math.max(vx1, minX);
			maxX = Math.min(vx2, maxX);
			minY = Math.max(vy1, minY);
			maxY = Math.min(vy2, maxY);

			int vi1 = vx1 / tileWidth;
			int vj1 = vy1 / tileHeight;

			for (int x = minX / tileWidth; x <= maxX / tileWidth; x++)
				for (int y = minY / tileHeight; y <= maxY / tileHeight; y++) {
					int vi = x - vi1;
					int vj = y - vj1;
					// Cells one past the buffered area fall outside the grid and are dropped.
					if (vi >= 0 && vi < visibleCols && vj >= 0 && vj < visibleRows)
						visited[vi][vj] = true;
				}

			return true;
		}

		return false;
	}

	/**
	 * True when the sprite's padded box overlaps the buffered area; positions carry 8 fractional
	 * bits, and touching edges do not count.
	 */
	public static boolean intersectsView(Sprite sprite) {
		int minX = ((sprite.posX >> 8) + sprite.padLeft);
		int minY = ((sprite.posY >> 8) + sprite.padTop);
		int maxX = ((sprite.posX >> 8) + sprite.padRight);
		int maxY = ((sprite.posY >> 8) + sprite.padBottom);

		int viewLeft = viewX + shakeOffsetY;
		int viewTop = viewY + shakeOffsetX;
		int vx1 = (viewLeft / tileWidth) * tileWidth;
		int vy1 = (viewTop / tileHeight) * tileHeight;
		int vx2 = (vx1 + bufferWidth + tileWidth - 1) / tileWidth * tileWidth;
		int vy2 = (vy1 + bufferHeight + tileHeight - 1) / tileHeight * tileHeight;

		if (maxX > vx1 && minX < vx2 && minY < vy2 && maxY > vy1)
			return true;

		return false;
	}

	/**
	 * Merges the flagged cells in the given cell range (columns firstCol..lastCol,
	 * rows firstRow..lastRow) into rectangles, appends them to dirtyRects and clears the flags.
	 */
	private static void buildVisitedRects(int firstCol, int firstRow, int lastCol, int lastRow) {
		int x0 = viewX + shakeOffsetY; 
		int y0 = viewY + shakeOffsetX;
		x0 = (x0 / tileWidth) * tileWidth;
		y0 = (y0 / tileHeight) * tileHeight;
		int k = 0; // col index
		int m = 0; // row index
		boolean first = true;
		int endRow;
		// Clamped so the wrapped ranges computed in updateVisible never index outside visited.
		firstCol = MathUtils.clamp(firstCol, 0, visibleCols - 1);
		lastCol = MathUtils.clamp(lastCol, 0, visibleCols - 1);
		firstRow = MathUtils.clamp(firstRow, 0, visibleRows - 1);
		lastRow = MathUtils.clamp(lastRow, 0, visibleRows - 1);
		for (m = firstRow; m <= lastRow; m++)
			for (k = firstCol; k <= lastCol; k++) {
				// Greedy merge in row-major order. The first row fixes the width (k..k3), and the
				// rect grows down while each next row is flagged from k through at least k3.
				// Example: flags at columns 2-3 in rows 0-1 and column 2 in row 2 give a 2x2 rect,
				// then a separate 1x1 rect for row 2. Flags beyond k3 in lower rows stay set for a
				// later rect.
				if (visited[k][m]) {
					first = true;
					int m2 = m;
					int k3 = k;
					int k2;
					// grow the rect downwards while each row is flagged at least as wide as the first
					while (true) {
						for (k2 = k - 1; (k2 + 1 <= lastCol) && visited[k2 + 1][m2]; k2++);
						if (first) {
							k3 = k2;
							first = false;
						} else if (k2 < k3) {
							endRow = m2 - 1;
							break;
						}
						if (m2 + 1 > lastRow) {
							endRow = m2;
							break;
						}
						m2++;
					}

					// add rect to dirtyRects
					if ((dirtyRectCount << 2) < dirtyRects.length) {
						dirtyRects[dirtyRectCount << 2]	  = x0 + k * tileWidth;
						dirtyRects[(dirtyRectCount << 2) + 1] = y0 + m * tileHeight;
						dirtyRects[(dirtyRectCount << 2) + 2] = x0 + (k3 + 1) * tileWidth;
						dirtyRects[(dirtyRectCount << 2) + 3] = y0 + (endRow + 1) * tileHeight;
						dirtyRectCount++;
					}

					// unset range from k->k3, m->endRow
					for (int n = m; n <= endRow; n++) {
						for (int i = k; i <= k3; i++) {
							if (i >= visibleCols || n >= visibleRows) {
								new StringBuffer().append("k:").append(i).append(",").append("m:").append(n).toString();
							}
							visited[i][n] = false;
						}
					}
				}
			}
	}



	/**
	 * Draws map tiles from grid (tx1, ty1) to (tx2, ty2) inclusive into the scroll buffer.
	 *
	 * @param dst target graphics of the scroll buffer
	 * @param tx1 left tile index (inclusive)
	 * @param ty1 top tile index (inclusive)
	 * @param tx2 right tile index (inclusive)
	 * @param ty2 bottom tile index (inclusive)
	 */
	private static void drawTiles(Painter dst, int tx1, int ty1, int tx2, int ty2) {
		int k1 = 0, k2 = mapWidth;
		int m1 = 0, m2 = mapHeight;
		int dstX = 0, dstY = 0;
		// The upper clamp allows mapWidth itself, so the in-loop bounds check is still needed.
		k1 = MathUtils.clamp(tx1, 0, mapWidth);
		k2 = MathUtils.clamp(tx2, 0, mapWidth);
		m1 = MathUtils.clamp(ty1, 0, mapHeight);
		m2 = MathUtils.clamp(ty2, 0, mapHeight);
		// A cell's slot in the ring buffer is its map pixel position modulo the buffer size, so a
		// cell always lands in the same slot. Example: column 13 with tileWidth 16 and bufferWidth
		// 192 goes to 208 % 192 = 16.
		dstX = k1 * tileWidth;
		dstX %= bufferWidth;
		dstY = m1 * tileHeight;
		dstY %= bufferHeight;

		// Remembers the row's starting slot so each row restarts at the same buffer column.
		int dstX2 = dstX;
		for (int m = m1; m <= m2; m++) {
			if (m < 0 || m >= mapHeight)
				dstX2 = dstX;
			else {
				dstX = dstX2;
				for (int k = k1; k <= k2; k++) {
					if (k < 0 || k >= mapWidth)
						continue;
					
					// The cell is filled with the background first, so a reused buffer slot never
					// shows the tile it held before, including where the style is empty or
					// transparent.
					Painter.fillRectColor(dst, dstX, dstY, tileWidth, tileHeight, backgroundColor);

					if ((layerFlags & 2) != 0) {
						int styleIndex = layerValue((byte) 2, k, m);
						// Style values are 1-based; 0 or less leaves just the background. Each
						// style is six shorts.
						if (styleIndex > 0) {
							styleIndex -= 1;
							int sOff;
							if ((sOff = styleIndex * 6) < 0 || sOff >= styles.length) {
								System.out.println("-error-");
							}

							int index = sOff;
							short imgId 	= styles[index++];
							short imgX 		= styles[index++];
							short imgY 		= styles[index++];
							short imgW 		= styles[index++];
							short imgH 		= styles[index++];
							short transform	= styles[index++];

							short type = AnimData.classifyClip(imgId);

							// Solid style: imgX supplies bits 16-31 and imgY bits 0-15 of the
							// colour, with alpha forced to 0xff. The '+' form used for the third
							// layer gives the same value because the two parts do not overlap.
							if (type == 1) {
								// solid colour
								Painter.fillRectColor(dst, dstX, dstY, imgW, imgH, 0xff000000 | imgX << 16 | imgY & 0xFFFF);

							} else if (type == 0) {
								// image region
								imgId = (short) mapTile(imgId);
								if (images != null && imgId >= 0 && imgId < images.length) {
									ResourceEntry entry = images[imgId];
									Painter.drawImage(dst, entry.getData(), dstX, dstY, imgX, imgY, imgW, imgH, transform);
								}
							}
						}
					}

					if ((layerFlags & 4) != 0) {
						int styleIndex = layerValue((byte) 4, k, m);

						if (styleIndex > 0) {
							styleIndex -= 1;

							int index = styleIndex * 6;
							short imgId 	= styles[index++];
							short imgX 		= styles[index++];
							short imgY 		= styles[index++];
							short imgW 		= styles[index++];
							short imgH 		= styles[index++];
							short transform	= styles[index++];

							short type = AnimData.classifyClip(imgId);

							if (type == 1) {
								Painter.fillRectColor(dst, dstX, dstY, imgW, imgH, 0xff000000 | (imgX << 16) + (imgY & 0xFFFF));

							} else if (type == 0) {
								imgId = (short) mapTile(imgId);
								ResourceEntry entry = images[imgId];
								Painter.drawImage(dst, entry.getData(), dstX, dstY, imgX, imgY, imgW, imgH, transform);
							} else {
								new StringBuffer().append("Error resType:").append(type).toString();
							}

						}
					}



					// Destinations wrap inside the ring buffer.
					dstX += tileWidth;
					if (dstX >= bufferWidth)
						dstX -= bufferWidth;
				}

				dstY += tileHeight;
				if (dstY >= bufferHeight)
					dstY -= bufferHeight;
			}
		}
	}

	/**
	 * Blits from the buffer that matches the current mode.
	 */
	private static void drawBuffer(Painter dst, int x, int y, int width, int height, int dstX, int dstY) {
		if (dst == null)
			return;
		if (BLIT_SCROLL == mode) {
			Painter.drawImage(dst, buffer, dstX, dstY, x, y, width, height, 0);
		}

		if (DIRTY_RECT_SCROLL == mode) {
			Painter.drawImage(dst, buffer2, dstX, dstY, x, y, width, height, 0);
		}
	}

	/**
	 * Renders objects from the given list, in the order given by drawOrder if present.
	 *
	 * @param dst     target graphics
	 * @param originX world X mapped to the left edge of the target
	 * @param originY world Y mapped to the top edge of the target
	 * @param sprites object list to render
	 * @param drawOrder draw-order table (column 4 holds the list index), or null for list order
	 */
	private static void drawObjects(Painter dst, int originX, int originY, Vector sprites, int[][] drawOrder) {
		if (drawOrder != null) {
			for (int i = 0; i < sprites.size(); i++) {
				// Row i's column 4 selects the list index, so drawOrder needs at least
				// sprites.size() rows.
				Object o = sprites.elementAt(drawOrder[i][4]);
				if (o == null)
					continue;
				Sprite obj = (Sprite) o;
				// Positions carry 8 fractional bits; the shift gives whole pixels.
				obj.draw(dst, (obj.posX >> 8) - originX, (obj.posY >> 8) - originY, null);
			}
		} else {
			for (int i = 0; i < sprites.size(); i++) {
				Object o = sprites.elementAt(i);
				if (o == null)
					continue;
				Sprite obj = (Sprite) o;
				obj.draw(dst, (obj.posX >> 8) - originX, (obj.posY >> 8) - originY, null);
			}
		}
	}

	/**
	 * Smoothly follows a world position toward the center of the view.
	 * When the target is more than scrollMaxStep from the centre the camera snaps to
	 * that distance, otherwise it moves by 1/scrollEaseDivisor of the distance.
	 *
	 * @param px target pixel X
	 * @param py target pixel Y
	 * @return true if the camera position changed
	 */
	public static boolean followTarget(int px, int py) {
		prevViewX = viewX;
		prevViewY = viewY;
		final int halfWidth = viewWidth / 2;
		final int halfHeight = viewHeight / 2;
		// Integer division truncates toward zero, so with divisor 8 the camera stops moving while
		// the target is within 7 px of centre. Example: halfWidth 88 and the target 16 px right of
		// centre moves viewX by 2; at 50 px it snaps so the target sits 20 px right of centre.
		if (px - viewX > halfWidth) {
			if (px - viewX - halfWidth > scrollMaxStep) {
				viewX = px - halfWidth - scrollMaxStep;
			} else {
				viewX += (px - viewX - halfWidth) / scrollEaseDivisor;
			}
		} else if (px - viewX < halfWidth) {
			if (px - viewX - halfWidth < -scrollMaxStep) {
				viewX = px - halfWidth + scrollMaxStep;
			} else {
				viewX += (px - viewX - halfWidth) / scrollEaseDivisor;
			}
		}
		if (py - viewY > halfHeight) {
			if (py - viewY - halfHeight > scrollMaxStep) {
				viewY = py - halfHeight - scrollMaxStep;
			} else {
				viewY += (py - viewY - halfHeight) / scrollEaseDivisor;
			}
		} else if (py - viewY < halfHeight) {
			if (py - viewY - halfHeight < -scrollMaxStep) {
				viewY = py - halfHeight + scrollMaxStep;
			} else {
				viewY += (py - viewY - halfHeight) / scrollEaseDivisor;
			}
		}
		clampView();
		return !(prevViewX == viewX && prevViewY == viewY);
	}

	/**
	 * Sets the camera position directly (no easing), clamped to map bounds.
	 *
	 * @param mpX target pixel X
	 * @param mpY target pixel Y
	 * @return true if the camera position changed
	 */
	public static boolean setPosition(int mpX, int mpY) {
		prevViewX = viewX;
		prevViewY = viewY;
		viewX = mpX;
		viewY = mpY;
		clampView();
		return !(prevViewX == viewX && prevViewY == viewY);
	}

	/** Clamps the camera position so the viewport stays within map bounds. */
	private static void clampView() {
		if (viewX < 0)
			viewX = 0;
		// Applied after the lower bound, so on a map narrower than the view this wins. Once
		// centerOn has shrunk viewWidth to the map width, the result is 0.
		if (viewX > pixelWidth - viewWidth)
			viewX = pixelWidth - viewWidth;
		if (viewY < 0)
			viewY = 0;
		if (viewY > pixelHeight - viewHeight)
			viewY = pixelHeight - viewHeight;
	}

	/**
	 * Returns the tile index at the given sub-pixel-scaled map coordinates
	 * from layer 1, or -1 if out of bounds.
	 *
	 * @param mpx map pixel X (coordinates are stored in sub-pixels, so shifted right by 8)
	 * @param mpy map pixel Y (sub-pixel scaled)
	 * @return the tile index, or -1
	 */
	public static short tileAt(int mpx, int mpy) {
		// Input has 8 fractional bits; the lookup uses the same column-major layout as the layers.
		mpx >>= 8;
		mpy >>= 8;
		if (mpx < 0 || mpx >= pixelWidth || mpy < 0 || mpy >= pixelHeight)
			return -1;
		return layer1Tiles[(mpx / tileWidth) * mapHeight + mpy / tileHeight];
	}

	/**
	 * Internal helper: returns the tile value at column x, row y on the given layer, or -1.
	 *
	 * @param layer  1 for layer1, 2 for layer2, 4 for layer3
	 * @param x      tile column
	 * @param y      tile row
	 * @return the tile value, or -1 if out of bounds
	 */
	private static int layerValue(byte layer, int x, int y) {
		// Callers treat -1, like 0, as an empty cell.
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
			return -1;
		if (layer == 1)
			return layer1Tiles[x * mapHeight + y];
		else if (layer == 2)
			return layer2Tiles[x * mapHeight + y];
		else if (layer == 4)
			return layer3Tiles[x * mapHeight + y];
		else
			return -1;
	}

	/**
	 * Starts a screen shake with the given amplitudes and vibrates the device.
	 * The offset decays and alternates sign each frame in drawMap().
	 *
	 * @param dx     shake amplitude X in pixels
	 * @param dy     shake amplitude Y in pixels
	 * @param stepsX decay divisor for X
	 * @param stepsY decay divisor for Y
	 */
	public static void startShake(int dx, int dy, int stepsX, int stepsY) {
		// Amplitudes keep 8 fractional bits so the per-frame decay loses no precision; drawMap
		// stops the vibration once both reach 0.
		pendingShakeX = dx << 8;
		shakeStepsX = stepsX;
		pendingShakeY = dy << 8;
		shakeStepsY = stepsY;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
		if (pendingShakeX != 0 || pendingShakeY != 0)
			Device.vibrate(5 * 1000);
	}

	public static int getViewX() {
		return viewX + shakeOffsetY;
	}

	public static int getViewY() {
		return viewY + shakeOffsetX;
	}

	public static void unload() {


		layer1Tiles = null;
		layer2Tiles = null;
		layer3Tiles = null;

		buffer = null;
		bufferGraphics = null;
		buffer2 = null;
		buffer2Graphics = null;

		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null)
					images[i].clear();
				images[i] = null;
			}

			images = null;
		}

		styles = null;
		tileRemap = null;
		// Forces the next centerOn to resize and reallocate the buffers and the next loadMap to
		// reread the image dictionary.
		needsRedraw = true;
		initialized = false;

	}
}
