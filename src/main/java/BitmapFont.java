import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {
   private Hashtable glyphs;
   private int glyphSize;
   private byte spacingX;
   private byte spacingY;

   public void load(String fileName) throws IOException {
      InputStream in = fileName.getClass().getResourceAsStream(fileName);
      DataInputStream dis = new DataInputStream(in);
      byte bytesPerChar = dis.readByte();
      this.glyphSize = bytesPerChar >> 1;
      int charCount = dis.readInt();
      byte[][] rawData = new byte[charCount][bytesPerChar];
      this.glyphs = new Hashtable(charCount);

      for(int i = 0; i < charCount; ++i) {
         String key = dis.readUTF();

         for(int j = 0; j < rawData[i].length; ++j) {
            rawData[i][j] = dis.readByte();
         }

         this.glyphs.put(key, rawData[i]);
      }

      dis.close();
      dis = null;
      in = null;
      fileName = null;
      rawData = null;
   }

   public void setSpacing(int sx, int sy) {
      this.spacingX = (byte)sx;
      this.spacingY = (byte)sy;
   }

   public int charAdvance(char c) {
      return c >= '!' && c <= '~' ? (this.glyphSize >> 1) + 3 + this.spacingX : this.glyphSize + this.spacingX;
   }

   public int stringWidth(String s) {
      int width = 0;

      for(int i = 0; i < s.length(); ++i) {
         width += this.glyphSize + this.spacingX;
      }

      return width;
   }

   private byte[] getGlyph(Object key) {
      return this.glyphs.containsKey(key) ? (byte[])this.glyphs.get(key) : null;
   }

   public void drawText(Graphics g, String s, int x, int y, int outlineColor, int fillColor) {
      if (s == null) {
         return;
      }

      this.drawOutlinedText(s, g, x - 1, y, fillColor, outlineColor);
   }

   public void drawStringDirection(String s, Graphics g, int dstX, int dstY, int color, int direction) {
      int offsetX = dstX;
      int offsetY = dstY;
      int idx;
      switch(direction) {
      case 0:
         for(idx = 0; idx < s.length(); ++idx) {
            if (s.charAt(idx) >= '!' && s.charAt(idx) <= '~') {
               byte[] glyph = this.getGlyph(s.substring(idx, idx + 1));
               this.drawGlyph(glyph, g, offsetX, offsetY, color);
               offsetX += (this.glyphSize >> 1) + 3 + this.spacingX;
            } else {
               byte[] glyph = this.getGlyph(s.substring(idx, idx + 1));
               this.drawGlyph(glyph, g, offsetX, offsetY, color);
               offsetX += this.glyphSize + this.spacingX;
            }
         }
         break;
      case 1:
         for(idx = 0; idx < s.length(); ++idx) {
            if (s.charAt(idx) >= '!' && s.charAt(idx) <= '~') {
               byte[] glyph = this.getGlyph(s.substring(idx, idx + 1));
               this.drawGlyph(glyph, g, offsetX, offsetY, color);
               offsetY += (this.glyphSize >> 1) + 3 + this.spacingY;
            } else {
               byte[] glyph = this.getGlyph(s.substring(idx, idx + 1));
               this.drawGlyph(glyph, g, offsetX, offsetY, color);
               offsetY += this.glyphSize + this.spacingY;
            }
         }
         break;
      default:
         break;
      }
   }

   public void drawOutlinedText(String s, Graphics g, int x, int y, int fillColor, int outlineColor) {
      byte[] glyph = null;

      for(int i = 0; i < s.length(); ++i) {
         glyph = this.getGlyph(s.substring(i, i + 1));
         this.drawGlyph(glyph, g, x + i * this.glyphSize + 1, y, outlineColor);
         this.drawGlyph(glyph, g, x + i * this.glyphSize - 1, y, outlineColor);
         this.drawGlyph(glyph, g, x + i * this.glyphSize, y + 1, outlineColor);
         this.drawGlyph(glyph, g, x + i * this.glyphSize, y - 1, outlineColor);
         this.drawGlyph(glyph, g, x + i * this.glyphSize, y, fillColor);
      }

   }

   private void drawEmptyGlyph(Graphics g, int posX, int posY) {
      if (GameState.debugDraw) {
         g.setColor(16777215);
         g.fillRect(posX, posY, this.glyphSize, this.glyphSize);
      }

   }

   private void drawGlyph(byte[] glyphData, Graphics g, int posX, int posY, int color) {
      if (glyphData != null) {
         g.setColor(color);
         int bytesPerRow = (this.glyphSize - 1) / 8 + 1;

         for(int row = 0; row < this.glyphSize; ++row) {
            for(int b = 0; b < bytesPerRow; ++b) {
               for(int bit = 0; bit < 8; ++bit) {
                  if ((glyphData[row * bytesPerRow + b] & 128 >> bit) != 0) {
                     g.drawLine(posX + b * 8 + bit, posY + row, posX + b * 8 + bit, posY + row);
                  }
               }
            }
         }

      } else {
         this.drawEmptyGlyph(g, posX, posY);
      }
   }
}
