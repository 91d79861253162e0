/*
 * Keeps one app-wide WAMP session. Init stores the target and handler, and connect either reuses
 * the current Connection or retires it and opens a new one. Each Connection runs the handshake
 * HELLO, CHALLENGE, AUTHENTICATE, WELCOME; send holds outgoing frames until WELCOME arrives.
 * current, pending, welcome and the end flags are read and changed under this object's monitor.
 * ended tells the handler about a connection's end only while that connection is still current, so
 * callbacks from a replaced connection are ignored.
 */
package com.normeren.Websocket;

import android.util.Log;

import com.normeren.Websocket.Wamp.WampInterface;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared WAMP v2 session over a secure WebSocket (subprotocol wamp.2.json, realm "realm1",
 * ticket authentication with the password). Frames are written on one sender thread in the order
 * send was called; callbacks reach the handler on the socket's threads.
 */
public class WebSocketClient {

    private static WebSocketClient instance;

    /**
     * Synchronized, so threads calling at the same moment all receive the same single client.
     */
    public static synchronized WebSocketClient getInstance() {
        if (instance == null) instance = new WebSocketClient();
        return instance;
    }

    /**
     * Having one thread means frames, and the close queued after them, leave in the order they
     * were queued. It is a daemon thread, so it does not keep the process alive.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WampSender");
        thread.setDaemon(true);
        return thread;
    });

    private URI uri;
    private String login;
    private String password;
    private WampInterface handler;

    /**
     * The connection being opened or open; null before the first connect.
     */
    private Connection current;

    /**
     * Only stores the settings; no network activity happens until connect. A later Init with a
     * different URI or login makes the next connect retire the old session.
     */
    public synchronized void Init(URI uri, String login, String password, WampInterface handler) {
        this.uri = uri;
        this.login = login;
        this.password = password;
        this.handler = handler;
    }

    /**
     * Opens a new session unless one for the same URI and login is opening or open. Such a
     * session is kept; a new handler (a new activity) is told it is connected, so it makes its
     * own calls and subscription.
     */
    public void connect() {
        // The decision is made under the lock, but handler calls and open run after the lock is
        // released, so a slow handler does not block send or socket callbacks that need this
        // monitor.
        Connection announce = null;
        Connection opened = null;
        synchronized (this) {
            // Without a prior Init there is nothing to connect to.
            if (uri == null) return;
            Connection c = current;
            // Example: the same URI and login with a session neither ended nor closing keeps that
            // session. Its password is refreshed so that a later CHALLENGE answers with the new
            // value.
            if (c != null && !c.ended && !c.goodbyeSent && c.uri.equals(uri) && c.login.equals(login)) {
                c.password = password;
                if (c.handler != handler) {
                    c.handler = handler;
                    // When WELCOME has not arrived yet, the new handler is notified by onMessage
                    // instead, because handler is volatile and is read there.
                    if (c.welcome != null) announce = c;
                }
            } else {
                // Retiring marks the old connection as ended, so its late callbacks fail the c !=
                // current check in ended and reach no handler.
                if (c != null) retire(c);
                current = opened = new Connection(uri, login, password, handler);
            }
        }
        if (announce != null) {
            announce.handler.onHelloGet(announce.welcome);
            announce.handler.onConnected();
        }
        if (opened != null) opened.open();
    }

    /**
     * Never blocks and never throws. Frames sent before the session is welcomed are held and
     * written in order after WELCOME; with no session they are dropped.
     */
    public synchronized void send(String text) {
        Connection c = current;
        // Once disconnect or an end has been recorded, frames are discarded rather than queued.
        if (c == null || c.ended || c.goodbyeSent) {
            Log.d("WAMP", "not connected, dropped " + text);
        } else if (c.welcome == null) {
            // Frames queue in call order and onMessage flushes them on WELCOME, under this same
            // lock.
            c.pending.add(text);
        } else {
            c.write(text);
        }
    }

    /**
     * Writes what send already queued, then GOODBYE (once welcomed), then closes the socket.
     */
    public synchronized void disconnect() {
        Connection c = current;
        if (c == null || c.ended || c.goodbyeSent) return;
        // Setting the flag first makes send drop any later frames and makes onMessage ignore a
        // WELCOME that arrives afterwards.
        c.goodbyeSent = true;
        if (c.socket == null) {
            // The socket is still handshaking, so the pending upgrade call is cancelled instead.
            c.call.cancel();
            return;
        }
        // GOODBYE is written only after WELCOME; before that the socket is simply closed.
        if (c.welcome != null) c.write("[6,{},\"wamp.close.system_shutdown\"]");
        // The close is queued on the sender thread behind any queued writes, so GOODBYE goes out
        // first.
        c.close();
    }

    private void retire(Connection c) {
        // Liveness is read before ended is set; a connection already ended or already sent GOODBYE
        // was already closed, so nothing more is done.
        boolean live = !c.ended && !c.goodbyeSent;
        c.ended = true;
        if (!live) return;
        if (c.socket != null) c.close();
        else c.call.cancel();
    }

    /**
     * Reports the end of a connection once, unless a newer connection replaced it.
     */
    private void ended(Connection c, String reason, boolean failedToOpen) {
        synchronized (this) {
            // Example: a retired connection, or one whose end was already reported, returns here,
            // so the handler hears about each end at most once.
            if (c != current || c.ended) return;
            c.ended = true;
        }
        // A connection that never opened reports onFailConnect and then onDisconnect.
        if (failedToOpen) c.handler.onFailConnect();
        if (reason == null) c.handler.onDisconnect();
        else c.handler.onDisconnect(reason);
    }

    private class Connection implements WebSocketListener {
        final URI uri;
        final String login;
        volatile String password;
        volatile WampInterface handler;
        /**
         * Guarded by the outer WebSocketClient monitor, the same lock that send and the WELCOME
         * flush take.
         */
        final List<String> pending = new ArrayList<>();
        WebSocketCall call;
        volatile WebSocket socket;
        volatile JSONArray welcome;
        volatile boolean ended;
        volatile boolean goodbyeSent;

        Connection(URI uri, String login, String password, WampInterface handler) {
            this.uri = uri;
            this.login = login;
            this.password = password;
            this.handler = handler;
            OkHttpClient client = new OkHttpClient();
            // The socket stays open while no message arrives.
            client.setReadTimeout(0, TimeUnit.MILLISECONDS);
            Request request = new Request.Builder()
                    .url(uri.toString().replaceFirst("^wss:", "https:").replaceFirst("^ws:", "http:"))
                    .header("Sec-WebSocket-Protocol", "wamp.2.json")
                    .build();
            // Creates the call without starting it; open later enqueues it.
            call = WebSocketCall.create(client, request);
        }

        void open() {
            // The handler hears onStartConnect before the handshake begins.
            handler.onStartConnect();
            call.enqueue(this);
        }

        void write(String text) {
            // Writes run on the sender thread; callers only reach write after onOpen has set the
            // socket.
            sender.execute(() -> {
                try {
                    socket.sendMessage(RequestBody.create(WebSocket.TEXT, text));
                } catch (Exception e) {
                    Log.d("WAMP", "send failed: " + e);
                }
            });
        }

        void close() {
            sender.execute(() -> {
                try {
                    // Code 1000 is the WebSocket normal-closure status.
                    socket.close(1000, "");
                } catch (Exception e) {
                    Log.d("WAMP", "close failed: " + e);
                }
            });
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // The socket is stored under the lock so disconnect sees it; a connection retired or
            // disconnected during the handshake is closed at once.
            synchronized (WebSocketClient.this) {
                socket = webSocket;
                if (ended || goodbyeSent) {
                    close();
                    return;
                }
            }
            try {
                // HELLO is [1, "realm1", details], offering the caller and subscriber roles with
                // authid set to the login and "ticket" as the only auth method.
                JSONObject details = new JSONObject()
                        .put("roles", new JSONObject().put("caller", new JSONObject()).put("subscriber", new JSONObject()))
                        .put("authid", login)
                        .put("authmethods", new JSONArray().put("ticket"));
                write(new JSONArray().put(1).put("realm1").put(details).toString());
            } catch (Exception e) {
                handler.onError(e);
            }
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            // Non-text frames are handed to the handler as raw bytes.
            if (!WebSocket.TEXT.subtype().equals(message.contentType().subtype())) {
                handler.onMessage(message.bytes());
                return;
            }
            String text = message.string();
            // Messages arriving on a replaced or ended connection are read and then dropped.
            if (this != current || ended) return;
            try {
                JSONArray arr = new JSONArray(text);
                switch (arr.getInt(0)) {
                    case 2: // WELCOME
                        // A WELCOME that arrives after disconnect does not revive the session.
                        if (goodbyeSent) break;
                        synchronized (WebSocketClient.this) {
                            welcome = arr;
                            // Setting welcome and flushing in one locked step means a concurrent
                            // send either lands in pending before the flush or writes after it,
                            // which keeps the original order.
                            for (String frame : pending) write(frame);
                            pending.clear();
                        }
                        handler.onHelloGet(arr);
                        handler.onConnected();
                        break;
                    case 4: // CHALLENGE
                        handler.onChallenge(arr.optString(1));
                        // AUTHENTICATE is [5, password, {}], using the password most recently
                        // given to connect.
                        write(new JSONArray().put(5).put(password).put(new JSONObject()).toString());
                        break;
                    case 3: // ABORT
                        handler.onErrorEvent(arr);
                        // ABORT closes the socket and reports the reason URI from index 2.
                        close();
                        ended(this, arr.optString(2), false);
                        break;
                    case 6: // GOODBYE
                        // A GOODBYE from the server is answered once and the socket closed; if
                        // this side sent GOODBYE first, the frame is only the reply.
                        if (!goodbyeSent) {
                            goodbyeSent = true;
                            write("[6,{},\"wamp.close.goodbye_and_out\"]");
                            close();
                        }
                        ended(this, arr.optString(2), false);
                        break;
                    // RESULT and EVENT frames both go to onEvent, which tells them apart by the
                    // type code at index 0.
                    case 50: // RESULT
                    case 36: // EVENT
                        handler.onEvent(arr);
                        break;
                    case 33: // SUBSCRIBED
                        handler.OnSubscribed(arr);
                        break;
                    case 8: // ERROR
                        handler.onErrorEvent(arr);
                        break;
                    default:
                        handler.onMessage(text);
                        break;
                }
            } catch (Exception e) {
                handler.onError(e);
            }
        }

        @Override
        public void onPong(Buffer payload) {
        }

        @Override
        public void onClose(int code, String reason) {
            // A plain close reports onDisconnect with no reason.
            ended(this, null, false);
        }

        @Override
        public void onFailure(IOException e, Response response) {
            Log.d("WAMP", "socket failed: " + e);
            // Only a socket that never opened, and whose handshake was not cancelled by
            // disconnect, counts as a failed connect.
            ended(this, null, socket == null && !goodbyeSent);
        }
    }
}
