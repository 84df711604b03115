/*
 * Draws a text label centred at the top of a rounded box. It uses the focus colour when its link
 * is the focused one and the normal colour otherwise; the outline colour is the same in both
 * cases.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Graphics;

public final class LabelBox extends Commands
{

    public final void setLabel(String href, String text, int i)
    {
        // Keeps the text that paint draws; when it is null, only the box is drawn.
        label = text;
    }

    public final void paint(Graphics g)
    {
        drawX = posX;
        drawY = posY + Commands.topOffset;
        if(linkId == GameScreen.focusedLink)
        {
            g.setColor(0x13b61);
            g.drawRoundRect(drawX, drawY, width, height, 3, 3);
            g.setColor(Commands.focusColor);
        } else
        {
            g.setColor(0x13b61);
            g.drawRoundRect(drawX, drawY, width, height, 3, 3);
            g.setColor(Commands.normalColor);
        }
        if(label != null)
            g.drawString(label, drawX + (width >> 1), drawY + 1, 17);
    }

    public LabelBox(int posX, int posY, int linkId)
    {
        // Passes type code 2, and the box always has a border.
        super((byte)2, posX, posY, true, linkId);
    }

    private String label;
}
