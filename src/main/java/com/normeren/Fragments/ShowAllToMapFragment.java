/*
 * Shows the cars the user may see on an osmdroid map as clustered, heading-rotated markers, with a
 * header panel describing one selected car and a button that switches between two tile sources.
 * onViewCreated configures the map and wires the buttons, then calls refreshView. refreshView
 * builds a marker for each car from BasicActivity.carslist whose rules allow it on the map, and
 * picks the first one as selectedCar. The markers map, selectedCar and poiMarkers are shared by
 * every method. updateCarsPos, updateAddress and marker taps then move single markers or refresh
 * the header. mapView must exist before refreshView or updateCarsPos runs.
 */
package com.normeren.Fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.BitwiseStates;
import com.normeren.Models.Car;
import com.normeren.Models.ObjectState;
import com.normeren.R;

import java.util.HashMap;

import org.json.JSONObject;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;

public class ShowAllToMapFragment extends Fragment implements View.OnClickListener, ItemizedIconOverlay.OnItemGestureListener, Marker.OnMarkerClickListener {

    /**
     * Road tile source with zooms 0 to 22 and 256-pixel PNG tiles, spread over four hosts;
     * getBaseUrl supplies the host part of each URL.
     */
    public static final OnlineTileSourceBase GoogleRoads = new XYTileSource("Google-Roads",
            0, 22, 256, ".png", new String[]{
            "https://mt0.google.com", "https://mt1.google.com",
            "https://mt2.google.com", "https://mt3.google.com"}) {

        @Override
        public String getTileURLString(long pMapTileIndex) {
            // The tile index packs zoom, x and y into one long, and MapTileIndex unpacks each part
            // into the query string.
            return getBaseUrl()
                    + "/vt/lyrs=m&x=" + MapTileIndex.getX(pMapTileIndex) + "&y="
                    + MapTileIndex.getY(pMapTileIndex) + "&z="
                    + MapTileIndex.getZoom(pMapTileIndex) + "&hl=ru";
        }

    };
    /**
     * Records which of the two static sources is set, so the layers button can pick the other one;
     * onViewCreated sets it to true together with GoogleRoads.
     */
    private boolean isGoogleRoadsUsed;
    /**
     * Second source with the path layout zoom/x/y.png; for zoom 19, x 300 and y 150 it yields the
     * base URL followed by "/19/300/150.png".
     */
    public static final OnlineTileSourceBase OSM = new XYTileSource("test", 0, 22, 256, ".png", new String[]{
            "https://tile.openstreetmap.org"}) {

        @Override
        public String getTileURLString(long pMapTileIndex) {
            // Logs under the tag "map" the same URL that is returned below.
            Log.d("map",
                    String.format(
                            getBaseUrl() + "/%s/%s/%s.png",
                            MapTileIndex.getZoom(pMapTileIndex),
                            MapTileIndex.getX(pMapTileIndex),
                            MapTileIndex.getY(pMapTileIndex)));
            return String.format(getBaseUrl() + "/%s/%s/%s.png",
                    MapTileIndex.getZoom(pMapTileIndex),
                    MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex));
        }

    };

    /**
     * getInstance creates the fragment the first time and then returns that same object, so its
     * map, markers and selection stay in place across uses.
     */
    public static ShowAllToMapFragment instance;
    public static ShowAllToMapFragment getInstance()
    {
        if (instance == null) instance = new ShowAllToMapFragment();
        return instance;
    }

    /**
     * Null until onViewCreated; refreshView and updateCarsPos both dereference it.
     */
    MapView mapView = null;

    /**
     * Copies the selected car's model, registration number, address, speed and state flags into
     * views that are looked up through the host activity. Any view missing from the current layout
     * is skipped, and nothing happens with no car selected or no attached activity.
     */
    public void updateHeader() {
        if (selectedCar==null) return;
        Activity baseActivity = getActivity();
        if (baseActivity==null) return;
        TextView carname = baseActivity.findViewById(R.id.mapfragment_carname);
        if (carname!=null) {
            carname.setText(selectedCar.model);
        }
        TextView cargosnumber = baseActivity.findViewById(R.id.mapfragment_cargosnum);
        if (cargosnumber!=null) {
            cargosnumber.setText(selectedCar.gos_number);
        }
        TextView caraddress = baseActivity.findViewById(R.id.mapfragment_caraddress);
        if (caraddress!=null) {
            caraddress.setText(selectedCar.getAddr());
        }
        TextView speedset = baseActivity.findViewById(R.id.speedlabelset_map);
        if (speedset!=null) {
            speedset.setText(String.valueOf(selectedCar.getStates().speed));
        }
        // Lock, ignition and parking flags are shown as full opacity when set and 0.2 alpha when
        // clear; doors and guard swap drawables instead.
        ObjectState states = selectedCar.getStates();

        ImageView lckimg = baseActivity.findViewById(R.id.lockenginestate_map);
        if (lckimg!=null) {
            if (states.getStates(BitwiseStates.isMobileAppLock)) {
                lckimg.setAlpha(1.0f);
            }else {
                lckimg.setAlpha(0.2f);
            }
        }
        ImageView ignimg = baseActivity.findViewById(R.id.ignstate_map);
        if (ignimg!=null) {
            if (states.getStates(BitwiseStates.isIgn)) {
                ignimg.setAlpha(1.0f);
            }else {
                ignimg.setAlpha(0.2f);
            }
        }
        ImageView dooropenclose = baseActivity.findViewById(R.id.doorcarstate_map);
        if (dooropenclose!=null) {
            // A clear doors flag shows the closed-door image, and a set flag shows the open-door
            // one.
            if (states.getStates(BitwiseStates.isDoors)==false) {
                dooropenclose.setImageResource(R.drawable.caropenclose_enabled);
            }else {
                dooropenclose.setImageResource(R.drawable.caropendoor_enabled);
            }
        }
        ImageView accamimg = baseActivity.findViewById(R.id.accumcarstate);
        if (accamimg!=null) {
            // The board value is turned into text and drawn over the battery icon by
            // StaticHelper.drawPowerText, with 0.0105f passed through unchanged.
            accamimg.setImageBitmap(StaticHelper.drawPowerText(String.valueOf(states.board), R.drawable.buttery_icon, 0.0105f));
        }
        ImageView parkingset = baseActivity.findViewById(R.id.parkcarstate_map);
        if (parkingset!=null) {
            if (states.getStates(BitwiseStates.isPark)) {
                parkingset.setAlpha(1.0f);
            }else {
                parkingset.setAlpha(0.2f);
            }
        }
        ImageView guardcarstatus = baseActivity.findViewById(R.id.guardstate_map);
        if (guardcarstatus!=null) {
            if (states.getStates(BitwiseStates.isGuard)) {
                guardcarstatus.setImageResource(R.drawable.carguard_enabled);
            }else {
                guardcarstatus.setImageResource(R.drawable.carguard_open_enabled);
            }
        }
    }

    /**
     * Takes JSON carrying object_id and address. A missing key or other exception is printed and
     * leaves the label unchanged.
     */
    public void updateAddress(JSONObject caraddress)
    {
        try {
            if (selectedCar == null) return;
            Long object_id = caraddress.getLong("object_id");
            String address = caraddress.getString("address");
            // Addresses for any car other than the selected one are ignored, so the label only
            // shows the selected car's address.
            if (selectedCar.object_id!=object_id) return;
            Activity baseActivity = getActivity();
            if (baseActivity==null) return;
            TextView tv = baseActivity.findViewById(R.id.mapfragment_caraddress);
            if (tv!=null)  {
                Log.d("ADDRGET", "eee "+address);
                tv.setText(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves an existing marker to its car's current position and re-rotates its icon to the
     * heading napr. Ids without a marker are ignored, and the header is refreshed as well when the
     * car is the selected one.
     */
    public void updateCarsPos(Long object_id)
    {
        if (BasicActivity.carslist==null) return;
        if (markers.containsKey(object_id)==false) return;
        Marker m = markers.get(object_id);
        Car car = BasicActivity.carslist.get(object_id);
        if (car == selectedCar) {
            updateHeader();
        }
        // The Location carries the coordinates, with the object id as its provider name, into the
        // GeoPoint the marker takes.
        Location location = new Location(String.valueOf(car.object_id));
        location.setLatitude(car.getStates().lat);
        location.setLongitude(car.getStates().lon);
        location.setBearing(Float.valueOf(car.getStates().napr));
        m.setPosition(new GeoPoint(location));
        // The icon is decoded fresh from the resource each time before rotating. Rotation
        // therefore always starts from the upright drawable and never adds onto an earlier turn.
        Bitmap bitmap = StaticHelper.rotateBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_car_map), 0, false);
        bitmap = StaticHelper.rotateBitmap(bitmap, car.getStates().napr, false);
        m.setIcon(new BitmapDrawable(getResources(), bitmap));
        // Redraws the map so the moved marker appears at once.
        mapView.invalidate();
    }

    /**
     * Car markers keyed by object_id, rebuilt on each refreshView; updateCarsPos uses it to find
     * the marker to move.
     */
    HashMap<Long, Marker> markers;
    /**
     * Drives the header and the copied coordinates; refreshView sets it to the first shown car,
     * and a marker tap replaces it.
     */
    Car selectedCar = null;
    /**
     * Starts a fresh clusterer and a fresh marker map, then adds one marker per car that may be
     * shown. Markers within a 70-pixel radius are drawn as one cluster icon with a white count.
     */
    public void refreshView()
    {
        poiMarkers = new RadiusMarkerClusterer(mapView.getContext());
        poiMarkers.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.position));
        poiMarkers.getTextPaint().setColor(Color.WHITE);
        poiMarkers.setRadius(70);
        markers = new HashMap<>();
        // If not every car is loaded yet, marks loading as started and asks BasicActivity to load;
        // the loop below uses whatever carslist already holds.
        if (BasicActivity.allCarsLoaded==false) {
            BasicActivity.loadingAllCars = true;
            BasicActivity.loadCars();
        }
        if (BasicActivity.carslist!=null) {
            for (Car car : BasicActivity.carslist.values())
            {
                if (car.getRules().allowShowToMap) {
                    // The first permitted car in carslist's iteration order is selected, but only
                    // while no car is selected yet.
                    if (selectedCar==null) {
                        selectedCar = car;
                    }
                    Bitmap bitmap = StaticHelper.rotateBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_car_map), 0, false);
                    bitmap = StaticHelper.rotateBitmap(bitmap, car.getStates().napr, false);
                    BitmapDrawable bd = new BitmapDrawable(getResources(),bitmap);
                    Marker m = new Marker(mapView);
                    // Keeps the Car on the marker so onMarkerClick can get it back.
                    m.setRelatedObject(car);
                    m.setOnMarkerClickListener(this);
                    m.setIcon(bd);
                    Location location = new Location(String.valueOf(car.object_id));
                    location.setLatitude(car.getStates().lat);
                    location.setLongitude(car.getStates().lon);
                    location.setBearing(Float.valueOf(car.getStates().napr));
                    m.setPosition(new GeoPoint(location));
                    markers.put(car.object_id, m);
                    poiMarkers.add(m);
                }
            }
        }

        // With no permitted car, no overlay is added, the map is not moved and the header stays as
        // it was.
        if (poiMarkers.getItems().size() > 0) {
            mapView.getOverlayManager().add(poiMarkers);
            mapView.invalidate();
            // Jumps to the first clustered marker, then animates to that same point.
            mapView.getController().setCenter(poiMarkers.getItems().get(0).getPosition());
            mapView.getController().animateTo(poiMarkers.getItems().get(0).getPosition());
            updateHeader();
        }
    }



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Starts on the road tiles at zoom 19, facing north, with pinch zoom and without the
        // built-in zoom buttons. The plus and minus images in the layout handle zoom instead.
        mapView = view.findViewById(R.id.mapview);
        mapView.setTileSource(GoogleRoads);
        isGoogleRoadsUsed = true;
        mapView.setClickable(true);
        mapView.setUseDataConnection(true);
        // Clears overlays before refreshView adds its clusterer.
        mapView.getOverlays().clear();
        mapView.getController().setZoom(19);
        mapView.setMapOrientation(0);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);

        ImageView backbtn = view.findViewById(R.id.framebackbutton);
        backbtn.setOnClickListener(this);

        ImageView zoommapplus = view.findViewById(R.id.zoommapplus);
        zoommapplus.setOnClickListener(this);

            ImageView zoommapminus = view.findViewById(R.id.zoommapminus);
        zoommapminus.setOnClickListener(this);

        ImageView showmylocation = view.findViewById(R.id.showmylocation);
        showmylocation.setOnClickListener(this);

        ImageView rotatemaptonorth = view.findViewById(R.id.rotatemaptonorth);
        rotatemaptonorth.setOnClickListener(this);

        ImageView enablelockmaptocar = view.findViewById(R.id.enablelockmaptocar);
        enablelockmaptocar.setOnClickListener(this);
        // The lock-to-car button starts activated, and onClick never changes that state.
        enablelockmaptocar.setActivated(true);

        ImageView callhistorytrack = view.findViewById(R.id.callhistorytrack);
        callhistorytrack.setOnClickListener(this);

        ImageView layersbutton = view.findViewById(R.id.layersbutton);
        layersbutton.setOnClickListener(this);

        ImageView copyCoordinatesButton = view.findViewById(R.id.copyCoordinatesButton);
        copyCoordinatesButton.setOnClickListener(this);

        // Runs last, because refreshView needs mapView assigned above.
        refreshView();
    }

    /**
     * Replaced with a new clusterer on each refreshView.
     */
    RadiusMarkerClusterer poiMarkers;

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.copyCoordinatesButton:
                // No car is selected when none may be shown on the map; there is nothing to copy.
                if (selectedCar == null) break;
                ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies latitude and longitude separated by one space, for example "55.75 37.61".
                ClipData clip = ClipData.newPlainText("Координаты", String.valueOf(selectedCar.getStates().lat) + " " + String.valueOf(selectedCar.getStates().lon));
                clipboard.setPrimaryClip(clip);
                break;
            case R.id.layersbutton:
                // Switch between Google and OSM tiles
                mapView.setTileSource(isGoogleRoadsUsed ? OSM : GoogleRoads);
                // The flag is flipped after the swap, so the next press restores the other source.
                isGoogleRoadsUsed = !isGoogleRoadsUsed;
                mapView.invalidate();
                break;
            case R.id.framebackbutton:
                getActivity().onBackPressed();
                break;
            case R.id.showmylocation:
                break;
            case R.id.rotatemaptonorth:
                break;
            case R.id.enablelockmaptocar:
                break;
            case R.id.callhistorytrack:
                break;
            case R.id.zoommapplus:
                // Each press changes the zoom by one level.
                mapView.getController().zoomIn();
                break;
            case R.id.zoommapminus:
                mapView.getController().zoomOut();
                break;

        }
    }

    /**
     * Handles taps on overlay items whose title is an index into the track of
     * BasicActivity.selectedCar, not this fragment's selectedCar. A non-numeric title throws and
     * is swallowed, and an index past the track's end shows nothing. Returns false in every case,
     * leaving the tap unconsumed.
     */
    @Override
    public boolean onItemSingleTapUp(int index, Object item) {
        try {
            int pointIndex = Integer.parseInt(((OverlayItem)item).getTitle());
            if (pointIndex<BasicActivity.selectedCar.getTRackInfo().size()) {
                ObjectState point = BasicActivity.selectedCar.getTRackInfo().get(pointIndex);
                double len = point.getLen();
                // Divides by 1000 and rounds to two decimals; for len 12345, 12.345 times 100 is
                // 1234.5, which rounds to 1235 and gives 12.35.
                float roundedlen = (float)Math.round((len/1000)*100)/100;

                Toast.makeText(getContext(), "Время: "+StaticHelper.getDateTime(point.gmt)
                        +"\nПробег: " + String.format("%.2f", roundedlen)
                +"\nСкорость: " + point.speed + " км/ч", Toast.LENGTH_LONG).show();
            }
        }catch (Exception e)
        {

        }

        return false;
    }

    @Override
    public boolean onItemLongPress(int index, Object item) {
        return false;
    }

    /**
     * Makes the tapped marker's car the selected one, calls its getAddress and redraws the header.
     * Returning false leaves the click unconsumed.
     */
    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        Car car = (Car) marker.getRelatedObject();
        selectedCar = car;
        car.getAddress();
        updateHeader();
        return false;
    }
}
