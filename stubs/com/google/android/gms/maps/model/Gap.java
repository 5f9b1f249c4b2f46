// Stand-in for the Google Maps SDK's Gap (play-services-maps): its map classes can't run here (no
// Play services under Robolectric). A gap of the given length in pixels in a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
