/*
 * Replacement of the app's back end: its web socket (socket/SocketHelper's protocol). A client
 * connects with the cookie "session=KEY" and sends "REG`userId`clientId`sessionKey"; the server
 * answers "SRE" (registered) or "CLOSE" (unknown session). Drivers send their fixes as
 * "GPS`userId`tourId`lat`lng`sessionKey". The server sends a driver "NGB,<tour JSON>" for a new job,
 * "RLNJ" for a new ride-later job and "CGB" when the passenger cancels; it sends the passenger
 * "PCB,<driver location JSON>" when the trip's status changes or the driver moves.
 */
package replacementserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class SocketServer extends WebSocketServer {

    private final Store store;
    private final Map<String, WebSocket> byUser = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    SocketServer(int port, Store store) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
        setReuseAddr(true);
        setConnectionLostTimeout(0);
        setDaemon(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("socket did not start");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String cookie = handshake.getFieldValue("Cookie");
        int at = cookie == null ? -1 : cookie.indexOf("session=");
        if (at >= 0) conn.setAttachment(cookie.substring(at + 8).split(";")[0].trim());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String[] p = message.split("`", -1);
        if (p[0].equals("REG") && p.length >= 4) {
            Store.User u = store.userBySession(p[3].isEmpty() ? (String) conn.getAttachment() : p[3]);
            if (u == null || !u.userId.equals(p[1])) {
                conn.send("CLOSE");
                return;
            }
            WebSocket old = byUser.put(u.userId, conn);
            if (old != null && old != conn) old.close();
            conn.setAttachment(u.userId);
            conn.send("SRE");
            store.registered(u);
        } else if (p[0].equals("GPS") && p.length >= 6) {
            Store.User u = store.userBySession(p[5]);
            if (u == null || !u.userId.equals(p[1])) return;
            try {
                store.moved(u, Double.parseDouble(p[3]), Double.parseDouble(p[4]));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Object id = conn.getAttachment();
        if (id != null) byUser.remove(id.toString(), conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    /** Sends to the user's open socket; false when the user has none. */
    boolean send(String userId, String message) {
        WebSocket c = userId == null ? null : byUser.get(userId);
        if (c == null || !c.isOpen()) return false;
        c.send(message);
        return true;
    }

    boolean isConnected(String userId) {
        WebSocket c = byUser.get(userId);
        return c != null && c.isOpen();
    }

    void drop(String userId) {
        WebSocket c = byUser.remove(userId);
        if (c != null) c.close();
    }
}
