/*
 * Receives one tagged field at a time while an object is read from a stream.
 */
package unnamed;

import java.io.IOException;

public interface FieldSetter {

	void setField(byte tag, byte[] value) throws IOException;
}
