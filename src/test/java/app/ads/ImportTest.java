/*
 * Imports GPX and KML text as the import screen does: GpxImporter parses it into point and route
 * lists, and WaypointImporter stores each item. RouteDatabase counts are then checked. Each sample
 * is imported twice, and the second pass must leave every count unchanged. The GPX track is also
 * read from a file, for nav.recentSamples and the maximum speed.
 */
package app.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.db.RouteDatabase;
import app.model.CoreState;
import app.model.NavigationManager;
import app.model.RouteEntry;
import app.model.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    private Activity activity;
    private NavigationManager nav;

    @Before
    public void setUp() throws Exception {
        // Shared state is reset first; the activity, manager and progress bar are then set up
        // before any import runs.
        CoreState.reset();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        nav = NavigationManager.getInstance(activity);
        nav.progressBar = new ProgressBar(activity);
    }

    // What DaldeTorActivity does with the checked items: every point, then every route.
    private void importAll(String text) {
        List<Waypoint> waypoints = new ArrayList<>();
        List<RouteEntry> routes = new ArrayList<>();
        GpxImporter.importWaypointsAndRoutes(activity, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), waypoints, routes);
        // the import list checks items by id, so points and routes need distinct ones
        Set<Long> ids = new HashSet<>();
        waypoints.forEach(waypoint -> ids.add(waypoint.getId()));
        routes.forEach(route -> ids.add(route.id));
        // Ids collapse in the set if a point and a route share one, so equal sizes prove every id
        // is distinct.
        assertEquals(waypoints.size() + routes.size(), ids.size());
        for (Waypoint waypoint : waypoints) {
            WaypointImporter.importWaypoint(activity, waypoint, false);
        }
        for (RouteEntry route : routes) {
            WaypointImporter.importGroup(activity, route, false, false);
        }
    }

    // plain waypoints, routes, and points of the given type
    private int[] counts(int type) {
        // Opens and closes the database around each call, so counts(2) can be called repeatedly in
        // an assertion chain.
        RouteDatabase db = RouteDatabase.getInstance(activity);
        db.openDatabase();
        // The array order is [from countSpecialWaypoints, route count, points of the given type].
        int[] counts = {db.countSpecialWaypoints(), db.countRoutes(), db.getWaypointsByType(type).getCount()};
        db.closeDatabase();
        return counts;
    }

    @Test
    public void gpxPointsRoutesAndTrackImportOnce() throws Exception {
        // W1 and route point P2 share the same eight-decimal position, and M carries
        // sailFreeGpsType 2. The track has two points with speeds 2.5 and 4.0.
        String gpx = "<gpx>"
                + "<wpt lat=\"43.12345678\" lon=\"5.12345678\"><name>W1</name></wpt>"
                + "<wpt lat=\"43.3\" lon=\"5.3\" sailFreeGpsType=\"2\"><name>M</name></wpt>"
                + "<rte><name>R1</name><rtept lat=\"43.4\" lon=\"5.4\"><name>P1</name></rtept>"
                + "<rtept lat=\"43.12345678\" lon=\"5.12345678\"><name>P2</name></rtept></rte>"
                + "<trk><trkseg><trkpt lat=\"43.0\" lon=\"5.0\"><speed>2.5</speed></trkpt>"
                + "<trkpt lat=\"43.001\" lon=\"5.001\"><speed>4.0</speed></trkpt></trkseg></trk></gpx>";
        importAll(gpx);
        // the route's second point is the waypoint W1, reused
        assertEquals(2, counts(2)[0]);
        assertEquals(1, counts(2)[1]);
        // Only M has type 2.
        assertEquals(1, counts(2)[2]);
        // The point of type 2 becomes nav.mobPoint, checked by M's latitude 43.3.
        assertEquals(43.3, nav.mobPoint.getLatLng().latitude, 1e-9);
        // Importing the same text again must add no waypoint or route.
        importAll(gpx);
        assertEquals(2, counts(2)[0]);
        assertEquals(1, counts(2)[1]);
        assertEquals(1, counts(2)[2]);

        File file = new File(activity.getCacheDir(), "track.gpx");
        Files.write(file.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
        // The track is read from a file Uri string; its two trkpt elements become two recent
        // samples.
        GpxImporter.importGpxTrack(Uri.fromFile(file).toString(), activity);
        assertEquals(2, nav.recentSamples.size());
        // The larger of the two speeds, 2.5 and 4.0, gives 4.0.
        assertEquals(4.0, nav.importedMaxSpeed, 1e-6);
    }

    @Test
    public void kmlPlacemarksAndLineStringsImportOnce() {
        // KML coordinates are longitude,latitude,altitude, so K1 lies at latitude 43.5. K1 has
        // type 3, and KR holds two LineStrings of two points each.
        String kml = "<kml><Document>"
                + "<Placemark><name>K1</name><Point><coordinates>5.5,43.5,0</coordinates>"
                + "<sailFreeGpsType>3</sailFreeGpsType></Point></Placemark>"
                + "<Placemark><name>KR</name><MultiGeometry><LineString><coordinates>5.6,43.6,0 5.7,43.7,0</coordinates></LineString>"
                + "<LineString><coordinates>5.8,43.8,0 5.9,43.9,0</coordinates></LineString></MultiGeometry></Placemark>"
                + "</Document></kml>";
        importAll(kml);
        assertEquals(4, counts(3)[0]);
        // Only KR has lines, so its two LineStrings must yield the two routes.
        assertEquals(2, counts(3)[1]);
        assertEquals(1, counts(3)[2]);
        // The point of type 3 becomes nav.startLeftMark, checked by K1's latitude taken from the
        // second coordinate.
        assertEquals(43.5, nav.startLeftMark.getLatLng().latitude, 1e-9);
        importAll(kml);
        assertEquals(4, counts(3)[0]);
        assertEquals(2, counts(3)[1]);
        assertEquals(1, counts(3)[2]);
    }
}
