/*
 * Wraps a MIDP Image so it can come from three sources: a PNG under /res/, a file in a resource
 * pack (optionally recoloured by a palette before decoding), or a blank mutable image to draw on.
 * withAlpha builds a new RGB image from an existing one. retain and release keep a reference count
 * that decides when the wrapped image is dropped.
 */
package app.gfx;

import util2.ResourcePack;

import javax.microedition.lcdui.Image;

/** 游戏用的图片：/res/ 下的 PNG、资源包里的图片（可按调色板换色），以及可绘制的空白图片。 */
public final class Image2 {

	Image image = null;
	/**
	 * Starts at 0, so one release without a matching retain gives -1 and drops the image at once.
	 */
	private int refCount = 0; // 引用计数，降到 0 时释放图片

	private Image2(Image image) {
		this.image = image;
	}

	/** 读取 /res/&lt;name&gt;.png；读不到时返回 null。 */
	public static Image2 load(String name) {
		try {
			return new Image2(Image.createImage("/res/" + name + ".png"));
		} catch (Exception e) {
			System.out.println("Image2.load " + name + ": " + e);
			return null;
		}
	}

	/**
	 * 从资源包读取图片。
	 * @param name     图片名（未使用）
	 * @param paletteFile 调色板文件名，位于资源包目录下；空串表示不换色
	 * @param file     资源包中的 PNG 文件名
	 * @param type     图片类型（0 = PNG，未使用）
	 */
	public static Image2 create(String name, String paletteFile, String file, short type, ResourcePack pack) {
		byte[] bytes = pack.loadResource(file);
		if (bytes == null) return null;
		// The palette rewrites the raw PNG bytes in place, so recolouring has to happen before
		// createImage decodes them.
		if (paletteFile != null && paletteFile.length() > 0) {
			PngPalette palette = new PngPalette("/res/" + pack.getPrefix() + paletteFile);
			palette.remap(bytes);
			palette.clear();
		}
		return new Image2(Image.createImage(bytes, 0, bytes.length));
	}

	/** 新建可绘制的图片（MIDP 的可变图片，初始为白色）。 */
	public static Image2 create(int width, int height) {
		return new Image2(Image.createImage(width, height));
	}

	/** 返回 src 的半透明副本，alpha 取 0~255。 */
	public static Image2 withAlpha(Image2 src, int alpha) {
		int w = src.getWidth(), h = src.getHeight();
		int[] argb = new int[w * h];
		src.image.getRGB(argb, 0, w, 0, 0, w, h);
		for (int i = 0; i < argb.length; i++) {
			// Only the alpha byte is scaled, by alpha/255. For example, an opaque pixel with alpha
			// 0x80 gives 255*128/255 = 128 = 0x80, and a pixel with alpha 0 stays 0.
			argb[i] = ((argb[i] >>> 24) * alpha / 255 << 24) | (argb[i] & 0xFFFFFF);
		}
		// Passing true keeps the per-pixel alpha computed above.
		return new Image2(Image.createRGBImage(argb, w, h, true));
	}

	/** 在可变图片上绘制用的 Painter。 */
	public Painter getGraphics() {
		Painter p = new Painter();
		// In MIDP, getGraphics works only on mutable images, such as those from create(width,
		// height).
		p.graphics = image.getGraphics();
		return p;
	}

	public Image getImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void retain() {
		refCount++;
	}

	public void release() {
		// Each retain needs a matching release. When the count falls to 0 or below, image is set
		// to null and getWidth or getHeight will then fail.
		if (--refCount <= 0) image = null;
	}
}
