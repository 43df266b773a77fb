package unnamed;

import javax.microedition.lcdui.Font;

/** The reader's settings, one for the whole program. */
public final class Settings
{
  private static Settings settings;
  /** 1 wraps at syllables with a hyphen, 0 only at spaces and punctuation. */
  public byte smartWrap = 1;
  /** A MIDP Font size. */
  public byte textSize = Font.SIZE_SMALL;
  /** Delay between auto-scroll steps, in milliseconds. */
  public short autoScrollTime = 1000;

  /**
   * Created on first use and kept for the program's life, so every reader sees the same values.
   */
  public static Settings getSettings() {
    if (settings == null) settings = new Settings();
    return settings;
  }
}
