// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.IOException;

/**
 * Service 18, system info (client class SysInfoMessage): u8 kind, then by kind
 * {3} C→S init: nothing; {4} S→C new version: str8 version, str8 url, u8 force; {5} S→C message: str8 title,
 * str8 text; {7} C→S picture upload: str8 format, blk32 data → S→C {7}: str8 text (the picture's URL), tag echoed.
 */
final class SystemService implements Service {
    static final int TYPE = 18;

    private String version;
    private String url;
    private boolean force;

    synchronized void setLatestVersion(String version, String url, boolean force) {
        this.version = version;
        this.url = url;
        this.force = force;
    }

    public void handle(Session session, Packet p) throws IOException {
        Wire.Reader r = p.reader();
        int kind = r.u8();
        switch (kind) {
            case 3: {
                // init, once per app run: answer with the version notice if one is set
                Packet notice = null;
                synchronized (this) {
                    if (version != null) {
                        notice = newVersion(version, url, force);
                    }
                }
                if (notice != null) {
                    session.send(notice);
                }
                break;
            }
            case 7: {
                String format = r.str8();
                byte[] data = r.blk32();
                String link = session.server().storeMedia(format, data);
                session.reply(p, new Wire.Writer().u8(7).str8(link).toByteArray());
                break;
            }
            default:
                session.server().log("18: unknown kind " + kind);
        }
    }

    public void loggedIn(Session session) {
    }

    Packet newVersion(String version, String url, boolean force) {
        return Packet.service(TYPE, null,
                new Wire.Writer().u8(4).str8(version).str8(url).u8(force ? 1 : 0).toByteArray());
    }

    Packet message(String title, String text) {
        return Packet.service(TYPE, null, new Wire.Writer().u8(5).str8(title).str8(text).toByteArray());
    }
}
