/*
 * Draws text with one small plain system font that initFont loads. initFont must run before any
 * drawing, measuring or wrapping, because font stays null until then. drawStringClipped does the
 * real work: it turns Graphics anchor bits into pixel offsets, then sets the font, colour and clip
 * and draws at the top-left corner. The outlined and shadowed variants redraw the text at 1-pixel
 * offsets, and wrapText breaks a string by measured width and by '|'. alignX, alignY and lines are
 * static scratch fields that every call shares.
 */
package app.gfx;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	private static Font font;
	private static int fontWidth;
	private static int fontHeight;
	public static void initFont(){
    	try{
    		font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    		// The width of one CJK glyph becomes the clip width for drawChar.
    		fontWidth = font.stringWidth("连");
    		fontHeight = font.getHeight();
    	}catch (Exception e) {
    		System.out.println("init font error:"+e.getMessage());
    		e.printStackTrace();
		}
	}
	static FontHandle unusedHandle=null;
	private static char charBuffer[] = new char[1];
	
	//====================draw============
	/**
	 * 绘制描边的文本。通过在文本的周围绘制不同颜色的文本来实现此目的。
	 * @param g 绘图接口
	 * @param text 要绘制的文本
	 * @param px x坐标
	 * @param py y坐标
	 * @param textColor 中间文本的颜色
	 * @param edgeColor 四周描边文本的颜色
	 * @param style 文本样式
	 */
	public static final void drawOutlined(Painter g,String text, int px, int py, int textColor, int edgeColor, int style) {
		// The eight 1-pixel neighbours are drawn first in the edge colour, and the centre last, so
		// it sits on top.
		drawStringClipped(g,text, px - 1, py - 1, edgeColor, style, null);
		drawStringClipped(g,text, px + 0, py - 1, edgeColor, style, null);
		drawStringClipped(g,text, px + 1, py - 1, edgeColor, style, null);

		drawStringClipped(g,text, px - 1, py + 0, edgeColor, style, null);
		drawStringClipped(g,text, px + 1, py + 0, edgeColor, style, null);

		drawStringClipped(g,text, px - 1, py + 1, edgeColor, style, null);
		drawStringClipped(g,text, px + 0, py + 1, edgeColor, style, null);
		drawStringClipped(g,text, px + 1, py + 1, edgeColor, style, null);

		drawStringClipped(g,text, px, py, textColor, style, null);
	}

	public static final void drawShadowed(Painter g, String text, int px, int py, int color, int shadowColor, int style) {
		// The shadow is drawn first, so the main text covers it.
		drawString(g, text, px + 1, py + 1, shadowColor, style);
		drawString(g, text, px, py, color, style);
	}
	/**
	 * 在指定的x,y坐标处画文本
	 * @param g
	 * @param text
	 * @param px
	 * @param py
	 * @param color
	 * @param style
	 */
	public static final void drawString(Painter g,String text, int px, int py, int color, int style) {
		drawStringClipped(g,text, px, py, color, style, null);
	}

	private static int alignX;
	private static int alignY;
	public static final void drawStringClipped(Painter g,String text, int px, int py, int color, int style, short[] clipBox) {
		alignX = 0;
		alignY = 0;
		int w = stringWidth(text);
		int h = fontHeight;

		// LEFT is tested before HCENTER and RIGHT, and TOP before VCENTER and BOTTOM. Any other
		// bits, such as BASELINE, leave the offset at 0. Example: HCENTER with w 50 gives -25, and
		// BOTTOM with h 12 gives -12.
		if ((style & Graphics.LEFT) != 0) {
			alignX = 0;
		} else if ((style & Graphics.HCENTER) != 0) {
			alignX = -w / 2;
		} else if ((style & Graphics.RIGHT) != 0) {
			alignX = -w;
		}

		if ((style & Graphics.TOP) != 0) {
			alignY = 0;
		} else if ((style & Graphics.VCENTER) != 0) {
			alignY = -h / 2;
		} else if ((style & Graphics.BOTTOM) != 0) {
			alignY = -h;
		}

		px += alignX;
		py += alignY;		
		g.getGraphics().setFont(font);
		
		g.getGraphics().setColor(g.identityColor(color));
		
		// The clip is the text box itself, so glyph pixels outside w×h are cut off. A clipBox can
		// only narrow it further.
		g.setClip(g, px, py, w, h);

		// 文本完全在剪裁框外时不绘制
		if (clipBox != null && clipBox.length >= 4) {
			if (!(px + w <= clipBox[0] || px >= clipBox[0] + clipBox[2]
					|| py + h <= clipBox[1] || py >= clipBox[1] + clipBox[3])) {
				g.clipIntersect(g, clipBox[0], clipBox[1], clipBox[2], clipBox[3]);
			} else {
				return;
			}
		}
		
		// Anchor 0 is treated as TOP|LEFT by MIDP, which matches the offsets already applied.
		g.getGraphics().drawString(text, px, py, 0);
	}
	public static void drawChar(Painter g,char ch, int px, int py, int color,
			short[] clipBox) {
		g.getGraphics().setFont(font);
		g.getGraphics().setColor(g.identityColor(color));
		
		if (clipBox != null) {
			// A given clipBox replaces the clip outright rather than intersecting it, and the
			// character is not skipped when it falls outside the box.
			g.getGraphics().setClip(clipBox[0], clipBox[1], clipBox[2], clipBox[3]);
		} else {
			g.setClip(g, px, py, fontWidth, fontHeight);
		}

		charBuffer[0] = ch;
	
		
		
		g.getGraphics().drawChar(ch, px, py, 0);
	
	}


	/**
	 * 获取某个文本的宽度(当然是在当前字体状态下，由相关参数决定)
	 * @param text
	 * @return
	 */
	public static int stringWidth(String text) {
		// Null text measures as 0, so alignment and clip get zero width.
		return text == null ? 0 : font.stringWidth(text);
	}
	
	public static int getFontHeight(){
		return fontHeight;
	}
	private static Vector lines = null;
	/** 按宽度自动换行，遇到 '|' 强制换行。 */
	public static final String[] wrapText(String text, char splitch, int width) {
		String [] wrapped = null;

		int start = 0, length = text.length();
		int curwidth = 0;
		char ch;
		
		if (lines == null) {
			lines = new Vector(0);
		} else {
			lines.removeAllElements();
		}

		// Example: width 20 with 8-pixel glyphs and "abcd": after c the total is 24, which is over
		// 20, so "ab" is emitted and c starts the next line. A single glyph wider than width at
		// the start emits an empty first line.
		for (int i = 0; i < length; i++) {
			ch = text.charAt(i);
			curwidth += font.charWidth(ch);

			// The '|' width was already added, but curwidth is reset here, and the '|' is left out
			// of both lines.
			if (ch == '|') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				curwidth = 0;
				continue;
			}

			if (curwidth > width) {
				lines.addElement(text.substring(start, i));
				start = i;
				curwidth = font.charWidth(ch);
			}
		}
		// The last segment is always added, so empty text gives one empty string and a trailing
		// '|' gives an empty last line.
		lines.addElement(text.substring(start, length));

		length = lines.size();
		// The result is copied out of the shared lines vector, so a later call does not change
		// arrays already returned.
		wrapped= new String[length];
		for (int c = 0; c < length; c++) {
			wrapped[c] = (String) lines.elementAt(c);
		}

		return wrapped;
	}
}
