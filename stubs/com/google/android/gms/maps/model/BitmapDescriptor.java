// Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps): the real one is a
// handle in the Play services maps module, which can't be had under Robolectric. This one only
// keeps the bitmap it was made from; nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
