/*
 * Stand-in for the app's backend (NOT the real server). One MockWebServer on port 443 of 127.0.0.1 answers every
 * host the app names (stubs/hosts points them here; the certificate in stubs/server.p12 names them all
 * and stubs/truststore.jks trusts it; TLS is limited to TLSv1.2, which OkHttp 2.7.5 needs). It routes on
 * the Host header and the path: the WAMP socket (see Wamp), the KTS gateway, the v2 public API (Basic
 * credentials of an account, asked for with a 401 first) and the mobile/address endpoints, with replies
 * computed from the data set in stubs/data (see Data). Files are found under -Dstubs.dir (default "stubs").
 *
 * One server per JVM. Under Robolectric each sandbox class loader loads its own copy of this class, so
 * no static field can hold the server for all of them. The instance that binds the port registers
 * itself as an MBean (stubs:type=Backend) on the platform MBeanServer, which every loader shares and
 * which is called with JDK types only; start() returns at once when that name is registered, and
 * reset(), received(), dropConnections(), clearAlarms(), move() and report() all reach the listening
 * instance through it. If the port is taken and no such MBean exists (another process), start() only warns.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class Backend extends Dispatcher {
    /** What tests may do with the running stand-in (the MBean's operations). */
    public interface Control {
        /** Reloads the data set from the files and forgets the received requests. */
        void reset() throws Exception;

        /** Every request so far, oldest first: "WAMP <frame>" or "HTTP <method> <host><path>[ <body>]". */
        List<String> received();

        /** Closes the TCP socket of every live WAMP session, as a lost connection would. */
        void dropConnections();

        /** Ends every KTS alarm (the operator's part), so update_position answers WARN. */
        void clearAlarms();

        /** The car reports a new position (the device's part): stored and sent to its owners' subscriptions. */
        void move(long objectId, double lat, double lon) throws Exception;

        /** The car's device reports new state bits: the whole state is published to its owners. */
        void report(long objectId, long state) throws Exception;
    }

    static final List<String> WAMP_HOSTS = Arrays.asList("app.vehicle-monitor.example", "app.telematics.example");
    static final List<String> KTS_HOSTS = Arrays.asList("bill.vehicle-monitor.example", "billing.example", "bill.telematics.example");
    static final List<String> V2_HOSTS = Arrays.asList("app.tracking.example", "app.carservice.example", "api.carowner.example", "app.telematics.example");
    static final List<String> SERVICE_HOSTS = Arrays.asList("app.service.example", "app.telematics.example");
    private static final String NAME = "stubs:type=Backend";
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());
    /** The TLS socket of the connection being served on this thread (read when a WebSocket opens). */
    static final ThreadLocal<Socket> CURRENT = new ThreadLocal<>();

    private final File dir;
    volatile Data data;
    final List<Wamp> sessions = new CopyOnWriteArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong ids = new AtomicLong(1000000);
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in timer");
        t.setDaemon(true);
        return t;
    });

    private Backend(File dir) throws Exception {
        this.dir = dir;
        data = new Data(dir);
    }

    /** Starts the stand-in once per JVM; later calls, from any class loader, return at once. */
    public static synchronized void start() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        synchronized (mbs) {
            try {
                ObjectName name = new ObjectName(NAME);
                if (mbs.isRegistered(name)) return;
                Backend b = new Backend(new File(System.getProperty("stubs.dir", "stubs")));
                try {
                    b.listen();
                } catch (BindException e) {
                    System.err.println("stand-in: 127.0.0.1:443 is taken, assuming a stand-in already runs there");
                    return;
                }
                mbs.registerMBean(new StandardMBean(new Control() {
                    public void reset() throws Exception {
                        b.data = new Data(b.dir);
                        b.log.clear();
                    }

                    public List<String> received() {
                        synchronized (b.log) {
                            return new ArrayList<>(b.log);
                        }
                    }

                    public void dropConnections() {
                        for (Wamp w : b.sessions) w.drop();
                    }

                    public void clearAlarms() {
                        Data d = b.data;
                        synchronized (d) {
                            d.alarms.clear();
                        }
                    }

                    public void move(long objectId, double lat, double lon) throws Exception {
                        update(objectId, new JSONObject().put("lat", lat).put("lon", lon));
                    }

                    public void report(long objectId, long state) throws Exception {
                        update(objectId, new JSONObject().put("state", state));
                    }

                    private void update(long objectId, JSONObject reported) throws Exception {
                        Data d = b.data;
                        JSONObject car, event;
                        synchronized (d) {
                            car = d.cars.get(objectId);
                            JSONObject state = car.getJSONObject("ObjectState").put("gmt", Data.now());
                            for (java.util.Iterator<String> keys = reported.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                state.put(key, reported.get(key));
                            }
                            event = d.stateEvent(car);
                        }
                        b.publish(d, car, event);
                    }
                }, Control.class), name);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in backend did not start", e);
            }
        }
    }

    public static void reset() {
        control("reset");
    }

    @SuppressWarnings("unchecked")
    public static List<String> received() {
        return (List<String>) control("received");
    }

    public static void dropConnections() {
        control("dropConnections");
    }

    public static void clearAlarms() {
        control("clearAlarms");
    }

    public static void move(long objectId, double lat, double lon) {
        control("move", new Object[]{objectId, lat, lon}, new String[]{"long", "double", "double"});
    }

    public static void report(long objectId, long state) {
        control("report", new Object[]{objectId, state}, new String[]{"long", "long"});
    }

    private static Object control(String operation) {
        return control(operation, null, null);
    }

    private static Object control(String operation, Object[] args, String[] types) {
        try {
            return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(NAME), operation, args, types);
        } catch (JMException e) {
            throw new IllegalStateException("stand-in backend: " + operation + " failed", e);
        }
    }

    private void listen() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            ks.load(in, password);
        }
        // The JVM's preferred providers: under Robolectric that is Conscrypt, whose EC parameters
        // break SunJSSE's first handshake there.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(kmf.getKeyManagers(), null, null);
        QUIET.setLevel(Level.WARNING);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(this);
        server.setProtocolNegotiationEnabled(false);
        server.useHttps(new Tls12(tls.getSocketFactory()), false);
        server.start(InetAddress.getByName("app.vehicle-monitor.example"), 443);
    }

    void log(String line) {
        log.add(line);
    }

    long nextId() {
        return ids.getAndIncrement();
    }

    /** Sends the car's new state to every session of an account that owns it and subscribed. */
    void publish(Data d, JSONObject car, JSONObject event) {
        for (Wamp w : sessions) {
            if (w.subscription == 0) continue;
            boolean owner;
            synchronized (d) {
                JSONObject a = d.accounts.get(w.login);
                try {
                    owner = a != null && d.owns(a, car.getLong("object_id"));
                } catch (JSONException e) {
                    owner = false;
                }
            }
            if (owner) w.send("[36," + w.subscription + "," + nextId() + ",{},[" + event + "]]");
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        String host = String.valueOf(r.getHeader("Host")).replaceAll(":\\d+$", "").toLowerCase();
        String path = r.getPath(), route = path.replaceAll("\\?.*", ""), body = r.getBody().readUtf8(), method = r.getMethod();
        log("HTTP " + method + " " + host + path + (body.isEmpty() ? "" : " " + body));
        if ("websocket".equalsIgnoreCase(r.getHeader("Upgrade"))) {
            if (!WAMP_HOSTS.contains(host) || !route.equals("/")) return new MockResponse().setResponseCode(404);
            MockResponse upgrade = new MockResponse();
            if (String.valueOf(r.getHeader("Sec-WebSocket-Protocol")).contains("wamp.2.json"))
                upgrade.setHeader("Sec-WebSocket-Protocol", "wamp.2.json");
            return upgrade.withWebSocketUpgrade(new Wamp(this));
        }
        Data d = data;
        try {
            synchronized (d) {
                if (KTS_HOSTS.contains(host) && route.equals("/api/kts__gw.php") && method.equals("POST"))
                    return json(200, d.kts(new JSONObject(body)));
                if (V2_HOSTS.contains(host) && route.startsWith("/v2/api/public/"))
                    return v2(d, r, method + " " + route.substring(15), body);
                if (SERVICE_HOSTS.contains(host)) {
                    switch (method + " " + route) {
                        case "POST /mobile/register":
                            return json(200, d.register(new JSONObject(body)));
                        case "POST /mobile/tariffs":
                            return json(200, d.tariffsFor(new JSONObject(body.trim()).getString("sn")));
                        case "POST /mobile/payment":
                            return json(200, d.payment(new JSONObject(body.trim())));
                        case "GET /address/reverse.php":
                            String lat = query(path, "lat"), lon = query(path, "lon");
                            if (lat == null || lon == null) return json(400, new JSONObject().put("error", "lat and lon are required"));
                            return json(200, d.address(Double.parseDouble(lat), Double.parseDouble(lon)));
                        default:
                            break;
                    }
                }
            }
            return json(404, new JSONObject().put("message", "Not found"));
        } catch (Exception e) {
            return json(400, "{\"message\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}");
        }
    }

    /** The v2 public API: 401 until Basic credentials of an account come. */
    private MockResponse v2(Data d, RecordedRequest r, String route, String body) throws JSONException {
        JSONObject a = null;
        String auth = r.getHeader("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
            int colon = pair.indexOf(':');
            if (colon > 0) a = d.account(pair.substring(0, colon), pair.substring(colon + 1));
        }
        if (a == null)
            return new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Basic realm=\"stand-in\"");
        JSONObject ok = new JSONObject().put("status", true);
        if (route.startsWith("GET object/access-map/")) {
            JSONObject car = d.car(a, route.substring(22));
            return car == null ? json(404, new JSONObject().put("message", "Объект не найден")) : json(200, d.accessMap(car));
        }
        switch (route) {
            case "POST user/update":
                String email = new JSONObject(body).optString("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+")) return json(400, new JSONObject().put("message", "Неверный адрес"));
                a.put("email", email);
                return json(200, ok);
            case "DELETE user/selfdelete":
                d.accounts.remove(a.getString("login"));
                return json(200, ok);
            case "POST user/sms-notify":
                a.put("sms_agreed", new JSONObject(body).getBoolean("agree"));
                return json(200, ok);
            case "POST user/changepassword": {
                JSONObject b = new JSONObject(body);
                String old = b.optString("old_password", b.optString("oldPassword", null));
                String fresh = b.optString("new_password", b.optString("newPassword", b.optString("password", ""))).trim();
                if (old != null && !old.equals(a.getString("password")))
                    return json(400, new JSONObject().put("status", false).put("message", "Неверный текущий пароль"));
                if (fresh.isEmpty()) return json(400, new JSONObject().put("status", false).put("message", "Пустой пароль"));
                a.put("password", fresh);
                return json(200, ok);
            }
            case "POST pay":
                return json(200, d.pay(a, new JSONObject(body)));
            default:
                return json(404, new JSONObject().put("message", "Not found"));
        }
    }

    private static String query(String path, String key) {
        int q = path.indexOf('?');
        for (String kv : q < 0 ? new String[0] : path.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(key)) return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(String.valueOf(body));
    }

    /** Server sockets limited to TLSv1.2; remembers each one for the thread that serves it. */
    private static final class Tls12 extends SSLSocketFactory {
        private final SSLSocketFactory f;

        Tls12(SSLSocketFactory f) {
            this.f = f;
        }

        private Socket on(Socket s) {
            ((SSLSocket) s).setEnabledProtocols(new String[]{"TLSv1.2"});
            CURRENT.set(s);
            return s;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return on(f.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return on(f.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return on(f.createSocket(host, port, local, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return on(f.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return on(f.createSocket(host, port, local, localPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return f.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return f.getSupportedCipherSuites();
        }
    }
}
