/*
 * Stand-in for the app's backend (NOT the real server): the data set read from stubs/data/*.json and
 * the rules that compute each reply from it and from the request. Times in the files are offsets in
 * seconds before "now" (the "*_ago" keys and the first element of the track, history and details
 * rows); they become Unix seconds when the files are loaded. Each file is {"about": ..., "items": [...]}.
 * Callers hold the lock of this object.
 */
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Data {
    /** Procedure to {rule bit (Rules) that allows it, state bit (BitwiseStates) it sets}. */
    static final Map<String, long[]> COMMANDS = new HashMap<>();
    static {
        COMMANDS.put("com.bm.change_guard", new long[]{16, 1});
        COMMANDS.put("com.bm.change_service", new long[]{2, 2});
        COMMANDS.put("com.bm.change_engine", new long[]{4, 4});
        COMMANDS.put("com.bm.change_alarm", new long[]{262144, 8});
        COMMANDS.put("com.bm.change_start", new long[]{32768 | 65536, 1024});
        COMMANDS.put("com.bm.send_sos", new long[]{8, 0});
    }
    static final long SIREN = 8, REQUIRED_ANKETA = 1048576;
    static final String[] CAR_KEYS = {"object_id", "sn", "model", "gos_number", "vin", "deal_number", "owner",
            "color", "car_year", "reg_doc", "pts_doc", "pinCode", "board", "accessMask", "autostart"};
    static final String[] FORM_KEYS = {"owner", "phone", "post_addr", "model", "car_year", "color", "gos_number",
            "vin", "reg_doc", "pts_doc", "user1", "user2", "user3", "user4", "phone1", "phone2", "phone3", "phone4",
            "question1", "question2", "answer1", "answer2", "answer3", "document"};
    static final String[][] REQUIRED = {{"owner", "ФИО владельца"}, {"phone", "телефон владельца"},
            {"post_addr", "адрес"}, {"model", "марка и модель"}, {"gos_number", "госномер"}, {"vin", "VIN"}};

    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final Map<Long, JSONObject> cars = new TreeMap<>();
    final JSONArray tariffs, addresses;
    final Map<String, JSONObject> kts = new HashMap<>();
    final Map<Integer, JSONObject> ktsSessions = new HashMap<>();
    /** Active KTS alarms by device id: {lat, lon, since}. */
    final Map<String, JSONObject> alarms = new HashMap<>();
    private int nextKtsSession = 1;

    Data(File dir) throws Exception {
        long now = now();
        for (JSONObject a : list(read(dir, "accounts.json"))) {
            a.put("last_login", now - a.getLong("last_login_ago"));
            accounts.put(a.getString("login"), a);
        }
        tariffs = read(dir, "tariffs.json");
        addresses = read(dir, "addresses.json");
        for (JSONObject c : list(read(dir, "cars.json"))) {
            JSONObject st = c.getJSONObject("ObjectState");
            st.put("gmt", now - st.getLong("gmt_ago"));
            st.remove("gmt_ago");
            c.put("tariff_changed", now - c.getLong("tariff_changed_ago"));
            for (String rows : new String[]{"track", "history", "details"}) {
                JSONArray a = c.optJSONArray(rows);
                for (int i = 0; a != null && i < a.length(); i++) a.getJSONArray(i).put(0, now - a.getJSONArray(i).getLong(0));
            }
            JSONObject agr = c.getJSONObject("agreement");
            setTariff(agr, tariff(agr.getInt("tariff_id"), 0));
            cars.put(c.getLong("object_id"), c);
        }
        for (JSONObject u : list(read(dir, "kts.json"))) kts.put(u.getString("login"), u);
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static JSONArray read(File dir, String name) throws Exception {
        String text = new String(Files.readAllBytes(new File(dir, "data/" + name).toPath()), StandardCharsets.UTF_8);
        return new JSONObject(text).getJSONArray("items");
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) r.add(a.getJSONObject(i));
        return r;
    }

    static String time(long unix, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(unix * 1000L));
    }

    static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // ---- accounts and cars ----

    JSONObject account(String login, String password) throws JSONException {
        JSONObject a = login == null ? null : accounts.get(login);
        return a != null && a.getString("password").equals(password) ? a : null;
    }

    /** com.user.info: a null e-mail is left out, so the app asks for one before paying. */
    JSONObject userInfo(JSONObject a) throws JSONException {
        JSONObject r = new JSONObject();
        if (!a.isNull("email")) r.put("email", a.getString("email"));
        for (String k : new String[]{"id", "phone", "name", "vip", "HasAccess", "sms_agreed", "role_id", "owner_sp_id", "owner_firm_id"})
            r.put(k, a.get(k));
        r.put("last_login", time(a.getLong("last_login"), "yyyy-MM-dd HH:mm:ss"));
        return r;
    }

    List<JSONObject> carsOf(JSONObject a) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        JSONArray ids = a.getJSONArray("cars");
        for (int i = 0; i < ids.length(); i++) if (cars.containsKey(ids.getLong(i))) r.add(cars.get(ids.getLong(i)));
        return r;
    }

    boolean owns(JSONObject a, long carId) throws JSONException {
        JSONArray ids = a.getJSONArray("cars");
        for (int i = 0; i < ids.length(); i++) if (ids.getLong(i) == carId) return true;
        return false;
    }

    /** The account's car by id (a number or its text), or null. */
    JSONObject car(JSONObject a, Object id) throws JSONException {
        long n;
        try {
            n = Long.parseLong(String.valueOf(id).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return owns(a, n) ? cars.get(n) : null;
    }

    JSONObject carOut(JSONObject c) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : CAR_KEYS) if (c.has(k)) o.put(k, c.get(k));
        o.put("ObjectState", c.getJSONObject("ObjectState"));
        o.put("agreements", new JSONObject().put("normeren", c.getJSONObject("agreement")));
        return o;
    }

    /** com.bm.objects: the account's cars from offset, at most limit, as JSON text ("[]" past the end). */
    String page(JSONObject a, int offset, int limit) throws JSONException {
        List<JSONObject> cs = carsOf(a);
        JSONArray r = new JSONArray();
        for (int i = Math.max(0, offset); i < cs.size() && i < offset + limit; i++) r.put(carOut(cs.get(i)));
        return r.toString();
    }

    /** The EVENT item of com.bm.positions_by_user: the whole ObjectState plus objID. */
    JSONObject stateEvent(JSONObject c) throws JSONException {
        return new JSONObject(c.getJSONObject("ObjectState").toString()).put("objID", c.getLong("object_id"));
    }

    /** Refusal text for a command, or null when the car takes it. */
    String refuse(JSONObject c, String proc) throws JSONException {
        if ((c.getLong("accessMask") & COMMANDS.get(proc)[0]) == 0) return "Команда не разрешена для этого автомобиля";
        return c.has("fail") ? c.getString("fail") : null;
    }

    /** What the car reports once it has run the command: the siren toggles, the other bits take state. */
    void apply(JSONObject c, String proc, boolean state) throws JSONException {
        JSONObject st = c.getJSONObject("ObjectState");
        long bit = COMMANDS.get(proc)[1], s = st.getLong("state");
        if (bit == SIREN) s ^= SIREN;
        else if (bit != 0) s = state ? s | bit : s & ~bit;
        st.put("state", s).put("gmt", now());
    }

    /** access-map: a {Mask, Reason} for every command rule bit the car's accessMask lacks. */
    JSONArray accessMap(JSONObject c) throws JSONException {
        JSONArray r = new JSONArray();
        JSONObject reasons = c.optJSONObject("reasons");
        long mask = c.getLong("accessMask");
        for (long[] cmd : COMMANDS.values()) {
            long rule = cmd[0] == (32768 | 65536) ? 32768 : cmd[0];
            if ((mask & cmd[0]) == 0)
                r.put(new JSONObject().put("Mask", rule).put("Reason", reasons != null && reasons.has("" + rule)
                        ? reasons.getString("" + rule) : "Услуга не подключена по договору"));
        }
        return r;
    }

    // ---- agreements, balance, tariffs ----

    JSONObject tariff(int id, int region) throws JSONException {
        for (JSONObject t : list(tariffs))
            if (t.getInt("id") == id && (region == 0 || t.getInt("region_id") == region)) return t;
        return null;
    }

    static void setTariff(JSONObject agr, JSONObject t) throws JSONException {
        agr.put("tariff_id", t.getInt("id")).put("tariff_name", t.getString("name"))
                .put("tariff_price", t.getInt("price")).put("tariff", new JSONObject().put("months", t.getInt("months")));
    }

    /** mobile/tariffs: the tariffs of the car's region, none when its agreement may not change tariff. */
    JSONArray tariffsFor(String sn) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject c : cars.values()) {
            JSONObject agr = c.getJSONObject("agreement");
            if (!c.getString("sn").equalsIgnoreCase(sn) || !agr.getBoolean("can_change_tariff")) continue;
            for (JSONObject t : list(tariffs))
                if (t.getInt("region_id") == agr.getInt("region_id"))
                    r.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name"))
                            .put("price", t.getInt("price")).put("months", t.getInt("months")));
        }
        return r;
    }

    /** com.tariff.change: errcode as TariffsStates (5 same, 7 money, 8 within a month, 6 unknown). */
    JSONObject changeTariff(JSONObject c, int tariffId) throws JSONException {
        JSONObject agr = c.getJSONObject("agreement");
        JSONObject t = tariff(tariffId, agr.getInt("region_id"));
        int code;
        String msg;
        if (t == null) { code = 6; msg = "Тариф не найден"; }
        else if (t.getInt("id") == agr.getInt("tariff_id")) { code = 5; msg = "Тарифы совпадают"; }
        else if (agr.getDouble("balance") < t.getInt("price")) { code = 7; msg = "Недостаточно средств"; }
        else if (now() - c.getLong("tariff_changed") < 30L * 86400) { code = 8; msg = "Тариф менялся меньше месяца назад"; }
        else {
            code = 0;
            msg = "Тариф изменен";
            setTariff(agr, t);
            c.put("tariff_changed", now());
        }
        return new JSONObject().put("errcode", code).put("msg", msg);
    }

    /** com.bm.balance: monthly entries, newest first, each balance the one at the end of its month. */
    JSONArray balance(JSONObject c) throws JSONException {
        JSONArray r = new JSONArray(), rows = c.optJSONArray("balance");
        double running = c.getJSONObject("agreement").getDouble("balance");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -row.getInt(0));
            r.put(new JSONObject().put("date", new SimpleDateFormat("yyyy-MM").format(cal.getTime()))
                    .put("income", row.getDouble(1)).put("outcome", row.getDouble(2)).put("balance", cents(running)));
            running -= row.getDouble(1) - row.getDouble(2);
        }
        return r;
    }

    /** com.bm.details: operations with start <= time < end, newest first; the last one ends at the balance. */
    JSONArray details(JSONObject c, long start, long end) throws JSONException {
        JSONArray r = new JSONArray(), rows = c.optJSONArray("details");
        JSONObject agr = c.getJSONObject("agreement");
        double after = agr.getDouble("balance");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            long t = row.getLong(0);
            double added = row.getDouble(1);
            if (t >= start && t < end)
                r.put(new JSONObject().put("agreement_id", agr.getInt("id")).put("action_id", rows.length() - i)
                        .put("money_added", added).put("money_before", cents(after - added)).put("money_after", cents(after))
                        .put("action_dt", time(t, "yyyy-MM-dd HH:mm:ss")).put("action_unix", t).put("comment", row.getString(2)));
            after -= added;
        }
        return r;
    }

    /** com.bm.history: state changes with start <= ts < end, newest first. */
    JSONArray history(JSONObject c, long start, long end) throws JSONException {
        JSONArray r = new JSONArray(), rows = c.optJSONArray("history");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            if (row.getLong(0) >= start && row.getLong(0) < end)
                r.put(new JSONObject().put("state", row.getLong(1)).put("event", row.getLong(2))
                        .put("event2", row.getLong(3)).put("ts", row.getLong(0)));
        }
        return r;
    }

    /** com.bm.messages: track points with start <= ts < end, newest first. */
    JSONArray messages(JSONObject c, long start, long end) throws JSONException {
        JSONArray r = new JSONArray(), rows = c.optJSONArray("track");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray p = rows.getJSONArray(i);
            if (p.getLong(0) >= start && p.getLong(0) < end)
                r.put(new JSONObject().put("state", p.getLong(5)).put("event", 0).put("event2", 0).put("ts", p.getLong(0))
                        .put("napr", p.getDouble(4)).put("lat", p.getDouble(1)).put("speed", p.getInt(3)).put("lon", p.getDouble(2)));
        }
        return r;
    }

    /** com.bm.form.save: the error text for a missing required field, or null once stored. */
    String saveForm(JSONObject c, JSONObject f) throws JSONException {
        JSONObject firm = f.optJSONObject("firm"), doc = f.optJSONObject("document");
        for (String[] k : REQUIRED)
            if (f.optString(k[0]).trim().isEmpty()) return "Не заполнено обязательное поле: " + k[1];
        boolean legal = firm != null && !firm.optString("name").isEmpty() && !firm.optString("inn").isEmpty();
        if (!legal && (doc == null || doc.optString("series").trim().isEmpty() || doc.optString("number").trim().isEmpty()))
            return "Не заполнено обязательное поле: паспорт владельца";
        JSONObject agr = c.getJSONObject("agreement");
        JSONArray users = new JSONArray();
        for (String k : FORM_KEYS) if (f.has(k)) agr.put(k, f.get(k));
        for (int i = 1; i <= 4; i++)
            if (!agr.optString("user" + i).isEmpty())
                users.put(new JSONObject().put("Name", agr.getString("user" + i)).put("Phone", agr.optString("phone" + i)));
        agr.put("users", users);
        c.put("accessMask", c.getLong("accessMask") & ~REQUIRED_ANKETA);
        return null;
    }

    // ---- registration, payment, addresses ----

    /** mobile/register: a new login bound to the car with that serial ("pal" + sn) and VIN. */
    JSONObject register(JSONObject b) throws JSONException {
        String sn = b.optString("sn"), vin = b.optString("vin_num"), phone = b.optString("fiz_phone");
        if (sn.length() <= 3 || vin.isEmpty() || phone.isEmpty()) return new JSONObject().put("Error", "Не все поля заполнены");
        for (JSONObject c : cars.values()) {
            if (!("pal" + c.getString("sn")).equalsIgnoreCase(sn) || !c.getString("vin").equalsIgnoreCase(vin)) continue;
            String login = "user" + phone.replaceAll("\\D", "");
            for (int i = 2; accounts.containsKey(login); i++) login = "user" + phone.replaceAll("\\D", "") + "_" + i;
            String password = Long.toString(Math.abs((login + System.nanoTime()).hashCode()) % 100000000L, 36);
            long id = 0;
            for (JSONObject a : accounts.values()) id = Math.max(id, a.getLong("id"));
            accounts.put(login, new JSONObject().put("login", login).put("password", password).put("id", id + 1)
                    .put("name", c.getString("owner")).put("phone", phone).put("last_login", now()).put("vip", false)
                    .put("HasAccess", true).put("sms_agreed", false).put("role_id", 0).put("owner_sp_id", 0)
                    .put("owner_firm_id", 0).put("cars", new JSONArray().put(c.getLong("object_id"))));
            return new JSONObject().put("status", "success").put("login", login).put("password", password);
        }
        return new JSONObject().put("Error", "Автомобиль с таким серийным номером и VIN не найден");
    }

    /** v2 pay: a payment page for one of the account's agreements and a positive sum (kopecks). */
    JSONObject pay(JSONObject a, JSONObject b) throws JSONException {
        long summ = b.optLong("summ");
        for (JSONObject c : carsOf(a)) {
            JSONObject agr = c.getJSONObject("agreement");
            if (!agr.getString("number").equals(b.optString("agreement_num"))
                    || b.has("agreement_provider") && !agr.getString("provider").equals(b.getString("agreement_provider"))) continue;
            if (summ <= 0) return new JSONObject().put("status", false).put("message", "Неверная сумма платежа");
            return new JSONObject().put("status", true).put("url", "https://app.carservice.example/checkout?agreement="
                    + agr.getInt("id") + "&provider=" + agr.getString("provider") + "&summ=" + summ);
        }
        return new JSONObject().put("status", false).put("message", "Договор не найден");
    }

    /** mobile/payment: a payment page for the car with that serial and VIN. */
    JSONObject payment(JSONObject b) throws JSONException {
        for (JSONObject c : cars.values())
            if (c.getString("sn").equalsIgnoreCase(b.optString("sn")) && c.getString("vin").equalsIgnoreCase(b.optString("vin")))
                return b.optDouble("summ", 0) > 0 ? new JSONObject().put("status", true).put("url",
                        "https://app.service.example/checkout?sn=" + c.getString("sn") + "&summ=" + b.getDouble("summ"))
                        : new JSONObject().put("status", false).put("message", "Неверная сумма платежа");
        return new JSONObject().put("status", false).put("message", "Автомобиль не найден");
    }

    /** address/reverse.php: the nearest address of the table, Nominatim style. */
    JSONObject address(double lat, double lon) throws JSONException {
        JSONObject best = null;
        double bestD = Double.MAX_VALUE;
        for (JSONObject p : list(addresses)) {
            // Only the rows of addresses.json are searched, and the nearest is found by an
            // equirectangular approximation: the longitude difference is scaled by cos(lat) and
            // squared distances are compared. For example, at lat 60 a gap of 0.02 degrees of
            // longitude weighs the same as 0.01 of latitude. Nominatim instead looks the point up
            // in OpenStreetMap data.
            double dy = p.getDouble("lat") - lat, dx = (p.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < bestD) { bestD = dx * dx + dy * dy; best = p; }
        }
        JSONObject addr = new JSONObject();
        // With an empty table the reply is just an empty address object, whereas Nominatim answers
        // a point it cannot geocode with an error key.
        if (best == null) return new JSONObject().put("address", addr);
        addr.put("road", best.getString("road")).put("house_number", best.getString("house_number"));
        // lat and lon go out as strings, as in Nominatim's JSON, but display_name is only the road
        // and house number. Keys Nominatim also sends, such as place_id, osm_type, boundingbox and
        // the city or country inside address, are absent.
        return new JSONObject().put("lat", "" + best.getDouble("lat")).put("lon", "" + best.getDouble("lon"))
                .put("display_name", best.getString("road") + ", " + best.getString("house_number")).put("address", addr);
    }

    // ---- KTS gateway ----

    /** api/kts__gw.php, every method; device and agreement fields go out as strings. */
    JSONObject kts(JSONObject b) throws JSONException {
        String method = b.optString("method");
        JSONObject user = ktsSessions.get(b.optInt("session_id", -1));
        switch (method) {
            case "login": {
                JSONObject u = kts.get(b.optString("login"));
                if (u == null || !u.getString("passw").equals(b.optString("passw"))) return err("ERR", "Неверный пароль для " + b.optString("login"));
                int id = nextKtsSession++;
                ktsSessions.put(id, u);
                return new JSONObject().put("res", "OK").put("session_id", id).put("user_id", u.getInt("user_id"))
                        .put("role", u.getInt("role")).put("name", u.getString("name"));
            }
            case "delete_session":
                if (user == null || user.getInt("user_id") != b.optInt("user_id")) return err("ERR", "Сессия не найдена");
                ktsSessions.remove(b.getInt("session_id"));
                return new JSONObject().put("res", "OK");
            case "get_agr_data": {
                if (user == null) return err("ERR", "Сессия не найдена");
                JSONArray devices = new JSONArray();
                for (JSONObject d : list(user.getJSONArray("devices"))) devices.put(strings(d));
                return new JSONObject().put("res", "OK").put("main_agr", strings(user.getJSONObject("main_agr"))).put("devices", devices);
            }
            case "create_alarm":
            case "update_position": {
                if (user == null) return err("ERR", "Сессия не найдена, войдите снова");
                String car = b.optString("carId");
                JSONObject alarm = alarms.get(car);
                if ("update_position".equals(method)) {
                    if (alarm == null) return err("WARN", "Тревога не активна");
                    alarm.put("lat", b.optDouble("lat")).put("lon", b.optDouble("lon"));
                    return new JSONObject().put("res", "OK");
                }
                boolean known = false;
                for (JSONObject d : list(user.getJSONArray("devices"))) known |= d.getString("id").equals(car);
                if (!known) return err("WARN", "Устройство не найдено");
                if (alarm != null) return err("WARN", "Тревога уже отправлена");
                alarms.put(car, new JSONObject().put("lat", b.optDouble("lat")).put("lon", b.optDouble("lon")).put("since", now()));
                return new JSONObject().put("res", "OK").put("msg", "Тревога принята");
            }
            default:
                return err("ERR", "Неизвестный метод");
        }
    }

    private static JSONObject err(String res, String msg) throws JSONException {
        return new JSONObject().put("res", res).put("msg", msg);
    }

    private static JSONObject strings(JSONObject o) throws JSONException {
        JSONObject r = new JSONObject();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.get(k);
            r.put(k, v instanceof JSONObject || v == JSONObject.NULL ? v : String.valueOf(v));
        }
        return r;
    }
}
