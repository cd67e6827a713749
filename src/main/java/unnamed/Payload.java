package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Payload implements FieldTypes {
   public int length;
   public Object body;

   public Payload(int len, PacketCallback data) {
      this.length = len;
      this.body = data;
   }

   public Payload(InputStream in) throws IOException {
      this.readFrom(in);
   }

   public final InputStream getStream() {
      return (InputStream)this.body;
   }

   private void readFrom(InputStream in) throws IOException {
      this.length = IoUtil.readInt(in);
      this.body = in;
   }

   public final void writeTo(OutputStream out) throws IOException {
      IoUtil.writeInt(out, this.length);
      ((PacketCallback)this.body).writeTo(out);
   }
}
