/*
 * Hosts every screen of the app in one fragment container and connects them to a WAMP websocket
 * session and to an HTTP gateway for "kts" logins. A BroadcastReceiver switches on the EventsCodes
 * value in each intent and either refreshes the current fragment or swaps in another one. The
 * websocket and HTTP callbacks below post their results with StaticHelper.SendBroadcastMessage
 * using these same codes. On a websocket login, Connect leads to onConnected, which asks for user
 * info; the user-info reply starts car paging and the position subscription, and each car page
 * ends in ON_CARS_LOADED. The cars, the selected car, the user and the paging flags are static
 * fields, so LogOut, logoutKts and other screens all share them.
 */
package com.normeren.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.normeren.Adapters.CarListAdapter;
import com.normeren.Database.SharedPrefs;
import com.normeren.Database.User;
import com.normeren.Fragments.CabinetFragment;
import com.normeren.Fragments.CabinetFragmentKts;
import com.normeren.Fragments.CarListFragment;
import com.normeren.Fragments.CarManageFragment;
import com.normeren.Fragments.DetalisationFragment;
import com.normeren.Fragments.FragmentAgreeForSmsNotifications;
import com.normeren.Fragments.FragmentBalanceList;
import com.normeren.Fragments.FragmentButtonKts;
import com.normeren.Fragments.FragmentRegistrationStepTwo;
import com.normeren.Fragments.FragmentSelectTarif;
import com.normeren.Fragments.HistoryCarFragment;
import com.normeren.Fragments.HistoryPushFragment;
import com.normeren.Fragments.LoginFragment;
import com.normeren.Fragments.MapViewFragment;
import com.normeren.Fragments.NoConnectionFragment;
import com.normeren.Fragments.ShowAllToMapFragment;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticData;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.Car;
import com.normeren.Models.CurrentUser;
import com.normeren.Models.kts.AgreementKts;
import com.normeren.NormeRenApp;
import com.normeren.R;
import com.normeren.Websocket.ReturnMessageData;
import com.normeren.Websocket.Wamp.WampInterface;
import com.normeren.Websocket.WampCommands;
import com.normeren.Websocket.WampJsonMessage;
import com.normeren.Websocket.WebSocketClient;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicActivity extends FragmentActivity implements WampInterface {

    /**
     * Handlers for subscription events, keyed by the id that onEvent reads from element 1. An
     * entry is stored under its request id first, and OnSubscribed moves it to the server's
     * subscription id. The map is static but is rebuilt in each onCreate.
     */
    private static HashMap<Long, ReturnMessageData> subscribe;
    /**
     * One-shot call handlers keyed by message key. sendCommand fills this map, and onEvent removes
     * an entry once its method has run without throwing.
     */
    private static HashMap<Long, ReturnMessageData> callbacks;

    /**
     * Built in onEvent from element 3 of the GETUSERINFO reply; its id is the topic argument of
     * the positions subscription.
     */
    public static CurrentUser currentUser;
    /**
     * Holds the array parsed from the "data" extra of ON_TARIFFS_LOADED, which the tariff screen
     * reads on update.
     */
    public static JSONArray availableTarifs;
    public static JSONObject registerAgreement;
    /**
     * The car whose screen is open. ON_OPEN_CAR_FRAGMENT reads it, and ON_CAR_EVENT and
     * OnEventsGet compare event ids against it. It stays null until a car is picked.
     */
    public static Car selectedCar;
    /**
     * Every loaded car, keyed by Car.object_id, so a car seen again on a later page replaces the
     * earlier entry. LogOut and logoutKts swap in a new empty map.
     */
    public static ConcurrentHashMap<Long, Car> carslist = new ConcurrentHashMap<>();
    /**
     * Decides whether ON_DISCONNECT replaces the screen with the no-connection fragment. It is
     * cleared by logout, a login error and a KTS login, and set again by onHelloGet and by the
     * user-info reply.
     */
    public static boolean showErrorConnect = true;
    public static WebSocketClient wsClient;
    /**
     * Set by both onDisconnect overloads. onResume then reconnects once and clears the flag.
     */
    private boolean disconnected = false;

    /**
     * When true, the user-info reply restarts paging from offset 0 in all-pages mode. The last,
     * empty page then opens the car named by LoginActivity.intentCarObjectId.
     */
    public static boolean loadingFromNotification;

    /**
     * This activity kept as an Object, passed as the receiver when OnEventsGet is invoked through
     * reflection for the positions subscription.
     */
    private Object instance;

    /**
     * Offset of the next page to request. loadCars sends the current value and then adds
     * object_limit, so the first call asks for offset 0 and leaves the field at 200.
     */
    public static int object_offset = 0;
    private static final int object_limit = 200;
    /**
     * Set once a GETCARLIST reply comes back empty; while it is true, loadCars sends nothing.
     */
    public static boolean allCarsLoaded = false;
    /**
     * When true, each non-empty page immediately requests the next one, so a single start pulls in
     * the whole list.
     */
    public static boolean loadingAllCars = false;

    /**
     * Built in onCreate, registered in onStart and unregistered in onStop, so events are handled
     * only while the activity is started.
     */
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any handlers left by an earlier instance are dropped here. Because sendCommand writes to
        // callbacks, it needs onCreate to have run first.
        subscribe = new HashMap<>();
        callbacks = new HashMap<>();

        // Sets the current activity to be always in portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // One shared client for the whole app; Connect initialises it and LogOut disconnects it.
        wsClient = WebSocketClient.getInstance();
        instance = this;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The fragment now in the container decides, per event, whether to update it in
                // place or to replace it.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentview);
                // Each broadcast must carry an "event" extra holding an EventsCodes value, or this
                // cast and the switch cannot proceed.
                EventsCodes reciever_code = (EventsCodes) intent.getExtras().get("event");

                switch (reciever_code) {
                    case ON_CONNECT:
                        Connect();
                        break;
                    case ON_DISCONNECT:
                        if (showErrorConnect) {
                            ShowFragmentNoConnect();
                        }
                        break;
                    case ON_CARS_LOADED:
                        // The all-cars map stays on screen while its pages load.
                        if (fragment instanceof ShowAllToMapFragment) break;
                        // With an empty back stack, the number of cars picks the first screen.
                        // Several cars show the list, one car is selected and opened directly, and
                        // none ends the process. With entries on the stack, the top one is popped
                        // instead.
                        if (getFragmentManager().getBackStackEntryCount() == 0) {
                            if (carslist.size() > 1) {
                                // The adapter receives a new list copied from the map values. Any
                                // text still in the search field is applied again so the filter
                                // survives the reload.
                                CarListAdapter.getInstance().setCarList(new ArrayList<>(carslist.values()));
                                if (CarListFragment.getInstance().searchfieldcarlist != null && CarListFragment.getInstance().searchfieldcarlist.length() > 0) CarListFragment.getInstance().searchCars(CarListFragment.getInstance().searchfieldcarlist.getText().toString());
                                ShowFragment(R.id.fragmentview, CarListFragment.getInstance());
                            } else if (carslist.size() == 1) {
                                // With exactly one entry, element 0 of the values array is that
                                // car; the broadcast then opens its screen through the
                                // ON_OPEN_CAR_FRAGMENT case.
                                selectedCar = (Car) carslist.values().toArray()[0];
                                StaticHelper.SendBroadcastMessage(EventsCodes.ON_OPEN_CAR_FRAGMENT);
                            } else if (carslist.size() <= 0) {
                                // An account with no cars terminates the whole process rather than
                                // showing an empty list.
                                System.exit(0);
                            }
                        } else {
                            getFragmentManager().popBackStack();
                        }
                        break;
                    case ON_OPEN_CAR_FRAGMENT:
                        // The car's agreement and access map are requested before the screen is
                        // chosen. The allowCarManage rule then selects the management screen when
                        // it is true and the cabinet when it is false.
                        selectedCar.getAgreement();
                        selectedCar.getAccessMap();
                        if (selectedCar.getRules().allowCarManage) {
                            ShowFragment(R.id.fragmentview, CarManageFragment.getInstance());
                        } else {
                            ShowFragment(R.id.fragmentview, CabinetFragment.getInstance());
                        }
                        break;
                    case ON_CAR_TRACK_LOADIED:
                        // A loaded track is drawn only if the map screen is current; otherwise the
                        // event is ignored.
                        if (fragment instanceof MapViewFragment) {
                            ((MapViewFragment) fragment).showTrackToMap();
                        }
                        break;
                    case ON_HISTORY_LOADED:
                        // Repeated history loads refresh the open history screen instead of
                        // stacking another copy.
                        if (fragment instanceof HistoryCarFragment) {
                            HistoryCarFragment.getInstance().updateView();
                        } else {
                            ShowFragment(R.id.fragmentview, HistoryCarFragment.getInstance());
                        }
                        break;
                    case ON_CAR_EVENT:
                        // The "data" extra carries the object_id of the car whose state changed.
                        long objectId = intent.getExtras().getLong("data");

                        // если выбрана одна машина
                        if (selectedCar != null && !(fragment instanceof CarListFragment) && !(fragment instanceof ShowAllToMapFragment)) {
                            // In single-car mode, only events for the selected car refresh the
                            // management or map screen. Events for other cars are dropped.
                            if (objectId == selectedCar.object_id) {
                                if (fragment instanceof CarManageFragment) {
                                    ((CarManageFragment) fragment).refreshView();
                                } else if (fragment instanceof MapViewFragment) {
                                    ((MapViewFragment) fragment).refreshView();
                                }
                            }
                        } else {  // если показан список всех машин или все сразу на карте
                            // In list or all-on-map mode, the screen updates only the car with
                            // this id.
                            if (fragment instanceof CarListFragment) {
                                ((CarListFragment) fragment).updateData(objectId);
                            } else if (fragment instanceof ShowAllToMapFragment) {
                                ((ShowAllToMapFragment) fragment).updateCarsPos(objectId);
                            }
                        }
                        break;
                    case ON_OPEN_EDITANKETA:
                        ShowFragment(R.id.fragmentview, FragmentRegistrationStepTwo.getInstance());
                        break;
                    case ON_TARIFFS_LOADED:
                        try{
                            // The tariffs arrive as a JSON array string. If parsing fails, the
                            // stack trace is printed and the screen stays as it is.
                            availableTarifs = new JSONArray(intent.getExtras().getString("data"));
                            if(fragment instanceof FragmentSelectTarif){
                                ((FragmentSelectTarif)fragment).update();
                            }else{
                                ShowFragment(R.id.fragmentview, FragmentSelectTarif.getInstance());
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case ON_BALANCE_LOADED:
                        ShowFragment(R.id.fragmentview, FragmentBalanceList.getInstance());
                        break;
                    case ON_DETAIL_BALANCE_LOADED:
                        if(fragment instanceof DetalisationFragment){
                            DetalisationFragment.getInstance().update();
                        }else{
                            ShowFragment(R.id.fragmentview, DetalisationFragment.getInstance());
                        }
                        break;
                    case ON_PUSH_HISTORY_LOADED:
                        if(fragment instanceof HistoryPushFragment){
                            HistoryPushFragment.getInstance().updateView();
                        }else{
                            ShowFragment(R.id.fragmentview, HistoryPushFragment.getInstance());
                        }
                        break;
                    case ON_CAR_ADDR_LOADED:
                        try{
                            // The address payload is parsed before dispatch. A parse failure skips
                            // both updates, even though the single-car map does not use the parsed
                            // object.
                            JSONObject response = new JSONObject(intent.getExtras().getString("data"));
                            if(fragment instanceof MapViewFragment){
                                ((MapViewFragment)fragment).updateAddress();
                            }else if(fragment instanceof ShowAllToMapFragment){
                                ((ShowAllToMapFragment)fragment).updateAddress(response);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case ON_OPEN_SMS_SETTINGS:
                        ShowFragment(R.id.fragmentview, FragmentAgreeForSmsNotifications.getInstance());
                        break;
                    case ON_PAYMENT_SUCCESS:
                        // A payment refreshes the cabinet only when it is on screen; no screen
                        // change happens otherwise.
                        if(fragment instanceof CabinetFragment){
                            CabinetFragment.getInstance().update();
                        }
                        break;
                    case ON_KTS_AGREEMENT_LOADED:
                        if(fragment instanceof CabinetFragmentKts){
                            CabinetFragmentKts.getInstance().updateView();
                        }else{
                            ShowFragment(R.id.fragmentview, CabinetFragmentKts.getInstance());
                        }
                        break;
                    case ON_OPEN_BUTTON_KTS_FRAGMENT:
                        ShowFragment(R.id.fragmentview, FragmentButtonKts.getInstance());
                        break;
                    case ON_RECONNECT:
                        // Logins beginning with "kts", in any case, log in again through the HTTP
                        // gateway; every other login reconnects the websocket. The null checks
                        // keep a missing user or login on the websocket path.
                        if (NormeRenApp.currentUser != null && NormeRenApp.currentUser.login != null && NormeRenApp.currentUser.login.toLowerCase().startsWith("kts")) {
                            loginKts(NormeRenApp.currentUser.login, NormeRenApp.currentUser.password);
                        } else {
                            Connect();
                        }
                        break;
                    case ON_AGREEMENT_LOADED:
                        if(fragment instanceof CabinetFragment){
                            CabinetFragment.getInstance().update();
                        }
                        break;
                    case ON_SHOW_ERROR_MESSAGE:
                        try{
                            JSONObject response = new JSONObject(intent.getExtras().getString("data"));
                            // The payload must have "label" and "message" keys. If parsing fails,
                            // no dialog is shown and nothing is logged.
                            StaticHelper.createanotify_single(response.getString("label"), response.getString("message"), context, "");
                        }catch (Exception e){
                        }
                        break;
                    case ON_LOGIN_ERROR:
                        // Clearing the flag first keeps a later disconnect from covering this
                        // error dialog with the no-connection screen.
                        showErrorConnect = false;
                        StaticHelper.createanotify_single("Ошибка", "Неверный логин или пароль", context, "Ок");
                        break;
                    default:
                        break;
                }
            }
        };

        // The colour is read from app resources, so the navigation bar matches the bottom panel.
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorBottomNavPanel));
    }

    @Override
    public void onBackPressed() {
        // Back handling depends on the current screen. The list, and the management screen when
        // the account has at most one car, send the task to the background. Login and
        // no-connection exit the process, and the KTS cabinet asks for confirmation before
        // exiting.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentview);

        // отключаем слушалку гпс если на фрагмент карты
        if (fragment instanceof MapViewFragment) {
            MapViewFragment.getInstance().unRegisterGps();
        }

        if (fragment instanceof CarListFragment) {
            moveTaskToBack(true);
        } else if (fragment instanceof CarManageFragment && carslist.size() <= 1) {
            moveTaskToBack(true);
        } else if (fragment instanceof LoginFragment) {
            System.exit(0);
        } else if (fragment instanceof NoConnectionFragment) {
            System.exit(0);
        }  else if(fragment instanceof CabinetFragmentKts){
            StaticHelper.createanotify_double("Выход", "Вы хотите выйти?", this, "Выход", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.exit(0);
                }
            });
        }else {
            // On other screens, the support back stack is popped if it has entries; otherwise the
            // default handler runs.
            if(getSupportFragmentManager().getBackStackEntryCount() == 0)
                super.onBackPressed();
            else
                getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {

        // From Android 13, the receiver is registered with RECEIVER_NOT_EXPORTED so it does not
        // accept broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, StaticData.broadcastfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, StaticData.broadcastfilter);
        }

        // Becomes 1 when location or notification permission is missing. The dialog, and with it
        // the request, appears only in that case, so the other permissions are asked for only
        // alongside those two.
        int askUser = 0;
        int MY_REQUEST_CODE_REQUEST = 9897;
        ArrayList<String> permissions = new ArrayList();
        StringBuilder text  = new StringBuilder();

        // Body of the explanation dialog; one line is appended for each reason that applies.
        text.append("Для полноценной работы приложения требуется предоставить разрешения на:");

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            askUser = 1;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            askUser = 1;
        }

        if (askUser != 0){
            text.append("\n- доступ к местоположению для отображения пользователя на карте или отправки тревог через функционал КТС");
        }

        // The foreground-service check is only made from API 28, and the notification check at 372
        // only from API 33.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.FOREGROUND_SERVICE)
                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 28) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 33) {
            permissions.add(android.Manifest.permission.POST_NOTIFICATIONS);
            text.append("\n- доставку уведомлений  для своевременного оповещения о тревогах и событиях");
            askUser = 1;
        }

        if (!permissions.isEmpty()) {
            // Copies the list into the String array that requestPermissions needs.
            String[] perms = new String[permissions.size()];
            for (int i = 0; i < permissions.size(); i++) {
                perms[i] = permissions.get(i);
            }
            if (askUser != 0) {
                // The click handler expects the clicked view's tag to hold the dialog. The answer
                // comes back with request code 9897, which onRequestPermissionsResult passes
                // straight to super.
                StaticHelper.createanotify_double("Внимание", text.toString(), this, "Ок", view -> {
                    ((AlertDialog) view.getTag()).dismiss();
                    ActivityCompat.requestPermissions(this, perms, MY_REQUEST_CODE_REQUEST);
                });
            }
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so the receiver is never left registered after
        // the activity stops.
        unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * Every screen change goes through here. The fragment replaces the container content and the
     * transaction joins the back stack, so Back returns to the previous screen.
     */
    public void ShowFragment(int id, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.getFragments().clear();

        FragmentTransaction ft = fm.beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);

        // addToBackStack(null) records the replacement without a name, so popBackStack restores
        // the fragment that was there before.
        ft.replace(R.id.fragmentview, fragment).addToBackStack(null);
        ft.show(fragment);

        ft.commit();
    }

    /**
     * Unlike ShowFragment, this does not add to the back stack. onBackPressed exits the process
     * when this screen is current.
     */
    public void ShowFragmentNoConnect() {
        Fragment fragment = NoConnectionFragment.getInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentview, fragment);
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
    }

    public void getAllowedFragment(){

    }

    /**
     * Only non-"kts" users with a non-empty login and password reach the websocket. Init receives
     * the credentials with this activity as listener, and connect then leads to onConnected. A
     * null user, or any exception, is caught and only printed.
     */
    public void Connect() {
        try {
            if (NormeRenApp.currentUser.login != null && NormeRenApp.currentUser.login.length() > 0 && !NormeRenApp.currentUser.login.toLowerCase().startsWith("kts") && NormeRenApp.currentUser.password != null && NormeRenApp.currentUser.password.length() > 0) {
                wsClient.Init(new URI("wss://app.vehicle-monitor.example/"), NormeRenApp.currentUser.login, NormeRenApp.currentUser.password, this);
                wsClient.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs out a websocket user. It sends the logout call with the push token, resets the user and
     * paging state, and deletes the Firebase token. Saved credentials are cleared only when asked.
     */
    public static void LogOut(boolean clearSharedPrefs){
        // The logout message is built from NormeRenApp.token before any state is reset.
        ReturnMessageData logoutMessage = new WampJsonMessage().callDictonary("com.user.logout", NormeRenApp.token, null, null);
        wsClient.send(logoutMessage.Send);

        NormeRenApp.currentUser = new User();
        carslist = new ConcurrentHashMap<>();
        object_offset = 0;
        allCarsLoaded = false;
        FirebaseMessaging.getInstance().deleteToken();

        if(clearSharedPrefs){
            NormeRenApp.clearUserData();
        }

        // The flag is cleared before disconnecting, so the ON_DISCONNECT that follows does not
        // show the no-connection screen.
        showErrorConnect = false;

        wsClient.disconnect();
    }

    /**
     * Logs out a KTS user without touching the websocket. It resets paging, optionally clears
     * saved data and posts delete_session to the gateway. The reply is ignored either way.
     */
    public static void logoutKts(boolean clearSharedPrefs){
        carslist = new ConcurrentHashMap<>();
        object_offset = 0;
        allCarsLoaded = false;

        if(clearSharedPrefs){
            NormeRenApp.clearUserData();
        }

        OkHttpClient client = new OkHttpClient();
        // Limits the client to HTTP/1.1; loginKts sets up its client the same way.
        client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        MediaType JSON = MediaType.parse("application/json");

        JSONObject object = new JSONObject();
        try {
            object.put("method", "delete_session");
            // The session and user ids are read here, before the user object is replaced on the
            // next lines, so the request still names the old session.
            object.put("session_id", NormeRenApp.currentUser.sessionIdKts);
            object.put("user_id", NormeRenApp.currentUser.userIdKts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NormeRenApp.currentUser = new User();

        RequestBody body  = RequestBody.create(JSON, object.toString());

        Request request = new Request.Builder()
                .url("https://bill.vehicle-monitor.example/api/kts__gw.php")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {

            }
        });
    }

    /**
     * Reads the login form and trims both fields, then stores them on the shared user. It saves or
     * clears the stored login according to the switch, then routes "kts" logins to the HTTP
     * gateway and all others to the websocket.
     */
    public void Login() {
        try {
            EditText loginInput = findViewById(R.id.loginInput2);
            EditText passwordInput = findViewById(R.id.passwordInput2);

            if (loginInput != null && passwordInput != null) {
                String login = loginInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();

                NormeRenApp.currentUser.login = login;
                NormeRenApp.currentUser.password = password;

                SwitchCompat saveSwitch = findViewById(R.id.savepasswordswitch);
                // Without the switch in the layout, the saved data is left unchanged.
                if (saveSwitch != null) {
                    if (saveSwitch.isChecked()) {
                        NormeRenApp.saveLogin();
                    } else {
                        NormeRenApp.clearUserData();
                    }
                }

                if (login.toLowerCase().startsWith("kts")) {
                    loginKts(login, password);
                } else {
                    Connect();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chains two POSTs to the gateway. A successful login stores the session fields, then
     * get_agr_data loads the main agreement and devices and broadcasts ON_KTS_AGREEMENT_LOADED.
     * Network errors and replies without "res" equal to "OK" broadcast ON_SHOW_ERROR_MESSAGE. The
     * callbacks run on OkHttp worker threads, so they report only through broadcasts.
     */
    void loginKts(String login, String password){
        // KTS logins do not use the websocket, so disconnect events must not show the
        // no-connection screen.
        showErrorConnect = false;
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "login");
            jsonObject.put("login", login);
            jsonObject.put("passw", password);

            OkHttpClient client = new OkHttpClient();
            client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));

            MediaType JSON = MediaType.parse("application/json");

            RequestBody body  = RequestBody.create(JSON, jsonObject.toString());
            Request request = new Request.Builder()
                    .url("https://bill.vehicle-monitor.example/api/kts__gw.php")
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    try{
                        JSONObject errorData = new JSONObject();
                        errorData.put("label", "Ошибка");
                        errorData.put("message", String.format("Не удалось подключиться к серверу \n%s", e.getMessage()));
                        StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, errorData);
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // Success needs both an HTTP success status and "res" equal to "OK";
                        // otherwise the server's "msg" text is shown. A body that is not JSON
                        // raises JSONException, which is only printed.
                        if(response.isSuccessful() && jsonObject.get("res").equals("OK")){
                            Log.d("response", String.format("sessionId = %s", jsonObject.getInt("session_id")));
                            // The integer session id saved here is what the agreement request and
                            // logoutKts send back.
                            NormeRenApp.currentUser.sessionIdKts = jsonObject.getInt("session_id");
                            NormeRenApp.currentUser.userIdKts = jsonObject.getInt("user_id");
                            NormeRenApp.currentUser.roleKts = jsonObject.getInt("role");
                            NormeRenApp.currentUser.nameKts = jsonObject.getString("name");

                            JSONObject agreementRequest = new JSONObject();
                            agreementRequest.put("session_id", NormeRenApp.currentUser.sessionIdKts);
                            agreementRequest.put("method", "get_agr_data");
                            // The second request reuses the same client and media type and sends
                            // only the session id and method.
                            Request request = new Request.Builder()
                                    .url("https://bill.vehicle-monitor.example/api/kts__gw.php")
                                    .post(RequestBody.create(JSON, agreementRequest.toString()))
                                    .build();
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Request request, IOException e) {
                                    try{
                                        JSONObject errorData = new JSONObject();
                                        errorData.put("label", "Ошибка");
                                        errorData.put("message", String.format("Не удалось получить данные пользователя \n%s", e.getMessage()));
                                        StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, errorData);
                                    }catch (JSONException ex){
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onResponse(Response response) throws IOException {
                                    try{
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        if(response.isSuccessful() && jsonObject.get("res").equals("OK")){
                                            // The "main_agr" object and each entry of "devices" go
                                            // through AgreementKts.fromJSONObject. The device list
                                            // replaces carListKts as a whole.
                                            NormeRenApp.currentUser.agreementKts = AgreementKts.fromJSONObject(jsonObject.getJSONObject("main_agr"));
                                            List<AgreementKts> carList = new ArrayList<>();
                                            JSONArray array = jsonObject.getJSONArray("devices");
                                            for(int index = 0; index < array.length(); index++){
                                                carList.add(AgreementKts.fromJSONObject(new JSONObject(array.get(index).toString())));
                                            }
                                            NormeRenApp.currentUser.carListKts = carList;

                                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_KTS_AGREEMENT_LOADED);
                                        }else{
                                            JSONObject errorData = new JSONObject();
                                            errorData.put("label", "Ошибка");
                                            errorData.put("message", jsonObject.getString("msg"));
                                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, errorData);
                                        }
                                    }catch (JSONException ex){
                                        ex.printStackTrace();
                                    }
                                }
                            });

                        }else{
                            JSONObject errorData = new JSONObject();
                            errorData.put("label", "Ошибка");
                            errorData.put("message", jsonObject.getString("msg"));
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, errorData);
                        }
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects only after onDisconnect has fired, so an ordinary resume does not open a
        // second connection.
        if (disconnected) {
            Connect();
            disconnected = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Code 9898 restarts map location updates only if the first result is fine location and
        // was granted. Code 9899 starts KTS location updates unless they are already running.
        if(requestCode == 9898){
            if (permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MapViewFragment.getInstance().startLocationUpdate();
            }
        }else if(requestCode == 9899){
            // Location updates start unless the KTS button screen is already tracking
            // location.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !FragmentButtonKts.getInstance().isLocationUpdating()){
                FragmentButtonKts.getInstance().startLocationUpdate();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void OnSubscribed(JSONArray result) {
        try {
            Long newkey = result.getLong(2);
            Long oldKey = result.getLong(1);
            ReturnMessageData actevent = subscribe.get(oldKey);
            subscribe.remove(oldKey);

            subscribe.put(newkey, actevent);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHelloGet(JSONArray result) {
        // The session handshake arrived, so later disconnects may show the no-connection screen
        // again.
        showErrorConnect = true;
    }

    /**
     * The handler is stored before the message is sent, so a fast reply still finds its entry in
     * onEvent.
     */
    public static void sendCommand(ReturnMessageData mess){
        callbacks.put(mess.key, mess);
        WebSocketClient.getInstance().send(mess.Send);
    }

    public void onTokenSend(JSONArray result){

    }

    /**
     * Dispatches an incoming message by the key in element 1. Subscription handlers are tried
     * first and are kept for later events; one-shot callbacks are tried next and removed after
     * they run. Any remaining key is matched against the fixed WampCommands codes, and unknown
     * keys are ignored.
     */
    @Override
    public void onEvent(JSONArray result) {
        try {

            Long key = result.getLong(1);

            if (subscribe.containsKey(key)) {
                try {
                    subscribe.get(key).method_call.invoke(subscribe.get(key).reciver, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            if(callbacks.containsKey(key)){
                try {
                    callbacks.get(key).method_call.invoke(callbacks.get(key).reciver, result);
                    // Removal follows the invoke inside the same try, so a handler that throws
                    // keeps its entry.
                    callbacks.remove(key);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            WampCommands command = WampCommands.getValue(key.intValue());
            if (command == null) {
                return;
            }

            switch (command) {
                case GETUSERINFO:
                    showErrorConnect = true;
                    // The reply marks the session as live, builds the user from element 3 and
                    // requests the first car page.
                    currentUser = new CurrentUser(result.getJSONArray(3));

                    // если загрузка с уведомления то сразу же загружаем все машины
                    if (loadingFromNotification) {
                        object_offset = 0;
                        loadingAllCars = true;
                        allCarsLoaded = false;
                    }

                    loadCars();
                    // With every page already loaded (a reconnect), the screens are told the cars are there.
                    if (allCarsLoaded) StaticHelper.SendBroadcastMessage(EventsCodes.ON_CARS_LOADED);

                    // The Firebase token is fetched only when a saved user with a non-empty login
                    // exists; the reply arrives asynchronously.
                    if (!android.text.TextUtils.isEmpty(NormeRenApp.db.loadUser().login)) {
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w("FCMINIT", "getInstanceId failed", task.getException());
                                    // A failed token task only warns the user; the session carries
                                    // on without push registration.
                                    StaticHelper.createanotify_single("Внимание", "Push-уведомления недоступны! \nВероятно, на устройстве отсутствуют необходимые Google-сервисы.", BasicActivity.this, "Ок");
                                } else {
                                    NormeRenApp.token = task.getResult();
                                    Log.d(getClass().getName(), NormeRenApp.token);

                                    try {
                                        WampJsonMessage message = new WampJsonMessage();
                                        JSONObject data = new JSONObject();

                                        data.put("token", NormeRenApp.token);

                                        // With a saved zone, the offset comes from that zone's
                                        // entry in R.array.timeZones. Characters 4–9 are taken,
                                        // and the sign with the next two is parsed. For example,
                                        // "+03:00" there gives 3.
                                        data.put("timezone", "" + ((SharedPrefs.read("timeZone", -1) != -1)
                                                ? Integer.parseInt(getResources().getStringArray(R.array.timeZones)[SharedPrefs.read("timeZone", 1)].subSequence(4, 10).toString().substring(0,3)) :
                                                TimeZone.getDefault().getRawOffset() / 3600000));


                                        // The installed versionName is sent with the token so the
                                        // server knows the app build.
                                        data.put("app_version", NormeRenApp.getContext().getPackageManager().getPackageInfo(NormeRenApp.getContext().getPackageName(), 0).versionName);

                                        // The message names onTokenSend as its handler but is sent
                                        // directly, so nothing is added to callbacks for it.
                                        ReturnMessageData mess = message.callDictonary("com.user.android_token", data, this, BasicActivity.this.getClass().getMethod("onTokenSend", JSONArray.class));
                                        wsClient.send(mess.Send);
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    // Subscribes to positions for this user's id under the fixed key 123.
                    // OnEventsGet is looked up by reflection and invoked on instance when events
                    // arrive, and OnSubscribed later moves the entry from 123 to the server id.
                    ReturnMessageData subscribeMessage = new WampJsonMessage().subscribe("com.bm.positions_by_user", String.valueOf(currentUser.id), instance, BasicActivity.class.getDeclaredMethod("OnEventsGet", JSONArray.class), 123);
                    subscribe.put(123L, subscribeMessage);
                    WebSocketClient.getInstance().send(subscribeMessage.Send);

                    break;
                case GETCARLIST:
                    // Element 3 holds a string whose first item is itself JSON text, so it is
                    // parsed a second time.
                    JSONArray cars = new JSONArray(result.getJSONArray(3).getString(0));
                    // если список машин больше 0 то загружаем инфу для каждой машины
                    if(cars.length() > 0){
                        JSONObject carJson;
                        if (carslist == null) {
                            carslist = new ConcurrentHashMap();
                        }
                        // Each car is put under its object_id, so a repeated id overwrites the
                        // earlier entry. For 450 cars in all-pages mode, pages at offsets 0, 200
                        // and 400 arrive with data and the page at offset 600 is empty.
                        for (int i = 0; i < cars.length(); ++i) {
                            carJson = cars.getJSONObject(i);
                            Car car = new Car(carJson);
                            carslist.put(car.object_id, car);
                        }
                        if(loadingAllCars){
                            loadCars();
                        }
                    }else{
                        // пустая страница: все машины загружены
                        runOnUiThread(() -> {
                            if( getSupportFragmentManager().findFragmentById(R.id.fragmentview) instanceof CarListFragment){
                                CarListFragment.getInstance().progressBarLayout.setVisibility(View.GONE);
                            }
                        });

                        // An empty page ends paging: later loadCars calls do nothing until the
                        // offset and flag are reset.
                        allCarsLoaded = true;
                        loadingAllCars = false;
                        if(loadingFromNotification){
                            // The car from the notification is opened directly, and the return
                            // skips the ON_CARS_LOADED broadcast.
                            if(LoginActivity.intentCarObjectId != null && carslist.containsKey(Long.parseLong(LoginActivity.intentCarObjectId))){
                                selectedCar = carslist.get(Long.parseLong(LoginActivity.intentCarObjectId));
                                StaticHelper.SendBroadcastMessage(EventsCodes.ON_OPEN_CAR_FRAGMENT);
                                return;
                            }
                        }
                    }

                    try {
                        if (carslist == null) {
                            JSONObject errorData = new JSONObject();
                            errorData.put("label", "Ошибка");
                            errorData.put("message", "нет машин на аккаунте");
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, errorData);
                        }else{
                            // This is broadcast after every page, the empty last page included, so
                            // the list screen rebuilds as pages arrive.
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_CARS_LOADED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the next page of up to 200 cars, unless every page has been loaded. The
     * WampCommands GETCARLIST value serves as the message id, so onEvent routes the reply to the
     * GETCARLIST case.
     */
    public static void loadCars(){
        if(!allCarsLoaded){
            try {
                JSONObject params = new JSONObject();
                params.put("offset", object_offset).put("limit",  object_limit);
                Log.d("getcarlist", "offset " + object_offset);
                // The offset is advanced before the reply arrives, so back-to-back calls ask for
                // consecutive pages rather than the same one.
                object_offset += object_limit;
                ReturnMessageData request = new WampJsonMessage(WampCommands.GETCARLIST.getValue()).callDictonary("com.bm.objects", params.toString(), null, null);
                wsClient.send(request.Send);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles position events. Element 4 holds an array of state objects identified by "objID".
     * States for cars not in carslist are skipped, and only a change to the selected car is
     * broadcast. Any exception ends the loop without being logged.
     */
    public void OnEventsGet(JSONArray result) {
        try {
            JSONArray data = result.getJSONArray(4);

            for (int i = 0; i < data.length(); i++) {
                JSONObject carState = data.getJSONObject(i);
                if (carState != null) {
                    Long key = carState.getLong("objID");
                    if (carslist.get(key) != null) {
                        carslist.get(key).updateStates(carState);
                        if (selectedCar != null) {
                            // The boxed key is unboxed to compare with the long object_id, so
                            // equal ids match by value.
                            if (key == selectedCar.object_id) {
                                StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_EVENT, Long.valueOf(selectedCar.object_id));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onErrorEvent(JSONArray result) {
        try{
            if(result.getInt(0) == 8 && result.getInt(1) == 48){
                JSONObject errorData = new JSONObject();
                errorData.put("label", "Ошибка");
                errorData.put("message", result.getJSONArray(result.length() - 1).getString(0));
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, errorData);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        Log.d("WAERROR", result.toString());
        if (result.toString().indexOf("wamp.error.authorization_failed") > -1) {
            StaticHelper.SendBroadcastMessage(EventsCodes.ON_LOGIN_ERROR);
        } else if (result.toString().indexOf("wamp.error.authentication_failed") > -1) {
            StaticHelper.SendBroadcastMessage(EventsCodes.ON_LOGIN_ERROR);
        } else if (result.toString().indexOf("wamp.error.not_authorized") > -1) {
            StaticHelper.SendBroadcastMessage(EventsCodes.ON_LOGIN_ERROR);
        }
    }

    @Override
    public void onDisconnect() {
        // Marks the session as lost so onResume reconnects, and lets the receiver decide whether
        // to show the no-connection screen.
        disconnected = true;
        StaticHelper.SendBroadcastMessage(EventsCodes.ON_DISCONNECT);
    }

    @Override
    public void onDisconnect(String reason) {
        disconnected = true;
        StaticHelper.SendBroadcastMessage(EventsCodes.ON_DISCONNECT);
    }

    @Override
    public void onConnected() {
        Log.d(getClass().getName(), "onConnected");
        // The first call after connecting asks for user info under the GETUSERINFO id; its reply
        // starts car loading and the subscription.
        String call = WampJsonMessage.callFunction(WampCommands.GETUSERINFO.getValue(), "com.user.info", null);
        wsClient.send(call);
    }

    @Override
    public void onFailConnect() {
        Log.d("onFailConnect ", " onFailConnect ");
    }


    @Override
    public void onError(Exception error) {
        Log.d("onError ", " message " + error.getMessage());
    }

    @Override
    public void onError(String message) {
        Log.d("message ", " message " + message);
    }

    @Override
    public void onMessage(String message) {
        Log.d("message ", " message " + message);
    }

    @Override
    public void onMessage(byte[] message) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        String objID = intent.getStringExtra("CarObjectId");
        if(objID != null){
            if(carslist.containsKey(Long.parseLong(objID))){
                selectedCar = carslist.get(Long.parseLong(objID));
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_OPEN_CAR_FRAGMENT);
            }
        }
    }

    @Override
    public void onChallenge(String challenge) {

    }

    @Override
    public void onStartConnect() {

    }
}
