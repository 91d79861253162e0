/*
 * Opens the all-cars map from the car list's popup menu and checks loading, tapping and live
 * movement of markers. The menu's click listener is called directly with the showalltomap item.
 * The stub backend must then have seen an objects request with offset 200. The test finds the
 * clusterer among the map's overlays and picks a marker by the object id of its related Car. It
 * zooms out, draws the map so its projection is current, and taps just above that marker. It then
 * checks the details shown and that a backend move shifts the same marker.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupMenu;


import com.normeren.AppRunner;
import com.normeren.Models.Car;
import com.normeren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.Backend;
import stubs.StartApp;

/** J8: every car of the account on one map. */
@RunWith(AppRunner.class)
public class ShowAllToMapFragmentTest {

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    @Test
    public void allPagesLoadedMarkersTappedAndMovedByPositionEvents() {
        Activity app = StartApp.logIn(StartApp.launch(), "ivanov", "ivanov123");
        StartApp.find(app, "openmenupanelcarlist").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow exposes the popup's listener, so the item is chosen by calling it directly.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.showalltomap));
        StartApp.idle(3);

        assertTrue(StartApp.screen(app) instanceof ShowAllToMapFragment);
        // An objects request with offset 200 shows the screen asked past the first page.
        assertTrue(Backend.received().stream().anyMatch(r -> r.contains("com.bm.objects") && r.contains("offset\\\":200")));
        MapView map = (MapView) StartApp.find(app, "mapview");
        RadiusMarkerClusterer clusters = null;
        for (Overlay o : map.getOverlays()) if (o instanceof RadiusMarkerClusterer) clusters = (RadiusMarkerClusterer) o;
        // The clusterer must hold all three cars of the account.
        assertEquals(3, clusters.getItems().size());
        Marker kia = null;
        for (Marker m : clusters.getItems()) if (((Car) m.getRelatedObject()).object_id == 1002) kia = m;

        // The user zooms out until Kia Rio is on screen too, then taps it.
        for (int i = 0; i < 4; i++) {
            // Each zoom step is followed by an idle so it applies before the next click.
            StartApp.find(app, "zoommapminus").performClick();
            StartApp.idle(1);
        }
        // One draw into a bitmap of the map's size brings the projection up to the current zoom
        // and centre before toPixels is used.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(kia.getPosition(), null);
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same spot, 5 px above the marker's projected point, make
        // one tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
        StartApp.idle(2);
        String shown = StartApp.describe(app);
        assertTrue(shown, shown.contains("mapfragment_carname: Kia Rio"));
        assertTrue(shown, shown.contains("mapfragment_cargosnum: В456ОР777"));
        assertTrue(shown, shown.contains("mapfragment_caraddress: Театральный проезд 5"));

        // A position event for object 1002 must move the same marker object in place.
        Backend.move(1002, 55.7652, 37.6049);
        StartApp.idle(2);
        assertEquals(55.7652, kia.getPosition().getLatitude(), 1e-9);
        assertEquals(37.6049, kia.getPosition().getLongitude(), 1e-9);
    }
}
