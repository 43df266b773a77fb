package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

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
  public void stop() {
    if (this.display.getCurrent() instanceof BookReader) ((BookReader)this.display.getCurrent()).keyPressed('#');
  }

  /** Waits for the display to show a screen of the given type. */
  private Displayable shown(Class type) throws InterruptedException {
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
    this.midlet.commandAction(List.SELECT_COMMAND, books);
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
      int len = ((byte[])lens.get(reader))[i];
      lines[i] = new String((char[])text.get(reader), pos, Math.abs(len)) + (len < 0 ? "-" : "");
      pos += Math.abs(len);
    }
    return lines;
  }

  @Test
  public void listsBooksAndExits() throws Exception {
    List books = (List)shown(List.class);
    assertEquals(1, books.size());
    assertTrue(books.getString(0), books.getString(0).startsWith("Тихий вечер\r\nАнна Белова"));
    this.midlet.commandAction(this.midlet.EXIT_CMD, books);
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
      String text = lines[i].endsWith("-") ? lines[i].substring(0, lines[i].length() - 1) : lines[i].trim();
      assertTrue(lines[i], renderer.textWidth(text) <= reader.getWidth() - 3);
    }
    assertTrue(hyphens > 0);
    assertTrue(lines[lines.length - 1], lines[lines.length - 1].endsWith("she read on.\r"));
    Image screen = Image.createImage(reader.getWidth(), reader.getHeight());
    reader.paint(screen.getGraphics());
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, reader.getWidth() - 1, 5, 1, 1);
    assertEquals(204, pixel[0] & 0xFFFFFF);
  }

  @Test
  public void showsLoadErrorAsText() throws Exception {
    shown(List.class);
    BookReader reader = new BookReader(this.display);
    reader.open("/9.txt");
    loaded(reader);
    String text = "";
    for (String line : lines(reader)) text += line;
    assertEquals("Can't read /9.txt", text);
  }

  /** Asserts the top line, and that its buffer offset is the sum of the lines above it. */
  private static void atLine(BookReader reader, int line) throws Exception {
    assertEquals(line, field(reader, "actual_char_pos"));
    int pos = 0;
    for (int i = 0; i < line; i++) pos += lines(reader)[i].replaceAll("-$", "").length();
    assertEquals(pos, field(reader, "actual_screen_pos"));
  }

  @Test
  public void movesByLinePageAndEnds() throws Exception {
    BookReader reader = openBook();
    int last = lines(reader).length - 1;
    int page = reader.getHeight() / field(reader, "charHeight");
    assertTrue("more than two screens", last > 2 * page);
    reader.keyPressed('2');
    atLine(reader, 0);
    reader.keyPressed('8');
    reader.keyPressed(-2);
    atLine(reader, 2);
    reader.keyPressed(-1);
    atLine(reader, 1);
    reader.keyPressed('6');
    reader.keyPressed(-4);
    atLine(reader, 1 + 2 * page);
    reader.keyPressed('4');
    atLine(reader, 1 + page);
    reader.keyPressed(-3);
    atLine(reader, 1);
    reader.keyPressed('7');
    atLine(reader, last);
    reader.keyPressed('8');
    reader.keyPressed('6');
    atLine(reader, last);
    reader.keyPressed('1');
    atLine(reader, 0);
  }

  @Test
  public void backReturnsToListAndReopensAtStart() throws Exception {
    BookReader reader = openBook();
    reader.keyPressed('7');
    reader.keyPressed('#');
    assertSame(reader, openBook());
    atLine(reader, 0);
    reader.commandAction(reader.EXIT_CMD, reader);
    shown(List.class);
  }

  @Test
  public void menuBackReturnsToSamePlace() throws Exception {
    BookReader reader = openBook();
    reader.keyPressed('8');
    reader.keyPressed('0');
    ReaderMenu menu = (ReaderMenu)shown(ReaderMenu.class);
    menu.commandAction(menu.BACK_CMD, menu);
    assertSame(reader, shown(BookReader.class));
    atLine(reader, 1);
  }
}
