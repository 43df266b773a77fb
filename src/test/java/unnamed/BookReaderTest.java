/*
 * Starts the MIDlet headless in MicroEmulator before each test and drives it through the calls a
 * phone makes, running key presses and commands on the display's event thread. Helpers poll the
 * display, or the reader's private fields read by reflection, until the expected state appears.
 * The tests expect one book, /1.txt; Settings and BookReader.searchText are static, so they carry
 * over between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the real MIDlet in MicroEmulator with no window, as a user does. */
public class BookReaderTest
{
  private BookReaderMIDlet midlet;
  private Display display;

  @Before
  public void start() throws Exception {
    Headless.main(new String[] {"--usesystemclassloader", "unnamed.BookReaderMIDlet"});
    this.midlet = (BookReaderMIDlet)MIDletBridge.getCurrentMIDlet();
    this.display = Display.getDisplay(this.midlet);
  }

  @After
  public void stop() throws Exception {
    // Leaves a still-shown reader through '#', which the back test shows returns to the book list.
    if (this.display.getCurrent() instanceof BookReader) press((BookReader)this.display.getCurrent(), '#');
  }

  /** Runs what the user does on the display's event thread, where the phone delivers keys and commands. */
  private void user(Runnable action) throws Exception {
    // An exception from the action comes back from get wrapped in an ExecutionException, and a
    // task not run within 5 s fails with a TimeoutException.
    FutureTask done = new FutureTask(action, null);
    this.display.callSerially(done);
    done.get(5, TimeUnit.SECONDS);
  }

  private void press(BookReader reader, int key) throws Exception {
    user(() -> reader.keyPressed(key));
  }

  /** Waits for the display to show a screen of the given type. */
  private Displayable shown(Class type) throws InterruptedException {
    // Polls 200 times at 25 ms, about 5 s, before failing.
    for (int i = 0; i < 200; i++) {
      if (type.isInstance(this.display.getCurrent())) return this.display.getCurrent();
      Thread.sleep(25);
    }
    fail("not shown: " + type.getName() + ", but " + this.display.getCurrent());
    return null;
  }

  private static int field(BookReader reader, String name) throws Exception {
    Field field = BookReader.class.getDeclaredField(name);
    field.setAccessible(true);
    return ((Number)field.get(reader)).intValue();
  }

  private static void loaded(BookReader reader) throws Exception {
    for (int i = 0; (i < 200) && (field(reader, "progress") != 0); i++) Thread.sleep(25);
    assertEquals("still loading", 0, field(reader, "progress"));
  }

  /** Selects the first book in the list and waits for it to load. */
  private BookReader openBook() throws Exception {
    List books = (List)shown(List.class);
    books.setSelectedIndex(0, true);
    user(() -> this.midlet.commandAction(List.SELECT_COMMAND, books));
    BookReader reader = (BookReader)shown(BookReader.class);
    loaded(reader);
    return reader;
  }

  /** The wrapped lines as drawn, a hyphen ending each split one. */
  private static String[] lines(BookReader reader) throws Exception {
    Field lens = BookReader.class.getDeclaredField("lineLenArr");
    Field text = BookReader.class.getDeclaredField("buffer");
    lens.setAccessible(true);
    text.setAccessible(true);
    String[] lines = new String[field(reader, "lineLenArrCount")];
    for (int i = 0, pos = 0; i < lines.length; i++) {
      // A negative length marks a line split with a hyphen; its absolute value is the char count
      // taken from buffer. Lengths {12, -5} give chars 0 to 11, then chars 12 to 16 plus '-'.
      int len = ((byte[])lens.get(reader))[i];
      lines[i] = new String((char[])text.get(reader), pos, Math.abs(len)) + (len < 0 ? "-" : "");
      pos += Math.abs(len);
    }
    return lines;
  }

  @Test
  public void listsBooksAndExits() throws Exception {
    List books = (List)shown(List.class);
    // One entry means no /2.txt, and the preview starts with the title and author lines joined
    // with nothing between them.
    assertEquals(1, books.size());
    assertTrue(books.getString(0), books.getString(0).startsWith("Тихий вечерАнна Белова"));
    user(() -> this.midlet.commandAction(this.midlet.EXIT_CMD, books));
    assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void opensAndReadsWrappedText() throws Exception {
    BookReader reader = openBook();
    String[] lines = lines(reader);
    assertEquals("Тихий вечер\r", lines[0]);
    assertEquals("Анна Белова\r", lines[1]);
    TextRenderer renderer = new TextRenderer();
    renderer.setFontSize(Settings.getSettings().textSize);
    int hyphens = 0;
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].endsWith("-")) hyphens++;
      // Split lines are measured without their added hyphen, other lines with whitespace trimmed;
      // each must fit in the width less 3 pixels.
      String text = lines[i].endsWith("-") ? lines[i].substring(0, lines[i].length() - 1) : lines[i].trim();
      assertTrue(lines[i], renderer.textWidth(text) <= reader.getWidth() - 3);
    }
    assertTrue(hyphens > 0);
    assertTrue(lines[lines.length - 1], lines[lines.length - 1].endsWith("she read on.\r"));
    Image screen = Image.createImage(reader.getWidth(), reader.getHeight());
    // Paints into an off-screen image so one pixel near the right edge can be compared with a
    // fixed colour.
    reader.paint(screen.getGraphics());
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, reader.getWidth() - 1, 5, 1, 1);
    assertEquals(204, pixel[0] & 0xFFFFFF);
  }

  @Test
  public void showsLoadErrorAsText() throws Exception {
    shown(List.class);
    BookReader reader = new BookReader(this.display);
    user(() -> {
      // No /9.txt exists, so the expected text is the message ResourceLoader.openStream throws for
      // a missing resource.
      reader.open("/9.txt");
      this.display.setCurrent(reader);
    });
    loaded(reader);
    String text = "";
    for (String line : lines(reader)) text += line;
    assertEquals("Can't read /9.txt", text);
  }

  /** Asserts the top line, and that its buffer offset is the sum of the lines above it. */
  private static void atLine(BookReader reader, int line) throws Exception {
    assertEquals(line, field(reader, "topLine"));
    String[] lines = lines(reader);
    int pos = 0;
    for (int i = 0; i < line; i++) pos += lines[i].replaceAll("-$", "").length();
    assertEquals(pos, field(reader, "topPos"));
  }

  @Test
  public void movesByLinePageAndEnds() throws Exception {
    BookReader reader = openBook();
    int last = lines(reader).length - 1;
    int page = reader.getHeight() / field(reader, "charHeight");
    assertTrue("more than two screens", last > 2 * page);
    press(reader, '2');
    atLine(reader, 0);
    press(reader, '8');
    press(reader, -2);
    atLine(reader, 2);
    press(reader, -1);
    atLine(reader, 1);
    press(reader, '6');
    press(reader, -4);
    atLine(reader, 1 + 2 * page);
    press(reader, '4');
    atLine(reader, 1 + page);
    press(reader, -3);
    atLine(reader, 1);
    press(reader, '7');
    atLine(reader, last);
    press(reader, '8');
    press(reader, '6');
    atLine(reader, last);
    press(reader, '1');
    atLine(reader, 0);
  }

  @Test
  public void backReturnsToListAndReopensAtStart() throws Exception {
    BookReader reader = openBook();
    press(reader, '7');
    press(reader, '#');
    assertSame(reader, openBook());
    atLine(reader, 0);
    user(() -> reader.commandAction(reader.EXIT_CMD, reader));
    shown(List.class);
  }

  @Test
  public void menuBackReturnsToSamePlace() throws Exception {
    BookReader reader = openBook();
    press(reader, '8');
    press(reader, '0');
    ReaderMenu menu = (ReaderMenu)shown(ReaderMenu.class);
    user(() -> menu.commandAction(menu.BACK_CMD, menu));
    assertSame(reader, shown(BookReader.class));
    atLine(reader, 1);
  }

  /** Opens the reader's menu with '0' and selects an item. */
  private ReaderMenu menuItem(BookReader reader, int item) throws Exception {
    press(reader, '0');
    ReaderMenu menu = (ReaderMenu)shown(ReaderMenu.class);
    menu.setSelectedIndex(item, true);
    user(() -> menu.commandAction(List.SELECT_COMMAND, menu));
    return menu;
  }

  /** Runs a search from the reader's menu. */
  private void search(BookReader reader, String text) throws Exception {
    ReaderMenu menu = menuItem(reader, 0);
    TextBox box = (TextBox)shown(TextBox.class);
    box.setString(text);
    user(() -> menu.commandAction(menu.OK_CMD, box));
    // callSerially runs tasks in order, so this empty task returns only after the search queued by
    // OK has run.
    user(() -> {}); // waits for what the command queued
  }

  @Test
  public void searchFindsMatchThenNextAndReportsAbsent() throws Exception {
    // searchText persists between tests; with it empty, '*' leaves the top line at 0.
    BookReader.searchText = "";
    BookReader reader = openBook();
    press(reader, '*');
    atLine(reader, 0);
    search(reader, "ОНА");
    String[] lines = lines(reader);
    int first = field(reader, "topLine");
    // The match, compared upper-cased, must lie below the top line, and '*' then moves to a later
    // match.
    assertTrue(lines[first], (first > 0) && lines[first].toUpperCase().contains("ОНА"));
    press(reader, '*');
    int next = field(reader, "topLine");
    assertTrue(lines[next], (next > first) && lines[next].toUpperCase().contains("ОНА"));
    search(reader, "absent");
    // A failed search shows an alert with notFoundLabel and leaves the top line where it was.
    assertEquals(Language.notFoundLabel, ((Alert)shown(Alert.class)).getString());
    atLine(reader, next);
  }

  /** Waits for the reader's top line to pass the given one. */
  private static int movedPast(BookReader reader, int line) throws Exception {
    for (int i = 0; (i < 300) && (field(reader, "topLine") <= line); i++) Thread.sleep(10);
    assertTrue("not moved", field(reader, "topLine") > line);
    return field(reader, "topLine");
  }

  @Test
  public void autoScrollMovesUntilAKeyStopsIt() throws Exception {
    Settings.getSettings().autoScrollTime = 400;
    BookReader reader = openBook();
    menuItem(reader, 1);
    shown(BookReader.class);
    Thread.sleep(100);
    atLine(reader, 0);
    press(reader, '5');
    int line = movedPast(reader, movedPast(reader, 0));
    assertTrue("one line a step", line <= 3);
    press(reader, '1');
    Thread.sleep(600);
    atLine(reader, 0);
  }

  @Test
  public void bookmarkIsSetAndJumpedTo() throws Exception {
    BookReader reader = openBook();
    press(reader, '6');
    press(reader, '3');
    press(reader, '2');
    // The line reached after '6', '3', '2' must be reached again from the top by '9', '2'.
    int line = field(reader, "topLine");
    press(reader, '1');
    press(reader, '9');
    press(reader, '2');
    atLine(reader, line);
  }
}
