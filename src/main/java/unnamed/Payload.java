/*
 * A service message holding an int subtype and a body. When built for sending, the body is a
 * Writable written after the subtype. When read, only the subtype is consumed and the rest of the
 * stream becomes the body.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Payload implements ServiceMessage {
   public int subtype;
   public Object body;

   public Payload(int subtype, Writable body) {
      this.subtype = subtype;
      this.body = body;
   }

   public Payload(InputStream in) throws IOException {
      this.readFrom(in);
   }

   public final InputStream getStream() {
      // The cast succeeds only for a payload built from a stream.
      return (InputStream)this.body;
   }

   private void readFrom(InputStream in) throws IOException {
      this.subtype = IoUtil.readInt(in);
      this.body = in;
   }

   public final void writeTo(OutputStream out) throws IOException {
      IoUtil.writeInt(out, this.subtype);
      ((Writable)this.body).writeTo(out);
   }
}
