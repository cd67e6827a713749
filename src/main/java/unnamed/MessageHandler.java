package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * readMessage parses the body of a given message type from the stream. onMessage then receives the
 * parsed result with its request id.
 */
public abstract interface MessageHandler {
	public abstract ServiceMessage readMessage(int msgType, InputStream in)
			throws IOException;

	public abstract void onMessage(String id, ServiceMessage data);
}
