/*
 * Drives each export through the app's own controls under Robolectric. A test seeds the shared
 * NavigationManager with waypoints, a route and a short recorded track, then clicks the control
 * that opens the format dialog. export() picks a format and answers the create-document request
 * with a file in the activity's files directory. readBack() parses that file with the app's
 * importer into readWaypoints, readRoutes and nav.recentSamples, and the test compares positions,
 * names, types and speeds with what was stored. A cancelled request must leave no file, and
 * save-and-exit may finish the activity only after a purchase and a written file.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.model.LatLng;
import com.telnodor.sailfreegps.AppRun;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.WaypointManagement.WaypointListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.model.GeoPoint;
import app.model.NavigationManager;
import app.model.Route;
import app.model.RouteEntry;
import app.model.TrackPoint;
import app.model.Waypoint;

/**
 * Each export from the app's start through the control that offers it: the format dialog, the
 * new document answered as the system's document picker would, the file read back by the app's
 * own import.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportFromAppTest {

    /**
     * Set afresh by start() before each test; tests reach the activity, controller and location
     * fixes through it.
     */
    private AppRun run;
    /**
     * Obtained after the app has started; every helper stores and reloads waypoints and routes
     * through this instance.
     */
    private NavigationManager nav;
    /**
     * Filled by readBack(), which clears both lists first, so a second export in the same test
     * does not add to the first one's results.
     */
    private final List<Waypoint> readWaypoints = new ArrayList<>();
    private final List<RouteEntry> readRoutes = new ArrayList<>();

    @Before
    public void start() {
        run = AppRun.start();
        nav = NavigationManager.getInstance(null);
    }

    /**
     * Passes id 0 and returns the id that insertWaypoint hands back, which the tests later use to
     * reload the stored point.
     */
    private long waypoint(String name, double lat, double lon, int type) {
        return nav.insertWaypoint(new Waypoint(0, name, new LatLng(lat, lon), true, type, false));
    }

    /**
     * The ids are added in the order given, which becomes the route's order. The id is read from
     * the Route after insertRoute, so insertRoute must set it on the object.
     */
    private long route(String name, boolean selected, long... waypointIds) {
        Route route = new Route();
        route.setName(name);
        route.setSelected(selected);
        for (long id : waypointIds) {
            route.addWaypoint(id);
        }
        nav.insertRoute(route);
        return route.getId();
    }

    /**
     * Picks the format (0 GPX, 1 KML) in the export dialog and answers the new-document request
     * with a file of the app named as the app asks; returns that file.
     */
    private File export(Activity activity, int format, int resultCode) {
        // The item index picks the format in the dialog's list, so the dialog must be the latest
        // one shown.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(format);
        AppRun.idle();
        // The next activity started for a result must be the document request; if the app starts
        // nothing, this shadow call finds no intent.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        // The file takes the name the app proposes in EXTRA_TITLE, so the following check on the
        // .gpx or .kml extension tests the app's own naming.
        File file = new File(activity.getFilesDir(), asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(file.getName(), file.getName().endsWith(format == 1 ? ".kml" : ".gpx"));
        // The Uri is delivered with every result code, so a cancelled result must still leave the
        // file unwritten; callers check that with exists().
        shadowOf(activity).receiveResult(asked.intent, resultCode, new Intent().setData(Uri.fromFile(file)));
        // Idles again so the write triggered by the result has finished before the file is
        // returned and read.
        AppRun.idle();
        return file;
    }

    // Reads the file as the app's import does: points and routes, then the track into recentSamples
    private void readBack(File file) throws Exception {
        readWaypoints.clear();
        readRoutes.clear();
        // The stream is closed before the track import, which opens the same file again by its Uri
        // string.
        try (InputStream stream = new FileInputStream(file)) {
            GpxImporter.importWaypointsAndRoutes(run.activity, stream, readWaypoints, readRoutes);
        }
        // Fills nav.recentSamples, which assertTrack compares with nav.trackSamples.
        GpxImporter.importGpxTrack(Uri.fromFile(file).toString(), run.activity);
    }

    private static List<String> describe(List<Waypoint> waypoints, boolean withName) {
        List<String> texts = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            // Locale.US keeps the decimal point fixed, and six decimals hide deeper digits. For
            // example, 43.1234567 prints as "43.123457" on both the stored and the read-back side.
            // Name and type are appended only when withName is set.
            texts.add(String.format(Locale.US, "%.6f %.6f", waypoint.getLatLng().latitude, waypoint.getLatLng().longitude)
                    + (withName ? " " + waypoint.getName() + " " + waypoint.getType() : ""));
        }
        return texts;
    }

    /**
     * Reloads from storage, so the expected text reflects what the database kept rather than the
     * literals the test passed in.
     */
    private List<Waypoint> load(long... ids) {
        List<Waypoint> waypoints = new ArrayList<>();
        for (long id : ids) {
            waypoints.add(nav.loadWaypoint(id));
        }
        return waypoints;
    }

    // Three fixes a second apart, as the location service asks for them
    private void sail() {
        // One speed per fix; GPX must return them as the read-back speed, and KML is expected to
        // read back 0.
        float[] speeds = {2.5f, 3.25f, 4f};
        for (int i = 0; i < 3; i++) {
            // Advances the main looper's clock one second before each fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Steps of 0.001 in latitude and 0.0005 in longitude give (43.000, 5.0000), (43.001,
            // 5.0005) and (43.002, 5.0010), all heading 90.
            run.fix(43.0 + i * 0.001, 5.0 + i * 0.0005, speeds[i], 90f);
        }
    }

    // The track read back matches the recorded one; KML keeps positions only, read through float
    private void assertTrack(boolean kml) {
        // Three fixes from sail() must give three recorded samples and three read back. The loop
        // then pairs them by index, so order matters.
        assertEquals(3, nav.trackSamples.size());
        assertEquals(3, nav.recentSamples.size());
        for (int i = 0; i < nav.trackSamples.size(); i++) {
            TrackPoint recorded = nav.trackSamples.get(i);
            GeoPoint read = nav.recentSamples.get(i);
            assertEquals(recorded.latitude, read.latitude, 1e-5);
            assertEquals(recorded.longitude, read.longitude, 1e-5);
            assertEquals(kml ? 0 : recorded.sog, read.speed, 1e-6);
        }
    }

    @Test
    public void mapExportWritesTrackWaypointsAndRoutesAsGpxOrKml() throws Exception {
        sail();
        // The name holds <, >, & and double quotes, which must survive writing and parsing
        // unchanged. Seven decimals check that the precision shown by describe() is kept.
        long quay = waypoint("Quay <North> & \"co\"", 43.1234567, 5.7654321, 1);
        long buoy = waypoint("Buoy", 43.3, -5.3, 1);
        route("Tour", false, buoy, quay);
        run.openPage(R.id.nav_map);
        View exportButton = run.activity.findViewById(R.id.exportGpxButton);

        // The first attempt is cancelled and must write nothing.
        exportButton.performClick();
        assertFalse(export(run.activity, 0, Activity.RESULT_CANCELED).exists());

        // Format 0 is GPX and 1 is KML. Each pass clicks the button again, and export() receives a
        // file named as the app proposes for that format.
        for (int format = 0; format < 2; format++) {
            exportButton.performClick();
            readBack(export(run.activity, format, Activity.RESULT_OK));
            // The read-back points must come in insertion order, quay then buoy, with names and
            // types intact.
            assertEquals(describe(load(quay, buoy), true), describe(readWaypoints, true));
            assertEquals(1, readRoutes.size());
            assertEquals("Tour", readRoutes.get(0).name);
            // Route points are compared by position only, in route order.
            assertEquals(describe(load(buoy, quay), false), describe(readRoutes.get(0).waypoints, false));
            assertTrack(format == 1);
            assertEquals(run.activity.getString(R.string.export_fileSaved), ShadowToast.getTextOfLatestToast());
        }
    }

    // The user buys the monthly subscription in Play; SubscriptionManager's listener takes the purchase
    private void buyPremium() {
        // Registers a subscription product whose id matches the purchase completed on the next
        // line.
        BillingClient.addProductForTest(new ProductDetails("com.example.sailfreegps.month", BillingClient.ProductType.SUBS,
                "month-offer", new ProductDetails.PricingPhase("2 EUR", 2000000)));
        // The purchase is delivered with an OK response and the PURCHASED state; idling lets the
        // listener record it before the quit dialog is opened.
        BillingClient.finishBillingFlowForTest(BillingClient.BillingResponseCode.OK, new Purchase("com.example.sailfreegps.month",
                "month-token", System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED));
        AppRun.idle();
    }

    /**
     * Reaches the quit dialog either by back press or by the exit menu entry. Both paths must show
     * the same message, and the dialog is returned for its buttons.
     */
    private AlertDialog quitDialog(boolean byBackPress) {
        if (byBackPress) {
            run.activity.getOnBackPressedDispatcher().onBackPressed();
            AppRun.idle();
        } else {
            run.openPage(R.id.nav_exit);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(run.activity.getString(R.string.wantToQuit), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void saveAndExitIsOfferedToPremiumUsersAndExitsOnceWritten() throws Exception {
        sail();
        long quay = waypoint("Quay", 43.1, 5.1, 1);
        long buoy = waypoint("Buoy", 43.2, 5.2, 1);
        route("Tour", false, quay, buoy);
        AlertDialog freeQuit = quitDialog(false);
        // Before any purchase the neutral button, save and exit, is hidden.
        assertEquals(View.GONE, freeQuit.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // Cancelled and idled so that the next getLatestDialog() call returns the new quit dialog
        // rather than this one.
        freeQuit.cancel();
        AppRun.idle();

        buyPremium();
        // Once premium, the neutral button leads to the format dialog. Cancelling the document
        // request must write no file and must not finish the activity.
        quitDialog(true).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRun.idle();
        assertFalse(export(run.activity, 0, Activity.RESULT_CANCELED).exists());
        assertFalse(run.activity.isFinishing());

        // The second attempt goes through the menu entry; only after a document is written is the
        // activity finishing.
        quitDialog(false).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRun.idle();
        File file = export(run.activity, 0, Activity.RESULT_OK);
        assertTrue(run.activity.isFinishing());
        readBack(file);
        assertEquals(describe(load(quay, buoy), true), describe(readWaypoints, true));
        assertEquals(describe(load(quay, buoy), false), describe(readRoutes.get(0).waypoints, false));
        assertTrack(false);
        // The lifecycle teardown is run inside AppRun.exits, which must report true.
        assertTrue(AppRun.exits(() -> run.controller.pause().stop().destroy()));
    }

    /**
     * Returns the four start and finish marks, followed by the points of the active route, as
     * positions only.
     */
    private List<String> marks() {
        List<String> marks = describe(Arrays.asList(nav.startLeftMark, nav.startRightMark, nav.finishLeftMark, nav.finishRightMark), false);
        // Converts the route's List<Long> ids to the long[] that load() takes.
        marks.addAll(describe(load(nav.activeRoute.getWaypointIds().stream().mapToLong(Long::longValue).toArray()), false));
        return marks;
    }

    @Test
    public void regattaMarksAreSharedAndTheRegattaImportReadsThemBack() throws Exception {
        long left = waypoint("Start left mark", 43.1, 5.1, 3);
        long right = waypoint("Start right mark", 43.1, 5.2, 4);
        long arrivalLeft = waypoint("Finish left mark", 43.3, 5.1, 10);
        long arrivalRight = waypoint("Finish right mark", 43.3, 5.2, 11);
        long other = waypoint("Other", 43.5, 5.5, 1);
        route("Unshared", false, other);
        long zone = route("Course", true, other, left);
        run.openPage(R.id.nav_regatta);
        // Snapshot taken before sharing, compared after the marks are deleted and imported back.
        List<String> shared = marks();

        run.activity.findViewById(R.id.shareRegattaMark).performClick();
        File file = export(run.activity, 1, Activity.RESULT_OK);
        readBack(file);
        // Only the four marks come back as points, in start-left, start-right, finish-left,
        // finish-right order, even though "Other" belongs to a stored route.
        assertEquals(describe(load(left, right, arrivalLeft, arrivalRight), true), describe(readWaypoints, true));
        assertEquals(1, readRoutes.size());

        // Removes the marks and the route so that the regatta import must recreate them for
        // marks() to match the snapshot.
        for (Waypoint mark : Arrays.asList(nav.startLeftMark, nav.startRightMark, nav.finishLeftMark, nav.finishRightMark)) {
            nav.removeWaypoint(mark);
        }
        nav.deleteRouteById(zone);
        run.activity.findViewById(R.id.importRegattaMark).performClick();
        // Confirms the dialog shown before the picker; the app must then ask for content with
        // ACTION_GET_CONTENT.
        AppRun.tapOk();
        ShadowActivity.IntentForResult asked = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        // The document picker gives a content Uri, the only kind the regatta import reads
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/1");
        // Serves the exported file's bytes under the content Uri, so the import reads exactly what
        // the share wrote.
        shadowOf(run.activity.getContentResolver()).registerInputStream(document, new FileInputStream(file));
        shadowOf(run.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(document));
        AppRun.idle();
        // Equal text shows that the marks and the active route's points are back at the same
        // positions.
        assertEquals(shared, marks());
    }

    @Test
    public void waypointListSharesTheCheckedWaypointsOnly() throws Exception {
        sail();
        long checked = waypoint("A checked", 43.1, 5.1, 1);
        long unchecked = waypoint("B unchecked", 43.2, 5.2, 1);
        route("R", false, checked, unchecked);
        run.openPage(R.id.nav_waypoint);
        run.activity.findViewById(R.id.waypointButtonList).performClick();
        // Builds the list activity from the intent the waypoint page started, so it gets the same
        // extras.
        WaypointListActivity list = Robolectric.buildActivity(WaypointListActivity.class,
                shadowOf(run.activity).getNextStartedActivity()).setup().get();
        AppRun.idle();
        // Sorting by name puts "A checked" in row 0 before the checkbox is clicked.
        list.findViewById(R.id.waypointListSortName).performClick();
        RecyclerView rows = list.findViewById(R.id.waypointListRecyclerView);
        rows.getChildAt(0).findViewById(R.id.waypointItemCheckBox).performClick();

        list.findViewById(R.id.waypointListShareWaypoint).performClick();
        // The list share reuses the same format dialog and document request, answered here with
        // GPX.
        readBack(export(list, 0, Activity.RESULT_OK));
        assertEquals(describe(load(checked), true), describe(readWaypoints, true));
        // Although a route joins both points and a track was sailed, the list share writes only
        // the checked point, with no route and no track.
        assertEquals(0, readRoutes.size());
        assertEquals(0, nav.recentSamples.size());
    }
}
