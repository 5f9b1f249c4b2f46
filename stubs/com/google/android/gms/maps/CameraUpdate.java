// Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps): the real one is a handle on
// the map renderer, which can't run here (no Play services under Robolectric). This one holds the
// move and works out the new camera itself, with Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** The new target, or null to keep the camera's. */
    private final LatLng target;
    /** The new zoom, or NaN to keep the camera's. */
    private final float zoom;
    /** Bounds to fit into the map view, less padding on each side; null for a plain move. */
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, on a map view of the given size in pixels. */
    CameraPosition apply(CameraPosition camera, int width, int height, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target != null ? target : camera.target,
                    Float.isNaN(zoom) ? camera.zoom : zoom);
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
        }
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double spanX = Projection.mercatorX(bounds.northeast.longitude) - west;
        if (spanX < 0) {
            spanX += 1;  // the bounds cross the antimeridian
        }
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        // World size in pixels at which the bounds just fit; a single point gives infinity, which
        // the map clamps to its highest zoom.
        double worldSize = Math.min(Math.max(1, width - 2 * padding) / spanX,
                Math.max(1, height - 2 * padding) / (south - north));
        float fitZoom = (float) (Math.log(worldSize / Projection.worldSize(0, density)) / Math.log(2));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), (west + spanX / 2) * 360.0 - 180.0);
        return CameraPosition.fromLatLngZoom(center, fitZoom);
    }
}
