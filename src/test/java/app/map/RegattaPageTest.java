/*
 * Checks the regatta page: marks placed by the editor, a long press, drag, delete or a GPX import;
 * the map's markers and coloured polylines; the countdown run by TimerService with its beeps and
 * title; and the race figures that follow each fix. Mark and boat positions come from the start
 * and finish lines at LINE and FINISH, with the boat usually at 46.999, -3.0, about 111 m south of
 * the start line. Tests that start the countdown build the service through startTimer and keep its
 * controller in timer, which stopTimer destroys after each test. The last test calls
 * NavigationManager.updatePosition directly to pin down the line and leg rules without the page.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.telnodor.sailfreegps.AppRun;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.SecondTimePicker.SecondTimePicker;
import com.telnodor.sailfreegps.Service.TimerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.db.RouteDatabase;
import app.model.AppSettings;
import app.model.CoreState;
import app.model.NavigationManager;
import app.model.Waypoint;

/**
 * Page 7 from the app's start: marks made through the page, fixes through the location provider,
 * the countdown ticking in TimerService (on its own Timer thread, so the test waits on the real
 * clock for its ticks).
 */
@RunWith(RobolectricTestRunner.class)
public class RegattaPageTest {
    // Start line east-west with the course to the north; the finish line 1.1 km further north.
    private static final double LINE = 47.0, FINISH = 47.01, WEST = -3.001, EAST = -2.999;

    /**
     * Controller of the TimerService a test started; null when none runs or the test already
     * destroyed it.
     */
    private ServiceController<TimerService> timer;

    @After
    public void stopTimer() {
        // Tests that destroy the service themselves set timer to null so it is not destroyed
        // twice.
        if (timer != null) {
            timer.destroy();
        }
    }

    // ---- the map, the marks and the files

    @Test
    public void importedMarksAndRouteAreDrawnSharedAndTheCameraIsKept() {
        // Started without premium: the assertions below find no prediction lines, which appear
        // only in the paid race.
        AppRun run = regattaPage(false);
        // Marks of types 3, 4, 10 and 11, an extra waypoint of type 1 and a two-point route;
        // sailFreeGpsType carries the type.
        String gpx = "<gpx>" + wpt(LINE, WEST, 3) + wpt(LINE, EAST, 4) + wpt(FINISH, WEST, 10) + wpt(FINISH, EAST, 11)
                + wpt(46.5, -3.5, 1) + "<rte><name>Course</name><rtept lat=\"47.003\" lon=\"-3.0\"><name>A</name></rtept>"
                + "<rtept lat=\"47.006\" lon=\"-3.002\"><name>B</name></rtept></rte></gpx>";
        Uri file = Uri.parse("content://test/marks.gpx");
        shadowOf(run.activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
        // The import first shows a dialog; OK on it starts the file picker, which is answered with
        // the registered URI.
        click(run, R.id.importRegattaMark);
        AppRun.tapOk();
        answer(run, asked(run), new Intent().setData(file));

        assertEquals(new LatLng(FINISH, EAST), state().finishRightMark.getLatLng());
        RouteDatabase database = RouteDatabase.getInstance(null);
        database.openDatabase();
        // The type 1 waypoint of the file is not stored in the waypoint database.
        assertNull(database.findWaypointAt(new LatLng(46.5, -3.5)));
        database.closeDatabase();
        GoogleMap map = map(run);
        // Only the regatta mark types are counted by markTypes, so other markers cannot add
        // entries.
        assertEquals(List.of(3, 4, 10, 11), markTypes(map));
        // Yellow polylines join the start pair and the finish pair, west mark first.
        assertEquals(List.of(List.of(new LatLng(LINE, WEST), new LatLng(LINE, EAST)), List.of(new LatLng(FINISH, WEST), new LatLng(FINISH, EAST))),
                lines(map, Color.YELLOW));
        assertEquals(List.of(List.of(new LatLng(47.003, -3.0), new LatLng(47.006, -3.002))), lines(map, Color.GREEN));
        // The red line starts at the boat, the fix at 46.999, -3.0 made by regattaPage.
        assertEquals(new LatLng(46.999, -3.0), lines(map, Color.RED).get(0).get(0));
        assertTrue(prediction(map).isEmpty());

        click(run, R.id.shareRegattaMark);
        // Sharing asks for an export format before writing anything.
        assertEquals(run.activity.getString(R.string.export_chooseFormat), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // Moved as a user gesture, so the page records this camera position.
        map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(47.005, -3.0), 12f));
        run.openPage(R.id.nav_position);
        run.openPage(R.id.nav_regatta);
        GoogleMap again = map(run);
        // Leaving and reopening the page builds a new map, yet it opens on the saved target and
        // zoom.
        assertNotSame(map, again);
        assertEquals(new LatLng(47.005, -3.0), again.getCameraPosition().target);
        assertEquals(12f, again.getCameraPosition().zoom, 0);
    }

    @Test
    public void marksArePlacedThroughTheEditorAndALongPressOnTheMap() {
        AppRun run = regattaPage(false);
        click(run, R.id.addDepartureMarkLeft);
        // The add button opens the mark editor for a result, named after the left mark.
        Intent editor = asked(run);
        assertEquals(run.activity.getString(R.string.regatta_leftMark), editor.getStringExtra("NAME"));
        // The reply copies the editor's intent and adds the chosen LAT and LONG.
        answer(run, editor, new Intent(editor).putExtra("LAT", LINE).putExtra("LONG", WEST));

        map(run).longClickMap(new LatLng(LINE, EAST));
        // Item 1 of the long-press menu opens the editor with the pressed point already filled in.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AppRun.idle();
        editor = asked(run);
        assertEquals(EAST, editor.getDoubleExtra("LONG", 0), 0);
        // Answering with the editor's own intent keeps the pressed coordinates.
        answer(run, editor, new Intent(editor));

        NavigationManager state = state();
        assertEquals(new LatLng(LINE, EAST), state.loadWaypoint(state.startRightMark.getId()).getLatLng());
        assertEquals(List.of(3, 4), markTypes(map(run)));
        assertEquals(1, lines(map(run), Color.YELLOW).size());
        // 111 m to the line (0.001° of latitude) and 5.8 kn, which is the 3 m/s fix speed times
        // about 1.944.
        assertTrue(run.screen().contains("\nTo line\nSOG\nm\nkn\n111\n5.8"));
    }

    @Test
    public void aMarkMovesOrGoesOnlyWhenConfirmed() {
        AppRun run = regattaPage(false);
        placeStartLine(run);
        NavigationManager state = state();
        GoogleMap map = map(run);
        Marker left = mark(map, 3);
        LatLng moved = new LatLng(LINE - 0.0005, WEST);
        // Dropping the mark only asks; Cancel leaves the stored mark where it was.
        drag(map, left, moved);
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(new LatLng(LINE, WEST), state.startLeftMark.getLatLng());

        // The marker is looked up again by type before the second drag.
        drag(map, mark(map, 3), moved);
        AppRun.tapOk();
        // After OK both the database and the map marker have the new position.
        assertEquals(moved, state.loadWaypoint(state.startLeftMark.getId()).getLatLng());
        assertEquals(moved, mark(map, 3).getPosition());

        click(run, R.id.deleteDepartureMarkLeft);
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(state.startLeftMark.hasLocation());
        long id = state.startLeftMark.getId();
        // Delete also asks first; the Cancel just above left the mark in place.
        click(run, R.id.deleteDepartureMarkLeft);
        AppRun.tapOk();
        assertFalse(state.startLeftMark.hasLocation());
        RouteDatabase database = RouteDatabase.getInstance(null);
        database.openDatabase();
        Cursor stored = database.getWaypointById(id);
        // The stored row is gone, not just the mark's location cleared.
        assertEquals(0, stored.getCount());
        stored.close();
        database.closeDatabase();
        assertEquals(List.of(4), markTypes(map));
        // With one start mark left the share button is hidden.
        assertEquals(View.GONE, run.activity.findViewById(R.id.shareRegattaMark).getVisibility());
    }

    @Test
    public void theDistancePanelShowsEachMarkAndTheLineLength() {
        AppRun run = regattaPage(false);
        placeStartLine(run);
        // The distance panel starts hidden; the distance button toggles it.
        assertFalse(run.screen().contains("Line length"));
        click(run, R.id.distanceButton);
        float[] toLeft = new float[2], line = new float[1];
        // The expected values come from Location.distanceBetween, the boat to the left start mark
        // and the length between the two start marks.
        Location.distanceBetween(46.999, -3.0, LINE, WEST, toLeft);
        Location.distanceBetween(LINE, WEST, LINE, EAST, line);
        String screen = run.screen();
        // The bearing from distanceBetween lies in -180..180, so it is moved into 0..360 before
        // the screen's format is matched.
        assertTrue(screen, screen.contains(String.format(Locale.US, "\n%1.0f\nDistance\n%1.0f\nBearing\n%1.0f\nLine length\n",
                toLeft[0], (toLeft[1] + 360) % 360, line[0])));
        click(run, R.id.distanceButton);
        assertFalse(run.screen().contains("Line length"));
    }

    // ---- the countdown

    @Test
    public void presetsAndOneSecondStepsSetTheCountdownAndPaidControlsAreHidden() {
        AppRun run = regattaPage(false);
        int[] presets = {R.id.button10Minutes, R.id.button8Minutes, R.id.button5Minutes, R.id.button4Minutes, R.id.button1Minute};
        String[] shown = {"10:00", "08:00", "05:00", "04:00", "01:00"};
        for (int i = 0; i < presets.length; i++) {
            click(run, presets[i]);
            assertTrue(run.screen().contains("\n" + shown[i] + "\n"));
        }
        // From 01:00, +1 s gives 01:01 and two -1 s steps give 00:59.
        click(run, R.id.buttonPlus1);
        assertTrue(run.screen().contains("\n01:01\n"));
        click(run, R.id.buttonMinus1);
        click(run, R.id.buttonMinus1);
        assertTrue(run.screen().contains("\n00:59\n"));
        // Gun, clock start and custom minutes are paid controls and stay hidden on the free page.
        for (int id : new int[]{R.id.regattaGun, R.id.buttonClock, R.id.buttonCustom}) {
            assertEquals(View.GONE, run.activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void theCountdownTicksFromTheTimerServiceAndBeepsAtFullVolumeUpToTheStartTone() throws Exception {
        AppRun run = regattaPage(false);
        AudioManager audio = run.activity.getSystemService(AudioManager.class);
        // The alarm volume is set below its maximum so raising and restoring it can be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // A two-second countdown reaches its start tone within the 5 s waitFor limit.
        countdownOf(run, 2);
        click(run, R.id.regattaStartPause);
        startTimer(run);

        // The first tick comes a second after the start, inside the windows of 2 s and 1 s.
        waitFor(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals("00:00 SailFreeGPS: Regatta", title(run));
        assertEquals(ToneGenerator.TONE_DTMF_0, ShadowToneGenerator.getPlayedTones().get(0).type());
        // The volume is raised to the maximum while the beep plays.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        idleFor(100);
        // 100 ms later it is back to the level set above.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // The start tone is the one lasting a full second.
        waitFor(() -> last(ShadowToneGenerator.getPlayedTones()).duration().equals(Duration.ofSeconds(1)));
        // After the start the title counts up with a + sign.
        assertTrue(title(run), title(run).startsWith("+00:0"));
        assertEquals(11, last(ShadowToneGenerator.getPlayedTones()).type());
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // For the one-second tone the volume stays up after 900 ms and is restored only after the
        // full second.
        idleFor(900);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        idleFor(100);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void startLocksThenPauseResumeAndResetFollowTheTimeLeft() throws Exception {
        AppRun run = regattaPage(false);
        NavigationManager state = state();
        // Locking before the start leaves Start/Pause usable.
        click(run, R.id.regattaLock);
        assertTrue(run.activity.findViewById(R.id.regattaStartPause).isClickable());
        click(run, R.id.button1Minute);
        click(run, R.id.regattaStartPause);
        startTimer(run);
        // Starting locks the page: Start/Pause stops taking clicks and the adjust buttons are
        // hidden.
        assertFalse(run.activity.findViewById(R.id.regattaStartPause).isClickable());
        assertEquals(View.GONE, run.activity.findViewById(R.id.regatta_adjustLayout).getVisibility());
        // Waits for the first tick so remainingMs holds a counted value.
        waitFor(() -> state.remainingMs != 0);
        click(run, R.id.regattaLock);
        assertTrue(run.activity.findViewById(R.id.regattaStartPause).isClickable());

        // Pause stops the service; the controller is destroyed here and cleared so stopTimer skips
        // it.
        click(run, R.id.regattaStartPause);
        assertEquals(TimerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        timer.destroy();
        timer = null;
        long left = state.remainingMs;
        // A one-minute countdown paused after at least one tick has between 50 and 60 s left.
        assertTrue(left > 50000 && left < 60000);
        // Reset is offered only while paused.
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.regattaReset).getVisibility());

        click(run, R.id.regattaStartPause);
        // Resuming sets the end to now plus the time left, within a second.
        assertEquals(System.currentTimeMillis() + left, state.countdownEnd, 1000);
        // The restarted service is not run through startTimer, so no ticks arrive in the rest of
        // this test.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
        // Resuming locked the page again, so it is unlocked before pausing and resetting.
        click(run, R.id.regattaLock);
        click(run, R.id.regattaStartPause);
        click(run, R.id.regattaReset);
        assertEquals(View.GONE, run.activity.findViewById(R.id.regattaReset).getVisibility());
        // Reset clears the countdown from the title and restores the last preset, 01:00.
        assertEquals("SailFreeGPS: Regatta", title(run));
        assertTrue(run.screen().contains("\n01:00\n"));
    }

    @Test
    public void customMinutesAreChosenByLongPressAndKept() {
        AppRun run = regattaPage(true);
        run.activity.findViewById(R.id.buttonCustom).performLongClick();
        AppRun.idle();
        // The long press opens a dialog whose first NumberPicker holds the minutes.
        find(ShadowDialog.getLatestDialog(), NumberPicker.class).get(0).setValue(7);
        AppRun.tapOk();
        assertEquals(7, AppSettings.getInstance(null).getCustomTimer());
        String screen = run.screen();
        // The custom button's label shows the kept minutes as "?:7".
        assertTrue(screen, screen.contains("\n07:00\n") && screen.contains("\n?:7\n"));
    }

    @Test
    public void theGunSnapsToTheNearestMinuteAndTimeToKillIsShownInWholeSeconds() throws Exception {
        AppRun run = regattaPage(true);
        placeStartLine(run);
        NavigationManager state = state();
        // Time to the line 180.3 s: at 5:00 to go, 119.7 s to kill.
        fix(run, 46.999, -3.0, (float) (state.distanceToLine / 180.3), 0f);
        click(run, R.id.button5Minutes);
        click(run, R.id.regattaStartPause);
        startTimer(run);
        waitFor(() -> state.remainingMs != 0);
        click(run, R.id.regattaLock);
        click(run, R.id.regattaGun);
        // The gun, pressed a moment after 5:00 started counting, snaps back to exactly 5:00.
        assertEquals(300000, state.remainingMs);
        assertEquals(System.currentTimeMillis() + 300000, state.countdownEnd, 1000);
        String screen = run.screen();
        // 300 - 180.3 = 119.7 s to kill shows as " 2:00"; the ideal speed covers the distance in
        // the 300 s left, scaled by the speed factor.
        assertTrue(screen, screen.contains("\nTime to kill\nIdeal speed\ns\nkn\n 2:00\n"
                + String.format(Locale.US, "%1.1f", state.distanceToLine / 300 * AppSettings.getInstance(null).getSpeedFactor())));

        click(run, R.id.regattaLock);
        // Thirty-five -1 s steps from about 5:00 leave about 4:25.
        for (int i = 0; i < 35; i++) {
            click(run, R.id.buttonMinus1);
        }
        // Waits until a tick shows the new time below 4:26 before using the gun.
        waitFor(() -> state.remainingMs < 266000);
        click(run, R.id.regattaLock);
        click(run, R.id.regattaGun);
        // 4:25 is nearer 4:00 than 5:00, so the gun snaps down to 240000.
        assertEquals(240000, state.remainingMs);
    }

    @Test
    public void clockModeStartsOnlyWithinTheNextHour() {
        AppRun run = regattaPage(true);
        // Two hours ahead is refused.
        assertTrue(pickStartTime(run, 120 * 60));
        // A time a minute in the past is refused too.
        assertTrue(pickStartTime(run, -60));
        // Thirty minutes ahead is within the hour and accepted.
        assertFalse(pickStartTime(run, 30 * 60));
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 30);
        // The accepted start time is shown as hours and minutes of the clock.
        assertTrue(run.screen().contains(String.format(Locale.US, "\n%02d:%02d:", start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE))));
        click(run, R.id.regattaStartPause);
        // Starting sets the end to the picked time, within the two-second tolerance.
        assertEquals(start.getTimeInMillis(), state().countdownEnd, 2000);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
    }

    // ---- the race, fix by fix

    @Test
    public void aFreeRaceShowsDistanceSpeedAndWrongSideButNoPaidFigures() throws Exception {
        AppRun run = regattaPage(false);
        placeAllMarks(run);
        // North of the start line before the start the page shows "Wrong side" instead of a
        // distance.
        fix(run, 47.0005, -3.0, 3f, 0f);
        assertTrue(run.screen().contains("\nTo line\nSOG\nm\nkn\nWrong\nside"));
        fix(run, 46.999, -3.0, 3f, 0f);
        assertTrue(run.screen().contains("\nTo line\nSOG\nm\nkn\n111\n5.8"));

        raceToTheFinish(run);
        // Time to kill and ideal speed stay hidden on the free page.
        assertEquals(View.GONE, run.activity.findViewById(R.id.ttkIdealSpeedView).getVisibility());
        fix(run, FINISH + 0.0005, -3.0, 3f, 0f);
        // Crossing the finish northwards in the free version asks for arrival at once.
        assertTrue(AppRun.tapOk());
        Dialog arrival = ShadowDialog.getLatestDialog();
        fix(run, FINISH + 0.0006, -3.0, 3f, 0f);
        // A further fix past the finish shows no new dialog.
        assertSame(arrival, ShadowDialog.getLatestDialog());
        assertTrue(prediction(map(run)).isEmpty());
    }

    @Test
    public void aPaidRaceShowsPredictionVmcArrivalAfterTheLegsAndTheSummary() throws Exception {
        AppRun run = regattaPage(true);
        placeAllMarks(run);
        click(run, R.id.regattaSettings);
        // The first NumberPicker of the settings dialog sets the number of legs to 2.
        find(ShadowDialog.getLatestDialog(), NumberPicker.class).get(0).setValue(2);
        AppRun.tapOk();
        assertEquals(2, state().requiredLegs);

        raceToTheFinish(run);
        NavigationManager state = state();
        assertEquals(NavigationManager.LegState.RUNNING, state.legState);
        // VMC has no value here ("---") while SOG shows 5.8 kn.
        assertTrue(run.screen().contains("\nVMC\ns\nkn\n---\n5.8"));
        assertEquals(FINISH, state.arrivalLocation.getLatitude(), 1e-6);
        // The black prediction line runs from the boat at 47.005, -3.0 to the predicted arrival
        // point.
        assertTrue(prediction(map(run)).contains(List.of(new LatLng(47.005, -3.0),
                new LatLng(state.arrivalLocation.getLatitude(), state.arrivalLocation.getLongitude()))));
        Dialog legs = ShadowDialog.getLatestDialog();
        // The first forward crossing of the finish only ends leg one of two, and going back south
        // shows nothing.
        fix(run, FINISH + 0.0005, -3.0, 3f, 0f);
        fix(run, FINISH - 0.0005, -3.0, 3f, 0f);
        assertSame(legs, ShadowDialog.getLatestDialog());
        // The second forward crossing asks to confirm arrival.
        fix(run, FINISH + 0.0005, -3.0, 3f, 0f);
        AlertDialog arrival = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(run.activity.getString(R.string.regatta_confirmArrivalDetection), shadowOf(arrival).getTitle());
        AppRun.tapOk();
        // Confirming the arrival stops the countdown.
        assertFalse(state.countdownRunning);
        fix(run, FINISH + 0.0006, -3.0, 3f, 0f);
        String summary = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The next fix shows the summary, starting with the start and finish texts.
        assertTrue(summary, summary.startsWith("Start : " + state.startText + "\nFinish : " + state.arrivalText));
    }

    // ---- the rules the page rests on

    @Test
    public void theLineInUseGivesDistanceSideAndCountsForwardCrossings() throws Exception {
        // Reset so the marks and state below are built from scratch, without the page.
        CoreState.reset();
        NavigationManager state = NavigationManager.getInstance(RuntimeEnvironment.getApplication());
        // Marks configured with the same types the map uses: 3 and 4 for the start, 10 and 11 for
        // the finish.
        state.startLeftMark.configure(1, "L", new LatLng(LINE, WEST), true, 3, false);
        state.startRightMark.configure(2, "R", new LatLng(LINE, EAST), true, 4, false);
        state.finishLeftMark.configure(3, "FL", new LatLng(FINISH, WEST), true, 10, false);
        state.finishRightMark.configure(4, "FR", new LatLng(FINISH, EAST), true, 11, false);
        // Two legs: the finish must be crossed northwards twice.
        state.requiredLegs = 2;
        float[] toMark = new float[1];
        Location.distanceBetween(46.999, -3.003, LINE, WEST, toMark);
        // Beside the west end of the line, the distance is the one to the left mark and the boat
        // is outside the route sector.
        position(state, 46.999, -3.003);
        assertEquals(toMark[0], state.distanceToLine, 0.5);
        assertFalse(state.inRouteSector);
        // In front of the line the distance is the perpendicular 0.001° of latitude, 111.2 m.
        position(state, 47.001, -3.0);
        assertEquals(111.2, state.distanceToLine, 0.5);
        assertTrue(state.inRouteSector);
        // Without a running countdown the leg does not start.
        assertEquals(NavigationManager.LegState.WAITING, state.legState);

        state.countdownRunning = true;
        // A negative time left means the start has passed.
        state.remainingMs = -1;
        // South of the start, past it, short of the finish, past the finish, back south, past it
        // again.
        double[] track = {46.999, 47.001, 47.009, 47.011, 47.009, 47.011};
        NavigationManager.LegState[] legs = {NavigationManager.LegState.WAITING, NavigationManager.LegState.RUNNING,
                NavigationManager.LegState.RUNNING, NavigationManager.LegState.RUNNING, NavigationManager.LegState.RUNNING,
                NavigationManager.LegState.ARRIVED};
        for (int i = 0; i < track.length; i++) {
            position(state, track[i], -3.0);
            assertEquals("fix " + i, legs[i], state.legState);
        }
        assertTrue(state.arrivalPending);
        state.formatElapsed(-61500);
        // 61.5 s after the start shows as +01:01.
        assertEquals("+01:01", state.elapsedText);
    }

    // ---- helpers

    private static AppRun regattaPage(boolean premium) {
        AppRun run = AppRun.start();
        if (premium) {
            // A monthly subscription bought in Play, handled by SubscriptionManager's listener.
            ProductDetails month = new ProductDetails("com.example.sailfreegps.month", BillingClient.ProductType.SUBS, "offer",
                    new ProductDetails.PricingPhase("1 €", 1000000));
            BillingClient.addProductForTest(month);
            BillingClient.finishBillingFlowForTest(BillingClient.BillingResponseCode.OK, new Purchase(month.getProductId(), "token",
                    System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED));
            AppRun.idle();
            AppRun.tapOk();
            assertTrue(state().isPremium());
        }
        // The boat gets a position, 111 m south of the start line heading north at 3 m/s, before
        // the page opens.
        fix(run, 46.999, -3.0, 3f, 0f);
        run.openPage(R.id.nav_regatta);
        return run;
    }

    private static NavigationManager state() {
        return NavigationManager.getInstance(null);
    }

    /** The next fix a second after the last one (the provider gives at most one a second). */
    private static void fix(AppRun run, double lat, double lon, float speed, float course) {
        idleFor(1000);
        run.fix(lat, lon, speed, course);
    }

    private static void position(NavigationManager state, double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Feeds the position straight to NavigationManager, without the page or the timing of fix.
        state.updatePosition(location);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock, running everything posted up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(AppRun run, int id) {
        run.activity.findViewById(id).performClick();
        AppRun.idle();
    }

    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppRun.idle();
    }

    private static String title(AppRun run) {
        // The action bar title carries the countdown text while it runs.
        return String.valueOf(run.activity.getSupportActionBar().getTitle());
    }

    /** The countdown set to this many seconds: one minute, then -1 s steps. */
    private static void countdownOf(AppRun run, int seconds) {
        click(run, R.id.button1Minute);
        // 60 - seconds clicks of -1 s: 58 clicks for 2 s, 60 for 0 s.
        for (int i = seconds; i < 60; i++) {
            click(run, R.id.buttonMinus1);
        }
    }

    /** Runs the TimerService the page asked for, as the system would. */
    private void startTimer(AppRun run) {
        // Takes the service intent the page started, fails if it is not TimerService, and creates
        // and starts the service with it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
        // The controller is stored so stopTimer can destroy the service after the test.
        timer = Robolectric.buildService(TimerService.class, started).create().startCommand(0, 1);
    }

    /** Lets the TimerService's thread tick on the real clock, delivering its ticks, until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls on the real clock for up to 5 s, running the main looper every 20 ms so the
        // service's ticks are handled.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            AppRun.idle();
        }
        // Fails the test when the condition is still false after the 5 s.
        assertTrue(done.getAsBoolean());
    }

    /** Countdown at zero, then the start line crossed northwards, halfway to the finish. */
    private void raceToTheFinish(AppRun run) throws InterruptedException {
        countdownOf(run, 0);
        click(run, R.id.regattaStartPause);
        startTimer(run);
        // The start has passed once the time left is negative; only then do crossings count.
        waitFor(() -> state().remainingMs < 0);
        fix(run, 46.9995, -3.0, 3f, 0f);
        // Crosses the start line northwards, then stops at 47.005, halfway to the finish.
        fix(run, LINE + 0.0005, -3.0, 3f, 0f);
        fix(run, 47.005, -3.0, 3f, 0f);
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }

    private static GoogleMap map(AppRun run) {
        RegattaFragment page = (RegattaFragment) run.activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.frgMapRegatta)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static List<Integer> markTypes(GoogleMap map) {
        List<Integer> types = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            int type = ((Waypoint) marker.getTag()).getType();
            // Only the start (3, 4) and finish (10, 11) mark types are kept, in the map's marker
            // order.
            if (type == 3 || type == 4 || type == 10 || type == 11) {
                types.add(type);
            }
        }
        return types;
    }

    private static Marker mark(GoogleMap map, int type) {
        for (Marker marker : map.getMarkers()) {
            // Returns the first marker of that type, or null when there is none.
            if (((Waypoint) marker.getTag()).getType() == type) {
                return marker;
            }
        }
        return null;
    }

    private static List<List<LatLng>> lines(GoogleMap map, int color) {
        List<List<LatLng>> found = new ArrayList<>();
        for (Polyline line : map.getPolylines()) {
            // Polylines are told apart by colour alone: yellow for the lines, green for the route,
            // red from the boat.
            if (line.getColor() == color) {
                found.add(line.getPoints());
            }
        }
        return found;
    }

    /** The boat-to-line prediction lines: black, 2 px wide. */
    private static List<List<LatLng>> prediction(GoogleMap map) {
        List<List<LatLng>> found = new ArrayList<>();
        for (Polyline line : map.getPolylines()) {
            // Both colour and width are checked, so other black lines do not count.
            if (line.getColor() == Color.BLACK && line.getWidth() == 2) {
                found.add(line.getPoints());
            }
        }
        return found;
    }

    private static void drag(GoogleMap map, Marker marker, LatLng to) {
        map.startMarkerDrag(marker);
        map.dragMarker(marker, to);
        map.endMarkerDrag(marker);
        // Running the looper lets the page react to the end of the drag, as with the confirm
        // dialog that follows.
        AppRun.idle();
    }

    private static Intent asked(AppRun run) {
        // Throws when no activity was started for a result since the last call.
        return shadowOf(run.activity).getNextStartedActivityForResult().intent;
    }

    /** Answers a started activity with OK, the app paused meanwhile as under the other screen. */
    private static void answer(AppRun run, Intent asked, Intent data) {
        run.controller.pause();
        shadowOf(run.activity).receiveResult(asked, Activity.RESULT_OK, data);
        run.controller.resume();
        AppRun.idle();
    }

    private static void placeMark(AppRun run, int button, double lat, double lon) {
        click(run, button);
        Intent editor = asked(run);
        // The editor's intent is copied so the reply carries its extras plus the chosen position.
        answer(run, editor, new Intent(editor).putExtra("LAT", lat).putExtra("LONG", lon));
    }

    private static void placeStartLine(AppRun run) {
        placeMark(run, R.id.addDepartureMarkLeft, LINE, WEST);
        placeMark(run, R.id.addDepartureMarkRight, LINE, EAST);
    }

    private static void placeAllMarks(AppRun run) {
        placeStartLine(run);
        placeMark(run, R.id.addArrivalMarkLeft, FINISH, WEST);
        placeMark(run, R.id.addArrivalMarkRight, FINISH, EAST);
    }

    private static String wpt(double lat, double lon, int type) {
        // Mark names are "M" followed by the type.
        return "<wpt lat=\"" + lat + "\" lon=\"" + lon + "\" sailFreeGpsType=\"" + type + "\"><name>M" + type + "</name></wpt>";
    }

    /** Picks a start time this many seconds from now in the clock dialog; true when refused. */
    private static boolean pickStartTime(AppRun run, int seconds) {
        click(run, R.id.buttonClock);
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar time = Calendar.getInstance();
        // Adds the seconds to the current time, so -60 gives a time a minute ago.
        time.add(Calendar.SECOND, seconds);
        List<NumberPicker> wheels = find(find(picker, SecondTimePicker.class).get(0), NumberPicker.class);
        wheels.get(0).setValue(time.get(Calendar.HOUR_OF_DAY));
        wheels.get(1).setValue(time.get(Calendar.MINUTE));
        wheels.get(2).setValue(time.get(Calendar.SECOND));
        AppRun.tapOk();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Refused when another dialog than the picker is showing; it is closed with OK.
        boolean refused = shown != picker && shown.isShowing();
        if (refused) {
            AppRun.tapOk();
        }
        return refused;
    }

    private static <T> List<T> find(Dialog dialog, Class<T> type) {
        // Searches the dialog's whole window, from its decor view.
        return find(dialog.getWindow().getDecorView(), type);
    }

    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first: a matching view is taken and its children are not searched further.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
