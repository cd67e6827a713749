/*
 * Carries one file-service command. Outgoing, it writes the command line, each argument as a short
 * block, and then any raw data. Incoming, it reads back the command line and parses the reply
 * according to which command it names, filling results and status. Listings arrive gzip-compressed
 * and become FileItem entries. Transfers, "ln", "append" and "touch -createParentAtRoot" read a
 * status byte that indexes statusMessages. locationType comes from the incoming message type and
 * changes how root listings name owners.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class FileMessage
  implements ServiceMessage
{
  public byte locationType;
  public String commandLine;
  private Vector arguments;
  public Vector results;
  public byte status;
  /**
   * Indexed by status: 0 is success and 1 to 5 are the failure kinds listed.
   */
  public static final String[] statusMessages = { Lang.translate("Done"), 
    Lang.translate("Invalid file."), 
    Lang.translate("Not found."), 
    Lang.translate("Denied."), 
    Lang.translate("Failed."), 
    Lang.translate("Quota exceeded.") };

  /**
   * Raw payload that writeTo adds after the arguments, if it is set.
   */
  private byte[] data;

  public FileMessage(byte locationType, String commandLine, Vector arguments)
  {
    this.locationType = locationType;
    this.commandLine = commandLine;
    this.arguments = arguments;
  }

  public FileMessage(byte locationType, String commandLine, Vector arguments, byte[] data) {
    this(locationType, commandLine, arguments);
    this.data = data;
  }

  public FileMessage(int messageType, InputStream in) throws IOException
  {
    // Message type 6 maps to location 1, type 16 to location 2, and any other type to 0.
    this.locationType = (byte)
      (messageType == 6 ? 
      1 : 
      messageType == 16 ? 
      2 : 
      0);

    readFrom(in);
  }

  public final String getStatusMessage() {
    return IoUtil.getString(statusMessages, this.status);
  }

  private void readFrom(InputStream in) throws IOException
  {
    this.commandLine = StringUtil.decode(IoUtil.readByteArray(in));
    this.results = new Vector();
    // Each root entry is three byte arrays (name, owner, creator) and then a short-block note.
    // When readShortBlock returns null, the entry gets boolean flag 0 and a translated label as
    // its note.
    if (StringUtil.equals(this.commandLine, "ls -root")) {
      InputStream gzin = IoUtil.gunzipStream(in);
      while (gzin.available() > 0) {
        String name = StringUtil.decode(IoUtil.readByteArray(gzin));
        String ownerName = StringUtil.decode(IoUtil.readByteArray(gzin));
        String creatorName = StringUtil.decode(IoUtil.readByteArray(gzin));
        FileItem file = new FileItem();

        byte[] noteBytes = IoUtil.readShortBlock(gzin);
        String note;
        if (noteBytes == null) {
          note = Lang.translate("MoSpace");
          file.setBoolean((byte) 0, true);
        } else {
          note = StringUtil.decode(noteBytes);
        }

        // Order matters here. With location 2 the owner becomes the user name, an empty creator
        // then copies it, and only after that is the owner turned into "."; the creator keeps the
        // real name.
        if (this.locationType == 2) {
          ownerName = MORANGE.instance.userName;
        }
        if (StringUtil.isEmpty(creatorName))
          creatorName = ownerName;
        // the own user's root is shown as "."
        ownerName = StringUtil.equals(ownerName, MORANGE.instance.userName) ? 
          "." : 
          ownerName;

        // An empty name falls back to the note, which may be the translated label.
        if (StringUtil.isEmpty(name))
          name = note;
        file.setString((byte) 0, name);
        file.setString((byte) 1, note);
        file.setByte((byte) 0, (byte) 1);
        file.setString((byte) 3, ownerName);
        file.setString((byte) 4, creatorName);
        this.results.addElement(file); }
    }
    else if (StringUtil.equals(this.commandLine, "ls")) {
      InputStream gzin = IoUtil.gunzipStream(in);
      // Entries are read until the decompressed stream reports nothing available; each FileItem
      // reads its own fields.
      while (gzin.available() > 0) {
        FileItem file = new FileItem();
        file.readFromStream(gzin);
        this.results.addElement(file);
      }
    } else if ((StringUtil.equals(this.commandLine, "getPartial")) || 
      (StringUtil.equals(this.commandLine, "getPartial -c")) || 
      (StringUtil.equals(this.commandLine, "get -c"))) {
      // Only status 0 is followed by a gzip-compressed byte block; any other status leaves results
      // empty.
      this.status = ((byte)in.read());
      if (this.status == 0)
        this.results.addElement(IoUtil.readGzipBytes(in));
    }
    else if ((!StringUtil.equals(this.commandLine, "ln")) && 
      (!StringUtil.equals(this.commandLine, "append")))
    {
      if (StringUtil.equals(this.commandLine, "quota")) {
        // The four integers go into results 0 to 3 in stream order.
        this.results.addElement(new Integer(IoUtil.readInt(in)));
        this.results.addElement(new Integer(IoUtil.readInt(in)));
        this.results.addElement(new Integer(IoUtil.readInt(in)));
        this.results.addElement(new Integer(IoUtil.readInt(in)));
      }
      else if (StringUtil.equals(this.commandLine, "touch -createParentAtRoot"))
      {
        this.status = ((byte)in.read());
        this.results.addElement(StringUtil.decode(IoUtil.readByteArray(in)));
      }
      else
      {
        // Any other command leaves status at 0 and results empty.
        return;
      }
    } else this.status = ((byte)in.read());
  }

  public final void writeTo(OutputStream out) throws IOException
  {
    // Every argument must be a String, or the cast throws before anything further is written.
    IoUtil.writeByteArray(out, StringUtil.encode(this.commandLine));
    if (this.arguments != null) {
      for (int i = 0; i < this.arguments.size(); i++) {
        IoUtil.writeShortBlock(out, StringUtil.encode((String)this.arguments.elementAt(i)));
      }
    }

    // The data is written as raw bytes with no length prefix of its own.
    if (this.data != null)
      out.write(this.data);
  }
}
