package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BoundedInputReader extends ProgressInputStream {
    public int length;
    public int framesRead = -1;

    public BoundedInputReader(InputStream stream, int length) {
        super(stream);
        this.length = length;
    }

    // each step after the first accounts for 4 more bytes besides those already consumed
    public boolean hasMore() throws IOException {
        framesRead++;
        // On the first call framesRead becomes 0 and only length is checked; consumed and the
        // 4-byte steps count from the second call.
        if (framesRead == 0) return length > 0;
        return length - ((framesRead * 4) + consumed) > 0;
    }

    public void close() throws IOException {
        length = 0;
        super.close();
    }
}
