/*
 * Loads each map marker image once and picks one by a waypoint's numeric type. Each image is kept
 * both as the source BitmapDrawable and as a BitmapDescriptor built from a rescaled copy.
 * getInstance builds one shared instance on first request. Its constructor also fetches the
 * NavigationManager so getIcon can consult the active route when styling plain waypoints.
 * getDrawable hands back the unscaled drawables, while getIcon hands back the scaled descriptors
 * and, for type 1, also weighs route membership and selection.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.telnodor.sailfreegps.R;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class MarkerIconCache {
    /**
     * Set lazily by getInstance and reused by every later call, so the Context passed on later
     * calls is ignored.
     */
    private static MarkerIconCache instance;

    /**
     * Public, unlike the other drawables, which are package-private.
     */
    public BitmapDrawable routeDrawable;
    /**
     * Read only by getIcon, for the active route's first waypoint and for route membership.
     */
    private NavigationManager dataStore;

    /**
     * Each marker kind below is a pair: the drawable as loaded from resources, and a descriptor
     * made from a rescaled copy of its bitmap.
     */
    BitmapDrawable googleDrawable;
    BitmapDescriptor googleIcon;
    BitmapDrawable greenDrawable;
    BitmapDescriptor greenIcon;
    BitmapDrawable routeSelectedDrawable;
    BitmapDescriptor routeSelectedIcon;
    BitmapDescriptor routeIcon;

    BitmapDrawable blueDrawable;
    BitmapDescriptor blueIcon;

    BitmapDrawable yellowLeftDrawable;
    BitmapDescriptor yellowLeftIcon;
    BitmapDrawable yellowRightDrawable;
    BitmapDescriptor yellowRightIcon;

    BitmapDrawable yellowLeftArrivalDrawable;
    BitmapDescriptor yellowLeftArrivalIcon;
    BitmapDrawable yellowRightArrivalDrawable;
    BitmapDescriptor yellowRightArrivalIcon;

    BitmapDrawable lifesaverDrawable;
    BitmapDescriptor lifesaverIcon;
    BitmapDrawable anchorDrawable;
    BitmapDescriptor anchorIcon;
    BitmapDrawable anchorMiniDrawable;
    BitmapDescriptor anchorMiniIcon;
    BitmapDrawable keepPinDrawable;
    BitmapDescriptor keepPinIcon;
    BitmapDrawable raceArrivalDrawable;
    BitmapDescriptor raceArrivalIcon;

    private MarkerIconCache( Context context )
    {
        this.dataStore = NavigationManager.getInstance(context);

        // getDimension yields pixels for the current screen density as a float; the cast
        // truncates, so 40.7 px becomes 40.
        int mapIconSize = (int)( context.getResources().getDimension( R.dimen.mapIconSize ) );
        // Must run before any BitmapDescriptorFactory call below, because that factory needs the
        // Maps library initialized.
        MapsInitializer.initialize( context );

        // The cast assumes the resource inflates to a BitmapDrawable; any other drawable type
        // would throw ClassCastException here and abort construction.
        this.googleDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_google );
        // Scaled to mapIconSize wide and 1.5 times that tall with filtering off, so a size of 40
        // gives a 40 by 60 bitmap; every marker up to the anchor uses this shape.
        this.googleIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.googleDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false ) );

        this.greenDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_green );
        this.greenIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.greenDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false ) );

        this.routeDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_route );
        this.routeIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.routeDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false ) );

        this.routeSelectedDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_route_selected );
        this.routeSelectedIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.routeSelectedDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false ) );

        this.blueDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_blue );
        this.blueIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.blueDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false ) );

        this.yellowLeftDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_yellow_left );
        this.yellowLeftIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.yellowLeftDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false ) );
        this.yellowRightDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_yellow_right );
        this.yellowRightIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.yellowRightDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false ) );

        this.yellowLeftArrivalDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_yellow_left_arrival );
        this.yellowLeftArrivalIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.yellowLeftArrivalDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false ) );
        this.yellowRightArrivalDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_yellow_right_arrival );
        this.yellowRightArrivalIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.yellowRightArrivalDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false ) );

        this.lifesaverDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.lifesaver_marker );
        this.lifesaverIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.lifesaverDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false ) );

        this.anchorDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_anchor );
        this.anchorIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap(this.anchorDrawable.getBitmap(), mapIconSize, (int)(mapIconSize*1.5), false) );

        // Pin-shaped icons: 0.66 of the icon size wide, the icon size tall.
        this.anchorMiniDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.location_anchor_mini );
        // With a size of 40, (int)(40 * 0.66f) gives 26, so these bitmaps come out 26 by 40.
        this.anchorMiniIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap(this.anchorMiniDrawable.getBitmap(), (int)(mapIconSize*0.66f), mapIconSize, false) );

        this.keepPinDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.keep_pin );
        this.keepPinIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.keepPinDrawable.getBitmap(), (int)(mapIconSize*0.66f), mapIconSize, false ) );

        this.raceArrivalDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable( context, R.drawable.race_arrival );
        this.raceArrivalIcon = BitmapDescriptorFactory.fromBitmap( Bitmap.createScaledBitmap( this.raceArrivalDrawable.getBitmap(), (int)(mapIconSize*0.66f), mapIconSize, false ) );
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building one.
     */
    public static MarkerIconCache getInstance( Context context ) {

        if ( MarkerIconCache.instance == null ) {
            synchronized( MarkerIconCache.class ) {
                if ( MarkerIconCache.instance == null ) {
                    MarkerIconCache.instance = new MarkerIconCache( context );
                }
            }
        }
        return MarkerIconCache.instance;
    }

    /**
     * Returns the unscaled drawable for the type, without looking at route membership or
     * selection, so a type 1 waypoint always gets the green drawable here.
     */
    public Drawable getDrawable(Waypoint waypoint )
    {
        switch ( waypoint.getType() )
        {
            case 1: // waypoint
                return this.greenDrawable;
            case 3: // anti-clockwise gate
                return this.yellowLeftDrawable;
            case 4: // clockwise gate
                return this.yellowRightDrawable;
            case 10: // anti-clockwise gate plus finish
                return this.yellowLeftArrivalDrawable;
            case 11: // clockwise gate plus finish
                return this.yellowRightArrivalDrawable;
            case 9: // google location
                return this.googleDrawable;

            case 2: // lifesaver
                return this.lifesaverDrawable;

            case 8: // race arrival
                return this.raceArrivalDrawable;

            case 7: // keep pin
                return this.keepPinDrawable;

            case 5: // anchor
                return this.anchorDrawable;

            // Any type number without a case above, 6 among them, falls back to the green
            // drawable.
            default:
                return this.greenDrawable;
        }

    }

    /**
     * Picks the scaled map descriptor for the waypoint's type; only type 1 depends on state
     * outside the waypoint.
     */
    public BitmapDescriptor getIcon(Waypoint waypoint )
    {
        switch ( waypoint.getType() )
        {
            case 1: // waypoint

                // Selected waypoint
                long selectedWaypointId = -1;
                // selectedWaypointId stays -1 when the active route has no waypoints, so get(0) is
                // only called on a non-empty list.
                if ( this.dataStore.activeRoute.getWaypointIds().size() > 0 )
                    selectedWaypointId = this.dataStore.activeRoute.getWaypointIds().get(0);
                // Checks run in priority order: first waypoint of the active route, then any id
                // dataStore reports through containsWaypoint, then the waypoint's own selection
                // flag, else green; reordering them changes which icon wins when several hold.
                if ( selectedWaypointId == waypoint.getId() )
                    return this.routeSelectedIcon;

                if ( this.dataStore.containsWaypoint(waypoint.getId() ) )
                    return this.routeIcon;

                if ( waypoint.isSelected() )
                    return this.blueIcon;

                return this.greenIcon;

            case 3: // anti-clockwise gate

                return this.yellowLeftIcon;
            case 4: // clockwise gate

                return this.yellowRightIcon;
            case 10: // anti-clockwise gate plus finish

                return this.yellowLeftArrivalIcon;
            case 11: // clockwise gate plus finish

                return this.yellowRightArrivalIcon;

            case 9: // google location

                return this.googleIcon;

            case 2: // lifesaver

                return this.lifesaverIcon;

            case 5: // anchor

                return this.anchorIcon;

            case 6: // anchor position

                return this.anchorMiniIcon;

            case 8: // race arrival

                return this.raceArrivalIcon;

            case 7: // keep pin

                return this.keepPinIcon;
        }

        // Reached for type numbers with no case above.
        return this.greenIcon;
    }

}
