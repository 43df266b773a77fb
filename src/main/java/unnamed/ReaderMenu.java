/*
 * Shows a search entry and an auto-scroll entry over the current BookReader and then hands control
 * back to that reader. Search goes through a TextBox whose OK stores the text in
 * BookReader.searchText and, via callSerially, presses '*' on the reader; auto-scroll sets
 * BookReader.autoScroll before returning.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** The reader's menu, shown over the reader that was current. */
public final class ReaderMenu extends List
  implements CommandListener, Runnable
{
  private final Display display;
  private final BookReader reader;
  private TextBox searchBox;
  public Command BACK_CMD = new Command(Language.backLabel, Command.BACK, 1);
  public Command OK_CMD = new Command(Language.okLabel, Command.OK, 1);

  public ReaderMenu(Display display) {
    super(Language.menuLabel, List.IMPLICIT);
    this.display = display;
    // The display's current screen must be a BookReader when the menu is built, or this cast
    // throws.
    this.reader = (BookReader)display.getCurrent();
    append(Language.searchLabel, null);
    append(Language.autoScrollLabel, null);
    addCommand(this.BACK_CMD);
    setCommandListener(this);
    display.setCurrent(this);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if ((command == List.SELECT_COMMAND) && (getSelectedIndex() == 0)) {
      // Prefills the box with the last search text and caps it at 100 characters.
      this.searchBox = new TextBox(Language.searchLabel, BookReader.searchText, 100, TextField.ANY);
      this.searchBox.addCommand(this.OK_CMD);
      this.searchBox.addCommand(this.BACK_CMD);
      this.searchBox.setCommandListener(this);
      this.display.setCurrent(this.searchBox);
      return;
    }
    if (command == List.SELECT_COMMAND) BookReader.autoScroll = 1;
    // BACK from either the menu or the search box reaches this line, so both return straight to
    // the reader, not to the menu.
    this.display.setCurrent(this.reader);
    if (command == this.OK_CMD) {
      BookReader.searchText = this.searchBox.getString();
      // runs the search as key '*' does, after the reader is shown, so that a "not found" alert stays over it
      this.display.callSerially(this);
    }
  }

  public final void run() {
    this.reader.keyPressed(Canvas.KEY_STAR);
  }
}
