package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Measures and draws text in a MIDP Font. */
public final class TextRenderer
{
  private Font font;
  public byte lineHeight;

  /**
   * Must be called before measuring or drawing, since font is null until then.
   */
  public void setFontSize(int size) {
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    // Stored as a byte, so the font height must stay at most 127 pixels.
    this.lineHeight = (byte)this.font.getHeight();
  }

  public int charWidth(char c) {
    return this.font.charWidth(c);
  }

  public int textWidth(String text) {
    return this.font.stringWidth(text);
  }

  /** Draws text with its top left at x, y. */
  public void drawText(Graphics graphics, String text, int x, int y) {
    graphics.setFont(this.font);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
