// Stand-in for the MORANGE server side of SMS (not part of the client): used by the tests and by the README start
// command. MicroEmulator's jsr-120 "sms" connection is an empty stub, so this one records what the MIDlet sends.
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Registers a GCF "sms" connection whose sent text messages are kept in {@link #sent()} and, when the system
 * property morange.smslog names a file, appended to it as "number&lt;TAB&gt;text" lines.
 * Emulator: --impl standin.SmsConnector; tests: new SmsConnector().registerImplementation(null).
 */
public final class SmsConnector implements ImplementationInitialization {

    /** One sent message. */
    public static final class Sms {
        public final String number;
        public final String text;

        Sms(String number, String text) {
            this.number = number;
            this.text = text;
        }

        public String toString() {
            return number + "\t" + text;
        }
    }

    private static final List SENT = new ArrayList();

    /** A copy of the messages sent so far, oldest first (elements: Sms). */
    public static List sent() {
        synchronized (SENT) {
            return new ArrayList(SENT);
        }
    }

    public static void clear() {
        synchronized (SENT) {
            SENT.clear();
        }
    }

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new SmsConnection(name);
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    static void record(String address, String text) throws IOException {
        String number = address == null ? "" : address;
        if (number.startsWith("sms://")) {
            number = number.substring("sms://".length());
        }
        int colon = number.indexOf(':');
        if (colon >= 0) {
            number = number.substring(0, colon);
        }
        Sms sms = new Sms(number, text == null ? "" : text);
        synchronized (SENT) {
            SENT.add(sms);
            String file = System.getProperty("morange.smslog");
            if (file != null && file.length() > 0) {
                OutputStream out = new FileOutputStream(file, true);
                try {
                    String line = sms.number + "\t" + sms.text.replace("\\", "\\\\").replace("\r", "\\r")
                            .replace("\n", "\\n") + "\n";
                    out.write(line.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
        }
    }

    private static final class SmsConnection implements MessageConnection {
        private final String address;
        private boolean closed;

        SmsConnection(String name) {
            this.address = name.startsWith("sms:") ? name : "sms://" + name;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            // Only text messages are accepted; JSR-120 also creates binary messages for
            // BINARY_MESSAGE.
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages: " + type);
            }
            return new Text(to);
        }

        /**
         * Always 1 whatever the text length, whereas JSR-120 counts the segments the message would
         * need.
         */
        public int numberOfSegments(Message m) {
            return 1;
        }

        /**
         * Throws at once, whereas a JSR-120 connection blocks until a message arrives.
         */
        public Message receive() throws IOException, InterruptedIOException {
            throw new IOException("receiving is not supported");
        }

        public void send(Message m) throws IOException, InterruptedIOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            if (!(m instanceof TextMessage)) {
                throw new IllegalArgumentException("only text messages");
            }
            String to = m.getAddress();
            if (to == null || to.length() == 0 || "sms://".equals(to)) {
                throw new IllegalArgumentException("no address");
            }
            record(to, ((TextMessage) m).getPayloadText());
        }

        /**
         * The listener is ignored, so no incoming-message callback is ever made; JSR-120 registers
         * it.
         */
        public void setMessageListener(MessageListener l) {
        }

        public void close() {
            closed = true;
        }
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String t) {
            text = t;
        }
    }
}
