/*
 * Shows the car held in BasicActivity.selectedCar on an osmdroid map, together with panels for its
 * status, address and time since its last signal. Optionally it also shows the phone's own GPS
 * position and a recorded track of the car. refreshView reads the car's current state into the
 * labels and a rotated car marker, and restarts a one-second timer that rewrites the last-signal
 * text. Two dialogs collect a day and hours, or a date range, and pass the period in epoch seconds
 * to the car's loadMessagesTracking. showTrackToMap then draws whatever track list the car holds
 * as a polyline with start, finish and direction pins. onViewCreated must run before any other
 * method touches mapView or the three track labels, and GPS registration is tracked by
 * locationEnabled so that pause and resume can stop and restart it.
 */
package com.normeren.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.normeren.Activity.BasicActivity;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.BitwiseStates;
import com.normeren.Models.ObjectState;
import com.normeren.NormeRenApp;
import com.normeren.R;
import com.normeren.components.CustomNumberPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class MapViewFragment extends Fragment implements View.OnClickListener, LocationListener, ItemizedIconOverlay.OnItemGestureListener {
    /**
     * Lazily creates one shared fragment and returns the same object on every later call. It is
     * not synchronized, so it should only be called from the main thread.
     */
    public static MapViewFragment getInstance(){
        if (instance==null){
            instance= new MapViewFragment();
        }

        return instance;
    }
    /**
     * Backing field for getInstance; it is public and can also be reassigned directly.
     */
    public static MapViewFragment instance;
    MapView mapView=null;
    /**
     * Whether the user has switched on the phone-location display; toggled by the showmylocation
     * button.
     */
    private boolean showMe=false;
    /**
     * When true, every refresh and the lock button recentre the map on the car marker; starts on,
     * matching the activated state set in onViewCreated.
     */
    private boolean centerToCar=true;
    /**
     * When true, the map is turned so the car's heading points up and the car icon is drawn
     * unrotated; when false, north is up and the icon is rotated by the heading.
     */
    private boolean rotateMapToCar=false;
    /**
     * True while this fragment is registered with LocationManager; guards against double
     * registration and double removal.
     */
    private boolean locationEnabled=false;
    /**
     * Set in onPause to remember that GPS was active, so onResume knows to re-register.
     */
    private boolean locationPaused=false;
    /**
     * Timer that updates the last-signal label; kept so each refreshView can cancel the previous
     * one before starting a new one.
     */
    private Timer lastSignalTimer;
    /**
     * Track polyline currently on the map, or null before the first showTrackToMap.
     */
    Polyline overlay = null;
    ItemizedIconOverlay<OverlayItem> trackItemsOverlay ;
    Marker currentPositionMarker;
    LocationManager locationManager;
    Marker myLocationMarker; //Маркер, который показывает местоположение телефона
    /**
     * Day, zero-based month and year for the hour-range dialog; static, so they are shared by
     * every instance and hold the last day picked.
     */
    static int callTrackDay,callTrackMonth,callTrackYear;
    /**
     * Range chosen in the date-range picker, in epoch seconds.
     */
    long callTrackStartSeoconds=0;
    long callTrackEndSeconds=0;
    /**
     * Stroke style for the track line, built once on first use and copied into each new polyline.
     */
    Paint paint =null;
    private TextView textViewTrackLength,textViewAvgSpeed,textViewMaxSpeed;
    private boolean isGoogleRoadsUsed;
    private Button buttonShowRangePicker;
    /**
     * Labels and the car marker are refreshed each time the fragment returns to the foreground,
     * and GPS updates that onPause stopped start again.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshView();
        if (locationPaused) {
            locationPaused = false;
            startLocationUpdate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records whether updates were running before they are removed, because unRegisterGps
        // clears locationEnabled.
        locationPaused = locationEnabled;
        unRegisterGps();
    }
    /**
     * Draws the selected car's track from getTRackInfo. Each call first removes the previous
     * polyline and pin overlay, so repeated calls replace the track instead of stacking copies.
     * Every point extends the line. Index 0 gets the finish pin and supplies the total length, and
     * the last index gets the start pin. Every tenth index not among the first three or last two
     * gets a direction arrow, built by rotating the arrow bitmap by the point's napr. For 25
     * points, arrows appear at 10 and 20 only. The arrow's title is its index, which
     * onItemSingleTapUp parses back to look the point up.
     */
    public void showTrackToMap() {
        if (paint == null) {
            paint = new Paint();
            paint.setAlpha(1);
            paint.setColor(this.getResources().getColor(R.color.colorPrimaryDark));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10);
        }

        if (overlay == null) {
            overlay = new Polyline();
            overlay.getOutlinePaint().set(paint);
        } else {

            mapView.getOverlayManager().remove(overlay);
            overlay = null;
            overlay = new Polyline();
            overlay.getOutlinePaint().set(paint);
        }
        overlay.setPoints(new ArrayList<>());
        mapView.getOverlayManager().add(overlay);
        if (trackItemsOverlay==null) {
            trackItemsOverlay = new ItemizedIconOverlay(mapView.getContext(), new ArrayList(), this);
        }else{
            mapView.getOverlayManager().remove(trackItemsOverlay);
           trackItemsOverlay=null;
            trackItemsOverlay = new ItemizedIconOverlay(mapView.getContext(), new ArrayList(), this);
        }
        // avgSpeed holds the integer sum of all speeds until it is divided by the point count
        // below, so the average is truncated; for example, 10, 20 and 25 give 55/3 = 18.
        int counter=0,avgSpeed=0,maxSpeed=0;
        double trackRange= 0;
        for (ObjectState o : BasicActivity.selectedCar.getTRackInfo()) {
            if(o.getSpeed()>maxSpeed){
                maxSpeed=o.getSpeed();
            }
            avgSpeed+=o.getSpeed();

            Double lat = o.lat;
            Double lon = o.lon;
            GeoPoint p = new GeoPoint(lat, lon);
            overlay.addPoint(p);
            if (counter%10==0) {
                if (counter>2 && counter<(BasicActivity.selectedCar.getTRackInfo().size()-2)) {
                    Bitmap bmOverlay = StaticHelper.rotateBitmapNapr(BitmapFactory.decodeResource(getResources(), R.drawable.naprmarker),o.napr);

                    BitmapDrawable d = new BitmapDrawable(getResources(), bmOverlay);
                    OverlayItem overlayItem = new OverlayItem(String.valueOf(counter), "track", p);
                    overlayItem.setMarker(d);

                    trackItemsOverlay.addItem(overlayItem);
                }

            }
            if (counter==0) {
                // The newest point carries the whole track length, converted from metres to
                // kilometres.
                trackRange=o.getLen()/1000.0;
                OverlayItem overlayItem = new OverlayItem("stop", "track", p);
                Bitmap bmOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.finish_pin);
                BitmapDrawable d = new BitmapDrawable(getResources(), bmOverlay);
                overlayItem.setMarker(d);

                trackItemsOverlay.addItem(overlayItem);
            }
            else if (counter==BasicActivity.selectedCar.getTRackInfo().size()-1) {
                OverlayItem overlayItem = new OverlayItem("start", "track", p);
                Bitmap bmOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.start_pin);
                BitmapDrawable d = new BitmapDrawable(getResources(), bmOverlay);
                overlayItem.setMarker(d);
                trackItemsOverlay.addItem(overlayItem);
            }
            counter++;
        }
        mapView.getOverlays().add(trackItemsOverlay);
        mapView.invalidate();
        // Rounds to two decimals, for example 12.3456 km becomes 1234.56, rounds to 1235, and
        // comes out as 12.35.
        trackRange = Math.round(trackRange * 100) / 100F;
        avgSpeed = avgSpeed/BasicActivity.selectedCar.getTRackInfo().size();
        textViewTrackLength.setText(String.format("Пробег: %.2f км",trackRange));
        textViewAvgSpeed.setText(String.format("Сред. скор: %s км/ч",avgSpeed));
        textViewMaxSpeed.setText(String.format("Макс. скор: %s км/ч",maxSpeed));
    }

    /**
     * Rewrites only the address label from the car's getAddr. It does nothing when no car is
     * selected, the fragment is detached, or the label is absent from the current layout.
     */
    public void updateAddress(){
        if (BasicActivity.selectedCar==null)
            return;
        Activity activity=getActivity();
        if (activity==null)
            return;
        final TextView addressText=activity.findViewById(R.id.mapfragment_caraddress);
        if (addressText!=null){
            addressText.setText(BasicActivity.selectedCar.getAddr());
        }
    }
    public void updateMePosition(){

        
    }
    /**
     * Copies the selected car's current state onto the screen: name, plate, address, speed, the
     * car marker and its heading, the status icons, and the last-signal timer. Each view is looked
     * up on the activity and skipped if absent, so the method tolerates layouts that lack some of
     * them. It returns early with no car or no activity. It is called from onViewCreated and
     * onResume, and it dereferences mapView.
     */
    public void refreshView() {
        if (BasicActivity.selectedCar==null)  {
            return;
        }
        // Called for its effect only; its return value is ignored, and the label below is filled
        // from getAddr.
        BasicActivity.selectedCar.getAddress();
        Activity activity=getActivity();
        if (activity==null)
            return;
        final TextView carName=activity.findViewById(R.id.mapfragment_carname);
        if (carName!=null){
            carName.setText(BasicActivity.selectedCar.model);
        }
        final TextView carGosNum=activity.findViewById(R.id.mapfragment_cargosnum);
        if (carGosNum!=null){
            carGosNum.setText(BasicActivity.selectedCar.gos_number);
        }
        final TextView addressText=activity.findViewById(R.id.mapfragment_caraddress);
        if (addressText!=null){
            addressText.setText(BasicActivity.selectedCar.getAddr());
        }
        final TextView speedText=activity.findViewById(R.id.speedlabelset_map);
        if (speedText!=null){
            speedText.setText(String.valueOf(BasicActivity.selectedCar.getStates().speed));
        }
        // First refresh: builds the marker and adds it. Later refreshes reuse it and only move it,
        // and redraw the icon when the map is not rotated.
        if (currentPositionMarker == null) {
            Location someLoc = new Location(String.valueOf(BasicActivity.selectedCar.object_id));
            someLoc.setLatitude(BasicActivity.selectedCar.getStates().lat);
            someLoc.setLongitude(BasicActivity.selectedCar.getStates().lon);
            if (rotateMapToCar){
                // Map orientation runs the opposite way to the heading, so the map is turned by
                // 360 minus napr; a heading of 90 gives 270, which puts the car's direction at the
                // top.
                float napr = 360 - BasicActivity.selectedCar.getStates().napr ;
                mapView.setMapOrientation(napr);
                someLoc.setBearing(0);
            }else
            {
                someLoc.setBearing(BasicActivity.selectedCar.getStates().napr);
            }
            GeoPoint center = new GeoPoint(someLoc);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.red_car_map);
            Bitmap rotatedBitmap = StaticHelper.rotateBitmap(bmp, 0,false);
            rotatedBitmap = StaticHelper.rotateBitmap(rotatedBitmap, someLoc.getBearing(),false);
            BitmapDrawable d = new BitmapDrawable(getResources(), rotatedBitmap);
            currentPositionMarker = new Marker(mapView);
            currentPositionMarker.setPosition(center);
            if (centerToCar)
                mapView.getController().setCenter(center);
            currentPositionMarker.setIcon(d);
            currentPositionMarker.setTitle(String.valueOf(BasicActivity.selectedCar.object_id));
            // A null info window means tapping the car marker opens no bubble.
            currentPositionMarker.setInfoWindow(null);
            mapView.getOverlayManager().add(currentPositionMarker);
            mapView.invalidate();
        } else {
            Location someLoc = new Location(String.valueOf(BasicActivity.selectedCar.object_id));
            someLoc.setLatitude(BasicActivity.selectedCar.getStates().lat);
            someLoc.setLongitude(BasicActivity.selectedCar.getStates().lon);
            // When the map is rotated, the icon is left as is, because the rotatemaptonorth toggle
            // has already set it upright.
            if (rotateMapToCar){
                float napr = 360 - BasicActivity.selectedCar.getStates().napr ;
                mapView.setMapOrientation(napr);
                someLoc.setBearing(0);
            }else
            {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.red_car_map);
                Bitmap rotatedBitmap = StaticHelper.rotateBitmap(bmp, 0,false);
                rotatedBitmap = StaticHelper.rotateBitmap(rotatedBitmap, BasicActivity.selectedCar.getStates().napr,false);
                BitmapDrawable d = new BitmapDrawable(getResources(), rotatedBitmap);
                currentPositionMarker.setIcon(d);
            }
                GeoPoint center = new GeoPoint(someLoc);
                currentPositionMarker.setPosition(center);
                if (centerToCar)
                    mapView.getController().setCenter(center);
                currentPositionMarker.setTitle(String.valueOf(BasicActivity.selectedCar.object_id));
                // Puts the marker back if something removed it from the overlay manager, so the
                // car stays visible after overlays change.
                if (!mapView.getOverlayManager().contains(currentPositionMarker))
                    mapView.getOverlayManager().add(currentPositionMarker);
                mapView.invalidate();

        }
        ObjectState objectState= BasicActivity.selectedCar.getStates();

        // Each status bit from BitwiseStates either dims its icon to 0.2 alpha or swaps in an on
        // or off image, so the panel always shows the latest bit values.
        ImageView lockEngine=activity.findViewById(R.id.lockenginestate_map);
        if(lockEngine!=null) {
            if (objectState.getStates(BitwiseStates.isMobileAppLock)){lockEngine.setAlpha(1f);}
            else{lockEngine.setAlpha(0.2f);}
        }

        ImageView mainImageView=activity.findViewById(R.id.ignstate_map);
        if(mainImageView!=null){
            if (objectState.getStates(BitwiseStates.isIgn))
            {mainImageView.setAlpha(1f);}
            else{mainImageView.setAlpha(0.2f);}
        }

        ImageView doorsState=activity.findViewById(R.id.doorcarstate_map);
        if(doorsState!=null){
            if (objectState.getStates(BitwiseStates.isDoors)) {doorsState.setImageResource(R.drawable.caropendoor_enabled);}
            else {doorsState.setImageResource(R.drawable.caropenclose_enabled);}
        }

        ImageView accumlator=activity.findViewById(R.id.accumcarstate);
        if (accumlator!=null){
            // The battery icon gets the board value printed onto it by StaticHelper.drawPowerText.
            accumlator.setImageBitmap(StaticHelper.drawPowerText(String.valueOf(objectState.board),R.drawable.buttery_icon, 0.0105f));
        }
        ImageView parkState=activity.findViewById(R.id.parkcarstate_map);
        if (parkState!=null){
            if (objectState.getStates(BitwiseStates.isPark))
            {parkState.setAlpha(1f);}
            else{parkState.setAlpha(0.2f);}
        }

        ImageView guardState=activity.findViewById(R.id.guardstate_map);
        if (guardState!=null){
            if (objectState.getStates(BitwiseStates.isGuard))
            {guardState.setImageResource(R.drawable.carguard_enabled);}
            else{guardState.setImageResource(R.drawable.carguard_open_enabled);}
        }

        final TextView lastSignalTime=activity.findViewById(R.id.lastSignalTime);
        if (lastSignalTime!=null){
            // TimerTask runs on a background thread, so the label is only touched through
            // runOnUiThread. The task starts at once and ticks every second. It cancels itself
            // once no car is selected and skips ticks while the fragment is detached. Each call
            // replaces the previous call's timer.
            if (lastSignalTimer != null) lastSignalTimer.cancel();
            Timer myTimer = new Timer();
            lastSignalTimer = myTimer;
            myTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(BasicActivity.selectedCar==null){
                        myTimer.cancel();
                        return;
                    }
                    if (getActivity()==null){return;}
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Long timeLastPos=BasicActivity.selectedCar.getStates().gmt;
                            // gmt is in seconds and Date.getTime is in milliseconds, so restSignal
                            // is the age of the last position in milliseconds. For example,
                            // 90061000 ms splits into 1 day, 1 hour, 1 minute and 1 second; any
                            // part that is zero is left out of the text.
                            Long restSignal = (new Date().getTime())-timeLastPos*1000;
                            long days = restSignal / (24 * 60 * 60 * 1000);
                            long hours = restSignal / (60 * 60 * 1000)%24;
                            long minutes=restSignal / (60 * 1000)%60;
                            long seconds=restSignal%(60 * 1000)/1000;
                            String daysText="";
                            String hoursText="";
                            String minutesText="";
                            String secondsTxt="";
                            if (days>0) {
                                daysText=days+" д. ";
                            }
                            if (hours>0){
                                hoursText=hours+" ч. ";
                            }
                            if (minutes>0){
                                minutesText=minutes+" мин. ";
                            }
                            if (seconds>0){
                                secondsTxt=seconds+" сек. ";
                            }
                            if(lastSignalTime!=null) {
                                lastSignalTime.setText("последний сигнал: "+daysText +" " +hoursText + " " +minutesText+ " "+secondsTxt);
                            }
                        }
                    });
                }
            }, 0, 1 * 1000);


        }
        return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; every view lookup and all map setup are done in onViewCreated.
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // osmdroid sends this user agent with its tile requests.
        Configuration.getInstance().setUserAgentValue("com.normeren");
        textViewAvgSpeed=view.findViewById(R.id.textViewAvgSpeed);
        textViewMaxSpeed=view.findViewById(R.id.textViewMaxSpeed);
        textViewTrackLength=view.findViewById(R.id.textViewTrackLength);
        this.mapView = view.findViewById(R.id.mapview);
        // Starts on the road tiles; isGoogleRoadsUsed must be kept in step with the source
        // actually set, because the layers button reads it to choose the other one.
        mapView.setTileSource(GoogleRoads);
        this.isGoogleRoadsUsed=true;
        mapView.setClickable(true);
        mapView.setUseDataConnection(true);
        // Clears any overlays from an earlier view, starts at zoom 19 with north up, and lets
        // pinch gestures zoom instead of the built-in buttons.
        mapView.getOverlays().clear();
        mapView.getController().setZoom(19);
        mapView.setMapOrientation(0);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        // Centres on the car's last state before refreshView runs, but only when both a car and
        // its state are present.
        if (BasicActivity.selectedCar != null) {
            if(BasicActivity.selectedCar.getStates()!=null) {
                Location someLoc = new Location("myavolocation");
                someLoc.setLatitude(BasicActivity.selectedCar.getStates().lat);
                someLoc.setLongitude(BasicActivity.selectedCar.getStates().lon);
                GeoPoint center = new GeoPoint(someLoc);
                if (mapView!=null) {
                    mapView.invalidate();
                    mapView.getController().setCenter(center);
                }
            }
        }
        ImageView layersByttons=view.findViewById(R.id.layersbutton);
        layersByttons.setOnClickListener(this);
        ImageView copyCoordinatesButton=view.findViewById(R.id.copyCoordinatesButton);
        copyCoordinatesButton.setOnClickListener(this);
        ImageView frameBackButton=view.findViewById(R.id.framebackbutton);
        frameBackButton.setOnClickListener(this);
        ImageView imageViewZoomPlus=view.findViewById(R.id.zoommapplus);
        imageViewZoomPlus.setOnClickListener(this);
        ImageView imageViewZoomMinus=view.findViewById(R.id.zoommapminus);
        imageViewZoomMinus.setOnClickListener(this);
        ImageView imageViewShowMe=view.findViewById(R.id.showmylocation);
        imageViewShowMe.setOnClickListener(this);
        ImageView rotateMap=view.findViewById(R.id.rotatemaptonorth);
        rotateMap.setOnClickListener(this);
        ImageView lockMapToCar=view.findViewById(R.id.enablelockmaptocar);
        lockMapToCar.setOnClickListener(this);
        // Shows the follow-car button as active, matching centerToCar's initial true.
        lockMapToCar.setActivated(true);
        ImageView callTrack =view.findViewById(R.id.callhistorytrack);
        callTrack.setOnClickListener(this);
        refreshView();
        // Obtained after refreshView and before any GPS request; startLocationUpdate needs it.
        locationManager  = (LocationManager) NormeRenApp.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
   /**
    * Entry point for showing the phone's position. On API levels below O it goes straight to
    * startLocationUpdate. Otherwise, without fine-location permission, it asks for it under
    * request code 9898 and returns, so updates only start once something calls this or
    * startLocationUpdate again after the grant.
    */
   public  void requestLocation(){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            startLocationUpdate();
            return;
        }
       if (NormeRenApp.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
               != PackageManager.PERMISSION_GRANTED) {
           ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9898);
           return;
       }else {

           startLocationUpdate();
       }
   }

  /**
   * Registers for GPS updates only on API level O or above with fine-location permission granted,
   * and only once while locationEnabled is set. The phone marker is created a single time and
   * reused across start and stop.
   */
  public void startLocationUpdate() {
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
          return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          if (NormeRenApp.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                  == PackageManager.PERMISSION_GRANTED) {

              if (!locationEnabled) {
                  locationEnabled = true;
                  if (myLocationMarker == null && mapView != null) {
                      myLocationMarker = new Marker(mapView);

                      Bitmap bmOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.pin_street_view);
                      BitmapDrawable d = new BitmapDrawable(getResources(), bmOverlay);
                      myLocationMarker.setIcon(d);

                  }
                  // Asks for GPS fixes no more than every 10 ms and only after at least 100 m of
                  // movement.
                  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 100, this);
                  // The marker is placed and added at once only when a last known GPS fix exists;
                  // otherwise the first update adds it.
                  if (myLocationMarker != null && locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                      myLocationMarker.setPosition(new GeoPoint(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude(), locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude()));
                      if (!mapView.getOverlayManager().contains(myLocationMarker))
                          mapView.getOverlayManager().add(myLocationMarker);
                      mapView.invalidate();
                  }
              }
          }
      }
  }

    /**
     * Safe to call repeatedly: removeUpdates runs only when a registration is recorded, and the
     * flag is cleared first.
     */
    public void unRegisterGps(){
        if (locationEnabled) {
            locationEnabled = false;
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }
    }
    /**
     * Stores the day picked in the dialog's calendar into the static fields that callHistory
     * reads; the month arrives zero-based, as Calendar.set expects.
     */
    CalendarView.OnDateChangeListener onDateSet=new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                callTrackDay=dayOfMonth;
                callTrackMonth=month;
                callTrackYear=year;
            }
    } ;

    /**
     * Handles the hour-range dialog's confirm button. The button's tag is the dialog layout, and
     * the layout's tag is the AlertDialog shown in onClick, which is how the handler reaches the
     * pickers and closes the dialog. The start time is the chosen day at the start hour and minute
     * with 0 seconds, and the end is the same day at the end hour and minute with 59 seconds, both
     * in local time and converted to epoch seconds.
     */
    View.OnClickListener callHistory=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LinearLayout insideLayout = (LinearLayout) view.getTag();
            if(insideLayout!=null) {
                final CustomNumberPicker s_hours=insideLayout.findViewById(R.id.hoursstarttrack);
                final CustomNumberPicker s_minutes=insideLayout.findViewById(R.id.minutesstarttrack);
                final CustomNumberPicker e_hours=insideLayout.findViewById(R.id.hoursendtrack);
                final CustomNumberPicker e_minutes=insideLayout.findViewById(R.id.minutesendtrack);
                Calendar startcalendar = Calendar.getInstance();
                startcalendar.set(callTrackYear,callTrackMonth,callTrackDay, s_hours.getCurrentValue(),s_minutes.getCurrentValue(), 0);
                Long startseconds = startcalendar.getTimeInMillis() / 1000;
                Calendar endCalendar=Calendar.getInstance();
                endCalendar.set(callTrackYear,callTrackMonth,callTrackDay,e_hours.getCurrentValue(),e_minutes.getCurrentValue(),59);
                Long endSeconds = endCalendar.getTimeInMillis() / 1000;
                // Demo cars ignore the chosen period and take their demo points instead.
                if (BasicActivity.selectedCar.getIsDemo()) {
                    BasicActivity.selectedCar.getDemoPointsTrack();
                } else {
                    BasicActivity.selectedCar.loadMessagesTracking(startseconds, endSeconds);
                }
                ((AlertDialog) insideLayout.getTag()).cancel();
            }
        }
    };

        /**
         * Opens a date-range picker instead of the single-day dialog. The hour dialog, found
         * through the same button-tag and layout-tag chain, is dismissed first. On confirm, the
         * range goes to loadMessagesTracking, or to getDemoPointsTrack for demo cars, and the hour
         * pickers are not used.
         */
        View.OnClickListener showRangePicker=new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.dateRangePicker();
                builder.setTitleText("");

                builder.setPositiveButtonText("Выбрать");

                builder.setNegativeButtonText("Отмена");

                MaterialDatePicker picker= builder.build();
                picker.addOnPositiveButtonClickListener(
                        new MaterialPickerOnPositiveButtonClickListener() {
                            @Override
                            public void onPositiveButtonClick(Object selection) {
                                // A MaterialDatePicker range selection is a Pair of Long
                                // millisecond values, the UTC midnights of the first and last
                                // picked days. The phone's offset makes them the local days, and
                                // both are converted to seconds for loadMessagesTracking.
                                Pair selectedDates = (Pair) selection;
                                // For example, in a zone three hours ahead of UTC the first
                                // value's offset of 10800000 ms is subtracted, which turns 00:00
                                // UTC into 00:00 local time.
                                callTrackStartSeoconds = ((Long)selectedDates.first - TimeZone.getDefault().getOffset((Long)selectedDates.first))/1000;
                                // extend the end to the last millisecond of the selected day
                                callTrackEndSeconds = ((Long)selectedDates.second - TimeZone.getDefault().getOffset((Long)selectedDates.second) + 86399999)/1000;
                                if (BasicActivity.selectedCar.getIsDemo()) {
                                    BasicActivity.selectedCar.getDemoPointsTrack();
                                } else {
                                    BasicActivity.selectedCar.loadMessagesTracking(callTrackStartSeoconds, callTrackEndSeconds);
                                }
                            }
                        });
                picker.addOnNegativeButtonClickListener(
                        new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                picker.dismiss();
                            }
                        });
                LinearLayout insideLayout = (LinearLayout) view.getTag();
                if(insideLayout!=null){
                    ((AlertDialog) insideLayout.getTag()).dismiss();
                }
                picker.show(getParentFragmentManager(), "RANGE_PICKER");
            }
        };
    /**
     * Dispatches all map buttons wired in onViewCreated by view id.
     */
    @Override
    public void onClick(View view) {
    switch (view.getId()) {
        case R.id.enablelockmaptocar:
            // Toggling follow mode back on snaps to the car's current marker at once, instead of
            // waiting for the next refresh.
            centerToCar = !centerToCar;
            view.setActivated(centerToCar);
            if (centerToCar && currentPositionMarker!= null){
                mapView.getController().setCenter(currentPositionMarker.getPosition());
            }

            break;
        case R.id.callhistorytrack:

            // Builds the period dialog with hour pickers from 0:00 to 23:59 and today's date as
            // the default day. The inflated layout is stored as the tag of both buttons, and the
            // shown AlertDialog is stored as the layout's tag. The click listeners depend on that
            // chain.
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) NormeRenApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout mLinearLayout = (LinearLayout) inflater.inflate(R.layout.call_tracking_dialog, null);
            CustomNumberPicker s_hours = mLinearLayout.findViewById(R.id.hoursstarttrack);
            s_hours.setMax(23);
            s_hours.setCurrent(0);
            CustomNumberPicker s_minutes=mLinearLayout.findViewById(R.id.minutesstarttrack);
            s_minutes.setMax(59);
            s_minutes.setCurrent(0);
            s_minutes.setPosfix("мин.");
            CustomNumberPicker e_hours=mLinearLayout.findViewById(R.id.hoursendtrack);
            e_hours.setMax(23);
            e_hours.setCurrent(23);
            CustomNumberPicker e_minutes=mLinearLayout.findViewById(R.id.minutesendtrack);
            e_minutes.setMax(59);
            e_minutes.setCurrent(59);
            e_minutes.setPosfix("мин.");
            buttonShowRangePicker =mLinearLayout.findViewById(R.id.buttonShowRangePicker);
            buttonShowRangePicker.setTag(mLinearLayout);
            buttonShowRangePicker.setOnClickListener(showRangePicker);
            CalendarView dateTrackSelect=mLinearLayout.findViewById(R.id.selectedtrackday);
            dateTrackSelect.setOnDateChangeListener(onDateSet);
            Button callTrackButton=mLinearLayout.findViewById(R.id.callhistorytrackbutton);
            callTrackButton.setTag(mLinearLayout);
            callTrackButton.setOnClickListener(callHistory);
            callTrackDay=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            callTrackMonth=Calendar.getInstance().get(Calendar.MONTH);
            callTrackYear=Calendar.getInstance().get(Calendar.YEAR);
            mBuilder.setView(mLinearLayout);
            mLinearLayout.setTag(mBuilder.show());
            break;
        case R.id.showmylocation:
            showMe = !showMe;
            if (showMe){
                requestLocation();
            }
            else{
                // Turning the display off stops GPS and takes the phone marker off the map; the
                // marker object is kept for reuse.
                unRegisterGps();
                mapView.getOverlayManager().remove(myLocationMarker);
                mapView.invalidate();
            }
            ((ImageView) view).setImageResource(showMe ? R.drawable.ya_button_enable : R.drawable.ya_button);
            break;
        case R.id.rotatemaptonorth:
            // The map and the icon swap who carries the heading: rotated mode turns the map by 360
            // minus napr and draws the icon upright, and north-up mode resets the map to 0 and
            // rotates the icon by napr. This matches what refreshView does on each update.
            rotateMapToCar= ! rotateMapToCar;
             if (rotateMapToCar){
                 if (currentPositionMarker != null) {
                     Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.red_car_map);
                     Bitmap rotatedBitmap = StaticHelper.rotateBitmap(bmp, 0,false);
                     rotatedBitmap = StaticHelper.rotateBitmap(rotatedBitmap,0,false);
                     BitmapDrawable d = new BitmapDrawable(getResources(), rotatedBitmap);
                     currentPositionMarker.setIcon(d);
                 }
                 float napr = 360 - BasicActivity.selectedCar.getStates().napr ;
                 mapView.setMapOrientation(napr);
                 mapView.invalidate();
             }else{
                 if (currentPositionMarker != null) {
                     Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.red_car_map);
                     Bitmap rotatedBitmap = StaticHelper.rotateBitmap(bmp, 0,false);
                     rotatedBitmap = StaticHelper.rotateBitmap(rotatedBitmap,BasicActivity.selectedCar.getStates().napr,false);
                     BitmapDrawable d = new BitmapDrawable(getResources(), rotatedBitmap);
                     currentPositionMarker.setIcon(d);

                 }
                 mapView.setMapOrientation(0);
                 mapView.invalidate();
             }
             ((ImageView) view).setImageResource( rotateMapToCar? R.drawable.navigation_button_enable: R.drawable.navigation_button);
        break;
        case R.id.zoommapplus:
            mapView.getController().zoomIn();
            break;
        case R.id.zoommapminus:
            mapView.getController().zoomOut();
            break;
        case R.id.framebackbutton:
            // Stops GPS before leaving, so the listener is not left registered.
            unRegisterGps();
            getActivity().onBackPressed();
            break;
        case R.id.layersbutton:
            // Switches to the other tile source, then flips the flag that records which one is
            // active.
            this.mapView.setTileSource(this.isGoogleRoadsUsed? OSM : GoogleRoads);
            this.isGoogleRoadsUsed=!this.isGoogleRoadsUsed;
            this.mapView.invalidate();
            break;
        case R.id.copyCoordinatesButton:
            ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies latitude and longitude as one space-separated plain-text clip.
            ClipData clip = ClipData.newPlainText("Координаты", String.valueOf(BasicActivity.selectedCar.getStates().lat)+ " "+String.valueOf(BasicActivity.selectedCar.getStates().lon));
            clipboard.setPrimaryClip(clip);
            break;
    }
    }
    /**
     * Tile source using the zoom/x/y.png path layout, for zoom 0 to 22 with 256-pixel tiles; each
     * URL is logged and then returned.
     */
    public static final OnlineTileSourceBase OSM =  new XYTileSource("test",0, 22, 	256, ".png",
        new String[] { "https://tile.openstreetmap.org"	}) {
    @Override
    public String getTileURLString(long pMapTileIndex) {
        Log.d("map",String.format(getBaseUrl() + "/%s/%s/%s.png", MapTileIndex.getZoom(pMapTileIndex),MapTileIndex.getX(pMapTileIndex), MapTileIndex.getY(pMapTileIndex)));
        return String.format(getBaseUrl() + "/%s/%s/%s.png", MapTileIndex.getZoom(pMapTileIndex),MapTileIndex.getX(pMapTileIndex), MapTileIndex.getY(pMapTileIndex));
    }
};
    /**
     * Tile source that passes x, y and zoom as query parameters. getBaseUrl picks from the four
     * listed hosts, and hl asks for Russian labels.
     */
    public static final OnlineTileSourceBase GoogleRoads =  new XYTileSource("Google-Roads",0, 22, 	256, ".png",
            new String[] { "https://mt0.google.com",	"https://mt1.google.com",	"https://mt2.google.com",	"https://mt3.google.com"}) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            getBaseUrl();
            return getBaseUrl() +"/vt/lyrs=m&x=" + MapTileIndex.getX(pMapTileIndex) + "&y=" + MapTileIndex.getY(pMapTileIndex) + "&z=" + MapTileIndex.getZoom(pMapTileIndex)+"&hl=ru";
        }
    };
    @Override
    public void onLocationChanged(Location location) {
        if (myLocationMarker!=null) {
            myLocationMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
            if (mapView!=null) {
                if (!mapView.getOverlayManager().contains(myLocationMarker))
                    mapView.getOverlayManager().add(myLocationMarker);
                mapView.invalidate();
            }
        }
    }

    /**
     * Provider status and enable or disable events are not acted on; only position changes matter
     * here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public boolean onItemSingleTapUp(int index, Object item) {
        try {
           int pointIndex= Integer.parseInt(((OverlayItem) item).getTitle());
           if(pointIndex<BasicActivity.selectedCar.getTRackInfo().size()) {
               ObjectState os = BasicActivity.selectedCar.getTRackInfo().get(pointIndex);
               // Same metres-to-kilometres conversion and two-decimal rounding as the track
               // summary, so 12345 m shows as 12.35.
               double len = Math.round((os.getLen() / 1000.0) * 100) / 100F;
               StaticHelper.makeToast("Время: " + StaticHelper.getDateTime(os.gmt) + "\nПробег: " + String.format("%.2f", len) + "\nСкорость: " + os.speed + " км/ч");
           }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean onItemLongPress(int index, Object item) {
        return false;
    }

    public void callTrack() {

    }
}
