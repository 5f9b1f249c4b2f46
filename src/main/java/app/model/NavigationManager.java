package app.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.auth.FirebaseUser;
import com.google.maps.android.SphericalUtil;
import com.telnodor.sailfreegps.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.ads.CoordinateFormatter;
import app.db.RouteDatabase;

/**
 * Process-wide navigation state shared by the pages, services and helpers: the live position and
 * track, trip figures, the current page, the go-to, MOB, anchor and regatta points, the active
 * route and its legs, the alarm and timer state and the premium decision. Waypoints and routes are
 * stored through RouteDatabase; every method here opens and closes the database itself.
 * Speeds are in m/s, distances in metres and bearings in degrees.
 */
public class NavigationManager {

    public enum LegState {WAITING, RUNNING, ARRIVED}

    /**
     * Where the boat stands against the current route leg, as drawn by the route page.
     */
    public enum WaypointRelation {NoRoute, NoGoto, OnlyGoTo, Between, Below, Above}

    /**
     * One link between a stored route and one of its waypoints.
     */
    public static class RouteEntryId {
        public long waypointId;
        public long routeId;

        RouteEntryId(long waypointId, long routeId) {
            this.waypointId = waypointId;
            this.routeId = routeId;
        }
    }

    /**
     * These are the free limits. With premium, waypoints rise to the maxPremiumWaypoint resource
     * and routes to PREMIUM_ROUTES.
     */
    private static final int FREE_WAYPOINTS = 20;
    private static final int FREE_ROUTES = 3;
    private static final int PREMIUM_ROUTES = 100;
    /**
     * Eight vertices, one every 45 degrees around the anchor.
     */
    private static final int RING_VERTICES = 8;

    private static NavigationManager instance;

    private final Context context;

    // ---- position, track and trip figures
    public LocationInfo currentPosition = new LocationInfo();
    /** bearing is the COG of the fix; averageSog and averageCog are taken over the window. */
    public final ArrayList<TrackPoint> trackSamples = new ArrayList<>();
    /** Imported track; GeoPoint.speed in m/s. */
    public final ArrayList<GeoPoint> recentSamples = new ArrayList<>();
    /** Largest speed of the imported track. */
    public double importedMaxSpeed;
    public boolean navigating;
    public boolean hasPosition;
    public boolean gpsStable;
    public int fixCount;
    /** Fixes ignored for the maximum speed while the receiver settles. */
    public int speedDelayOffset = 5;
    public double distanceTravelled;
    public double maxSpeed;
    private long tripStartTime;
    private long lastFixTime;
    private int averageWindow = 1;
    public int initialAverage;
    public int windowSize;
    public boolean showGraphSettings;
    public boolean directMeasureDisplayed;
    public String shareUrl = "https://maps.google.com/?q=";

    // ---- pages and displayed values
    public int navMode;
    public boolean showCourse = true;
    public boolean showEta;
    public boolean etaEnabled;
    public boolean showDistance = true;
    public boolean showTranslateText;
    public String channelUrl = "";
    public String etaFormat = "hh:mm:ss";
    public final AppSettings.ValueDisplay speedDisplay = new AppSettings.ValueDisplay();
    public final AppSettings.ValueDisplay distanceDisplay = new AppSettings.ValueDisplay();
    public final AppSettings.ValueDisplay vmcDisplay = new AppSettings.ValueDisplay();
    public final AppSettings.ValueDisplay etaDisplay = new AppSettings.ValueDisplay();
    public final AppSettings.ValueDisplay vmcRegattaDisplay = new AppSettings.ValueDisplay();
    public final AppSettings.ValueDisplay etaRegattaDisplay = new AppSettings.ValueDisplay();
    public final AppSettings.ValueDisplay relationDisplay = new AppSettings.ValueDisplay();
    public String courseText = "---";
    public String bearingText = "---";
    public String relativeBearingText = "---";
    public String relationText = "";
    /** The target of the current page: the MOB point on the MOB page, otherwise the go-to waypoint. */
    public Waypoint destination;
    /** Position of the destination; its bearing field holds the bearing from the boat. */
    public final Location waypointTarget = new Location("");
    public boolean targetValid;
    public WaypointRelation relation = WaypointRelation.NoRoute;
    public final Location routeStart = new Location("");
    public final Location routeEnd = new Location("");
    public final Location nearestPoint = new Location("");
    public double angleRad;
    public float relationDistance;

    // ---- waypoints
    public Waypoint activeWaypoint = new Waypoint();
    public final Waypoint gotoWaypoint = new Waypoint();
    public final Waypoint fromWaypoint = new Waypoint();
    public final Waypoint lastWaypoint = new Waypoint();
    /** Man overboard point (type 2). */
    public final Waypoint mobPoint = new Waypoint();
    /** Point received from a map link (type 9). */
    public final Waypoint mapLinkPoint = new Waypoint();
    public final Waypoint anchorPoint = new Waypoint();
    public final Waypoint startLeftMark = new Waypoint();
    public final Waypoint startRightMark = new Waypoint();
    public final Waypoint finishLeftMark = new Waypoint();
    public final Waypoint finishRightMark = new Waypoint();
    /** Divider ends, FROM (type 7) and TO (type 8); never stored. */
    public final Waypoint dividerFrom = new Waypoint();
    public final Waypoint dividerTo = new Waypoint();
    public final ArrayList<Waypoint> ringPoints = new ArrayList<>();
    public final ArrayList<LatLng> ringPositions = new ArrayList<>();
    public final ArrayList<RouteEntryId> routeLinks = new ArrayList<>();
    public int maxWaypoints = FREE_WAYPOINTS;
    public int maxRoutes = FREE_ROUTES;
    /** Checked rows of the waypoint list, of the route list and of the import list. */
    public final ArrayList<Long> checkedWaypoints = new ArrayList<>();
    public final HashSet<Long> checkedRoutes = new HashSet<>();
    public final HashSet<Long> checkedImports = new HashSet<>();
    public boolean sortWaypointsByName;
    public boolean sortRoutesByName;

    // ---- active route; its rank is the index of the current target
    public Route activeRoute = new Route();
    public float currentDistance;
    public float routeDistance;
    public boolean routeChanged;

    // ---- map page
    public boolean trackingPaused;
    public boolean dividerShown;
    /** The divider's FROM end follows the boat. */
    public boolean fromOnBoat;
    public boolean liveViewFitted;
    public float liveZoom;
    public LatLng liveTarget;
    public float regattaZoom;
    public LatLng regattaTarget;
    public LatLng lastTarget;
    public LatLng lastLatLng;
    public LatLngBounds bounds;
    public boolean pendingRefresh;
    public boolean routeLoaded;
    public boolean colorChanged;
    public int colorCode = Color.GREEN;
    public boolean showRing;
    private boolean anchorAlarmOn;
    public boolean courseAlarmPending;
    public boolean courseLocked;
    public int courseBearingRef;
    public int angleDegrees = 30;
    /**
     * Derived from angleDegrees and must be recomputed with it. At 30 degrees it is about 0.866,
     * so the course alarm starts beyond 30 degrees off.
     */
    public double cosThreshold = Math.cos(Math.toRadians(angleDegrees));
    public int courseAlarmColor = Color.TRANSPARENT;
    /** When the boat left the armed anchor zone or the locked course (elapsed realtime ms), -1 while in. */
    private long anchorOutSince = -1;
    private long courseOffSince = -1;
    private ToneGenerator alarmTone;

    // ---- regatta
    public LegState legState = LegState.WAITING;
    public final Location arrivalLocation = new Location("");
    public final Location waypointLocation = new Location("");
    public float distanceToLine;
    public boolean inRouteSector;
    public boolean arrivalPending;
    public boolean startPending;
    public String startText = "";
    public String arrivalText = "";
    public int requiredLegs = 1;
    private int legsDone;
    private long raceStartTime;
    public boolean showMarkDistances;
    public boolean countdownRunning;
    public boolean countdownPaused;
    public boolean clockMode;
    public boolean timerLocked;
    /** Countdown end time (ms since the epoch) and preset duration. */
    public long countdownEnd;
    public long countdownDuration;
    public long lastTimeMs;
    /** Time left before the start, negative after it; written by the timer thread. */
    public volatile long remainingMs;
    public String elapsedText = "";
    public boolean[] pendingFlags = new boolean[0];
    /** Start time of day in clock mode: hour, minute, second. */
    public int startHour;
    public int startMinute;
    public int startSecond;
    public Intent timerServiceIntent;
    public Intent locationServiceIntent;
    public Uri shareUri;

    // ---- premium and account
    public FirebaseUser authUser;
    public boolean premiumRegistered;
    public boolean subscriptionChecked;
    public ProductDetails monthlyProduct;
    public ProductDetails yearlyProduct;
    public ProductDetails lifetimeProduct;
    public long storeRefreshDelay = 24L * 3600L * 1000L;
    public CharSequence premiumStatus = "";
    public TextView premiumTextView;
    public TextView nameTextView;
    public TextView valueTextView;
    public Button subscribeButton;
    public Button restoreButton;
    public ProgressBar progressBar;
    public View templateView;
    public View rootView;

    /**
     * Reads no settings: AppSettings.getInstance builds this object before it loads its own
     * preferences.
     */
    private NavigationManager(Context context) {
        // Keeps the application context, since this singleton outlives any activity it is built
        // from.
        this.context = context.getApplicationContext();
        // The go-to is the destination until updateDisplayMode picks the target of the page.
        destination = gotoWaypoint;
    }

    /**
     * The first call needs a context; later calls may pass null.
     */
    public static synchronized NavigationManager getInstance(Context context) {
        // A null context on the very first call fails inside the constructor.
        if (instance == null) {
            instance = new NavigationManager(context);
        }
        return instance;
    }

    private AppSettings settings() {
        return AppSettings.getInstance(context);
    }

    private RouteDatabase openDatabase() {
        RouteDatabase database = RouteDatabase.getInstance(context);
        database.openDatabase();
        return database;
    }

    // ------------------------------------------------------------------------------------------
    // Position and track
    // ------------------------------------------------------------------------------------------

    /**
     * Takes one GPS fix: moves the position, adds a track sample, updates trip, maximum and
     * average figures, the displayed values and the route leg.
     */
    public void updatePosition(Location location) {
        // The first fix starts the trip. It adds no distance, because there is no earlier position
        // yet.
        if (fixCount == 0) {
            tripStartTime = location.getTime();
        } else {
            // Adds the straight hop from the previous fix, so GPS jitter while stationary also
            // adds up.
            distanceTravelled += currentPosition.location.distanceTo(location);
        }
        currentPosition.location.set(location);
        lastFixTime = location.getTime();
        fixCount++;
        navigating = true;
        hasPosition = true;
        // For example, fixCount must reach 6 before a speed counts when speedDelayOffset is 5.
        if (fixCount > speedDelayOffset) {
            maxSpeed = Math.max(maxSpeed, location.getSpeed());
        }
        trackSamples.add(new TrackPoint(location.getLatitude(), location.getLongitude(), location.getSpeed(),
                location.getBearing(), location.getAltitude(), location.getTime()));
        // A sample's averages are computed once, when it is added. Only setAverageWindowAndRefresh
        // recomputes older samples.
        averageSample(trackSamples.size() - 1);
        updateGridPosition();
        updateAlarmColors();
        // Arriving within the detection size of the route target moves on to the next leg before
        // the leg state and displayed values are computed.
        if (activeRoute.hasId() && gotoWaypoint.hasLocation()
                && location.distanceTo(gotoWaypoint.getLocation()) < settings().getRouteWaypointDetectionSize()) {
            moveRouteSelection(true);
        }
        // Must run before updateDisplayValues, which reads the arrivalLocation and distanceToLine
        // set here.
        updateLegState();
        updateDisplayValues();
    }

    /**
     * Trip time in ms, from the first fix (or the last reset) to the latest fix.
     */
    public long getElapsedTime() {
        // Returns 0 before any fix, and right after resetSpeedStats.
        return lastFixTime - tripStartTime;
    }

    public void resetSpeedStats() {
        distanceTravelled = 0;
        maxSpeed = 0;
        // Restarts the trip at the latest fix. fixCount is kept, so the speed delay does not start
        // again.
        tripStartTime = lastFixTime;
    }

    /**
     * Takes the speed range of the imported track again, after it was loaded or cleared.
     */
    public void updateImportedMaxSpeed() {
        importedMaxSpeed = 0;
        for (GeoPoint sample : recentSamples) {
            importedMaxSpeed = Math.max(importedMaxSpeed, sample.speed);
        }
    }

    public void resetTrack() {
        trackSamples.clear();
    }

    public void setAverageWindow(int window) {
        // A window of at least 1 keeps the average from dividing by zero.
        averageWindow = Math.max(1, window);
    }

    public void setAverageWindowAndRefresh(int window) {
        setAverageWindow(window);
        // Every sample is recomputed, so the cost grows with track length times window.
        for (int i = 0; i < trackSamples.size(); i++) {
            averageSample(i);
        }
    }

    // Mean SOG and mean COG (on the circle) over the window ending at index.
    private void averageSample(int index) {
        double sog = 0, sin = 0, cos = 0;
        // For example, a window of 5 at index 2 starts at index 0 and averages 3 samples.
        int first = Math.max(0, index - averageWindow + 1);
        for (int i = first; i <= index; i++) {
            TrackPoint sample = trackSamples.get(i);
            sog += sample.sog;
            sin += Math.sin(Math.toRadians(sample.bearing));
            cos += Math.cos(Math.toRadians(sample.bearing));
        }
        TrackPoint point = trackSamples.get(index);
        point.averageSog = (float) (sog / (index - first + 1));
        // A circular mean: 350 and 10 degrees average to 0, not 180. Adding 360 and taking % 360
        // maps atan2's -180..180 onto 0..360. Opposite bearings cancel to atan2(0, 0) = 0.
        point.averageCog = (float) ((Math.toDegrees(Math.atan2(sin, cos)) + 360) % 360);
    }

    /**
     * Writes the position as text in the chosen coordinate format (name = latitude,
     * description = longitude).
     */
    public void updateGridPosition() {
        // With no coordinate format yet, the earlier text stays.
        if (hasPosition && settings().getCoordinateFormat() != null) {
            CoordinateFormatter formatter = CoordinateFormatter.getInstance();
            currentPosition.name = formatter.formatLatitude(currentPosition.location.getLatitude(), settings().getCoordinateFormat());
            currentPosition.description = formatter.formatLongitude(currentPosition.location.getLongitude(), settings().getCoordinateFormat());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Pages and displayed values
    // ------------------------------------------------------------------------------------------

    /**
     * Picks the target of the current page and recomputes the displayed values.
     */
    public void updateDisplayMode() {
        etaEnabled = showEta;
        // navMode 2 is the MOB page; every other page targets the go-to waypoint.
        destination = (navMode == 2) ? mobPoint : gotoWaypoint;
        updateDisplayValues();
    }

    public void updateDisplayValues() {
        AppSettings settings = settings();
        Location boat = currentPosition.location;
        // Filtered: the averages of the last track sample (graph page window); raw: the fix itself.
        TrackPoint last = (settings.isFiltered() && !trackSamples.isEmpty()) ? trackSamples.get(trackSamples.size() - 1) : null;
        settings.formatSpeedDisplay(last != null ? last.averageSog : boat.getSpeed(), speedDisplay);
        courseText = String.format(Locale.US, "%1.0f", last != null ? last.averageCog : boat.getBearing());
        targetValid = destination.hasLocation();
        if (targetValid) {
            waypointTarget.setLatitude(destination.getLatLng().latitude);
            waypointTarget.setLongitude(destination.getLatLng().longitude);
            // bearingTo gives -180..180 degrees; this turns it into 0..360.
            float bearing = (boat.bearingTo(waypointTarget) + 360) % 360;
            waypointTarget.setBearing(bearing);
            float distance = boat.distanceTo(waypointTarget);
            settings.formatDistanceDisplay(distance, false, distanceDisplay);
            // Relative bearing in -180..180. For example, a target at 10 degrees with a heading of
            // 350 gives (10 - 350 + 540) % 360 - 180 = 20.
            double relative = (bearing - boat.getBearing() + 540) % 360 - 180;
            // VMC is SOG times cos(relative bearing). It is negative when the boat heads away.
            double vmc = boat.getSpeed() * Math.cos(Math.toRadians(relative));
            bearingText = String.format(Locale.US, "%1.0f°", bearing);
            relativeBearingText = String.format(Locale.US, "%1.0f°", relative);
            settings.formatSpeedDisplay(vmc, vmcDisplay);
            // An ETA is shown only while closing. For example, 1852 m at 2 m/s gives 926 s, shown
            // as "0:15".
            etaDisplay.setValueAndPlaceholder(vmc > 0 ? formatDuration(distance / vmc, false) : "--:--", "99:99");
            relationText = destination.getName();
        } else {
            distanceDisplay.setValueAndPlaceholder("---", "9.99");
            vmcDisplay.setValueAndPlaceholder("---", "9.9");
            etaDisplay.setValueAndPlaceholder("--:--", "99:99");
            bearingText = "---";
            relativeBearingText = "---";
            relationText = "";
        }
        // VMC and ETA towards the nearest point of the regatta line in use.
        Waypoint[] line = regattaLine();
        if (line[0].hasLocation() && line[1].hasLocation()) {
            // The angle is not normalised here; the cosine gives the same value for any multiple
            // of 360.
            double vmc = boat.getSpeed() * Math.cos(Math.toRadians(boat.bearingTo(arrivalLocation) - boat.getBearing()));
            settings.formatSpeedDisplay(vmc, vmcRegattaDisplay);
            etaRegattaDisplay.setValueAndPlaceholder(vmc > 0 ? formatDuration(distanceToLine / vmc, true) : "--:--:--", "99:99:99");
        } else {
            vmcRegattaDisplay.setValueAndPlaceholder("---", "9.9");
            etaRegattaDisplay.setValueAndPlaceholder("--:--:--", "99:99:99");
        }
        updateRelation();
    }

    private static String formatDuration(double seconds, boolean withSeconds) {
        // Truncates to whole seconds. Hours do not wrap, so 30 hours show as "30:00".
        long s = (long) seconds;
        if (withSeconds) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 3600, (s / 60) % 60);
    }

    // Places the boat against the current leg, from fromWaypoint (bottom) to gotoWaypoint (top).
    private void updateRelation() {
        Location boat = currentPosition.location;
        // Resets to "---" on every call. Only the case with both leg ends set writes a number.
        relationDisplay.setValueAndPlaceholder("---", "9999");
        if (!activeRoute.hasId()) {
            relation = WaypointRelation.NoRoute;
        } else if (!gotoWaypoint.hasLocation()) {
            relation = WaypointRelation.NoGoto;
        } else if (!fromWaypoint.hasLocation()) {
            relation = WaypointRelation.OnlyGoTo;
            relationDistance = boat.distanceTo(gotoWaypoint.getLocation());
        } else {
            routeStart.set(fromWaypoint.getLocation());
            routeEnd.set(gotoWaypoint.getLocation());
            double legLength = routeStart.distanceTo(routeEnd);
            double legBearing = routeStart.bearingTo(routeEnd);
            double fromStart = routeStart.distanceTo(boat);
            // The angle between the leg and the boat, seen from the leg's start.
            double angle = Math.toRadians(routeStart.bearingTo(boat) - legBearing);
            // along is the boat's projection on the leg. cross is its signed offset from the leg,
            // shown without its sign.
            double along = fromStart * Math.cos(angle);
            double cross = fromStart * Math.sin(angle);
            // Behind the start: the distance is taken to the start itself.
            if (along < 0) {
                relation = WaypointRelation.Below;
                relationDistance = (float) fromStart;
                angleRad = Math.toRadians(routeStart.bearingTo(boat) - legBearing - 180);
            } else if (along > legLength) {
                relation = WaypointRelation.Above;
                relationDistance = routeEnd.distanceTo(boat);
                angleRad = Math.toRadians(routeEnd.bearingTo(boat) - legBearing);
            } else {
                relation = WaypointRelation.Between;
                // Between the ends: the distance left along the leg, and the nearest point on it.
                relationDistance = (float) (legLength - along);
                LatLng nearest = SphericalUtil.computeOffset(fromWaypoint.getLatLng(), along, legBearing);
                nearestPoint.setLatitude(nearest.latitude);
                nearestPoint.setLongitude(nearest.longitude);
            }
            relationDisplay.setValueAndPlaceholder(String.format(Locale.US, "%1.0f", Math.abs(cross)), "9999");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Waypoint storage and roles
    // ------------------------------------------------------------------------------------------

    private List<Waypoint> roleWaypoints() {
        // The single role points only. Ring vertices are matched separately, and the divider ends
        // are never stored.
        return Arrays.asList(gotoWaypoint, fromWaypoint, lastWaypoint, mobPoint, mapLinkPoint, anchorPoint,
                startLeftMark, startRightMark, finishLeftMark, finishRightMark);
    }

    // The single point a stored waypoint stands for, by type; a selected plain waypoint is the go-to target.
    private Waypoint roleOf(Waypoint waypoint) {
        // Types 6 (ring), 7 and 8 (divider ends) have no single role point and fall through to
        // null.
        switch (waypoint.getType()) {
            case 1:
                // While a route is active, applyLeg owns gotoWaypoint, so a selected plain
                // waypoint does not take it.
                return (waypoint.isSelected() && !activeRoute.hasId()) ? gotoWaypoint : null;
            case 2:
                return mobPoint;
            case 3:
                return startLeftMark;
            case 4:
                return startRightMark;
            case 5:
                return anchorPoint;
            case 9:
                return mapLinkPoint;
            case 10:
                return finishLeftMark;
            case 11:
                return finishRightMark;
        }
        return null;
    }

    /**
     * Throws when no waypoint has this id.
     */
    public Waypoint loadWaypoint(long id) {
        RouteDatabase database = openDatabase();
        try {
            // The cursor is read without a row check, so a missing id throws; loadInto catches
            // that.
            Cursor cursor = database.getWaypointById(id);
            Waypoint waypoint = new Waypoint();
            database.loadWaypoint(cursor, waypoint);
            cursor.close();
            return waypoint;
        } finally {
            database.closeDatabase();
        }
    }

    /**
     * Stores the waypoint, gives it its id and makes it the point of its role.
     */
    public long insertWaypoint(Waypoint waypoint) {
        RouteDatabase database = openDatabase();
        long id;
        try {
            id = database.insertWaypoint(waypoint);
        } finally {
            database.closeDatabase();
        }
        // The id is set before applying, so held points are matched against the new id.
        waypoint.setId(id);
        applyWaypointToList(waypoint, true);
        return id;
    }

    public void updateWaypointInDb(Waypoint waypoint) {
        RouteDatabase database = openDatabase();
        try {
            database.updateWaypoint(waypoint);
        } finally {
            database.closeDatabase();
        }
        applyWaypointToList(waypoint, true);
    }

    /**
     * Copies the waypoint into every held point with its id and into the point of its role;
     * refresh recomputes the displayed values.
     */
    public void applyWaypointToList(Waypoint waypoint, boolean refresh) {
        for (Waypoint held : roleWaypoints()) {
            // Only held points in use are refreshed, and a point passed in is not copied onto
            // itself.
            if (held != waypoint && held.hasLocation() && held.getId() == waypoint.getId()) {
                held.update(waypoint);
            }
        }
        for (Waypoint vertex : ringPoints) {
            if (vertex != waypoint && vertex.getId() == waypoint.getId()) {
                vertex.update(waypoint);
            }
        }
        Waypoint role = roleOf(waypoint);
        // Skipped when the caller passed the role point itself.
        if (role != null && role != waypoint) {
            role.update(waypoint);
        }
        if (refresh) {
            updateDisplayMode();
        }
    }

    /**
     * Clears the other points that hold this waypoint; the waypoint itself is left as it is.
     */
    public void clearWaypointRole(Waypoint waypoint) {
        // An empty waypoint holds no role, so there is nothing to clear.
        if (!waypoint.hasLocation()) {
            return;
        }
        for (Waypoint held : roleWaypoints()) {
            if (held != waypoint && held.getId() == waypoint.getId()) {
                held.clear();
            }
        }
        // Clearing the anchor point above also disarms the anchor alarm.
        if (!anchorPoint.hasLocation()) {
            anchorAlarmOn = false;
        }
        if (destination.getId() == waypoint.getId()) {
            targetValid = false;
        }
    }

    public void removeWaypoint(Waypoint waypoint) {
        long id = waypoint.getId();
        // Checked before the role points are cleared below, which would lose the anchor's id.
        boolean anchor = anchorPoint.hasLocation() && anchorPoint.getId() == id;
        RouteDatabase database = openDatabase();
        try {
            database.deleteWaypoint(id);
        } finally {
            database.closeDatabase();
        }
        int index = activeRoute.getWaypointIds().indexOf(id);
        if (index >= 0) {
            activeRoute.getWaypointIds().remove(index);
            // Keeps the same target. For example, with ids [a, b, c] and rank 2 (c), removing a
            // gives [b, c] with rank 1, still c.
            if (index < activeRoute.getRank()) {
                activeRoute.setRank(activeRoute.getRank() - 1);
            }
            saveRouteSettings(activeRoute);
            applyLeg();
        }
        clearWaypointRole(waypoint);
        // Emptied only after clearWaypointRole, which needs the waypoint's id and location.
        waypoint.clear();
        if (anchor) {
            // Removing the anchor also removes its ring.
            clearRing();
        }
        reloadRouteLinks();
        updateDisplayMode();
    }

    public void removeWaypointById(Long id) {
        Waypoint waypoint = new Waypoint();
        waypoint.setId(id);
        removeWaypoint(waypoint);
    }

    /**
     * Stops the man-overboard target.
     */
    public void removeMobPoint() {
        if (mobPoint.hasLocation()) {
            removeWaypoint(mobPoint);
        }
    }

    /**
     * Stops the go-to: the target is stored unselected, then emptied.
     */
    public void clearGoto() {
        if (gotoWaypoint.hasLocation()) {
            // Stored unselected first, so a later reload does not make it the go-to again.
            gotoWaypoint.setSelected(false);
            updateWaypointInDb(gotoWaypoint);
            // Cleared before emptying, because clearWaypointRole needs its id and location.
            clearWaypointRole(gotoWaypoint);
            gotoWaypoint.clear();
            updateDisplayMode();
        }
    }

    /**
     * Reloads the single points of each role, the anchor ring and the route links.
     */
    public void reloadWaypointList() {
        for (Waypoint held : Arrays.asList(mobPoint, mapLinkPoint, anchorPoint, startLeftMark, startRightMark, finishLeftMark, finishRightMark)) {
            held.clear();
        }
        // During a route the go-to belongs to the leg and is kept.
        if (!activeRoute.hasId()) {
            gotoWaypoint.clear();
        }
        ringPoints.clear();
        ringPositions.clear();
        RouteDatabase database = openDatabase();
        try {
            Cursor cursor = database.getVisibleWaypoints();
            while (!cursor.isAfterLast()) {
                Waypoint waypoint = new Waypoint();
                database.loadWaypoint(cursor, waypoint);
                Waypoint role = roleOf(waypoint);
                if (role != null) {
                    role.update(waypoint);
                }
                cursor.moveToNext();
            }
            cursor.close();
            // The ring vertices are kept in database order, which inside() takes as the polygon's
            // order.
            cursor = database.getWaypointsByType(6);
            while (!cursor.isAfterLast()) {
                Waypoint vertex = new Waypoint();
                database.loadWaypoint(cursor, vertex);
                ringPoints.add(vertex);
                ringPositions.add(vertex.getLatLng());
                cursor.moveToNext();
            }
            cursor.close();
        } finally {
            database.closeDatabase();
        }
        reloadRouteLinks();
        updateDisplayMode();
    }

    /**
     * Reloads every stored point and the selected route.
     */
    public void reloadAll() {
        // A fresh route first, so no route stays active when none is stored selected. Only the
        // first selected row is loaded.
        activeRoute = new Route();
        RouteDatabase database = openDatabase();
        try {
            Cursor cursor = database.getSelectedRoutes();
            if (!cursor.isAfterLast()) {
                database.loadRoute(cursor, activeRoute);
            }
            cursor.close();
        } finally {
            database.closeDatabase();
        }
        // The leg is set before the waypoint reload, so roleOf already sees whether a route is
        // active.
        applyLeg();
        reloadWaypointList();
    }

    private void reloadRouteLinks() {
        routeLinks.clear();
        RouteDatabase database = openDatabase();
        try {
            Cursor cursor = database.getAllRouteWaypoints();
            while (!cursor.isAfterLast()) {
                routeLinks.add(new RouteEntryId(database.readWpId(cursor), database.readRtId(cursor)));
                cursor.moveToNext();
            }
            cursor.close();
        } finally {
            database.closeDatabase();
        }
    }

    /**
     * True when a stored route holds this waypoint.
     */
    public boolean isWaypointInRoute(long waypointId) {
        for (RouteEntryId link : routeLinks) {
            if (link.waypointId == waypointId) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the active route holds this waypoint.
     */
    public boolean containsWaypoint(long waypointId) {
        return activeRoute.getWaypointIds().contains(waypointId);
    }

    // ------------------------------------------------------------------------------------------
    // Anchor ring, anchor and course alarms
    // ------------------------------------------------------------------------------------------

    /**
     * Puts the ring vertices (type 6) around the anchor at the anchor radius; store keeps them in
     * the database so they can be moved.
     */
    public void generateRing(boolean store) {
        // Deletes the stored vertices first, even when there is no anchor to ring.
        clearRing();
        if (!anchorPoint.hasLocation()) {
            return;
        }
        int radius = settings().getAnchorRadius();
        RouteDatabase database = openDatabase();
        try {
            for (int i = 0; i < RING_VERTICES; i++) {
                // Vertices at 0, 45, ..., 315 degrees, anchor radius metres from the anchor.
                Waypoint vertex = new Waypoint(0, "", SphericalUtil.computeOffset(anchorPoint.getLatLng(), radius, i * 360.0 / RING_VERTICES), true, 6, false);
                if (store) {
                    // Vertices that are not stored live only in memory; reloadWaypointList drops
                    // them.
                    vertex.setId(database.insertWaypoint(vertex));
                }
                ringPoints.add(vertex);
                ringPositions.add(vertex.getLatLng());
            }
        } finally {
            database.closeDatabase();
        }
    }

    /**
     * Removes the anchor ring.
     */
    public void clearRing() {
        RouteDatabase database = openDatabase();
        try {
            database.deleteTypeSixWaypoints();
        } finally {
            database.closeDatabase();
        }
        ringPoints.clear();
        ringPositions.clear();
    }

    public void setAnchorActive(boolean active) {
        anchorAlarmOn = active;
    }

    /**
     * True while the anchor alarm is armed.
     */
    public boolean isAnchorAlarmOn() {
        return anchorAlarmOn;
    }

    public void toggleAnchorAlarm() {
        anchorAlarmOn = !anchorAlarmOn;
    }

    public void toggleCourseLock() {
        courseLocked = !courseLocked;
    }

    // Red ring when the boat is out of the anchor zone, red course panel when off the locked course.
    private void updateAlarmColors() {
        Location boat = currentPosition.location;
        int color = Color.GREEN;
        if (anchorPoint.hasLocation()) {
            boolean outside;
            // The polygon test needs at least 3 vertices. Otherwise the check is a plain circle of
            // the anchor radius.
            if (showRing && ringPositions.size() > 2) {
                outside = !inside(ringPositions, boat.getLatitude(), boat.getLongitude());
            } else {
                outside = boat.distanceTo(anchorPoint.getLocation()) > settings().getAnchorRadius();
            }
            color = outside ? Color.RED : Color.GREEN;
        }
        // colorChanged is true only on the fix where the colour flips.
        colorChanged = color != colorCode;
        colorCode = color;
        // The cosine copes with the wrap at north. For example, a heading of 355 against a
        // reference of 5 gives cos(350) of about 0.985, above 0.866, so there is no alarm.
        courseAlarmColor = (courseAlarmPending && courseLocked
                && Math.cos(Math.toRadians(boat.getBearing() - courseBearingRef)) < cosThreshold) ? Color.RED : Color.TRANSPARENT;
        // The anchor alarm counts only while it is armed and the boat is out.
        anchorOutSince = checkAlarm(isAnchorAlarmOn() && color == Color.RED, anchorOutSince, R.integer.anchorAlarmDelay);
        courseOffSince = checkAlarm(courseAlarmColor == Color.RED, courseOffSince, R.integer.courseAlarmDelay);
    }

    // Sounds the alarm on each fix once the boat has been out longer than the delay; back in restarts the wait.
    private long checkAlarm(boolean out, long since, int delayId) {
        // Elapsed realtime is not moved by changes to the wall clock.
        long now = SystemClock.elapsedRealtime();
        if (!out) {
            // Back inside resets the wait.
            return -1;
        }
        if (since < 0) {
            // The first fix outside only starts the wait.
            return now;
        }
        // Once past the delay (milliseconds from resources), every fix sounds a one-second tone.
        if (now - since > context.getResources().getInteger(delayId)) {
            try {
                // Created on first need and kept for reuse. A failure to create or play it is
                // swallowed, so position updates go on.
                if (alarmTone == null) {
                    alarmTone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                }
                alarmTone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 1000);
            } catch (RuntimeException ignored) {
            }
        }
        return since;
    }

    /**
     * Ray casting on raw latitude and longitude. A point exactly on an edge may fall on either
     * side.
     */
    private static boolean inside(List<LatLng> polygon, double latitude, double longitude) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            LatLng a = polygon.get(i), b = polygon.get(j);
            // The first test makes the two latitudes differ, so the division below never divides
            // by zero.
            if ((a.latitude > latitude) != (b.latitude > latitude)
                    && longitude < (b.longitude - a.longitude) * (latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    // ------------------------------------------------------------------------------------------
    // Routes
    // ------------------------------------------------------------------------------------------

    private void saveRouteSettings(Route route) {
        RouteDatabase database = openDatabase();
        try {
            database.updateRouteSettings(route);
        } finally {
            database.closeDatabase();
        }
    }

    /**
     * Stores the route and gives it its id; a selected route becomes the active one.
     */
    public void insertRoute(Route route) {
        RouteDatabase database = openDatabase();
        try {
            database.insertRoute(route);
        } finally {
            database.closeDatabase();
        }
        reloadRouteLinks();
        if (route.isSelected()) {
            // Keeps the stored direction, with the target reset to that direction's start.
            activateRoute(route, !route.isReverse());
        }
    }

    public void updateRoute(Route route) {
        RouteDatabase database = openDatabase();
        try {
            database.updateRoute(route);
        } finally {
            database.closeDatabase();
        }
        reloadRouteLinks();
        // The same object rebuilds its leg. A separate copy of the active route only passes on its
        // name.
        if (route == activeRoute) {
            applyLeg();
        } else if (activeRoute.hasId() && route.getId() == activeRoute.getId()) {
            activeRoute.setName(route.getName());
        }
    }

    public void deleteRouteById(long id) {
        RouteDatabase database = openDatabase();
        try {
            database.deleteRoute(id);
        } finally {
            database.closeDatabase();
        }
        reloadRouteLinks();
        if (activeRoute.hasId() && activeRoute.getId() == id) {
            activeRoute = new Route();
            applyLeg();
        }
    }

    /**
     * Drops a waypoint id from a route, as when the waypoint can no longer be loaded.
     */
    public void removeRouteItem(Route route, Long waypointId) {
        // remove(Object) on a Long drops the first matching id, not an index.
        route.getWaypointIds().remove(waypointId);
        if (route.hasId()) {
            RouteDatabase database = openDatabase();
            try {
                database.updateRoute(route);
            } finally {
                database.closeDatabase();
            }
        }
    }

    public void removeLastRouteItem() {
        if (activeRoute.hasId() && !activeRoute.getWaypointIds().isEmpty()) {
            // Here an int index drops the last entry.
            activeRoute.getWaypointIds().remove(activeRoute.getWaypointIds().size() - 1);
            updateRoute(activeRoute);
        }
    }

    /**
     * Makes the route the active one, first target at its start in the chosen direction.
     */
    public void activateRoute(Route route, boolean forward) {
        // A standalone go-to is stopped and stored unselected before the route takes over.
        if (!activeRoute.hasId() && gotoWaypoint.hasLocation()) {
            clearGoto();
        }
        route.setSelected(true);
        route.setReverse(!forward);
        // Forward starts at 0 and reverse at the last index. An empty reversed route gets -1, no
        // target.
        route.setRank(forward ? 0 : route.getWaypointIds().size() - 1);
        saveRouteSettings(route);
        activeRoute = route;
        applyLeg();
    }

    /**
     * Loads a stored route and activates it forward.
     */
    public void loadRoute(long id) {
        Route route = new Route();
        RouteDatabase database = openDatabase();
        try {
            Cursor cursor = database.getRouteById(id);
            if (!cursor.isAfterLast()) {
                database.loadRoute(cursor, route);
            }
            cursor.close();
        } finally {
            database.closeDatabase();
        }
        if (route.hasId()) {
            activateRoute(route, true);
        }
    }

    /**
     * Stops the active route: it is stored unselected and the legs are emptied.
     */
    public void stopActiveRoute() {
        if (activeRoute.hasId()) {
            activeRoute.setSelected(false);
            saveRouteSettings(activeRoute);
        }
        activeRoute = new Route();
        applyLeg();
    }

    /**
     * Next (forward) or previous leg in the direction of travel; past the last waypoint the route
     * has ended.
     */
    public void moveRouteSelection(boolean forward) {
        if (!activeRoute.hasId()) {
            return;
        }
        // For example, moving forward on a reversed route steps by -1.
        int step = (forward != activeRoute.isReverse()) ? 1 : -1;
        // Clamped to -1..size. Any rank outside 0..size-1 means the route has ended and there is
        // no target.
        int rank = Math.max(-1, Math.min(activeRoute.getWaypointIds().size(), activeRoute.getRank() + step));
        activeRoute.setRank(rank);
        saveRouteSettings(activeRoute);
        applyLeg();
    }

    /**
     * Turns the direction of travel; the current target stays.
     */
    public void toggleRouteDirection() {
        if (!activeRoute.hasId()) {
            return;
        }
        activeRoute.setReverse(!activeRoute.isReverse());
        saveRouteSettings(activeRoute);
        applyLeg();
    }

    // Target, previous and last waypoints of the active route's current leg.
    private void applyLeg() {
        // All three are cleared first, so a rank out of range leaves no target.
        gotoWaypoint.clear();
        fromWaypoint.clear();
        lastWaypoint.clear();
        if (activeRoute.hasId()) {
            ArrayList<Long> ids = activeRoute.getWaypointIds();
            int step = activeRoute.isReverse() ? -1 : 1;
            int rank = activeRoute.getRank();
            if (!ids.isEmpty()) {
                // The last waypoint is the route's end in the direction of travel.
                loadInto(lastWaypoint, ids.get(step > 0 ? ids.size() - 1 : 0));
            }
            if (rank >= 0 && rank < ids.size()) {
                loadInto(gotoWaypoint, ids.get(rank));
                gotoWaypoint.setSelected(true);
            }
            // The previous waypoint in the direction of travel. At the first target it stays
            // empty, so updateRelation reports OnlyGoTo.
            if (rank - step >= 0 && rank - step < ids.size()) {
                loadInto(fromWaypoint, ids.get(rank - step));
            }
        }
        updateRouteDistances(true);
        updateDisplayMode();
    }

    private void loadInto(Waypoint target, long id) {
        // A waypoint that can no longer be loaded leaves the point empty instead of throwing.
        try {
            target.update(loadWaypoint(id));
        } catch (Exception exception) {
            target.clear();
        }
    }

    /**
     * currentDistance: along the route from the current target to its end; with total, also the
     * whole route length into routeDistance.
     */
    public void updateRouteDistances(boolean total) {
        if (!activeRoute.hasId()) {
            currentDistance = 0;
            routeDistance = 0;
            return;
        }
        int rank = activeRoute.getRank();
        // A rank out of range, at the route's end, gives 0.
        currentDistance = (rank >= 0 && rank < activeRoute.getWaypointIds().size())
                ? activeRoute.computeDistance(rank, !activeRoute.isReverse(), context) : 0;
        if (total) {
            routeDistance = activeRoute.computeDistance(0, true, context);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Regatta
    // ------------------------------------------------------------------------------------------

    // The start line while waiting, the arrival line once started: left mark, right mark.
    private Waypoint[] regattaLine() {
        // WAITING and ARRIVED both use the start line.
        return (legState == LegState.RUNNING) ? new Waypoint[]{finishLeftMark, finishRightMark} : new Waypoint[]{startLeftMark, startRightMark};
    }

    /**
     * Distance to the line in use and its nearest point (arrivalLocation), the side of the boat,
     * and the start and arrival when the line is crossed towards the course.
     */
    public void updateLegState() {
        Waypoint[] line = regattaLine();
        if (!hasPosition || !line[0].hasLocation() || !line[1].hasLocation()) {
            return;
        }
        Location boat = currentPosition.location;
        Location left = line[0].getLocation();
        Location right = line[1].getLocation();
        double lineLength = left.distanceTo(right);
        double lineBearing = left.bearingTo(right);
        double angle = Math.toRadians(left.bearingTo(boat) - lineBearing);
        // Clamped to the line, so beyond either end the nearest point is that mark.
        double along = Math.max(0, Math.min(lineLength, left.distanceTo(boat) * Math.cos(angle)));
        LatLng nearest = SphericalUtil.computeOffset(line[0].getLatLng(), along, lineBearing);
        arrivalLocation.setLatitude(nearest.latitude);
        arrivalLocation.setLongitude(nearest.longitude);
        // Measured from the bow: the GPS antenna sits the settings' offset behind it.
        distanceToLine = boat.distanceTo(arrivalLocation) - settings().getGpsPositionOffset();
        // Facing the course the left mark is on the left, so the course lies left of the line
        // drawn from the left mark to the right one.
        boolean courseSide = Math.sin(angle) < 0;
        // Only a move from the other side onto the course side counts. inRouteSector holds the
        // side at the previous fix.
        if (courseSide && !inRouteSector) {
            DateFormat clock = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            // A crossing before the countdown ends is not a start, but still records the side, so
            // the boat must go back and cross again.
            if (legState == LegState.WAITING && countdownRunning && remainingMs <= 0) {
                legState = LegState.RUNNING;
                raceStartTime = System.currentTimeMillis();
                startText = clock.format(new Date(raceStartTime));
                legsDone = 0;
            } else if (legState == LegState.RUNNING && ++legsDone >= requiredLegs) {
                legState = LegState.ARRIVED;
                arrivalText = clock.format(new Date()) + " (" + formatDuration((System.currentTimeMillis() - raceStartTime) / 1000.0, true) + ")";
                arrivalPending = true;
            }
        }
        inRouteSector = courseSide;
    }

    /**
     * Countdown text: minutes and seconds left, or "+" and the time since the start.
     */
    public void formatElapsed(long timeMs) {
        // For example, 125000 gives "02:05" and -65000 gives "+01:05". Minutes do not wrap, so
        // 3700 s gives "61:40".
        long seconds = Math.abs(timeMs) / 1000;
        elapsedText = String.format(Locale.US, "%s%02d:%02d", timeMs < 0 ? "+" : "", seconds / 60, seconds % 60);
    }

    public void clearFlags() {
        // Keeps the array's length and clears every flag.
        Arrays.fill(pendingFlags, false);
    }

    // ------------------------------------------------------------------------------------------
    // Premium
    // ------------------------------------------------------------------------------------------

    /**
     * Premium while a paid month or year, or a free period granted by the server, has not ended.
     */
    public boolean isPremium() {
        AppSettings settings = settings();
        long now = System.currentTimeMillis();
        // Any one end time still in the future gives premium. An end time equal to now has already
        // ended.
        return now < settings.getMonthEndTime() || now < settings.getYearEndTime() || now < settings.getFreeEndTime();
    }

    /**
     * Sets the waypoint and route limits for the current premium state.
     */
    public void updatePremiumStatus() {
        boolean premium = isPremium();
        maxWaypoints = premium ? context.getResources().getInteger(R.integer.maxPremiumWaypoint) : FREE_WAYPOINTS;
        maxRoutes = premium ? PREMIUM_ROUTES : FREE_ROUTES;
    }

    /**
     * Rebuilds the status text (end dates of the running periods) and shows it on the premium
     * page; callable from any thread.
     */
    public void updatePremiumText() {
        updatePremiumStatus();
        AppSettings settings = settings();
        long now = System.currentTimeMillis();
        // Dates are formatted in the device's default locale.
        DateFormat date = DateFormat.getDateInstance();
        StringBuilder status = new StringBuilder();
        if (now < settings.getMonthEndTime()) {
            status.append(context.getString(R.string.premium_oneMonth)).append(" : ").append(date.format(new Date(settings.getMonthEndTime())));
        }
        if (now < settings.getYearEndTime()) {
            status.append(status.length() > 0 ? "\n" : "").append(context.getString(R.string.premium_oneYear)).append(" : ")
                    .append(date.format(new Date(settings.getYearEndTime())));
        }
        if (now < settings.getFreeEndTime()) {
            // The free period gets no label, only its end date.
            status.append(status.length() > 0 ? "\n" : "").append(date.format(new Date(settings.getFreeEndTime())));
        }
        premiumStatus = status.toString();
        // The view is touched only on the main thread. premiumStatus is read when the post runs,
        // so it may be newer than this call's text.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (premiumTextView != null) {
                premiumTextView.setText(premiumStatus);
            }
        });
    }
}
