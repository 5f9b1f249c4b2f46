/*
 * Robolectric tests of the NavigationManager singleton: activating a route forwards or reversed
 * and stepping through its legs, setting and clearing the goto target and the MOB point, trip
 * statistics built from position fixes, and the premium check. Each test starts from
 * CoreState.reset, so every singleton is rebuilt. setUp creates AppSettings with the application
 * context before NavigationManager is fetched. Every check reads the manager's public fields after
 * a call.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NavigationManagerTest {

    private Context context;
    private NavigationManager nav;

    @Before
    public void setUp() throws Exception {
        CoreState.reset();
        context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context);
        // created by AppSettings; later callers may pass no context
        nav = NavigationManager.getInstance(null);
    }

    /**
     * Adds a type 1 waypoint at the given latitude and longitude 5.0, and returns the id that
     * insertWaypoint gives it. A step of 0.01° in latitude is about 1112 m, since 0.01 × 111195 =
     * 1111.95.
     */
    private long insert(String name, double latitude) {
        return nav.insertWaypoint(new Waypoint(0, name, new LatLng(latitude, 5.0), true, 1, false));
    }

    /**
     * A target or origin without a location is compared as null. The last waypoint is always
     * compared by its name.
     */
    private void assertLeg(String target, String from, String last) {
        assertEquals(target, nav.gotoWaypoint.hasLocation() ? nav.gotoWaypoint.getName() : null);
        assertEquals(from, nav.fromWaypoint.hasLocation() ? nav.fromWaypoint.getName() : null);
        assertEquals(last, nav.lastWaypoint.getName());
    }

    @Test
    public void activatesARouteEitherWayAndStepsItsLegs() {
        Route route = new Route();
        // A, B and C lie 0.01° apart on one meridian, so each leg is about 1112 m.
        route.update(0, "R", false, -1, false, new ArrayList<>(Arrays.asList(insert("A", 43.0), insert("B", 43.01), insert("C", 43.02))));
        nav.insertRoute(route);
        // Storing a route does not activate it.
        assertFalse(nav.activeRoute.hasId());

        // true starts the route forwards: the target is A, there is no origin, and the end is C.
        nav.activateRoute(route, true);
        assertLeg("A", null, "C");
        nav.moveRouteSelection(true);
        assertLeg("B", "A", "C");
        // Toggling the direction keeps B as the target but swaps which end is the origin and which
        // is the last point.
        nav.toggleRouteDirection();
        assertLeg("B", "C", "A");
        // back towards A: one leg of about 1112 m is left after B
        assertEquals(1112, nav.currentDistance, 2);
        // 2224 is two legs of 1112 m, the whole length from A to C.
        assertEquals(2224, nav.routeDistance, 4);

        nav.stopActiveRoute();
        assertFalse(nav.activeRoute.hasId());
        assertFalse(nav.gotoWaypoint.hasLocation());

        // false starts the route reversed, so C becomes the first target and A the end.
        nav.activateRoute(route, false);
        assertLeg("C", null, "A");
        nav.moveRouteSelection(true);
        assertLeg("B", "C", "A");
        // the route and its leg are stored, so a reload finds them again
        nav.reloadAll();
        assertLeg("B", "C", "A");
        // Stepping back from the second leg returns to the first leg, which has no origin.
        nav.moveRouteSelection(false);
        assertLeg("C", null, "A");
        // From target C, the steps go to B, then A, then past the end, which leaves no target and
        // A as the origin.
        nav.moveRouteSelection(true);
        nav.moveRouteSelection(true);
        nav.moveRouteSelection(true);
        assertLeg(null, "A", "A");
    }

    @Test
    public void setsAndClearsTheGotoTargetAndTheMobPoint() {
        Waypoint waypoint = new Waypoint(0, "W", new LatLng(43.5, 5.5), true, 1, false);
        nav.insertWaypoint(waypoint);
        assertFalse(nav.gotoWaypoint.hasLocation());

        // Marking a waypoint selected and writing it through the manager makes it the goto target.
        waypoint.setSelected(true);
        nav.updateWaypointInDb(waypoint);
        assertEquals(waypoint.getId(), nav.gotoWaypoint.getId());
        assertTrue(nav.targetValid);

        nav.clearGoto();
        assertFalse(nav.gotoWaypoint.hasLocation());
        assertFalse(nav.targetValid);
        // clearGoto also clears the selected flag of the stored copy.
        assertFalse(nav.loadWaypoint(waypoint.getId()).isSelected());

        // The test expects inserting a type 2 waypoint to make it the MOB point.
        Waypoint mob = new Waypoint(0, "MOB", new LatLng(43.6, 5.6), true, 2, false);
        long id = nav.insertWaypoint(mob);
        assertEquals(id, nav.mobPoint.getId());
        nav.removeMobPoint();
        assertFalse(nav.mobPoint.hasLocation());
        // The reload confirms that the removal was stored and not only held in memory.
        nav.reloadAll();
        assertFalse(nav.mobPoint.hasLocation());
    }

    @Test
    public void tripMaximumAndAverageFollowTheFixes() {
        nav.setAverageWindow(2);
        for (int i = 0; i < 8; i++) {
            Location fix = new Location("gps");
            // Each fix lies 100 m further north (1/111195 of a degree per metre). Eight fixes give
            // seven steps, so 700 m are travelled. The fixes are 10 s apart, so 70000 ms elapse.
            fix.setLatitude(43.0 + i * 100 / 111195.0);
            fix.setLongitude(5.0);
            // the first fix's spike comes before the receiver settles and is not a maximum
            fix.setSpeed(i == 0 ? 30 : (i == 6 ? 15 : 10));
            fix.setTime(1000 + i * 10000L);
            nav.updatePosition(fix);
        }
        assertEquals(700, nav.distanceTravelled, 1);
        assertEquals(70000, nav.getElapsedTime());
        // The maximum is 15 and not 30, because the first fix's speed is left out.
        assertEquals(15, nav.maxSpeed, 1e-6);
        assertEquals(8, nav.trackSamples.size());
        assertEquals(10, nav.trackSamples.get(7).sog, 1e-6);
        // 12.5 is (15 + 10) / 2, the mean of the last two speeds under a window of 2.
        assertEquals(12.5, nav.trackSamples.get(7).averageSog, 1e-6);
        assertFalse(nav.currentPosition.name.isEmpty());

        nav.resetSpeedStats();
        assertEquals(0, nav.distanceTravelled, 0);
        assertEquals(0, nav.maxSpeed, 0);
        assertEquals(0, nav.getElapsedTime());
    }

    @Test
    public void premiumNeedsAnEndTimeStillToCome() {
        // Neither a fresh install nor month, year and free end times a minute in the past make the
        // user premium.
        assertFalse(nav.isPremium());
        long past = System.currentTimeMillis() - 60000;
        AppSettings settings = AppSettings.getInstance(context);
        settings.setMonthEndTime(past);
        settings.setYearEndTime(past);
        settings.setFreeEndTime(past);
        assertFalse(nav.isPremium());
    }
}
