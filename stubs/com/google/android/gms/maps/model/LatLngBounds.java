// Stand-in for the Google Maps SDK's LatLngBounds (play-services-maps): its map classes can't run
// here (no Play services under Robolectric), so the app's map code runs against these stand-ins.
package com.google.android.gms.maps.model;

/** A latitude/longitude rectangle; it crosses the antimeridian when southwest is east of northeast. */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check here; the real constructor throws when southwest is north of northeast.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** The smallest bounds that hold every included point. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double longitude = point.longitude;
            if (Double.isNaN(west)) {
                west = longitude;
                east = longitude;
            } else if (!(west <= east ? west <= longitude && longitude <= east : west <= longitude || longitude <= east)) {
                // Widen on the side that takes the shorter way round to the new point.
                if ((west - longitude + 360.0) % 360.0 < (longitude - east + 360.0) % 360.0) {
                    west = longitude;
                } else {
                    east = longitude;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
