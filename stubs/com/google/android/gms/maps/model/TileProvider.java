// Stand-in for the Google Maps SDK's TileProvider (play-services-maps): its map classes can't run
// here (no Play services under Robolectric). The app's tile providers implement it; no tiles are
// drawn here.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned by getTile when there is no tile at these coordinates. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
