// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.IOException;

/**
 * A server-side service, registered by packet type with {@link Server#register(int, Service)}.
 * Each component (email 3, rss 4/15, chat 5, files 6/16, friends 14, pim 17, motalk 24) adds one in its own file.
 */
public interface Service {

    /** Handles one client packet of a type this service is registered for. Reply with session.reply(...). */
    void handle(Session session, Packet packet) throws IOException;

    /** Called after each successful login, once the session can carry packets (push stored data here). */
    void loggedIn(Session session);
}
