package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.google.android.gms.maps.model.LatLng;
import com.telnodor.sailfreegps.Graph.FredTargetPolarGraph;
import com.telnodor.sailfreegps.AppRun;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.RouteManagement.RouteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.db.RouteDatabase;
import app.model.AppSettings;
import app.model.CoreState;
import app.model.NavigationManager;
import app.model.Route;
import app.model.TrackPoint;
import app.model.Waypoint;

/**
 * The live pages 0 to 4 from the app's start: fixes through the platform location provider, pages
 * through the drawer, then each page's own controls; premium parts before and after a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePagesTest {

    @Test
    public void homeShowsSpeedTripMaximumAverageAndPositionSharesItAndKeepsItsGesturesForPremium() {
        // The sensors are added before the app starts, so they are already registered whenever it
        // asks for them.
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        Sensor magnetometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_MAGNETIC_FIELD).build();
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        AppRun run = startSignedIn();
        // Seven fixes a minute apart, 0.001° of latitude (111 m) north each.
        float[] speeds = {2, 9, 4, 5, 6, 7, 3};
        for (int i = 0; i < speeds.length; i++) {
            // Each call first advances the looper clock 60 s, so the trip time grows by a minute
            // per fix.
            sail(run, 60, 47.5 + i * 0.001, -3.25, speeds[i], 0);
        }
        // 3 m/s is 5.8 kn; 667 m is 0.36 NM; the 9 m/s of the second fix came before the sixth
        // fix, so the maximum is 7 m/s (13.6 kn); 667 m in six minutes is 3.6 kn.
        String screen = run.screen();
        assertTrue(screen, screen.contains("\n5.8\n0.36\nTrip\n13.6\n3.6\nMax\nAvg\nNM\nkn\n"));
        assertTrue(screen, screen.contains("\nCOG\n°\n0\n 47°30.360' N\n  3°15.000' W\n"));

        run.activity.findViewById(R.id.floatingActionButton).performClick();
        Intent chooser = shadowOf(run.activity).getNextStartedActivity();
        assertEquals("My position:  47°30.360' N   3°15.000' W\nSpeed: 5.8 kn, course: 0°\nhttps://maps.google.com/?q=47.506000,-3.250000",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Unpaid, the double taps and the long press do nothing.
        View sog = run.activity.findViewById(R.id.fredSogGraph);
        View cog = run.activity.findViewById(R.id.fredCogPosGraph);
        doubleTap(sog);
        assertFalse(dialogShown());
        doubleTap(cog);
        longPress(cog, true);
        screen = run.screen();
        assertTrue(screen, screen.contains("\n13.6\n3.6\n") && screen.contains("47°30.360' N") && !screen.contains("Compass"));

        buyPremium(run);
        run.openPage(R.id.nav_position);
        sog = run.activity.findViewById(R.id.fredSogGraph);
        cog = run.activity.findViewById(R.id.fredCogPosGraph);
        doubleTap(sog);
        // Confirms the reset. The trip and the maximum go to zero and the average has no data,
        // which shows as -.-.
        assertTrue(AppRun.tapOk());
        assertTrue(run.screen().contains("\n5.8\n0.00\nTrip\n0.0\n-.-\n"));
        // One double tap hides the position and a second one brings it back.
        doubleTap(cog);
        assertFalse(run.screen().contains("47°30.360' N"));
        doubleTap(cog);
        assertTrue(run.screen().contains("47°30.360' N"));
        // While the finger stays down the compass shows the phone's heading: lying flat with the
        // magnetic north on its left, it points east.
        longPress(cog, false);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{-22, 0, -42}).build());
        screen = run.screen();
        assertTrue(screen, screen.contains("\nCOG\nCompass\n°\n°\n0\n90\n"));
        // Lifting the finger ends the compass display.
        touch(cog, MotionEvent.ACTION_UP, 100, SystemClock.uptimeMillis());
        assertFalse(run.screen().contains("Compass"));

        // A left swipe on the speed graph moves to the next page, the graph.
        fling(sog, -400);
        assertTrue(run.screen().startsWith("SailFreeGPS: Graph"));
    }

    @Test
    public void graphPageChartsTheFixesZoomsByPinchAndLetsPremiumAverageChooseDepthShowMeasuredAndReset() {
        AppRun run = startSignedIn();
        float[] speeds = {2, 4, 6, 8};
        float[] courses = {350, 10, 350, 10};
        for (int i = 0; i < speeds.length; i++) {
            // Each fix comes one second after the previous one, so four fixes span the visible
            // history.
            after(1);
            run.fix(47.5 + i * 0.0001, -3.25, speeds[i], courses[i]);
        }
        run.openPage(R.id.nav_graphic);
        // Ten seconds of history: rings and grid lines every 2 s; 8 m/s (15.6 kn) on a 3 kn grid.
        String screen = run.screen();
        assertTrue(screen, screen.contains("\nCOG\n-2s\n-4s\n-6s\n-8s\nSOG kn\n0s\n-2s\n") && screen.contains("\n15.0\nMeasured\nAverage"));
        // The course dial's labels stand at their bearings, clockwise from 0 at the top.
        Map<String, Long> dial = dialLabels(run.activity.findViewById(R.id.fredPolarGraph));
        assertEquals(Long.valueOf(0), dial.get("0"));
        assertEquals(Long.valueOf(270), dial.get("270"));
        View linear = run.activity.findViewById(R.id.fredLinearGraph);
        // Spreading two fingers shows more history, one step per move: 30 s, lines every 5 s.
        pinch(linear, 400, 800);
        // Five move events, each one history step, end at bar position 4.
        assertEquals(4, ((SeekBar) run.activity.findViewById(R.id.historyBar)).getProgress());
        assertTrue(run.screen().contains("\nCOG\n-5s\n-10s\n-15s\n-20s\n-25s\nSOG kn\n0s\n-5s\n"));
        View panel = run.activity.findViewById(R.id.graphicalSettingLayout);
        doubleTap(linear);
        assertEquals(View.GONE, panel.getVisibility());

        buyPremium(run);
        run.openPage(R.id.nav_graphic);
        linear = run.activity.findViewById(R.id.fredLinearGraph);
        panel = run.activity.findViewById(R.id.graphicalSettingLayout);
        doubleTap(linear);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Averaging four fixes: 5 m/s, and north for courses either side of it.
        NavigationManager state = NavigationManager.getInstance(null);
        ((SeekBar) run.activity.findViewById(R.id.averageBar)).setProgress(3);
        TrackPoint last = state.trackSamples.get(3);
        assertEquals(5, last.averageSog, 1e-6);
        // Folds the course into -180..180 so averages either side of north compare with 0. For
        // example, 359.999 gives 179.999 % 360 - 180 = -0.001.
        assertEquals(0, (last.averageCog + 180) % 360 - 180, 1e-3);
        ((SeekBar) run.activity.findViewById(R.id.historyBar)).setProgress(0);
        assertTrue(run.screen().contains("\nCOG\n-2s\n-4s\n-6s\n-8s\n"));
        // The measured curve (a dot and three segments) shows only with its switch on.
        int measured = AppSettings.getInstance(null).getDirectColor();
        assertEquals(0, lines(linear, measured));
        run.activity.findViewById(R.id.displayDirectMesureGraph).performClick();
        // Four lines: a dot and three segments for the four fixes.
        assertEquals(4, lines(linear, measured));
        assertEquals(4, lines(run.activity.findViewById(R.id.fredPolarGraph), measured));
        run.activity.findViewById(R.id.resetButton).performClick();
        assertTrue(AppRun.tapOk());
        assertTrue(state.trackSamples.isEmpty());
        assertEquals(0, lines(linear, measured));
        // With the measured curve off the scale follows the average: after one fast fix and twelve
        // slow ones, the oldest averages shown stay above every measured speed in view.
        run.activity.findViewById(R.id.displayDirectMesureGraph).performClick();
        for (int i = 0; i < 13; i++) {
            after(1);
            run.fix(47.5 + i * 0.0001, -3.25, i == 0 ? 8 : 1, 0);
        }
        // A negative y would put the average curve above the view's top edge, out of sight.
        assertTrue(highest(linear, AppSettings.getInstance(null).getAverageColor()) >= 0);
    }

    @Test
    public void mobPageMarksTheBoatPositionShowsTheTargetSharesItAlignsAndStopsWithoutDuplicates() {
        AppRun run = startSignedIn();
        run.fix(47.5, -3.25, 3f, 270f);
        run.openPage(R.id.nav_mob);
        Button mob = run.activity.findViewById(R.id.mobButton);
        assertEquals(View.VISIBLE, mob.getVisibility());
        mob.performClick();
        assertEquals("Stop MOB", mob.getText().toString());
        // The boat sails on 500 m west, then heads back east at 3 m/s: 0.27 NM at 90°, all of
        // its 5.8 kn made good, there in under three minutes.
        after(1);
        // 0.006648° of longitude at 47.5° N is 0.006648 × 111320 × cos 47.5° ≈ 500 m west of the
        // MOB point.
        run.fix(47.5, -3.256648, 3f, 90f);
        String screen = run.screen();
        // ETA is hours:minutes with the minutes cut off. 500 m at 3 m/s is 167 s, which shows as
        // 0:02.
        assertTrue(screen, screen.contains("\n5.8\nVMC\n0:02\nETA\nTime to reach\n90°\nBRG\nMOB\n 47°30.000' N\n  3°15.000' W\n0.27 NM\n0.270 NM\n"));
        // A second press asks to stop; No keeps the one MOB, and the action bar's MOB adds none.
        mob.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(run.activity).clickMenuItem(R.id.globalMobButton);
        AppRun.idle();
        // Neither the declined stop nor the menu MOB changed the single stored MOB.
        assertEquals(1, mobsStored());

        run.activity.findViewById(R.id.shareMobButton).performClick();
        Intent chooser = shadowOf(run.activity).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://maps.google.com/?q=47.500000,-3.256648"));
        // Heading north the target is 90° off the bow; auto align turns the dial so that the
        // target, not the bow, points up.
        after(1);
        run.fix(47.5, -3.256648, 3f, 0f);
        FredTargetPolarGraph polar = run.activity.findViewById(R.id.fredMobPolarGraph);
        // The target's bearing of 90°, seen from a heading of 0°, sits 90° off the bow.
        assertEquals(90, polar.toRelativeDegrees(90), 0.01);
        run.activity.findViewById(R.id.mobSwitch).performClick();
        assertEquals(0, polar.toRelativeDegrees(90), 0.01);
        // Unpaid, the double tap leaves the MOB button in place.
        doubleTap(polar);
        assertEquals(View.VISIBLE, mob.getVisibility());

        buyPremium(run);
        run.openPage(R.id.nav_mob);
        mob = run.activity.findViewById(R.id.mobButton);
        assertTrue(run.screen().contains("\nBRG\nTurn\n90°\n90°\nMOB\n"));
        doubleTap(run.activity.findViewById(R.id.fredMobPolarGraph));
        assertEquals(View.GONE, mob.getVisibility());
        // Premium double taps toggle the button: the first hid it and this one shows it again.
        doubleTap(run.activity.findViewById(R.id.fredMobPolarGraph));
        mob.performClick();
        // Confirms the stop. The stored MOB is removed and the position shows dashes.
        assertTrue(AppRun.tapOk());
        assertEquals(0, mobsStored());
        assertEquals("Start MOB", mob.getText().toString());
        assertTrue(run.screen().contains("\n--°--.---'\n--°--.---'\n...\n"));
    }

    @Test
    public void zoomPageShowsOneOrTwoChosenValuesTheLastThreeForPremiumOnly() {
        AppRun run = startSignedIn();
        NavigationManager.getInstance(null).insertWaypoint(new Waypoint(0, "Buoy", new LatLng(47.51, -3.25), true, 1, true));
        run.fix(47.5, -3.25, 3f, 45f);
        run.openPage(R.id.nav_zoom);
        assertTrue(run.screen().contains("\n5.8\nSOG\nkn\nValue 1\n45\nCOG\n°\nValue 2\n"));
        View second = run.activity.findViewById(R.id.zoom2layout);
        run.activity.findViewById(R.id.oneOrTwo).performClick();
        assertEquals(View.GONE, second.getVisibility());
        run.activity.findViewById(R.id.oneOrTwo).performClick();
        assertEquals(View.VISIBLE, second.getVisibility());
        // Item 4 of the value list is the bearing to the active waypoint; item 5 is the turn to
        // it.
        choose(run, R.id.choiceOne, 4);
        assertTrue(run.screen().contains("\n0°\nBRG->Buoy\n°\nValue 1\n45\nCOG\n"));
        // Unpaid, the turn is refused and the box keeps its value.
        choose(run, R.id.choiceTwo, 5);
        assertEquals("Available in the premium version", ShadowToast.getTextOfLatestToast());
        assertTrue(run.screen().contains("\nValue 1\n45\nCOG\n°\nValue 2\n"));

        buyPremium(run);
        run.openPage(R.id.nav_zoom);
        choose(run, R.id.choiceTwo, 5);
        assertTrue(run.screen().contains("\nValue 1\n-45°\nTurn->Buoy\n°\nValue 2\n"));
    }

    @Test
    public void routePageShowsTheLegMovesAlongItReversesStopsAndOpensTheList() {
        AppRun run = startSignedIn();
        NavigationManager state = NavigationManager.getInstance(null);
        sailCoast(state);
        // The boat is half way from Start to Mark, 38 m east of the leg.
        run.fix(47.505, -3.2495, 3f, 0f);
        run.openPage(R.id.nav_route);
        // 0.005° of latitude south to Start is 556 m, or 0.30 NM. The boat is east of Start, so
        // the bearing is a little west of south.
        assertTrue(run.screen().contains("\n0.30\nDistance\nNM\n184°\nBRG\n°\nCoast\n1: Start\n"));
        run.activity.findViewById(R.id.forwardButton).performClick();
        assertTrue(run.screen().contains("\n0.30\nDistance\nNM\n356°\nBRG\n°\nCoast\n2: Mark\n1: Start\n"));
        run.activity.findViewById(R.id.routeReverse).performClick();
        assertTrue(run.screen().contains("\nCoast\n2: Mark\n3: Finish\n"));
        run.activity.findViewById(R.id.backwardButton).performClick();
        // Reversed, the target is Finish, 0.015° or 1668 m north, which is 0.90 NM.
        assertTrue(run.screen().contains("\n0.90\nDistance\nNM\n359°\nBRG\n°\nCoast\n3: Finish\n"));
        run.activity.findViewById(R.id.routeReverse).performClick();
        // Reversing again and stepping back restores the forward leg to Mark that the premium
        // check expects.
        run.activity.findViewById(R.id.backwardButton).performClick();
        run.activity.findViewById(R.id.routeButtonList).performClick();
        assertEquals(RouteListActivity.class.getName(), shadowOf(run.activity).getNextStartedActivity().getComponent().getClassName());

        // Paid, the lateral distance and the VMC show too.
        buyPremium(run);
        run.openPage(R.id.nav_route);
        assertTrue(run.screen().contains("\n356°\nBRG\n°\n38\nOff track\nm\n5.8\nVMC\nkn\nCoast\n2: Mark\n1: Start\n"));
        run.activity.findViewById(R.id.routeStopSelected).performClick();
        assertTrue(AppRun.tapOk());
        after(1);
        run.fix(47.505, -3.2495, 3f, 0f);
        // A fix after the stop shows that the page clears its values.
        assertTrue(run.screen().contains("\n---\nBRG\n°\n---\nOff track\nm\n"));
        assertTrue(run.screen().contains("\nNo route selected\n"));
        assertEquals(View.GONE, run.activity.findViewById(R.id.forwardButton).getVisibility());
    }

    // ---- the rules the pages rest on ------------------------------------------------------------

    @Test
    public void targetBearingTurnDistanceVmcAndEtaFollowTheBoatAndThePage() throws Exception {
        NavigationManager state = freshState();
        state.insertWaypoint(new Waypoint(0, "Buoy", new LatLng(47.51, -3.25), true, 1, true));
        // 1112 m (0.60 NM) due north; heading 350 the turn is 10° to starboard, 5 m/s of which
        // 4.92 (9.6 kn) are made good, so 226 s to go.
        state.updatePosition(at(47.5, -3.25, 5, 350));
        // 1112 m is 0.60 NM. 5 × cos 10° = 4.92 m/s, or 9.6 kn, and 1112 / 4.92 = 226 s, shown
        // truncated as 0:03.
        assertEquals("0° 10° 0.60 9.6 0:03 Buoy", shown(state));
        state.updatePosition(at(47.5, -3.25, 5, 100));
        // 5 × cos 100° = -0.87 m/s, or -1.7 kn. A negative VMC gives no ETA.
        assertEquals("0° -100° 0.60 -1.7 --:-- Buoy", shown(state));
        // Across north the other way, and straight away from it.
        state.updatePosition(at(47.52, -3.25, 5, 10));
        // From 0.01° north of the buoy the bearing is 180°. Heading 10°, the turn is 170° and VMC
        // is -9.6 kn.
        assertEquals("180° 170° 0.60 -9.6 --:-- Buoy", shown(state));
        // The MOB page aims at the MOB point, which is not set.
        state.navMode = 2;
        state.updateDisplayMode();
        assertEquals("--- --- --- --- --:-- ", shown(state));
    }

    @Test
    public void theBoatIsPlacedOnItsLegAndReachingTheTargetMovesToTheNextLeg() throws Exception {
        NavigationManager state = freshState();
        sailCoast(state);
        state.updatePosition(at(47.49, -3.25, 3, 0));
        // South of Start the boat only goes to Start, 0.01° (1112 m) away, with no lateral value.
        assertEquals("OnlyGoTo Start 1112", leg(state));
        state.moveRouteSelection(true);
        assertEquals("Below Mark 1112 0", leg(state));
        state.updatePosition(at(47.505, -3.2495, 3, 0));
        // The last figure is the lateral offset: 0.0005° of longitude here is 38 m.
        assertEquals("Between Mark 556 38", leg(state));
        state.updatePosition(at(47.515, -3.2505, 3, 0));
        assertEquals("Above Mark 557 38", leg(state));
        // Within 60 m of the target the next leg begins, here short of its start; within 60 m of
        // the last point the route has ended.
        state.updatePosition(at(47.5097, -3.25, 3, 0));
        assertEquals("Below Finish 33 0", leg(state));
        // 0.0001° short of Finish is 11 m, inside 60 m of the last point.
        state.updatePosition(at(47.5199, -3.25, 3, 0));
        assertEquals(NavigationManager.WaypointRelation.NoGoto, state.relation);
        assertEquals("---", state.relationDisplay.value);
        // Reversed, the legs run back from the end.
        state.toggleRouteDirection();
        state.moveRouteSelection(true);
        assertEquals("OnlyGoTo Finish 11", leg(state));
        state.moveRouteSelection(true);
        // Along the reversed leg, Mark is 1112 - 11 = 1101 m away.
        assertEquals("Between Mark 1101 0", leg(state));
    }

    /** The active route "Coast": Start, Mark and Finish 0.01° (1112 m) apart northwards. */
    private static void sailCoast(NavigationManager state) {
        Route route = new Route();
        route.setName("Coast");
        for (String name : new String[]{"Start", "Mark", "Finish"}) {
            // Each point's latitude comes from the ids added so far: 47.50, 47.51 and 47.52.
            route.addWaypoint(state.insertWaypoint(new Waypoint(0, name, new LatLng(47.5 + 0.01 * route.getWaypointIds().size(), -3.25), true, 1, false)));
        }
        route.setSelected(true);
        state.insertRoute(route);
    }

    private static NavigationManager freshState() throws Exception {
        // Clears the shared state so each rule test starts from scratch. AppSettings gets the
        // context first, so later getInstance(null) calls find it.
        CoreState.reset();
        AppSettings.getInstance(RuntimeEnvironment.getApplication());
        return NavigationManager.getInstance(null);
    }

    private static Location at(double latitude, double longitude, float speed, float course) {
        // Fed straight to updatePosition: no time or accuracy is set, unlike sail().
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setBearing(course);
        return location;
    }

    private static String shown(NavigationManager state) {
        return state.bearingText + " " + state.relativeBearingText + " " + state.distanceDisplay.value + " "
                + state.vmcDisplay.value + " " + state.etaDisplay.value + " " + state.relationText;
    }

    private static String leg(NavigationManager state) {
        // OnlyGoTo has no leg, so the lateral value is left out.
        return state.relation + " " + state.gotoWaypoint.getName() + " " + Math.round(state.relationDistance)
                + (state.relation == NavigationManager.WaypointRelation.OnlyGoTo ? "" : " " + state.relationDisplay.value);
    }

    /** Picks an item in the value dialog of one of the zoom page's boxes. */
    private static void choose(AppRun run, int button, int item) {
        run.activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view is passed, with the position and the id both equal to item.
        dialog.getListView().performItemClick(null, item, item);
        AppRun.idle();
        // A refused choice can leave the dialog open; it is dismissed so it does not linger into
        // later steps.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static int mobsStored() {
        RouteDatabase database = RouteDatabase.getInstance(null);
        // Opens the database around the one query and closes it again, so nothing stays open
        // between checks.
        database.openDatabase();
        Cursor cursor = database.getWaypointsByType(2);
        int count = cursor.getCount();
        cursor.close();
        database.closeDatabase();
        return count;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * A fix after the given seconds through the platform location provider, as AppRun.fix gives
     * it, but dated by the looper's clock so that trip times pass as the fixes come.
     */
    private static void sail(AppRun run, int seconds, double latitude, double longitude, float speed, float course) {
        // The clock moves first, so the fix is dated after the wait.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setBearing(course);
        location.setAccuracy(5);
        // A fixed base plus the elapsed clock, so wall times advance with the looper.
        location.setTime(1_700_000_000_000L + SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        AppRun.idle();
    }

    private static void after(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** The highest point, in pixels from the view's top, of the lines it draws in the colour. */
    private static float highest(View view, int color) {
        float[] top = {Float.MAX_VALUE};
        // The overridden Canvas only records calls and draws nothing. The view must already be
        // laid out, since createBitmap rejects a zero size.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                // The result stays Float.MAX_VALUE when no line has this colour.
                if (paint.getColor() == color) top[0] = Math.min(top[0], Math.min(startY, stopY));
            }
        });
        return top[0];
    }

    /** Where the dial draws each label on its circle, in whole degrees clockwise from the top. */
    private static Map<String, Long> dialLabels(View view) {
        // Offsets along the circle are converted to angles with this radius: half the smaller side
        // less 4 px, so a 500 px square gives 248.
        float radius = (Math.min(view.getWidth(), view.getHeight()) - 4) / 2f;
        Map<String, Long> at = new HashMap<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
                // The circle's path starts at 3 o'clock and runs clockwise.
                at.put(text, (Math.round(Math.toDegrees(hOffset / radius)) + 90) % 360);
            }
        });
        return at;
    }

    /** How many lines the view draws in the colour. */
    private static int lines(View view, int color) {
        int[] count = {0};
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                count[0] += paint.getColor() == color ? 1 : 0;
            }
        });
        return count[0];
    }

    private static boolean dialogShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private static void touch(View view, int action, float x, long downTime) {
        // A single pointer at y = 100 with no meta state.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void doubleTap(View view) {
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            touch(view, MotionEvent.ACTION_DOWN, 100, down);
            // Each tap is 50 ms down and 50 ms up, well inside the platform's double-tap timeout.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            touch(view, MotionEvent.ACTION_UP, 100, down);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Waits past the double-tap timeout so the detector settles before the next gesture.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Holds a finger down past the long-press delay, then lifts it unless told to keep it. */
    private static void longPress(View view, boolean lift) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, down);
        // One second is longer than the platform's long-press timeout.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        if (lift) {
            touch(view, MotionEvent.ACTION_UP, 100, down);
        }
    }

    /** A quick horizontal stroke of dx pixels: negative is a left swipe. */
    private static void fling(View view, float dx) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 500, down);
        for (int step = 1; step <= 4; step++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Four steps 10 ms apart: -400 px in 40 ms, fast enough to count as a fling.
            touch(view, step < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 500 + dx * step / 4, down);
        }
        AppRun.idle();
    }

    /** Two fingers spreading from one span to another, in pixels. */
    private static void pinch(View view, float from, float to) {
        long down = SystemClock.uptimeMillis();
        fingers(view, down, MotionEvent.ACTION_DOWN, 1, from);
        // Pointer index 1 is encoded in the action, so the second finger goes down here.
        fingers(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from);
        for (int step = 1; step <= 5; step++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // The span grows in five equal steps: from 400 to 800 px, that is 80 px per move.
            fingers(view, down, MotionEvent.ACTION_MOVE, 2, from + (to - from) * step / 5);
        }
        fingers(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to);
        fingers(view, down, MotionEvent.ACTION_UP, 1, to);
    }

    private static void fingers(View view, long down, int action, int count, float span) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetric about x = 500. A span of 400 places them at 300 and 700.
            at[i].x = 500 + (i == 0 ? -span : span) / 2;
            at[i].y = 300;
        }
        // Meta state, buttons, device, edge flags, source and flags are all 0; both precisions are
        // 1.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Starts the app with a user signed in, who can then buy on the premium page. */
    public static AppRun startSignedIn() {
        return PremiumPageTest.startSignedIn();
    }

    /** Buys the monthly subscription on the premium page, as the signed-in user does. */
    public static void buyPremium(AppRun run) {
        PremiumPageTest.offerSubscriptions();
        run.openPage(R.id.nav_premium);
        // The current time is passed as the purchase time.
        PremiumPageTest.buy(run, PremiumPageTest.MONTH, R.id.oneMonthButton, System.currentTimeMillis());
        assertTrue(AppRun.tapOk());
        assertTrue(NavigationManager.getInstance(null).isPremium());
    }
}
