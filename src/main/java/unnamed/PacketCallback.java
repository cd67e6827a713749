package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface PacketCallback {
    public void writeTo(OutputStream out) throws IOException;
}
