// Stand-in replacement for osmbonuspack's RadiusMarkerClusterer (no registry serves osmbonuspack),
// with only the members ShowAllToMapFragment calls. Markers whose screen points lie within the
// radius of a group's first marker are drawn as one icon with their count; a lone marker is drawn
// and tapped as itself, and a tap on a group icon zooms in on it.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class RadiusMarkerClusterer extends Overlay {

    private final ArrayList<Marker> items = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap icon;
    private int radius = 100;

    public RadiusMarkerClusterer(Context context) {
        super();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(15 * context.getResources().getDisplayMetrics().density);
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    /**
     * In screen pixels.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void add(Marker marker) {
        items.add(marker);
    }

    public ArrayList<Marker> getItems() {
        return items;
    }

    /**
     * Groups the markers by their current screen points, so moved markers regroup on every draw.
     */
    private List<List<Marker>> groups(Projection pj, List<Point> centers) {
        List<List<Marker>> groups = new ArrayList<>();
        List<Point> points = new ArrayList<>();
        for (Marker m : items) points.add(pj.toPixels(m.getPosition(), null));
        boolean[] used = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (used[i]) continue;
            List<Marker> group = new ArrayList<>();
            Point c = points.get(i);
            for (int j = i; j < items.size(); j++) {
                Point p = points.get(j);
                if (!used[j] && Math.hypot(p.x - c.x, p.y - c.y) <= radius) {
                    used[j] = true;
                    group.add(items.get(j));
                }
            }
            groups.add(group);
            centers.add(c);
        }
        return groups;
    }

    /**
     * Groups are rebuilt on every draw here, while the library's clusterer rebuilds its clusters
     * only when the zoom level changes and otherwise redraws the clusters it built last.
     */
    @Override
    public void draw(Canvas canvas, Projection pj) {
        List<Point> centers = new ArrayList<>();
        List<List<Marker>> groups = groups(pj, centers);
        for (int i = 0; i < groups.size(); i++) {
            List<Marker> group = groups.get(i);
            Point c = centers.get(i);
            if (group.size() == 1 || icon == null) {
                for (Marker m : group) m.draw(canvas, pj);
            } else {
                canvas.drawBitmap(icon, c.x - icon.getWidth() / 2f, c.y - icon.getHeight() / 2f, null);
                canvas.drawText(String.valueOf(group.size()), c.x, c.y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        List<Point> centers = new ArrayList<>();
        List<List<Marker>> groups = groups(mapView.getProjection(), centers);
        for (int i = groups.size() - 1; i >= 0; i--) {
            List<Marker> group = groups.get(i);
            Point c = centers.get(i);
            if (group.size() == 1 || icon == null) {
                for (Marker m : group) {
                    if (m.hitTest(e, mapView)) {
                        m.onSingleTapConfirmed(e, mapView);
                        return true;
                    }
                }
            } else if (Math.abs(e.getX() - c.x) <= icon.getWidth() / 2f && Math.abs(e.getY() - c.y) <= icon.getHeight() / 2f) {
                mapView.getController().setCenter(group.get(0).getPosition());
                mapView.getController().zoomIn();
                return true;
            }
        }
        return false;
    }
}
