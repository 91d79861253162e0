/*
 * Shows the selected car and the device's current street address, and sends an SOS alarm when the
 * user holds a Lottie animation until it finishes. onResume checks location permission, takes a
 * one-shot high-accuracy fix, and then registers continuous fused-location updates. Each fix is
 * stored in NormeRenApp.currentUser.locationKts, turned into an address through HttpClientAddr,
 * and, while an alarm is active, posted to the gateway as update_position. A completed hold posts
 * create_alarm, and an OK reply sets isAlarmActive, which swaps in the busy animation. onPause
 * hands tracking to ForegroundService while an alarm is active, and onResume stops that service
 * again.
 */
package com.normeren.Fragments;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.normeren.Activity.BasicActivity;
import com.normeren.Database.SharedPrefs;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.ForegroundService;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.kts.AgreementKts;
import com.normeren.NormeRenApp;
import com.normeren.R;
import com.normeren.Websocket.HttpClientAddr;
import com.normeren.Websocket.HttpEvents;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared fragment, obtained through getInstance, that holds both its views and the alarm
 * flags, so the flags outlive any single view created for it.
 */
public class FragmentButtonKts extends Fragment {
    /**
     * Set false when a hold starts and true when the hold animation completes. onAnimationCancel
     * reads it so that releasing after a finished hold shows no hint. It is also cleared from an
     * OkHttp callback thread, which is why it is volatile.
     */
    private volatile boolean isAlarmCalled = false;
    private boolean isServiceStarted = false;
    /**
     * True once the server confirms an alarm (create_alarm OK) or a position update
     * (update_position OK), and false after a WARN reply. It chooses the busy or SOS animation,
     * decides whether each fix is posted, and decides whether onPause starts the foreground
     * service.
     */
    private volatile boolean isAlarmActive = false;
    /**
     * True only after requestLocationUpdates has been called. It is reset by onPause, onStop and
     * onDestroy, and callers check it so the same callback is not registered twice.
     */
    private boolean isLocationUpdating = false;
    private ImageButton buttonOpenCabinet;
    private TextView textViewCarName,textViewCarNumber;
    private TextView textViewAddress,textViewAddressTitle;
    private LottieAnimationView sosAnimation,sosAnimationBusy;
    private AgreementKts selectedCar;
    private LocationManager locationManager;
    /**
     * Created lazily by getInstance and then returned on every later call.
     */
    private static FragmentButtonKts instance;
    private Vibrator vibrator;
    private FusedLocationProviderClient locationProviderClient;
    /**
     * Static, but reassigned in each onViewCreated, so the removal calls in the lifecycle methods
     * act on the callback from the most recent view.
     */
    private static LocationCallback locationCallback;
    private ImageButton buttonSosInactive;
    /**
     * Sent as the "method" field of the request body, and compared with equals in the response
     * callbacks to pick the handling path.
     */
    public final String CREATE_ALARM="create_alarm";
    public final String UPDATE_POSITION="update_position";



    public boolean isLocationUpdating() {
        return isLocationUpdating;
    }

    public void setLocationUpdating(boolean locationUpdating) {
        isLocationUpdating = locationUpdating;
    }

    /**
     * Returns the same fragment on every call after the first, so isAlarmActive and the other
     * flags carry over whenever this screen is shown again.
     */
    public static FragmentButtonKts getInstance(){
        if(instance==null){
            instance = new FragmentButtonKts();
        }
        return instance;
    }

    public boolean isAlarmCalled() {
        return isAlarmCalled;
    }

    public void setAlarmCalled(boolean alarmCalled) {
        isAlarmCalled = alarmCalled;
    }

    public boolean isAlarmActive() {
        return isAlarmActive;
    }

    public void setAlarmActive(boolean alarmActive) {
        isAlarmActive = alarmActive;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_button,container,false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built on the application context rather than the activity, so these clients do not
        // depend on the current activity instance.
        locationProviderClient = LocationServices.getFusedLocationProviderClient(NormeRenApp.getContext());
        locationManager = (LocationManager) NormeRenApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Requires a selected car to already be set on the current user. Its series and
        // registration number fill the header, and its id is sent with every request.
        selectedCar = NormeRenApp.currentUser.selectedCarKts;
        buttonOpenCabinet = view.findViewById(R.id.imageButtonCabinet);
        textViewCarName = view.findViewById(R.id.textViewCarTitleKts);
        textViewCarName.setText(selectedCar.car_brand_serie);
        textViewCarNumber = view.findViewById(R.id.textViewCarNumKts);
        textViewCarNumber.setText(selectedCar.car_reg_num);
        textViewAddress = view.findViewById(R.id.textViewAddressKts);
        textViewAddressTitle = view.findViewById(R.id.textViewAddressTitleKts);
        sosAnimation = view.findViewById(R.id.lottie_sos_animation);
        sosAnimationBusy = view.findViewById(R.id.lottie_sos_animation_busy);
        buttonSosInactive = view.findViewById(R.id.alarmButtonKtsInactive);
        // This placeholder is shown instead of the SOS animation while there is no usable fix or
        // address. Tapping it explains the wait and starts continuous updates if they are not
        // already running.
        buttonSosInactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StaticHelper.makeToast("Ожидание сигнала GPS или подключения к интернету");
                if(!isLocationUpdating){
                    startLocationUpdate();
                }
            }
        });
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Pressing starts the hold animation and releasing cancels and rewinds it. Returning true
        // consumes the event, so the view gets no separate click. Lifting early leads to
        // onAnimationCancel, and holding to the end leads to onAnimationEnd, which sends the
        // alarm.
        sosAnimation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    sosAnimation.playAnimation();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    sosAnimation.cancelAnimation();
                    sosAnimation.setProgress(0);
                }
                return true;
            }
        });
        sosAnimation.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Cleared at the start of every hold so that a release before the end counts as an
                // unfinished hold.
                isAlarmCalled = false;
                // VibrationEffect exists only from API 26. Older devices take the deprecated
                // millisecond overload instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100,VibrationEffect.DEFAULT_AMPLITUDE));
                }else{
                    vibrator.vibrate(100);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Set before the alarm request, so the ACTION_UP that follows a completed hold
                // does not show the hold hint.
                isAlarmCalled = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(400,VibrationEffect.DEFAULT_AMPLITUDE));
                    // Waveform timings alternate off and on: 0 ms delay, 100 ms vibrate, 100 ms
                    // pause, 300 ms vibrate. A repeat index of -1 plays it once.
                    long[]pattern = {0,100,100,300};
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern,-1));
                }else{
                    vibrator.vibrate(500);
                }

                // Rewinds to the first frame so the next press replays the whole hold.
                sosAnimation.setProgress(0);
                // sendHttpRequest reads currentUser.locationKts for the coordinates.
                sendHttpRequest(CREATE_ALARM);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Shows the hold-longer hint only when the hold did not reach the end.
                if(!isAlarmCalled){
                    StaticHelper.makeToast("Удерживайте кнопку для отправки тревоги");
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // The busy animation replaces the SOS animation while an alarm is active. Tapping it only
        // reminds the user that the alarm was already sent.
        sosAnimationBusy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StaticHelper.makeToast("Тревога уже отправлена, ожидайте");
            }
        });

        buttonOpenCabinet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cabinet button only broadcasts an event code. Whatever listens for it
                // decides what happens next.
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_KTS_AGREEMENT_LOADED);
            }
        });

        // Registered with the main looper in startLocationUpdate, so these callbacks can update
        // views directly.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                if(locationResult.getLocations()!=null){
                    // The latest fix is what sendHttpRequest later reads for lat and lon.
                    NormeRenApp.currentUser.locationKts = locationResult.getLastLocation();
                    getAddress(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude());
                    // Brings the busy and SOS views back in line with the alarm flag on every fix.
                    setButtonBusy(isAlarmActive);
                    // While an alarm is active, every fix is posted. At the requested 500 ms
                    // interval that is roughly two posts a second, and more if fixes arrive at the
                    // 100 ms minimum.
                    if(isAlarmActive){
                        sendHttpRequest(UPDATE_POSITION);
                    }
                }
            }

            @Override
            public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                // When location becomes unavailable, the address lines are hidden and the inactive
                // placeholder is shown. openLocationSettings prompts only if the GPS provider is
                // off.
                if(!locationAvailability.isLocationAvailable()){
                    setButtonActive(false);
                    textViewAddress.setVisibility(View.GONE);
                    textViewAddressTitle.setVisibility(View.GONE);
                    openLocationSettings();
                }else{
                    StaticHelper.makeToast("Геопозиция доступна, производится определение...");
                }
            }
        };
    }

    /**
     * Switches only between the SOS and busy animations and leaves the inactive placeholder as it
     * is. Called with false, it makes the SOS animation visible even without a fix.
     */
    private void setButtonBusy(boolean isAlarmActive) {
        if(isAlarmActive){
            sosAnimation.setVisibility(View.GONE);
            sosAnimationBusy.setVisibility(View.VISIBLE);
        }else{
            sosAnimation.setVisibility(View.VISIBLE);
            sosAnimationBusy.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between the inactive placeholder and the SOS animation and does not touch the busy
     * animation.
     */
    private void setButtonActive(boolean value){
        if(!value){
            buttonSosInactive.setVisibility(View.VISIBLE);
            sosAnimation.setVisibility(View.GONE);
        } else {
            buttonSosInactive.setVisibility(View.GONE);
            sosAnimation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverse-geocodes asynchronously. The reply's "address" object becomes "road house_number".
     * For example, road "Lenina" with house_number "5" gives "Lenina 5", a house number with no
     * road gives " 5", and neither gives "lat, lon". Results arrive in callbacks, so view changes
     * are posted with runOnUiThread.
     */
    public void getAddress(double lat, double lon) {
// A one-element array lets the Runnable below read a value that is assigned inside the callback,
// since captured locals must be effectively final.
@SuppressLint("SetTextI18n")  final String[] finalCompleteaddr = new String[1];
       try {
           HttpClientAddr.getInstance().get_address(lat, lon, new HttpEvents() {
               @Override
               public void OnAddress(String addr) {
                   JSONObject object;

                   String road = "";
                   String house = "";
                   try {
                       object = new JSONObject(addr);
                       object = object.getJSONObject("address");

                       road = road + (object.has("road") ? object.getString("road") : "");
                       // The house number is prefixed with a space even when there is no road, so
                       // the result is only empty when both keys are missing.
                       road = road + (object.has("house_number") ? " " + object.getString("house_number") : "");

                       String completeaddr = road;

                       //если пустые значения при получении
                       if (completeaddr.equals("")) {
                           // Falls back to raw coordinates, for example 55.75 and 37.61 give
                           // "55.75, 37.61".
                           completeaddr = lat + ", " + lon;
                       }
                       finalCompleteaddr[0] = completeaddr;
                       // A resolved address is what enables the SOS animation here, through
                       // setButtonActive(true).
                       getActivity().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               textViewAddressTitle.setVisibility(View.VISIBLE);
                               textViewAddress.setVisibility(View.VISIBLE);
                               textViewAddress.setText(finalCompleteaddr[0]);
                               setButtonActive(true);
                           }
                       });
                   } catch (JSONException e) {
                       e.printStackTrace();
                       getActivity().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               textViewAddressTitle.setVisibility(View.GONE);
                               textViewAddress.setVisibility(View.VISIBLE);
                               textViewAddress.setText("Отсутствует подключение к интернету \nили возможность определить местоположение");
                               setButtonActive(false);
                           }
                       });
                   }
               }

               @Override
               public void onException(Exception e) {
                   getActivity().runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           textViewAddressTitle.setVisibility(View.GONE);
                           textViewAddress.setVisibility(View.VISIBLE);
                           textViewAddress.setText("Отсутствует подключение к интернету \nили возможность определить местоположение");
                           setButtonActive(false);
                           StaticHelper.makeToast(e.getMessage());
                       }
                   });
               }
           });
       }catch (Exception e){
           textViewAddressTitle.setVisibility(View.GONE);
           textViewAddress.setVisibility(View.GONE);
       }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the fragment is visible again it tracks location itself, so the service that
        // onPause started is stopped.
        if (isServiceStarted) {
            Intent serviceIntent = new Intent(getContext(), ForegroundService.class);
            getActivity().stopService(serviceIntent);
            isServiceStarted = false;
        }
        // Restores busy or SOS according to the alarm flag before location is requested again.
        setButtonBusy(isAlarmActive);
        requestLocation();
    }

    @SuppressLint("MissingPermission")
    private void requestLocation() {
        // Continues only when at least one of fine or coarse location is granted. If neither is,
        // the SOS animation is disabled and the user is asked.
        if (ActivityCompat.checkSelfPermission(NormeRenApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=PackageManager.PERMISSION_GRANTED &&ActivityCompat.checkSelfPermission(NormeRenApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setButtonActive(false);
            // The helper's dialog button carries its AlertDialog as the view tag, which the cast
            // below relies on.
            StaticHelper.createanotify_double("Внимание", "Для дальнейшей работы необходимы разрешения на доступ к местоположению", requireContext(), "Oк", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog dialog = (AlertDialog) view.getTag();
                    dialog.dismiss();
                    // The permission dialog pauses this fragment. Location is asked for again on
                    // the next onResume, since no result handler exists here.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 9899);
                }
            });
        } else {
            // With GPS on, a one-shot high-accuracy fix is taken first so the address and position
            // appear quickly, and continuous updates follow. If that fix is null, nothing happens
            // here and continuous updates are not started.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationProviderClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {

                        if (location != null) {
                            NormeRenApp.currentUser.locationKts = location;
                            getAddress(location.getLatitude(), location.getLongitude());
                            // Posts the position right away, whether or not an alarm is active.
                            sendHttpRequest(UPDATE_POSITION);
                            setButtonActive(true);
                            if(!isLocationUpdating)
                            startLocationUpdate();

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed one-shot fix still falls back to continuous updates.
                        if(!isLocationUpdating)
                        startLocationUpdate();
                    }
                });

            }else{
                // With GPS off, updates are still registered so onLocationAvailability and later
                // fixes can re-enable the button once GPS is turned on.
                setButtonActive(false);
                if(!isLocationUpdating)
                startLocationUpdate();
                openLocationSettings();
            }
        }
    }

    private void openLocationSettings() {
        // Prompts only when the GPS provider specifically is disabled. Other causes of missing
        // location show no dialog.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            StaticHelper.createanotify_double("Внимание", "Включите определение местоположения", getContext(), "Настройки", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog dialog = (AlertDialog)view.getTag();
                    dialog.cancel();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment stops its own updates when it leaves the foreground. If an alarm is active,
        // ForegroundService takes over below.
        locationProviderClient.removeLocationUpdates(locationCallback);
        isLocationUpdating = false;
        if(isAlarmActive){
            // isServiceStarted keeps repeated pauses from starting the service twice. onResume
            // clears it when it stops the service.
            if(!isServiceStarted){
                Intent serviceIntent = new Intent(getContext(), ForegroundService.class);
                ContextCompat.startForegroundService(getContext(),serviceIntent);
                isServiceStarted = true;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the same callback again and clears the flag, so a later startLocationUpdate
        // registers afresh.
        locationProviderClient.removeLocationUpdates(locationCallback);
        isLocationUpdating = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationProviderClient.removeLocationUpdates(locationCallback);
        isLocationUpdating = false;
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdate(){
        // Asks for high-accuracy fixes every 500 ms, accepts them as often as every 100 ms, and
        // waits for an accurate first fix.
        LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 500);
        builder.setMinUpdateIntervalMillis(100);
        builder.setWaitForAccurateLocation(true);
        // Without either location permission, only a notice is shown. isLocationUpdating stays
        // false, so callers retry later.
        if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=PackageManager.PERMISSION_GRANTED &&ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            StaticHelper.createanotify_single("Внимание", "У приложения отсутствуют разрешения на определение местоположения. Без этих разрешений дальнейшая работа невозможна.",getContext(),"Oк");
        }else {
            locationProviderClient.requestLocationUpdates(builder.build(), locationCallback, Looper.getMainLooper());
            // The flag is set only after registration, and it is the flag that the callers check
            // before calling this method.
            isLocationUpdating = true;
        }
    }

    /**
     * Reads lat and lon from NormeRenApp.currentUser.locationKts, so a location must be stored there
     * before the call. The method string is echoed back to choose how the response is handled.
     */
    public void sendHttpRequest(String method){
        // The JSON body carries method, the session id, the selected car id and the latest
        // coordinates.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("method",method);
            jsonData.put("session_id",NormeRenApp.currentUser.sessionIdKts);
            jsonData.put("carId",selectedCar.id);
            jsonData.put("lat",NormeRenApp.currentUser.locationKts.getLatitude());
            jsonData.put("lon",NormeRenApp.currentUser.locationKts.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A fresh client is built for every call and limited to HTTP/1.1.
        OkHttpClient client = new OkHttpClient();
        client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),jsonData.toString());
        Request request = new Request.Builder().url("https://billing.example/api/kts__gw.php").post(requestBody).build();
        // enqueue runs the callbacks on an OkHttp worker thread, which is why view changes below
        // go through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Failure handling depends on the method: a failed alarm broadcasts an error
                // message, and a failed position update only shows a toast.
                if(method.equals(CREATE_ALARM)){
                    e.printStackTrace();
                    try {
                        JSONObject object = new JSONObject();
                        object.put("label","Ошибка");
                        object.put("message","Не удалось отправить тревогу");
                        StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE,object);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }else if(method.equals(UPDATE_POSITION)){
                    getActivity().runOnUiThread(()-> StaticHelper.makeToast("Ошибка обновления позиции"));
                    e.printStackTrace();
                }

            }

            @Override
            public void onResponse(Response response) throws IOException {
                // For a non-2xx status it tries to read "msg" from the body. The label is added
                // only after the body parses as JSON, so a non-JSON body broadcasts an empty
                // object. The method is not checked on this path.
                if(!response.isSuccessful()) {
                    JSONObject errorOutObj = new JSONObject();
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        errorOutObj.put("label", "Ошибка");
                        errorOutObj.put("message", "Ошибка сервера: " + json.getString("msg"));
                    } catch (JSONException ignored) { }
                    StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE,errorOutObj);
                    return;
                }
                // A create_alarm reply is handled by its "res" value. ERR logs out and shows
                // LoginFragment, WARN shows the message in a dialog, and OK records the time and
                // marks the alarm active. Any other value does nothing, and a missing "res" ends
                // in the JSONException handler.
                if(method.equals(CREATE_ALARM)) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (response.isSuccessful() && json.get("res").equals("ERR")) {
                            JSONObject object = new JSONObject();
                            object.put("label", "Ошибка");
                            object.put("message", json.getString("msg"));
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, object);
                            BasicActivity.logoutKts(false);
                            FragmentManager fragMan = getActivity().getSupportFragmentManager();
                            fragMan.getFragments().clear();
                            FragmentTransaction transaction = fragMan.beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
                            transaction.replace(R.id.fragmentview, LoginFragment.getInstance()).addToBackStack(null);
                            transaction.show(LoginFragment.getInstance());
                            transaction.commit();
                        } else if (response.isSuccessful() && json.get("res").equals("WARN")) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        StaticHelper.createanotify_single("Ошибка", json.getString("msg"), getContext(), "Ок");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (response.isSuccessful() && json.get("res").equals("OK")) {
                            Calendar calendar = Calendar.getInstance();
                            long time = calendar.getTimeInMillis();
                            // Stores the send time in epoch milliseconds, keyed by the selected
                            // car id.
                            SharedPrefs.write(selectedCar.id, time);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is set on the UI thread together with the switch to
                                    // the busy animation.
                                    isAlarmActive = true;
                                    setButtonBusy(isAlarmActive);
                                    StaticHelper.makeToast("Тревога отправлена");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if(method.equals(UPDATE_POSITION)){
                   try {
                           JSONObject json = new JSONObject(response.body().string());
                           if (response.isSuccessful() && json.get("res").equals("ERR")) {
                               JSONObject object = new JSONObject();
                               object.put("label", "Ошибка");
                               object.put("message", json.getString("msg"));
                               StaticHelper.SendBroadcastMessage(EventsCodes.ON_SHOW_ERROR_MESSAGE, object);
                               BasicActivity.logoutKts(false);
                               FragmentManager fragMan = getActivity().getSupportFragmentManager();
                               fragMan.getFragments().clear();
                               FragmentTransaction transaction = fragMan.beginTransaction();
                               transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                               transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
                               transaction.replace(R.id.fragmentview, LoginFragment.getInstance()).addToBackStack(null);
                               transaction.show(LoginFragment.getInstance());
                               transaction.commit();
                           }
                           // An ERR reply has already been handled above. It also reaches this
                           // check, but matches neither value, so neither branch runs.
                           if(json.get("res").equals("WARN")){
                               isAlarmActive = false;
                               isAlarmCalled = false;
                               Intent serviceIntent = new Intent(getContext(), ForegroundService.class);
                               getActivity().stopService(serviceIntent);
                           }else if(json.get("res").equals("OK")){
                               isAlarmActive = true;
                           }
                   }catch (JSONException e) {
                        // A body that is not JSON still keeps the alarm active when the HTTP
                        // status message is "OK".
                        if (response.isSuccessful() && response.message().equals("OK")) {
                            isAlarmActive = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every outcome of the position branch, so the busy or SOS view
                        // always reflects the final flag.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setButtonBusy(isAlarmActive);
                            }
                        });
                    }
                }
            }
        });
    }
}
