/*
 * End-to-end Robolectric tests of the route list, opened from the running app through the route
 * page's list button. They tap rows, popup menus and dialogs, then check NavigationManager's
 * state, the database and the order of the rows. Row texts are read by recording what each row
 * draws, because the rows draw their texts on a canvas. Routes are built by the route helper with
 * two waypoints 0.1° apart, north of a boat placed by a GPS fix.
 */
package app.route.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.telnodor.sailfreegps.AppRun;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.RouteManagement.RouteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.db.RouteDatabase;
import app.map.LivePagesTest;
import app.model.NavigationManager;
import app.model.Route;
import app.model.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class RouteListTest {

    @Test
    public void routeListFromTheRoutePageSortsSelectsBothWaysRenamesAndDeletes() throws Exception {
        AppRun run = LivePagesTest.startSignedIn();
        NavigationManager state = NavigationManager.getInstance(null);
        // Their starts lie 1, 3 and 2 km north of the boat.
        route(state, "Bravo", 0.009);
        route(state, "Alpha", 0.027);
        route(state, "Charlie", 0.018);
        run.fix(47.5, -3.25, 3f, 0f);
        RouteListActivity list = openList(run);
        // By default, the rows are sorted by the distance to each route's start.
        assertEquals("[Bravo, Charlie, Alpha]", names(list).toString());
        // A row shows the name, then first...last waypoint, then the length: 0.1° ≈ 11120 m ≈ 6.0
        // NM. Then comes the distance to the start, 1001 m / 1852 = 0.540 NM, and its bearing, 0°
        // due north.
        assertEquals("Bravo|Bravo 1...Bravo 2|6.0 NM|0.540 NM  /  0 °|", drawn(row(list, 0)));
        list.findViewById(R.id.routeListSortName).performClick();
        assertEquals("[Alpha, Bravo, Charlie]", names(list).toString());

        // Bravo forward: its first point is the target; unpaid, the list stays open.
        row(list, 1).performClick();
        tapMenu("Start route");
        assertEquals("Bravo", state.activeRoute.getName());
        assertEquals("Bravo 1", state.gotoWaypoint.getName());
        // Without premium, starting a route keeps the list open.
        assertFalse(list.isFinishing());
        row(list, 1).performClick();
        // Started reversed, the route's last waypoint becomes the target.
        tapMenu("Start route reversed");
        assertTrue(state.activeRoute.isReverse());
        assertEquals("Bravo 2", state.gotoWaypoint.getName());
        row(list, 1).performClick();
        tapMenu("Stop route");
        assertFalse(state.activeRoute.hasId());

        // Row 2 is Charlie. Once renamed Aaron, it sorts first.
        row(list, 2).performClick();
        tapMenu("Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("Aaron");
        assertTrue(AppRun.tapOk());
        assertEquals("[Aaron, Alpha, Bravo]", names(list).toString());
        // Row 1 is now Alpha, and it is deleted after OK is tapped.
        row(list, 1).performClick();
        tapMenu("Delete");
        assertTrue(AppRun.tapOk());
        assertEquals("[Aaron, Bravo]", names(list).toString());
        list.findViewById(R.id.routeListSortDistance).performClick();
        // By distance, Bravo at 1 km comes before Aaron, which starts 2 km away.
        assertEquals("[Bravo, Aaron]", names(list).toString());

        // Paid, choosing a route also leaves the list.
        LivePagesTest.buyPremium(run);
        list = openList(run);
        row(list, 0).performClick();
        tapMenu("Start route");
        assertTrue(list.isFinishing());
    }

    @Test
    public void theTickedRoutesAreSharedAsAGpxFileOrDeleted() throws Exception {
        AppRun run = AppRun.start();
        NavigationManager state = NavigationManager.getInstance(null);
        route(state, "Bravo", 0.009);
        route(state, "Alpha", 0.027);
        route(state, "Charlie", 0.018);
        RouteListActivity list = openList(run);
        View share = list.findViewById(R.id.routeListShareRoute);
        View delete = list.findViewById(R.id.routeListDeleteRoute);
        // Share and delete stay hidden until a checkbox is ticked.
        assertEquals(View.GONE, share.getVisibility());
        // The test expects rows 0 and 2 to be Alpha and Charlie, so Bravo stays unticked.
        for (int row : new int[]{0, 2}) {
            row(list, row).findViewById(R.id.routeItemCheckBox).performClick();
        }
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, delete.getVisibility());

        share.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppRun.idle();
        Intent create = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri file = Uri.parse("content://documents/routes.gpx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes to this uri go into the byte array, so the GPX that is written after the result
        // comes back can be read.
        shadowOf(list.getContentResolver()).registerOutputStream(file, written);
        shadowOf(list).receiveResult(create, Activity.RESULT_OK, new Intent().setData(file));
        String gpx = written.toString("UTF-8");
        // Only the ticked routes' waypoints are written to the file.
        assertTrue(gpx, gpx.contains("Charlie 2") && gpx.contains("Alpha 1") && !gpx.contains("Bravo"));

        delete.performClick();
        assertTrue(AppRun.tapOk());
        assertEquals("[Bravo]", names(list).toString());
        // After the delete, nothing is ticked, so share hides again.
        assertEquals(View.GONE, share.getVisibility());
        // The count is read straight from the database, which shows that the delete was stored.
        RouteDatabase database = RouteDatabase.getInstance(null);
        database.openDatabase();
        assertEquals(1, database.countRoutes());
        database.closeDatabase();
    }

    /** Distance to the first waypoint, routes whose start is unknown last; or names. */
    @Test
    public void routesSortByDistanceToTheirStartUnknownStartsLastOrByName() {
        AppRun run = AppRun.start();
        NavigationManager state = NavigationManager.getInstance(null);
        route(state, "Far", 0.02);
        Route empty = new Route();
        empty.setName("Empty");
        state.insertRoute(empty);
        route(state, "Near", 0.01);
        run.fix(47.5, -3.25, 3f, 0f);
        ArrayList<Route> routes = new ArrayList<>();
        // The adapter is built over the list it fills, with an empty string and null for its other
        // arguments.
        RouteListAdapter adapter = new RouteListAdapter(routes, run.activity, "", null, null, null);
        adapter.reloadRoutes();
        // Empty has no waypoints, so its start is unknown and it sorts last.
        assertEquals("[Near, Far, Empty]", names(routes).toString());
        state.sortRoutesByName = true;
        adapter.sortRoutes();
        assertEquals("[Empty, Far, Near]", names(routes).toString());
    }

    /**
     * getNextStartedActivity takes the intent that the list button sent. setup runs the activity
     * up to resumed, and idle runs the work it queued.
     */
    private static RouteListActivity openList(AppRun run) {
        run.openPage(R.id.nav_route);
        run.activity.findViewById(R.id.routeButtonList).performClick();
        Intent started = shadowOf(run.activity).getNextStartedActivity();
        RouteListActivity list = Robolectric.buildActivity(RouteListActivity.class, started).setup().get();
        AppRun.idle();
        return list;
    }

    /**
     * findViewByPosition finds only rows that have been laid out, so the list is measured and laid
     * out at 480×800 on each call. It returns null past the last row.
     */
    private static View row(RouteListActivity list, int position) {
        RecyclerView rows = list.findViewById(R.id.routeListRecyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.getLayoutManager().findViewByPosition(position);
    }

    /** The route names as the rows show them, top to bottom. */
    private static List<String> names(RouteListActivity list) {
        List<String> names = new ArrayList<>();
        // The loop stops at the first position with no row.
        for (int i = 0; row(list, i) != null; i++) {
            names.add(drawn(row(list, i)).split("\\|")[0]);
        }
        return names;
    }

    private static List<String> names(List<Route> routes) {
        List<String> names = new ArrayList<>();
        for (Route route : routes) {
            names.add(route.getName());
        }
        return names;
    }

    private static void route(NavigationManager state, String name, double north) {
        Route route = new Route();
        route.setName(name);
        // The first waypoint lies at 47.5 + north and the second 0.1° further north, both at
        // longitude -3.25.
        route.addWaypoint(state.insertWaypoint(new Waypoint(0, name + " 1", new LatLng(47.5 + north, -3.25), true, 1, false)));
        route.addWaypoint(state.insertWaypoint(new Waypoint(0, name + " 2", new LatLng(47.6 + north, -3.25), true, 1, false)));
        state.insertRoute(route);
    }

    /** Taps the item of the popup menu on screen. */
    private static void tapMenu(String title) throws Exception {
        // WindowManagerGlobal keeps every attached window view in mViews. The last one is taken as
        // the popup on top, and its items are matched against the title by their text.
        Object windows = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(windows, "mViews");
        ListView items = find(views.get(views.size() - 1), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * This is a depth-first search that returns the first view of the type in pre-order, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a row draws, joined by '|'. */
    private static String drawn(View view) {
        StringBuilder out = new StringBuilder();
        // Bitmap.createBitmap rejects a zero size, so the canvas is at least 1×1. Only texts drawn
        // through the String overload are recorded.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.append(text).append('|');
            }
        });
        return out.toString();
    }
}
