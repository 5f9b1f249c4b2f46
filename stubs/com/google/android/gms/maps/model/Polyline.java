// Stand-in for the Google Maps SDK's Polyline (play-services-maps): the real map can't run here (no
// Play services under Robolectric). A line on the stand-in GoogleMap, with its own copy of the
// points: changing the options or the list given afterwards doesn't change it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;
    private final List<PatternItem> pattern;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
        pattern = options.getPattern();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void remove() {
        map.getPolylines().remove(this);
    }
}
