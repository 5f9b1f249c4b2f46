/*
 * Robolectric tests for waypoint handling: the waypoint page, the list screen, the editor, the
 * GPX/KML import screen and the coordinate formatter. Most tests start the app with one reading at
 * 47°30' N 3°15' W through startOnPage, then move between activities by hand. Each started intent
 * is popped from the shadow activity and built with Robolectric, and editor results are fed back
 * through receiveResult. Rows are read by drawing each row's name view onto a canvas that records
 * its drawText calls, so the tests check rendered text. The field run holds the app the test last
 * started, and openList and back act on it.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.model.LatLng;

import com.telnodor.sailfreegps.AppRun;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.WaypointManagement.DaldeTorActivity;
import com.telnodor.sailfreegps.WaypointManagement.EditWaypointActivity;
import com.telnodor.sailfreegps.WaypointManagement.WaypointListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.ads.CoordinateFormatter;
import app.db.RouteDatabase;
import app.model.AppSettings;
import app.model.NavigationManager;
import app.model.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class WaypointPageTest {

    /**
     * Set by startOnPage or directly by a test; openList and back read it, so it must be set
     * before they are called.
     */
    private AppRun run;

    /** The app started, one fix at 47°30' N 3°15' W, the waypoint page opened through the drawer. */
    private NavigationManager startOnPage() {
        // Each call starts a fresh app; aGoToSurvivesANewStart calls this twice to check what
        // persists.
        run = AppRun.start();
        // Gives the list a boat position for distance sorting and the editor a current position to
        // copy.
        run.fix(47.5, -3.25, 2f, 0f);
        run.openPage(R.id.nav_waypoint);
        return NavigationManager.getInstance(null);
    }

    /** Taps the page's list button and starts the screen it asked for. */
    private WaypointListActivity openList() {
        run.activity.findViewById(R.id.waypointButtonList).performClick();
        // Pops the intent the button started; Robolectric does not launch it, so it is built and
        // set up here (create, start, resume).
        Intent started = shadowOf(run.activity).getNextStartedActivity();
        return Robolectric.buildActivity(WaypointListActivity.class, started).setup().get();
    }

    /** Starts the editor the caller asked for, lets the user fill it, saves and answers the caller. */
    private static void edit(Activity caller, Consumer<EditWaypointActivity> user) {
        // Pops the caller's latest startActivityForResult, so the caller must already have asked
        // for the editor.
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        EditWaypointActivity editor = Robolectric.buildActivity(EditWaypointActivity.class, asked.intent).setup().get();
        user.accept(editor);
        editor.findViewById(R.id.editWaypointSave).performClick();
        // Forwards the editor's result code and intent to the caller as the system would, matched
        // to the original request.
        shadowOf(caller).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppRun.idle();
    }

    /** Types a name and a position in degrees and minutes, the editor's format by default. */
    private static Consumer<EditWaypointActivity> typed(String name, String latDeg, String latMin, String lonDeg, String lonMin) {
        // Fills the degree and minute fields only; the hemisphere buttons keep whatever the editor
        // set.
        return editor -> {
            ((EditText) editor.findViewById(R.id.editWaypointNameText)).setText(name);
            ((EditText) editor.findViewById(R.id.editWaypointLatDegreeText)).setText(latDeg);
            ((EditText) editor.findViewById(R.id.editWaypointLatMinText)).setText(latMin);
            ((EditText) editor.findViewById(R.id.editWaypointLongDegreeText)).setText(lonDeg);
            ((EditText) editor.findViewById(R.id.editWaypointLongMinText)).setText(lonMin);
        };
    }

    /** Taps a row of the list and then an item of the menu that opens. */
    private static void menu(Activity list, int row, int item) {
        RecyclerView view = list.findViewById(R.id.waypointListRecyclerView);
        view.getChildAt(row).performClick();
        // The row click opens a popup menu; its content is a ListView whose adapter items are
        // MenuItems.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                // Clicks the entry whose id matches, passing its position and the id.
                items.performItemClick(null, i, item);
            }
        }
        AppRun.idle();
    }

    /** Back on the page, as the system resumes it when the list closes. */
    private void back(Activity list) {
        // The exit button must finish the list screen; this is asserted before going on.
        list.findViewById(R.id.waypointListExitActivity).performClick();
        assertTrue(list.isFinishing());
        // Robolectric does not resume the caller when the list closes, so the main activity is
        // paused and resumed by hand to run its resume work.
        run.controller.pause().resume();
        AppRun.idle();
    }

    /** The names the list's rows show, top down. */
    private static List<String> rows(Activity list) {
        return rows(list, R.id.waypointListRecyclerView);
    }

    private static List<String> rows(Activity screen, int listId) {
        RecyclerView view = screen.findViewById(listId);
        // Idles first so pending adapter updates, such as a filter just typed, are laid out before
        // the children are counted.
        AppRun.idle();
        List<String> names = new ArrayList<>();
        // Counts only laid-out children, which is every row in these short lists.
        for (int i = 0; i < view.getChildCount(); i++) {
            names.add(drawn(view.getChildAt(i).findViewById(R.id.waypointItemName)));
        }
        return names;
    }

    private static String drawn(View view) {
        StringBuilder text = new StringBuilder();
        // A 1×1 canvas whose drawText(String, ...) records each string, so the result is the exact
        // drawn text, including leading spaces.
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String shown, float x, float y, Paint paint) {
                text.append(shown);
            }
        });
        return text.toString();
    }

    @Test
    public void theListAddsThroughTheEditorAndSortsByDistanceOrName() {
        NavigationManager state = startOnPage();
        WaypointListActivity list = openList();
        list.findViewById(R.id.waypointListAddWaypoint).performClick();
        // One click on the EW button turns Alpha's longitude east, far from the boat; Bravo is
        // 1.5' north of the boat, about 1.5 nautical miles.
        edit(list, typed("Alpha", "48", "0", "3", "15").andThen(editor -> editor.findViewById(R.id.editWaypointEW).performClick()));
        list.findViewById(R.id.waypointListAddWaypoint).performClick();
        edit(list, typed("Bravo", "47", "31.5", "3", "15"));
        // Sorted by distance from the boat, Bravo comes before Alpha; sorting by name reverses
        // them and sets the flag on the shared state.
        assertEquals(List.of("Bravo", "Alpha"), rows(list));
        list.findViewById(R.id.waypointListSortName).performClick();
        assertEquals(List.of("Alpha", "Bravo"), rows(list));
        assertTrue(state.sortWaypointsByName);
        // Alpha lies east; the boat's position, west, comes in with its own hemisphere.
        menu(list, 0, R.id.waypointMenuEdit);
        edit(list, editor -> {
            editor.findViewById(R.id.editWaypointCurrentPosition).performClick();
            assertEquals(editor.getString(R.string.common_west), ((Button) editor.findViewById(R.id.editWaypointEW)).getText().toString());
        });
    }

    @Test
    public void aRowsMenuEditsAndGoesToItThePagePanelShowsItAndStopEndsIt() {
        NavigationManager state = startOnPage();
        // 47 + 40/60 is 47°40' N, on the boat's meridian 3°15' W.
        state.insertWaypoint(new Waypoint(0L, "Charlie", new LatLng(47 + 40 / 60.0, -3.25), true, 1, false));
        WaypointListActivity list = openList();
        menu(list, 0, R.id.waypointMenuEdit);
        // Only the name changes; the list must show one row with the new name.
        edit(list, editor -> ((EditText) editor.findViewById(R.id.editWaypointNameText)).setText("Delta"));
        assertEquals(List.of("Delta"), rows(list));
        menu(list, 0, R.id.waypointMenuGoTo);
        assertEquals("Delta", state.gotoWaypoint.getName());
        back(list);

        // A new reading makes the page refresh its go-to panel.
        run.fix(47.5, -3.25, 2f, 0f);
        View stop = run.activity.findViewById(R.id.waypointEndGoTo);
        assertEquals(View.VISIBLE, stop.getVisibility());
        String screen = run.screen();
        // The go-to target must be shown in the degrees-and-minutes format.
        assertTrue(screen, screen.contains("47°40.000' N") && screen.contains("3°15.000' W"));

        stop.performClick();
        // tapOk must find a confirmation dialog to accept.
        assertTrue(AppRun.tapOk());
        assertEquals(View.GONE, stop.getVisibility());
        // The go-to waypoint object stays, but without a location.
        assertFalse(state.gotoWaypoint.hasLocation());
        assertFalse(run.screen().contains("47°40.000' N"));
    }

    @Test
    public void aGoToSurvivesANewStart() {
        NavigationManager state = startOnPage();
        state.insertWaypoint(new Waypoint(0L, "Echo", new LatLng(47 + 40 / 60.0, -3.25), true, 1, false));
        WaypointListActivity list = openList();
        menu(list, 0, R.id.waypointMenuGoTo);
        back(list);

        // A second startOnPage builds a new app and state; the name and the visible stop button
        // show that the go-to was restored.
        state = startOnPage();
        assertEquals("Echo", state.gotoWaypoint.getName());
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.waypointEndGoTo).getVisibility());
    }

    @Test
    public void theListFiltersAndSharesAndDeletesTheCheckedRows() throws Exception {
        NavigationManager state = startOnPage();
        state.insertWaypoint(new Waypoint(0L, "Echo", new LatLng(47.6, -3.2), true, 1, false));
        state.insertWaypoint(new Waypoint(0L, "Foxtrot", new LatLng(47.7, -3.1), true, 1, false));
        WaypointListActivity list = openList();
        ((EditText) list.findViewById(R.id.waypointListFilterField)).setText("fox");
        // Lowercase "fox" keeps Foxtrot, so the filter ignores case.
        assertEquals(List.of("Foxtrot"), rows(list));

        RecyclerView view = list.findViewById(R.id.waypointListRecyclerView);
        view.getChildAt(0).findViewById(R.id.waypointItemCheckBox).performClick();
        list.findViewById(R.id.waypointListShareWaypoint).performClick();
        AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first export format offered.
        formats.getListView().performItemClick(null, 0, 0);
        AppRun.idle();
        // The share asks for a destination; the answer is a file uri inside the files directory,
        // so the written text can be read back.
        ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        File file = new File(list.getFilesDir(), "shared.gpx");
        shadowOf(list).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String shared = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(shared, shared.contains("Foxtrot") && !shared.contains("Echo"));

        // Delete acts on the still-checked Foxtrot row and asks for confirmation first.
        list.findViewById(R.id.waypointListDeleteWaypoint).performClick();
        assertTrue(AppRun.tapOk());
        ((EditText) list.findViewById(R.id.waypointListFilterField)).setText("");
        assertEquals(List.of("Echo"), rows(list));
        // With the only checked row deleted, the delete button hides again.
        assertEquals(View.GONE, list.findViewById(R.id.waypointListDeleteWaypoint).getVisibility());
    }

    @Test
    public void theImportScreenListsAFilesWaypointsAndRoutesAndImportsTheCheckedOnes() throws Exception {
        startOnPage();
        File file = new File(run.activity.getFilesDir(), "trip.gpx");
        // Two waypoints and one two-point route.
        Files.write(file.toPath(), ("<gpx><wpt lat=\"47.6\" lon=\"-3.2\"><name>Golf</name></wpt>"
                + "<wpt lat=\"47.7\" lon=\"-3.1\"><name>Hotel</name></wpt>"
                + "<rte><name>Tour</name><rtept lat=\"47.8\" lon=\"-3.0\"/><rtept lat=\"47.9\" lon=\"-2.9\"/></rte></gpx>")
                .getBytes(StandardCharsets.UTF_8));
        run.activity.findViewById(R.id.daldeTor).performClick();
        assertTrue(AppRun.tapOk());
        ShadowActivity.IntentForResult picker = shadowOf(run.activity).getNextStartedActivityForResult();
        // The file is chosen through a content picker, started only after the confirmation dialog
        // is accepted.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(run.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppRun.idle();
        // After the pick, the page starts the import screen; its intent is popped and built here.
        DaldeTorActivity screen = Robolectric.buildActivity(DaldeTorActivity.class, shadowOf(run.activity).getNextStartedActivity()).setup().get();
        assertEquals(screen.getString(R.string.daldeTor_waypointFoundText), ((TextView) screen.findViewById(R.id.daldeTorText)).getText().toString());

        RecyclerView view = screen.findViewById(R.id.daldeTorRecyclerView);
        // Waypoints come first, then the route by name.
        assertEquals(List.of("Golf", "Hotel", "Tour"), rows(screen, R.id.daldeTorRecyclerView));
        view.getChildAt(0).findViewById(R.id.waypointItemCheckBox).performClick();
        view.getChildAt(2).findViewById(R.id.waypointItemCheckBox).performClick();
        screen.findViewById(R.id.daldeTorButton).performClick();
        // The toast names the imported rows, joined with ", ", then the success text.
        assertEquals("Golf, Tour: " + screen.getString(R.string.daldeTor_daldeTorSuccessful), ShadowToast.getTextOfLatestToast());

        // The list reached from the page shows stored waypoints: Golf is there and the unchecked
        // Hotel is not.
        List<String> stored = rows(openList());
        assertTrue(stored.toString(), stored.contains("Golf") && !stored.contains("Hotel"));
    }

    @Test
    public void theMapsEditorTakesTheCurrentPositionAndStartsARouteWithIt() {
        NavigationManager state = startOnPage();
        run.openPage(R.id.nav_map);
        run.activity.findViewById(R.id.addWaypoint).performClick();
        // On the map page the editor is requested by the main activity itself, so its result goes
        // back there.
        edit(run.activity, editor -> {
            editor.findViewById(R.id.editWaypointCurrentPosition).performClick();
            // The add-to-route button shows in this editor and must be visible to click.
            View toRoute = editor.findViewById(R.id.editWaypointAddToRoute);
            assertEquals(View.VISIBLE, toRoute.getVisibility());
            toRoute.performClick();
        });
        assertTrue(AppRun.tapOk());
        assertEquals(47.5, state.activeWaypoint.getLatLng().latitude, 1e-6);
        assertEquals(-3.25, state.activeWaypoint.getLatLng().longitude, 1e-6);
        // The new waypoint at the boat's position is active and is the only waypoint of the active
        // route.
        assertEquals(List.of(state.activeWaypoint.getId()), state.activeRoute.getWaypointIds());
    }

    @Test
    public void theLongPressOpensTheListOnlyOnceBought() {
        NavigationManager state = startOnPage();
        View panel = run.activity.findViewById(R.id.fredWaypointInfoGraph);
        // Empties the started-activity queue, so the null below proves the long press started
        // nothing.
        shadowOf(run.activity).clearNextStartedActivities();
        longPress(panel);
        assertNull(shadowOf(run.activity).getNextStartedActivity());

        String month = "com.example.sailfreegps.month";
        // A monthly subscription product, then a successful purchase of it; after idling the state
        // must report premium.
        BillingClient.addProductForTest(new ProductDetails(month, "subs", "offer", new ProductDetails.PricingPhase("2 €", 2000000)));
        BillingClient.finishBillingFlowForTest(BillingClient.BillingResponseCode.OK,
                new Purchase(month, "token", System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED));
        AppRun.idle();
        assertTrue(state.isPremium());
        longPress(panel);
        // Once premium, the same long press starts the waypoint list.
        assertEquals(WaypointListActivity.class.getName(), shadowOf(run.activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holds the press 2 s on the main looper clock, well past the platform's long-press
        // timeout, so the pending long-press callback fires before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        AppRun.idle();
    }

    // Rules the jobs rest on

    @Test
    public void withoutAFixTheEditorTakesSouthAndWestAndBothFormatsAndTheListSortsByName() {
        // No reading is given, so the editor has no boat position and the list cannot sort by
        // distance.
        run = AppRun.start();
        run.openPage(R.id.nav_waypoint);
        WaypointListActivity list = openList();
        list.findViewById(R.id.waypointListAddWaypoint).performClick();
        edit(list, editor -> {
            typed("South", "12", "30", "4", "15").accept(editor);
            // One click on each hemisphere button, which the row check below shows as S and W.
            editor.findViewById(R.id.editWaypointNS).performClick();
            editor.findViewById(R.id.editWaypointEW).performClick();
            assertEquals(editor.getString(R.string.common_south), ((Button) editor.findViewById(R.id.editWaypointNS)).getText().toString());
        });
        list.findViewById(R.id.waypointListAddWaypoint).performClick();
        edit(list, editor -> {
            // Switches entry to decimal degrees; the degree field must then accept decimal
            // numbers.
            editor.findViewById(R.id.editWaypointButtonSwitch).performClick();
            EditText latitude = editor.findViewById(R.id.editWaypointLatDegreeText);
            assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, latitude.getInputType());
            ((EditText) editor.findViewById(R.id.editWaypointNameText)).setText("North");
            // 45.25° reads back as 45°15.000', and 0.5° east, not clicked, as 0°30.000' E.
            latitude.setText("45.25");
            ((EditText) editor.findViewById(R.id.editWaypointLongDegreeText)).setText("0.5");
        });
        list.findViewById(R.id.waypointListSortDistance).performClick();
        // Without a position, sorting by distance shows this toast and the rows stay in name
        // order.
        assertEquals(list.getString(R.string.waypointItem_positionNotAvailable), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("North", "South"), rows(list));
        RecyclerView view = list.findViewById(R.id.waypointListRecyclerView);
        // Degrees are right-aligned in three characters with a space before, so 0° east shows two
        // spaces.
        assertEquals(" 45°15.000' N  0°30.000' E", drawn(view.getChildAt(0).findViewById(R.id.waypointItemLatitude))
                + drawn(view.getChildAt(0).findViewById(R.id.waypointItemLongitude)));
        assertEquals(" 12°30.000' S  4°15.000' W", drawn(view.getChildAt(1).findViewById(R.id.waypointItemLatitude))
                + drawn(view.getChildAt(1).findViewById(R.id.waypointItemLongitude)));
    }

    @Test
    public void eachImportRowChecksOnlyItself() throws Exception {
        run = AppRun.start();
        File file = new File(run.activity.getFilesDir(), "lines.kml");
        // One point placemark, then one placemark holding two lines, which the import screen lists
        // as two rows named Leg.
        Files.write(file.toPath(), ("<kml><Document><Placemark><name>Buoy</name><Point><coordinates>-3.2,47.6,0</coordinates></Point></Placemark>"
                + "<Placemark><name>Leg</name><MultiGeometry><LineString><coordinates>-3.0,47.8,0 -2.9,47.9,0</coordinates></LineString>"
                + "<LineString><coordinates>-2.8,47.7,0 -2.7,47.6,0</coordinates></LineString></MultiGeometry></Placemark></Document></kml>")
                .getBytes(StandardCharsets.UTF_8));
        // The import screen is opened directly with the file uri in its "URI" extra, without the
        // page and picker.
        Intent intent = new Intent(run.activity, DaldeTorActivity.class).putExtra("URI", Uri.fromFile(file).toString());
        DaldeTorActivity screen = Robolectric.buildActivity(DaldeTorActivity.class, intent).setup().get();
        assertEquals(List.of("Buoy", "Leg", "Leg"), rows(screen, R.id.daldeTorRecyclerView));
        RecyclerView view = screen.findViewById(R.id.daldeTorRecyclerView);
        // Only the second Leg is checked; the first must stay unchecked although it has the same
        // name.
        view.getChildAt(2).findViewById(R.id.waypointItemCheckBox).performClick();
        screen.findViewById(R.id.daldeTorButton).performClick();
        RouteDatabase database = RouteDatabase.getInstance(screen);
        database.openDatabase();
        // One route, and two waypoints from the checked line's two coordinates; the database is
        // opened before counting and closed after.
        assertEquals(1, database.countRoutes());
        assertEquals(2, database.countSpecialWaypoints());
        database.closeDatabase();
    }

    @Test
    public void theFormatterRoundsToTheShownDigitsAcrossTheMinute() {
        CoordinateFormatter formatter = CoordinateFormatter.getInstance();
        // 43.9999999° is 43°59.999994', which rounds to 60.000 and must carry into 44°0.000'.
        assertEquals(" 44°0.000' N", formatter.formatLatitude(43.9999999, AppSettings.CoordinateFormat.COORD_DMM));
        // Same carry for a western longitude: 0.99999999° rounds up to 1°0.000' W.
        assertEquals("  1°0.000' W", formatter.formatLongitude(-0.99999999, AppSettings.CoordinateFormat.COORD_DMM));
        // 12.5 + 0.001/60 keeps its thousandth of a minute: 12°30.001'.
        assertEquals(" 12°30.001' N", formatter.formatLatitude(12.5 + 0.001 / 60, AppSettings.CoordinateFormat.COORD_DMM));
        // In degrees, minutes and seconds, 43.99999999° gives 59.99996", which rounds to 60.0 and
        // carries through the minutes to 44°00'0.0".
        assertEquals(" 44°00'0.0\" N", formatter.formatLatitude(43.99999999, AppSettings.CoordinateFormat.COORD_DMS));
        // 31/60 is not exact in binary, so seconds just below 60 must round up to 31'0.0", not
        // show 30'60.0".
        assertEquals(" 12°31'0.0\" E", formatter.formatLongitude(12 + 31 / 60.0, AppSettings.CoordinateFormat.COORD_DMS));
    }
}
