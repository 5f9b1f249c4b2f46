// Stand-in for the Google Maps SDK's PatternItem (play-services-maps): its map classes can't run
// here (no Play services under Robolectric). One piece of a line's stroke pattern: Dash or Gap.
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
