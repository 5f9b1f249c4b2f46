package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.model.CoreState;
import app.model.GeoPoint;
import app.model.NavigationManager;
import app.model.Route;
import app.model.RouteEntry;
import app.model.TrackPoint;
import app.model.Waypoint;

import com.telnodor.sailfreegps.R;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private Activity activity;
    private NavigationManager nav;
    private List<Waypoint> readWaypoints;
    private List<RouteEntry> readRoutes;

    @Before
    public void setUp() throws Exception {
        CoreState.reset();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        nav = NavigationManager.getInstance(activity);
        nav.progressBar = new ProgressBar(activity);
    }

    private long insert(String name, double lat, double lon, int type) {
        return nav.insertWaypoint(new Waypoint(0, name, new LatLng(lat, lon), true, type, false));
    }

    // Robolectric on Java 17 cannot close the file descriptor it opens for a file Uri, so the
    // resolver is given a plain stream to that file
    private Uri file(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Uri uri = Uri.fromFile(file);
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
        return uri;
    }

    // Reads the file back as the app's import does: points and routes, then the track
    private void readBack(Uri uri) throws Exception {
        readWaypoints = new ArrayList<>();
        readRoutes = new ArrayList<>();
        try (InputStream stream = new FileInputStream(uri.getPath())) {
            GpxImporter.importWaypointsAndRoutes(activity, stream, readWaypoints, readRoutes);
        }
        GpxImporter.importGpxTrack(uri.toString(), activity);
    }

    private static List<String> describe(List<Waypoint> waypoints, boolean withName, boolean withType) {
        List<String> texts = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            texts.add(String.format(Locale.US, "%.7f %.7f", waypoint.getLatLng().latitude, waypoint.getLatLng().longitude)
                    + (withName ? " " + waypoint.getName() : "") + (withType ? " " + waypoint.getType() : ""));
        }
        return texts;
    }

    private static List<String> sorted(List<String> texts) {
        Collections.sort(texts);
        return texts;
    }

    @Test
    public void mapExportReadsBackInGpxAndKml() throws Exception {
        long quay = insert("Quay <North> & \"co\"", 43.1234567, 5.7654321, 1);
        long mob = insert("MOB", 43.2, 5.2, 2);
        long buoy = insert("Buoy", 43.3, -5.3, 1);
        Route route = new Route();
        route.setName("Tour");
        route.addWaypoint(buoy);
        route.addWaypoint(quay);
        nav.insertRoute(route);
        nav.trackSamples.add(new TrackPoint(43.0, 5.0, 2.5f, 90, 0, 1000));
        nav.trackSamples.add(new TrackPoint(43.001, 5.001, 3.25f, 90, 0, 2000));
        nav.trackSamples.add(new TrackPoint(43.002, 5.0005, 4f, 90, 0, 3000));
        List<Waypoint> stored = Arrays.asList(nav.loadWaypoint(quay), nav.loadWaypoint(mob), nav.loadWaypoint(buoy));

        for (String name : new String[]{"all.gpx", "all.kml"}) {
            boolean kml = name.endsWith(".kml");
            Uri uri = file(name);
            GpxKmlExporter.exportWithOptions(activity, false, uri, null, null, false, null);
            readBack(uri);
            assertEquals(name, sorted(describe(stored, true, true)), sorted(describe(readWaypoints, true, true)));
            assertEquals(1, readRoutes.size());
            assertEquals("Tour", readRoutes.get(0).name);
            // Route points come back as type 1, and from KML without their names
            assertEquals(describe(Arrays.asList(stored.get(2), stored.get(0)), !kml, false), describe(readRoutes.get(0).waypointIds, !kml, false));
            assertEquals(3, nav.recentSamples.size());
            for (int i = 0; i < 3; i++) {
                GeoPoint point = nav.recentSamples.get(i);
                assertEquals(nav.trackSamples.get(i).latitude, point.latitude, 1e-5);
                assertEquals(nav.trackSamples.get(i).longitude, point.longitude, 1e-5);
                // KML keeps positions only
                assertEquals(kml ? 0 : nav.trackSamples.get(i).accuracy, point.speed, 1e-6);
            }
        }
    }

    @Test
    public void saveAndExitClosesOnlyOnceWritten() throws Exception {
        insert("W", 43.1, 5.1, 1);
        // no document chosen
        GpxKmlExporter.exportWithOptions(activity, false, null, null, null, true, activity);
        assertFalse(activity.isFinishing());
        // a document that cannot be opened
        Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing/save.gpx"));
        GpxKmlExporter.exportWithOptions(activity, false, missing, null, null, true, activity);
        assertEquals(activity.getString(R.string.daldeTor_impossibleToOpenFile), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        Uri uri = file("save.gpx");
        GpxKmlExporter.exportWithOptions(activity, false, uri, null, null, true, activity);
        assertEquals(activity.getString(R.string.export_fileSaved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        readBack(uri);
        assertEquals(1, readWaypoints.size());
    }

    @Test
    public void regattaMarksReadBackAsTheFourMarks() throws Exception {
        long left = insert("Start left mark", 43.1, 5.1, 3);
        long right = insert("Start right mark", 43.1, 5.2, 4);
        long arrivalLeft = insert("Finish left mark", 43.3, 5.1, 10);
        long arrivalRight = insert("Finish right mark", 43.3, 5.2, 11);
        long other = insert("Other", 43.5, 5.5, 1);
        Route zone = new Route();
        zone.setName("Course");
        zone.addWaypoint(other);
        zone.addWaypoint(left);
        nav.insertRoute(zone);
        Route unshared = new Route();
        unshared.setName("Unshared");
        unshared.addWaypoint(other);
        nav.insertRoute(unshared);
        ArrayList markIds = new ArrayList(Arrays.asList(left, right, arrivalLeft, arrivalRight));
        ArrayList zoneIds = new ArrayList(Collections.singletonList(zone.getId()));

        Uri uri = file("marks.gpx");
        GpxKmlExporter.exportWithPrompt(activity, uri, markIds, zoneIds);
        readBack(uri);
        assertEquals(describe(Arrays.asList(nav.loadWaypoint(left), nav.loadWaypoint(right), nav.loadWaypoint(arrivalLeft), nav.loadWaypoint(arrivalRight)), true, true),
                describe(readWaypoints, true, true));
        assertEquals(1, readRoutes.size());
        assertEquals(describe(Arrays.asList(nav.loadWaypoint(other), nav.loadWaypoint(left)), true, false), describe(readRoutes.get(0).waypointIds, true, false));
    }

    @Test
    public void waypointListShareWritesTheCheckedWaypointsOnly() throws Exception {
        long checked = insert("Checked", 43.1, 5.1, 1);
        long unchecked = insert("Unchecked", 43.2, 5.2, 1);
        Route route = new Route();
        route.setName("R");
        route.addWaypoint(checked);
        route.addWaypoint(unchecked);
        nav.insertRoute(route);
        nav.trackSamples.add(new TrackPoint(43.0, 5.0, 2.5f, 90, 0, 1000));
        nav.trackPoints.add(checked);

        Uri uri = file("share.kml");
        GpxKmlExporter.exportWithOptions(activity, true, uri, nav.trackPoints, null, false, null);
        readBack(uri);
        assertEquals(describe(Collections.singletonList(nav.loadWaypoint(checked)), true, true), describe(readWaypoints, true, true));
        assertEquals(0, readRoutes.size());
        assertEquals(0, nav.recentSamples.size());
    }
}
