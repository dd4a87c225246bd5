// Stand-in for codebutler's android-websockets client (com.codebutler.android_websockets.WebSocketClient).
// It hands on to the served Java-WebSocket library (org.java_websocket.client.WebSocketClient):
// connect() opens the socket on that library's own thread with the extra headers given, and the
// listener is called from that thread. A socket that ends without a close frame is reported as
// onDisconnect(0, "EOF"); a close frame as onDisconnect(its code, its reason); a failure to connect
// or a broken connection only as onError.
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI uri;
    private final Listener listener;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private Connection connection;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
    }

    /** Opens a new connection unless one is open or opening. */
    public synchronized void connect() {
        if (connection != null && !connection.isClosed()) {
            return;
        }
        connection = new Connection(uri, headers);
        connection.connect();
    }

    public synchronized void disconnect() {
        if (connection != null) {
            connection.close();
        }
    }

    /** A message that cannot be sent (no open connection) goes to the listener's onError. */
    public void send(String message) {
        Connection current;
        synchronized (this) {
            current = connection;
        }
        try {
            if (current == null) {
                throw new IOException("not connected");
            }
            current.send(message);
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    private final class Connection extends org.java_websocket.client.WebSocketClient {

        private volatile boolean errorReported;

        Connection(URI target, Map<String, String> httpHeaders) {
            super(target, httpHeaders);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            listener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            listener.onMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            listener.onMessage(data);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (errorReported) {
                return;
            }
            if (code == CloseFrame.NEVER_CONNECTED) {
                listener.onError(new IOException("could not connect to " + getURI() + ": " + reason));
            } else if (code == CloseFrame.ABNORMAL_CLOSE) {
                listener.onDisconnect(0, "EOF");
            } else {
                listener.onDisconnect(code, reason);
            }
        }

        @Override
        public void onError(Exception ex) {
            errorReported = true;
            listener.onError(ex);
        }
    }
}
