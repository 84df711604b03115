/*
 * Draws a single line of text as a control, offset vertically by Commands.topOffset. configure
 * stores color and font and measures width and height from that font. paint then uses those sizes
 * for an underline when hasBorder is set, highlighting the label when its linkId equals
 * GameScreen.focusedLink.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 显示文字控件
public final class TextLabel extends Commands {

	// 显示文字的字符串
	private String text;
	// 颜色
	private int color;
	// 字体大小
	private int fontSize;
	// 字体样式
	private int fontStyle;

	public TextLabel(String text_, int x_, int y_, boolean enabled, int linkId) {
		super((byte) 0, x_, y_, enabled, linkId);
		text = text_;
	}

	// 对控件参数进行配置，如果color为-16777216,则颜色不更改，fontSize为8以及fontStyle为0,
	// 则字体不更改
	public final void configure(int color_, int style, int size) {
		this.color = color_;
		this.fontStyle = style;
		this.fontSize = size;

		// Sizes are measured even for the no-change values, so size 8, style 0 still measures with
		// that font though paint leaves the graphics font alone.
		javax.microedition.lcdui.Font fnt = Font.getFont(Font.FACE_SYSTEM,
				fontStyle, fontSize);
		// 设置控件的宽度和高度
		width = fnt.stringWidth(text);
		height = fnt.getHeight();
	}

	// 对字体进行配置
	private void applyFont(Graphics g) {
		// Called after paint sets its color, so any configured non-sentinel color overrides
		// normal, focus and border colors.
		if (this.color != -16777216) {
			g.setColor(this.color);
		}
		if (!(this.fontSize == 8 && this.fontStyle == 0)) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, this.fontStyle,
					this.fontSize));
		}
	}

	// 显示控件内容
	public final void paint(Graphics g) {
		if (text == null || text.length() == 0) {
			return;
		}
		// drawX and drawY record where the label was last drawn.
		int x = drawX = posX;
		int y = drawY = posY + Commands.topOffset;

		if (!hasBorder) {
			g.setColor(Commands.normalColor);
			this.applyFont(g);
			g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			if (linkId == GameScreen.focusedLink) {
				g.setColor(Commands.focusColor);
				g.drawLine(x, y + height, x + width, y + height);
				this.applyFont(g);
				// Dark copies drawn one pixel up-left and down-right outline the focused text
				// before the main draw on top.
				g.setColor(0x5e4300);
				g.drawString(text, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
				g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
				g.setColor(Commands.focusColor);

				this.applyFont(g);
				g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);

			} else {
				g.setColor(Commands.borderColor);
				g.drawLine(x, y + height, x + width, y + height);
				g.setColor(Commands.borderColor);

				this.applyFont(g);
				g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);

			}
		}
	}

}
