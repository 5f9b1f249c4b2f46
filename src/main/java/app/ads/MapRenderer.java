/*
 * Draws the boat's sailing state onto a Google map: base and sea-mark tile layers, markers for
 * stored waypoints, start and finish lines, a track coloured by speed, the line to the goto
 * waypoint, chained speed vectors and a prediction line. onMapReady must run before any drawing
 * call, because it stores the map, fetches the NavigationManager, AppSettings and MarkerIconCache
 * singletons and sizes the speed bands that the drawing methods read. redrawAll is the main entry
 * point: it clears the map, reapplies the style and rebuilds each layer through the shared
 * segOptions and segmentLines lists. A live path and a regatta path differ in which layers, widths
 * and colours they use. addCurrentPoint grows the newest track segment between full redraws, and
 * fitCamera moves the camera once, or again when forced in live mode.
 */
package app.ads;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.db.RouteDatabase;
import app.map.MapFragment;
import app.model.AppSettings;
import app.model.MarkerIconCache;
import app.model.NavigationManager;
import app.model.Waypoint;

import com.telnodor.sailfreegps.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.maps.android.SphericalUtil;
import androidx.core.graphics.ColorUtils;

/**
 * Holds the map handle and every overlay, polyline and options object it has added, so each draw
 * method can remove its own earlier shapes before adding new ones.
 */
public class MapRenderer {

    /**
     * Receives the waypoint-action visibility and the from and to marker handles; it is read
     * without a null check by live redraws and by addMarker for type 7 and 8 waypoints, so it must
     * be set before those run.
     */
    public MapFragment callback;
    private GoogleMap map = null;
    private NavigationManager raceState;
    private AppSettings mapPrefs;

    private TileOverlay baseTileOverlay;
    private TileOverlay seaMarkOverlay;
    private TileOverlay mbTileOverlay;
    private MbTilesTileProvider mbTilesTileProvider;

    /**
     * Fixed at construction: true selects the live branches and false the regatta branches in
     * redrawAll, onMapReady and fitCamera.
     */
    private final boolean isLive;

    /**
     * One speed threshold per band, read by colorForSpeed. onMapReady allocates it with speedNb
     * entries and nothing in this class writes them, so they stay zero until set from outside.
     */
    public double[] vbLimit;
    /**
     * Regatta mode fits the camera only while this is false; fitCamera sets it after moving the
     * camera.
     */
    public boolean fitRequested;

    private boolean rendered;

    /**
     * Band colours built in onMapReady: seven resource colours for premium users, a single red
     * entry otherwise.
     */
    private int speedColors[];

    /**
     * Both providers are built once per renderer and reused each time applyMapType switches to a
     * sea mode.
     */
    private final TileProvider osmTileProvider;
    private final TileProvider seaMarkTileProvider;
    /**
     * Number of speed bands: the colorSlice resource for premium users in live mode, otherwise 1.
     * It sizes vbLimit and bounds the search in colorForSpeed.
     */
    public int speedNb;

    private MarkerIconCache icons;

    private final Activity activity;


    /**
     * Only builds the two disk-cached tile providers with 256-pixel tiles; the map and the
     * singletons stay unset until onMapReady.
     */
    public MapRenderer(boolean live, Activity context) {

        isLive = live;
        activity = context;

        osmTileProvider = new CachedTileProvider(
                activity,
                256,
                "osm",    // local sub-folder to store tiles
                "https://tile.openstreetmap.org", // base URL
                true,    //  use cache
                52428800,  // store up to 50 Megs of tiles 50*1024*1024
                604800000 // can cache tiles for 1 week 7*24*60*60*1000
        );


        seaMarkTileProvider = new CachedTileProvider(
                activity,
                256,
                "seamap",    // local sub-folder to store tiles
                "https://tiles.openseamap.org/seamark", // base URL
                true,    //  use cache
                52428800,  // store up to 50 Megs of tiles 50*1024*1024
                604800000 // can cache tiles for 1 week 7*24*60*60*1000
        );

    }


    /**
     * Appends the boat's current position to the newest track segment, so the track grows without
     * a full redraw. It relies on redrawAll having built at least one segment and on a known
     * position; any exception is logged as a non-fatal analytics event instead of reaching the
     * caller.
     */
    public void addCurrentPoint() {
        try {
            segOptions.get(segOptions.size() - 1).getPoints().add(new LatLng(raceState.currentPosition.location.getLatitude(), raceState.currentPosition.location.getLongitude()));
            // Editing the options list does not change a polyline already on the map, so the whole
            // point list is pushed again to the newest polyline.
            segmentLines.get(segmentLines.size() - 1).setPoints(segOptions.get(segOptions.size() - 1).getPoints());
        } catch (Exception e) {
            // The bundle carries the exception class, message and stack trace, so a failed point
            // update can be traced without crashing the map.
            Bundle bundle = new Bundle();
            bundle.putString("error_message", e.getMessage());
            bundle.putString("error_class", e.getClass().getSimpleName());
            bundle.putString("stack_trace", Log.getStackTraceString(e));
            bundle.putBoolean("is_fatal", false);
            FirebaseAnalytics.getInstance(activity).logEvent("mapRenderer_AddPoint", bundle);
        }
    }


    /**
     * Caps the camera at zoom 19 only in the two tile-overlay modes; the Google map types keep
     * their own zoom range.
     */
    public void limitZoom() {
        if ((mapPrefs.getMapMode() == AppSettings.MapMode.MAP_OSM_SEA) || (mapPrefs.getMapMode() == AppSettings.MapMode.MAP_MB_TILE)) {
            if (map.getCameraPosition().zoom > 19) {
                map.moveCamera(CameraUpdateFactory.zoomTo(19));
            }
        }
    }


    /**
     * Adds a marker for a waypoint and tags it with that waypoint, so click handlers can find the
     * waypoint again. Type 2 markers are not draggable. Type 5 also draws
     * either the ring polygon with its vertex markers, or a circle whose radius comes from the
     * settings.
     */
    public void addMarker(Waypoint point, boolean boatAndCourse) {

        MarkerOptions options = new MarkerOptions();

        //  Place marker at the correct lat/lng
        options.position(point.getLatLng());
        // Draggable by default; type 2 markers, and type 7 markers for non-premium users, are
        // switched off further down.
        options.draggable(true);
        options.icon(icons.getIcon(point));

        int type = point.getType();
        if (type != 2) {
            // Type 5 also draws shapes beneath its own marker: for premium users with showRing
            // set, a polygon through ringPoints; otherwise a circle of anchor radius round the
            // point.
            if (type == 5) {
                //if we are looking at the ring, draw the polygon and its vertices, otherwise only a circle
                if (raceState.isPremium() && raceState.showRing) {

                    PolygonOptions poly = new PolygonOptions().zIndex(5);

                    // Each ring vertex both extends the polygon and gets its own draggable marker,
                    // tagged with its ring waypoint so a drag can be matched back to ringPoints.
                    for (int i = 0; i < raceState.ringPoints.size(); i++) {
                        poly.add(raceState.ringPoints.get(i).getLatLng());

                        // draw ring waypoints
                        if ((raceState.isPremium()) && raceState.showRing) {
                            MarkerOptions circleMarkerOptions = new MarkerOptions();

                            //  Place marker at the correct lat/lng
                            circleMarkerOptions.position(raceState.ringPoints.get(i).getLatLng());
                            circleMarkerOptions.icon(icons.getIcon(raceState.ringPoints.get(i)));
                            circleMarkerOptions.draggable(true);

                            map.addMarker(circleMarkerOptions).setTag(raceState.ringPoints.get(i));
                        }
                    }

                    Polygon pol = map.addPolygon(poly);
                    pol.setStrokeColor(raceState.colorCode);
                    pol.setStrokeWidth(7);
                    // An alpha of 60 out of 255 gives a see-through fill in the same colour as the
                    // opaque stroke.
                    pol.setFillColor(ColorUtils.setAlphaComponent(raceState.colorCode, 60));
                }
                else {
                    // CircleOptions takes its radius in metres, so the anchor radius setting is
                    // used as a distance on the ground.
                    CircleOptions anchorCircle = new CircleOptions()
                            .zIndex(5)
                            .center(point.getLatLng())
                            .radius(mapPrefs.getAnchorRadius())
                            .strokeWidth(7)
                            .fillColor(ColorUtils.setAlphaComponent(raceState.colorCode, 60))
                            .strokeColor(raceState.colorCode);

                    map.addCircle(anchorCircle);
                }
            }
        } else {
            options.draggable(false);
        }

        Marker newMarker = map.addMarker(options);
        // The tag lets marker click and drag handlers get the Waypoint back from the Marker.
        newMarker.setTag(point);

        // The info window opens when the caller asks for it, or when this is the active waypoint
        // and that waypoint is neither type 7 nor type 8; in live mode the callback then shows the
        // actions for this waypoint's type.
        if ((boatAndCourse) || ( (raceState.activeWaypoint != null) && (point.getId() == raceState.activeWaypoint.getId())
                && (raceState.activeWaypoint.getType() != 7)
                && (raceState.activeWaypoint.getType() != 8) )) {
            newMarker.showInfoWindow();

            if (isLive) {
                callback.setWaypointActionVisible(point.getType(), true);
            }
        }

        // Type 7 and type 8 markers are handed to the callback as the from and to markers. For
        // non-premium users, the type 7 marker is not draggable.
        if (point.getType() == 7) {
            callback.fromMarker = newMarker;
            if (!raceState.isPremium()) {
                newMarker.setDraggable(false);
            }
        } else if (point.getType() == 8) {
            callback.toMarker = newMarker;
        }
    }


    /**
     * Rebuilds the line from the boat to the arrival point. This only happens for premium users
     * while a leg is WAITING with both start marks set, or RUNNING with both finish marks
     * set. Any earlier line is removed first.
     */
    public void drawPredictionLine() {

        // Calls from non-premium users return at once and leave any earlier line on the map.
        if (raceState.isPremium()) {
            if (predictionLines != null) {
                if (!predictionLines.isEmpty()) {
                    // Only element 0 is ever added to the map, so only that line needs removing.
                    // After clear(), predictionOptions is empty until the add below puts an entry back.
                    predictionLines.get(0).remove();
                    predictionOptions.get(0).getPoints().clear();
                }

                // Both lists are emptied even when no line was drawn, so index 0 always refers to
                // the line added below.
                predictionLines.clear();
                predictionOptions.clear();
            } else {
                predictionLines = new ArrayList<>();
                predictionOptions = new ArrayList<>();
            }

            //	draw the line from the boat to the arrival point while a leg is waiting or running
            if (       ((raceState.legState == NavigationManager.LegState.WAITING) && raceState.startLeftMark.hasLocation() && raceState.startRightMark.hasLocation())
                    || ((raceState.legState == NavigationManager.LegState.RUNNING) && raceState.finishLeftMark.hasLocation()  && raceState.finishRightMark.hasLocation())) {

                // A thin black line: two pixels wide, at the same zIndex as the other route
                // shapes.
                predictionOptions.add(new PolylineOptions().zIndex(5).width(2).color(Color.BLACK));

                // The line has exactly two points, the current position and then arrivalLocation,
                // both read from NavigationManager.
                predictionOptions.get(0).getPoints().add(new LatLng(raceState.currentPosition.location.getLatitude(), raceState.currentPosition.location.getLongitude()));
                predictionOptions.get(0).getPoints().add(new LatLng(raceState.arrivalLocation.getLatitude(), raceState.arrivalLocation.getLongitude()));

                predictionLines.add(map.addPolyline(predictionOptions.get(0)));
            }
        }
    }

    /**
     * Each list holds at most one entry; both stay null until the first premium call.
     */
    private ArrayList<Polyline> predictionLines;
    private ArrayList<PolylineOptions> predictionOptions;


    /**
     * Rebuilds every drawn layer from NavigationManager. Live mode always starts from a cleared
     * map; regatta mode clears and redraws lines and marks only while tracking is not paused. In
     * both modes the goto line, the speed vectors and the stored-point markers are drawn after
     * that.
     */
    public void redrawAll() {

        rendered = true;

        if (isLive) {

            // map.clear drops every shape and tile overlay, so resetMapView applies the map type
            // and style again before anything else is drawn.
            resetMapView();  //  Remove existing marks and lines from view

            callback.updateSpeedScale();

            // The old polylines went with map.clear, so their options and handles are dropped as
            // well; otherwise addCurrentPoint would extend a segment that is no longer shown.
            for (int seg = 0; seg < segOptions.size(); seg++) {
                segOptions.get(seg).getPoints().clear();
            }
            segOptions.clear();
            segmentLines.clear();

            drawRouteLine(); //draws active route

            // A start line is drawn only when both start marks have a location; the finish line
            // below follows the same rule.
            if (raceState.startLeftMark.hasLocation() && raceState.startRightMark.hasLocation()) {
                segOptions.add(new PolylineOptions().zIndex(5).width(12).color(Color.YELLOW));
                segOptions.get(segOptions.size() - 1).getPoints().add(raceState.startLeftMark.getLatLng());
                segOptions.get(segOptions.size() - 1).getPoints().add(raceState.startRightMark.getLatLng());
                segmentLines.add(map.addPolyline(segOptions.get(segOptions.size() - 1)));
            }

            if (raceState.finishLeftMark.hasLocation() && raceState.finishRightMark.hasLocation()) {
                segOptions.add(new PolylineOptions().zIndex(5).width(12).color(Color.YELLOW));
                segOptions.get(segOptions.size() - 1).getPoints().add(raceState.finishLeftMark.getLatLng());
                segOptions.get(segOptions.size() - 1).getPoints().add(raceState.finishRightMark.getLatLng());
                segmentLines.add(map.addPolyline(segOptions.get(segOptions.size() - 1)));
            }

            // Recent samples form their own run of speed-coloured segments. The skip factor thins
            // them to about maxNbPointInMap points: 5000 samples with a limit of 1000 gives a
            // factor of 5, and any count at or below the limit gives 1, so every sample is drawn.
            if (!raceState.recentSamples.isEmpty()) {
                // Seeding currentColor with the first sample's colour keeps addTrackPoint from
                // splitting the segment at its first point.
                currentColor = colorForSpeed(raceState.recentSamples.get(0).speed);

                segOptions.add(new PolylineOptions().zIndex(5).width(12).color(currentColor));

                int recentSkipFactor = Math.max(1, (raceState.recentSamples.size() / activity.getResources().getInteger(R.integer.maxNbPointInMap)));
                for (int p = 0; p < raceState.recentSamples.size(); p += recentSkipFactor) {
                    addTrackPoint(raceState.recentSamples.get(p).latitude, raceState.recentSamples.get(p).longitude, raceState.recentSamples.get(p).speed);
                }

                segmentLines.add(map.addPolyline(segOptions.get(segOptions.size() - 1)));
            }

            // With no track samples, the new segment keeps the colour left by the recent samples
            // or by the previous redraw.
            if (!raceState.trackSamples.isEmpty()) {
                currentColor = colorForSpeed(raceState.trackSamples.get(0).averageSog);
            }

            segOptions.add(new PolylineOptions().zIndex(5).width(12).color(currentColor));

            // only the last 1801 samples are drawn in detail
            int startIndex = Math.max(0, raceState.trackSamples.size() - 1801);

            //  older samples are thinned out
            if (startIndex != 0) {

                // The stride is based on the full sample count, not just the older part: with 2000
                // samples and a limit of 500 it steps by 4 through indices 0 to 198.
                int stride = Math.max(1, raceState.trackSamples.size() / activity.getResources().getInteger(R.integer.maxNbPointInMap));
                for (int s = 0; s < startIndex; s += stride) {
                    addTrackPoint(raceState.trackSamples.get(s).latitude, raceState.trackSamples.get(s).longitude, raceState.trackSamples.get(s).sog);
                }
            }

            //  then every second recent sample
            for (int s = startIndex; s < raceState.trackSamples.size(); s += 2) {
                addTrackPoint(raceState.trackSamples.get(s).latitude, raceState.trackSamples.get(s).longitude, raceState.trackSamples.get(s).sog);
            }

            //  add final segment
            segmentLines.add(map.addPolyline(segOptions.get(segOptions.size() - 1)));

            drawMarkLines();
            drawSpeedVectors();
            drawPairLine(); //draws divider line

            // False means every visible stored waypoint gets a marker, together with the divider
            // and map link markers.
            drawStoredPoints(false);

        } else {  //  !isLive (Regatta mode)

            // While tracking is paused, the regatta lines and markers already on the map are left
            // as they are.
            if (!raceState.trackingPaused) {

                // remove existing points
                resetMapView();

                for (int seg = 0; seg < segOptions.size(); seg++) {
                    segOptions.get(seg).getPoints().clear();
                }
                segOptions.clear();
                segmentLines.clear();

                drawRouteLine(); //draws active route

                // Each located start or finish mark gets its own marker, whether or not the other
                // mark of its pair is set.
                if (raceState.startLeftMark.hasLocation()) {
                    addMarker(raceState.startLeftMark, false);
                }

                if (raceState.startRightMark.hasLocation()) {
                    addMarker(raceState.startRightMark, false);
                }

                if (raceState.finishLeftMark.hasLocation()) {
                    addMarker(raceState.finishLeftMark, false);
                }

                if (raceState.finishRightMark.hasLocation()) {
                    addMarker(raceState.finishRightMark, false);
                }

                //display track lines and points
                if (raceState.startLeftMark.hasLocation() && raceState.startRightMark.hasLocation()) {
                    segOptions.add((new PolylineOptions()
                            .zIndex(5))
                            .width(activity.getResources().getInteger(R.integer.regatta_trackWidth))
                            .color(Color.YELLOW));
                    segOptions.get(segOptions.size() - 1).getPoints().add(raceState.startLeftMark.getLatLng());
                    segOptions.get(segOptions.size() - 1).getPoints().add(raceState.startRightMark.getLatLng());
                    segmentLines.add(map.addPolyline(segOptions.get(segOptions.size() - 1)));

                }

                if (raceState.finishLeftMark.hasLocation() && raceState.finishRightMark.hasLocation()) {
                    segOptions.add((new PolylineOptions()
                            .zIndex(5))
                            .width(activity.getResources().getInteger(R.integer.regatta_trackWidth))
                            .color(Color.YELLOW));
                    segOptions.get(segOptions.size() - 1).getPoints().add(raceState.finishLeftMark.getLatLng());
                    segOptions.get(segOptions.size() - 1).getPoints().add(raceState.finishRightMark.getLatLng());
                    segmentLines.add(map.addPolyline(segOptions.get(segOptions.size() - 1)));

                }

                // Live redraws never call drawPredictionLine; only this regatta path does.
                if (raceState.isPremium()) {
                    drawPredictionLine();
                }

                // The regatta track is one red segment with no speed colouring, at the width set
                // in resources.
                segOptions.add((new PolylineOptions()
                        .zIndex(5))
                        .width(activity.getResources().getInteger(R.integer.regatta_trackWidth))
                        .color(Color.RED));

                // Draws the last regatta_trackDisplayed + 1 samples: 100 samples with a setting of
                // 30 start at index 69 and draw 31 points, and shorter tracks start at 0.
                for (int p = Math.max(0, raceState.trackSamples.size() - 1 - activity.getResources().getInteger(R.integer.regatta_trackDisplayed)); p < raceState.trackSamples.size(); p++) {
                    final LatLng pointCoordinate = new LatLng(raceState.trackSamples.get(p).latitude, raceState.trackSamples.get(p).longitude);
                    segOptions.get(segOptions.size() - 1).getPoints().add(pointCoordinate);                 //  Add the samples to that segment
                }
                segmentLines.add(map.addPolyline(segOptions.get(segOptions.size() - 1)));                 //  Add the line to the map
            }

            drawMarkLines();
            drawSpeedVectors();

            drawStoredPoints(true);    // show only points part of the active route.


        }

    }
    /**
     * currentColor persists across calls; addTrackPoint compares each sample's band colour with it
     * to decide where one segment ends and the next begins.
     */
    private int currentColor = -1;
    private int newColor = -1;

    /**
     * segOptions holds the point lists and segmentLines the polylines added from them. The newest
     * options entry may not have a polyline yet while addTrackPoint is still filling it.
     */
    private final List<PolylineOptions> segOptions = new ArrayList<>();
    private final List<Polyline> segmentLines = new ArrayList<>();

    /**
     * Adds one sample to the open segment. When the band colour changes, the point first ends the
     * open segment, which is put on the map, and then starts a new 12-pixel segment in the new
     * colour, so neighbouring colours share a vertex and the line has no gap.
     */
    private void addTrackPoint(Double latitude, Double longitude, float boatSpeed) {
        newColor =  colorForSpeed(boatSpeed);

        LatLng pointCoordinate = new LatLng(latitude, longitude);

        if (currentColor != newColor) {
            segOptions.get(segOptions.size() - 1).getPoints().add(pointCoordinate);    //  Finish this segment
            segmentLines.add(map.addPolyline(segOptions.get(segOptions.size() - 1)));     //  Add this line to the map

            currentColor = newColor;                                                    //  Start the next, setting line color
            segOptions.add(new PolylineOptions().zIndex(5).width(12).color(currentColor));
        }
        segOptions.get(segOptions.size() - 1).getPoints().add(pointCoordinate);        //  Add the latest sample to the current segment

    }


    /**
     * Redraws the active route as a green line, 9 pixels wide, through its waypoints in order. It
     * draws only when the route has an id and at least two waypoint ids. The options object is
     * made once, and its points are cleared on each call.
     */
    private void drawRouteLine() {   // this draws the active route
        if (raceState.activeRoute.hasId()) {
            if (routeLineOptions == null) {
                routeLineOptions = new PolylineOptions().zIndex(5);
                routeLineOptions.width(9);
                routeLineOptions.color(Color.GREEN);
            } else {
                // activeRouteLine stays null until a route with two or more waypoint ids has been
                // drawn.
                if (activeRouteLine != null) {
                    activeRouteLine.remove();
                }
            }
            routeLineOptions.getPoints().clear();

            if (raceState.activeRoute.getWaypointIds().size() >= 2) {
                for (int i = 0; i < raceState.activeRoute.getWaypointIds().size(); i++) {
                    // A waypoint that fails to load is skipped, so the line joins the ones that
                    // remain.
                    try {
                        Waypoint routeWaypoint = raceState.loadWaypoint(raceState.activeRoute.getWaypointIds().get(i));
                        routeLineOptions.add(routeWaypoint.getLatLng());
                    } catch (Exception e) {
                    }
                }
                activeRouteLine = map.addPolyline(routeLineOptions);
            }
        }
    }
    private PolylineOptions routeLineOptions;
    private Polyline activeRouteLine;

    private void resetMapView() {

        // map.clear also removes the tile overlays, so the map type, overlays and style are
        // applied again straight after it.
        map.clear();

        //  Redo stuff
        applyMapStyle(mapPrefs.getMapMode(), mapPrefs.getColorMode());
    }

    /**
     * Stores the map and the singletons that the drawing methods dereference, so it must run
     * before any of them. It reads the speed-vector duration and count from resources for each
     * mode, and uses several speed bands only for premium users in live mode.
     */
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        raceState = NavigationManager.getInstance(activity);
        mapPrefs = AppSettings.getInstance(activity);
        icons = MarkerIconCache.getInstance(activity);

        if (isLive) {
            vbDuration = Double.valueOf(activity.getResources().getInteger(R.integer.speedVectorDurationMap));
            vbCount = Double.valueOf(activity.getResources().getInteger(R.integer.speedVectorMapNB));

            if (raceState.isPremium()) {
                speedNb = activity.getResources().getInteger(R.integer.colorSlice);
            } else {
                speedNb = 1;
            }
        } else {
            vbDuration = Double.valueOf(activity.getResources().getInteger(R.integer.speedVectorDurationRegatta));
            vbCount = Double.valueOf(activity.getResources().getInteger(R.integer.speedVectorMapNB));

            speedNb = 1;
        }

        // Premium regatta maps still get seven colours but speedNb 1, so colorForSpeed only ever
        // returns colour 0 for them.
        if (raceState.isPremium()) {
            speedColors = new int[]{
                    ContextCompat.getColor(activity, R.color.speed0),
                    ContextCompat.getColor(activity, R.color.speed1),
                    ContextCompat.getColor(activity, R.color.speed2),
                    ContextCompat.getColor(activity, R.color.speed3),
                    ContextCompat.getColor(activity, R.color.speed4),
                    ContextCompat.getColor(activity, R.color.speed5),
                    ContextCompat.getColor(activity, R.color.speed6)
            };

        } else {

            speedColors = new int[]{
                    Color.RED
            };
        }

        // Each band gets one slot, and a new Java array starts with every slot at zero.
        vbLimit = new double[speedNb];

    }

    public Polyline pairLine;

    /**
     * Draws the divider line from FROM to TO when the compass is enabled. On later calls, the previous
     * line is removed before the new one is added.
     */
    public void drawPairLine() {

        // When dividerShown is false nothing is drawn, and any line from an earlier call stays on
        // the map.
        if (raceState.dividerShown) {
            if (pairLineOptions == null) {
                pairLineOptions = new PolylineOptions().zIndex(5);
                pairLineOptions.width(5);
            } else {
                // A non-null pairLineOptions means an earlier call also set pairLine, so there is
                // a line to remove.
                pairLine.remove();
            }

            pairLineOptions.getPoints().clear();

            pairLineOptions.add(raceState.dividerFrom.getLatLng());
            pairLineOptions.add(raceState.dividerTo.getLatLng());

            pairLine = map.addPolyline(pairLineOptions);
        }

    }

    private PolylineOptions pairLineOptions;

    private PolylineOptions markHaloOptions;
    private PolylineOptions markOptions;
    private Polyline markPolyline;
    private Polyline markHaloPolyline;

    /**
     * Draws the line from the boat to the goto waypoint as a solid white halo plus a dashed line,
     * both 5 pixels wide, with the halo added first. It draws nothing when the goto waypoint has
     * no location.
     */
    public void drawMarkLines() {

        if (raceState.gotoWaypoint.hasLocation()) {
            // A null markPolyline means nothing has been drawn yet; both options objects are made
            // together here, so both polylines exist after the first draw.
            if (markPolyline == null) {
                markOptions = new PolylineOptions().zIndex(5);
                markHaloOptions = new PolylineOptions().zIndex(5);
                // PATTERN_ITEMS begins with a gap, so the dashed line starts one gap away from the
                // boat and the white halo shows through each gap.
                markOptions.pattern(PATTERN_ITEMS);
                markOptions.width(5);
                markHaloOptions.width(5).color(Color.WHITE);
            } else {
                markPolyline.remove();
                markHaloPolyline.remove();
            }

            markOptions.getPoints().clear();
            markHaloOptions.getPoints().clear();

            LatLng boatPosition = new LatLng(raceState.currentPosition.location.getLatitude(), raceState.currentPosition.location.getLongitude());
            markOptions.add(boatPosition);
            markHaloOptions.add(boatPosition);

            markOptions.add(raceState.gotoWaypoint.getLatLng());
            markHaloOptions.add(raceState.gotoWaypoint.getLatLng());

            markHaloPolyline = map.addPolyline(markHaloOptions);
            markPolyline = map.addPolyline(markOptions);
        }
    }


    /**
     * Sets the base map type. The two sea modes hide the Google tiles and add the OSM overlay at
     * zIndex 1. Every path that reaches the end, including the plain Google types, adds the
     * sea-mark overlay at zIndex 2.
     */
    private void applyMapType(AppSettings.MapMode mapMode) {
        switch (mapMode) {
            case MAP_NORMAL:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case MAP_SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case MAP_HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case MAP_TERRAIN:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case MAP_OSM_SEA:

                // Overlays from an earlier call are removed, so layers are not stacked twice.
                clearTileOverlays();

                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                baseTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(osmTileProvider).zIndex(1).transparency(0));

                break;

            case MAP_MB_TILE:

                clearTileOverlays();

                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                baseTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(osmTileProvider).zIndex(1).transparency(0));
                // One provider per renderer: only a missing or unusable file is opened again.
                if (mbTilesTileProvider == null || !mbTilesTileProvider.isReady()) {
                    if (mbTilesTileProvider != null) {
                        mbTilesTileProvider.close();
                    }
                    mbTilesTileProvider = new MbTilesTileProvider(activity);
                }

                if (mbTilesTileProvider.isReady()) {
                    // zIndex 50 puts the local tiles above both the OSM base and the sea marks.
                    mbTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(mbTilesTileProvider).zIndex(50).transparency(0));

                } else {
                    // no local tiles available, fall back to the online sea map
                    mapPrefs.setMapMode(AppSettings.MapMode.MAP_OSM_SEA);
                    // The mode is switched to MAP_OSM_SEA before the nested call, so that call
                    // takes the online branch and cannot come back here.
                    applyMapStyle(mapPrefs.getMapMode(), mapPrefs.getColorMode());
                    // the nested call has already added the sea-mark overlay
                    return;
                }
                break;

            default:
                break;
        }
        seaMarkOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(seaMarkTileProvider).zIndex(2).transparency(0));
    }


    /**
     * Removes whichever of the three overlays were added; the fields keep their old handles after
     * removal.
     */
    private void clearTileOverlays() {
        if (baseTileOverlay != null) {
            baseTileOverlay.remove();
        }

        if (seaMarkOverlay != null) {
            seaMarkOverlay.remove();
        }

        if (mbTileOverlay != null) {
            mbTileOverlay.remove();
        }

    }


    /**
     * Clears and reapplies overlays and the map type, then sets the UI controls and the colour
     * style. Those last steps run only when fine or coarse location permission is granted, since
     * setMyLocationEnabled needs it; without permission the map keeps its earlier controls and
     * style.
     */
    public void applyMapStyle(AppSettings.MapMode mapMode, AppSettings.ColorMode colorMode) {


        clearTileOverlays();

        applyMapType(mapMode);


        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(true);

            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);


            // Each colour mode loads its JSON map style from raw resources; any other value leaves
            // the current style unchanged.
            switch (colorMode) {
                case DAY:
                    map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity.getApplicationContext(), R.raw.google_map_style_normal));
                    break;

                case NIGHT:
                    map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity.getApplicationContext(), R.raw.google_map_style_night));
                    break;

                case REVERSE:
                    map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity.getApplicationContext(), R.raw.google_map_style_reverse));
                    break;

                default:
                    break;
            }
        }

    }


    /**
     * These three lists are created together on the first drawSpeedVectors call; vbOptions keeps
     * vbCount entries that are reused on every call.
     */
    private ArrayList<Polyline> vbLines;
    private ArrayList<PolylineOptions> vbOptions;
    private ArrayList<LatLng> vbPoints;
    /**
     * Multiplied by a speed in metres per second to get the metres that each vector step spans, so
     * it works as a time in seconds.
     */
    private double vbDuration;
    private double vbCount;
    /**
     * Dashes and gaps of 20 pixels each, used by the goto line in drawMarkLines.
     */
    private final static PatternItem DASH = new Dash(20);
    private final static PatternItem GAP = new Gap(20);
    private final static List<PatternItem> PATTERN_ITEMS = Arrays.asList(GAP, DASH);

    /**
     * Draws vbCount chained segments ahead of the boat along its bearing. Each segment covers
     * vbDuration times the current speed, and premium alternates white and black so the steps can
     * be counted. The loops assume vbCount stays the same value it had when the lists were first
     * created.
     */
    public void drawSpeedVectors() {

        // Only the points in each options entry are cleared; the options objects are reused, and
        // the loop below sets their width and colour again.
        if (vbLines != null) {
            for (int i = 0; i < vbCount; i++) {
                vbLines.get(i).remove();
                vbOptions.get(i).getPoints().clear();
            }
            vbLines.clear();
            vbPoints.clear();
        } else {
            vbLines = new ArrayList<>();
            vbOptions = new ArrayList<>();
            vbPoints = new ArrayList<>();
            for (int i = 0; i < vbCount; i++) {
                vbOptions.add(new PolylineOptions().zIndex(5));
            }
        }

        LatLng currentPointLatLng = new LatLng(raceState.currentPosition.location.getLatitude(), raceState.currentPosition.location.getLongitude());

        int vbcolor = Color.WHITE;
        for (int i = 0; i < vbCount; i++) {
            // Each step starts where the one before ended: at 5 m/s with a vbDuration of 60, each
            // step covers 300 m along the current bearing, and three steps reach 900 m ahead.
            vbPoints.add(SphericalUtil.computeOffset(i == 0 ? currentPointLatLng : vbPoints.get(i - 1), vbDuration * raceState.currentPosition.location.getSpeed(), raceState.currentPosition.location.getBearing()));
            vbOptions.get(i).add(i == 0 ? currentPointLatLng : vbPoints.get(i - 1));
            vbOptions.get(i).add(vbPoints.get(i));
            vbOptions.get(i).width(5).color(vbcolor);
            vbLines.add(map.addPolyline(vbOptions.get(i)));

            // create alternating small vector
            if (raceState.isPremium()) {
                // For non-premium users every step stays white, which reads as one continuous
                // vector.
                vbcolor = vbcolor == Color.WHITE ? Color.BLACK : Color.WHITE;
            }
        }

    }


    /**
     * Saves the active waypoint unless it is type 7 or 8, updates the ring positions when a ring
     * vertex moved, redraws, and then clears trackingPaused. Because the flag is cleared after
     * redrawAll, a regatta redraw here still sees the paused value.
     */
    public void saveSelectedWaypoint() {
        if (raceState.activeWaypoint.getType() != 7 && raceState.activeWaypoint.getType() != 8) {
            raceState.updateWaypointInDb(raceState.activeWaypoint);
        }

        // keep the ring geometry in sync with a moved ring vertex
        if (raceState.activeWaypoint.getType() == 6) {
            for (int i = 0; i < raceState.ringPoints.size(); i++) {
                // Matching is by id, so every ring entry with that id takes the new position.
                if (raceState.ringPoints.get(i).getId() == raceState.activeWaypoint.getId()) {
                    raceState.ringPositions.set(i, raceState.activeWaypoint.getLatLng());
                }
            }
        }

        redrawAll();
        raceState.trackingPaused = false;
    }


    /**
     * Moves the camera once. Live mode skips when already fitted or without a position unless
     * force is set; regatta mode ignores force and uses fitRequested. A stored zoom other than 0
     * restores the saved target and zoom, while 0 fits bounds with 150 pixels of padding. Any
     * exception, such as building bounds with no points, is dropped.
     */
    public void fitCamera(boolean force) {
        try {
            // Shared by the sample loops below; only one of them runs in a single call, so each
            // starts at 0.
            int i = 0;
            if (isLive) {
                if (!force) {
                    if (raceState.liveViewFitted || !raceState.hasPosition) {
                        return;
                    }
                }

                float zoom = raceState.liveZoom;
                if (zoom == 0) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    if (!raceState.recentSamples.isEmpty()) {
                        // Takes every 15th recent sample and then the last one, so the newest
                        // position always counts: 40 samples include indices 0, 15, 30 and 39.
                        for (; i < raceState.recentSamples.size(); i += 15) {
                            builder.include(new LatLng(raceState.recentSamples.get(i).latitude, raceState.recentSamples.get(i).longitude));
                        }
                        builder.include(new LatLng(raceState.recentSamples.get(raceState.recentSamples.size() - 1).latitude,
                                raceState.recentSamples.get(raceState.recentSamples.size() - 1).longitude));
                    } else {
                        if (raceState.fromWaypoint.hasLocation()) {
                            builder.include(new LatLng(raceState.fromWaypoint.getLatLng().latitude, raceState.fromWaypoint.getLatLng().longitude));
                        }
                        if (raceState.gotoWaypoint.hasLocation()) {
                            builder.include(new LatLng(raceState.gotoWaypoint.getLatLng().latitude, raceState.gotoWaypoint.getLatLng().longitude));
                        }
                        if (raceState.lastWaypoint.hasLocation()) {
                            builder.include(new LatLng(raceState.lastWaypoint.getLatLng().latitude, raceState.lastWaypoint.getLatLng().longitude));
                        }
                        for (; i < raceState.trackSamples.size(); i += 15) {
                            builder.include(new LatLng(raceState.trackSamples.get(i).latitude, raceState.trackSamples.get(i).longitude));
                        }
                        if (!raceState.trackSamples.isEmpty()) {
                            builder.include(new LatLng(raceState.trackSamples.get(raceState.trackSamples.size() - 1).latitude,
                                    raceState.trackSamples.get(raceState.trackSamples.size() - 1).longitude));
                        }
                        // While tracking is paused, the active waypoint is added to the bounds as
                        // well.
                        if (raceState.trackingPaused && raceState.activeWaypoint.hasLocation()) {
                            builder.include(new LatLng(raceState.activeWaypoint.getLatLng().latitude, raceState.activeWaypoint.getLatLng().longitude));
                        }
                    }
                    LatLngBounds bounds = builder.build();
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(raceState.liveTarget, zoom));
                }
                // Set even on a forced fit, so later calls without force do nothing.
                raceState.liveViewFitted = true;
                return;
            }

            if (!fitRequested && raceState.hasPosition) {
                float zoom = raceState.regattaZoom;
                if (zoom == 0) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    if (raceState.startLeftMark.hasLocation()) {
                        builder.include(new LatLng(raceState.startLeftMark.getLatLng().latitude, raceState.startLeftMark.getLatLng().longitude));
                    }
                    if (raceState.startRightMark.hasLocation()) {
                        builder.include(new LatLng(raceState.startRightMark.getLatLng().latitude, raceState.startRightMark.getLatLng().longitude));
                    }
                    if (raceState.finishLeftMark.hasLocation()) {
                        builder.include(new LatLng(raceState.finishLeftMark.getLatLng().latitude, raceState.finishLeftMark.getLatLng().longitude));
                    }
                    if (raceState.finishRightMark.hasLocation()) {
                        builder.include(new LatLng(raceState.finishRightMark.getLatLng().latitude, raceState.finishRightMark.getLatLng().longitude));
                    }
                    // Regatta bounds take every 5th sample with no added last sample: 12 samples
                    // include indices 0, 5 and 10.
                    for (; i < raceState.trackSamples.size(); i += 5) {
                        builder.include(new LatLng(raceState.trackSamples.get(i).latitude, raceState.trackSamples.get(i).longitude));
                    }
                    LatLngBounds bounds = builder.build();
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(raceState.regattaTarget, zoom));
                }
                fitRequested = true;
            }
        } catch (Exception e) {
        }
    }


    /**
     * Adds a marker for each stored waypoint, or only those on the active route when
     * routeRelevantOnly is set. The divider and map link markers are added only in the "all
     * points" case.
     */
    private void drawStoredPoints(boolean routeRelevantOnly) {
        // Adds markers for waypoints read from the database, either all visible ones or only those
        // on the active route.
        RouteDatabase waypointDb = RouteDatabase.getInstance(activity);
        waypointDb.openDatabase();
        // The loop reads from the cursor's current row and never calls moveToFirst, so the cursor
        // must come back already on its first row.
        Cursor waypointCursor = waypointDb.getVisibleWaypoints();
        Waypoint wp;
        // With a null cursor no markers are added, the database is not closed, and the divider and
        // map link markers are skipped.
        if (waypointCursor != null) {
            while (!waypointCursor.isAfterLast()) {
                // A new Waypoint for each row, because addMarker stores it as the marker's tag.
                wp = new Waypoint();
                waypointDb.loadWaypoint(waypointCursor, wp);
                if (!routeRelevantOnly) {    //  add all points
                    addMarker(wp, false);
                } else {  // add only those that belong to the active route
                    if ((raceState.activeRoute.hasId()) && (raceState.activeRoute.getWaypointIds().contains(wp.getId()))) {
                        addMarker(wp, false);
                    }
                }

                waypointCursor.moveToNext();
            }
            waypointCursor.close();
            waypointDb.closeDatabase();

            if (!routeRelevantOnly) {
                if (raceState.dividerShown) {
                    addMarker(raceState.dividerFrom, false);
                    addMarker(raceState.dividerTo, false);
                }

                if (raceState.mapLinkPoint.hasLocation()) {
                    addMarker(raceState.mapLinkPoint, false);
                }
            }
        }
    }


    /**
     * Maps a speed to a band colour. Below vbLimit[0] it returns colour 0. Otherwise it returns
     * colour i for the first limit i the speed is below, checking up to index speedNb-2; if none
     * match, it returns the top colour. Non-premium always gets the single colour.
     */
    private int colorForSpeed(double speed) {
        int result;

        if (raceState.isPremium()) {

            // With speedNb 7 and limits 2, 4, 6, 8, 10, 12 and 14, a speed of 5 fails limits 2 and
            // 4 and returns colour 2. A speed of 13 passes every limit it checks, up to index 5,
            // and returns colour 6, so vbLimit[6] is never read.
            if (speed < vbLimit[0]) {
                result = speedColors[0];
            } else {
                int i = 0;
                while (i < speedNb - 2) {
                    if (speed < this.vbLimit[i + 1]) {
                        result = speedColors[i + 1];
                        return result;
                    } else {
                        i++;
                    }
                }
                result = speedColors[speedNb - 1];
            }

        } else {
            result = speedColors[0];
        }
        return result;
    }

    public void release() {
    }
}
