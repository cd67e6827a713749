// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Service 19, account and billing (client class ValueRecord), answering as an unpaid billing back end:
 * {50} → {50, i32 balance}; {1, i32 priceId} → {1, str8 price} from the price table; {2, str8 mobile} → {2, u8 0}
 * (request taken; no code is issued, as nothing is paid); {3, str8 code} → {3, u8 1} (wrong code); {4, str8, str8, u8} C→S billing SMS result:
 * recorded only. No client packet makes an account paid: only Server.setPaid does.
 */
final class BillingService implements Service {
    static final int TYPE = 19;

    private final Hashtable prices = new Hashtable();
    private final Vector log = new Vector();

    BillingService() {
        prices.put(new Integer(1), "US$4.99 per month");
    }

    void setPrice(int priceId, String text) {
        synchronized (prices) {
            if (text == null) {
                prices.remove(new Integer(priceId));
            } else {
                prices.put(new Integer(priceId), text);
            }
        }
    }

    void record(String user, String event) {
        log.addElement(user + ": " + event);
    }

    Vector getLog() {
        return new Vector(log);
    }

    public void handle(Session session, Packet p) throws IOException {
        Wire.Reader r = p.reader();
        int kind = r.u8();
        User u = session.user();
        switch (kind) {
            case 50:
                session.reply(p, new Wire.Writer().u8(50).i32(u.getBalance()).toByteArray());
                break;
            case 1: {
                int priceId = r.i32();
                String price;
                synchronized (prices) {
                    price = (String) prices.get(new Integer(priceId));
                }
                record(u.name, "price " + priceId);
                session.reply(p, new Wire.Writer().u8(1).str8(price == null ? "" : price).toByteArray());
                break;
            }
            case 2: {
                String mobile = r.str8();
                record(u.name, "code request " + mobile + " -> 0");
                session.reply(p, new Wire.Writer().u8(2).u8(0).toByteArray());
                break;
            }
            case 3: {
                String code = r.str8();
                record(u.name, "code " + code + " -> 1");
                session.reply(p, new Wire.Writer().u8(3).u8(1).toByteArray());
                break;
            }
            case 4: {
                String number = r.str8();
                String text = r.str8();
                int notSent = r.u8();
                record(u.name, "billing sms " + number + " \"" + text + "\" " + (notSent == 0 ? "sent" : "not sent"));
                break;
            }
            default:
                session.server().log("19: unknown kind " + kind);
        }
    }

    public void loggedIn(Session session) {
    }
}
