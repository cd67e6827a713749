/*
 * Wraps a stream so that reads are capped by a length announced inside the data and reports
 * progress as a percentage. readLength must be called first: it sets both remaining and
 * totalLength. Each read then passes its count to updateProgress, which notifies the listener only
 * when the percentage changes. When remaining reaches zero, the listener gets a final 100 and is
 * detached.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
	public InputStream input;
	public int consumed;
	public ProgressListener listener;

	public int totalLength;
	public int remaining;
	public int lastPercent;
	public ProgressInputStream(InputStream i) {
		this.input = i;
		consumed = 0;
		totalLength = 0;
	}
	public boolean hasMore() throws IOException {
		if (this.input.available() > 0)
			return true;
		return false;
	}
	// Reads a big-endian 32-bit length that limits the following reads.
	public final void readLength() throws IOException {
		this.remaining = (input.read() & 0xff) << 24 |
			(input.read() & 0xff) << 16 |
			(input.read() & 0xff) << 8 |
			input.read() & 0xff;
		this.totalLength = this.remaining;
	}
	public boolean markSupported() {
		return false;
	}
	/**
	 * This reports the bytes left of the announced length, not what the wrapped stream has
	 * buffered, so a caller looping while available() > 0 stops at the boundary.
	 */
	public int available() {
		return remaining;	
	}
	public void close() throws IOException {
		input.close();
	}
	public int read() throws IOException {
		int ch = input.read();
		this.updateProgress( ch >= 0 ? 1 : -1);
		return ch;		
	}
	public int read(byte[] inBuffer) throws IOException {
		return read(inBuffer, 0, inBuffer.length);
	}
	private int percentDone(int done) {
		if (listener == null)
			return 100;
		if (this.totalLength == 0) return 0;
		// For example, with totalLength 200 and 50 bytes done, this gives 25.
		return (done * 100) / this.totalLength;
	}
	private void updateProgress(int countRead) {
		if (countRead > 0) {
			this.consumed += countRead;
			this.remaining -= countRead;
		} else if (countRead < 0) // the stream ended before the announced length
			this.remaining = 0;
		// Reaching zero resets totalLength and drops the listener, so a new readLength is needed
		// before progress is reported again.
		if (remaining == 0) {
			if (listener != null)
				listener.onProgress(100);
			this.totalLength = 0;
			listener = null;
			return;
		}		
		if (listener == null) return;
		int percent = percentDone(this.totalLength - this.remaining);
		if (percent == lastPercent) return;
		listener.onProgress(percent);
		lastPercent = percent;
		
	}
	public int read(byte[] inBuffer, int inOffset, int inLength) throws IOException {
		int ttlRead = 0;
		// When remaining is zero, the loop never runs and 0 is returned rather than -1.
		if (inLength > remaining)
			inLength = remaining;
		while (ttlRead < inLength) {
			int countRead = input.read(inBuffer, inOffset + ttlRead, inLength - ttlRead);
			updateProgress(countRead);
			if (countRead < 0)
				return ttlRead > 0 ? ttlRead : -1;
			ttlRead += countRead;
		}	
		return ttlRead;	
	}
	private int skipBytes(int inTtlBytes) throws IOException {
		int left = inTtlBytes;
		byte garbage[] = new byte[512];
		while (left > 0) {
			int countRead = read(garbage, 0, Math.min(garbage.length, left));
			if (countRead < 0)
				break;
			left -= countRead;
		}
		return left;	
	}
	public long skip(long n) throws IOException {
		if (n <= 0)
			return 0;
		// For example, n = 1000 with 300 remaining skips 300 bytes in one chunk of at most 512 and
		// returns 300 minus any bytes left unread.
		if (n > remaining)
			n = remaining;
		return n - skipBytes((int)(n));
	}
}
