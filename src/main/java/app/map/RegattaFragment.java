/*
 * Runs a regatta start-and-finish screen. It has a countdown set by preset, custom, clock-time and
 * one-second controls, and a Google map where start and finish marks are placed, dragged, deleted,
 * imported and shared. Read-outs show distance to the line, speed, time to kill, ideal speed and
 * mark bearings. All race state lives in the shared NavigationManager singleton fetched in
 * onCreate; the fragment flips its flags and displays the values it computes. refresh redraws the
 * map through MapRenderer, then runs refreshRegattaState and updateViewVisibility. The host
 * activity must implement RegattaFragmentListener, which receives alarm and notification calls.
 */
package app.map;

import app.ads.AppUtils;
import app.ads.GpxImporter;
import app.ads.GpxKmlExporter;
import app.ads.ImmersiveMode;
import app.ads.MapRenderer;
import app.ads.WaypointImporter;
import app.db.RouteDatabase;
import app.model.AppSettings;
import app.model.NavigationManager;
import app.model.Route;
import app.model.RouteEntry;
import app.model.Waypoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telnodor.sailfreegps.Graph.FredGenericGraph;
import com.telnodor.sailfreegps.Graph.FredGenericWithTitleGraph;
import com.telnodor.sailfreegps.Graph.FredRegattaGraph;
import com.telnodor.sailfreegps.InfoActivity;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.SecondTimePicker.SecondTimePicker;
import com.telnodor.sailfreegps.SecondTimePicker.SecondTimePickerDialog;
import com.telnodor.sailfreegps.WaypointManagement.EditWaypointActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the shared click listener for the lock, gun, start/pause, reset, minus/plus one
 * second, preset-minute, custom and clock buttons, all dispatched by view id in onClick. The mark
 * add, delete, share, import, distance and settings buttons get their own anonymous listeners in
 * onCreateView.
 */
public class RegattaFragment extends BaseFragment implements View.OnClickListener {
    private ImageButton lockButton;
    private ImageButton gunButton;
    private Button buttonCustom;
    private ImageButton startPauseButton, resetButton;
    private ImageButton clockButton;
    private Button minusOneButton;
    private Button plusOneButton;
    private Button button8Minutes;
    private Button button5Minutes;
    private Button button4Minutes;
    private Button button10Minutes;
    private Button button1Minute;
    /**
     * Shows either the running or preset countdown or, in clock mode while stopped, the target
     * start time of day.
     */
    private FredGenericGraph timerView;
    /**
     * Shows distance to line and speed over ground, or a red two-word wrong-side warning,
     * depending on leg state and countdown.
     */
    private FredRegattaGraph distanceSogView;
    private RegattaFragmentListener fragmentListener;
    private LinearLayout mainLayout;
    private LinearLayout countDownLayout;
    private LinearLayout departureLeftLayout, departureRightLayout;
    private LinearLayout arrivalLeftLayout, arrivalRightLayout;
    private FloatingActionButton addDepartureMarkLeftButton, addDepartureMarkRightButton;
    private FloatingActionButton addArrivalMarkLeftButton, addArrivalMarkRightButton;
    private FloatingActionButton deleteDepartureMarkLeftButton, deleteDepartureMarkRightButton;
    private FloatingActionButton deleteArrivalMarkLeftButton, deleteArrivalMarkRightButton;
    private MapRenderer mapManager;
    private ConstraintLayout startDistanceLayout;
    private ConstraintLayout arrivalDistanceLayout;
    private FloatingActionButton distanceButton;
    private FredGenericWithTitleGraph startRightDistance, arrivalRightDistance;
    private FredGenericWithTitleGraph startRightBearing, arrivalRightBearing;
    private FredGenericWithTitleGraph startLeftDistance, arrivalLeftDistance;
    private FredGenericWithTitleGraph startLeftBearing, arrivalLeftBearing;
    private FredGenericWithTitleGraph startInterDistance, arrivalInterDistance;
    /**
     * Before the start it shows time to kill or to stay and the ideal speed. While running a leg
     * with a finish line, it shows velocity made good on the right-hand value.
     */
    private FredRegattaGraph ttkIdealSpeedView;
    private FloatingActionButton shareMarkButton, importMarkButton, settingsButton;
    /**
     * Holds the fine-adjust controls; updateLockState hides it while the timer is locked and shows
     * it when unlocked.
     */
    private LinearLayout adjustLayout;

    /**
     * Counts incremental refreshes since the last full redraw. Once it exceeds the
     * colorRecalculation integer resource and tracking is not paused, refresh does a full redraw
     * and resets it to zero.
     */
    private long refreshCounter = 0;
    /**
     * Stays null until onMapReady and is set back to null in onDestroy through clearMapReference;
     * refresh and onPause test it before touching the map.
     */
    private GoogleMap map = null;
    /**
     * Scratch values reused in turn for each of the four marks in refreshRegattaState, so after a
     * pass they hold only the last mark processed.
     */
    private double lastDistance, lastLeftBearing, lastRightBearing;
    private String lastDistanceText, lastBearingText;
    /**
     * Filled by the share button with the ids of the located marks and the active route, then read
     * by exportMarks. The share action must therefore run before an export for the lists to match
     * the current marks.
     */
    ArrayList markIds = new ArrayList();
    ArrayList routeIds = new ArrayList();
    /**
     * Rebuilt on every state refresh while the boat waits for the start with the countdown running
     * and a positive cosine to the leg; otherwise they keep their last values.
     */
    public String countdownText = "", idealSpeedText = "";
    private boolean isLate;
    double velocityMadeGood = 0.0;
    /**
     * Intermediate results of the pre-start computation in refreshRegattaState, kept as fields but
     * recomputed from scratch on each pass.
     */
    private double timeToLine, absRemainingSeconds, cosineToLeg, idealSpeed;
    private Marker dragMarker;

    /**
     * Shared race state obtained in onCreate; it is expected to outlive this fragment's views,
     * which is why onCreateView restores the icon and display from it.
     */
    private NavigationManager regatta;
    private AppSettings settings;

    /**
     * Opens the waypoint editor for one of the four line marks at the given position, with a fixed
     * name that the editor is told not to let the user change. The EDIT_CODE values 2 to 5 are the
     * same codes placeMark switches on: 2 start left, 3 start right, 4 finish left, 5 finish
     * right.
     */
    private void openWaypointEditor(boolean left, boolean departure, double lat, double lng) {
        Intent intent = new Intent(getContext(), EditWaypointActivity.class);
        // The departure flag picks start-mark names and its absence finish-mark names; the left
        // flag picks which side.
        if (departure)
            intent.putExtra("NAME", getResources().getString(left ? R.string.regatta_leftMark : R.string.regatta_rightMark));
        else
            intent.putExtra("NAME", getResources().getString(left ? R.string.regatta_leftArMark : R.string.regatta_rightArMark));
        intent.putExtra("EDIT_NAME", false);
        intent.putExtra("LAT", lat);
        intent.putExtra("LONG", lng);
        // Example: left = true, departure = false gives code 4, which placeMark handles as the
        // finish left mark.
        intent.putExtra("EDIT_CODE", departure ? (left ? 2 : 3) : (left ? 4 : 5));
        ((InfoActivity) requireActivity()).markEditLauncher.launch(intent);
    }

    /**
     * Called by the preset buttons through onClick and by the custom-timer dialog, so both paths
     * share the same running and stopped rules.
     */
    private void startCountdown(long rawTimeMs) {
        // While running, only the absolute end time (countdownEnd) moves. While stopped, the preset
        // duration (countdownDuration) is replaced and shown at once.
        if (regatta.countdownRunning) {
            // Because the new end is measured from now, pressing a 5-minute preset while running
            // restarts the count at 5:00 from the press, whatever was left.
            regatta.countdownEnd = System.currentTimeMillis() + rawTimeMs;
            regatta.clearFlags();
        } else {
            regatta.countdownDuration = rawTimeMs;
            regatta.clearFlags();
            // lastTimeMs mirrors the new preset so that a later start or reset begins from this
            // value.
            regatta.lastTimeMs = regatta.countdownDuration;
            updateCountdownDisplay(regatta.lastTimeMs);
        }
    }
    /**
     * Fills the distance, speed, time-to-kill and mark read-outs from NavigationManager, and
     * raises the arrival and start-summary dialogs. It returns at once unless navigating is set.
     * forceImmediate makes the manager recompute legState first and is passed after user actions;
     * refresh passes false and uses the state as it stands.
     */
    private void refreshRegattaState(boolean forceImmediate) {
        if ((!regatta.navigating)) return;
        if (forceImmediate) regatta.updateLegState();
        // Before the start or after arrival, the view depends on whether the boat is inside the
        // route sector. Other leg states fall to the RUNNING branch or leave the view unchanged.
        if ((regatta.legState == NavigationManager.LegState.WAITING) || (regatta.legState == NavigationManager.LegState.ARRIVED)) {
            if (regatta.inRouteSector) {
                // When waiting or arrived inside the route sector, distance and SOG are shown only
                // while the countdown still runs (remainingMs < 0); otherwise, or with the alarm
                // off, the wrong-side warning is shown.
                if (regatta.countdownRunning) {
                    if (regatta.remainingMs < 0) {
                        distanceSogView.setValues(String.format(Locale.US, "%1.0f", regatta.distanceToLine), regatta.speedDisplay.value, 0, 0);
                    } else {
                        distanceSogView.setValues(getString(R.string.regatta_wrong), getString(R.string.regatta_side), Color.RED, Color.RED);
                    }
                } else {
                    distanceSogView.setValues(getString(R.string.regatta_wrong), getString(R.string.regatta_side), Color.RED, Color.RED);
                }
            } else {
                // Outside the route sector the plain distance and speed are shown, whatever the
                // countdown state.
                distanceSogView.setValues(String.format(Locale.US, "%1.0f", regatta.distanceToLine), regatta.speedDisplay.value, 0, 0);
            }

        } else if (regatta.legState == NavigationManager.LegState.RUNNING) {
            // While a leg runs, the distance and speed are shown with default colours, with no
            // wrong-side check.
            distanceSogView.setValues(String.format(Locale.US, "%1.0f", regatta.distanceToLine), regatta.speedDisplay.value, 0, 0);
        }

        // The flag is cleared before the dialog is built, so later refreshes do not stack another
        // arrival dialog while this one is open.
        if (regatta.arrivalPending) {
            regatta.arrivalPending = false;
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.regatta_confirmArrivalDetection)
                    .setMessage(regatta.arrivalText)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        // Confirming the arrival stops and resets the countdown and unlocks the
                        // controls. It puts the leg back to WAITING and raises startPending so the
                        // next premium refresh shows the race summary.
                        public void onClick(DialogInterface dialog, int which) {
                            resetRegatta();
                            setPlayPauseIcon(regatta.countdownRunning);
                            updateViewVisibility();
                            regatta.timerLocked = false;
                            updateLockState();
                            regatta.legState = NavigationManager.LegState.WAITING;
                            regatta.startPending = true;
                            ImmersiveMode.setImmersive(getActivity(), true);
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        // Cancelling ignores the detected arrival: the countdown flag and the
                        // RUNNING leg state are restored so timing goes on.
                        public void onClick(DialogInterface dialog, int which) {
                            regatta.countdownRunning = true;
                            regatta.legState = NavigationManager.LegState.RUNNING;
                            ImmersiveMode.setImmersive(getActivity(), true);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
        // The summary is only consumed for premium users, so for others startPending stays raised.
        if (regatta.isPremium() && regatta.startPending) {
            regatta.startPending = false;
            String summary = getString(R.string.regatta_departure) + " : " + regatta.startText;
            // The arrival line is appended only when both finish marks have a location; a
            // start-only course shows just the departure text.
            if (regatta.finishLeftMark.hasLocation() && regatta.finishRightMark.hasLocation()) {
                summary = summary + "\n" + getString(R.string.regatta_arrival) + " : " + regatta.arrivalText;
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.regatta_summup)
                    .setMessage(summary)
                    .setPositiveButton(R.string.common_ok, null)
                    .create()
                    .show();
        }

        // The time-to-kill and VMC read-outs are premium-only and computed only while the
        // countdown flag is set.
        if (regatta.isPremium()) {
            if (regatta.countdownRunning) {
                if (regatta.legState == NavigationManager.LegState.WAITING) {
                    // cosineToLeg compares the boat's heading with the bearing to arrivalLocation.
                    // Example: heading 10° and bearing 70° give cos(-60°) = 0.5, so half of the
                    // boat speed counts toward the leg; any angle beyond 90° makes it zero or
                    // negative.
                    float bearing = regatta.currentPosition.location.getBearing();
                    cosineToLeg = Math.cos(Math.toRadians(bearing - regatta.currentPosition.location.bearingTo(regatta.arrivalLocation)));
                    if (cosineToLeg > 0) {
                        // Ideal speed is the distance to the line divided by the distance made
                        // good per second along the leg, scaled to display units. Example: 300 m,
                        // remainingMs 60000, cosine 1 gives 300 / 60 = 5 m/s before the speed
                        // factor. remainingMs 0 divides by zero, but the text is then replaced by
                        // "---" below.
                        idealSpeed = regatta.distanceToLine / ((double) regatta.remainingMs * cosineToLeg / 1000)*settings.getSpeedFactor();
                        // Values below 100 keep one decimal and larger ones none. Example: 5.43
                        // shows as "5.4" and 123.4 as "123".
                        if (idealSpeed < 100) idealSpeedText = String.format(Locale.US, "%1.1f", idealSpeed);
                        else idealSpeedText = String.format(Locale.US, "%1.0f", idealSpeed);

                        // Seconds to reach the line at the current speed projected on the leg.
                        // Example: 300 m at 5 m/s with cosine 0.5 gives 300 / 2.5 = 120 s. At zero
                        // speed Java double division yields Infinity, and the text below then
                        // becomes the infinity pair.
                        timeToLine = ((double) regatta.distanceToLine) / (cosineToLeg * (double) regatta.currentPosition.location.getSpeed());
                        // Seconds still to kill (positive) or to make up (negative) before the
                        // gun. Integer division drops the sub-second part of remainingMs.
                        absRemainingSeconds = regatta.remainingMs / 1000L - timeToLine;
                        // A negative balance means the line would be reached after the gun, so the
                        // boat must hurry rather than kill time.
                        isLate = absRemainingSeconds < 0;
                        // Rounded to whole seconds first, so that 59.7 s shows as 1:00, not 00:60.
                        absRemainingSeconds = Math.round(Math.abs(absRemainingSeconds));
                        // Beyond an hour the text is two infinity signs around a colon; this also
                        // catches the infinite case, because Math.round of Infinity returns
                        // Long.MAX_VALUE.
                        if (absRemainingSeconds > 3600) {
                            countdownText = "\u221E:\u221E";
                        } else if (absRemainingSeconds >= 60) {
                            // Minutes are padded to width two with a space and seconds to two
                            // digits. Example: 125 s gives 2 minutes and 125 - 120 = 5 seconds,
                            // shown as " 2:05".
                            countdownText = String.format(Locale.US, "%2d:%02.0f", (int) absRemainingSeconds / 60, Math.abs(absRemainingSeconds) - ((int) (absRemainingSeconds / 60)) * 60);
                        } else {
                            // Under a minute the minutes field is a literal "00". Example: 42 s
                            // shows as "00:42".
                            countdownText = String.format(Locale.US, "00:%02.0f", absRemainingSeconds);
                        }
                        if (regatta.remainingMs > 0) {
                            // Late shows the regatta_tts label in green; early shows the
                            // time-to-kill label in red. Either way the ideal speed goes with it.
                            if (isLate) {
                                ttkIdealSpeedView.setLabels(getString(R.string.regatta_tts), getString(R.string.regatta_idealSpeed), "s", settings.getSpeedLabel());
                                ttkIdealSpeedView.setValues(countdownText, idealSpeedText, Color.GREEN,0);

                            }
                            else {
                                ttkIdealSpeedView.setLabels(getString(R.string.regatta_ttk), getString(R.string.regatta_idealSpeed), "s", settings.getSpeedLabel());
                                ttkIdealSpeedView.setValues(countdownText, idealSpeedText, Color.RED,0);
                            }
                        } else {
                            // Once the countdown has reached zero or gone past it, both pre-start
                            // values show dashes.
                            ttkIdealSpeedView.setValues("---", "---", 0, 0);
                        }
                    } else {
                        // Heading more than 90° away from the leg replaces both values with the
                        // wrong-leg warning.
                        ttkIdealSpeedView.setValues(getString(R.string.regatta_wrong), getString(R.string.regatta_leg), 0, 0);
                    }
                } else if (regatta.legState == NavigationManager.LegState.RUNNING) {
                    if (regatta.finishLeftMark.hasLocation() && regatta.finishRightMark.hasLocation()) {
                        // The bearing from the boat to the arrival point is stored in
                        // arrivalLocation's own bearing field, then read back on the next line as
                        // the target direction.
                        regatta.arrivalLocation.setBearing(regatta.currentPosition.location.bearingTo(regatta.arrivalLocation));
                        // VMC is speed in display units times the cosine of the angle between the
                        // target bearing and the heading. Example: 6 m/s with a speed factor of 1
                        // and 60° off gives 6 × 0.5 = 3.0.
                        velocityMadeGood = regatta.currentPosition.location.getSpeed()*settings.getSpeedFactor() * Math.cos(Math.toRadians(regatta.arrivalLocation.getBearing() - regatta.currentPosition.location.getBearing()));
                        ttkIdealSpeedView.setLabels("  ", getString(R.string.mob_vmc), "s", settings.getSpeedLabel());
                        ttkIdealSpeedView.setValues("---", String.format(Locale.US, "%1.1f", velocityMadeGood), 0, 0);
                    } else {
                        // Without a complete finish line there is nothing to make good toward, so
                        // the VMC value shows dashes.
                        ttkIdealSpeedView.setLabels("  ", getString(R.string.mob_vmc), "s", settings.getSpeedLabel());
                        ttkIdealSpeedView.setValues("---", "---", 0, 0);
                    }
                }
            }
        }

        // The mark distance panel is only filled while showMarkDistances is true; the distance button
        // toggles that flag.
        if (regatta.showMarkDistances) {
            // waypointLocation is reused as a scratch Location for each mark in turn; its
            // coordinates are overwritten before every distance and bearing call.
            if (regatta.startLeftMark.hasLocation()) {
                regatta.waypointLocation.setLatitude(regatta.startLeftMark.getLatLng().latitude);
                regatta.waypointLocation.setLongitude(regatta.startLeftMark.getLatLng().longitude);
                lastDistance = regatta.currentPosition.location.distanceTo(regatta.waypointLocation);
                lastDistanceText = String.format(Locale.US, "%1.0f", lastDistance);
                startLeftDistance.setTexts(lastDistanceText, lastDistanceText);
                // bearingTo returns degrees in the range -180 to 180. Adding 360 and taking the
                // remainder maps it to 0–360; for example -90 becomes 270 and 45 stays 45.
                lastLeftBearing = (regatta.currentPosition.location.bearingTo(regatta.waypointLocation) + 360) % 360;
                lastBearingText = String.format(Locale.US, "%1.0f", lastLeftBearing);
                startLeftBearing.setTexts(lastBearingText, "999");
            } else {
                // A mark with no location shows dashes for both its distance and its bearing.
                startLeftDistance.setTexts("---","------");
                startLeftBearing.setTexts("---","999");
            }
            if (regatta.startRightMark.hasLocation()) {
                regatta.waypointLocation.setLatitude(regatta.startRightMark.getLatLng().latitude);
                regatta.waypointLocation.setLongitude(regatta.startRightMark.getLatLng().longitude);
                lastDistance = regatta.currentPosition.location.distanceTo(regatta.waypointLocation);
                lastDistanceText = String.format(Locale.US, "%1.0f", lastDistance);
                startRightDistance.setTexts(lastDistanceText, lastDistanceText);
                lastRightBearing = (regatta.currentPosition.location.bearingTo(regatta.waypointLocation) + 360) % 360;
                lastBearingText = String.format(Locale.US, "%1.0f", lastRightBearing);
                startRightBearing.setTexts(lastBearingText, "999");
            } else {
                startRightDistance.setTexts("---","------");
                startRightBearing.setTexts("---","999");
            }
            if (regatta.startLeftMark.hasLocation() && regatta.startRightMark.hasLocation()) {
                // The start line length is the distance between the two start marks, and it is
                // shown only when both exist.
                lastDistance = regatta.startLeftMark.getLocation().distanceTo(regatta.startRightMark.getLocation());
                lastDistanceText = String.format(Locale.US, "%1.0f", lastDistance);
                startInterDistance.setTexts(lastDistanceText, lastDistanceText);
            } else
                startInterDistance.setTexts("---", "------");

            // The finish marks follow the same steps as the start marks, with the results going to
            // the arrival panel.
            if (regatta.finishLeftMark.hasLocation()) {
                regatta.waypointLocation.setLatitude(regatta.finishLeftMark.getLatLng().latitude);
                regatta.waypointLocation.setLongitude(regatta.finishLeftMark.getLatLng().longitude);
                lastDistance = regatta.currentPosition.location.distanceTo(regatta.waypointLocation);
                lastDistanceText = String.format(Locale.US, "%1.0f", lastDistance);
                arrivalLeftDistance.setTexts(lastDistanceText, lastDistanceText);
                lastLeftBearing = (regatta.currentPosition.location.bearingTo(regatta.waypointLocation) + 360) % 360;
                lastBearingText = String.format(Locale.US, "%1.0f", lastLeftBearing);
                arrivalLeftBearing.setTexts(lastBearingText, "999");
            } else {
                arrivalLeftDistance.setTexts("---","------");
                arrivalLeftBearing.setTexts("---","999");
            }
            if (regatta.finishRightMark.hasLocation()) {
                regatta.waypointLocation.setLatitude(regatta.finishRightMark.getLatLng().latitude);
                regatta.waypointLocation.setLongitude(regatta.finishRightMark.getLatLng().longitude);
                lastDistance = regatta.currentPosition.location.distanceTo(regatta.waypointLocation);
                lastDistanceText = String.format(Locale.US, "%1.0f", lastDistance);
                arrivalRightDistance.setTexts(lastDistanceText, lastDistanceText);
                lastRightBearing = (regatta.currentPosition.location.bearingTo(regatta.waypointLocation) + 360) % 360;
                lastBearingText = String.format(Locale.US, "%1.0f", lastRightBearing);
                arrivalRightBearing.setTexts(lastBearingText, "999");
            } else {
                arrivalRightDistance.setTexts("---","------");
                arrivalRightBearing.setTexts("---","999");
            }
            // The finish line length is shown only when both finish marks have a location.
            if (regatta.finishLeftMark.hasLocation() && regatta.finishRightMark.hasLocation()) {
                lastDistance = regatta.finishLeftMark.getLocation().distanceTo(regatta.finishRightMark.getLocation());
                lastDistanceText = String.format(Locale.US, "%1.0f", lastDistance);
                arrivalInterDistance.setTexts(lastDistanceText, lastDistanceText);
            } else
                arrivalInterDistance.setTexts("---", "------");
        }
    }

    /**
     * Turns now and the target start into milliseconds since midnight. A target earlier than now
     * is taken as tomorrow. Example: now 23:50:00 and target 00:10:00 give then + 86400000, a
     * 20-minute gap, so it returns true. It returns false when the start is more than one hour
     * away.
     */
    private boolean isStartTimeNear(boolean checkOnly) {
        long now, then, diff;
        Calendar calendar = Calendar.getInstance();
        now = (calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)) * 1000;
        // The target start time of day is held in startHour (hours), startMinute (minutes) and
        // startSecond (seconds), as set by the clock picker in onClick; it uses the same scale as
        // now.
        then = (regatta.startHour * 3600 + regatta.startMinute * 60 + regatta.startSecond) * 1000;
        // Equal times are not pushed a day, so a target equal to now gives a zero gap and counts
        // as near.
        if (now > then) then = then + 86400000;
        diff = then - now;
        // The limit is inclusive: a gap of exactly 3600000 ms, one hour, still counts as near.
        if (diff > 3600000)
            return false;
        else {
            // Unless checkOnly is set, alarm 7 is scheduled with the remaining ms. The clock picker
            // passes true, the start button passes false.
            if (!checkOnly) {
                fragmentListener.scheduleAlarm(7, true, diff);
            }
            return true;
        }
    }

    /**
     * Each branch also requires the mark to have a location, so asking to delete an empty mark
     * changes nothing but still redraws and updates visibility.
     */
    private void removeMarkAt(boolean left, boolean departure) {
        if (left && departure && regatta.startLeftMark.hasLocation()) {
            regatta.removeWaypoint(regatta.startLeftMark);
            deleteDepartureMarkLeftButton.setVisibility(View.GONE);
        }
        if (!left && departure && regatta.startRightMark.hasLocation()) {
            regatta.removeWaypoint(regatta.startRightMark);
            deleteDepartureMarkRightButton.setVisibility(View.GONE);
        }

        if (left && !departure && regatta.finishLeftMark.hasLocation()) {
            regatta.removeWaypoint(regatta.finishLeftMark);
            deleteArrivalMarkLeftButton.setVisibility(View.GONE);

        }

        if (!left && !departure && regatta.finishRightMark.hasLocation()) {
            regatta.removeWaypoint(regatta.finishRightMark);
            deleteArrivalMarkRightButton.setVisibility(View.GONE);

        }
        // Redraws the map and recomputes visibility after any removal, so line graphics and panels
        // drop the deleted mark.
        mapManager.redrawAll();
        updateViewVisibility();
    }

    /**
     * Derives every panel and button visibility from the NavigationManager flags and mark
     * locations. It is called after nearly every state change and on each refresh, so visibility
     * set elsewhere is overwritten here.
     */
    private void updateViewVisibility() {
        //manage graph visibility
        if (regatta.startLeftMark.hasLocation() && regatta.startRightMark.hasLocation() && regatta.navigating) {
            distanceSogView.setVisibility(View.VISIBLE);
            if (regatta.countdownRunning && regatta.isPremium())
                ttkIdealSpeedView.setVisibility(View.VISIBLE);
            else
                ttkIdealSpeedView.setVisibility(View.GONE);
        }
        else {
            distanceSogView.setVisibility(View.GONE);
            ttkIdealSpeedView.setVisibility(View.GONE);
        }

        //button visibility
        resetButton.setVisibility(regatta.countdownPaused ? View.VISIBLE : View.GONE);
        // Sharing needs both start marks, because the share handler adds their ids without
        // checking for a location.
        if (regatta.startLeftMark.hasLocation() && regatta.startRightMark.hasLocation()) shareMarkButton.setVisibility(View.VISIBLE);
        else shareMarkButton.setVisibility(View.GONE);

        settingsButton.setVisibility(regatta.navigating ? View.VISIBLE : View.GONE);
        departureLeftLayout.setVisibility(regatta.navigating ? View.VISIBLE : View.GONE);
        departureRightLayout.setVisibility(regatta.navigating ? View.VISIBLE : View.GONE);

        // Each delete button follows whether its own mark currently has a location.
        deleteDepartureMarkLeftButton.setVisibility(regatta.startLeftMark.hasLocation() ? View.VISIBLE : View.GONE);
        deleteDepartureMarkRightButton.setVisibility(regatta.startRightMark.hasLocation() ? View.VISIBLE : View.GONE);
        arrivalLeftLayout.setVisibility(regatta.navigating ? View.VISIBLE : View.GONE);
        arrivalRightLayout.setVisibility(regatta.navigating ? View.VISIBLE : View.GONE);


        deleteArrivalMarkLeftButton.setVisibility(regatta.finishLeftMark.hasLocation() ? View.VISIBLE : View.GONE);
        deleteArrivalMarkRightButton.setVisibility(regatta.finishRightMark.hasLocation() ? View.VISIBLE : View.GONE);

        // Both distance panels follow showMarkDistances, which the distance button toggles.
        startDistanceLayout.setVisibility(regatta.showMarkDistances ? View.VISIBLE : View.GONE);
        arrivalDistanceLayout.setVisibility(regatta.showMarkDistances ? View.VISIBLE : View.GONE);
        distanceButton.setVisibility(regatta.navigating ? View.VISIBLE : View.GONE);

        // The button icon shows the opposite of the current state: the divider icon while the
        // panels are hidden and the off icon while they show.
        if (!regatta.showMarkDistances) distanceButton.setImageResource(R.drawable.divider);
        else distanceButton.setImageResource(R.drawable.keep_divider_off);
    }

    /**
     * Creates the fragment with no arguments; all of its state comes from the NavigationManager
     * singleton.
     */
    public static RegattaFragment newInstance() {
        RegattaFragment fragment = new RegattaFragment();
        return fragment;
    }

    /**
     * Lets the user pick which of the four marks to set; the choice index 0 to 3 maps to
     * openWaypointEditor's left and departure flags. With newPosition set, the given coordinates
     * are used. Otherwise the mark's current position is used, or the map camera centre if the
     * mark is empty. The map long-press handler is the caller that passes true.
     */
    private void showMarkTypeDialog(boolean newPosition, double lat, double lng) {
        CharSequence[] markChoice = {
                getString(R.string.regatta_leftMark),
                getString(R.string.regatta_rightMark),
                getString(R.string.regatta_leftArMark),
                getString(R.string.regatta_rightArMark)
        };
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.regatta_whichMarkToSet)
                .setSingleChoiceItems(markChoice, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0: //depart left
                                if (newPosition) openWaypointEditor(true, true, lat, lng);
                                else{
                                    if (regatta.startLeftMark.hasLocation())
                                        openWaypointEditor(true, true, regatta.startLeftMark.getLatLng().latitude, regatta.startLeftMark.getLatLng().longitude);
                                    else
                                        openWaypointEditor(true, true, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                                }
                                break;
                            case 1: //depart right
                                if (newPosition) openWaypointEditor(false, true, lat, lng);
                                else{
                                    if (regatta.startRightMark.hasLocation())
                                        openWaypointEditor(false, true, regatta.startRightMark.getLatLng().latitude, regatta.startRightMark.getLatLng().longitude);
                                    else
                                        openWaypointEditor(false, true, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                                }
                                break;
                            case 2: //arrival left
                                if (newPosition) openWaypointEditor(true, false, lat, lng);
                                else{
                                    if (regatta.finishLeftMark.hasLocation())
                                        openWaypointEditor(true, false, regatta.finishLeftMark.getLatLng().latitude, regatta.finishLeftMark.getLatLng().longitude);
                                    else
                                        openWaypointEditor(true, false, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                                }
                                break;
                            case 3: //arrival right
                                if (newPosition) openWaypointEditor(false,false,lat,lng);
                                else{
                                    if (regatta.finishRightMark.hasLocation())
                                        openWaypointEditor(false, false, regatta.finishRightMark.getLatLng().latitude, regatta.finishRightMark.getLatLng().longitude);
                                    else
                                        openWaypointEditor(false, false, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                                }
                                break;
                        }
                        // Immersive mode is restored on every way out of the dialog: a choice, the
                        // cancel button, or back and outside cancel.
                        dialog.dismiss();
                        ImmersiveMode.setImmersive(getActivity(), true);
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ImmersiveMode.setImmersive(getActivity(), true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ImmersiveMode.setImmersive(getActivity(), true);
                    }
                })
                .create()
                .show();
    }
    /**
     * Clearing fitRequested makes the first refresh after a new map becomes ready fit the camera
     * again.
     */
    private void clearMapReference() {
        map = null;
        mapManager.fitRequested = false;
    }

    /**
     * The button shows the custom minutes after a question mark; for example 12 minutes shows as
     * "?:12".
     */
    private void updateCustomButtonText() {
        buttonCustom.setText(String.format("?:%d", settings.getCustomTimer()));
    }

    /**
     * Cancels alarm 7, stops the countdown and shows the preset duration again. It zeroes
     * remainingMs, clears the pause and removes the status-bar notification. Callers set legState
     * themselves afterwards.
     */
    private void resetRegatta()
    {
        fragmentListener.scheduleAlarm(7, false, 0);
        regatta.countdownRunning = false;
        regatta.lastTimeMs = regatta.countdownDuration;
        updateCountdownDisplay(regatta.lastTimeMs);
        regatta.remainingMs = 0;
        setPlayPauseIcon(regatta.countdownRunning);
        regatta.clearFlags();
        regatta.countdownPaused = false;
        fragmentListener.setNotification(false, "");
    }

    /**
     * Uses clickable and half alpha, not setEnabled. The lock, reset, clock and custom buttons are
     * left out, so they stay usable while locked.
     */
    private void setControlsEnabled(boolean enabled) {
        startPauseButton.setClickable(enabled);
        minusOneButton.setClickable(enabled);
        plusOneButton.setClickable(enabled);
        button10Minutes.setClickable(enabled);
        button8Minutes.setClickable(enabled);
        button5Minutes.setClickable(enabled);
        button4Minutes.setClickable(enabled);
        button1Minute.setClickable(enabled);
        gunButton.setClickable(enabled);

        // Update appearance for disabled state
        startPauseButton.setAlpha(enabled ? 1.0f : 0.5f);
        minusOneButton.setAlpha(enabled ? 1.0f : 0.5f);
        plusOneButton.setAlpha(enabled ? 1.0f : 0.5f);
        button10Minutes.setAlpha(enabled ? 1.0f : 0.5f);
        button8Minutes.setAlpha(enabled ? 1.0f : 0.5f);
        button5Minutes.setAlpha(enabled ? 1.0f : 0.5f);
        button4Minutes.setAlpha(enabled ? 1.0f : 0.5f);
        button1Minute.setAlpha(enabled ? 1.0f : 0.5f);
        gunButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Shows the pause icon while counting and the play icon while stopped or paused.
     */
    private void setPlayPauseIcon(boolean isPlaying) {
        if (isPlaying) {
            startPauseButton.setImageResource(R.drawable.keep_pause);
        } else {
            startPauseButton.setImageResource(R.drawable.keep_play);
        }
    }

    /**
     * Imports regatta marks and routes from a file given its URI.
     * Only content:// URIs are actually read.
     * @param activity This Activity's context
     * @param importUri The URI of the file as a String
     */
    public void importWaypoints(Activity activity, String importUri) {
        Uri uri = Uri.parse(importUri);
        if ( uri != null ) {
            // For file URIs only a File object is created and nothing is parsed, so both lists
            // stay empty and no import happens.
            File gpxFile = null;
            InputStream gpxInputStream = null;
            List<Waypoint> wptList = new ArrayList<Waypoint>();
            List<RouteEntry> rtList = new ArrayList<RouteEntry>();

            // check if this is a file or a content
            String uriScheme = uri.getScheme();

            if ( ContentResolver.SCHEME_FILE.equals( uriScheme )) {
                gpxFile = new File(uri.getPath());
            } else if ( ContentResolver.SCHEME_CONTENT.equals( uriScheme )) {
                ContentResolver cr = activity.getContentResolver();
                try {
                    gpxInputStream = cr.openInputStream(uri);
                    // The importer fills both lists from the opened stream; waypoints and routes
                    // are handled separately below.
                    GpxImporter.importWaypointsAndRoutes(getActivity(), gpxInputStream, wptList, rtList);
                } catch (FileNotFoundException fnfe) {
                    // After an open failure the lists stay empty, so the loops below do nothing
                    // and only the error toast shows.
                    FirebaseCrashlytics.getInstance().recordException(fnfe);

                    Toast.makeText(activity, R.string.daldeTor_impossibleToOpenFile,
                            Toast.LENGTH_LONG).show();
                }
            }
            String imported="";

            for (Waypoint waypoint : wptList) {
                // Only waypoints whose type is 3, 4, 10 or 11 are imported. These are the type
                // values placeMark gives the start left, start right, finish left and finish right
                // marks.
                if (waypoint.getType() == 4 || waypoint.getType() == 11 || waypoint.getType() == 3 || waypoint.getType() == 10) {

                    // Names are joined with commas so one toast lists every imported mark.
                    if (imported!="") imported = imported+", ";
                    imported = imported + waypoint.getName();
                    WaypointImporter.importWaypoint(activity, waypoint, false);
                }
            }
            if (imported!="") Toast.makeText(activity, String.format("%s: %s",imported,activity.getString(R.string.daldeTor_daldeTorSuccessful)), Toast.LENGTH_LONG).show();
            // Each route is imported. The last argument is true only when the file holds exactly
            // one route.
            for (RouteEntry routeEntry : rtList) WaypointImporter.importGroup(activity, routeEntry, true, rtList.size() == 1);

            // The first route is read back from the database by the id on its RouteEntry and
            // activated. The database is opened before the query and closed after loading.
            if (rtList.size() > 0) {
                RouteDatabase db = RouteDatabase.getInstance(activity);
                db.openDatabase();
                Cursor cursor = db.getRouteById(rtList.get(0).id);
                Route routeInfo = new Route();
                db.loadRoute(cursor, routeInfo);
                db.closeDatabase();
                regatta.activateRoute(routeInfo, true);
            }
        }

    }
    /**
     * Places one of the four marks from an editor result code (2 start left, 3 start right, 4
     * finish left, 5 finish right). An existing mark is moved and updated in the database. An
     * empty mark is configured with its name and type, inserted, and given the new id, and its
     * delete button is shown. Other codes change no mark but still redraw.
     */
    public void placeMark(int type, double lat, double lng) {
        switch (type) {
            case 2:
                if (regatta.startLeftMark.hasLocation()) {
                    regatta.startLeftMark.setLatLng(new LatLng(lat, lng));
                    regatta.updateWaypointInDb(regatta.startLeftMark);
                } else {
                    // The start left mark gets type 3 and the start right type 4; the finish marks
                    // get 10 and 11. These are the same types importWaypoints accepts.
                    regatta.startLeftMark.configure(0, getActivity().getString(R.string.regatta_leftMark), new LatLng(lat, lng), true, 3, false);
                    long id = regatta.insertWaypoint(regatta.startLeftMark);
                    regatta.startLeftMark.setId(id);
                    deleteDepartureMarkLeftButton.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (regatta.startRightMark.hasLocation()) {
                    regatta.startRightMark.setLatLng(new LatLng(lat, lng));
                    regatta.updateWaypointInDb(regatta.startRightMark);
                } else {
                    regatta.startRightMark.configure(0, getActivity().getString(R.string.regatta_rightMark), new LatLng(lat, lng), true, 4, false);
                    long id = regatta.insertWaypoint(regatta.startRightMark);
                    regatta.startRightMark.setId(id);
                    deleteDepartureMarkRightButton.setVisibility(View.VISIBLE);
                }
                break;

            case 4:
                if (regatta.finishLeftMark.hasLocation()) {
                    regatta.finishLeftMark.setLatLng(new LatLng(lat, lng));
                    regatta.updateWaypointInDb(regatta.finishLeftMark);
                } else {
                    regatta.finishLeftMark.configure(0, getActivity().getString(R.string.regatta_leftArMark), new LatLng(lat, lng), true, 10, false);
                    long id = regatta.insertWaypoint(regatta.finishLeftMark);
                    regatta.finishLeftMark.setId(id);
                    deleteArrivalMarkLeftButton.setVisibility(View.VISIBLE);
                }
                break;

            case 5:
                if (regatta.finishRightMark.hasLocation()) {
                    regatta.finishRightMark.setLatLng(new LatLng(lat, lng));
                    regatta.updateWaypointInDb(regatta.finishRightMark);
                } else {
                    regatta.finishRightMark.configure(0, getActivity().getString(R.string.regatta_rightArMark), new LatLng(lat, lng), true, 11, false);
                    long id = regatta.insertWaypoint(regatta.finishRightMark);
                    regatta.finishRightMark.setId(id );
                    deleteArrivalMarkRightButton.setVisibility(View.VISIBLE);
                }
                break;

        }
        // After any placement the camera is refitted and the map redrawn, then visibility and a
        // forced state refresh follow, so the read-outs use the new line.
        mapManager.fitCamera(false);
        mapManager.redrawAll();
        updateViewVisibility();
        refreshRegattaState(true);

    }
    /**
     * Safe to call before onCreateView: with no timer view it does nothing.
     */
    public void clearTimerView() {
        if (timerView != null)
        {
            timerView.setErrorColor();
        }
    }
    /**
     * The null checks let this run before onCreate or onCreateView have set the fields. Locked
     * disables the countdown controls and hides the adjust row; unlocked reverses both.
     */
    public void updateLockState() {
        if (regatta == null || lockButton == null) return;
        if (regatta.timerLocked) {
            lockButton.setImageResource(android.R.drawable.ic_secure);
            setControlsEnabled(false);
            adjustLayout.setVisibility(View.GONE);
        } else {
            lockButton.setImageResource(android.R.drawable.ic_partial_secure);
            setControlsEnabled(true);
            adjustLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In clock mode with the countdown stopped, it shows the target start time as hh:mm:ss.
     * Otherwise NavigationManager formats timeMs into elapsedText, which is then shown. It returns
     * early if the manager is not yet set.
     */
    public void updateCountdownDisplay(long timeMs) {
        if (regatta == null) return;
        if (regatta.clockMode && !regatta.countdownRunning) {
            if (timerView != null) {
                timerView.setTexts(String.format(Locale.US, "%02d:%02d:%02d", regatta.startHour, regatta.startMinute, regatta.startSecond), "99:99:99");
            }
        } else {
            regatta.formatElapsed(timeMs);
            if (timerView != null) {
                timerView.setText(regatta.elapsedText);
            }
        }
    }

    /**
     * The time argument is not used: the text comes from elapsedText, formatted beforehand by the
     * manager, and it is shown only while the countdown runs.
     */
    public void refreshTimerText(long time) {
        if (regatta != null && regatta.countdownRunning && timerView != null) {
            timerView.setText(regatta.elapsedText);
        }
    }

    /**
     * Exports the marks and route whose ids the share button collected into markIds and routeIds.
     */
    public void exportMarks(Uri uri) {
        GpxKmlExporter.exportWithPrompt(getActivity(), uri, markIds, routeIds);
    }

    /**
     * Updates the map and all read-outs, but only once the map is ready. The camera is fitted on
     * the first call after fitRequested is cleared. Then either a full redraw or an incremental
     * update runs, followed by the state refresh, visibility, mark lines and a release of the
     * renderer.
     */
    @Override
    public void refresh() {
        if (map != null) {
            if (!mapManager.fitRequested) {
                mapManager.fitCamera(false);
            }
            // The full redraw is skipped while tracking is paused, for example during a marker
            // drag, so the counter keeps climbing until tracking resumes.
            if ((refreshCounter > getResources().getInteger(R.integer.colorRecalculation)) && (!regatta.trackingPaused)){
                refreshCounter = 0;
                mapManager.redrawAll();
            } else {
                // An incremental pass adds only the current point and redraws the speed vectors
                // and prediction line, and counts toward the next full redraw.
                mapManager.addCurrentPoint();
                refreshCounter++;
                mapManager.drawSpeedVectors();
                mapManager.drawPredictionLine();
            }
            refreshRegattaState(false);
            updateViewVisibility();
            mapManager.drawMarkLines();
            mapManager.release();
        }

    }

    /**
     * Throws at attach time if the host activity does not implement RegattaFragmentListener, so
     * later listener calls can assume it is set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RegattaFragmentListener) {
            fragmentListener = (RegattaFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.regattaStartPause) {
            // The running flag is toggled first and then reverted below if a clock-mode start is
            // refused.
            regatta.countdownRunning = !regatta.countdownRunning;
            if (regatta.countdownRunning) {
                // In clock mode a start is accepted only when the target time is within an hour;
                // the alarm is then scheduled with the gap and the controls are locked.
                if (regatta.clockMode) {
                    boolean result = isStartTimeNear(false);
                    if (result == false) {
                        new AlertDialog.Builder(getContext()).setTitle(R.string.regatta_clockBadlySet).setPositiveButton(R.string.common_ok, null).show();
                        // A refused clock start puts the flag back, so the icon set afterwards
                        // still shows play.
                        regatta.countdownRunning = false;
                    } else {
                        regatta.timerLocked = true;
                        updateLockState();
                    }
                } else {
                    // countdownPaused marks a paused countdown, so resuming uses the remaining
                    // remainingMs instead of restarting from lastTimeMs.
                    if (regatta.countdownPaused) {
                        fragmentListener.scheduleAlarm(7, true, regatta.remainingMs);
                    } else {
                        fragmentListener.scheduleAlarm(7, true, regatta.lastTimeMs);

                        // Only a fresh start resets the leg to WAITING; resuming from a pause
                        // keeps the current leg state.
                        regatta.legState = NavigationManager.LegState.WAITING;
                    }
                    regatta.timerLocked = true;
                    updateLockState();

                }
                regatta.countdownPaused = false;
            } else {
                // Pausing marks the countdown as paused and cancels alarm 7. The visibility update
                // after it then shows the reset button.
                regatta.countdownPaused = true;
                fragmentListener.scheduleAlarm(7, false, 0);
            }
            setPlayPauseIcon(regatta.countdownRunning);
            updateViewVisibility();

        } else if (v.getId() == R.id.regattaReset) {
            // Reset stops everything through resetRegatta and then puts the leg back to WAITING.
            resetRegatta();
            setPlayPauseIcon(regatta.countdownRunning);
            updateViewVisibility();
            regatta.legState = NavigationManager.LegState.WAITING;
        } else if (v.getId() == R.id.regattaLock) {
            // The lock toggles only while counting; when stopped, pressing it always unlocks.
            if (regatta.countdownRunning) regatta.timerLocked = !regatta.timerLocked;
            else regatta.timerLocked = false;
            updateLockState();
        } else if (v.getId() == R.id.buttonMinus1 || v.getId() == R.id.buttonPlus1) {
            // Minus and plus move the time by one second. Example: a stopped 5:00 preset becomes
            // 4:59 after one minus press.
            long deltaMs = 0;
            switch (v.getId()) {
                case R.id.buttonMinus1:
                    deltaMs = -1000;
                    break;
                case R.id.buttonPlus1:
                    deltaMs = 1000;
                    break;
            }
            // A running count shifts its absolute end time; a stopped one shifts its preset and
            // redraws it at once.
            if (regatta.countdownRunning) {
                regatta.countdownEnd += deltaMs;
                regatta.clearFlags();
            } else {
                regatta.countdownDuration += deltaMs;
                regatta.clearFlags();
                regatta.lastTimeMs = regatta.countdownDuration;
                updateCountdownDisplay(regatta.lastTimeMs);
            }
        } else if (v.getId() == R.id.regattaGun) {
            // The gun snaps the remaining time to the nearest whole minute. Example: 3:42 left is
            // 222000 ms; the remainder 42000 is above 30000, so 18000 is added to reach 4:00. A
            // remainder of exactly 30000 rounds down. It does nothing once the count has reached
            // zero.
            if (regatta.remainingMs>0) {
                long remainder = regatta.remainingMs % 60000L;
                if (remainder > 30000)
                    regatta.remainingMs += 60000L - remainder;
                else
                    regatta.remainingMs -= remainder;
                // countdownEnd is reset as the absolute end time, so the running countdown follows
                // the snapped value, and the lock is re-engaged.
                regatta.countdownEnd = System.currentTimeMillis() + regatta.remainingMs;
                regatta.clearFlags();
                regatta.timerLocked = true;
                updateLockState();
            }
        }else if (v.getId() == R.id.buttonClock) {
            // The picker opens on the current hour and minute with seconds at zero, in 24-hour
            // format.
            Calendar mcurrentTime = Calendar.getInstance();
            SecondTimePickerDialog mTimePicker;
            mTimePicker = new SecondTimePickerDialog(getContext(), new SecondTimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(SecondTimePicker timePicker, int selectedHour, int selectedMinute, int selectedSecond) {
                    regatta.startHour = selectedHour;
                    regatta.startMinute = selectedMinute;
                    regatta.startSecond = selectedSecond;
                    // Choosing a time switches to clock mode with the leg WAITING and shows the
                    // target. The near check here only warns and schedules nothing; the alarm is
                    // set when start is pressed.
                    regatta.clockMode = true;
                    regatta.legState = NavigationManager.LegState.WAITING;
                    updateCountdownDisplay(0);
                    boolean result = isStartTimeNear(true);
                    if (!result)
                        new AlertDialog.Builder(getContext()).setTitle(R.string.regatta_clockBadlySet).setPositiveButton(R.string.common_ok, null).show();
                }
            }, mcurrentTime.get(Calendar.HOUR_OF_DAY), mcurrentTime.get(Calendar.MINUTE), 0, true);//Yes 24 hour time
            mTimePicker.show();
        } else {
                // Any other id is a preset or custom button; choosing one leaves clock mode,
                // starts or replaces the countdown and sets the leg to WAITING.
                long delayMs = 0;
                regatta.clockMode = false;
                switch (v.getId()) {
                    case R.id.button1Minute:
                        delayMs = 60000;
                        break;
                    case R.id.button4Minutes:
                        delayMs = 240000;
                        break;
                    case R.id.button5Minutes:
                        delayMs = 300000;
                        break;
                    case R.id.button8Minutes:
                        delayMs = 480000;
                        break;
                    case R.id.button10Minutes:
                        delayMs = 600000;
                        break;
                    case R.id.buttonCustom:
                        // The custom value is in minutes; the picker caps it at 60, and 60 × 60000
                        // still fits in an int.
                        delayMs = settings.getCustomTimer() * 60000;
                        Toast.makeText(getContext(),R.string.regatta_customButtonMessage, Toast.LENGTH_LONG).show();
                        break;
                }
                startCountdown(delayMs);
                regatta.legState = NavigationManager.LegState.WAITING;
            }
        // Every click handled here ends with a forced state refresh, so the read-outs follow the
        // change at once.
        refreshRegattaState(true);
    }

    /**
     * Fetches the renderer, the race state and the settings before any view exists, since
     * onCreateView and its listeners use all three.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapManager = new MapRenderer(false, getActivity());
        regatta = NavigationManager.getInstance(getContext());
        settings = AppSettings.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Applies the chosen application language before inflation, so the strings read below come
        // from it.
        AppUtils.applyLocale(settings.getApplicationLanguage(), getActivity(), Boolean.FALSE);

        View rootView = inflater.inflate(R.layout.fragment_regatta, container, false);

        mainLayout = (LinearLayout) rootView.findViewById(R.id.mainLayout);

        timerView = (FredGenericGraph) rootView.findViewById(R.id.timerView);
        distanceSogView = (FredRegattaGraph) rootView.findViewById(R.id.distanceSogView);
        // Labels are set once here, with units from the settings. The time-to-kill graph's labels
        // are later switched between late and early in refreshRegattaState.
        distanceSogView.setLabels(getString(R.string.regatta_distanceToLine), getString(R.string.pos_sogLabel), "m", settings.getSpeedLabel());
        ttkIdealSpeedView = (FredRegattaGraph) rootView.findViewById(R.id.ttkIdealSpeedView);
        ttkIdealSpeedView.setLabels(getString(R.string.regatta_ttk), getString(R.string.regatta_idealSpeed), "s", settings.getSpeedLabel());

        countDownLayout = (LinearLayout) rootView.findViewById(R.id.countDownLayout);

        adjustLayout = (LinearLayout) rootView.findViewById(R.id.regatta_adjustLayout);

        lockButton = (ImageButton) rootView.findViewById(R.id.regattaLock);
        lockButton.setOnClickListener(this);

        gunButton = (ImageButton) rootView.findViewById(R.id.regattaGun);
        // The gun, custom and clock buttons are hidden for non-premium users.
        if (!regatta.isPremium()) gunButton.setVisibility(View.GONE);
        gunButton.setOnClickListener(this);

        startPauseButton = (ImageButton) rootView.findViewById(R.id.regattaStartPause);
        startPauseButton.setOnClickListener(this);
        resetButton = (ImageButton) rootView.findViewById(R.id.regattaReset);
        resetButton.setOnClickListener(this);

        minusOneButton = (Button) rootView.findViewById(R.id.buttonMinus1);
        minusOneButton.setOnClickListener(this);
        plusOneButton = (Button) rootView.findViewById(R.id.buttonPlus1);
        plusOneButton.setOnClickListener(this);


        button10Minutes = (Button) rootView.findViewById(R.id.button10Minutes);
        button10Minutes.setOnClickListener(this);
        button8Minutes = (Button) rootView.findViewById(R.id.button8Minutes);
        button8Minutes.setOnClickListener(this);
        button5Minutes = (Button) rootView.findViewById(R.id.button5Minutes);
        button5Minutes.setOnClickListener(this);
        button4Minutes = (Button) rootView.findViewById(R.id.button4Minutes);
        button4Minutes.setOnClickListener(this);
        button1Minute = (Button) rootView.findViewById(R.id.button1Minute);
        button1Minute.setOnClickListener(this);
        buttonCustom = (Button) rootView.findViewById(R.id.buttonCustom);
        buttonCustom.setOnClickListener(this);
        buttonCustom.setVisibility(regatta.isPremium() ? View.VISIBLE : View.GONE);
        updateCustomButtonText();
        // A long press lets the user pick 1 to 60 minutes; confirming stores the value, updates
        // the label and starts the countdown with it. Returning false leaves the long press
        // unconsumed, so Android also delivers the normal click on release.
        buttonCustom.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final NumberPicker customTimerPicker = new NumberPicker(getActivity());
                customTimerPicker.setMaxValue(60);
                customTimerPicker.setMinValue(1);
                customTimerPicker.setValue(settings.getCustomTimer());
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.regatta_chooseCountDownValue);
                builder.setMessage(R.string.regatta_chooseCountDownValueUnit);
                builder.setView(customTimerPicker);
                builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setCustomTimer(customTimerPicker.getValue());
                        updateCustomButtonText();
                        startCountdown(settings.getCustomTimer() * 60000);
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.create().show();
                return false;
            }
        });

        clockButton = (ImageButton) rootView.findViewById(R.id.buttonClock);
        if (!regatta.isPremium()) clockButton.setVisibility(View.GONE);
        clockButton.setOnClickListener(this);

        shareMarkButton = (FloatingActionButton) rootView.findViewById(R.id.shareRegattaMark);
        // Collects ids for export: the start marks always, the finish marks only when located, and
        // the active route when it has an id. It then opens the export dialog, whose result comes
        // back through exportMarks.
        shareMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markIds.clear();
                markIds.add(regatta.startLeftMark.getId());
                markIds.add(regatta.startRightMark.getId());
                if (regatta.finishLeftMark.hasLocation())
                    markIds.add(regatta.finishLeftMark.getId());
                if (regatta.finishRightMark.hasLocation())
                    markIds.add(regatta.finishRightMark.getId());
                routeIds.clear();
                if (regatta.activeRoute.hasId())
                    routeIds.add(regatta.activeRoute.getId());
                GpxKmlExporter.showExportDialog(getActivity(), getResources().getString(R.string.regatta_markFileName) + "_", true, 1);
            }
        });
        importMarkButton = (FloatingActionButton) rootView.findViewById(R.id.importRegattaMark);
        importMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmation it launches a content picker for any file type through the
                // host's import launcher; the chosen file reaches importWaypoints.
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.regatta_selectFile)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent importRouteIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                importRouteIntent.setType("*/*");
                                ((InfoActivity) requireActivity()).importFileLauncher.launch(importRouteIntent);  // Launch the import from external source
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .show();
            }
        });
        departureLeftLayout = (LinearLayout) rootView.findViewById(R.id.departureWaypointLayoutLeft);
        departureLeftLayout.setVisibility(regatta.navigating ? View.VISIBLE : View.GONE);
        departureRightLayout = (LinearLayout) rootView.findViewById(R.id.departureWaypointLayoutRight);
        departureRightLayout.setVisibility(regatta.navigating ? View.VISIBLE : View.GONE);
        addDepartureMarkLeftButton = (FloatingActionButton) rootView.findViewById(R.id.addDepartureMarkLeft);
        addDepartureMarkRightButton = (FloatingActionButton) rootView.findViewById(R.id.addDepartureMarkRight);

        View.OnClickListener addPointListener;
        // Each add button opens the editor on its mark: at the mark's position if it exists,
        // otherwise at the map camera centre.
        addPointListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.addDepartureMarkLeft:
                        if (regatta.startLeftMark.hasLocation())
                            openWaypointEditor(true, true, regatta.startLeftMark.getLatLng().latitude, regatta.startLeftMark.getLatLng().longitude);
                        else
                            openWaypointEditor(true, true, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                    break;

                    case R.id.addDepartureMarkRight:

                        if (regatta.startRightMark.hasLocation())
                            openWaypointEditor(false, true, regatta.startRightMark.getLatLng().latitude, regatta.startRightMark.getLatLng().longitude);
                        else {
                            openWaypointEditor(false, true, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                        }

                        break;
                    case R.id.addArrivalMarkLeft:

                        if (regatta.finishLeftMark.hasLocation())
                            openWaypointEditor(true, false, regatta.finishLeftMark.getLatLng().latitude, regatta.finishLeftMark.getLatLng().longitude);
                        else {
                            openWaypointEditor(true, false, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                        }

                        break;
                    case R.id.addArrivalMarkRight:

                        if (regatta.finishRightMark.hasLocation())
                            openWaypointEditor(false, false, regatta.finishRightMark.getLatLng().latitude, regatta.finishRightMark.getLatLng().longitude);
                        else{
                            openWaypointEditor(false, false, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                        }

                        break;
                }
            }
        };
        addDepartureMarkLeftButton.setOnClickListener(addPointListener);
        addDepartureMarkRightButton.setOnClickListener(addPointListener);

        deleteDepartureMarkLeftButton = (FloatingActionButton) rootView.findViewById(R.id.deleteDepartureMarkLeft);
        deleteDepartureMarkRightButton = (FloatingActionButton) rootView.findViewById(R.id.deleteDepartureMarkRight);

        View.OnClickListener onDeleteClickListener;
        // The side and line come from the pressed view's id, and the mark is removed only after
        // the user confirms.
        onDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean localLeft = (v.getId() == R.id.deleteDepartureMarkLeft) || (v.getId() == R.id.deleteArrivalMarkLeft);
                boolean localDepart = (v.getId() == R.id.deleteDepartureMarkLeft) || (v.getId() == R.id.deleteDepartureMarkRight);
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.regatta_deleteMark)
                        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeMarkAt(localLeft, localDepart);
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .show();
            }
        };

        deleteDepartureMarkLeftButton.setOnClickListener(onDeleteClickListener);
        deleteDepartureMarkRightButton.setOnClickListener(onDeleteClickListener);

        arrivalLeftLayout = (LinearLayout) rootView.findViewById(R.id.arrivalWaypointLayoutLeft);
        arrivalLeftLayout.setVisibility(regatta.navigating ? View.VISIBLE : View.GONE);
        arrivalRightLayout = (LinearLayout) rootView.findViewById(R.id.arrivalWaypointLayoutRight);
        arrivalRightLayout.setVisibility(regatta.navigating ? View.VISIBLE : View.GONE);

        addArrivalMarkLeftButton = (FloatingActionButton) rootView.findViewById(R.id.addArrivalMarkLeft);
        addArrivalMarkRightButton = (FloatingActionButton) rootView.findViewById(R.id.addArrivalMarkRight);
        addArrivalMarkLeftButton.setOnClickListener(addPointListener);
        addArrivalMarkRightButton.setOnClickListener(addPointListener);

        deleteArrivalMarkLeftButton = (FloatingActionButton) rootView.findViewById(R.id.deleteArrivalMarkLeft);
        deleteArrivalMarkRightButton = (FloatingActionButton) rootView.findViewById(R.id.deleteArrivalMarkRight);
        deleteArrivalMarkLeftButton.setOnClickListener(onDeleteClickListener);
        deleteArrivalMarkRightButton.setOnClickListener(onDeleteClickListener);

        // Restores the play icon and the timer text from the shared state, since the countdown may
        // have kept running while the view was gone.
        setPlayPauseIcon(regatta.countdownRunning);
        updateCountdownDisplay(regatta.lastTimeMs);

        //distance button and its layout

        distanceButton = rootView.findViewById(R.id.distanceButton);
        startDistanceLayout = (ConstraintLayout) rootView.findViewById(R.id.startDistanceLayout);
        startLeftDistance = (FredGenericWithTitleGraph) rootView.findViewById(R.id.startLeftDistance);
        startLeftBearing = (FredGenericWithTitleGraph) rootView.findViewById(R.id.startLeftBearing);
        startInterDistance = (FredGenericWithTitleGraph) rootView.findViewById(R.id.startInterDistance);
        startRightDistance = (FredGenericWithTitleGraph) rootView.findViewById(R.id.startRightDistance);
        startRightBearing = (FredGenericWithTitleGraph) rootView.findViewById(R.id.startRightBearing);
        String departure = requireActivity().getResources().getString(R.string.regatta_departure);
        String arrival = requireActivity().getResources().getString(R.string.regatta_arrival);
        String maxString;
        if (departure.length() < arrival.length()) maxString = arrival;
        else maxString = departure;
        ((FredGenericGraph) rootView.findViewById(R.id.startTitle)).setTexts(departure, maxString);
        ((FredGenericGraph) rootView.findViewById(R.id.arrivalTitle)).setTexts(arrival, maxString);

        startLeftDistance.setTitles(requireActivity().getResources().getString(R.string.regatta_distanceToMark), requireActivity().getResources().getString(R.string.regatta_distanceToMark));
        startLeftBearing.setTitles(requireActivity().getResources().getString(R.string.regatta_bearingToMark), requireActivity().getResources().getString(R.string.regatta_bearingToMark));
        startInterDistance.setTitles(requireActivity().getResources().getString(R.string.regatta_lineLength), requireActivity().getResources().getString(R.string.regatta_lineLength));
        startRightDistance.setTitles(requireActivity().getResources().getString(R.string.regatta_distanceToMark), requireActivity().getResources().getString(R.string.regatta_distanceToMark));
        startRightBearing.setTitles(requireActivity().getResources().getString(R.string.regatta_bearingToMark), requireActivity().getResources().getString(R.string.regatta_bearingToMark));

        arrivalDistanceLayout = (ConstraintLayout) rootView.findViewById(R.id.arrivalDistanceLayout);
        arrivalLeftDistance = (FredGenericWithTitleGraph) rootView.findViewById(R.id.arrivalLeftDistance);
        arrivalLeftBearing = (FredGenericWithTitleGraph) rootView.findViewById(R.id.arrivalLeftBearing);
        arrivalInterDistance = (FredGenericWithTitleGraph) rootView.findViewById(R.id.arrivalInterDistance);
        arrivalRightDistance = (FredGenericWithTitleGraph) rootView.findViewById(R.id.arrivalRightDistance);
        arrivalRightBearing = (FredGenericWithTitleGraph) rootView.findViewById(R.id.arrivalRightBearing);

        arrivalLeftDistance.setTitles(requireActivity().getResources().getString(R.string.regatta_distanceToMark), requireActivity().getResources().getString(R.string.regatta_distanceToMark));
        arrivalLeftBearing.setTitles(requireActivity().getResources().getString(R.string.regatta_bearingToMark), requireActivity().getResources().getString(R.string.regatta_bearingToMark));
        arrivalInterDistance.setTitles(requireActivity().getResources().getString(R.string.regatta_lineLength), requireActivity().getResources().getString(R.string.regatta_lineLength));
        arrivalRightDistance.setTitles(requireActivity().getResources().getString(R.string.regatta_distanceToMark), requireActivity().getResources().getString(R.string.regatta_distanceToMark));
        arrivalRightBearing.setTitles(requireActivity().getResources().getString(R.string.regatta_bearingToMark), requireActivity().getResources().getString(R.string.regatta_bearingToMark));

        // Toggles the mark-distance panels. When they are shown, refresh runs at once so they fill
        // without waiting for the next update.
        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regatta.showMarkDistances = !regatta.showMarkDistances;
                updateViewVisibility();
                if (regatta.showMarkDistances) refresh();
            }
        });
        settingsButton = (FloatingActionButton) rootView.findViewById(R.id.regattaSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The required number of line crossings ranges from 1 to 5 without wrapping, and
                // it is saved only when the user confirms.
                final NumberPicker nbOfLegsPicker = new NumberPicker(getContext());
                nbOfLegsPicker.setMinValue(1);
                nbOfLegsPicker.setMaxValue(5);
                nbOfLegsPicker.setWrapSelectorWheel(false);
                nbOfLegsPicker.setValue(regatta.requiredLegs);
               new AlertDialog.Builder(getContext())
                        .setMessage(R.string.regatta_arrivalQuestionNbCross)
                        .setView(nbOfLegsPicker)
                        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                regatta.requiredLegs = nbOfLegsPicker.getValue();
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .create()
                        .show();
            }
        });


        // The map loads asynchronously; every map listener is installed only once it is ready.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.frgMapRegatta);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                mapManager.onMapReady(map);

                map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        map.getCameraPosition();
                    }
                });
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Zoom limits are enforced each time the camera stops moving.
                        mapManager.limitZoom();
                    }
                });
                map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng location) {
                        // A long press on the map offers the four mark choices at the pressed
                        // position.
                        showMarkTypeDialog(true, location.latitude, location.longitude);
                    }
                });
                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                        // Tracking is paused during the drag so refresh does not do full
                        // redraws. The waypoint is taken from the marker's tag.
                        regatta.trackingPaused = true;
                        regatta.activeWaypoint = (Waypoint) marker.getTag();
                    }
                    @Override
                    public void onMarkerDrag(Marker marker) {
                        regatta.activeWaypoint = (Waypoint) marker.getTag();
                        regatta.trackingPaused = true;
                        // The waypoint follows the marker during the drag, and each step forces a
                        // state refresh so distances and bearings track it live.
                        regatta.activeWaypoint.setLatLng(marker.getPosition());
                        refreshRegattaState(true);
                    }
                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        // On drag end the new position is kept only in memory until the user
                        // answers. "No" reloads all marks and resumes tracking; "yes" leaves the
                        // pause to saveSelectedWaypoint.
                        regatta.activeWaypoint.setLatLng(marker.getPosition());
                        dragMarker = marker;
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.waypoint_saveMove)
                                .setCancelable(false)
                                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mapManager.saveSelectedWaypoint();
                                        mapManager.redrawAll();
                                        refreshRegattaState(true);
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        regatta.reloadAll();
                                        mapManager.redrawAll();
                                        regatta.trackingPaused = false;
                                        refreshRegattaState(true);
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .show();
                    }
                });
                // The first draw after the map is ready redraws everything, applies the style from
                // the settings and fits the camera.
                mapManager.redrawAll();
                mapManager.applyMapStyle(settings.getMapMode(), settings.getColorMode());
                mapManager.fitCamera(false);
            }
        });
        // The read-outs and visibility are set once at view creation, before the map is ready,
        // from the stored race state.
        refreshRegattaState(true);
        updateViewVisibility();
        AppUtils.applyThemeToViews(getContext(), mainLayout);
        updateLockState();
        return rootView;
    }

    /**
     * Drops the map reference so refresh and onPause skip map work once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearMapReference();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Saves the camera zoom and target into the shared state while the map exists.
        super.onPause();
        if (map != null) {
            regatta.regattaZoom = map.getCameraPosition().zoom;
            regatta.regattaTarget = map.getCameraPosition().target;
        }
    }

    @Override
    public void onResume() {
        // Redraws the map if it is already ready, restores immersive mode and logs a screen-view
        // event to Firebase Analytics.
        super.onResume();
        if (map != null) {
            mapManager.limitZoom();
            mapManager.redrawAll();
        }

        ImmersiveMode.setImmersive(getActivity(), true);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "RegattaFragment");
        FirebaseAnalytics.getInstance(requireActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * The host's callbacks. In this fragment scheduleAlarm is always called with alarm 7: true
     * with a delay in milliseconds to schedule it, false with 0 to cancel it. setNotification is
     * called here only to clear the status-bar label.
     */
    public interface RegattaFragmentListener {
        void scheduleAlarm(int alarmId, boolean schedule, long rawTimeMs);
        void setNotification(boolean permanentInStatusBar, String labelInStatusBar);
    }
}
