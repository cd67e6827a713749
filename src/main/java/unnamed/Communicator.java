/*
 * Runs the client's whole server session: login, sending outgoing packets and receiving replies,
 * either over a raw socket or SSL stream or as repeated HTTP POST requests, optionally through a
 * WAP proxy. start() launches run() on its own thread; run() calls loginFlow, then repeats
 * runSocketLoop or runHttpLoop, and after each loop ends it resets and tries reloginFlow up to 10
 * times. Callers hand packets to queueOrSave, which puts them in the shared outbox Vector while
 * connected or saves them to a per-user store while offline; sendPendingData replays them after
 * login. Threads coordinate through the outbox monitor, the volatile running/loopActive flags and
 * writeLock.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * Runs as its own thread through run(); the byte counters and attach() feed progress reporting.
 */
public final class Communicator
implements Runnable, ProgressSource {

	// connection types
	private static final byte WAP = 1;

	/**
	 * Raw socket or SSL stream connection; also used whenever the saved type is still UNKNOWN.
	 */
	private static final byte PDA = 2;

	/**
	 * Default saved in the config before any type is chosen; the constructor replaces it with PDA
	 * in memory.
	 */
	private static final byte UNKNOWN = 3;

	// connection states
	private static final int STATE_CONNECTED = 1;

	/**
	 * Set while a login is in progress; 0 means disconnected, which reset() restores.
	 */
	private static final int STATE_CONNECTING = 2;

	// offline storage modes of outgoing packets
	private static final int DONT_STORE = 0;

	/**
	 * Packets sent while offline are saved to the pending store and replayed after the next login.
	 */
	private static final int ALWAYS = 1;

	/**
	 * Saves like ALWAYS and also asks the app to log in with saved credentials unless a login is
	 * already running.
	 */
	private static final int STORE_AND_LOGIN = 2;

	// flags for clearRunFlags
	private static final int RUNFLAG_LOOPACTIVE = 1;

	/**
	 * Clearing RUNFLAG_RUNNING ends run() completely; clearing only RUNFLAG_LOOPACTIVE ends the
	 * current send loop so run() logs in again.
	 */
	private static final int RUNFLAG_RUNNING = 2;

	// login results
	private static final byte LOGIN_SUCCEEDED = 0;

	/**
	 * Result codes returned by login(); TIMED_OUT is also the default when no usable reply
	 * arrives.
	 */
	private static final byte CONNECTION_FAILED = 1;

	private static final byte LOGIN_FAILED = 2;

	private static final byte SERVER_DOWN = 3;

	private static final byte TIMED_OUT = 4;

	private static final byte TOO_MANY_CLIENTS = 5;

	private static final byte BANNED = 6;

	/**
	 * Bytes read by streams that are already closed; closeConnection adds each stream's count here
	 * so totals survive reconnects.
	 */
	public int readBase;

	/**
	 * Bytes written by output streams that are already closed, kept the same way as readBase.
	 */
	public int writtenBase;

	public MORANGE app;

	public ChunkedOutputStream output;

	public ProgressInputStream input;

	/**
	 * Holds WAP or PDA after construction; decides which send loop run() uses and how
	 * openConnection builds the URL.
	 */
	public byte connectionType = UNKNOWN;

	public Connection connection;

	private String cookie;

	/**
	 * Volatile because stop() is called from other threads while the session thread polls it.
	 */
	public volatile boolean running = false;

	/**
	 * True while one send loop should keep going; clearing it alone ends that loop but not the
	 * session.
	 */
	public volatile boolean loopActive = false;

	public int state;

	/**
	 * Byte arrays ready to write. Every access synchronizes on the Vector itself, and queueOrSave
	 * and clearRunFlags call notifyAll on it to wake the sending thread.
	 */
	public Vector outbox;

	public PacketReceiver dispatcher;

	/**
	 * Non-null while run() is active; start() refuses to start a second thread, and run() clears
	 * it on exit.
	 */
	public Thread thread;

	/**
	 * Last non-empty host passed to openConnection; reconnects made with a null host reuse it.
	 */
	private String serverHost;

	/**
	 * host:port used for HTTP. readHeaders may replace it with the server's Host header; it is
	 * sent as X-Online-Host when a proxy is used, and targeted directly otherwise.
	 */
	private String hostHeader;

	/**
	 * Poll interval of the HTTP loop when nobody has called beginActivity; 15000 ms, set in the
	 * static block.
	 */
	private static long idleWaitMillis;

	/**
	 * Shorter HTTP poll interval, 4000 ms, used while beginActivity callers are active or replies
	 * are still owed.
	 */
	private static long pollWaitMillis;

	/**
	 * The static block runs before this instance initializer, so each instance starts with the
	 * idle interval of 15000 ms.
	 */
	private volatile long currentWaitMillis = idleWaitMillis;

	public static String wapProxy;

	/**
	 * Maps a request tag to the object waiting for its reply; a second request with the same tag
	 * replaces the earlier entry.
	 */
	private Hashtable pendingCallbacks = new Hashtable();

	/**
	 * Bit mask of probed transports: 1 for SSL, 2 for plain socket, 4 for HTTP; 0 means not yet
	 * detected.
	 */
	public int supportedConnections = 0;

	/**
	 * Count of outstanding beginActivity calls; see beginActivity and endActivity.
	 */
	private int activeUsers = 0;

	/**
	 * Serializes writes, and the lazy creation of output, between the session thread and callers
	 * of sendPingIfSocket.
	 */
	public Object writeLock = new Object();

	/**
	 * Keep-alive packet built once in the static block; the HTTP loop appends it to every request.
	 */
	public static final byte[] pingBytes;
	private String userName;
	private String password;

	public Communicator(MORANGE instance) {
		dispatcher = null;
		app = instance;
		state = 0;
		// The receiver is given this instance so it can pass decoded packets back.
		dispatcher = new PacketReceiver(this);
		outbox = new Vector();
		// The saved type is parsed from its decimal string form; an UNKNOWN value falls back to
		// PDA.
		connectionType = Byte.parseByte(ConfigStore.loadConfigOrDefault("CONNECTION_TYPE", String.valueOf(UNKNOWN)));
		if (connectionType == UNKNOWN) {
			connectionType = PDA;
		}
		supportedConnections = Integer.parseInt(ConfigStore.loadConfigOrDefault("SUPPORTED_CONNECTIONS", "0"));
	}

	public final boolean isConnecting() {
		if (state == STATE_CONNECTING) {
			return true;
		}
		return false;
	}

	/**
	 * Adds counts from closed connections and the live streams, e.g. readBase 1000 plus 200
	 * consumed plus writtenBase 500 gives 1700.
	 */
	public final int getTotalBytes() {
		return getWrittenBytes() + getReadBytes();
	}

	public final int getWrittenBytes() {
		// output is null between connections, so only the stored base counts then.
		return writtenBase + (output == null ? 0 : output.bytesWritten);
	}

	public final int getReadBytes() {
		return readBase + (input == null ? 0 : input.consumed);
	}

	/**
	 * Only the current input stream gets the listener; readPacket creates a new stream after each
	 * reconnect, and that stream starts without one.
	 */
	public final void attach(ProgressListener listener) {
		if (input != null) {
			input.listener = listener;
		}
	}

	/**
	 * type is one of the 1, 2 or 4 bits described at supportedConnections.
	 */
	public final boolean supports(int type) {
		if ((supportedConnections & type) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a ConnectionTester thread and then polls every 500 ms until it finishes or
	 * maxWaitMilis passes, reporting progress scaled into the given range. For example, with range
	 * 33 to 66 and a 30000 ms limit, after 15000 ms it reports 33 + 15000*33/30000 = 49. It
	 * returns whatever tester.success holds at that point.
	 */
	private static boolean probeServer(String url, String host, ProgressListener progressListener, int progressStart, int progressEnd, int maxWaitMilis) {
		final Object monitor = new Object();
		ConnectionTester tester = new ConnectionTester(url, host, monitor);
		// The tester is started while this thread holds the monitor, so it cannot notify before
		// wait() releases it; wait() returns once the tester notifies.
		synchronized (monitor) {
			tester.start();
			try {
				monitor.wait();
			} catch (Exception ex) {
			}
		}
		long startMillis = System.currentTimeMillis();
		while (System.currentTimeMillis() - startMillis <= maxWaitMilis && !tester.finished) {
			if (progressListener != null) {
				progressListener.onProgress(progressStart + (int) ((System.currentTimeMillis() - startMillis) * (progressEnd - progressStart) / maxWaitMilis));
			}
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}
		}
		return tester.success;
	}

	/**
	 * Probes SSL on port 4019, plain socket on 4018 and HTTP on 8080 (directly or through
	 * wapProxy) one after another, each filling a third of the progress bar, then saves the
	 * resulting mask. For example, a failed SSL probe with working socket and HTTP probes gives 2
	 * | 4 = 6.
	 */
	public final void detectSupportedConnections(ProgressListener statusListener) {
		int supported = 0;
		String server = app.getAppProperty("SERVER");
		String serverHttp = server + ":" + 8080;
		String sslUrl = "ssl://" + server + ":" + 4019;
		String socketUrl = "socket://" + server + ":" + 4018;
		String httpUrl = "http://" + (StringUtil.isEmpty(wapProxy) ? serverHttp : wapProxy) + "/";
		if (statusListener != null) {
			statusListener.onProgress(0);
		}

		// bit 1: ssl, bit 2: socket, bit 4: http
		if (probeServer(sslUrl, null, statusListener, 0, 33, 30000)) {
			supported = 1;
		}
		if (statusListener != null) {
			statusListener.onProgress(33);
		}

		if (probeServer(socketUrl, null, statusListener, 33, 66, 30000)) {
			supported |= 2;
		}
		if (statusListener != null) {
			statusListener.onProgress(66);
		}

		// When the plain socket probe failed, HTTP gets 90 s instead of 30 s.
		int maxWaitMilis = (supported & 2) == 0 ? 90000 : 30000;
		if (probeServer(httpUrl, serverHttp, statusListener, 66, 100, maxWaitMilis)) {
			supported |= 4;
		}
		if (statusListener != null) {
			statusListener.onProgress(100);
		}
		supportedConnections = supported;
		ConfigStore.saveConfig("SUPPORTED_CONNECTIONS", String.valueOf(supportedConnections));
	}

	public static void resetSupportedConnections() {
		// Storing "0" makes noConnectionsSupported true and makes run() test the network again
		// after a failed login.
		ConfigStore.saveConfig("SUPPORTED_CONNECTIONS", "0");
	}

	public static boolean noConnectionsSupported() {
		String value = ConfigStore.loadConfig("SUPPORTED_CONNECTIONS");
		// True only when the stored value is exactly "0", i.e. after a reset or a detection in
		// which every probe failed.
		return "0".equals(value);
	}

	/**
	 * Index 0 is Internet (PDA) and index 1 is WAP, which matches the order returned by
	 * connectionTypeCodes.
	 */
	public static OptionList createConnectionTypeMenu(SmartView parent) {
		String[] connectionTypeTitles = new String[]{Lang.translate("Internet"), Lang.translate("WAP")};
		OptionList list = new OptionList(parent, Lang.translate("Connection type"), connectionTypeTitles, null, 0);
		byte type = Byte.parseByte(ConfigStore.loadConfigOrDefault("CONNECTION_TYPE", String.valueOf(UNKNOWN)));
		switch (type) {
			case Communicator.WAP:
				list.selectIndex(connectionTypeTitles.length > 1 ? 1 : 0);
				return list;
			case Communicator.PDA:
			default:
				list.selectIndex(0);
				return list;
		}
	}

	/**
	 * Maps a menu index to a type code; it must stay in the same order as the titles in
	 * createConnectionTypeMenu.
	 */
	private static byte[] connectionTypeCodes() {
		return new byte[]{PDA, WAP};
	}

	/**
	 * Returns true when the chosen type differs from the saved one. For example, a saved UNKNOWN
	 * (3) with Internet chosen gives PDA (2), so the result is true even though the constructor
	 * already treated UNKNOWN as PDA. A temporary choice is still saved, but the in-memory type is
	 * left as it is.
	 */
	public final boolean selectConnectionType(OptionList connectionTypeList, boolean temporary) {
		byte type = connectionTypeCodes()[connectionTypeList.selectedIndex];
		byte oldType = Byte.parseByte(ConfigStore.loadConfigOrDefault("CONNECTION_TYPE", String.valueOf(UNKNOWN)));
		setConnectionType(type, temporary);

		return (oldType != type) ? true : false;
	}

	private byte connectionTypeCode(OptionList connectionTypeList) {
		byte[] codes = connectionTypeCodes();
		return codes[connectionTypeList.selectedIndex];
	}

	/**
	 * Returns a proxy only when the list selects WAP and a WAP proxy is configured; otherwise
	 * null.
	 */
	public final String getProxyFor(OptionList connectionTypeList) {
		byte type = connectionTypeCode(connectionTypeList);
		if (type == WAP && !StringUtil.isEmpty(wapProxy)) {
			return wapProxy;
		}
		return null;
	}

	public final String getProxy() {
		if (connectionType == WAP && !StringUtil.isEmpty(wapProxy)) {
			return wapProxy;
		}
		return null;
	}

	/**
	 * Discards the rest of the current response so that the next read starts at a packet boundary.
	 */
	public final void skipUnread()
	throws IOException {
		if (input != null) {
			input.skip(input.available());
		}
	}

	/**
	 * Registers the callback before the packet is queued, so a reply that arrives quickly finds
	 * it. The tag and serviceType go into the packet header; the callback is kept only when both
	 * the tag and the callback are present.
	 */
	public final void sendRequest(String tag, int serviceType, int storeMode, Writable body, Object pending) {
		if (!StringUtil.isEmpty(tag) && pending != null) {
			pendingCallbacks.put(tag, pending);
		}
		MonetPacket packet = new MonetPacket();
		packet.putString((byte) 0, tag);
		packet.putInt((byte) 0, serviceType);
		packet.body = body;
		queueOrSave(packet.toBytes(), storeMode);
	}

	private void sendPacket(MonetPacket packet, int storeMode) {
		queueOrSave(packet.toBytes(), storeMode);
	}

	/**
	 * Uses DONT_STORE, so the packet is dropped if it is sent while offline.
	 */
	private void send(MonetPacket packet) {
		sendPacket(packet, DONT_STORE);
	}

	/**
	 * remove() gives each callback out once; an empty tag always yields null.
	 */
	public final Object takePendingCallback(String tag) {
		if (StringUtil.isEmpty(tag)) {
			return null;
		}
		return pendingCallbacks.remove(tag);
	}

	/**
	 * Each packet is taken off the queue under the lock but written outside it, so producers are
	 * not blocked during I/O. A packet whose write fails is already off the list; runHttpLoop
	 * keeps its own copies in sentPackets for that case.
	 */
	private void flushOutbox(Vector packets)
	throws IOException {
		while (true) {
			synchronized (packets) {
				if (packets.isEmpty()) {
					break;
				}
			}

			byte[] packet;
			synchronized (packets) {
				packet = (byte[]) packets.elementAt(0);
				packets.removeElementAt(0);
			}
			writeBytes(packet);
		}
	}

	/**
	 * Returns true only when the packet was queued for the live connection. While offline, ALWAYS
	 * and STORE_AND_LOGIN save it under the current app user's name, and DONT_STORE drops it.
	 */
	private boolean queueOrSave(byte[] packet, int storeMode) {
		if (packet == null) {
			return false;
		}
		if (state != STATE_CONNECTED) {
			if (storeMode == ALWAYS || storeMode == STORE_AND_LOGIN) {
				RecordStoreWrapper savedPackets = new PendingDataStore(app.userName);
				try {
					app.log.logLine("Offline. Saved at " + savedPackets.addRecord(packet));
				} catch (Exception e) {
				}
			}
			if (storeMode == STORE_AND_LOGIN && !isConnecting()) {
				app.loginSaved();
			}
			return false;
		}
		synchronized (outbox) {
			// notifyAll wakes the sending thread waiting in runSocketLoop or runHttpLoop.
			outbox.addElement(packet);
			outbox.notifyAll();
		}
		return true;
	}

	/**
	 * Opens the input stream lazily on first use: over HTTP it is bounded by the response's
	 * declared length, and on a socket it is a plain progress-counting stream. A null return means
	 * no more data, which runHttpLoop uses to detect the end of a response.
	 */
	public final MonetPacket readPacket()
	throws IOException {
		InputStream in = null;
		if (input == null) {
			input = (connection instanceof HttpConnection
					? new BoundedInputReader(in =
					((HttpConnection) connection).openInputStream(), (int) ((HttpConnection) connection).getLength())
					: new ProgressInputStream(((StreamConnection) connection).openInputStream()));
		}
		if (input.hasMore()) {
			// Reads the length prefix; available() then reports the bytes of this packet.
			input.readLength();
			int available = input.available();

			// Payloads shorter than 13 bytes are discarded along with the rest of the response,
			// and null ends the read.
			if (available < 13) {
				skipUnread();
				MORANGE.instance.log.logLine("Invalid data: " + available);
				return null;
			}
			if (available > 14) {
				MORANGE.instance.log.logLine(">> " + available + " bytes.");
			}

			// Payloads up to 5,000,000 bytes are decoded; larger ones raise an IOException that
			// ends the caller's loop.
			if (available <= 5000000) {
				return new MonetPacket(input);
			}
			// in is set only when an HTTP stream was opened in this same call, so only then is the
			// raw response logged.
			if (in != null) {
				MORANGE.instance.log.log("Dump: " + StringUtil.decode(IoUtil.readAll(in)), true);
			}
			throw new IOException("!!!Invalid packet!!!");
		}

		return null;
	}

	/**
	 * Replays each saved record through queueOrSave with DONT_STORE and deletes it; empty records
	 * are simply deleted. It is called after login has set STATE_CONNECTED, so the replayed
	 * packets go straight into the outbox.
	 */
	private void sendPendingData(String currentUserName) {
		RecordStoreWrapper savedPackets = new PendingDataStore(currentUserName);
		if (savedPackets.ensureOpen()) {
			int[] recordIds = savedPackets.getAllRecordIds();
			if (recordIds != null) {
				for (int i = 0; i < recordIds.length; i++) {
					int id = recordIds[i];
					byte[] data = savedPackets.getRecord(id);
					if (data == null) {
						savedPackets.deleteRecord(id);
					} else {
						app.log.logLine("Sending pending data " + id);
						queueOrSave(data, DONT_STORE);
						savedPackets.deleteRecord(id);
					}
				}
			}
			savedPackets.close();
		}
	}

	/**
	 * Only the socket transport sends a logout packet; HTTP sessions send nothing here.
	 */
	public final void sendLogout() {
		if (connectionType == PDA) {
			send(new MonetPacket(5, null));
		}
	}

	/**
	 * Any failure closes the connection before rethrowing, so loginWithRetry can open a new one.
	 */
	private byte loginAttempt(String username, String password)
	throws Exception {
		try {
			return login(username, password);
		} catch (Exception ex) {
			closeConnection();
			throw ex;
		}
	}

	/**
	 * Builds a fixed 128-byte login body: the password field (encoded, or plain text cut to 16
	 * characters and zero-padded to 16 bytes), the scheme number, four zero bytes, then the
	 * username, with the rest left as zeros. The assembled bytes must fit in 128, or arraycopy
	 * throws.
	 */
	private byte login(String username, String password)
	throws Exception {
		ByteArrayOutputStream bf = new ByteArrayOutputStream();
		// 1: encoded password, 2: plain password padded to 16 bytes
		byte encodingScheme = 0;
		if (app.hashPassword) {
			bf.write(PasswordEncoder.encode(password));
			encodingScheme = 1;
		} else {
			String shortPwd = password.length() > 16 ? password.substring(0, 16) : password;
			byte[] data = shortPwd.getBytes();
			bf.write(shortPwd.getBytes());
			for (int i = 0; i < 16 - data.length; i++) {
				bf.write(0);
			}
			encodingScheme = 2;
		}
		IoUtil.writeInt(bf, encodingScheme);
		bf.write(0);
		bf.write(0);
		bf.write(0);
		bf.write(0);
		bf.write(username.getBytes());
		byte[] content = new byte[16 + 16 + 16 + 80];
		byte[] bfBytes = IoUtil.toByteArray(bf);
		System.arraycopy(bfBytes, 0, content, 0, bfBytes.length);

		MonetPacket loginPacket = new MonetPacket(3, new ByteContent(content));

		byte[] packet = loginPacket.toBytes();
		// The extra 4 bytes match the per-packet allowance that runHttpLoop also adds when it
		// computes Content-Length.
		if (connectionType == WAP) {
			((HttpConnection) connection).setRequestProperty("Content-Length", String.valueOf(4 + packet.length));
		}
		writeBytes(packet);
		int responseCode;
		// Over HTTP the login request must get status 200, or the attempt counts as
		// CONNECTION_FAILED.
		if (connectionType == WAP && (responseCode = readHeaders((HttpConnection) connection)) != HttpConnection.HTTP_OK) {
			MORANGE.instance.log.log("Login failed: " + responseCode, true);
			closeConnection();
			return CONNECTION_FAILED;
		}

		// Polls for a reply for up to 120 s, once per second. An unrecognized result code keeps
		// polling; over HTTP each round closes and reopens the connection with the same headers
		// and cookie.
		int result = TIMED_OUT;
		long startMillis;
		for (startMillis = System.currentTimeMillis();
				System.currentTimeMillis() - startMillis <= 120000L;) {
			MonetPacket reply = readPacket();
			if (reply != null) {
				InputStream in = reply.input;
				int loginResult = IoUtil.readInt(in);
				app.userStatus = IoUtil.readInt(in);
				app.userFlags = IoUtil.readInt(in);
				app.balance = IoUtil.readInt(in);
				// The server sends seconds; casting to long before multiplying avoids int
				// overflow, since 3,000,000 × 1000 would exceed 2,147,483,647.
				app.vipUntil = ((long) IoUtil.readInt(in)) * 1000;
				app.paymentDueDate = ((long) IoUtil.readInt(in)) * 1000;
				// The ban flag bit, or code 4, takes priority over every other result code.
				if ((app.userFlags & 0x00000002) != 0 || loginResult == 4) {
					result = BANNED;
					MORANGE.instance.log.logLine("Login: Banned.");
					break;
				} else if (loginResult == 1) {
					MORANGE.instance.log.logLine("Login: Wrong username or password.");
					result = LOGIN_FAILED;
					break;
				} else if (loginResult == 2) {
					MORANGE.instance.log.logLine("Login: Server maintenance");
					result = SERVER_DOWN;
					break;
				} else if (loginResult == 0) {
					MORANGE.instance.log.logLine("Login: succeeded.");
					result = LOGIN_SUCCEEDED;
					break;
				} else if (loginResult == 3) {
					MORANGE.instance.log.logLine("Login: Too many clients.");
					result = TOO_MANY_CLIENTS;
					break;
				}
			}
			skipUnread();
			if (connectionType == WAP) {
				closeConnection();
				openConnection(null);
			}
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
		}
		skipUnread();
		if (connectionType == WAP) {
			closeConnection();
		}

		// Only a successful login sets STATE_CONNECTED, which lets queueOrSave queue packets
		// instead of saving them.
		if (result == LOGIN_SUCCEEDED) {
			state = STATE_CONNECTED;
		}
		return (byte) result;
	}

	/**
	 * Adds each stream's byte count to its base before dropping the stream, so the totals survive.
	 * SO_LINGER 0 makes a socket close at once. If any step throws, every reference is cleared
	 * anyway, so the next open starts fresh.
	 */
	private synchronized void closeConnection() {
		try {
			if (input != null) {
				readBase += input.consumed;
				input.close();
				input = null;
			}
			if (output != null) {
				writtenBase += output.bytesWritten;
				output.closeTarget();
				output = null;
			}
			if (connection != null) {
				if (connection instanceof SocketConnection) {
					((SocketConnection) connection).setSocketOption(SocketConnection.LINGER, 0);
				}
				connection.close();
				connection = null;
			}
		} catch (Exception e) {
			input = null;
			output = null;
			connection = null;
			MORANGE.instance.log.logLine("Communicator.close: " + e);
		}
	}

	/**
	 * Setting state to 0 sends new packets to offline handling; the dispatcher is stopped before
	 * the connection is closed.
	 */
	private void reset() {
		dispatcher.stop();
		state = 0;
		app.navigator.refreshAfterUpdate();
		closeConnection();
		app.deactivateComponents();
	}

	/**
	 * While at least one activity is open, the HTTP loop polls every 4 s instead of every 15 s.
	 */
	public final synchronized void beginActivity() {
		activeUsers++;
		currentWaitMillis = pollWaitMillis;
	}

	public final synchronized void endActivity() {
		activeUsers--;
		// Extra calls clamp the count at 0 and restore the idle interval.
		if (activeUsers <= 0) {
			activeUsers = 0;
			currentWaitMillis = idleWaitMillis;
		}
	}

	/**
	 * The saved value always changes; a temporary call leaves the in-memory type unchanged, so the
	 * running session keeps its transport.
	 */
	public final void setConnectionType(byte type, boolean temporary) {
		if (!temporary) {
			connectionType = type;
		}
		ConfigStore.saveConfig("CONNECTION_TYPE", String.valueOf(type));
	}

	private void openConnection(String host)
	throws Exception {
		if (!StringUtil.isEmpty(host)) {
			serverHost = host;
		}
		boolean useSsl = ConfigStore.loadConfig("USESSL").equals("1");
		String serverUrl = null;
		if (connectionType == PDA) {
			serverUrl = "" + (useSsl ? ("ssl://" + serverHost + ":" + 4019) : ("socket://" + serverHost + ":" + 4018));
			MORANGE.instance.log.logLine(serverUrl);
			try {
				connection = (StreamConnection) Connector.open(serverUrl);
			} catch (Exception ex) {
				throw ex;
			}
		}
		if (connectionType == WAP) {
			// The first open targets serverHost:8080; later opens target hostHeader, which
			// readHeaders may have replaced with the server's Host value.
			String serverIp = StringUtil.isEmpty(hostHeader) ? serverHost + ":" + 8080 : hostHeader;
			serverUrl = "http://" + (StringUtil.isEmpty(wapProxy) ? serverIp : wapProxy) + "/";
			if (StringUtil.isEmpty(hostHeader)) {
				MORANGE.instance.log.logLine(serverUrl);
			}
			try {
				connection = (StreamConnection) Connector.open(serverUrl);
				// After each successful open hostHeader is set back to serverHost:8080, so a value
				// from readHeaders is used only for the one open that follows it.
				hostHeader = serverHost + ":" + 8080;
			} catch (Exception ex) {
				MORANGE.instance.log.log("ch: " + ex, true);
				throw ex;
			}
		}
		if (connection != null) {
			if (connectionType == WAP) {
				setHeaders((HttpConnection) connection);
			}
		} else {
			MORANGE.instance.log.logLine("Could not connect to server.");
			throw new Exception("Connection error.");
		}
	}

	/**
	 * Ends the session: the current send loop stops and run() exits instead of logging in again.
	 */
	public final void stop() {
		clearRunFlags(RUNFLAG_RUNNING | RUNFLAG_LOOPACTIVE);
	}

	/**
	 * Ends only the current send loop; run() then resets and logs in again.
	 */
	public final void restartSession() {
		clearRunFlags(RUNFLAG_LOOPACTIVE);
	}

	private void clearRunFlags(int flags) {
		if ((flags & RUNFLAG_RUNNING) != 0) {
			running = false;
		}
		if ((flags & RUNFLAG_LOOPACTIVE) != 0) {
			loopActive = false;
		}
		// Wakes a sending thread blocked in outbox.wait so it rechecks the flags at once.
		synchronized (outbox) {
			outbox.notifyAll();
		}
		dispatcher.stop();
	}

	public final boolean isIdle() {
		return (!running && !loopActive && thread == null);
	}

	/**
	 * Returns false if a session thread already exists; the thread field is cleared only when
	 * run() returns.
	 */
	public final boolean start() {
		if (thread != null) {
			return false;
		}
		running = true;
		thread = new Thread(this);
		thread.start();
		return true;
	}

	/**
	 * Starts the receiver, then waits until packets are queued and writes them. Its wait has no
	 * timeout, so it relies on notifyAll from queueOrSave or clearRunFlags; a write error or a
	 * cleared flag ends the loop.
	 */
	private void runSocketLoop() {
		dispatcher.start();
		while (loopActive) {
			if (!running) {
				return;
			}
			synchronized (outbox) {
				if (outbox.isEmpty()) {
					try {
						outbox.wait();
					} catch (Exception e) {
					}
				}
			}

			try {
				flushOutbox(outbox);
			} catch (IOException e) {
				MORANGE.instance.log.log("rt: " + e, true);
				return;
			}
		}
	}

	/**
	 * Each round waits up to the poll interval for packets, opens a new HTTP connection, moves
	 * every queued packet into the request plus one ping, POSTs them, and dispatches every packet
	 * in the reply. The ping means each request carries at least one packet, so idle rounds still
	 * fetch server messages.
	 */
	private void runHttpLoop() {
		//max fail per occurance
		int MAXFAIL = 4;
		//current fail count
		int failed = MAXFAIL;
		//unansweared request count
		int unanswered = 0;
		Vector toSend = new Vector();
		Vector sentPackets = new Vector();

		while (loopActive && running) {

			if (!loopActive) {
				return;
			}

			if (!running) {
				return;
			}

			long waitTime = currentWaitMillis;
			// Replies still owed from earlier rounds force the short interval, one round per
			// missing reply. For example, 3 packets sent and 1 reply read give unanswered = 2, so
			// the next two rounds wait 4 s even when idle.
			if (unanswered > 0 && waitTime != pollWaitMillis) {
				unanswered--;
				waitTime = pollWaitMillis;
			}


			synchronized (outbox) {
				if (outbox.isEmpty()) {
					if (!loopActive || !running) {
						return;
					}
					try {
						outbox.wait(waitTime);
					} catch (Exception e) {
					}
				}
			}

			if (!loopActive) {
				return;
			}

			if (!running) {
				return;
			}


			try {
				// A failed open skips to the next round, which waits again before retrying.
				openConnection(null);
			} catch (Exception e) {
				continue;
			}

			// Each packet goes both into toSend, which flushOutbox empties, and into sentPackets,
			// which is kept for requeueing if the request fails.
			while (true) {
				synchronized (outbox) {
					if (outbox.isEmpty()) {
						break;
					}
				}
				synchronized (outbox) {
					toSend.addElement(outbox.firstElement());
					sentPackets.addElement(outbox.firstElement());
					outbox.removeElementAt(0);
				}
			}

			// Counted before the ping is added, so the ping is not expected to produce a reply.
			int pendingPckCount = toSend.size();

			//send ping
			toSend.addElement(pingBytes);

			int totalLength = 0;
			for (int i = 0; i < toSend.size(); i++) {
				// Each packet adds 4 bytes for its length prefix, e.g. packets of 20 and 9 bytes
				// give 24 + 13 = 37.
				totalLength += 4 + ((byte[]) toSend.elementAt(i)).length;
			}

			HttpConnection hc = (HttpConnection) connection;

			try {

				hc.setRequestProperty("Content-Length", String.valueOf(totalLength));
				flushOutbox(toSend);
				if (output != null) {
					output.flush();
				}
				// Asking for the response code completes the request; the code itself is not
				// checked here.
				hc.getResponseCode();
				String oldCookie = cookie;
				readHeaders(hc);

				int processedMessagesCount = 0;
				MonetPacket packet;
				while ((packet = readPacket()) != null) {
					processedMessagesCount++;
					dispatcher.dispatch(packet);
				}

				// An unchanged cookie means the same session continues; a new cookie from the
				// server is treated as a disconnect and ends the loop, so run() logs in again.
				if (StringUtil.equals(cookie, oldCookie)) {
					if (processedMessagesCount < pendingPckCount) {
						unanswered = pendingPckCount - processedMessagesCount;
					}
					closeConnection();
					sentPackets.removeAllElements();
					failed = MAXFAIL;
				} else {
					MORANGE.instance.log.logLine("Http: Disconnected by server.");
					return;
				}
			} catch (IOException e) {
				MORANGE.instance.log.log("rh: " + e, true);
				// Putting each last element at the front keeps the original order ahead of newer
				// packets: sent [A,B] with outbox [C] gives [B,C], then [A,B,C].
				synchronized (outbox) {
					while (!sentPackets.isEmpty()) {
						outbox.insertElementAt(sentPackets.lastElement(), 0);
						sentPackets.removeElementAt(sentPackets.size() - 1);
					}
				}
				toSend.removeAllElements();
				closeConnection();
				// failed starts at 4 and goes back to 4 after each success, so the fifth failure
				// in a row restarts the session.
				if (failed <= 0) {
					restartSession();
				}
				failed--;
			}
		}
	}

	/**
	 * Clears packets left from an earlier session before logging in. If the first login fails
	 * while no transport has been detected, it runs the network test and shows the login form
	 * again.
	 */
	public final void run() {
		synchronized (outbox) {
			outbox.removeAllElements();
		}
		if (!loginFlow()) {
			if ("0".equals(ConfigStore.loadConfig("SUPPORTED_CONNECTIONS"))) {
				MORANGE.instance.testNetwork(MORANGE.instance.navigator);
				MORANGE.instance.navigator.showWithPrevious(null);
				MORANGE.showLoginForm(userName, password);
			}
			thread = null;
			return;
		}

		if ("1".equals(ConfigStore.loadConfig("WAITING_FOR_VERIFICATION_" + MORANGE.instance.userName))) {
			UpgradeVerificationForm.showForm();
		}

		// attemptsLeft counts down from 100 to 0 inclusive, so there are at most 101 send-loop
		// rounds.
		for (int attemptsLeft = 100; running && attemptsLeft-- >= 0;) {

			loopActive = true;
			app.activateComponents();

			if (connectionType == PDA) {
				runSocketLoop();
			} else if (connectionType == WAP) {
				runHttpLoop();
			}

			reset();
			String errorMessage = Lang.translate("Unable to connect to server.") + " " + Lang.translate("Please check network connection.");
			// Up to 10 relogin attempts, 1 s apart; a null result from reloginFlow means success.
			for (int retries = 0; retries < 10; retries++) {
				if (!running) {
					break;
				}
				MORANGE.instance.log.logLine("Relogin: " + (retries + 1));
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
				}
				if (!running) {
					break;
				}
				errorMessage = reloginFlow();
				if (errorMessage == null) {
					break;
				}
			}
			// A stop request during the retries ends the session without an error; otherwise the
			// last error is shown and the session ends.
			if (running && !StringUtil.isEmpty(errorMessage)) {
				showError(errorMessage);
				break;
			}
		}

		thread = null;
		return;
	}

	/**
	 * Sends the stored cookie, or a fixed placeholder before the server has issued one.
	 * Connection: Close gives one request per connection, which is why runHttpLoop opens a new one
	 * every round. With a proxy, X-Online-Host carries the real server address.
	 */
	private void setHeaders(HttpConnection http)
	throws IOException {
		http.setRequestMethod(HttpConnection.POST);
		http.setRequestProperty("mrgkie", StringUtil.isEmpty(cookie)
				? "00000000000000000000000000000000" : cookie);
		http.setRequestProperty("Accept", "*/*");
		http.setRequestProperty("Content-Type", "application/octet-stream");
		http.setRequestProperty("Connection", "Close");
		if (!StringUtil.isEmpty(wapProxy)) {
			http.setRequestProperty("X-Online-Host", hostHeader);
		}
	}

	/**
	 * Adopts a new session cookie or Host value sent by the server and returns the HTTP status;
	 * runHttpLoop compares the cookie before and after this call.
	 */
	private int readHeaders(HttpConnection http)
	throws IOException {
		String serverCookie = http.getHeaderField("Set-mrgkie");
		if (!StringUtil.isEmpty(serverCookie) && !serverCookie.equals(cookie)) {
			cookie = serverCookie;
			MORANGE.instance.log.logLine("Cookie updated.");
		}
		String host = http.getHeaderField("Host");
		if (!StringUtil.isEmpty(host)) {
			hostHeader = host;
			MORANGE.instance.log.logLine("Host: " + host);
		}
		return http.getResponseCode();
	}

	private void writeBytes(byte[] data)
	throws IOException {
		// The output stream is created on the first write of each connection, inside the lock, so
		// concurrent writers cannot create it twice or interleave packets.
		synchronized (writeLock) {
			if (output == null) {
				output = new ChunkedOutputStream(((StreamConnection) connection).openOutputStream(), connection);
			}
			int length = data.length;
			if (length > 14) {
				MORANGE.instance.log.logLine("<< " + length + " bytes.");
			}
			IoUtil.writeBlock(output, data);
			if (length > 14) {
				MORANGE.instance.log.logLine("<< " + length + " bytes sent.");
			}
		}
	}

	/**
	 * Only the socket transport needs this; the HTTP loop already adds a ping to every request.
	 */
	public final void sendPingIfSocket()
	throws IOException {
		if (connectionType == PDA) {
			writeBytes(Communicator.pingBytes);
		}
	}

	public final void setCredentials(String username, String password) {
		// The username is stored in lower case, so the per-user config keys built from it ignore
		// case.
		this.userName = username.toLowerCase();
		this.password = password;
	}

	/**
	 * Tears the session down and shows the message as a menu, then blocks this thread, checking
	 * every 500 ms, until the user closes the menu, and finally returns to the welcome screen if
	 * no menu is visible.
	 */
	private void showError(String message) {
		app.connectingUserName = null;
		app.networkManager.stop();
		reset();
		app.navigator.show();
		app.navigator.addMenu(Lang.translate("Error"), message, 1);
		while (BaseScreen.canvas.currentScreen.menu != null) {
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}
		}
		if (!app.navigator.menuVisible) {
			app.navigator.showWelcome();
		}
		app.navigator.refreshCurrentItem(false, false);
	}

	/**
	 * Clears the cookie so the server starts a new session, then tries up to 10 times over HTTP or
	 * 3 times over a socket. A failed open waits 500 ms and retries; a login exception retries at
	 * once. The first result login returns ends the loop, even a failure, and defaultResult is
	 * returned only when every try throws.
	 */
	private byte loginWithRetry(String server, String username, String password, byte defaultResult) {
		cookie = null;
		int result = defaultResult;
		for (int i = 0; i < (connectionType == WAP ? 10 : 3); i++) {
			try {
				openConnection(server);
			} catch (Exception e) {
				try {
					Thread.sleep(500);
				} catch (Exception ie) {
				}
				continue;
			}
			try {
				result = loginAttempt(username, password);
				break;
			} catch (Exception e) {
			}
		}
		return (byte) result;
	}

	/**
	 * Returns true once the user is logged in. With Redirect enabled (the default), a saved
	 * per-user server is used; otherwise the regular or VIP server is tried, and on LOGIN_FAILED a
	 * redirect service is asked for the user's server, which is saved and tried. Every other
	 * failure code is thrown to the shared catch, which shows the chosen message.
	 */
	private boolean loginFlow() {
		app.connectingUserName = userName;

		boolean firstLogin = false;
		if (StringUtil.isEmpty(MORANGE.instance.userName)) {
			firstLogin = true;
		}
		String errorMessage = Lang.translate("Unable to connect to server.") + " " + Lang.translate("Please check network connection.");
		try {
			state = STATE_CONNECTING;
			app.navigator.refreshAfterChange();
			if (firstLogin) {
				app.navigator.setMenuVisible(false);
				app.navigator.showProgress(Lang.translate("Login in progress"));
			}
			byte loginStatus;
			// The server list is fetched from /getSvrAddr; the URL it returns is queried with the
			// username, and only a reply of the form server=<address> leads to another login.
			if ("1".equals(app.getPropertyOr("Redirect", "1"))) {
				String savedServer = ConfigStore.loadConfig("USER_SERVER_" + userName);
				if (StringUtil.isEmpty(savedServer)) {
					boolean vip = ConfigStore.loadConfig("IS_VIP_" + userName).equals("1");
					loginStatus = loginWithRetry(app.getAppProperty(vip
							? "SERVER_VIP" : "SERVER"), userName, this.password,
							TIMED_OUT);
					if (loginStatus == LOGIN_FAILED) {
						String proxy = getProxy();
						String serversUrl = app.getAppProperty("SERVER") + ":8080";
						byte[] data = HttpClient.requestWithRetry(proxy, serversUrl, "/getSvrAddr", HttpConnection.GET, null, null, null);
						String redirectUrl = StringUtil.decode(data);
						String serveraddr = StringUtil.decode(HttpClient.requestBytes(proxy, redirectUrl + "?user=" + userName, HttpConnection.GET, null, null, null));
						// An empty reply or "255" means no server address is known, and the login
						// is abandoned with an error.
						if (!StringUtil.isEmpty(serveraddr) && !"255".equals(serveraddr)) {
							if (serveraddr.startsWith("server=")) {
								if (serveraddr.length() > "server=".length()) {
									serveraddr = serveraddr.substring("server=".length());
									ConfigStore.saveConfig("USER_SERVER_" + userName, serveraddr);
									closeConnection();
									loginStatus = loginWithRetry(serveraddr, userName, this.password, TIMED_OUT);
								}
							} else if ("1".equals(serveraddr)) {
							}
						} else {
							app.log.logLine("Login: cannot get server address.");
							showError(Lang.translate("Cannot get server address. Please try again later."));
							return false;
						}
					}
				} else {
					loginStatus = loginWithRetry(savedServer, userName, this.password, TIMED_OUT);
				}
			} else {
				boolean isVip = ConfigStore.loadConfig("IS_VIP_" + userName).equals("1");
				loginStatus = loginWithRetry(app.getAppProperty(isVip
						? "SERVER_VIP" : "SERVER"), userName, this.password,
						TIMED_OUT);
			}
			if (firstLogin) {
				app.navigator.clearProgress();
			}
			switch (loginStatus) {
				case CONNECTION_FAILED: {
					errorMessage = Lang.translate("Unable to connect to server.") + " " + Lang.translate("Please check network connection.");
					throw new Exception("Connection failure.");
				}
				case LOGIN_FAILED: {
					// For a name marked unregistered, the stored unregistered name is cleared as
					// well as the default user and password.
					if (MORANGE.isUnregisteredName(userName)) {
						ConfigStore.open();
						ConfigStore.saveConfig("DEFAULT_USER", "");
						ConfigStore.saveConfig("PASSWORD_" + userName, "");
						ConfigStore.saveConfig("UNREGISTERED_USERNAME", "");
					} else {
						ConfigStore.open();
						ConfigStore.saveConfig("DEFAULT_USER", "");
						ConfigStore.saveConfig("PASSWORD_" + userName, "");
					}
					ConfigStore.close();

					errorMessage = Lang.translate("Unable to login.") + " " + Lang.translate("Please check username and password.");
					showError(errorMessage);
					MORANGE.showLoginForm();
					return false;
				}
				case SERVER_DOWN:
				case TOO_MANY_CLIENTS: {
					errorMessage = Lang.translate("Server is under maintenance.")
							+ " " + Lang.translate("Please try again later.");
					throw new Exception("Server maintenance.");
				}
				case TIMED_OUT: {
					errorMessage = Lang.translate("Unable to connect to server.") + " " + Lang.translate("Please check network connection.");
					throw new Exception("Connection timeout.");
				}
				case BANNED: {
					errorMessage = Lang.translate("Please add credit to your account.");
					throw new Exception("No credit.");
				}
			}
		} catch (SecurityException ex) {
			app.log.log("Login: " + ex, true);
			errorMessage = Lang.translate("Connection failed. Please restart Morange and give it permission to access network.");
			showError(errorMessage);
			return false;
		} catch (Exception ex) {
			app.log.log("Login: " + ex, true);
			showError(errorMessage);
			return false;
		}

		// Credentials are stored only after a successful login, and pending packets are replayed
		// only then, because queueOrSave needs STATE_CONNECTED.
		app.userName = userName;
		app.password = password;
		ConfigStore.saveConfig("PASSWORD_" + userName, password);
		if (firstLogin) {
			app.navigator.setStatus(Lang.translate("Logged in."));
			app.navigator.selectItem(0);
			app.navigator.clearProgress();
			app.navigator.setMenuVisible(true);
		}
		app.navigator.refreshAfterReload();

		// Either of the two low flag bits triggers the payment reminder.
		if (((app.userFlags & 0x00000002) != 0) || ((app.userFlags & 0x00000001) != 0)) {
			app.navigator.showPaymentReminder();
		}
		try {
			sendPendingData(userName);
		} catch (Exception ex) {
			app.log.logLine("SendPendingData: " + ex);
		}
		app.loadComponents();

		app.connectingUserName = null;
		app.navigator.refreshCurrentItem(false, false);
		return true;
	}

	/**
	 * Like loginFlow but without redirects or progress screens: a null host reuses the last
	 * server. Returns null on success or the error message otherwise; for LOGIN_FAILED it also
	 * clears the saved password and shows the error and the login form itself before returning.
	 */
	private String reloginFlow() {
		app.connectingUserName = userName;
		String errorMessage = Lang.translate("Unable to connect to server.") + " " + Lang.translate("Please check network connection.");
		try {
			state = STATE_CONNECTING;
			app.navigator.refreshAfterChange();
			byte loginStatus = loginWithRetry(null, userName, password, TIMED_OUT);
			switch (loginStatus) {
				case CONNECTION_FAILED: {
					errorMessage = Lang.translate("Unable to connect to server.") + " " + Lang.translate("Please check network connection.");
					throw new Exception("Connection failure.");
				}
				case LOGIN_FAILED: {
					ConfigStore.open();
					ConfigStore.saveConfig("DEFAULT_USER", "");
					ConfigStore.saveConfig("PASSWORD_" + userName, "");
					ConfigStore.close();
					errorMessage = Lang.translate("Unable to login.") + " " + Lang.translate("Please check username and password.");
					showError(errorMessage);
					MORANGE.showLoginForm();
					return errorMessage;
				}
				case SERVER_DOWN:
				case TOO_MANY_CLIENTS: {
					errorMessage = Lang.translate("Server is under maintenance.")
							+ " " + Lang.translate("Please try again later.");
					throw new Exception("Server maintenance.");
				}
				case TIMED_OUT: {
					errorMessage = Lang.translate("Unable to connect to server.") + " " + Lang.translate("Please check network connection.");
					throw new Exception("Connection timeout.");
				}
				case BANNED: {
					errorMessage = Lang.translate("Please add credit to your account.");
					throw new Exception("No credit.");
				}
			}
		} catch (SecurityException ex) {
			app.log.log("Login: " + ex, true);
			errorMessage = Lang.translate("Connection failed. Please restart Morange and give it permission to access network.");
			return errorMessage;
		} catch (Exception ex) {
			app.log.log("Login: " + ex, true);
			return errorMessage;
		}

		app.navigator.refreshAfterReload();

		if (((app.userFlags & 0x00000002) != 0) || ((app.userFlags & 0x00000001) != 0)) {
			app.navigator.showPaymentReminder();
		}
		try {
			sendPendingData(userName);
		} catch (Exception ex) {
			app.log.logLine("SendPendingData: " + ex);
		}

		app.connectingUserName = null;
		app.navigator.refreshCurrentItem(false, false);
		return null;
	}

	static {
		// These values are in place before any instance initializer reads them, so
		// currentWaitMillis starts at 15000.
		idleWaitMillis = 15000;
		pollWaitMillis = 4000;
		// Reading the proxy needs the application instance to exist when this class is first
		// loaded.
		wapProxy = MORANGE.instance.getAppProperty("WAPProxy");
		// The ping is packet type 1 with a one-byte body, serialized once and reused for every
		// request.
		pingBytes = (new MonetPacket(1,
				new ByteContent("P".getBytes()))).toBytes();
	}
}
