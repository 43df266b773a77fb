/*
 * Builds the book list on first start, one entry per preview read from /1.txt, /2.txt and so on,
 * and gives the chosen book's path to one shared BookReader before showing it. The list's commands
 * come back to commandAction, which either ends the MIDlet or opens the selected book.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/** Lists the books packed in the JAR as /1.txt, /2.txt, ... and opens the chosen one. */
public final class BookReaderMIDlet extends MIDlet
  implements CommandListener
{
  private Display display;
  private BookReader reader;
  private List books;
  public Command EXIT_CMD = new Command(Language.exitLabel, Command.EXIT, 1);

  protected void startApp() {
    // The null check keeps a resume after pauseApp from rebuilding the list and reader.
    if (this.books == null) {
      this.display = Display.getDisplay(this);
      this.reader = new BookReader(this.display);
      this.books = new List("Book Reader", List.IMPLICIT);
      try {
        // With /1.txt and /2.txt present, i = 3 throws and the list holds two entries in file
        // order.
        for (int i = 1; ; i++) this.books.append(BookReader.readPreview("/" + i + ".txt"), null);
      } catch (IOException e) {
        // the first missing book ends the list
      }
      this.books.addCommand(this.EXIT_CMD);
      this.books.setCommandListener(this);
      this.display.setCurrent(this.books);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == this.EXIT_CMD) {
      destroyApp(true);
      notifyDestroyed();
    } else {
      // Any command but EXIT_CMD is the list's select; entry 0 maps to /1.txt, matching the
      // numbering used to build the list.
      this.reader.open("/" + (this.books.getSelectedIndex() + 1) + ".txt");
      this.display.setCurrent(this.reader);
    }
  }
}
