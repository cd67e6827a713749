package unnamed;

import java.io.IOException;

public interface RecordWriter {

	void write(byte tag, byte[] value) throws IOException;
}
