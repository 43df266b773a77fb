package unnamed;

/** The reader's colours; text is drawn black on the background. */
public final class Colors
{
  /**
   * Packed 0xRRGGBB, with no alpha byte.
   */
  public static int background = 0xFFFFF0;
}
