// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/** "PDA" mode: framed packets over one TCP connection per session. */
final class SocketTransport implements Runnable {
    private static final int MAX_FRAME = 5000000;

    private final Server server;
    private final ServerSocket listener;

    SocketTransport(Server server, int port) throws IOException {
        this.server = server;
        this.listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    int getPort() {
        return listener.getLocalPort();
    }

    void start() {
        Thread t = new Thread(this, "standin-socket-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        while (!listener.isClosed()) {
            try {
                final Socket s = listener.accept();
                Thread t = new Thread(new Connection(s), "standin-socket-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    server.log("accept: " + e);
                }
            }
        }
    }

    private final class Connection implements Runnable {
        private final Socket socket;
        private OutputStream out;
        private SocketSession session;

        Connection(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    int len;
                    try {
                        len = in.readInt();
                    } catch (EOFException e) {
                        break;
                    }
                    if (len < 12 || len > MAX_FRAME) {
                        server.log("socket: bad frame length " + len);
                        break;
                    }
                    byte[] data = new byte[len];
                    in.readFully(data);
                    Packet p = Packet.parse(data);
                    if (!handle(p)) {
                        break;
                    }
                }
            } catch (SocketException e) {
                // closed by either side
            } catch (IOException e) {
                server.log("socket: " + e);
            } finally {
                if (session != null) {
                    session.close();
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        /** Returns false when the connection should end. */
        private boolean handle(Packet p) throws IOException {
            if (p.isControl()) {
                if (p.value == Packet.PING) {
                    return true;
                }
                if (p.value == Packet.LOGIN) {
                    if (session != null) {
                        session.open = false;
                        server.detach(session);
                        session = null;
                    }
                    Server.LoginResult r = server.authenticate(p.body);
                    write(r.reply.toBytes());
                    if (r.user == null) {
                        return true;
                    }
                    session = new SocketSession(r.user);
                    server.attach(session);
                    return true;
                }
                if (p.value == Packet.LOGOUT) {
                    server.log("logout " + (session == null ? "-" : session.user.name));
                    return false;
                }
                return true;
            }
            if (session == null || !session.isOpen()) {
                server.log("socket: " + p + " before login, dropped");
                return true;
            }
            server.dispatch(session, p);
            return true;
        }

        private void write(byte[] packet) throws IOException {
            synchronized (this) {
                out.write(new Wire.Writer().i32(packet.length).bytes(packet).toByteArray());
                out.flush();
            }
        }

        private final class SocketSession extends Session {
            SocketSession(User user) {
                super(SocketTransport.this.server, user);
            }

            protected boolean deliver(byte[] packet) {
                try {
                    write(packet);
                    return true;
                } catch (IOException e) {
                    close();
                    return false;
                }
            }

            protected void kick() {
                if (!open) {
                    return;
                }
                open = false;
                try {
                    write(Packet.control(Packet.KICK, new Wire.Writer().i32(1).toByteArray()).toBytes());
                } catch (IOException e) {
                }
                // The client stops and closes on code 1; close our side a little later in any case.
                Thread t = new Thread("standin-kick") {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                        }
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                    }
                };
                t.setDaemon(true);
                t.start();
            }

            protected void close() {
                open = false;
                server.detach(this);
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
