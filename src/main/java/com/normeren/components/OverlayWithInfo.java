/*
 * An osmdroid OverlayWithIW whose draw is empty, so the overlay itself paints nothing on the map.
 */
package com.normeren.components;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayWithIW;

public class OverlayWithInfo extends OverlayWithIW {


    public OverlayWithInfo(Context context) {
        super(context);
    }
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean b) {

    }

}
