package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class FileResponse
  implements ServiceMessage
{
  public byte command;
  public String path;
  private Vector arguments;
  public Vector results;
  public byte status;
  public static final String[] statusMessages = { Lang.translate("Done"), 
    Lang.translate("Invalid file."), 
    Lang.translate("Not found."), 
    Lang.translate("Denied."), 
    Lang.translate("Failed."), 
    Lang.translate("Quota exceeded.") };

  private byte[] data;

  public FileResponse(byte command, String path, Vector arguments)
  {
    this.command = command;
    this.path = path;
    this.arguments = arguments;
  }

  public FileResponse(byte command, String path, Vector arguments, byte[] data) {
    this(command, path, arguments);
    this.data = data;
  }

  public FileResponse(int commandCode, InputStream in) throws IOException
  {
    this.command = (byte)
      (commandCode == 6 ? 
      1 : 
      commandCode == 16 ? 
      2 : 
      0);

    readFrom(in);
  }

  public final String getStatusMessage() {
    return IoUtil.getString(statusMessages, this.status);
  }

  private void readFrom(InputStream in) throws IOException
  {
    this.path = StringUtil.decode(IoUtil.readByteArray(in));
    this.results = new Vector();
    if (StringUtil.equals(this.path, "ls -root")) {
      InputStream gzin = IoUtil.gunzipStream(in);
      while (gzin.available() > 0) {
        String name = StringUtil.decode(IoUtil.readByteArray(gzin));
        String parentName = StringUtil.decode(IoUtil.readByteArray(gzin));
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

        if (this.command == 2) {
          parentName = MORANGE.instance.userName;
        }
        if (StringUtil.isEmpty(creatorName))
          creatorName = parentName;
        // the own user's root is shown as "."
        parentName = StringUtil.equals(parentName, MORANGE.instance.userName) ? 
          "." : 
          parentName;

        if (StringUtil.isEmpty(name))
          name = note;
        file.setString((byte) 0, name);
        file.setString((byte) 1, note);
        file.setByte((byte) 0, (byte) 1);
        file.setString((byte) 3, parentName);
        file.setString((byte) 4, creatorName);
        this.results.addElement(file); }
    }
    else if (StringUtil.equals(this.path, "ls")) {
      InputStream gzin = IoUtil.gunzipStream(in);
      while (gzin.available() > 0) {
        FileItem file = new FileItem();
        file.readFromStream(gzin);
        this.results.addElement(file);
      }
    } else if ((StringUtil.equals(this.path, "getPartial")) || 
      (StringUtil.equals(this.path, "getPartial -c")) || 
      (StringUtil.equals(this.path, "get -c"))) {
      this.status = ((byte)in.read());
      if (this.status == 0)
        this.results.addElement(IoUtil.readGzipBytes(in));
    }
    else if ((!StringUtil.equals(this.path, "ln")) && 
      (!StringUtil.equals(this.path, "append")))
    {
      if (StringUtil.equals(this.path, "quota")) {
        this.results.addElement(new Integer(IoUtil.readInt(in)));
        this.results.addElement(new Integer(IoUtil.readInt(in)));
        this.results.addElement(new Integer(IoUtil.readInt(in)));
        this.results.addElement(new Integer(IoUtil.readInt(in)));
      }
      else if (StringUtil.equals(this.path, "touch -createParentAtRoot"))
      {
        this.status = ((byte)in.read());
        this.results.addElement(StringUtil.decode(IoUtil.readByteArray(in)));
      }
      else
      {
        return;
      }
    } else this.status = ((byte)in.read());
  }

  public final void writeTo(OutputStream out) throws IOException
  {
    IoUtil.writeByteArray(out, StringUtil.encode(this.path));
    if (this.arguments != null) {
      for (int i = 0; i < this.arguments.size(); i++) {
        IoUtil.writeShortBlock(out, StringUtil.encode((String)this.arguments.elementAt(i)));
      }
    }

    if (this.data != null)
      out.write(this.data);
  }
}
