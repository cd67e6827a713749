/*
 * Implemented by objects that serialise themselves onto an output stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface Writable {
    public void writeTo(OutputStream out) throws IOException;
}
