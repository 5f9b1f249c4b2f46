// Stand-in for the Google Maps SDK's Dash (play-services-maps): its map classes can't run here (no
// Play services under Robolectric). A dash of the given length in pixels in a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = length;
    }
}
