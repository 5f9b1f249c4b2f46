// Stand-in for the Google Maps SDK's TileOverlay (play-services-maps): the real map can't run here
// (no Play services under Robolectric). A tile layer on the stand-in GoogleMap; no tiles are
// fetched or drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final float zIndex;
    private final float transparency;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        zIndex = options.getZIndex();
        transparency = options.getTransparency();
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getTransparency() {
        return transparency;
    }

    public void remove() {
        map.getTileOverlays().remove(this);
    }
}
