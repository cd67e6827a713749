/*
 * Wraps an output stream tied to a connection, counting bytes written and, for socket connections,
 * splitting array writes into send-buffer-sized pieces with a flush after each. Closing only
 * flushes; the underlying stream stays open until closeTarget is called.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

public final class ChunkedOutputStream extends OutputStream {
    public int bytesWritten;
    public OutputStream target;
    public int chunkSize;

    public ChunkedOutputStream(OutputStream target, Connection connection) throws IOException {
        this.target = target;
        bytesWritten = 0;
        if (connection instanceof SocketConnection) {
            int sndBuf = ((SocketConnection)connection).getSocketOption(SocketConnection.SNDBUF);
            MORANGE.instance.log.logLine("SNDBUF: "+sndBuf);
            // A send buffer of zero or less falls back to 1400 bytes; non-socket connections leave
            // chunkSize at 0, so writes pass through unsplit.
            chunkSize = sndBuf > 0 ? sndBuf : 1400;
            MORANGE.instance.log.logLine("TCPBuf: "+chunkSize);
        }
    }

    public void write(int b) throws IOException {
        target.write(b);
        bytesWritten++;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    // writes in pieces no larger than the socket send buffer, flushing after each
    public void write(byte[] b, int offset, int length) throws IOException {
        if (chunkSize > 0) {
            int c = 0;
            while (c < length) {
                // For example, 3000 bytes with a 1400-byte chunk go out as 1400, 1400 and 200,
                // each followed by a flush.
                int chunk = Math.min(length - c, chunkSize);
                target.write(b, offset + c, chunk);
                c += chunk;
                target.flush();
            }
        } else {
            target.write(b, offset, length);
        }
        bytesWritten += length;
    }

    public void flush() throws IOException {
        target.flush();
    }

    public void close() throws IOException {
        target.flush();
    }


    public void closeTarget() throws IOException {
        target.close();
    }
}
