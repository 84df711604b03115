/*
 * Draws one image cell of a page. The image is picked by a 1-based index from
 * GameCanvas.loadedImages, or is GameScreen.placeholderImage when the index is out of range. The
 * cell is aligned horizontally on the canvas and vertically within its row, and focus is marked
 * with a border.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCell extends Commands
{

    public final void setCell(int index, int alignX, int alignY)
    {
        this.index = index;
        this.alignX = alignX;
        this.alignY = alignY;
    }

    public final void paint(Graphics g)
    {
        Image image = null;
        // Index 0, or an index beyond the loaded list, uses the placeholder; if that is null as
        // well, only an outline is drawn.
        if(index > 0 && index <= GameCanvas.loadedImages.size())
            image = (Image)GameCanvas.loadedImages.elementAt(index - 1);
        else
            image = GameScreen.placeholderImage;
        int height = this.height;
        drawX = posX;
        drawY = posY;
        // Align 3 puts the cell at the right edge with a 5 pixel margin, and align 2 centres it,
        // so a canvas of 240 and a width of 40 give x 100. Any other value keeps posX.
        switch(alignX)
        {
        case 3:
            drawX = GameCanvas.canvasWidth - this.width - 5;
            break;

        case 2:
            drawX = GameCanvas.canvasWidth - this.width >> 1;
            break;
        }
        // the row height comes from the next frame offset when there is one
        if(frameIndex < GameScreen.frameData.count() - 1)
            height = GameScreen.frameData.offset(frameIndex + 1) - GameScreen.frameData.offset(frameIndex);
        switch(alignY)
        {
        case 3:
            drawY += height - this.height;
            break;

        case 2:
            drawY += height - this.height >> 1;
            break;
        }
        drawY += Commands.topOffset;
        // The focused cell gets a filled box one pixel larger on each side, drawn behind the
        // image; other cells get an underline one pixel below.
        if(hasBorder)
        {
            g.setColor(Commands.borderColor);
            if(linkId == GameScreen.focusedLink)
                g.fillRect(drawX - 1, drawY - 1, this.width + 2, this.height + 2);
            else
                g.drawLine(drawX, drawY + this.height + 1, drawX + this.width, drawY + this.height + 1);
        }
        if(image != null)
            g.drawImage(image, drawX, drawY, 20);
        else
            g.drawRect(drawX, drawY, this.width, this.height);
    }

    public ImageCell(int posX, int posY, boolean hasBorder, int linkId)
    {
        // Passes type code 5 to Commands.
        super((byte)5, posX, posY, hasBorder, linkId);
    }

    private int alignX;
    private int alignY;
    private int index;
}
