/*
 * Holds the UI labels as static strings; a Command keeps the label it was built with, so
 * reassigning one only affects objects created afterwards.
 */
package unnamed;

/** The program's UI strings. */
public final class Language
{
  public static String exitLabel = "Exit";
  public static String backLabel = "Back";
  public static String okLabel = "OK";
  public static String menuLabel = "Menu";
  public static String searchLabel = "Search";
  public static String autoScrollLabel = "Auto-scroll";
  public static String loadingLabel = "Loading...";
  public static String searchingLabel = "Searching...";
  public static String notFoundLabel = "Not found";
}
