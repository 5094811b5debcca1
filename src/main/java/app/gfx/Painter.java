package app.gfx;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps the Graphics of the current paint call. Every static draw helper first replaces the clip
 * with its own target rectangle, so no clip carries over between calls.
 */
public final class Painter {

	Graphics graphics = null;

	Painter(){

	}

	public final Graphics getGraphics(){
		return graphics;
	}

	/*-------------------------------------------像素颜色--------------------------------------*/
	public static final int identityColor(int c) {
		return c;
	}

	/** 图像变换组合查询表：transformTable[trans][desttrans]，两者取值均为 0~7。 */
	private static final byte[][]transformTable={
		{0, 1, 2, 3, 4, 5, 6, 7},
		{1, 0, 3, 2, 5, 4, 7, 6},
		{2, 3, 0, 1, 6, 7, 4, 5},
		{3, 2, 1, 0, 7, 6, 5, 4},
		
		{4, 6, 5, 7, 0, 2, 1, 3},
		{5, 7, 4, 6, 1, 3, 0, 2},
		{6, 4, 7, 5, 2, 0, 3, 1},
		{7, 5, 6, 4, 3, 1, 2, 0},
	};

	public static final byte transform(byte trans, byte desttrans) {
		// A value outside 0 to 7 on either side gives -1 instead of an array index error.
		if(trans>=0&&trans<=7&&desttrans>=0&&desttrans<=7)
			return transformTable[trans][desttrans];
		else
			return -1;
	}


	//======================================cliped=====================


	/**
	 * 将clip设置为坐标(x,y)处大小为width,h的矩形区域
	 * @param g
	 * @param x 起点x坐标
	 * @param y 起点y坐标
	 * @param width 矩形区域的宽度
	 * @param h 矩形区域的高度
	 */
	public static final void setClip(Painter g,int x, int y, int width, int h) {
		// setClip replaces the clip rather than intersecting with it.
		g.graphics.setClip(x, y, width, h);//直接将clip设置为所要绘制的矩形区域，在该矩形区域内完成其绘制任务
		
	}

	/**
	 * 将clip设置为给定矩形与现在的clip的交集
	 * @param x
	 * @param y
	 * @param width
	 * @param h
	 */
	public static final void clipIntersect(Painter g,int x, int y, int width, int h) {
		g.graphics.clipRect(x, y, width, h);
	}

	private static void setColor(Painter g,int color) {
		g.graphics.setColor(color);
	}

	/**
	 * 在坐标(x,y)处画出一个大小为width,h的区域，并且用颜色color填充该区域的内部
	 * @param g
	 * @param x 填充起点x坐标
	 * @param y 填充起点y坐标
	 * @param width 矩形宽度
	 * @param h 矩形高度
	 * @param color 填充色
	 */
	public static final void fillRectColor(Painter g,int x, int y, int width, int h, int color) {
		fillClipped(g, x, y, width, h, color, null);
	}
	/**
	 * 在坐标(x,y)处画出一个大小为width,h的区域，并且用颜色color填充该区域的内部
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param h
	 * @param color
	 * @param clipBox
	 */
	public static final void fillClipped(Painter g,int x, int y, int width, int h, int color, short[] clipBox) {
		// 先把clip设为目标矩形。
		setClip(g,x, y, width, h);

		// 有剪裁框时与其求交；完全在框外则不绘制。
		if (clipBox != null && clipBox.length >= 4) {
			// Rejects when the rectangles do not overlap, and edges count as exclusive. Example:
			// x=10 and width=20 against a clipBox starting at x=30 gives 10+20 <= 30, so nothing
			// is drawn.
			if (!(x + width <= clipBox[0] || x >= clipBox[0] + clipBox[2]
					|| y + h <= clipBox[1] || y >= clipBox[1] + clipBox[3])) {
				clipIntersect(g,clipBox[0], clipBox[1], clipBox[2], clipBox[3]);
			} else {
				return;
			}
		}

		setColor(g,color);
		g.graphics.fillRect(x, y, width, h);
	}
	/**
	 * 仅仅画出坐标(x,y)处的一个大小为width,h的矩形框，而不填充其区域。
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param h
	 * @param color
	 */
	public static final void drawRectBox(Painter g,int x, int y, int width,
			int h, int color) {
		drawRectBoxClipped(g, x, y, width, h, color, null);
	}
	/**
	 * 在坐标(x,y)处画出一个大小为width,h的空心矩形(不进行填充)
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param h
	 * @param color
	 * @param clipBox
	 */
	public static final void drawRectBoxClipped(Painter g,int x, int y, int width,
			int h, int color, short[] clipBox) {
		if(width<=0||h<=0){
		    return;
		}
		// 先把clip设为目标矩形。
		setClip(g,x, y,  width + 0,  h + 0);
		// 有剪裁框时与其求交；完全在框外则不绘制。
		if (clipBox != null && clipBox.length >= 4) {
			if (!(x + width <= clipBox[0] || x >= clipBox[0] + clipBox[2]
					|| y + h <= clipBox[1] || y >= clipBox[1] + clipBox[3])) {
				clipIntersect(g,clipBox[0], clipBox[1], clipBox[2], clipBox[3]);
			} else {
				return;
			}
		}

		setColor(g,color);
		// drawRect covers width+1 pixels, so width-1 makes the box exactly width pixels wide. For
		// example, width 10 spans x to x+9.
		g.graphics.drawRect(x , y , width-1, h-1);
		
		
	}

	/**
	 * 从(x1,y1)到(x2,y2)画直线，clip先设为直线的包围矩形。
	 * (x1,y1)直线起点坐标
	 * (x2,y2)直线终点坐标
	 * color 未使用
	 */
	public static void drawLine(Painter g,int x1, int y1, int x2, int y2,
			int color) {

		setColor(g, 0xFFFFFF);// 参数color未使用，始终用白色绘制
		int minx = Math.min(x1, x2);
		int maxx = Math.max(x1, x2);
		int miny = Math.min(y1, y2);
		int maxy = Math.max(y1, y2);
		// The +1 keeps both end pixels inside the clip. A line from (0,5) to (9,5) gets a 10×1
		// clip.
		setClip(g,minx, miny, maxx - minx + 1, maxy - miny + 1);
		g.graphics.drawLine(x1, y1, x2, y2);

	}

	/////////////////////////==========================================new draw system
	/**
	 * 在(px,py)处绘制整张图片，不做变换
	 * @param image 要绘制的图像的句柄
	 * @param px 目标x坐标
	 * @param py 目标y坐标
	 * @param anchorFlag 未使用
	 */
	public static final void drawImageAt(Painter g,Image2 image,
			int px, int py, int anchorFlag) {
		if (image != null) {
			drawImage(g,image, px, py, 0, 0, image.getWidth(),image.getHeight(), 0);
		}
	}
	/**
	 * 绘制图像的一部分，并且可能进行图像状态的转换
	 * @param image 绘制图片的句柄
	 * @param px 目标x坐标
	 * @param py 目标y坐标
	 * @param srcX 图形内部的x坐标
	 * @param srcY 图形内部的y坐标
	 * @param aW 图形裁剪的宽度
	 * @param aH 图形裁剪的高度
	 * @param transflag 指示 图片数据的状态
	 */
	public static final void drawImage(Painter g,Image2 image, int px, int py, int srcX,
			int srcY, int aW, int aH,int transflag) {
		drawImageClipped(g,image, px, py, srcX, srcY, aW, aH,  transflag, null);
	}
	/**
	 * 绘制图像的一部分，可进行图像状态转换，并限制在剪裁框内。
	 * @param image 绘制图片的句柄
	 * @param dx 目标x坐标
	 * @param dy 目标y坐标
	 * @param x 图像内部的x坐标
	 * @param y 图像内部的y坐标
	 * @param w 裁剪宽度
	 * @param h 裁剪高度
	 * @param transflag 图像状态
	 * @param clipBox 剪裁框，确保图片绘制不会超过clipBox的框内
	 */
	public static final void drawImageClipped(Painter g,Image2 image, int dx,
			int dy, int x, int y, int w,	int h, int transflag, short[] clipBox) {
		if(image==null){
			return;
		}
		
		int px = dx;
		int py = dy;//目标坐标
		int dw = w;
		int dh = h;
		// Bit 0x04 swaps destination width and height. For example, a 16×32 region occupies 32×16
		// on screen.
		if ((transflag & 0x04) != 0) {
			// 含90度旋转，宽高互换。
			dw = h;
			dh = w;
		}
		try{
		setClip(g,px, py, dw, dh);
		// 与剪裁框求交；图像完全在框外则不绘制。
		if (clipBox != null && clipBox.length >= 4) {
			if (!(px + dw <= clipBox[0]
					|| px >= clipBox[0] + clipBox[2]
					|| py + dh <= clipBox[1]
					|| py >= clipBox[1] + clipBox[3])) {
				clipIntersect(g,clipBox[0], clipBox[1], clipBox[2], clipBox[3]);
			} else {
				return;
			}
		}
		// 无变换时直接drawImage，否则用drawRegion绘制指定区域
		if (transflag == 0) {//不需要变换，
			// With no transform, the whole image is drawn shifted by (x,y), and the clip set above
			// limits the output to the w×h region.
			g.graphics.drawImage(image.image, px - x, py - y, 0);
		} else {
			
			// drawRegion takes the unswapped w and h along with the transform. Anchor 0 is treated
			// as TOP|LEFT.
			g.graphics.drawRegion(image.image, x , y , w, h,
					transflag, px, py, 0);
		}
		}catch (Exception e) {
			// Drawing errors are logged and swallowed, so one bad region does not abort the frame.
			System.out.println("draw excetion****imgWH:"+image.getWidth()+","+image.getHeight()+
				"    x:"+px+",y:"+py+",_x:"+x+",_y:"+y+",_w:"+w+",_h:"+h +",transFlag:"+transflag);
			e.printStackTrace();
		}

	}

	public final void setOrigin(int x, int y) {
		// Graphics.translate is relative, so the origin is reset first to make setOrigin absolute.
		resetOrigin();
		graphics.translate(x, y);
	}
	public final void resetOrigin() {
		// Translating by the negated current offset returns the origin to (0,0).
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
	}
	public final int getOriginX(){
		return graphics.getTranslateX();
	}
	public final int getOriginY(){
		return graphics.getTranslateY();
	}

}
