/*
 * Holds one tracked vehicle parsed from server JSON and receives that vehicle's server replies.
 * Request methods build a JSON payload, look up a reply handler of this class by name through
 * reflection, and pass both to BasicActivity.sendCommand via WampJsonMessage.callDictonary. The
 * handler later reads the payload at index 3 of the reply array, refreshes a cached field or list,
 * and usually announces the change with StaticHelper.SendBroadcastMessage and an EventsCodes
 * value. Some getters return cached data at once and may start a load in the background. Demo cars
 * read bundled raw resources instead, and ranged history loads share the static
 * StaticData.isHistoryEmpty flag.
 */
package com.normeren.Models;

import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.util.IOUtils;
import com.normeren.Activity.BasicActivity;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticData;
import com.normeren.Helpers.StaticHelper;
import com.normeren.NormeRenApp;
import com.normeren.R;
import com.normeren.Websocket.HttpClientAddr;
import com.normeren.Websocket.HttpEvents;
import com.normeren.Websocket.WampJsonMessage;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each reply handler below is found by its exact name through getDeclaredMethod. Renaming one
 * makes that lookup throw NoSuchMethodException. The sending method catches it before anything is
 * sent, so no request goes out.
 */
public class Car extends JsonSerializer {
    /**
     * Boxed permission bits from the accessMask key. It stays null when the key is absent.
     * getRules decodes it into NormalizeRules once.
     */
    private Long accessMask;
    HttpClientAddr callAddrThread;
    /**
     * Latest live state. updateStates replaces it, and getAddress reads its coordinates.
     */
    private ObjectState states;
    /**
     * Set by the constructor and by onAgreementLoaded. getAgreement returns it, possibly before
     * any load has finished.
     */
    private Agreement mainagreement;
    /**
     * Agreement from the avo key. getAgreementUVO substitutes an empty Agreement when none was
     * parsed.
     */
    private Agreement uvoagreement;
    /**
     * Becomes true only in onAgreementLoaded. Until then, each getAgreement call for a non-demo
     * selected car sends a new agreements request.
     */
    private boolean isFullAgreementLoaded = false;
    /**
     * Guard for CallHistory(Long, Long). It is set when a ranged request goes out and cleared by
     * LoadHistory only after a non-empty reply, so a second ranged call before such a reply sends
     * nothing.
     */
    private boolean calledHistory = false;
    private final boolean calledPushHistory = false;
    /**
     * History points accumulate here. LoadHistory appends to it without clearing and then
     * re-sorts.
     */
    private ArrayList<ObjectState> historyPoints = new ArrayList<>();
    /**
     * Track points for the map. onPointsLoaded clears and refills this one instance, so every
     * reference handed out by getTRackInfo sees each new load.
     */
    private final ArrayList<ObjectState> messagesList = new ArrayList<>();
    /**
     * JSON array text of schedule entries. getShedullerList parses it, and onSavedShedullerList
     * rewrites it.
     */
    public String autostart;
    /**
     * Parsed view of autostart, created by getShedullerList. addShedule, removeSheduller and
     * clearShedullerList need that call to have run first.
     */
    private ArrayList<SheduledItem> shedullerList;
    /**
     * Kept so a repeated SOS press can cancel the pending reset before scheduling a new one.
     */
    private Timer sostimer;

    /**
     * Reads ObjectState, accessMask and agreements directly, then passes the whole object to the
     * inherited fromJsonObject. Any exception is printed and swallowed, so the car keeps whatever
     * was set before the failure. The balance lists are created first so that they exist even
     * then.
     */
    public Car(JSONObject js) {
        try {
            balanceHistoryItems = new ArrayList<>();
            balanceItems = new ArrayList<>();
            if (js.has("ObjectState"))
                states = new ObjectState(js.getJSONObject("ObjectState"));
            if (js.has("accessMask"))
                accessMask = js.getLong("accessMask");
            if (js.has("agreements")) {
                JSONObject accs = js.getJSONObject("agreements");
                 // When both keys exist, "normeren" wins over "main" in this constructor.
                 if (accs.has("normeren")) {
                    mainagreement = Agreement.fromJSONObject(accs.getJSONObject("normeren"));
                } else {
                     if(accs.has("main")) {
                         mainagreement = Agreement.fromJSONObject(accs.getJSONObject("main"));
                     }
                 }
                if (accs.has("avo")) {
                    uvoagreement = Agreement.fromJSONObject(accs.getJSONObject("avo"));
                }
            }

            fromJsonObject(js);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks SOS as pressed for 20 seconds: listeners get ON_CAR_EVENT now and again when the timer
     * clears the flag. A new press cancels the pending timer and starts a fresh window, so presses
     * at 0 s and 15 s keep the flag set until 35 s.
     */
    public void setSosEnabled()
    {
        isSosPressed = true;
        StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_EVENT,object_id);
        if(sostimer!=null)
            sostimer.cancel();
        sostimer = new Timer();
        sostimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so this second broadcast is sent from there
                // rather than from the caller's thread.
                isSosPressed = false;
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_EVENT,object_id);
            }
        },20*1000); // 20 sek
    }
    public boolean getSosState()
    {
        return isSosPressed;
    }
    public long object_id;
    public String sn;
    public String gos_number;
    public String vin;
    public String deal_number;
    public String owner;
    public double board;
    public String model;
    public String color;
    public String car_year = "";
    public String reg_doc;
    public String pts_doc;
    public int pinCode = 0;

    private boolean isDemo = false;
    private String addressGet = "";
    private boolean isSosPressed = false;

    /**
     * Builds a car from the raw demo resource and sets isDemo, which both CallHistory methods and
     * getIsDemo callers check. It returns null if reading or parsing fails, because the exception
     * is swallowed.
     */
    public static Car makeDemo() {
        Car demoobj = null;
        try {
            Resources resources = NormeRenApp.getContext().getResources();
            InputStream inputStream = resources.openRawResource(R.raw.demo);
            byte[] buffer = IOUtils.toByteArray(inputStream);
            // Decoded with the platform default charset, unlike the two track loaders below, which
            // name UTF-8.
            String json = new String(buffer);
            JSONObject jsonObject = new JSONObject(json);
            demoobj = new Car(jsonObject);
            demoobj.isDemo = true;
            IOUtils.closeQuietly(inputStream);
        } catch (Exception e) {

        }
        return demoobj;

    }

    public boolean getIsDemo() {
        return isDemo;
    }

    public String getAddr() {
        return addressGet;
    }

    /**
     * Returns the live list itself rather than a copy.
     */
    public ArrayList<ObjectState> getTRackInfo() {
        return messagesList;
    }
    /**
     * add item and return the whole shedule list*
     */
    public ArrayList<SheduledItem> addShedule(SheduledItem item) {
        // Changes only the in-memory list. saveShedullerList sends it; a getShedullerList call
        // before that reparses autostart and drops the addition.
        shedullerList.add(item);
        return shedullerList;
    }

    /**
     * Builds lower-case search text from model, gos_number, vin and deal_number, skipping nulls
     * and putting single spaces only between present parts. Example: model Focus, gos_number A123,
     * vin null and deal_number D7 give focus a123 d7.
     */
    public String getSearch() {
        String full = "";
        if (model != null) {
            full = model;
        }
        if (gos_number != null) {
            if (full.length() > 0) full += " " + gos_number;
            else full += gos_number;
        }
        if (vin != null) {
            if (full.length() > 0) full += " " + vin;
            else full += vin;
        }
        if (deal_number != null) {
            if (full.length() > 0) full += " " + deal_number;
            else full += deal_number;
        }

        return full.toLowerCase();
    }

    /**
     * Demo track. The raw filespoints file must hold a full reply shape, with the point array at
     * element 0 of index 3, because it goes straight into onPointsLoaded.
     */
    public void getDemoPointsTrack() {
        try {
            Resources resources = NormeRenApp.getContext().getResources();
            InputStream inputStream = resources.openRawResource(R.raw.filespoints);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONArray res = new JSONArray(json);
            onPointsLoaded(res);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Feeds the same file as the demo track to LoadHistory instead, which reads only state, event,
     * event2 and ts from each point.
     */
    public void getHistoryPointsDemo() {
        try {
            Resources resources = NormeRenApp.getContext().getResources();
            InputStream inputStream = resources.openRawResource(R.raw.filespoints);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONArray res = new JSONArray(json);
            LoadHistory(res);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeSheduller(SheduledItem item) {
        shedullerList.remove(item);
    }

    public void clearShedullerList() {
        shedullerList.clear();
    }

    private ArrayList<BalanceItem> balanceItems;

    public ArrayList<BalanceItem> getBalanceItems() {
        if (balanceItems == null) balanceItems = new ArrayList<>();
        return balanceItems;
    }


    /**
     * Rebuilds autostart from the current shedullerList in the same entry shape that
     * saveShedullerList sent. The next getShedullerList therefore reparses exactly what was saved.
     * It then shows a saved message.
     */
    public void onSavedShedullerList(JSONArray result) {
        try {
            // patch local value
            JSONArray arr = new JSONArray();
            for (int i = 0; i < shedullerList.size(); i++) {
                JSONObject jst = new JSONObject();
                jst.put("object_id", String.valueOf(this.object_id));
                // Each entry carries either weeks_days, when that mask is positive, or once, never
                // both.
                if (shedullerList.get(i).weeks_days > 0)
                    jst.put("weeks_days", shedullerList.get(i).weeks_days);
                else jst.put("once", shedullerList.get(i).once);
                jst.put("enabled", shedullerList.get(i).enabled);
                jst.put("time", shedullerList.get(i).time);
                jst.put("timeZone", shedullerList.get(i).timeZone);
                arr.put(jst);
            }
            this.autostart = arr.toString();
            JSONObject jst = new JSONObject();
            jst.put("label", "Сохранено");
            jst.put("message", "Успешно обновлено");
            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, jst);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Сохраняем список расписаний в аппарат*
     */

    public void saveShedullerList() {
        // Demo mode is read from BasicActivity.selectedCar, not from this instance. Demo cars only
        // get a notice and nothing is sent.
        if (!BasicActivity.selectedCar.getIsDemo()) {
            try {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < shedullerList.size(); i++) {
                    JSONObject jst = new JSONObject();
                    jst.put("object_id", String.valueOf(this.object_id));
                    if (shedullerList.get(i).weeks_days > 0)
                        jst.put("weeks_days", shedullerList.get(i).weeks_days);
                    else jst.put("once", shedullerList.get(i).once);
                    jst.put("enabled", shedullerList.get(i).enabled);
                    jst.put("time", shedullerList.get(i).time);
                    jst.put("timeZone", shedullerList.get(i).timeZone);
                    arr.put(jst);
                }
                WampJsonMessage jt = new WampJsonMessage();
                // The reply is routed to onSavedShedullerList, and object_id is passed to
                // callDictonary as an extra argument.
                Method method = this.getClass().getDeclaredMethod("onSavedShedullerList", JSONArray.class);
                BasicActivity.sendCommand(jt.callDictonary("com.bm.auto_start", arr.toString(), this, method, String.valueOf(this.object_id)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            StaticHelper.createanotify_single("Демо", "В демо-режиме изменения сохранены не будут", NormeRenApp.getContext(), "Ок");
        }
    }

    /**
     * Reparses autostart on every call into the same list object, clearing it first, so earlier
     * references see the new contents and unsaved edits vanish. Entries that fail to parse are
     * skipped one at a time. Autostart text that is not a JSON array leaves the list empty.
     */
    public ArrayList<SheduledItem> getShedullerList() {
        if (shedullerList == null) shedullerList = new ArrayList<>();
        shedullerList.clear();
        if (autostart != null && autostart.length() > 0) {
            try {
                JSONArray arr = new JSONArray(autostart);
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        JSONObject js = arr.getJSONObject(i);
                        SheduledItem item = new SheduledItem();
                        item.fromJsonObject(js);
                        shedullerList.add(item);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return shedullerList;
    }

    /**
     * Tariff change result*
     */
    public void onTariffChanged(JSONArray result) {
        try {
            // The result is element 0 of the array at index 3. Its errcode selects a TariffsStates
            // constant by ordinal position, so the enum order must follow the server's codes. An
            // errcode outside the enum throws and is caught, and nothing is shown.
            JSONArray list = result.getJSONArray(3);
            if (list != null && list.length() > 0) {
                JSONObject item = list.getJSONObject(0);
                if (item != null) {
                    int errcode = item.getInt("errcode");
                    item.getString("msg");
                    TariffsStates st = TariffsStates.values()[errcode];
                    // Only these four constants produce a message; any other constant shows
                    // nothing.
                    switch (st) {
                        case OK:
                            JSONObject jst = new JSONObject();
                            jst.put("label", "Успешно");
                            jst.put("message", "Тариф успешно изменен, перезайдите в приложение");
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, jst);
                            break;
                        case TARIFFSWASEQUAL:
                            JSONObject jst2 = new JSONObject();
                            jst2.put("label", "Ошибка");
                            jst2.put("message", "Тарифы совпадают");
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, jst2);
                            break;
                        case NEEDMONEY:
                            JSONObject jst3 = new JSONObject();
                            jst3.put("label", "Ошибка");
                            jst3.put("message", "Необходимо пополнить баланс для смены тарифа");
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, jst3);
                            break;
                        case CANTCHANGETARIFFPERMON:
                            JSONObject jst4 = new JSONObject();
                            jst4.put("label", "Ошибка");
                            jst4.put("message", "Тариф можно менять не чаще, чем раз в месяц");
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, jst4);
                            break;

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the object and tariff ids to com.tariff.change; onTariffChanged reports the outcome.
     */
    public void changeTariff(int id) {
        try {
            WampJsonMessage jt = new WampJsonMessage();
            JSONObject obj = new JSONObject();
            obj.put("objID", this.object_id);
            obj.put("tariffID", id);
            Method method = this.getClass().getDeclaredMethod("onTariffChanged", JSONArray.class);
            BasicActivity.sendCommand(jt.callDictonary("com.tariff.change", obj.toString(), this, method));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private NormalizeRules rules;

    /**
     * Decoded from accessMask on first use and cached, so later calls return the same
     * NormalizeRules.
     */
    public NormalizeRules getRules() {
        if (rules == null)
            rules = NormalizeRules.fromLong(accessMask);
        return rules;
    }

    /**
     * Reverse-geocodes the current coordinates through the shared HttpClientAddr. The text is road
     * then house number joined by a space: road Main and house_number 5 give Main 5, and with only
     * a house number it starts with a space. It is stored for getAddr and broadcast with
     * object_id. An exception before the request, such as states being null, is dropped silently.
     */
    public void getAddress() {
        try {
            callAddrThread = HttpClientAddr.getInstance();
            callAddrThread.get_address(states.lat, states.lon, new HttpEvents() {
                @Override
                public void OnAddress(String result) {
                    String address = "";
                    try {
                        JSONObject rs = new JSONObject(result);
                        JSONObject addr = rs.getJSONObject("address");
                        if (addr.has("road")) {
                            address += addr.getString("road");
                        }
                        if (addr.has("house_number")) {
                            address += " " + addr.getString("house_number");
                        }
                        addressGet = address;
                        JSONObject extraobject = new JSONObject();
                        extraobject.put("address", address);
                        extraobject.put("object_id", object_id);
                        StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_ADDR_LOADED, extraobject);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onException(Exception ex) {
                    ex.printStackTrace();
                }
            });
        } catch (Exception ex) {

        }
    }


    public ArrayList<ObjectState> getHistoryList() {
        if (historyPoints == null) historyPoints = new ArrayList<>();
        return historyPoints;
    }

    /**
     * Returns the cached agreement at once. For a non-demo selected car it also sends a request
     * until a reply has set isFullAgreementLoaded, so callers get the loaded value only after
     * ON_AGREEMENT_LOADED.
     */
    public Agreement getAgreement() {
        if (!BasicActivity.selectedCar.getIsDemo()) {
            if (mainagreement == null || !isFullAgreementLoaded)
                loadAgreement();
        }
        return mainagreement;
    }

    private List<JSONObject> accessMap;

    /**
     * Returns null or the previous list immediately and starts a background request when nothing
     * is loaded or the list is empty. No broadcast follows, so callers see the data only on a
     * later call.
     */
    public List<JSONObject> getAccessMap() {
        if (accessMap == null || accessMap.isEmpty())
            loadAccessMap();
        return accessMap;
    }

    /**
     * Fetches the access map over HTTPS with OkHttp, limited to HTTP/1.1. Basic credentials from
     * the current user's login and password are added only when the server answers with an
     * authentication challenge. A proxy challenge returns null, which ends the attempt.
     */
    private void loadAccessMap() {
        OkHttpClient client = new OkHttpClient().setAuthenticator(new Authenticator() {

            @Override
            public Request authenticate(Proxy proxy, Response response) throws IOException {
                String credentials = Credentials.basic(NormeRenApp.currentUser.login, NormeRenApp.currentUser.password);
                return response.request().newBuilder().header("Authorization", credentials).build();
            }

            @Override
            public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                return null;
            }
        });

        client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        Request request = new Request.Builder()
                .url("https://app.tracking.example/v2/api/public/object/access-map/" + object_id)
                .get()
                .build();

        // Callbacks run on an OkHttp background thread. A network failure is only printed and
        // leaves accessMap as it was.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
            }
            @Override
            public void onResponse(Response response) throws IOException {
                if(response.isSuccessful()){
                    String res = response.body().string();
                    try {
                        JSONArray accessArray = new JSONArray(res);
                        // Filled before it is published, so the main thread never sees it part-filled.
                        List<JSONObject> loaded = new ArrayList<>();
                        for (int i = 0; i < accessArray.length(); i++) {
                            loaded.add(accessArray.getJSONObject(i));
                        }
                        accessMap = loaded;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not a JSON array leaves an empty list, which makes the
                        // next getAccessMap call retry.
                        accessMap = new ArrayList<>();
                    }
                }else{
                    // Non-success codes keep the previous accessMap. The body is closed here
                    // because only the success path releases it, through string().
                    Log.d(getClass().getName(), "AccessMap request not successful: " + response.code() + " " + response.message());
                    response.body().close();
                }
            }
        });
    }

    private void loadAgreement() {
        try {
            WampJsonMessage jt = new WampJsonMessage();
            Method method = this.getClass().getDeclaredMethod("onAgreementLoaded", JSONArray.class);
            // Sends object_id to com.bm.agreements with onAgreementLoaded as the reply handler.
            BasicActivity.sendCommand(jt.callDictonary("com.bm.agreements", String.valueOf(this.object_id), this, method));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The payload is element 0 of the array at index 3 of the reply. Here "main" is preferred over
     * "normeren", the reverse of the constructor. isFullAgreementLoaded is set even when neither key
     * is present, which stops further loads.
     */
    public void onAgreementLoaded(JSONArray result) {
        try {
            JSONArray arr = result.getJSONArray(3);
            JSONObject main = arr.getJSONObject(0);
             if(main.has("main")) {
                 JSONObject ag = main.getJSONObject("main");
                 mainagreement = Agreement.fromJSONObject(ag);
             } else if (main.has("normeren")) {
                mainagreement = Agreement.fromJSONObject(main.getJSONObject("normeren"));
            }
            if (main.has("avo")) {
                uvoagreement = Agreement.fromJSONObject(main.getJSONObject("avo"));
            }
            isFullAgreementLoaded = true;
            StaticHelper.SendBroadcastMessage(EventsCodes.ON_AGREEMENT_LOADED);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Never returns null: without an avo agreement, an empty Agreement is created and kept.
     */
    public Agreement getAgreementUVO() {
        if (uvoagreement == null)
            uvoagreement = new Agreement();
        return uvoagreement;
    }

    public void onAnketaSaved(JSONArray js) {
        // Starts with a success label and message and overwrites both when element 0 of index 3
        // carries errorMsg. The finally block broadcasts whichever pair is set at that point.
        JSONObject jresult = new JSONObject();
        try {
            jresult.put("label", "Успешно");
            jresult.put("message", "Анкета сохранена");
            JSONArray arr = js.getJSONArray(3);
            String error = arr.getJSONObject(0).getString("errorMsg");
            jresult.put("label", "Ошибка");
            jresult.put("message", error);

        } catch (JSONException ex) {
            // no errorMsg in the reply: the success message is shown
        } finally {
            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, jresult);
        }
    }

    public void saveAnketa(Agreement agreement) {
        try {
            JSONObject js = agreement.toJsObject();
            // Sends the agreement as a JSON object rather than text to com.bm.form.save. Failures,
            // including a missing handler, are dropped silently.
            BasicActivity.sendCommand(new WampJsonMessage().callDictonary("com.bm.form.save", js, this, this.getClass().getDeclaredMethod("onAnketaSaved", JSONArray.class)));
        } catch (Exception ex) {

        }
    }

    /**
     * Цикл загрузки баланса
     */
    public void onBalanceLoaded(JSONArray js) {
        // The list is cleared before parsing, and ON_BALANCE_LOADED is sent in every case, even
        // for a null or unparsable reply. Listeners may therefore find an empty or partly filled
        // list.
        if (balanceItems == null) balanceItems = new ArrayList<>();
        if (js != null) {
            try {
                this.balanceItems.clear();
                JSONArray values = js.getJSONArray(3);
                JSONArray items = values.getJSONArray(0);
                if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        BalanceItem item = new BalanceItem();
                        item.fromJsonObject(items.getJSONObject(i));
                        balanceItems.add(item);
                    }
                }
            } catch (Exception ex) {

            }
        }
        StaticHelper.SendBroadcastMessage(EventsCodes.ON_BALANCE_LOADED);
    }

    public void CallBalance() {
        try {
            WampJsonMessage jt = new WampJsonMessage();
            Method method = this.getClass().getDeclaredMethod("onBalanceLoaded", JSONArray.class);
            // Requests balance rows for object_id; onBalanceLoaded receives them.
            BasicActivity.sendCommand(jt.callDictonary("com.bm.balance", String.valueOf(this.object_id), this, method));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the whole state with the one parsed from the pushed JSON and notifies ON_CAR_EVENT
     * with object_id. states must already be set, since its coordinates are read before the swap.
     */
    public void updateStates(JSONObject jsObject) {
        ObjectState newstate = new ObjectState(jsObject);
        StaticHelper.getLen(newstate.lat, newstate.lon, states.lat, states.lon);
        states = newstate;
        StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_EVENT, this.object_id);
    }

    /**
     * Clears the shared empty-history flag first so that ranged requests are allowed again. It
     * then uses the demo file or asks the server for the span ending now. Example: with end
     * 1,000,000 seconds, start_unix is 893,600, that is end minus 106400.
     */
    public void CallHistory() {
        StaticData.isHistoryEmpty = false;
        if (getIsDemo()) getHistoryPointsDemo();
        else {
            try {
                JSONObject js = new JSONObject();
                Long end = Calendar.getInstance().getTimeInMillis() / 1000L;
                Long st = end - 106400L;
                js.put("end_unix", end);
                js.put("start_unix", st);
                js.put("object_id", String.valueOf(this.object_id));
                WampJsonMessage jt = new WampJsonMessage();
                Method method = this.getClass().getDeclaredMethod("LoadHistory", JSONArray.class);
                BasicActivity.sendCommand(jt.callDictonary("com.bm.history", js.toString(), this, method));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public void CallHistory(Long st, Long en) {
        // Requests an explicit range only for a non-demo car, only while the shared empty flag is
        // clear, and only when no earlier ranged request still awaits a non-empty reply.
        if (!getIsDemo()) {
            // StaticData.isHistoryEmpty is shared by all cars; CallHistory() clears it.
            if (!StaticData.isHistoryEmpty) {
                try {
                    if (!calledHistory) {
                        calledHistory = true;
                        JSONObject js = new JSONObject();
                        js.put("end_unix", en);
                        js.put("start_unix", st);
                        js.put("object_id", String.valueOf(this.object_id));
                        WampJsonMessage jt = new WampJsonMessage();
                        Method method = this.getClass().getDeclaredMethod("LoadHistory", JSONArray.class);
                        BasicActivity.sendCommand(jt.callDictonary("com.bm.history", js.toString(), this, method));
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Загрузить все сообщения
     **/

    public void loadMessagesTracking(Long start, Long end) {
        // Requests every message between start and end; onPointsLoaded turns them into the track.
        try {
            JSONObject obj = new JSONObject();
            obj.put("end_unix", end);
            obj.put("start_unix", start);
            obj.put("object_id", String.valueOf(this.object_id));
            WampJsonMessage jt = new WampJsonMessage();
            Method method = this.getClass().getDeclaredMethod("onPointsLoaded", JSONArray.class);
            BasicActivity.sendCommand(jt.callDictonary("com.bm.messages", obj.toString(), this, method));
        } catch (Exception ex) {

        }

    }

    /**
     * Replaces messagesList with the points at element 0 of index 3 and sorts them by
     * ObjectState's ordering. A point missing state, event, event2, napr, lat, speed or lon aborts
     * the parse, leaving the list partly filled with no broadcast; ts is optional.
     */
    public void onPointsLoaded(JSONArray js) {
        if (js != null) {
            try {
                this.messagesList.clear();
                JSONArray values = js.getJSONArray(3);
                JSONArray items = values.getJSONArray(0);
                if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject jst = items.getJSONObject(i);
                        ObjectState point = new ObjectState();
                        point.state = jst.getLong("state");
                        point.ev = jst.getLong("event");
                        point.ev2 = jst.getLong("event2");
                        if (jst.has("ts")) {
                            point.gmt = jst.getLong("ts");
                        }
                        point.napr = (float) jst.getDouble("napr");
                        point.lat = jst.getDouble("lat");
                        point.speed = jst.getInt("speed");
                        point.lon = jst.getDouble("lon");
                        this.messagesList.add(point);
                    }
                    Collections.sort(this.messagesList);
                    double dist = 0.0;

                    // Walks backward so each point stores the summed segment lengths from it to
                    // the last point. Example: segments of 1.0 between points 0 and 1 and 2.0
                    // between points 1 and 2 give lengths 3.0, 2.0 and 0.0.
                    for (int i = messagesList.size() - 1; i >= 0; i--) {
                        ObjectState st = messagesList.get(i);
                        if (i == messagesList.size() - 1) {
                            st.setLen(dist);
                        } else {
                            ObjectState prev = messagesList.get(i + 1);
                            dist = dist + StaticHelper.getLen(prev.lat, prev.lon, st.lat, st.lon);
                            st.setLen(dist);
                        }
                    }
                    // Sent only when the reply held points; an empty reply leaves the list cleared
                    // without notice.
                    StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_TRACK_LOADIED);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Appends the parsed points to historyPoints and re-sorts the whole list, so repeated loads
     * accumulate. Only a non-empty reply broadcasts and resets calledHistory. An empty one sets
     * isHistoryEmpty instead.
     */
    public void LoadHistory(JSONArray js) {

        try {
            JSONArray values = js.getJSONArray(3);
            JSONArray items = values.getJSONArray(0);

            if (items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject jst = items.getJSONObject(i);
                    ObjectState point = new ObjectState();
                    point.state = jst.getLong("state");
                    point.ev = jst.getLong("event");
                    point.ev2 = jst.getLong("event2");
                    if (jst.has("ts")) {
                        point.gmt = jst.getLong("ts");
                    }
                    this.historyPoints.add(point);
                }
                Collections.sort(this.historyPoints);
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_HISTORY_LOADED);
                calledHistory = false;
            } else {
                StaticData.isHistoryEmpty = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private ArrayList<BalanceHistoryItem> balanceHistoryItems;

    public void callDetalisationBalanceInfo(Long start, Long end) {
        try {
            // If rows are already cached, ON_DETAIL_BALANCE_LOADED is sent at once so listeners
            // can show them while the request for start to end is pending. onDetailBalanceLoaded
            // then merges the reply.
            if (balanceHistoryItems.size() > 0)
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_DETAIL_BALANCE_LOADED);
            JSONObject obj = new JSONObject();
            obj.put("end_unix", end);
            obj.put("start_unix", start);
            obj.put("object_id", String.valueOf(this.object_id));
            WampJsonMessage jt = new WampJsonMessage();
            Method method = this.getClass().getDeclaredMethod("onDetailBalanceLoaded", JSONArray.class);
            BasicActivity.sendCommand(jt.callDictonary("com.bm.details", obj.toString(), this, method));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList<BalanceHistoryItem> getBalanceHistory() {
        if (balanceHistoryItems == null) balanceHistoryItems = new ArrayList<>();
        return balanceHistoryItems;
    }

    /**
     * Appends older periods to the existing list; a reply that reaches the newest listed row (the
     * same period asked again) replaces the list, so no row appears twice.
     */
    public void onDetailBalanceLoaded(JSONArray data) {
        try {
            JSONArray values = data.getJSONArray(3);
            JSONArray items = values.getJSONArray(0);
            // Example: if the first listed row has action_unix 500, a reply starting at 500 or
            // later replaces the list, while one starting at 300 is appended after it.
            if (items.length() > 0 && !balanceHistoryItems.isEmpty() && items.getJSONObject(0).getLong("action_unix") >= balanceHistoryItems.get(0).action_unix) balanceHistoryItems.clear();

            for (int i = 0; i < items.length(); i++) {
                BalanceHistoryItem part = new BalanceHistoryItem();
                JSONObject js = items.getJSONObject(i);
                part.fromJsonObject(js);
                balanceHistoryItems.add(part);
            }
            StaticHelper.SendBroadcastMessage(EventsCodes.ON_DETAIL_BALANCE_LOADED);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ObjectState getStates() {
        return this.states;
    }

    private HashMap<String, ObjectState> historyCorrectred;

    /**
     * Sends a control command carrying ObjectId and the wanted on/off state, and each handled code
     * maps to its own topic. Every reply goes to CommandResult. The guard command passes the
     * payload as text and the others as a JSONObject; codes not listed send nothing.
     */
    public void SendCommand(EventsCodes command, boolean state) {
        try {
            WampJsonMessage msg = new WampJsonMessage();
            JSONObject jobject = new JSONObject();
            jobject.put("ObjectId", object_id);
            jobject.put("state", state);
            Method method = Car.class.getDeclaredMethod("CommandResult", JSONArray.class);
            switch (command) {
                case ON_CAR_CMD_GUARD:
                    BasicActivity.sendCommand(msg.callDictonary("com.bm.change_guard", jobject.toString(), this, method));
                    break;
                case ON_CAR_CMD_START:
                    BasicActivity.sendCommand(msg.callDictonary("com.bm.change_start", jobject, this, method));
                    break;
                case ON_CAR_CMD_SIREN:
                    BasicActivity.sendCommand(msg.callDictonary("com.bm.change_alarm", jobject, this, method));
                    break;
                case ON_CAR_CMD_SOS:
                    BasicActivity.sendCommand(msg.callDictonary("com.bm.send_sos", jobject, this, method));
                    break;
                case ON_CAR_CMDENGINE:
                    BasicActivity.sendCommand(msg.callDictonary("com.bm.change_engine", jobject, this, method));
                    break;
                case ON_CAR_CMD_SERVICE:
                    BasicActivity.sendCommand(msg.callDictonary("com.bm.change_service", jobject, this, method));
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Shows an error only when element 0 of index 3 carries errorMsg. Any other reply is printed
     * to the log and produces no message.
     */
    public void CommandResult(JSONArray result) {
        JSONObject jresult = new JSONObject();
        try {
            JSONArray arr = result.getJSONArray(3);
            String error = arr.getJSONObject(0).getString("errorMsg");
            jresult.put("label", "Ошибка");
            jresult.put("message", error);
            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, jresult);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("CMDSEND", " result " + result);
        }
    }

    public long getAccessMask() {
        // Unboxes accessMask, so it relies on the constructor having found that key.
        return this.accessMask;
    }

    /**
     * True when value and bit share at least one set bit. Example: value 6 with bit 4 gives true,
     * value 6 with bit 1 gives false, and bit 0 always gives false.
     */
    public static boolean CheckBit(long value, long bit) {
        if ((value & bit) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
