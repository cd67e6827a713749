/*
 * Keeps saved chat transcripts as a lazily created singleton list of ChatRecord items, one per
 * contact header. While a chat runs, appendLine buffers lines in the session and caps the buffer
 * at maxLines. saveLines then merges that buffer into the stored record, dropping the oldest lines
 * so the total stays within maxLines. Selecting a record, either directly or through openRecord by
 * header, loads its lines and shows them coloured in a SmartView, then frees the loaded lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.chat.I;

public final class ChatRecordsScreen extends ItemListScreen {
  public static ChatRecordsScreen instance;
  public static String saveLinesKey = "CHAT_SAVE_LINES";
  /**
   * Read once, when the class loads, from the config key, with 300 as the default; a non-numeric
   * stored value makes Integer.parseInt throw.
   */
  public static int maxLines = Integer.parseInt(ConfigStore.loadConfigOrDefault(saveLinesKey, "300"));

  private ChatRecordsScreen() {
    super(Lang.translate("Chat Records"), -1);
    // The constructor publishes itself here, which is why getInstance ignores the result of its
    // own new expression.
    instance = this;
    this.newItemCmd = null;
  }

  public static void release() {
    instance = null;
  }

  public static synchronized ChatRecordsScreen getInstance() {
    if (instance == null) {
      new ChatRecordsScreen();
    }
    return instance;
  }

  public final BaseItem createItem(int recordId) {
    return new ChatRecord(recordId);
  }

  public final String getHelpText() {
    return I.getTitle();
  }

  public final boolean handleCommand(Command command) {
    return false;
  }

  /**
   * Removes the record from the store before removing it from the list; null or non-ChatRecord
   * arguments do nothing.
   */
  public final void deleteItem(BaseItem account, boolean changed) {
    if (account != null && (account instanceof ChatRecord)) {
      ChatRecord record = (ChatRecord)account;
      this.removeFromStore(record);
      this.removeItem(record);
    }
  }

  public final void openRecord(String header) {
    // A throwaway record with id -1 whose only job is to carry the header as the search key for
    // findItem.
    ChatRecord probe = new ChatRecord(-1);
    probe.header = header;
    ChatRecord found = (ChatRecord)this.findItem(probe);
    if (found == null) {
      return;
    }
    this.onItemSelected(found);
  }

  public final void onItemSelected(BaseItem account) {
    if (!(account instanceof ChatRecord)) {
      return;
    }
    ChatRecord record = (ChatRecord)account;
    this.loadRecordData(record);
    SmartView view = new SmartView(record.header, null, true);
    // Paired with adjustSuspendDepth(true) after the loop, so the calls bracket every append.
    view.adjustSuspendDepth(false);
    Vector lines = record.messageLines;
    // Lines before the first prefixed line use this starting colour.
    int color = 13421772;
    int k = 0;
    while (true) {
      if (k >= lines.size()) {
        view.adjustSuspendDepth(true);
        // Loaded lines are dropped after rendering, so each selection reloads them through
        // loadRecordData.
        record.clearLines();
        view.show();
        return;
      }
      String line = (String)lines.elementAt(k);
      // the line prefix picks the colour, which carries over to following lines
      if (line.startsWith(" > ")) {
        color = 255;
      } else if (line.startsWith(" < ")) {
        color = Colors.incomingColor;
      } else if (line.startsWith(". ")) {
        color = 34816;
      }

      ChatScreen.appendFormattedText(view, color, "", line);
      ++k;
    }
  }

  public final void onRefresh() {
  }

  public static void appendLine(ChatSession session, String line) {
    if (session == null) {
      return;
    }
    Vector pending = session.unsavedLines;
    // Trims to maxLines - 1 before adding, so the buffer never exceeds maxLines; for example, with
    // 300 buffered and maxLines 300, one line goes and the new one makes 300 again.
    while (pending.size() > maxLines - 1) {
      pending.removeElementAt(0);
    }
    pending.addElement(line);
  }

  public final void saveLines(ChatSession session) {
    // If history saving is off, the buffer is kept rather than cleared, so it goes on rolling at
    // maxLines.
    if (!ChatAccounts.saveHistory || session == null || session.unsavedLines.isEmpty()) {
      return;
    }
    Vector pending = session.unsavedLines;
    ChatRecord record = new ChatRecord(-1);
    record.header = session.contact.getString((byte)0);
    ChatRecord existing = (ChatRecord)this.findItem(record);
    if (existing != null) {
      record = existing;
      // An existing record's lines must be loaded before the merge, or the save would replace the
      // stored history with only the new lines.
      this.loadRecordData(record);
    }
    Vector lines = record.messageLines;
    // Makes room for the pending lines: with maxLines 300, 290 stored and 20 pending, ten old
    // lines are removed, and adding 20 gives 300.
    while (lines.size() > maxLines - pending.size()) {
      lines.removeElementAt(0);
    }
    for (int k = 0; k < pending.size(); ++k) {
      lines.addElement(pending.elementAt(k));
    }
    // Cleared after copying so the same lines are not saved again on the next call.
    pending.removeAllElements();
    record.timestamp = System.currentTimeMillis();
    // A new record is added to both the list and the store; an existing one is only rewritten in
    // the store.
    if (existing == null) {
      this.addAndStoreItem(record);
    } else {
      this.addToStore(record, true);
    }
    record.clearLines();
  }
}
