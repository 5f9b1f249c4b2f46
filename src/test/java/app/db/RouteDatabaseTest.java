/*
 * Exercises RouteDatabase on the Robolectric application. One test stores, reads, updates and
 * deletes waypoints and routes within a single openDatabase/closeDatabase span. The other writes
 * version 1 and version 2 databases by hand, then opens them through RouteDatabase and checks that
 * old rows are kept, new columns take their defaults, and routes can be added. read() fills a
 * fresh Waypoint from the cursor for an id.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.model.CoreState;
import app.model.Route;
import app.model.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class RouteDatabaseTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Shared state is reset before every test, so RouteDatabase.getInstance starts from no
        // held instance set up by an earlier test.
        CoreState.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Fills a new Waypoint from the cursor returned for the id.
     */
    private static Waypoint read(RouteDatabase db, long id) {
        Cursor cursor = db.getWaypointById(id);
        Waypoint waypoint = new Waypoint();
        db.loadWaypoint(cursor, waypoint);
        return waypoint;
    }

    @Test
    public void storesReadsUpdatesAndRemovesWaypointsAndRoutes() {
        RouteDatabase db = RouteDatabase.getInstance(context);
        db.openDatabase();
        long a = db.insertWaypoint(new Waypoint(0, "A", new LatLng(43.12345678, 5.1), true, 1, false));
        long b = db.insertWaypoint(new Waypoint(0, "B", new LatLng(43.2, 5.2), true, 3, true));
        Waypoint stored = read(db, a);
        assertEquals("A", stored.getName());
        // 43.12345678 comes back as 43.1234568, rounded at the seventh decimal.
        assertEquals(43.1234568, stored.getLatLng().latitude, 1e-9);
        assertEquals(3, read(db, b).getType());
        // b was stored with the selected flag true and type 3.
        assertTrue(read(db, b).isSelected());

        stored.setName("A2");
        stored.setLatLng(new LatLng(44.87654321, 6.0));
        db.updateWaypoint(stored);
        assertEquals("A2", read(db, a).getName());
        // a point given with 8 decimals is found again at that position
        assertEquals(a, db.findWaypointAt(new LatLng(44.87654321, 6.0)).getId());

        Route route = new Route();
        // The route lists b before a, and that order must survive storage.
        route.update(0, "R", true, 1, true, new java.util.ArrayList<>(Arrays.asList(b, a)));
        long routeId = db.insertRoute(route);
        // insertRoute both returns the new id and sets it on the Route object.
        assertEquals(routeId, route.getId());
        Route loaded = new Route();
        db.loadRoute(db.getRouteById(routeId), loaded);
        assertEquals(Arrays.asList(b, a), loaded.getWaypointIds());
        assertTrue(loaded.isReverse());
        assertEquals(1, loaded.getRank());

        // Adding a at the front makes it appear twice, and update must keep both entries: a, b, a.
        loaded.getWaypointIds().add(0, a);
        db.updateRoute(loaded);
        Route again = new Route();
        db.loadRoute(db.getRouteById(routeId), again);
        assertEquals(Arrays.asList(a, b, a), again.getWaypointIds());

        // Deleting waypoint a removes both of its entries from the route, leaving only b.
        db.deleteWaypoint(a);
        db.loadRoute(db.getRouteById(routeId), again);
        assertEquals(Arrays.asList(b), again.getWaypointIds());
        db.deleteRoute(routeId);
        assertEquals(0, db.countRoutes());
        // The cursor for a deleted id has no row, so it is after last at once.
        assertTrue(db.getWaypointById(a).isAfterLast());
        db.closeDatabase();
    }

    @Test
    public void upgradesVersionOneAndTwoDatabasesKeepingTheirRows() throws Exception {
        // Version 1 lacks the TYPE and SELECTED columns; version 2 has them with defaults 1 and 0.
        String[] oldTables = {
                "CREATE TABLE waypoint_table(ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, LATITUDE REAL NOT NULL, LONGITUDE REAL NOT NULL, VISIBLE INTEGER NOT NULL DEFAULT 1)",
                "CREATE TABLE waypoint_table(ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, LATITUDE REAL NOT NULL, LONGITUDE REAL NOT NULL, VISIBLE INTEGER NOT NULL DEFAULT 1, TYPE INTEGER NOT NULL DEFAULT 1, SELECTED INTEGER NOT NULL DEFAULT 0)"};
        for (int version = 1; version <= 2; version++) {
            // Each round resets shared state and deletes the file, so it starts from a newly
            // written old database.
            CoreState.reset();
            context.deleteDatabase("Waypoint.db");
            SQLiteDatabase old = context.openOrCreateDatabase("Waypoint.db", Context.MODE_PRIVATE, null);
            old.execSQL(oldTables[version - 1]);
            ContentValues values = new ContentValues();
            values.put("NAME", "old");
            values.put("LATITUDE", 43.5);
            values.put("LONGITUDE", 5.5);
            old.insert("waypoint_table", null, values);
            // The stored schema version is what makes RouteDatabase run its upgrade on open.
            old.setVersion(version);
            old.close();

            RouteDatabase db = RouteDatabase.getInstance(context);
            db.openDatabase();
            // The single row inserted above gets id 1 from AUTOINCREMENT.
            Waypoint kept = read(db, 1);
            assertEquals("old", kept.getName());
            assertEquals(1, kept.getType());
            assertFalse(kept.isSelected());
            Route route = new Route();
            // Adding a route that refers to waypoint 1, then counting one route, shows the route
            // table is usable after the upgrade.
            route.update(0, "new", false, -1, false, new java.util.ArrayList<>(Arrays.asList(1L)));
            db.insertRoute(route);
            assertEquals(1, db.countRoutes());
            db.closeDatabase();
        }
    }
}
