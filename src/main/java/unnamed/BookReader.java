/*
 * Shows a plain-text book on a Canvas: a background thread reads the file into a char buffer, then
 * wraps it into lines whose lengths lineLen computes lazily and caches in lineLenArr. paint,
 * scroll and search all walk the buffer by adding absolute line lengths from topPos, the buffer
 * offset of topLine, so those two fields must always move together. open must be called first,
 * since it records the file name and settings and starts the thread. progress stays nonzero while
 * loading or searching, and key input is ignored until it returns to 0; after loading, the same
 * thread drives auto-scroll until stopLoading clears the thread field.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class BookReader extends Canvas
  implements Runnable, CommandListener
{
  private Display display;
  private final TextRenderer renderer;
  /**
   * run keeps looping only while this field still names the running thread, so setting it to null
   * ends that thread; volatile lets the thread see the change.
   */
  private volatile Thread thread;
  /**
   * One column narrower than the canvas, so the two-pixel scroll bar drawn at width - 1 takes the
   * last columns.
   */
  private final int width = getWidth() - 1;
  private final int height = getHeight();
  private int topPos;
  private int topLine;
  /** Length of each wrapped line; negative when the line is broken with a hyphen. */
  private byte[] lineLenArr;
  /**
   * Capacity of lineLenArr, while lineLenArrCount is how many lines have been wrapped so far and
   * wrappedPos is the buffer offset where wrapping stopped.
   */
  private int lineLenArrSize;
  private int lineLenArrCount;
  private int wrappedPos;
  private byte charHeight;
  public static int autoScroll = 0;
  private short autoScrollTime;
  /**
   * Indexed by keyCode - KEY_NUM0, so only slots 1 to 9 are used; each holds a line number, not a
   * buffer offset.
   */
  private char[] bookmarks;
  /**
   * 1 means the next digit key stores a bookmark, 2 means it jumps to one, 0 means neither.
   */
  private byte setBookmark;
  /** Loading or search progress; 0 once the text is ready to read. */
  private int progress;
  private byte searching;
  private String fileName;
  public byte backLightLevel;
  public byte smartWrap;
  public byte textSize;
  private char[] buffer;
  private int bufferSize;
  /**
   * Caps how many non-LF bytes are loaded into the buffer.
   */
  private static int maxBook = 50000;
  private Displayable previousScreen;
  /**
   * Static so that the '*' key repeats the last search text.
   */
  public static String searchText = "";
  public Command EXIT_CMD = new Command(Language.exitLabel, Command.EXIT, 99);

  public BookReader(Display display) {
    this.display = display;
    this.thread = null;
    this.lineLenArr = new byte[128];
    this.lineLenArrSize = 128;
    this.lineLenArrCount = 0;
    this.wrappedPos = 0;
    this.bookmarks = new char[10];
    this.setBookmark = 0;
    this.progress = 1;
    this.searching = 0;
    this.backLightLevel = 1;
    this.smartWrap = Settings.getSettings().smartWrap;
    this.textSize = Settings.getSettings().textSize;
    this.buffer = null;
    this.renderer = new TextRenderer();
  }

  /**
   * Builds a short preview: reading stops at a zero byte, at end of stream, at 50 characters or at
   * the third LF, and CR and LF are left out of the result.
   */
  public static String readPreview(String fileName) throws IOException {
    InputStream stream = ResourceLoader.load(fileName).openStream();
    StringBuffer text = new StringBuffer();
    int ch = 0;int lines = 0;
    while ((ch = stream.read()) > 0 && text.length() < 50) {
      // CP1251 to Unicode
      if (ch >= 192)
        ch += 848;
      else if (ch >= 160) {
        ch = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt(ch - 160);
      }
      if (ch == 10) lines++;
      if (lines == 3) break;
      if ((ch == 13) || (ch == 10)) continue;
      text.append((char)ch);
    }

    stream.close();
    return text.toString();
  }

  /**
   * Reads the file twice: the first pass counts bytes and sums them for the returned key, and the
   * second fills a buffer sized by that count. An empty file gives a one-line buffer, and a
   * failure puts the error text into the buffer so that it is shown as the book.
   */
  private String loadText(String fileName) {
    String key = "";
    this.buffer = null;
    this.bufferSize = 0;
    try {
      int ch = 0; int sum = 0;
      int total = 0; int count = 0;
      InputStream countStream = ResourceLoader.load(fileName).openStream();
      // count skips LF bytes because the second pass drops them too, so both passes agree on the
      // buffer length; total counts every byte read.
      while ((ch = countStream.read()) > 0 && count < maxBook) {
        total++;
        sum += ch;
        if (ch != 10)
          count++;
      }
      countStream.close();
      // checksum of the file, written out as letters
      int hash = sum ^ total ^ 0x4C6ADC6A;
      // Writes the hash in base 58, lowest digit first, each digit as a char from 65 upward; for
      // example 59 gives 'B' then 'B'. A zero or negative hash leaves the key empty.
      while (hash > 0) {
        key = key + (char)(hash % 58 + 65);
        hash /= 58;
      }
      if (count > 0) {
        this.buffer = new char[count];
        int pos = 0;
        InputStream textStream = ResourceLoader.load(fileName).openStream();
        while (((ch = textStream.read()) > 0) && (pos < count)) {
          // LF bytes are dropped, so CR is what getCharType sees as a line break.
          if (ch != 10) {
            // CP1251 to Unicode
            if (ch >= 192)
              ch += 848;
            else if (ch >= 160) {
              ch = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt(ch - 160);
            }
            else if ((ch >= 145) && (ch <= 151)) {
              ch = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt(ch - 145 + 32);
            }
            this.buffer[pos] = (char)ch;
            pos++;
          }
        }
        textStream.close();
      } else {
        this.buffer = "\n".toCharArray();
      }
    } catch (Exception e) {
      String message = e.getMessage();
      this.buffer = (message != null ? message : e.toString()).toCharArray();
    }
    // Set on all three paths, so lineLen and paint always see a length that matches the buffer.
    this.bufferSize = this.buffer.length;
    return key;
  }

  public final void paint(Graphics graphics) {
    graphics.setColor(Colors.background);
    graphics.fillRect(0, 0, this.width, this.height);
    graphics.setColor(0);

    if (this.progress == 0) {
      int pos = this.topPos;
      int lines = 0; int y = 1;
      int len;
      // Draws lines until the next one would not fit or lineLen returns 0 at the end of the text;
      // a negative length means a hyphen is drawn just after the line's width.
      while ((y + this.charHeight < this.height) && ((len = lineLen(this.topLine + lines)) != 0)) {
        boolean hyphen = len < 0;
        if (hyphen) len = -len;
        String line = new String(this.buffer, pos, len);
        this.renderer.drawText(graphics, line, 1, y);
        if (hyphen) {
          this.renderer.drawText(graphics, "-", this.renderer.textWidth(line) + 1, y);
        }
        pos += len;
        lines++;
        y += this.charHeight;
      }
      graphics.setColor(10066380);
      graphics.fillRect(this.width - 1, 0, 2, this.height);
      // The thumb spans topLine to topLine + lines against all wrapped lines; with height 200,
      // topLine 10, 20 lines shown and 100 lines, top is 194*10/100+1 = 20 and bottom is
      // 194*30/100+2 = 60.
      int top = (this.height - 6) * this.topLine / this.lineLenArrCount + 1;
      int bottom = (this.height - 6) * (this.topLine + lines) / this.lineLenArrCount + 2;

      graphics.setColor(16777215);
      graphics.fillRect(this.width - 1, top, 2, bottom - top + 3);
      graphics.setColor(204);
      graphics.fillRect(this.width - 1, top + 1, 2, bottom - top + 1);
    }
    else {
      this.renderer.drawText(graphics, "Book Reader", 18, 5);
      this.renderer.drawText(graphics, this.searching != 1 ? Language.loadingLabel : Language.searchingLabel, 2, 5 + this.charHeight);
      // While loading, progress counts wrapped characters from 1, so the bar width is (width - 10)
      // * progress / bufferSize; with width 110, progress 501 and bufferSize 1000, that is 50
      // pixels.
      if ((this.buffer == null) || (this.bufferSize <= 0)) return;

      graphics.setColor(0);
      graphics.drawRect(3, this.charHeight * 2 + 7, this.width - 7, 7);
      graphics.setColor(204);
      graphics.fillRect(5, this.charHeight * 2 + 9, (this.width - 10) * this.progress / this.bufferSize, 4);
    }
  }

  public final void keyPressed(int keyCode) {
    // Key presses and repeats go through the same handler, so holding a key keeps scrolling.
    keyRepeated(keyCode);
  }

  private void scroll(int lines) {
    int i;
    if (lines > 0) {
      for (i = lines; (i > 0) && (lineLen(this.topLine + 1) != 0); i--) {
        // topPos is the top line's buffer offset and moves with topLine, using the absolute length
        // because hyphenated lengths are negative.
        this.topPos += Math.abs(lineLen(this.topLine));
        this.topLine++;
      }
    }
    else
      for (i = lines; (this.topLine > 0) && (i < 0); i++) {
        this.topLine--;
        this.topPos -= Math.abs(lineLen(this.topLine));
      }
  }

  /**
   * Settings are read again on each open, so changes made elsewhere apply to the next book; the
   * current screen is saved for restoreScreen.
   */
  public final void open(String fileName)
  {
    this.fileName = fileName;

    this.smartWrap = Settings.getSettings().smartWrap;
    this.textSize = Settings.getSettings().textSize;
    this.autoScrollTime = Settings.getSettings().autoScrollTime;
    this.previousScreen = this.display.getCurrent();
    addCommand(this.EXIT_CMD);
    setCommandListener(this);
    startLoading();
  }

  /**
   * All wrap state is dropped because line lengths depend on the font size set here; charHeight
   * must be read after setFontSize.
   */
  private synchronized void startLoading()
  {
    this.buffer = null;
    this.bufferSize = 0;
    this.topPos = 0;
    this.topLine = 0;
    this.progress = 1;
    this.lineLenArr = new byte[128];
    this.lineLenArrSize = 128;
    this.lineLenArrCount = 0;
    this.wrappedPos = 0;

    autoScroll = 0;
    "BR".concat(this.fileName.substring(1));

    this.renderer.setFontSize(this.textSize);
    this.charHeight = 
      this.renderer.lineHeight;

    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * Clearing thread makes both loops in run end; progress 1 blocks key handling until the next
   * load.
   */
  private synchronized void stopLoading() {
    if (this.thread != null) {
      autoScroll = 0;
      this.thread = null;
    }
    this.progress = 1;
    this.buffer = null;
    this.bufferSize = 0;
    System.gc();
  }

  /**
   * The first phase holds the lock while it loads the file and wraps every line, adding each
   * length to progress and repainting every 100 lines so the bar moves.
   */
  public final void run() {
    Thread current = Thread.currentThread();
    try {
      if (current == this.thread) {
        synchronized (this) {
          repaint();
          loadText(this.fileName);
          int len;
          for (int line = 0; (len = lineLen(line)) != 0; line++) {
            this.progress += Math.abs(len);
            if (line % 100 == 0)
              repaint();
          }
          this.progress = 0;
          this.topLine = 0;
          this.topPos = 0;
          scroll(0);
          repaint();
        }
      }
      // Second phase: until stopLoading, this loop performs auto-scroll or yields.
      while (current == this.thread) {
        // autoScroll is 1 while scrolling; autoScrollTime is the delay in milliseconds between steps.
        if ((autoScroll > 0) && (this.autoScrollTime > 0) && (this.display.getCurrent() == this)) {
          synchronized (this) {
            if (this.backLightLevel == 1) this.display.flashBacklight(100);
            Thread.sleep(this.autoScrollTime);
            if ((autoScroll > 0) && (this.thread == current)) {
              // keyRepeated clears autoScroll for any key but KEY_NUM5, so it is set back to 1
              // here to keep scrolling.
              keyRepeated(KEY_NUM8);
              autoScroll = 1;
            }
          }
        } else {
          Thread.yield();
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void keyRepeated(int keyCode) {
    // Keys do nothing while loading or searching.
    if (this.progress > 0) return;
    // After key 3 or 9, a digit from 1 to 9 stores the top line or jumps to the saved line;
    // keyCode is then zeroed so the switch below does nothing. Any other key cancels the pending
    // choice.
    if ((keyCode >= KEY_NUM1) && (keyCode <= KEY_NUM9) && (this.setBookmark != 0)) {
      if (this.setBookmark == 1) {
        // Only 15 bits of the line number fit in the char slot.
        this.bookmarks[keyCode - KEY_NUM0] = (char)(this.topLine & 0x7FFF);
      } else {
        this.topLine = 0;
        this.topPos = 0;
        // Jumps by scrolling from the top, which wraps as many lines as needed.
        scroll(this.bookmarks[keyCode - KEY_NUM0]);
      }
      keyCode = 0;
    }
    this.setBookmark = 0;
    switch (keyCode) {
    case -11:
      return;
    case -6:
      if (autoScroll != 0) return;
      // otherwise pages down like the next keys
    case -4:
    case KEY_NUM6:
      // One page is height / charHeight lines; with height 200 and charHeight 16, that is 12
      // lines.
      scroll(this.height / this.charHeight);
      break;
    case -3:
    case KEY_NUM4:
      scroll(-this.height / this.charHeight);
      break;
    case -2:
    case KEY_NUM8:
      scroll(1);
      break;
    case -1:
    case KEY_NUM2:
      scroll(-1);
      break;
    case KEY_POUND:
      stopLoading();
      restoreScreen();
      return;
    case KEY_STAR:
      if (searchText.compareTo("") != 0) {
        search(searchText);
      }
      return;
    case KEY_NUM0:
      new ReaderMenu(this.display);
      break;
    case KEY_NUM1:
      if (this.topLine > 0) {
        this.topLine = 0;
        this.topPos = 0;
      }
      break;
    case KEY_NUM3:
      this.setBookmark = 1;
      break;
    case KEY_NUM9:
      this.setBookmark = 2;
      break;
    case KEY_NUM7:
      // scroll stops at the last line, so a huge count jumps to the end.
      scroll(1000000);
      break;
    default:
      break;
    }

    // Any key but 5 stops auto-scroll.
    if (keyCode != KEY_NUM5) autoScroll = 0;
    repaint();
  }

  /**
   * Classifies a character for word wrapping: 0 vowel, 1 other letter,
   * 2 soft/hard sign or short i, 3 punctuation, 4 line break, 5 anything else.
   */
  private static byte getCharType(char c) {
    if ((c == '\r') || (c == '\n')) return 4;
    if ("eEyYuUiIoOaAjJ\u0443\u0423\u0435\u0415\u0451\u0401\u044b\u042b\u0430\u0410\u043e\u041e\u044d\u042d\u044f\u042f\u0438\u0418\u044e\u042e".indexOf(c) >= 0) return 0;
    if ("\u0439\u0419\u044a\u042a\u044c\u042c".indexOf(c) >= 0) return 2;
    if ("'!,?.-".indexOf(c) >= 0) return 3;
    // Type 1 covers Latin and basic Cyrillic letters; digits, spaces and all other characters fall
    // to 5 and act as break points.
    return (byte)(((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || ((c >= '\u0410') && (c <= '\u042f')) || ((c >= '\u0430') && (c <= '\u044f')) ? 1 : 5);
  }

  /** Returns the length of the given line, wrapping more of the text as needed; 0 past the end. */
  private int lineLen(int line)
  {
    if (this.lineLenArrCount <= line) {
      while ((this.lineLenArrCount <= line) && (this.wrappedPos < this.bufferSize)) {
        if (this.lineLenArrCount >= this.lineLenArrSize) {
          byte[] grown = new byte[this.lineLenArrSize + 128];
          System.arraycopy(this.lineLenArr, 0, grown, 0, this.lineLenArrSize);
          this.lineLenArrSize += 128;
          this.lineLenArr = grown;
        }
        this.lineLenArr[this.lineLenArrCount] = 0;
        int start = this.wrappedPos;
        int count = 0;
        int breakPos = 0;
        byte vowels = 0;
        byte consonants = 0;
        int x = 1;
        // x starts at 1 to match the left margin used by paint.
        while ((x < this.width - 1) && (start + count < this.bufferSize))
        {
          char c = this.buffer[start + count];
          byte type = getCharType(c);
          // A line break is counted in the line that it ends.
          if (type == 4) {
            count++;
            breakPos = count;
            break;
          }
          if (this.smartWrap > 0) {
            // syllable-based hyphenation points
            switch (type) {
            case 0:
              vowels++;
              break;
            case 1:
              consonants++;
              // After a vowel, a consonant becomes a break point before itself when it is the
              // fourth in a row, or at least the second and followed by a vowel; in "sestra" the r
              // is the fourth, so breakPos 4 allows "sest-".
              if ((vowels > 0) && ((consonants > 3) || ((consonants > 1) && (start + count + 1 < this.bufferSize)
                  && (getCharType(this.buffer[start + count + 1]) == 0)))) {
                consonants = 1;
                vowels = 0;
                breakPos = count;
              }
              break;
            case 2:
              consonants++;
              break;
            case 5:
              breakPos = count;
              vowels = 0;
              consonants = 0;
              break;
            default:
              break;
            }
          }

          int charWidth = this.renderer.charWidth(c);
          if (x + charWidth <= this.width - 1) {
            count++;
            if (type == 5) {
              breakPos = count;
              consonants = 0;
              vowels = 0;
            }
            x += charWidth;
            continue;
          }
          // If no break point was found, the line is cut at the last character that fits.
          if (breakPos == 0) breakPos = count;
          break;
        }
        if (breakPos == 0) breakPos = count;

        boolean hyphen = false;
        // A space just after the break is added to this line, so the next line does not start with
        // one; otherwise a hyphen is marked only when the characters on both sides are letters of
        // types 0 to 2.
        if (this.bufferSize > start + breakPos + 1) {
          char next = this.buffer[start + breakPos];
          byte prevType = getCharType(this.buffer[start + breakPos - 1]);
          byte nextType = getCharType(next);
          if ((next == ' ') && (prevType != 4)) {
            breakPos++;
          }
          else {
            hyphen = (prevType <= 2) && (nextType <= 2);
          }
        }

        this.wrappedPos += breakPos;
        this.lineLenArr[this.lineLenArrCount] = (byte)(hyphen ? -breakPos : breakPos);
        this.lineLenArrCount += 1;
      }
      // Returns 0 once the text is fully wrapped; callers treat 0 as the end of the book.
      if (this.lineLenArrCount <= line)
        return 0;
    }

    return this.lineLenArr[line];
  }

  private static char upperCase(char c) {
    // Basic Cyrillic lowercase letters sit 32 above their capitals; the letter with a diaeresis is
    // handled apart, and the rest go to Character.toUpperCase.
    if (c >= '\u0430' && c <= '\u044f')
      return (char)(c - 32);
    if (c == '\u0451')
      return '\u0401';
    return Character.toUpperCase(c);
  }

  /**
   * Compares both sides in upper case, so the search ignores case; progress doubles as the scan
   * position, so paint shows the search bar and keys stay blocked.
   */
  private void search(String text) {
    int length = text.length();
    String upper = "";
    for (int j = 0; j < length; j++) upper = upper + upperCase(text.charAt(j));
    this.searching = 1;
    this.progress = 1;
    boolean found = false;
    // progress holds the scan position while searching
    // from past the top line, which holds the last match, so that '*' goes on to the next one
    for (this.progress = this.topPos + Math.abs(lineLen(this.topLine)); this.progress < this.bufferSize - length; this.progress++) {
      found = true;
      for (int k = 0; k < length; k++) {
        if (upperCase(this.buffer[this.progress + k]) != upper.charAt(k)) {
          found = false;
          break;
        }
      }
      if (found) break;
      if (this.progress % 1000 == 0)
        repaint();
    }
    if (found) {
      int pos = this.topPos;
      int len;
      // Adds line lengths from topLine until they pass the match; with topLine 5, lengths 30 and
      // 28 and a match 40 characters on, the second line passes it, so it scrolls by 1.
      for (int line = this.topLine; (len = lineLen(line)) != 0; line++) {
        pos += Math.abs(len);
        if (pos > this.progress) {
          scroll(line - this.topLine);
          break;
        }
      }
    } else {
      // The Alert returns to this canvas when dismissed.
      this.display.setCurrent(new Alert(null, Language.notFoundLabel, null, AlertType.INFO), this);
    }
    this.progress = 0;
    this.searching = 0;
    repaint();
  }

  private void restoreScreen() {
    this.display.setCurrent(this.previousScreen);
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Does the same as the '#' key: stops the thread and returns to the saved screen.
    if (command == this.EXIT_CMD) {
      stopLoading();
      restoreScreen();
    }
  }
}
