/*
 * Stand-in for the app's backend (NOT the real server): one WAMP v2 session (subprotocol wamp.2.json)
 * over a WebSocket of the stand-in, acting as router, dealer and broker for the procedures the app
 * calls. Conventions:
 *  HELLO [1, realm, {authid, authmethods}] -> CHALLENGE [4, "ticket", {}] (any realm);
 *  AUTHENTICATE [5, password, {}] -> WELCOME [2, session, {authid, authrole, authmethod}], or
 *    ABORT [3, {message}, "wamp.error.authentication_failed"] and the socket is closed;
 *  CALL [48, request, {}, procedure, args] with args = [arg] (arg a JSON text or object as the app sent
 *    it; com.bm.auto_start: [payloadText, objectIdText]) -> RESULT [50, request, {}, [result]] or
 *    ERROR [8, 48, request, {}, uri, [text]]; each CALL is answered, request ids may repeat;
 *  SUBSCRIBE [32, request, {}, topic] -> SUBSCRIBED [33, request, subscription]; the subscription of
 *    com.bm.positions_by_user is scoped by the authenticated account (any argument is ignored);
 *    EVENT [36, subscription, publication, {}, [state, ...]];
 *  UNSUBSCRIBE [34, request, subscription] -> UNSUBSCRIBED [35, request];
 *  GOODBYE [6, {}, reason] -> GOODBYE [6, {}, "wamp.close.goodbye_and_out"], then the socket closes.
 * Subscription and publication ids start at 1000000, above the client's request ids.
 */
package stubs;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okio.Buffer;

/**
 * Acts as one client's WAMP peer. onMessage parses each text frame and passes it to handle. Until
 * login is set, handle accepts only HELLO and then AUTHENTICATE, checked against the shared Data.
 * After that it answers CALL, SUBSCRIBE, UNSUBSCRIBE and GOODBYE. Every Data read or change runs
 * under the Data lock, and a command's state change is applied a second later on the backend
 * timer. Unlike a WAMP router, it keeps one subscription per session in a single field, and frames
 * of other types get no reply.
 */
final class Wamp implements WebSocketListener {
    /** A CALL answered with ERROR. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final String uri;

        Refused(String uri, String text) {
            super(text);
            this.uri = uri;
        }
    }

    private final Backend backend;
    private WebSocket ws;
    private Socket socket;
    private String authid;
    volatile String login;
    volatile long subscription;
    private boolean closed;

    Wamp(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        ws = webSocket;
        socket = Backend.CURRENT.get();
        backend.sessions.add(this);
    }

    @Override
    public void onMessage(ResponseBody message) throws IOException {
        String text = message.string();
        backend.log("WAMP " + text);
        try {
            handle(new JSONArray(text));
        } catch (Exception e) {
            abort("wamp.error.protocol_violation", "Неверное сообщение: " + e.getMessage());
        }
    }

    @Override
    public void onPong(Buffer payload) {
    }

    @Override
    public void onClose(int code, String reason) {
        gone();
    }

    @Override
    public void onFailure(IOException e, Response response) {
        gone();
    }

    private synchronized void gone() {
        closed = true;
        backend.sessions.remove(this);
    }

    synchronized void send(String frame) {
        if (closed) return;
        try {
            ws.sendMessage(RequestBody.create(WebSocket.TEXT, frame));
        } catch (IOException | IllegalStateException e) {
            closed = true;
        }
    }

    synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            ws.close(1000, "");
        } catch (IOException | IllegalStateException ignored) {
        }
    }

    /** A lost connection: the TCP socket is closed without a WebSocket close frame. */
    void drop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        gone();
    }

    private void abort(String uri, String text) {
        try {
            send(new JSONArray().put(3).put(new JSONObject().put("message", text)).put(uri).toString());
        } catch (JSONException ignored) {
        }
        close();
    }

    private void handle(JSONArray m) throws JSONException {
        int type = m.getInt(0);
        Data data = backend.data;
        if (login == null) {
            if (type == 1) {
                JSONObject details = m.getJSONObject(2);
                JSONArray methods = details.optJSONArray("authmethods");
                authid = details.optString("authid");
                if (methods != null && !methods.toString().contains("\"ticket\"")) abort("wamp.error.no_auth_method", "Нужен метод ticket");
                else send("[4,\"ticket\",{}]");
            } else if (type == 5 && authid != null) {
                boolean known;
                synchronized (data) {
                    known = data.account(authid, m.getString(1)) != null;
                }
                if (!known) {
                    abort("wamp.error.authentication_failed", "Неверный логин или пароль");
                    return;
                }
                login = authid;
                send(new JSONArray().put(2).put(backend.nextId()).put(new JSONObject().put("authid", login)
                        .put("authrole", "user").put("authmethod", "ticket")).toString());
            } else abort("wamp.error.protocol_violation", "Сначала HELLO и AUTHENTICATE");
            return;
        }
        long request = type == 6 ? 0 : m.getLong(1);
        switch (type) {
            case 48:
                String proc = m.getString(3), frame;
                JSONArray args = m.optJSONArray(4) == null ? new JSONArray() : m.getJSONArray(4);
                synchronized (data) {
                    try {
                        frame = new JSONArray().put(50).put(request).put(new JSONObject())
                                .put(new JSONArray().put(call(data, proc, args))).toString();
                    } catch (Refused e) {
                        frame = error(request, e.uri, e.getMessage());
                    } catch (Exception e) {
                        frame = error(request, "wamp.error.invalid_argument", "Неверные аргументы: " + e.getMessage());
                    }
                }
                send(frame);
                break;
            case 32:
                if ("com.bm.positions_by_user".equals(m.getString(3))) {
                    subscription = backend.nextId();
                    send("[33," + request + "," + subscription + "]");
                } else send(new JSONArray().put(8).put(32).put(request).put(new JSONObject())
                        .put("wamp.error.no_such_topic").put(new JSONArray().put("Нет такой темы")).toString());
                break;
            case 34:
                // The subscription id in the frame is never checked, so any UNSUBSCRIBE clears the
                // one subscription and gets UNSUBSCRIBED. A WAMP router instead answers an unknown
                // id with an error.
                subscription = 0;
                send("[35," + request + "]");
                break;
            case 6:
                send("[6,{},\"wamp.close.goodbye_and_out\"]");
                close();
                break;
            default:
                break;
        }
    }

    private static String error(long request, String uri, String text) throws JSONException {
        return new JSONArray().put(8).put(48).put(request).put(new JSONObject()).put(uri).put(new JSONArray().put(text)).toString();
    }

    private static JSONObject obj(JSONArray args) throws JSONException {
        Object a = args.get(0);
        return a instanceof JSONObject ? (JSONObject) a : new JSONObject(String.valueOf(a));
    }

    private JSONObject car(Data data, JSONObject account, Object id) throws JSONException, Refused {
        JSONObject c = data.car(account, id);
        if (c == null) throw new Refused("com.bm.error.no_such_object", "Автомобиль не найден");
        return c;
    }

    /** One procedure, computed from the data set and the arguments; the caller holds the data lock. */
    private Object call(Data data, String proc, JSONArray args) throws JSONException, Refused {
        JSONObject a = data.accounts.get(login);
        if (a == null) {
            if (proc.equals("com.user.logout")) return true;
            throw new Refused("com.bm.error.no_account", "Учетная запись не найдена");
        }
        if (Data.COMMANDS.containsKey(proc)) {
            JSONObject p = obj(args);
            JSONObject c = data.car(a, p.get("ObjectId"));
            if (c == null) return new JSONObject().put("errorMsg", "Автомобиль не найден");
            String refusal = data.refuse(c, proc);
            if (refusal != null) return new JSONObject().put("errorMsg", refusal);
            boolean state = p.optBoolean("state");
            // Like a device, the car reports the new state a moment later, on its topic.
            backend.timer.schedule(() -> {
                JSONObject event;
                if (backend.data != data) return; // reset() since: the command belongs to the old data set
                synchronized (data) {
                    try {
                        data.apply(c, proc, state);
                        event = data.stateEvent(c);
                    } catch (JSONException e) {
                        return;
                    }
                }
                backend.publish(data, c, event);
            }, 1, TimeUnit.SECONDS);
            return new JSONObject().put("ObjectId", c.getLong("object_id")).put("state", state).put("status", "sent");
        }
        switch (proc) {
            case "com.user.info":
                return data.userInfo(a);
            case "com.bm.objects": {
                JSONObject p = obj(args);
                return data.page(a, p.optInt("offset", 0), p.optInt("limit", 200));
            }
            case "com.bm.agreements":
                return new JSONObject().put("main", car(data, a, args.get(0)).getJSONObject("agreement"));
            case "com.bm.balance":
                return data.balance(car(data, a, args.get(0)));
            case "com.bm.details":
            case "com.bm.history":
            case "com.bm.messages": {
                JSONObject p = obj(args);
                JSONObject c = car(data, a, p.get("object_id"));
                long start = p.getLong("start_unix"), end = p.getLong("end_unix");
                return proc.endsWith("details") ? data.details(c, start, end)
                        : proc.endsWith("history") ? data.history(c, start, end) : data.messages(c, start, end);
            }
            case "com.bm.form.save": {
                JSONObject p = obj(args), c = null;
                for (JSONObject x : data.carsOf(a)) if (x.getString("sn").equals(p.optString("sn"))) c = x;
                if (c == null) return new JSONObject().put("errorMsg", "Автомобиль не найден");
                String error = data.saveForm(c, p);
                return error != null ? new JSONObject().put("errorMsg", error) : new JSONObject().put("status", "saved");
            }
            case "com.bm.auto_start": {
                JSONObject c = car(data, a, args.get(1));
                JSONArray list = new JSONArray(args.getString(0));
                for (JSONObject item : Data.list(list))
                    if (!item.has("time") || !item.has("weeks_days") && !item.has("once"))
                        throw new Refused("com.bm.error.invalid_schedule", "Неверная запись расписания");
                c.put("autostart", list.toString());
                return list.length();
            }
            case "com.tariff.change": {
                JSONObject p = obj(args);
                return data.changeTariff(car(data, a, p.get("objID")), p.getInt("tariffID"));
            }
            case "com.user.android_token":
                a.put("android_token", obj(args));
                return true;
            case "com.user.logout":
                a.remove("android_token");
                return true;
            default:
                throw new Refused("wamp.error.no_such_procedure", "Нет такой процедуры: " + proc);
        }
    }
}
