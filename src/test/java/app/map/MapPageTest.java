/*
 * Robolectric tests drive the map page end to end: each test starts the app through AppRun,
 * sometimes completes a subscription purchase, feeds location fixes one simulated second apart,
 * opens the page from the drawer, then taps its controls or drives the GoogleMap with camera
 * moves, marker clicks, drags and long presses. Results are read back from the map's markers,
 * polylines, circles, polygons and tile overlays, from the NavigationManager and AppSettings
 * singletons, and from toasts, dialogs and screen text. The fields run, model and map are set by
 * start and show, so start must come before fix or show, and show before anything that reads map.
 * Activities the page starts are answered through answer, which pauses and resumes the page around
 * the result, as a phone would.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.telnodor.sailfreegps.AnchorActivity;
import com.telnodor.sailfreegps.AppRun;
import com.telnodor.sailfreegps.CourseActivity;
import com.telnodor.sailfreegps.PlaceManagement.PlaceActivity;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.WaypointManagement.EditWaypointActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ads.MapRenderer;
import app.model.AppSettings;
import app.model.NavigationManager;
import app.model.Waypoint;

/** The map page (6) from the app's start, through its controls and the stand-in map's gestures. */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest {

    /**
     * The boat's first position; show puts the first fix here, so track, divider and anchor
     * assertions measure from this point.
     */
    private static final LatLng BOAT = new LatLng(47.5, -3.25);

    /**
     * Set by start; gives the running activity, its lifecycle controller and the fix and idle
     * helpers.
     */
    private AppRun run;
    /**
     * Set by show and reassigned each time the page is shown again, so tests read the map of the
     * page currently displayed.
     */
    private GoogleMap map;
    /**
     * The navigation singleton, read directly to check waypoints, routes, goto and alarm state
     * after each action.
     */
    private NavigationManager model;

    /** Starts the app and buys premium when asked. */
    private void start(boolean premium) {
        // A fresh app run per test; every later helper works on this run's activity.
        run = AppRun.start();
        model = NavigationManager.getInstance(null);
        if (premium) {
            // A product must be registered before the purchase can be finished, or the billing
            // flow has nothing to buy.
            BillingClient.addProductForTest(new ProductDetails("com.example.sailfreegps.month", "subs", "offer",
                    new ProductDetails.PricingPhase("1 EUR", 1_000_000)));
            // The purchase time is the current clock, so the subscription counts as newly bought.
            BillingClient.finishBillingFlowForTest(BillingClient.BillingResponseCode.OK, new Purchase(
                    "com.example.sailfreegps.month", "token", System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED));
            // Idling lets the purchase callback run; tapOk then closes the dialog it raises, and
            // only after that can isPremium be checked.
            AppRun.idle();
            AppRun.tapOk();
            assertTrue(model.isPremium());
        }
    }

    /** One fix at BOAT, then the map page through the drawer. */
    private void show() {
        // The fix comes before the page opens, so the page must draw a track that already exists
        // rather than one built live.
        fix(BOAT.latitude, BOAT.longitude, 2, 90);
        run.openPage(R.id.nav_map);
        map = mapOf(run.activity);
    }

    /** The stand-in map of the page shown, from its SupportMapFragment. */
    private static GoogleMap mapOf(Activity activity) {
        // The page is found by its container id, and the map sits in a child fragment inside it.
        MapFragment page = (MapFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment);
        // A one-slot array lets the lambda store the map; the slot stays null if the callback has
        // not run by the time getMapAsync returns.
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.frgMapMap)).getMapAsync(ready -> shown[0] = ready);
        return shown[0];
    }

    /**
     * Free or premium start, then one fix and the map page: the usual opening of a test.
     */
    private void open(boolean premium) {
        start(premium);
        show();
    }

    /** A fix one second after the last one (the location request asks for one a second). */
    private void fix(double latitude, double longitude, float speed, float course) {
        // Moving the main looper clock forward by a second keeps each fix one second after the
        // last, which the alarm delays depend on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run.fix(latitude, longitude, speed, course);
    }

    /** Taps a control of the page, which must be on screen. */
    private void tap(int id) {
        // The resource entry name is the failure message, so a failed check names the control that
        // was not shown.
        View view = run.activity.findViewById(id);
        assertTrue(run.activity.getResources().getResourceEntryName(id), view.isShown());
        view.performClick();
        // Idling runs whatever the click posted before the test checks its effect.
        AppRun.idle();
    }

    /**
     * Takes the next activity the page started for a result and checks its class, so a test fails
     * when the page starts the wrong screen.
     */
    private Intent started(Class<?> activity) {
        Intent asked = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getName(), asked.getComponent().getClassName());
        return asked;
    }

    /** The started activity answers: the page is paused meanwhile, as on a phone. */
    private void answer(Intent asked, int code, Intent data) {
        // Delivering the result between pause and resume puts onActivityResult in the same
        // lifecycle position it has on a device.
        run.controller.pause();
        shadowOf(run.activity).receiveResult(asked, code, data);
        run.controller.resume();
        AppRun.idle();
    }

    /** The waypoint editor, opened by the page, returns this waypoint. */
    private void editorReturns(String name, LatLng at, boolean addToRoute) {
        // The extras are the ones the page reads back from the editor: name, position and whether
        // to add the waypoint to the active route.
        answer(started(EditWaypointActivity.class), Activity.RESULT_OK, new Intent().putExtra("NAME", name)
                .putExtra("LAT", at.latitude).putExtra("LONG", at.longitude).putExtra("ADD_TO_ROUTE", addToRoute));
    }

    /** AnchorActivity or CourseActivity as started by the page: shows its asset, Accept answers the page. */
    private String accept(Class<? extends Activity> type, int webView) {
        // The screen is built from the page's own intent, so it sees exactly what the page sent.
        Intent asked = started(type);
        Activity screen = Robolectric.buildActivity(type, asked).setup().get();
        // The HTML loaded into the instruction view is returned, so callers can check which
        // instructions were shown.
        String shown = shadowOf((android.webkit.WebView) screen.findViewById(webView)).getLastLoadDataWithBaseURL().data;
        screen.findViewById(R.id.acceptButton).performClick();
        // Accept must finish the screen; its result code and intent are then handed back to the
        // page as a real return would.
        assertTrue(screen.isFinishing());
        answer(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return shown;
    }

    /**
     * Looks a waypoint marker up by the name of the Waypoint in its tag; markers without a
     * Waypoint tag are skipped, and null means no such marker.
     */
    private Marker marker(String name) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof Waypoint && name.equals(((Waypoint) marker.getTag()).getName())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Polylines are told apart by stroke width: 12 for track segments, 5 for speed vectors, 9 for
     * the route line, as the tests use them; the width must match exactly.
     */
    private List<Polyline> lines(float width) {
        List<Polyline> found = new ArrayList<>();
        for (Polyline line : map.getPolylines()) {
            if (line.getWidth() == width) {
                found.add(line);
            }
        }
        return found;
    }

    /**
     * Depth-first search from the given view that returns the first view of the type found in
     * child order, or null when none is found.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        // The loop condition also checks that the view is a ViewGroup, so a leaf view ends the
        // search without a cast.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 1e-6 degrees is about a tenth of a metre, which covers rounding in position conversions.
     */
    private static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }

    /**
     * Inserts straight into the model, without the page's controls, and returns the new id for
     * later lookups.
     */
    private long waypoint(String name, LatLng at) {
        return model.insertWaypoint(new Waypoint(0, name, at, true, 1, false));
    }

    /**
     * Builds the track from three fixes and checks the speed vectors and a waypoint marker drawn
     * with it.
     */
    @Test
    public void fixesDrawTheTrackWithTheBoatSpeedVectorsAndWaypoints() {
        start(false);
        waypoint("W1", new LatLng(47.51, -3.24));
        show();
        fix(47.5, -3.249, 3, 90);
        fix(47.5, -3.248, 3, 90);

        // Free: one band, red; each fix is appended to the line.
        List<Polyline> track = lines(12);
        // The last width-12 line holds the newest points, so the two later fixes must be its last
        // two points and BOAT its first.
        Polyline last = track.get(track.size() - 1);
        assertEquals(Color.RED, last.getColor());
        List<LatLng> points = last.getPoints();
        assertNear(BOAT, points.get(0));
        assertNear(new LatLng(47.5, -3.249), points.get(points.size() - 2));
        assertNear(new LatLng(47.5, -3.248), points.get(points.size() - 1));
        // Five speed vectors of 60 s at 3 m/s, chained ahead of the boat along its course.
        List<Polyline> vectors = lines(5);
        // Each vector starts where the previous one ends, so only the first two are compared.
        assertEquals(5, vectors.size());
        assertNear(new LatLng(47.5, -3.248), vectors.get(0).getPoints().get(0));
        assertNear(vectors.get(0).getPoints().get(1), vectors.get(1).getPoints().get(0));
        float[] metresAndBearing = new float[2];
        // 60 s at 3 m/s gives 180 m, and the course of 90 gives a bearing of 90; the tolerances
        // are 1 m and half a degree.
        android.location.Location.distanceBetween(47.5, -3.248, vectors.get(0).getPoints().get(1).latitude,
                vectors.get(0).getPoints().get(1).longitude, metresAndBearing);
        assertEquals(180, metresAndBearing[0], 1);
        assertEquals(90, metresAndBearing[1], 0.5);
        assertNear(new LatLng(47.51, -3.24), marker("W1").getPosition());
        // Premium-only parts stay hidden.
        assertEquals(View.GONE, run.activity.findViewById(R.id.fredSpeedScaleGraph).getVisibility());
        assertEquals(View.GONE, run.activity.findViewById(R.id.map_sogCogOnly).getVisibility());
    }

    @Test
    public void theCameraFitsTheTrackOnceAndKeepsItsViewWhenThePageComesBack() {
        open(false);
        LatLng north = new LatLng(47.52, -3.2);
        fix(north.latitude, north.longitude, 2, 90);
        // Fixes came before the page; the fit waits for the laid-out map, then holds the whole track.
        assertEquals(-3.225, map.getCameraPosition().target.longitude, 1e-6);
        View mapView = run.activity.findViewById(R.id.frgMapMap);
        for (LatLng end : new LatLng[]{BOAT, north}) {
            Point seen = map.getProjection().toScreenLocation(end);
            // Both track ends must lie at least 149 pixels inside every edge of the map view,
            // which bounds the padding the fit uses.
            assertTrue(seen.x >= 149 && seen.x <= mapView.getWidth() - 149 && seen.y >= 149 && seen.y <= mapView.getHeight() - 149);
        }
        LatLng chosen = new LatLng(47.6, -3.1);
        // After a gesture, a new fix must not move the camera; the view chosen by the user stays.
        map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(chosen, 12));
        map.finishCameraMove();
        fix(47.53, -3.19, 2, 90);
        assertNear(chosen, map.getCameraPosition().target);

        // Leaving the page and coming back, which rebuilds the map, must restore both target and
        // zoom.
        run.openPage(R.id.nav_position);
        run.openPage(R.id.nav_map);
        show();
        assertNear(chosen, map.getCameraPosition().target);
        assertEquals(12, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void aMapLinkOpensThePageOnItsPointOnce() {
        start(false);
        fix(BOAT.latitude, BOAT.longitude, 2, 90);
        // A VIEW intent carrying a maps link with q=48.1,-4.2 is handed to a new activity, which
        // must open the map on that point at zoom 14.
        Activity linked = Robolectric.buildActivity(com.telnodor.sailfreegps.InfoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q=48.1,-4.2"))).setup().get();
        AppRun.idle();
        map = mapOf(linked);
        assertNear(new LatLng(48.1, -4.2), map.getCameraPosition().target);
        assertEquals(14, map.getCameraPosition().zoom, 0);
        LatLng chosen = new LatLng(47.6, -3.1);
        map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(chosen, 12));
        com.google.android.material.navigation.NavigationView drawer = linked.findViewById(R.id.nav_view);
        // Switching to the position page and back through the drawer menu; the camera must then
        // show the gesture's target, not the link's.
        drawer.getMenu().performIdentifierAction(R.id.nav_position, 0);
        AppRun.idle();
        drawer.getMenu().performIdentifierAction(R.id.nav_map, 0);
        AppRun.idle();
        assertNear(chosen, mapOf(linked).getCameraPosition().target);
    }

    /**
     * The z-index of each tile overlay in the map's order, which identifies the layers present: 1
     * and 2 for the default map, 50 for MBTiles.
     */
    private List<Float> layers() {
        List<Float> zIndices = new ArrayList<>();
        for (TileOverlay overlay : map.getTileOverlays()) {
            zIndices.add(overlay.getZIndex());
        }
        return zIndices;
    }

    private void chooseMap(int button) {
        // Opens the map chooser dialog, clicks one choice and checks that the dialog closed.
        tap(R.id.mapSelector);
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(button).performClick();
        AppRun.idle();
        assertFalse(chooser.isShowing());
    }

    @Test
    public void theMapChooserSetsTheMapTypeAndItsTileLayers() {
        open(false);
        // OpenStreetMap under the OpenSeaMap seamarks, from the providers' caches (never asked for
        // a tile by the stand-in map, so nothing is fetched).
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        // The default mode uses no base map type and two tile layers at z 1 and 2.
        assertEquals(List.of(1f, 2f), layers());
        int[][] choices = {{R.id.btn_map_satellite, GoogleMap.MAP_TYPE_SATELLITE}, {R.id.btn_map_hybrid, GoogleMap.MAP_TYPE_HYBRID},
                {R.id.btn_map_terrain, GoogleMap.MAP_TYPE_TERRAIN}, {R.id.btn_map_normal, GoogleMap.MAP_TYPE_NORMAL}};
        // Each base map type keeps only the z-2 layer on top of the base map, and the last choice,
        // normal, is stored in the settings.
        for (int[] choice : choices) {
            chooseMap(choice[0]);
            assertEquals(choice[1], map.getMapType());
            assertEquals(List.of(2f), layers());
        }
        assertEquals(AppSettings.MapMode.MAP_NORMAL, AppSettings.getInstance(null).getMapMode());
        // No MBTiles file: back to OpenStreetMap.
        chooseMap(R.id.btn_map_mb_tile);
        // With no MBTiles file a toast explains why and the mode falls back to MAP_OSM_SEA with
        // both default layers.
        assertEquals(run.activity.getString(R.string.main_noMbTiles), ShadowToast.getTextOfLatestToast());
        assertEquals(AppSettings.MapMode.MAP_OSM_SEA, AppSettings.getInstance(null).getMapMode());
        assertEquals(List.of(1f, 2f), layers());

        // Once an MBTiles file is provided, its layer is inserted at z 50 between the two default
        // layers.
        app.ads.TileProvidersTest.mbTiles(run.activity, true);
        chooseMap(R.id.btn_map_mb_tile);
        assertEquals(List.of(1f, 50f, 2f), layers());
        // Later full redraws keep the one provider (and its database handle).
        Object provider = ReflectionHelpers.getField(renderer(), "mbTilesTileProvider");
        run.controller.pause().resume();
        fix(47.5, -3.249, 2, 90);
        assertEquals(List.of(1f, 50f, 2f), layers());
        assertTrue(provider == ReflectionHelpers.getField(renderer(), "mbTilesTileProvider"));
    }

    private MapRenderer renderer() {
        // Reads the page fragment's private overlayManager field, which holds the renderer and its
        // MBTiles provider.
        return ReflectionHelpers.getField(run.activity.getSupportFragmentManager().findFragmentById(R.id.fragment), "overlayManager");
    }

    @Test
    public void theScaleBarFollowsZoomAndLatitude() {
        open(false);
        map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 10));
        String equator = run.screen();
        map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 16));
        map.finishCameraMove();
        String closer = run.screen();
        map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(70, 0), 16));
        String north = run.screen();
        // Zoom 10 to zoom 16 is 64 times closer, so 10 km becomes about 156 m and the bar shows
        // 200 m; at 70 degrees north, the cosine of about 0.34 shortens it again to 50 m.
        assertTrue(equator, equator.contains("\n10 km\n") && equator.contains("\n5 mi\n") && equator.contains("\n5  nM"));
        assertTrue(closer, closer.contains("\n200 m\n") && closer.contains("\n500 ft\n") && closer.contains("\n0.100  nM"));
        assertTrue(north, north.contains("\n50 m\n") && north.contains("\n0.020  nM"));
    }

    @Test
    public void newWaypointsComeFromTheCameraCentreOrALongPressWithinTheLimit() {
        open(false);
        LatLng centre = new LatLng(47.51, -3.26);
        map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(centre, 15));
        tap(R.id.addWaypoint);
        Intent asked = started(EditWaypointActivity.class);
        // The Add button sends the camera centre to the editor, not the boat position.
        assertEquals(centre.latitude, asked.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(centre.longitude, asked.getDoubleExtra("LONG", 0), 1e-9);
        answer(asked, Activity.RESULT_OK, new Intent().putExtra("NAME", "W1").putExtra("LAT", centre.latitude)
                .putExtra("LONG", centre.longitude).putExtra("ADD_TO_ROUTE", false));
        assertNear(centre, marker("W1").getPosition());
        // After the return, the new waypoint's action bar is shown.
        assertTrue(run.activity.findViewById(R.id.waypointAction).isShown());

        LatLng pressed = new LatLng(47.49, -3.27);
        map.longClickMap(pressed);
        editorReturns("W2", pressed, false);
        assertNear(pressed, marker("W2").getPosition());
        // 20 waypoints for free: the 21st is refused.
        for (int i = 2; i < 20; i++) {
            waypoint("X" + i, pressed);
        }
        // Clearing earlier started activities makes a null next one prove that this press started
        // nothing.
        shadowOf(run.activity).clearNextStartedActivities();
        map.longClickMap(pressed);
        assertNull(shadowOf(run.activity).getNextStartedActivityForResult());
    }

    @Test
    public void aWaypointIsSelectedMovedEditedAndDeleted() {
        start(false);
        LatLng first = new LatLng(47.51, -3.26);
        LatLng moved = new LatLng(47.52, -3.27);
        long id = waypoint("W1", first);
        show();
        map.clickMarker(marker("W1"));
        assertTrue(run.activity.findViewById(R.id.waypointAction).isShown());
        assertEquals(run.activity.getString(R.string.waypointMoveTip), ShadowToast.getTextOfLatestToast());
        // The info window shows degrees and decimal minutes: 47.51 gives 47° and 0.51 × 60 =
        // 30.600', and -3.26 gives 3° and 15.600' W.
        assertEquals("W1\n 47°30.600' N\n  3°15.600' W", ((TextView) map.getInfoWindowView()).getText().toString());
        // Keep the move? No puts it back, yes stores it.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            // The marker is looked up again on each pass because the page may redraw and replace
            // it after the dialog.
            Marker w1 = marker("W1");
            map.startMarkerDrag(w1);
            map.dragMarker(w1, moved);
            map.endMarkerDrag(w1);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            AppRun.idle();
            LatLng expected = button == AlertDialog.BUTTON_NEGATIVE ? first : moved;
            assertNear(expected, marker("W1").getPosition());
            assertNear(expected, model.loadWaypoint(id).getLatLng());
        }
        map.clickMarker(marker("W1"));
        tap(R.id.waypointEdit);
        Intent asked = started(EditWaypointActivity.class);
        assertEquals("W1", asked.getStringExtra("NAME"));
        // Editing an existing waypoint lets the editor change its name.
        assertTrue(asked.getBooleanExtra("EDIT_NAME", false));
        answer(asked, Activity.RESULT_OK, new Intent().putExtra("NAME", "Buoy").putExtra("LAT", first.latitude)
                .putExtra("LONG", first.longitude).putExtra("ADD_TO_ROUTE", false));
        assertEquals("Buoy", model.loadWaypoint(id).getName());
        assertNear(first, marker("Buoy").getPosition());

        map.clickMarker(marker("Buoy"));
        tap(R.id.waypointDelete);
        // Deleting asks for confirmation; once confirmed the marker and the action bar are gone.
        AppRun.tapOk();
        assertNull(marker("Buoy"));
        assertFalse(run.activity.findViewById(R.id.waypointAction).isShown());
    }

    /**
     * The goto line is the one polyline with a stroke pattern; null when goto is off.
     */
    private Polyline gotoLine() {
        for (Polyline line : map.getPolylines()) {
            if (line.getPattern() != null) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void gotoTurnsOnAndOffAndIsRefusedWhileARouteRuns() {
        start(false);
        LatLng mark = new LatLng(47.51, -3.26);
        long id = waypoint("W1", mark);
        show();
        map.clickMarker(marker("W1"));
        tap(R.id.waypointGoto);
        assertEquals(id, model.gotoWaypoint.getId());
        fix(47.5, -3.249, 2, 90);
        // The goto line runs from the latest boat position to the waypoint.
        assertNear(new LatLng(47.5, -3.249), gotoLine().getPoints().get(0));
        assertNear(mark, gotoLine().getPoints().get(1));
        map.clickMarker(marker("W1"));
        tap(R.id.waypointGoto);
        assertFalse(model.gotoWaypoint.hasLocation());
        assertNull(gotoLine());

        // With a route inserted, the Goto click must show the stop-route-first toast instead of
        // starting goto.
        app.model.Route route = new app.model.Route();
        route.update(0, "R", true, 0, false, new ArrayList<>(List.of(id)));
        model.insertRoute(route);
        map.clickMarker(marker("W1"));
        // Clicked directly, without tap's visibility check and idle.
        run.activity.findViewById(R.id.waypointGoto).performClick();
        assertEquals(run.activity.getString(R.string.route_stopRouteFirst), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Names of the active route's waypoints in route order.
     */
    private List<String> routeNames() {
        List<String> names = new ArrayList<>();
        for (long id : model.activeRoute.getWaypointIds()) {
            names.add(model.loadWaypoint(id).getName());
        }
        return names;
    }

    @Test
    public void routesAreBuiltStartedSteppedReversedShortenedAndStopped() {
        open(false);
        LatLng a = new LatLng(47.51, -3.26);
        LatLng b = new LatLng(47.52, -3.27);
        map.longClickMap(a);
        editorReturns("A", a, true);
        // No route yet: the first waypoint starts one, named by the user.
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) find(naming.getWindow().getDecorView(), android.widget.EditText.class)).setText("Bay");
        // OK names the new route; the second waypoint joins it without a dialog.
        AppRun.tapOk();
        map.longClickMap(b);
        editorReturns("B", b, true);
        assertEquals("Bay", model.activeRoute.getName());
        assertEquals(List.of("A", "B"), routeNames());
        // The width-9 line follows the route from A to B, and goto starts at A.
        assertEquals(List.of(a, b), lines(9).get(0).getPoints());
        assertEquals("A", model.gotoWaypoint.getName());
        fix(47.5, -3.249, 2, 90);
        // Forward and backward move goto between route waypoints.
        tap(R.id.routeForward);
        assertEquals("B", model.gotoWaypoint.getName());
        tap(R.id.routeBackward);
        assertEquals("A", model.gotoWaypoint.getName());
        tap(R.id.routeReverse);
        assertTrue(model.activeRoute.isReverse());
        tap(R.id.routeDeleteWaypoint);
        assertEquals(List.of("A"), routeNames());
        // With only A left, the route info panel is hidden.
        assertEquals(View.GONE, run.activity.findViewById(R.id.routeInfo).getVisibility());
        tap(R.id.routeStopRoute);
        AppRun.tapOk();
        // Stopping asks for confirmation and leaves no active route, so the route controls
        // disappear.
        assertFalse(model.activeRoute.hasId());
        assertFalse(run.activity.findViewById(R.id.routeForward).isShown());

        map.closeInfoWindow();
        map.clickMarker(marker("A"));
        // Starting the route again from a waypoint brings back the stored route Bay.
        tap(R.id.routeStartRoute);
        assertEquals("Bay", model.activeRoute.getName());
        // Three routes for free: no fourth.
        model.stopActiveRoute();
        for (String name : new String[]{"R2", "R3"}) {
            app.model.Route route = new app.model.Route();
            route.update(0, name, false, 0, false, new ArrayList<>());
            model.insertRoute(route);
        }
        map.closeInfoWindow();
        map.clickMarker(marker("B"));
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        tap(R.id.routeAddWaypoint);
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void theDividerGivesDistanceAndBearingBetweenItsEnds() {
        open(false);
        tap(R.id.dividerButton);
        Marker from = marker("FROM");
        Marker to = marker("TO_CENTER");
        assertNear(BOAT, from.getPosition());
        // On the free side the FROM end stays on the boat and cannot be dragged.
        assertFalse(from.isDraggable());
        map.startMarkerDrag(to);
        // One minute of latitude due north is one nautical mile, so the text must read 1.0 NM at 0
        // degrees.
        map.dragMarker(to, new LatLng(47.5 + 1 / 60.0, -3.25));
        map.endMarkerDrag(to);
        assertTrue(run.screen().contains("\n1.0 NM/0°"));
        // A second tap removes both divider markers.
        tap(R.id.dividerButton);
        assertNull(marker("FROM"));
        assertNull(marker("TO_CENTER"));
    }

    @Test
    public void theAnchorAlarmIsDroppedSizedArmedAndDisarmed() {
        open(false);
        tap(R.id.anchorButton);
        assertNear(BOAT, model.anchorPoint.getLatLng());
        // The default radius is 25 m and each plus step adds 1 m, shown as 26m.
        assertEquals(25, map.getCircles().get(0).getRadius(), 0);
        assertFalse(run.activity.findViewById(R.id.anchorPolygonSwitch).isShown());
        tap(R.id.anchorButtonPlus);
        assertEquals(26, map.getCircles().get(0).getRadius(), 0);
        assertTrue(run.screen().contains("\n26m"));

        tap(R.id.anchorOnOffFloatingButton);
        // Arming shows the anchor instructions and needs Accept.
        assertTrue(accept(AnchorActivity.class, R.id.anchorWebView).contains("Anchor alarm"));
        assertTrue(model.isAnchorAlarmOn());
        // 60 m from the anchor: outside the ring, which turns red.
        fix(47.5, -3.2492, 2, 90);
        assertEquals(Color.RED, map.getCircles().get(0).getStrokeColor());
        tap(R.id.anchorOnOffFloatingButton);
        assertFalse(model.isAnchorAlarmOn());
        // No course alarm while anchored.
        tap(R.id.courseButton);
        assertFalse(model.courseAlarmPending);
        tap(R.id.anchorButton);
        // Lifting the anchor asks for confirmation and then removes the point and its circle.
        AppRun.tapOk();
        assertFalse(model.anchorPoint.hasLocation());
        assertTrue(map.getCircles().isEmpty());
    }

    @Test
    public void theCourseAlarmTakesTheHeadingItsStepsAndLocks() {
        open(false);
        fix(47.5, -3.249, 2, 0);
        tap(R.id.courseButton);
        // The reference comes from the last fix's course of 0, and the step buttons stay hidden
        // until it is locked.
        assertTrue(run.screen().contains("\n0°\n"));
        assertFalse(run.activity.findViewById(R.id.courseRouteMinusOne).isShown());
        tap(R.id.courseOnOffFloatingButton);
        assertTrue(accept(CourseActivity.class, R.id.courseWebView).contains("ourse"));
        assertTrue(model.courseLocked);
        // 45 degrees off the 30 degree threshold: the panel turns red.
        fix(47.5, -3.248, 2, 45);
        assertEquals(Color.RED, ((ColorDrawable) run.activity.findViewById(R.id.courseSettingsLayout).getBackground()).getColor());
        // Being off course turns the panel red but leaves the reference at 0.
        assertEquals(0, model.courseBearingRef);
        assertTrue(run.activity.findViewById(R.id.courseRouteMinusOne).isShown());
        tap(R.id.courseOnOffFloatingButton);
        assertFalse(model.courseLocked);
        tap(R.id.courseButton);
        assertFalse(model.courseAlarmPending);
        // With the course alarm off, the anchor can be dropped again.
        tap(R.id.anchorButton);
        assertTrue(model.anchorPoint.hasLocation());
    }

    /** Fixes a second apart for this many seconds at one place and course. */
    private void sail(int seconds, double latitude, double longitude, float course) {
        // Each fix advances the clock by a second first, so the count equals elapsed seconds.
        for (int i = 0; i < seconds; i++) {
            fix(latitude, longitude, 2, course);
        }
    }

    /** The alarm tones played so far. */
    private static long alarms() {
        // Counts only the emergency ringback tone, the one the alarms play.
        return ShadowToneGenerator.getPlayedTones().stream()
                .filter(tone -> tone.type() == ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK).count();
    }

    @Test
    public void theArmedAlarmsSoundAfterTheirDelayOutAndNeverWhileOff() {
        open(false);
        tap(R.id.anchorButton);
        // Outside the 25 m circle, first disarmed, then armed: the 30 s wait starts at arming.
        sail(40, 47.5, -3.2492, 90);
        tap(R.id.anchorOnOffFloatingButton);
        accept(AnchorActivity.class, R.id.anchorWebView);
        sail(30, 47.5, -3.2492, 90);
        assertEquals(0, alarms());
        // Thirty fixes alone sound nothing; half a second more and two fixes bring the first two
        // tones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        sail(2, 47.5, -3.2492, 90);
        assertEquals(2, alarms());
        // Back inside restarts the wait.
        sail(1, BOAT.latitude, BOAT.longitude, 90);
        sail(30, 47.5, -3.2492, 90);
        assertEquals(2, alarms());
        tap(R.id.anchorOnOffFloatingButton);
        sail(40, 47.5, -3.2492, 90);
        assertEquals(2, alarms());
        tap(R.id.anchorButton);
        AppRun.tapOk();

        // The locked course alarm: 45 s off course, then each fix; none once unlocked.
        tap(R.id.courseButton);
        sail(1, BOAT.latitude, BOAT.longitude, 0);
        tap(R.id.courseOnOffFloatingButton);
        accept(CourseActivity.class, R.id.courseWebView);
        // Forty-five seconds off course sound nothing yet; after half a second more, the next fix
        // adds one tone.
        sail(45, BOAT.latitude, BOAT.longitude, 45);
        assertEquals(2, alarms());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        sail(1, BOAT.latitude, BOAT.longitude, 45);
        assertEquals(3, alarms());
        tap(R.id.courseOnOffFloatingButton);
        // Fifty seconds off course after unlocking add nothing.
        sail(50, BOAT.latitude, BOAT.longitude, 45);
        assertEquals(3, alarms());
    }

    @Test
    public void anExtraTrackIsLoadedAsAnOverlayAndCleared() throws Exception {
        open(false);
        File gpx = new File(run.activity.getCacheDir(), "extra.gpx");
        try (FileWriter out = new FileWriter(gpx)) {
            // Two track points with speeds, enough to form one width-12 line.
            out.write("<gpx><trk><trkseg><trkpt lat=\"47.4\" lon=\"-3.3\"><speed>2</speed></trkpt>"
                    + "<trkpt lat=\"47.41\" lon=\"-3.31\"><speed>3</speed></trkpt></trkseg></trk></gpx>");
        }
        tap(R.id.extraTrackButton);
        // The button first asks for confirmation, then opens a content picker.
        AppRun.tapOk();
        Intent asked = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        answer(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        List<LatLng> extra = List.of(new LatLng(47.4, -3.3), new LatLng(47.41, -3.31));
        // Waits up to 500 polls of 10 ms, about five seconds, idling each time, until the first
        // track line holds the two file points.
        for (int wait = 0; wait < 500 && !lines(12).get(0).getPoints().equals(extra); wait++) {
            Thread.sleep(10);
            AppRun.idle();
        }
        assertEquals(extra, lines(12).get(0).getPoints());
        tap(R.id.extraTrackButton);
        // The second tap clears the loaded samples, and the first track line starts again at BOAT.
        assertTrue(model.recentSamples.isEmpty());
        assertNear(BOAT, lines(12).get(0).getPoints().get(0));
    }

    @Test
    public void aPlaceFoundByNameMovesTheCamera() {
        open(false);
        tap(R.id.mapSearch);
        Intent asked = started(PlaceActivity.class);
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, asked).setup().get();
        Address found = new Address(Locale.US);
        found.setLatitude(48.38);
        found.setLongitude(-4.49);
        // The place screen's geocoder is made to return one address at 48.38, -4.49 for any
        // lookup.
        shadowOf((Geocoder) ReflectionHelpers.getField(place, "geocoder")).setFromLocation(List.of(found));
        ((TextView) place.findViewById(R.id.placeName)).setText("Brest");
        place.findViewById(R.id.placeSearch).performClick();
        AppRun.idle();
        answer(asked, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        assertNear(new LatLng(48.38, -4.49), map.getCameraPosition().target);
        // The page centres on the place at zoom 16.
        assertEquals(16, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void theExportControlOpensTheExportDialog() {
        open(false);
        tap(R.id.exportGpxButton);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(run.activity.getString(R.string.export_chooseFormat), shadowOf(dialog).getTitle());
    }

    @Test
    public void thePaidSideShowsTheLegendSogCogTheRingAndRouteDistances() {
        start(true);
        long a = waypoint("A", new LatLng(47.51, -3.25));
        long b = waypoint("B", new LatLng(47.52, -3.25));
        app.model.Route route = new app.model.Route();
        route.update(0, "R", true, 0, false, new ArrayList<>(List.of(a, b)));
        model.insertRoute(route);
        show();
        fix(47.5, -3.249, 2, 90);
        // SOG-COG, and the route's remaining (boat to A, then A to B) and total distances.
        assertTrue(run.screen().contains("\n3.9-90°\n1.20 / 0.60 NM\n"));
        assertTrue(run.activity.findViewById(R.id.fredSpeedScaleGraph).isShown());
        // The route is stopped before the anchor is dropped.
        tap(R.id.routeStopRoute);
        AppRun.tapOk();
        tap(R.id.anchorButton);
        tap(R.id.anchorPolygonSwitch);
        // The polygon switch replaces the anchor circle with an 8-point polygon.
        assertEquals(8, map.getPolygons().get(0).getPoints().size());
        assertTrue(map.getCircles().isEmpty());
        tap(R.id.anchorButton);
        AppRun.tapOk();
        tap(R.id.dividerButton);
        assertTrue(marker("FROM").isDraggable());
    }

    /** The rules the page rests on: speed bands and their colours, anchor radius bounds, course steps. */
    @Test
    public void speedBandsMatchTheLegendAndTheStepsKeepTheirBounds() {
        // Fourteen fixes with whole-number speeds 1 + i / 2 give 1, 1, 2, 2, up to 7, 7 m/s.
        open(true);
        for (int i = 0; i < 14; i++) {
            fix(47.5, -3.25 + 0.001 * i, 1 + i / 2, 90);
        }
        // Pause and resume force a full redraw from the stored samples.
        run.controller.pause().resume();
        AppRun.idle();
        // Even samples are drawn: speeds 1..7 m/s over seven equal bands, one colour each, in the
        // legend's order.
        List<Integer> colours = new ArrayList<>();
        for (Polyline line : lines(12)) {
            colours.add(line.getColor());
        }
        int[] palette = {R.color.speed0, R.color.speed1, R.color.speed2, R.color.speed3, R.color.speed4, R.color.speed5, R.color.speed6};
        // The first fix (2 m/s) is in the second band.
        List<Integer> expected = new ArrayList<>(List.of(ContextCompat.getColor(run.activity, R.color.speed1)));
        for (int colour : palette) {
            expected.add(ContextCompat.getColor(run.activity, colour));
        }
        assertEquals(expected, colours);
        // The legend: the lowest speed, then each band's upper limit from the top, in knots.
        assertTrue(run.screen().contains("\n1.9\n13.6\n11.9\n10.3\n8.6\n6.9\n5.3\n3.6"));

        tap(R.id.anchorButton);
        AppSettings settings = AppSettings.getInstance(null);
        // Starting at 11, two minus steps stop at the 10 m floor; from 199, two plus steps stop at
        // 200.
        settings.setAnchorRadius(11);
        tap(R.id.anchorButtonMinus);
        tap(R.id.anchorButtonMinus);
        assertEquals(10, settings.getAnchorRadius());
        settings.setAnchorRadius(199);
        tap(R.id.anchorButtonPlus);
        tap(R.id.anchorButtonPlus);
        assertEquals(200, settings.getAnchorRadius());
        tap(R.id.anchorButton);
        AppRun.tapOk();

        fix(47.5, -3.2, 2, 0);
        tap(R.id.courseButton);
        tap(R.id.courseOnOffFloatingButton);
        accept(CourseActivity.class, R.id.courseWebView);
        fix(47.5, -3.2, 2, 0);
        // Course steps wrap around 360: 0 - 1 gives 359, + 1 gives 0, - 10 gives 350, + 10 gives
        // 0.
        int[][] steps = {{R.id.courseRouteMinusOne, 359}, {R.id.courseRoutePlusOne, 0}, {R.id.courseRouteMinusTen, 350},
                {R.id.courseRoutePlusTen, 0}};
        for (int[] step : steps) {
            tap(step[0]);
            assertEquals(step[1], model.courseBearingRef);
        }
        // The threshold starts at 30 and drops to 20 and 10, then stays at the 5 floor for both a
        // ten and a one step down.
        int[][] thresholds = {{R.id.courseThresholdMinusTen, 20}, {R.id.courseThresholdMinusTen, 10},
                {R.id.courseThresholdMinusTen, 5}, {R.id.courseThresholdMinusOne, 5}};
        for (int[] step : thresholds) {
            tap(step[0]);
            assertEquals(step[1], model.angleDegrees);
        }
        // From 5, eight steps of ten reach 85; one more ten and a one both stop at the 90 cap.
        for (int i = 0; i < 8; i++) {
            tap(R.id.courseThresholdPlusTen);
        }
        assertEquals(85, model.angleDegrees);
        tap(R.id.courseThresholdPlusTen);
        tap(R.id.courseThresholdPlusOne);
        assertEquals(90, model.angleDegrees);
        // The cosine is stored along with the angle, so at 90 degrees it is cos 90°, close to 0.
        assertEquals(Math.cos(Math.toRadians(90)), model.cosThreshold, 1e-9);
    }

    /** AnchorActivity's Accept, without its instruction asset. */
    public static class NoAsset extends AnchorActivity {
        @Override
        public android.content.res.Resources getResources() {
            // The wrapper reuses the base assets, display metrics and configuration, and changes
            // only the instruction file name.
            android.content.res.Resources base = super.getResources();
            return new android.content.res.Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    // Only the instruction file string is changed, to a name that loads nothing;
                    // every other string comes from the base resources.
                    return id == R.string.anchor_textFile ? "missing.html" : super.getString(id);
                }
            };
        }
    }

    @Test
    public void acceptIsHiddenWhenTheInstructionsCannotBeLoaded() {
        // The app is started before the screen is built.
        run = AppRun.start();
        Activity screen = Robolectric.buildActivity(NoAsset.class).setup().get();
        // With no instructions loaded, Accept is hidden and the view shows a message that the
        // alarm can't be activated.
        assertEquals(View.GONE, screen.findViewById(R.id.acceptButton).getVisibility());
        assertTrue(shadowOf((android.webkit.WebView) screen.findViewById(R.id.anchorWebView)).getLastLoadDataWithBaseURL()
                .data.contains("can't be activated"));
    }
}
