// Stand-in for the Google Maps SDK's Polygon (play-services-maps): the real map can't run here (no
// Play services under Robolectric). A polygon on the stand-in GoogleMap; its stroke starts black,
// 10 px wide, and its fill transparent, until set.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private final float zIndex;
    private int fillColor = 0;
    private int strokeColor = 0xff000000;
    private float strokeWidth = 10;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options) {
        points = new ArrayList<>(options.getPoints());
        zIndex = options.getZIndex();
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getZIndex() {
        return zIndex;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
