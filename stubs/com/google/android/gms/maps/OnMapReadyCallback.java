// Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps): the real map can't
// run here (no Play services under Robolectric), so SupportMapFragment's stand-in calls this back.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
