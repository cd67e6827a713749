/*
 * A ServiceMessage that travels in one of two directions. For sending, it is built from a kind and
 * a value list, and writeTo writes the kind byte followed by each value, encoded by its runtime
 * type. For receiving, it is parsed from a stream: a request-kind byte, a kind byte, then a
 * payload that depends on the kind, often gzip-compressed, decoded into items. getServiceType maps
 * ranges of kind to a service type number.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class TaggedRecord implements ServiceMessage {
   /**
    * Set only when parsing; writeTo never sends it.
    */
   public byte requestKind = 0;
   public byte kind = 0;
   /**
    * Used only on the sending side; messages built from a stream leave it null, just as sent ones
    * leave items null.
    */
   private Vector values;
   public Vector items;

   public TaggedRecord(byte kind, Vector values) {
      this.kind = kind;
      this.values = values;
   }

   public TaggedRecord(InputStream stream) throws IOException {
      this.read(stream);
   }

   public final int getServiceType() {
      int serviceType;
      // Kinds 1 to 11 give 4 and kinds 33 to 38 give 15; for example, kind 9 maps to 4, while kind
      // 17 or 50 maps to -1.
      if (this.kind >= 1 && this.kind <= 11) {
         serviceType = 4;
      } else if (this.kind >= 33 && this.kind <= 38) {
         serviceType = 15;
      } else {
         serviceType = -1;
      }

      return serviceType;
   }

   private void read(InputStream stream) throws IOException {
      // At end of stream read() returns -1, which the cast turns into byte -1; that kind falls to
      // default and leaves items empty.
      this.requestKind = (byte)stream.read();
      this.kind = (byte)stream.read();
      InputStream gzipStream;
      this.items = new Vector();
      switch(this.kind) {
      case 9:
      case 20:
         // Kinds 9 and 20 carry a gzip-compressed run of RssCategory entries, read until
         // available() reports zero.
         gzipStream = IoUtil.gunzipStream(stream);

         while(gzipStream.available() > 0) {
            this.items.addElement(new RssCategory(gzipStream));
         }
         break;
      case 17:
         gzipStream = IoUtil.gunzipStream(stream);

         while(gzipStream.available() > 0) {
            this.items.addElement(new RssFeed(gzipStream));
         }
         break;
      case 18:
         // Kind 18 carries a single raw byte.
         this.items.addElement(new Byte((byte)stream.read()));
         break;
      case 19:
         // Kind 19 is a bare run of longs, with no count, taken while the stream reports bytes
         // available.
         while(stream.available() > 0) {
            this.items.addElement(new Long(IoUtil.readLong(stream)));
         }
         break;
      case 23:
         // Kind 23 fills items in groups of three: a long, an int and a decoded string, so callers
         // must index in steps of three.
         while(stream.available() > 0) {
            this.items.addElement(new Long(IoUtil.readLong(stream)));
            this.items.addElement(new Integer(IoUtil.readInt(stream)));
            this.items.addElement(StringUtil.decode(IoUtil.readByteArray(stream)));
         }
         break;
      case 49:
         gzipStream = IoUtil.gunzipStream(stream);

         while(gzipStream.available() > 0) {
            this.items.addElement(new RssItem(gzipStream));
         }
         break;
      case 50:
         // Kind 50 has a fixed layout, so items holds exactly five entries: a long, three ints,
         // then a gzip block decoded as a string.
         this.items.addElement(new Long(IoUtil.readLong(stream)));
         this.items.addElement(new Integer(IoUtil.readInt(stream)));
         this.items.addElement(new Integer(IoUtil.readInt(stream)));
         this.items.addElement(new Integer(IoUtil.readInt(stream)));
         byte[] data = IoUtil.readGzipBytes(stream);
         this.items.addElement(StringUtil.decode(data, 0, data.length));
         break;
      case 51:
         // Kind 51 is a long and an int followed by gzip RssResource entries; each entry gets its
         // position as a byte, which wraps negative after 127.
         this.items.addElement(new Long(IoUtil.readLong(stream)));
         this.items.addElement(new Integer(IoUtil.readInt(stream)));
         gzipStream = IoUtil.gunzipStream(stream);

         for(int idx = 0; gzipStream.available() > 0; ++idx) {
            this.items.addElement(new RssResource(gzipStream, (byte)idx, false));
         }
         break;
      case 52:
         // Kind 52 keeps its gzip block as raw bytes rather than decoding it to a string.
         this.items.addElement(new Long(IoUtil.readLong(stream)));
         this.items.addElement(new Integer(IoUtil.readInt(stream)));
         this.items.addElement(new Byte((byte)stream.read()));
         this.items.addElement(new Integer(IoUtil.readInt(stream)));
         this.items.addElement(IoUtil.readGzipBytes(stream));
         break;
      default:
         break;
      }
   }

   /**
    * A null list writes nothing; a non-null one is written from its first element.
    */
   private static void writeValues(OutputStream stream, Vector values) throws IOException, IllegalArgumentException {
      if (values == null) {
         return;
      }
      writeValuesFrom(stream, values, 0);
   }

   private static void writeValuesFrom(OutputStream stream, Vector values, int start) throws IOException, IllegalArgumentException {
      if (values == null) {
         return;
      }
      int offset = start;
      // Values are written in order with no type tags, so the receiver must know the layout. An
      // unsupported type throws IllegalArgumentException after the earlier values have already
      // gone to the stream.
      while (offset < values.size()) {
         Object value = values.elementAt(offset);
         if (value instanceof Long) {
            IoUtil.writeLong(stream, ((Long)value).longValue());
         } else if (value instanceof Integer) {
            IoUtil.writeInt(stream, ((Integer)value).intValue());
         } else if (value instanceof Byte) {
            stream.write(((Byte)value).byteValue());
         } else if (value instanceof Short) {
            IoUtil.writeShort(stream, ((Short)value).shortValue());
         } else if (value instanceof String) {
            IoUtil.writeByteArray(stream, StringUtil.encode((String)value));
         } else {
            throw new IllegalArgumentException("writeDataWithTypes");
         }
         ++offset;
      }
   }

   public final void writeTo(OutputStream stream) throws IOException {
      // Only the kind byte precedes the values; requestKind is not part of the outgoing form.
      stream.write(this.kind);
      if (this.values != null) {
         writeValues(stream, this.values);
      }
   }
}
