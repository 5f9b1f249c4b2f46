// Stand-in for the Google Maps SDK's Tile (play-services-maps): its map classes can't run here (no
// Play services under Robolectric). A map tile's size and image bytes, as a TileProvider gives it.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
