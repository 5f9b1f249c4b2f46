// Stand-in for the Google Maps SDK's MapsInitializer (play-services-maps): the real one loads the
// maps module from Play services, which can't be had under Robolectric. The stand-in classes need
// no loading, so there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * Always SUCCESS; real may fail.
     */
    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
