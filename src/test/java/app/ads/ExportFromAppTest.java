package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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

    private AppRun run;
    private NavigationManager nav;
    private final List<Waypoint> readWaypoints = new ArrayList<>();
    private final List<RouteEntry> readRoutes = new ArrayList<>();

    @Before
    public void start() {
        run = AppRun.start();
        nav = NavigationManager.getInstance(null);
    }

    private long waypoint(String name, double lat, double lon, int type) {
        return nav.insertWaypoint(new Waypoint(0, name, new LatLng(lat, lon), true, type, false));
    }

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
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(format);
        AppRun.idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        File file = new File(activity.getFilesDir(), asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(file.getName(), file.getName().endsWith(format == 1 ? ".kml" : ".gpx"));
        shadowOf(activity).receiveResult(asked.intent, resultCode, new Intent().setData(Uri.fromFile(file)));
        AppRun.idle();
        return file;
    }

    // Reads the file as the app's import does: points and routes, then the track into recentSamples
    private void readBack(File file) throws Exception {
        readWaypoints.clear();
        readRoutes.clear();
        try (InputStream stream = new FileInputStream(file)) {
            GpxImporter.importWaypointsAndRoutes(run.activity, stream, readWaypoints, readRoutes);
        }
        GpxImporter.importGpxTrack(Uri.fromFile(file).toString(), run.activity);
    }

    private static List<String> describe(List<Waypoint> waypoints, boolean withName) {
        List<String> texts = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            texts.add(String.format(Locale.US, "%.6f %.6f", waypoint.getLatLng().latitude, waypoint.getLatLng().longitude)
                    + (withName ? " " + waypoint.getName() + " " + waypoint.getType() : ""));
        }
        return texts;
    }

    private List<Waypoint> load(long... ids) {
        List<Waypoint> waypoints = new ArrayList<>();
        for (long id : ids) {
            waypoints.add(nav.loadWaypoint(id));
        }
        return waypoints;
    }

    private void sail() {
        run.fix(43.0, 5.0, 2.5f, 90f);
        run.fix(43.001, 5.001, 3.25f, 90f);
        run.fix(43.002, 5.0005, 4f, 90f);
    }

    // The track read back matches the recorded one; KML keeps positions only
    private void assertTrack(boolean kml) {
        assertEquals(nav.trackSamples.size(), nav.recentSamples.size());
        for (int i = 0; i < nav.trackSamples.size(); i++) {
            TrackPoint recorded = nav.trackSamples.get(i);
            GeoPoint read = nav.recentSamples.get(i);
            assertEquals(recorded.latitude, read.latitude, 1e-6);
            assertEquals(recorded.longitude, read.longitude, 1e-6);
            assertEquals(kml ? 0 : recorded.accuracy, read.speed, 1e-6);
        }
    }

    @Test
    public void mapExportWritesTrackWaypointsAndRoutesAsGpxOrKml() throws Exception {
        sail();
        long quay = waypoint("Quay <North> & \"co\"", 43.1234567, 5.7654321, 1);
        long buoy = waypoint("Buoy", 43.3, -5.3, 1);
        route("Tour", false, buoy, quay);
        run.openPage(R.id.nav_map);
        View exportButton = run.activity.findViewById(R.id.exportGpxButton);

        exportButton.performClick();
        assertFalse(export(run.activity, 0, Activity.RESULT_CANCELED).exists());

        for (int format = 0; format < 2; format++) {
            exportButton.performClick();
            readBack(export(run.activity, format, Activity.RESULT_OK));
            assertEquals(describe(load(quay, buoy), true), describe(readWaypoints, true));
            assertEquals(1, readRoutes.size());
            assertEquals("Tour", readRoutes.get(0).name);
            assertEquals(describe(load(buoy, quay), false), describe(readRoutes.get(0).waypointIds, false));
            assertTrack(format == 1);
            assertEquals(run.activity.getString(R.string.export_fileSaved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }
}
