/*
 * Drives the main map screen. A Google Maps view, floating buttons and dialogs are wired to a
 * shared NavigationManager model, and drawing is handed to a MapRenderer. Button and marker
 * listeners change model state (divider, anchor, course alarm, goto target, active route) and then
 * usually call updateRouteVisibility and redrawAll, so the layout and overlays follow the model.
 * refresh does nothing until onMapReady has stored googleMap, and it mixes cheap incremental
 * drawing with periodic full redraws. Lifecycle methods save the camera on pause, reload waypoints
 * on resume and drop the map reference on destroy and detach.
 */
package app.map;

import app.ads.AppUtils;
import app.ads.GpxImporter;
import app.ads.GpxKmlExporter;
import app.ads.ImmersiveMode;
import app.ads.MapRenderer;
import app.attributes.AnchorSettings;
import app.db.RouteDatabase;
import app.model.AppSettings;
import app.model.NavigationManager;
import app.model.Route;
import app.model.Waypoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;

import com.telnodor.sailfreegps.AnchorActivity;
import com.telnodor.sailfreegps.CourseActivity;
import com.telnodor.sailfreegps.GoogleScaleView.MapScaleView;
import com.telnodor.sailfreegps.Graph.FredGenericGraph;
import com.telnodor.sailfreegps.Graph.FredSpeedScaleGraph;
import com.telnodor.sailfreegps.InfoActivity;
import com.telnodor.sailfreegps.PlaceManagement.PlaceActivity;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.WaypointManagement.EditWaypointActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;


import java.util.ArrayList;
import java.util.Locale;

public class MapFragment extends BaseFragment {

    /**
     * Screen names sent with the Firebase screen_view event. logScreenView picks one by mode, with
     * the anchor alarm ahead of a locked course.
     */
    private static final String SCREEN_NAME_MAP = "MapFragment";
    private static final String SCREEN_NAME_COURSE = "MapFragment_Course";
    private static final String SCREEN_NAME_ANCHOR = "MapFragment_Anchor";
    /**
     * Zoom used by moveCameraTo. zoomToMapLinkPoint uses two levels less, which gives 14.
     */
    private static final float DEFAULT_MAP_ZOOM = 16.0f;

    /**
     * Set in onAttach from the hosting context and cleared in onDetach. toggleGoto reports through
     * it.
     */
    private OnFragmentInteractionListener interactionListener;

    private SupportMapFragment mapFragment;
    /**
     * Null until the async map-ready callback fires, and null again after onDestroy or onDetach.
     * refresh, moveCameraTo, onPause, onResume, stopAnchor and stopCourse check it. Several button
     * listeners read it directly.
     */
    private GoogleMap googleMap = null;

    /**
     * Ends of the divider. In this class they are read, moved and finally removed and reset to
     * null by the divider toggle, but never given a marker; they are public.
     */
    public Marker fromMarker;
    public Marker toMarker;
    /**
     * Counts incremental refreshes since the last full redraw. Once it passes the
     * colorRecalculation resource value, refresh does a full redrawAll and resets it to zero.
     */
    private long colorRecalcCounter = 0;
    /**
     * Scratch locations reused by updateDistanceLabel and the divider toggle to measure the
     * divider without allocating per update.
     */
    private final Location fromLocation = new Location("");
    private final Location toLocation = new Location("");
    /**
     * Screen pixel positions of the dropped FROM marker and of the boat, filled only while
     * deciding whether FROM snaps onto the boat.
     */
    private Point fromPoint;
    private Point toPoint;
    private MapRenderer overlayManager;


    private NavigationManager model;
    private AnchorSettings anchorSettings;
    private AppSettings settings;
    /**
     * Output holders reused by updateEtaText for the remaining distance and the route value before
     * they are joined into one label.
     */
    private AppSettings.ValueDisplay distanceValue = new AppSettings.ValueDisplay();
    private AppSettings.ValueDisplay etaValue = new AppSettings.ValueDisplay();
    private String routeEtaText;
    private String dividerText;
    /**
     * Speed range of the displayed window (whole track or the last samples) and of the whole
     * track. updateSpeedScale sets all four on each call.
     */
    private double upperBound;
    private double lowerBound;
    private double fullLowerBound;
    private double fullUpperBound;
    /**
     * First sample index of the speed window, from computeStartIndex. It keeps its old value while
     * the scale covers the full track.
     */
    private int windowStartIndex;
    /**
     * Allowed range for model.angleDegrees, read from integer resources in onCreate. The threshold
     * step buttons clamp to it.
     */
    private int courseMinThreshold;
    private int courseMaxThreshold;
    /**
     * True once the action layout has been shown and animated. Repeated marker taps then skip the
     * scale animation until a hide resets it.
     */
    private boolean waypointActionShown = false;
    /**
     * Set when createOrUpdateWaypoint inserts a new waypoint. The next info window close consumes
     * it instead of clearing model.trackingPaused.
     */
    private boolean waypointAdded = false;

    private FloatingActionButton addWaypointButton;
    private FloatingActionButton dividerButton;
    private FloatingActionButton routeForwardButton, routeBackwardButton, routeStopButton,
            routeStartButton, routeDeleteButton, routeAddWaypointButton, routeReverseButton,
            routeDeleteWaypointButton;
    private FredGenericGraph routeInfoGraph;
    private FloatingActionButton anchorButton, anchorOnOffButton, extraTrackButton, mapSearchButton,
            anchorPlusButton, anchorMinusButton;
    private TextView anchorRadiusText;
    private TextView anchorRadiusTitleText;
    private SwitchCompat anchorPolygonSwitch;
    private FloatingActionButton courseButton, courseOnOffButton;
    private FloatingActionButton courseRouteMinusOneButton, courseRoutePlusOneButton,
            courseThresholdMinusOneButton, courseThresholdPlusOneButton, courseRouteMinusTenButton,
            courseRoutePlusTenButton, courseThresholdMinusTenButton, courseThresholdPlusTenButton;
    private FloatingActionButton gotoButton;
    private TextView courseRouteText, courseThresholdText;
    private TextView courseRouteTitleText, courseThresholdTitleText;
    private View anchorBorder1, anchorBorder2, anchorBorder3, anchorBorder4;
    private View courseBorder1, courseBorder2, courseBorder3, courseBorder4, courseBorder5;
    private FrameLayout courseTextLayout, anchorTextLayout;
    private LinearLayout anchorOnOffLayout, courseOnOffLayout;
    private ConstraintLayout anchorButtonLayout;
    private ConstraintLayout bottomScreenLayout;
    private LinearLayout topScreenLayout;
    private ConstraintLayout courseSettingsLayout;
    private LinearLayout waypointActionLayout;

    private FredGenericGraph sogCogGraph;
    private FredGenericGraph dividerInfoGraph;
    private FredSpeedScaleGraph speedScaleGraph;
    private MapScaleView scaleView;

    /**
     * One listener for the anchor radius and course step buttons, dispatched on view id. Only a
     * real radius change regenerates the ring and redraws the overlays. Bearing and threshold
     * changes only update the model and the label.
     */
    private final View.OnClickListener stepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean needsRedraw = false;
            switch (view.getId()) {
                case R.id.anchorButtonMinus:
                    // The radius moves by one metre within the anchor_minValue and anchor_maxValue
                    // resources. At a bound the press changes nothing, but the label is still
                    // rewritten.
                    if (settings.getAnchorRadius() > getResources().getInteger(R.integer.anchor_minValue)) {
                        settings.setAnchorRadius(settings.getAnchorRadius() - 1);
                        needsRedraw = true;
                    }
                    anchorRadiusText.setText(String.format(Locale.US, "%dm", settings.getAnchorRadius()));
                    break;
                case R.id.anchorButtonPlus:
                    if (settings.getAnchorRadius() < getResources().getInteger(R.integer.anchor_maxValue)) {
                        settings.setAnchorRadius(settings.getAnchorRadius() + 1);
                        needsRedraw = true;
                    }
                    anchorRadiusText.setText(String.format(Locale.US, "%dm", settings.getAnchorRadius()));
                    break;
                case R.id.courseRouteMinusOne:
                    // Adding 359 and taking the remainder subtracts one degree without going
                    // negative: 0 becomes 359 and 200 becomes 199.
                    model.courseBearingRef = (model.courseBearingRef + 359) % 360;
                    courseRouteText.setText(model.courseBearingRef + "°");
                    break;
                case R.id.courseRouteMinusTen:
                    // Adding 350 subtracts ten with wraparound: 5 becomes 355 and 90 becomes 80.
                    model.courseBearingRef = (model.courseBearingRef + 350) % 360;
                    courseRouteText.setText(model.courseBearingRef + "°");
                    break;
                case R.id.courseRoutePlusOne:
                    // Increments wrap at 360: 359 plus one gives 0.
                    model.courseBearingRef = (model.courseBearingRef + 1) % 360;
                    courseRouteText.setText(model.courseBearingRef + "°");
                    break;
                case R.id.courseRoutePlusTen:
                    // Ten-degree increment with wraparound: 355 plus ten gives 5.
                    model.courseBearingRef = (model.courseBearingRef + 10) % 360;
                    courseRouteText.setText(model.courseBearingRef + "°");
                    break;
                case R.id.courseThresholdMinusOne:
                    // Each threshold change recomputes cosThreshold from the new angle so the two
                    // stay in step. For example, 60 degrees gives a cosine of 0.5.
                    if (model.angleDegrees > courseMinThreshold) {
                        model.angleDegrees--;
                        model.cosThreshold = Math.cos(Math.toRadians(model.angleDegrees));
                    }
                    courseThresholdText.setText(model.angleDegrees + "°");
                    break;
                case R.id.courseThresholdMinusTen:
                    // A ten-degree step that would pass the minimum clamps to it. With a minimum
                    // of 10, 25 goes to 15 and 17 goes to 10. At the minimum nothing changes, and
                    // the label is rewritten anyway.
                    if (model.angleDegrees > courseMinThreshold + 10) {
                        model.angleDegrees = model.angleDegrees - 10;
                        model.cosThreshold = Math.cos(Math.toRadians(model.angleDegrees));
                    } else if (model.angleDegrees > courseMinThreshold) {
                        model.angleDegrees = courseMinThreshold;
                        model.cosThreshold = Math.cos(Math.toRadians(model.angleDegrees));
                    }
                    courseThresholdText.setText(model.angleDegrees + "°");
                    break;
                case R.id.courseThresholdPlusOne:
                    if (model.angleDegrees < courseMaxThreshold) {
                        model.angleDegrees++;
                        model.cosThreshold = Math.cos(Math.toRadians(model.angleDegrees));
                    }
                    courseThresholdText.setText(model.angleDegrees + "°");
                    break;
                case R.id.courseThresholdPlusTen:
                    // Mirrors the minus-ten case at the top: with a maximum of 90, 75 goes to 85
                    // and 84 goes to 90.
                    if (model.angleDegrees < courseMaxThreshold - 10) {
                        model.angleDegrees = model.angleDegrees + 10;
                        model.cosThreshold = Math.cos(Math.toRadians(model.angleDegrees));
                    } else if (model.angleDegrees < courseMaxThreshold) {
                        model.angleDegrees = courseMaxThreshold;
                        model.cosThreshold = Math.cos(Math.toRadians(model.angleDegrees));
                    }
                    courseThresholdText.setText(model.angleDegrees + "°");
                    break;
            }
            // Runs only after a radius change. The model's ring is regenerated first, then all
            // overlays are redrawn.
            if (needsRedraw) {
                model.generateRing(true);
                overlayManager.redrawAll();
            }
        }
    };

    /**
     * Opens the waypoint editor preloaded with a position and ADD_TO_ROUTE, unless the database's
     * special waypoint count has reached model.maxWaypoints. In that case a snackbar shows the
     * limit. The database is opened for the count and closed on both paths. The editor's result
     * returns through the activity's waypointEditLauncher.
     */
    private void openNewWaypointEditor(LatLng target) {
        RouteDatabase database = RouteDatabase.getInstance(getContext());
        database.openDatabase();
        int waypointCount = database.countSpecialWaypoints();
        if (waypointCount < model.maxWaypoints) {
            Intent intent = new Intent(getContext(), EditWaypointActivity.class);
            intent.putExtra("LAT", target.latitude);
            intent.putExtra("LONG", target.longitude);
            intent.putExtra("ADD_TO_ROUTE", true);
            ((InfoActivity) requireActivity()).waypointEditLauncher.launch(intent);
        } else {
            Snackbar.make(
                getView(),
                String.format(getResources().getString(R.string.waypoint_maxReached), model.maxWaypoints),
                Snackbar.LENGTH_LONG
            ).show();
        }
        database.closeDatabase();
    }

    /**
     * Styles a course or anchor step button in the theme colours, with a bitmap of its label text
     * instead of an icon, and attaches the shared stepClickListener.
     */
    private void setupStepButton(FloatingActionButton button, String text) {
        button.setBackgroundTintList(ColorStateList.valueOf(settings.getBackColor()));
        button.setImageBitmap(ImmersiveMode.createTextBitmap(text, settings.getInfoColor()));
        button.setOnClickListener(stepClickListener);
    }

    /**
     * Start of the speed window: the last 900 samples for MIN_15, the last 300 for MIN_5, else
     * index 0. With 1000 samples MIN_15 starts at 100; with 200 samples either mode starts at 0.
     * For a non-empty list the result stays below the size, which computeLowerBound needs.
     */
    private int computeStartIndex() {
        switch (settings.getSpeedScaleMode()) {
            case MIN_15:
                return Math.max(0, model.trackSamples.size() - 900);
            case MIN_5:
                return Math.max(0, model.trackSamples.size() - 300);
        }
        return 0;
    }

    /**
     * This helper and updateGotoIcon, updateAnchorIcon, updateCourseIcon and updateEyeIcon each
     * copy one piece of model state onto a button image. Call the matching one after changing that
     * state, as the listeners do.
     */
    private void updateDividerIcon() {
        if (model.dividerShown) {
            dividerButton.setImageResource(R.drawable.keep_divider_off);
        } else {
            dividerButton.setImageResource(R.drawable.divider);
        }
    }

    private void updateGotoIcon() {
        if (model.activeWaypoint.isSelected()) {
            gotoButton.setImageResource(R.drawable.goto_waypoint_off);
        } else {
            gotoButton.setImageResource(R.drawable.goto_waypoint);
        }
    }

    /**
     * Derives the visibility of the screen panels and route buttons from model state, so it can be
     * called again after any change. The anchor and course panels are adjusted only while
     * navigating. The route controls depend only on whether the active route has an id.
     */
    private void updateRouteVisibility() {
        if (model.navigating) {
            topScreenLayout.setVisibility(View.VISIBLE);
            bottomScreenLayout.setVisibility(View.VISIBLE);
            mapSearchButton.setVisibility(View.VISIBLE);
            // An existing anchor point opens its panel and switches the anchor button to its off
            // image. The polygon switch is offered to premium users only.
            if (model.anchorPoint.hasLocation()) {
                anchorButtonLayout.setVisibility(View.VISIBLE);
                anchorOnOffLayout.setVisibility(View.VISIBLE);
                if (model.isPremium()) {
                    anchorPolygonSwitch.setVisibility(View.VISIBLE);
                } else {
                    anchorPolygonSwitch.setVisibility(View.GONE);
                }
                anchorButton.setImageResource(R.drawable.keep_anchor_off);
            } else {
                anchorButtonLayout.setVisibility(View.GONE);
                anchorPolygonSwitch.setVisibility(View.GONE);
                anchorOnOffLayout.setVisibility(View.GONE);
                anchorButton.setImageResource(R.drawable.keep_anchor);
            }
            // An open course panel shows its on/off control and switches the course button to its
            // off image.
            if (model.courseAlarmPending) {
                courseSettingsLayout.setVisibility(View.VISIBLE);
                courseOnOffLayout.setVisibility(View.VISIBLE);
                courseButton.setImageResource(R.drawable.keep_course_off);
                // The bearing step buttons are shown only while the course is locked. Unlocked,
                // the bearing follows the live heading in refresh.
                if (model.courseLocked) {
                    courseRouteMinusTenButton.setVisibility(View.VISIBLE);
                    courseRouteMinusOneButton.setVisibility(View.VISIBLE);
                    courseRoutePlusOneButton.setVisibility(View.VISIBLE);
                    courseRoutePlusTenButton.setVisibility(View.VISIBLE);
                } else {
                    courseRouteMinusTenButton.setVisibility(View.GONE);
                    courseRouteMinusOneButton.setVisibility(View.GONE);
                    courseRoutePlusOneButton.setVisibility(View.GONE);
                    courseRoutePlusTenButton.setVisibility(View.GONE);
                }
            } else {
                courseSettingsLayout.setVisibility(View.GONE);
                courseOnOffLayout.setVisibility(View.GONE);
                courseButton.setImageResource(R.drawable.keep_course);
            }
        } else {
            // When not navigating, the top and bottom panels, the anchor on/off row and the
            // add-to-route and search buttons are hidden. The anchor button layout and course
            // panels keep whatever visibility they last had.
            topScreenLayout.setVisibility(View.GONE);
            bottomScreenLayout.setVisibility(View.GONE);
            anchorOnOffLayout.setVisibility(View.GONE);
            routeAddWaypointButton.setVisibility(View.GONE);
            mapSearchButton.setVisibility(View.GONE);
        }
        if (model.activeRoute.hasId()) {
            routeForwardButton.setVisibility(View.VISIBLE);
            routeBackwardButton.setVisibility(View.VISIBLE);
            routeReverseButton.setVisibility(View.VISIBLE);
            routeStopButton.setVisibility(View.VISIBLE);
            routeDeleteButton.setVisibility(View.VISIBLE);
            if (model.isPremium()) {
                routeInfoGraph.setVisibility(View.VISIBLE);
            } else {
                routeInfoGraph.setVisibility(View.GONE);
            }
            // Clears the route label. updateEtaText refills it during premium refreshes.
            routeInfoGraph.setTextAndColor("", "", 0);
            routeDeleteWaypointButton.setVisibility(View.VISIBLE);
            // The reverse button image follows the route's current direction.
            if (model.activeRoute.isReverse()) {
                routeReverseButton.setImageResource(R.drawable.reverse_stop);
            } else {
                routeReverseButton.setImageResource(R.drawable.reverse);
            }
        } else {
            routeForwardButton.setVisibility(View.GONE);
            routeBackwardButton.setVisibility(View.GONE);
            routeReverseButton.setVisibility(View.GONE);
            routeStopButton.setVisibility(View.GONE);
            routeDeleteButton.setVisibility(View.GONE);
            routeInfoGraph.setVisibility(View.GONE);
            routeDeleteWaypointButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used by refresh: while the action layout is visible, premium users stay on incremental
     * drawing.
     */
    private boolean isWaypointActionHidden() {
        return waypointActionLayout.getVisibility() == View.GONE;
    }

    /**
     * Factory for the host. The fragment takes no arguments, and all its state comes from the
     * shared singletons.
     */
    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * Resetting liveViewFitted makes the next map-ready or position update fit the camera again.
     */
    private void clearMapReference() {
        googleMap = null;
        model.liveViewFitted = false;
    }

    private void updateAnchorIcon() {
        if (model.isAnchorAlarmOn()) {
            anchorOnOffButton.setImageResource(R.drawable.on_icon);
        } else {
            anchorOnOffButton.setImageResource(R.drawable.off_icon);
        }
    }

    /**
     * Centres on the map link point two zoom levels out from the default, at 14. Failures from the
     * map call are swallowed, and liveViewFitted is then left unchanged.
     */
    private void zoomToMapLinkPoint() {
        try {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(model.mapLinkPoint.getLatLng(), DEFAULT_MAP_ZOOM - 2));
            model.liveViewFitted = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the settings' background, info and button colours to the speed scale, the anchor and
     * course panels, their border views and the polygon switch. It is called only from
     * onCreateView, so a colour change reaches these views when the view is next created.
     */
    private void applyThemeColors() {
        speedScaleGraph.setBackgroundColor(settings.getBackColor());
        anchorRadiusText.setTextColor(settings.getInfoColor());
        anchorRadiusTitleText.setTextColor(settings.getInfoColor());
        anchorTextLayout.setBackgroundColor(settings.getBackColor());
        anchorPolygonSwitch.setTextColor(settings.getInfoColor());
        anchorPolygonSwitch.setBackgroundColor(settings.getBackColor());

        courseTextLayout.setBackgroundColor(settings.getBackColor());
        courseRouteText.setTextColor(settings.getInfoColor());
        courseThresholdTitleText.setTextColor(settings.getInfoColor());
        courseThresholdText.setTextColor(settings.getInfoColor());
        courseRouteTitleText.setTextColor(settings.getInfoColor());

        courseBorder1.setBackgroundColor(settings.getInfoColor());
        courseBorder2.setBackgroundColor(settings.getInfoColor());
        courseBorder3.setBackgroundColor(settings.getInfoColor());
        courseBorder4.setBackgroundColor(settings.getInfoColor());
        courseBorder5.setBackgroundColor(settings.getInfoColor());

        anchorBorder1.setBackgroundColor(settings.getInfoColor());
        anchorBorder2.setBackgroundColor(settings.getInfoColor());
        anchorBorder3.setBackgroundColor(settings.getInfoColor());
        anchorBorder4.setBackgroundColor(settings.getInfoColor());

        // The first state set matches any unchecked state, because a negative attribute means not
        // set. The switch thumb takes the button colour when off and the info colour when on.
        int[][] thumbStates = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
        int[] thumbColors = new int[]{settings.getButtonColor(), settings.getInfoColor()};
        DrawableCompat.setTintList(DrawableCompat.wrap(anchorPolygonSwitch.getThumbDrawable()), new ColorStateList(thumbStates, thumbColors));
    }

    private void updateCourseIcon() {
        if (model.courseLocked) {
            courseOnOffButton.setImageResource(R.drawable.on_icon);
        } else {
            courseOnOffButton.setImageResource(R.drawable.off_icon);
        }
    }

    private void updateEyeIcon() {
        if (!model.recentSamples.isEmpty()) {
            extraTrackButton.setImageResource(R.drawable.keep_eye_off);
        } else {
            extraTrackButton.setImageResource(R.drawable.keep_eye);
        }
    }

    /**
     * Logs a Firebase screen_view whose name reflects the mode. The anchor alarm wins over a
     * locked course, which wins over the plain map.
     */
    private void logScreenView() {
        Bundle bundle = new Bundle();
        if (model.isAnchorAlarmOn()) {
            bundle.putString("screen_name", SCREEN_NAME_ANCHOR);
        } else if (model.courseLocked) {
            bundle.putString("screen_name", SCREEN_NAME_COURSE);
        } else {
            bundle.putString("screen_name", SCREEN_NAME_MAP);
        }
        FirebaseAnalytics.getInstance(requireActivity()).logEvent("screen_view", bundle);
    }

    /**
     * Shows the speed text and the GPS bearing as one string. %1.0f rounds the bearing to whole
     * degrees, so a speed of 5.2 with a bearing of 123.6 reads 5.2-124°.
     */
    private void updateBearingGraph() {
        sogCogGraph.setTextAndColor(
                String.format(
                        Locale.US,
                        "%s-%1.0f°", model.speedDisplay.value,
                        model.currentPosition.location.getBearing()
                ),
                "99.9/999°",
                0
        );
    }

    /**
     * Bottom sheet with one radio button per map mode. Each button's tag must hold the ordinal of
     * its AppSettings.MapMode, because the click handler indexes values() with the parsed tag. The
     * switch only pre-checks the button for the current mode.
     */
    private void showMapSelector() {
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_map_selector, null, true);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(view);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                setMapType(AppSettings.MapMode.values()[Integer.parseInt(v.getTag().toString())]);
                dialog.dismiss();
            }
        };
        RadioButton mapMode0 = (RadioButton) view.findViewById(R.id.btn_map_normal);
        mapMode0.setOnClickListener(onClickListener);
        RadioButton mapMode1 = (RadioButton) view.findViewById(R.id.btn_map_satellite);
        mapMode1.setOnClickListener(onClickListener);
        RadioButton mapMode2 = (RadioButton) view.findViewById(R.id.btn_map_terrain);
        mapMode2.setOnClickListener(onClickListener);
        RadioButton mapMode3 = (RadioButton) view.findViewById(R.id.btn_map_hybrid);
        mapMode3.setOnClickListener(onClickListener);
        RadioButton mapMode4 = (RadioButton) view.findViewById(R.id.btn_map_osm_seaMap);
        mapMode4.setOnClickListener(onClickListener);
        RadioButton mapMode5 = (RadioButton) view.findViewById(R.id.btn_map_mb_tile);
        mapMode5.setOnClickListener(onClickListener);
        switch (settings.getMapMode()) {
            case MAP_NORMAL:
                mapMode0.setChecked(true);
                break;
            case MAP_SATELLITE:
                mapMode1.setChecked(true);
                break;
            case MAP_HYBRID:
                mapMode3.setChecked(true);
                break;
            case MAP_TERRAIN:
                mapMode2.setChecked(true);
                break;
            case MAP_OSM_SEA:
                mapMode4.setChecked(true);
                break;
            case MAP_MB_TILE:
                mapMode5.setChecked(true);
                break;
        }
        dialog.show();
    }

    /**
     * Recomputes the divider's distance and bearing text from dividerFrom (FROM, type 7) to
     * dividerTo (TO, type 8). The marker is non-null only while one of them is being dragged.
     * It does nothing unless the divider is on.
     */
    private void updateDistanceLabel(int waypointType, Marker marker) {
        if (model.dividerShown) {
            // Boat position as a LatLng. It is used both to keep a boat-glued FROM on the boat and
            // as the snap target while FROM is dragged.
            LatLng reference = new LatLng(
                    model.currentPosition.location.getLatitude(),
                    model.currentPosition.location.getLongitude()
            );
            // While FROM is glued to the boat (fromOnBoat) and no marker is being edited, FROM
            // follows the live position.
            if (model.fromOnBoat && !model.trackingPaused) {
                model.dividerFrom.setLatLng(reference);
                fromMarker.setPosition(reference);
            }
            if (marker != null) {
                if (waypointType == 7) {
                    // Snap the FROM marker onto the boat when it is dropped near it on screen
                    fromPoint = googleMap.getProjection().toScreenLocation(marker.getPosition());
                    toPoint = googleMap.getProjection().toScreenLocation(reference);
                    // The snap box is one seventh of the map view on each axis. On a 1080 by 1920
                    // view, FROM snaps if it lands within 154 px horizontally and 274 px
                    // vertically of the boat, and fromOnBoat then keeps it following the boat.
                    int snapWidth = mapFragment.requireView().getWidth() / 7;
                    int snapHeight = mapFragment.requireView().getHeight() / 7;
                    if (Math.abs(toPoint.x - fromPoint.x) < snapWidth && Math.abs(toPoint.y - fromPoint.y) < snapHeight) {
                        model.dividerFrom.setLatLng(reference);
                        marker.setPosition(reference);
                        model.fromOnBoat = true;
                    } else {
                        // Dropped elsewhere, FROM takes the marker position and stops following
                        // the boat.
                        model.dividerFrom.setLatLng(marker.getPosition());
                        model.fromOnBoat = false;
                    }
                } else if (waypointType == 8) {
                    // TO simply takes the dragged marker's position; it never snaps.
                    model.dividerTo.setLatLng(marker.getPosition());
                }
            }

            // Measures between the model's dividerFrom and dividerTo, which the steps above have
            // just updated, rather than between the markers.
            fromLocation.setLatitude(model.dividerFrom.getLatLng().latitude);
            fromLocation.setLongitude(model.dividerFrom.getLatLng().longitude);
            toLocation.setLatitude(model.dividerTo.getLatLng().latitude);
            toLocation.setLongitude(model.dividerTo.getLatLng().longitude);
            StringBuilder sb = new StringBuilder();
            sb.append(settings.formatDistanceWithUnit(fromLocation.distanceTo(toLocation)));
            sb.append('/');
            // bearingTo gives -180 to 180 degrees. Truncating, adding 360 and taking the remainder
            // maps it to 0 to 359: -90.4 becomes 270 and 45.7 becomes 45.
            sb.append(String.format(Locale.US, "%d°", ((int) fromLocation.bearingTo(toLocation) + 360) % 360));
            dividerText = sb.toString();
            dividerInfoGraph.setTextAndColor(dividerText, dividerText, 0);
            // Redraws the connecting line after the end positions above may have changed.
            overlayManager.drawPairLine();
        }

    }

    /**
     * Builds the route label as remaining distance, then a slash, then the formatted route
     * distance. The remaining part adds the straight-line distance from the boat to the goto
     * waypoint to model.currentDistance. Without a goto position, only currentDistance counts:
     * 1200 plus 300 to the goto waypoint gives 1500 before formatting.
     */
    private void updateEtaText() {
        if (model.activeRoute.hasId()) {
            float partialDistance = 0.0f;
            if (model.gotoWaypoint.hasLocation()) {
                partialDistance = model.currentPosition.location.distanceTo(model.gotoWaypoint.getLocation());
            }
            settings.formatDistanceDisplay(model.currentDistance + partialDistance, false, distanceValue);
            settings.formatDistanceDisplay(model.routeDistance, true, etaValue);
            routeEtaText = String.format("%s / %s", distanceValue.value, etaValue.value);
            routeInfoGraph.setTextAndColor(routeEtaText, routeEtaText, 0);
        }
    }

    /**
     * Adds the active waypoint to a route. With an active route, it appends the waypoint unless it
     * is already the last entry, so a second tap adds no repeat; the route is saved and
     * routeChanged is set. Without an active route, it asks for a name and creates a new route
     * holding only this waypoint, if the route limit allows.
     */
    void addRouteWaypoint() {
        if (model.activeRoute.hasId()) {
            if (model.activeRoute.getWaypointIds().isEmpty()
                    || model.activeWaypoint.getId() != (model.activeRoute.getWaypointIds().get(model.activeRoute.getWaypointIds().size() - 1))) {
                model.activeRoute.addWaypoint(model.activeWaypoint.getId());
                model.updateRoute(model.activeRoute);
                model.routeChanged = true;
                overlayManager.redrawAll();
            }
        } else {
            RouteDatabase routeDb = RouteDatabase.getInstance(getContext());
            routeDb.openDatabase();
            // Free route slots are model.maxRoutes minus the stored routes. Zero or fewer shows
            // the limit and stops.
            int remainingSlots = model.maxRoutes - routeDb.countRoutes();
            routeDb.closeDatabase();
            if (remainingSlots <= 0) {
                Snackbar.make(getView(), String.format(getResources().getString(R.string.route_maxReached), model.maxRoutes), Snackbar.LENGTH_LONG).show();
                return;
            }

            long waypointId = model.activeWaypoint.getId();

            // Only a waypoint with a positive database id can start a route. Otherwise nothing
            // happens.
            if (waypointId > 0) {
                EditText nameField = new EditText(getContext());
                nameField.setSingleLine();
                nameField.setText(R.string.route_defaultName);
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.route_createRouteName)
                        .setView(nameField)
                        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<Long> waypointIds = new ArrayList<>();
                                waypointIds.add(waypointId);
                                Route route = new Route();
                                // The new route holds the typed name and the single waypoint id.
                                // routeChanged makes the next refresh take its full-redraw branch.
                                route.update(0, nameField.getText().toString(), true, 0, false, waypointIds);
                                model.insertRoute(route);
                                model.routeChanged = true;
                                overlayManager.redrawAll();
                                // Each exit from these dialogs (yes, cancel, back) turns immersive
                                // mode back on.
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Imports a track file on a new background thread. A null path only shows a toast.
     */
    public void importTrackFile(final String path) {
        if (path != null) {
            new Thread(new TrackImportTask(this, path)).start();
        } else {
            Toast.makeText(getActivity(), R.string.daldeTor_fileNotSelected, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Persists the chosen mode, then restyles the map with the current colour mode, reapplies the
     * zoom limits and redraws the overlays.
     */
    public void setMapType(AppSettings.MapMode mapType) {
        settings.setMapMode(mapType);
        overlayManager.applyMapStyle(mapType, settings.getColorMode());
        overlayManager.limitZoom();
        overlayManager.redrawAll();
    }

    /**
     * Returns the largest sample value from startIndex onward, with a floor of 0.5. This keeps the
     * speed scale range non-zero on an empty or all-zero track. When recent samples exist,
     * importedMaxSpeed also counts.
     */
    public double computeUpperBound(int startIndex) {
        double maxSpeed = 0.5;
        if (model.trackSamples != null) {
            for (int i = startIndex; i < model.trackSamples.size(); i++) {
                // Walks averageSog from startIndex to the end. A startIndex at or past the size
                // leaves the 0.5 floor.
                maxSpeed = Math.max(maxSpeed, model.trackSamples.get(i).averageSog);
            }
        }
        if (!model.recentSamples.isEmpty()) {
            maxSpeed = Math.max(model.importedMaxSpeed, maxSpeed);
        }
        return maxSpeed;
    }

    /**
     * Smallest averageSog from startIndex to the end, or 0.0 when the list is null or empty. The
     * seed value is read at startIndex, so a non-empty list needs startIndex below its size. Both
     * callers pass 0 or computeStartIndex, which meet that.
     */
    public double computeLowerBound(int startIndex) {
        double lowest = 0.0;
        if (model.trackSamples != null && !model.trackSamples.isEmpty()) {
            lowest = model.trackSamples.get(startIndex).averageSog;
            for (int i = startIndex; i < model.trackSamples.size(); i++) {
                lowest = Math.min(lowest, model.trackSamples.get(i).averageSog);
            }
        }
        return lowest;
    }

    /**
     * Toggles goto on the active waypoint, but only when no route is active. Without a goto
     * target, the active waypoint becomes it. With one, the old target is cleared and saved, and
     * the active waypoint is selected only if it is a different waypoint. So goto on the current
     * target turns it off, and goto on another waypoint moves it. The host is then told with
     * action id 6, and the icon is refreshed.
     */
    public void toggleGoto() {
        if (!model.activeRoute.hasId()) {
            boolean shouldSetTarget = !model.gotoWaypoint.hasLocation();
            if (model.gotoWaypoint.hasLocation()) {
                shouldSetTarget = model.gotoWaypoint.getId() != model.activeWaypoint.getId();
                model.gotoWaypoint.setSelected(false);
                model.updateWaypointInDb(model.gotoWaypoint);
                model.activeWaypoint.setSelected(false);
                model.gotoWaypoint.clear();
            }
            if (shouldSetTarget) {
                model.activeWaypoint.setSelected(true);
                model.updateWaypointInDb(model.activeWaypoint);
                Snackbar.make(
                        requireView(),
                        getResources().getString(R.string.waypoint_gotoActivated),
                        Snackbar.LENGTH_LONG
                ).show();
            }
            overlayManager.redrawAll();
            interactionListener.onActionRequested(6, false, false);
            updateGotoIcon();
        } else {
            Toast.makeText(getContext(), R.string.route_stopRouteFirst, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recomputes the colour scale. The full-track range is always computed; the displayed range is
     * either that range or the window from computeStartIndex. The range is cut into speedNb equal
     * slices in vbLimit. Example: lower 2, upper 8 and speedNb 4 give 3.5, 5, 6.5 and 8, and a
     * full-track maximum of 9 then turns the last into 9. speedNb must be at least 1.
     */
    public void updateSpeedScale() {
        fullUpperBound = computeUpperBound(0);
        fullLowerBound = computeLowerBound(0);
        if (settings.getSpeedScaleMode() == AppSettings.SpeedScaleMode.FULL_TRACK) {
            upperBound = fullUpperBound;
            lowerBound = fullLowerBound;
        } else {
            windowStartIndex = computeStartIndex();
            upperBound = computeUpperBound(windowStartIndex);
            lowerBound = computeLowerBound(windowStartIndex);
        }
        // Equal colour slices over the range; the last one always ends at the full-track maximum
        for (int i = 1; i <= overlayManager.speedNb; i++) {
            overlayManager.vbLimit[i - 1] = lowerBound + (i * ((upperBound - lowerBound) / overlayManager.speedNb));
        }
        overlayManager.vbLimit[overlayManager.speedNb - 1] = fullUpperBound;
        speedScaleGraph.setScaleValues(overlayManager.vbLimit, fullLowerBound);
    }

    /**
     * Shows or hides the waypoint action layout and the add-to-route and start-route buttons.
     * Waypoint types 2, 5, 6, 7 and 8 get none of these, even when visible is true. For other
     * types, the start button appears if the waypoint belongs to a route, and the layout grows in
     * from 20% scale on its first showing.
     */
    public void setWaypointActionVisible(int waypointType, boolean visible) {
        if (visible) {
            if (waypointType == 2 || waypointType == 5 || waypointType == 6 || waypointType == 7 || waypointType == 8) {
                waypointActionLayout.setVisibility(View.GONE);
                routeAddWaypointButton.setVisibility(View.GONE);
                routeStartButton.setVisibility(View.GONE);
                waypointActionShown = false;
            } else {
                if (model.isWaypointInRoute(model.activeWaypoint.getId())) {
                    routeStartButton.setVisibility(View.VISIBLE);
                }
                if (!waypointActionShown) {
                    routeAddWaypointButton.setVisibility(View.VISIBLE);
                    if (waypointActionLayout != null) {
                        waypointActionLayout.setVisibility(View.VISIBLE);
                        Animation scaleAnim = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f);
                        scaleAnim.setDuration(getResources().getInteger(R.integer.waypointActionAnimDuration));
                        waypointActionLayout.startAnimation(scaleAnim);
                        waypointActionShown = true;
                    }
                }
            }
        } else {
            waypointActionLayout.setVisibility(View.GONE);
            routeAddWaypointButton.setVisibility(View.GONE);
            routeStartButton.setVisibility(View.GONE);
            waypointActionShown = false;
        }
    }

    /**
     * Moves the camera to the target at the default zoom. Before the map is ready, the target is
     * parked in model.lastTarget, and onMapReady moves there once the map exists. Exceptions from
     * the map call are swallowed.
     */
    public void moveCameraTo(LatLng target) {
        try {
            if (googleMap != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, DEFAULT_MAP_ZOOM));
                model.liveViewFitted = true;
            } else {
                model.lastTarget = target;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * When a marker is being edited (trackingPaused), the active waypoint is updated in place.
     * Otherwise a new waypoint is inserted. waypointAdded then stops the next info window close
     * from clearing trackingPaused.
     */
    public void createOrUpdateWaypoint(String name, double latitude, double longitude, boolean addToRoute) {
        // The model is fetched here if onCreate has not set it yet.
        if (model == null) {
            model = NavigationManager.getInstance(getContext());
        }
        if (model.trackingPaused) {
            model.activeWaypoint.setName(name);
            model.activeWaypoint.setLatLng(new LatLng(latitude, longitude));
            model.updateWaypointInDb(model.activeWaypoint);
        } else {
            waypointAdded = true;
            // New waypoints start with id 0 and type 1. The id from insertWaypoint then replaces
            // the 0, and the camera refits before the marker is added.
            model.activeWaypoint = new Waypoint(0L, name, new LatLng(latitude, longitude), true, 1, false);
            long id = model.insertWaypoint(model.activeWaypoint);
            model.activeWaypoint.setId(id);
            setWaypointActionVisible(model.activeWaypoint.getType(), true);
            overlayManager.fitCamera(true);
            overlayManager.addMarker(model.activeWaypoint, true);
        }
        // addRouteWaypoint reads model.activeWaypoint, so it has to run after the branch above has
        // set or updated it.
        if (addToRoute) {
            addRouteWaypoint();
            overlayManager.redrawAll();
        }
        model.applyWaypointToList(model.activeWaypoint, true);
    }

    /**
     * Per-update entry point; it does nothing until the map is ready. It refits the camera when
     * liveViewFitted is false. It draws incrementally while the route and colours are unchanged
     * and the user is not premium, the action layout is open, or the counter has not passed
     * colorRecalculation. With colorRecalculation 10, counts 0 to 10 draw incrementally, then
     * count 11 triggers redrawAll and resets to 0.
     */
    @Override
    public void refresh() {
        if (googleMap != null) {
            if (!model.liveViewFitted) {
                overlayManager.fitCamera(false);
            }
            updateRouteVisibility();
            if ((!model.isPremium() || !isWaypointActionHidden() || colorRecalcCounter <= getResources().getInteger(R.integer.colorRecalculation)) && !model.routeChanged && !model.colorChanged) {
                overlayManager.addCurrentPoint();
                colorRecalcCounter++;
                overlayManager.drawSpeedVectors();
            } else {
                colorRecalcCounter = 0;
                overlayManager.redrawAll();
                // The full redraw consumes routeChanged, so a route edit causes one full redraw.
                model.routeChanged = false;
            }
            // While the course panel is open but unlocked, the reference bearing follows the GPS
            // bearing, truncated, so 123.7 becomes 123. The panel background takes the model's
            // alarm colour.
            if (model.courseAlarmPending) {
                if (model.courseLocked == false) {
                    model.courseBearingRef = (int) model.currentPosition.location.getBearing();
                    courseRouteText.setText(model.courseBearingRef + "°");
                }
                courseSettingsLayout.setBackgroundColor(model.courseAlarmColor);
            }
            // Keeps the divider label current, and keeps FROM on the boat when it is glued there.
            if (model.dividerShown) {
                updateDistanceLabel(0, null);
            }
            overlayManager.drawMarkLines();
            // The speed/bearing and route labels are filled for premium users only, matching the
            // visibility set in onCreateView and updateRouteVisibility.
            if (model.isPremium()) {
                updateBearingGraph();
                updateEtaText();
            }
            overlayManager.release();
        }

    }

    /**
     * Passes the chosen URI to GpxKmlExporter with the remaining options left null or false.
     */
    public void exportTrackToFile(Uri fileUri) {
        GpxKmlExporter.exportWithOptions(getActivity(), false, fileUri, null, null, false, null);
    }

    /**
     * The host must implement OnFragmentInteractionListener. Any other context throws a
     * RuntimeException at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            interactionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Creates the renderer and fetches the shared settings and model before any view exists, so
     * the listeners built in onCreateView can use them. The renderer gets a back reference through
     * its callback field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlayManager = new MapRenderer(true, getActivity());
        settings = AppSettings.getInstance(getActivity());
        model = NavigationManager.getInstance(getContext());
        anchorSettings = new AnchorSettings(getContext());
        courseMinThreshold = getResources().getInteger(R.integer.courseMinThreshold);
        courseMaxThreshold = getResources().getInteger(R.integer.courseMaxThreshold);
        overlayManager.callback = this;
    }

    /**
     * Inflates the layout, looks up each control, attaches its listener and requests the map
     * asynchronously. Most listeners change model state, then call updateRouteVisibility and
     * redrawAll. The add-waypoint, divider, map-search and anchor (when not navigating) listeners
     * read googleMap directly, so they rely on the map already being ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        speedScaleGraph = (FredSpeedScaleGraph) rootView.findViewById(R.id.fredSpeedScaleGraph);

        sogCogGraph = (FredGenericGraph) rootView.findViewById(R.id.map_sogCogOnly);
        sogCogGraph.setColors(Color.RED, Color.RED);
        sogCogGraph.setBackgroundColor(Color.TRANSPARENT);

        sogCogGraph.setTextAndColor("---/---°", "99.9/999°", 0);
        // The speed scale's layout tag picks its orientation: "1" means horizontal.
        speedScaleGraph.setHorizontalOrientation(speedScaleGraph.getTag().toString().equals("1"));

        // The action layout starts hidden; setWaypointActionVisible shows it when a marker is
        // tapped.
        waypointActionLayout = (LinearLayout) rootView.findViewById(R.id.waypointAction);
        waypointActionLayout.setVisibility(View.GONE);
        scaleView = (MapScaleView) rootView.findViewById(R.id.googleMapScaleView);

        addWaypointButton = (FloatingActionButton) rootView.findViewById(R.id.addWaypoint);
        // Adds a waypoint at the map centre. trackingPaused is cleared first so that
        // createOrUpdateWaypoint inserts a new waypoint instead of editing the active one.
        View.OnClickListener addClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                model.trackingPaused = false;
                openNewWaypointEditor(new LatLng(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude));
            }
        };
        addWaypointButton.setOnClickListener(addClickListener);

        dividerButton = (FloatingActionButton) rootView.findViewById(R.id.dividerButton);
        // Turning the divider on puts FROM (type 7) at the boat and TO (type 8) on screen, then
        // draws the line and label. Turning it off removes the line and both markers and hides the
        // label. The icon is updated either way.
        View.OnClickListener dividerClickListener = new View.OnClickListener() {

            public void onClick(View view) {
                model.dividerShown = !model.dividerShown;
                if (model.dividerShown) {
                    model.dividerFrom.configure(-3, "FROM", new LatLng(model.currentPosition.location.getLatitude(), model.currentPosition.location.getLongitude()), true, 7, false);
                    fromLocation.setLatitude(model.dividerFrom.getLatLng().latitude);
                    fromLocation.setLongitude(model.dividerFrom.getLatLng().longitude);
                    overlayManager.addMarker(model.dividerFrom, false);
                    Projection projection = googleMap.getProjection();
                    Point screenPosition = projection.toScreenLocation(new LatLng(model.currentPosition.location.getLatitude(), model.currentPosition.location.getLongitude()));
                    int widthThreshold = mapFragment.getView().getWidth() / 7;
                    int heightThreshold = mapFragment.getView().getHeight() / 7;
                    // Boat near the screen centre: put the TO marker off-centre so both stay apart
                    if (Math.abs(screenPosition.x - mapFragment.getView().getWidth() / 2) < widthThreshold
                            && Math.abs(screenPosition.y - mapFragment.getView().getHeight() / 2) < heightThreshold) {
                        // The off-centre spot is the screen point a quarter across and a quarter
                        // down, for example pixel (270, 480) on a 1080 by 1920 view.
                        LatLng projected = projection.fromScreenLocation(new Point(mapFragment.getView().getWidth() / 4, mapFragment.getView().getHeight() / 4));
                        model.dividerTo.configure(-3, "TO_CENTER", projected, true, 8, false);
                    } else {
                        // Otherwise TO starts at the camera centre. Because the boat is outside
                        // the centre box, the two are at least a seventh of the view apart on one
                        // axis.
                        LatLng center = googleMap.getCameraPosition().target;
                        model.dividerTo.configure(-3, "TO_CENTER", center, true, 8, false);
                    }
                    overlayManager.addMarker(model.dividerTo, false);
                    overlayManager.drawPairLine();
                    dividerInfoGraph.setVisibility(View.VISIBLE);
                    updateDistanceLabel(0, null);
                } else {
                    // pairLine may never have been drawn. The marker fields are reset to null
                    // after removal so that a later toggle skips them.
                    if (overlayManager.pairLine != null) {
                        overlayManager.pairLine.remove();
                    }
                    if (fromMarker != null) {
                        fromMarker.remove();
                        fromMarker = null;
                    }

                    if (toMarker != null) {
                        toMarker.remove();
                        toMarker = null;
                    }
                    dividerInfoGraph.setVisibility(View.GONE);
                }
                updateDividerIcon();
            }
        };
        dividerButton.setOnClickListener(dividerClickListener);
        updateDividerIcon();

        dividerInfoGraph = (FredGenericGraph) rootView.findViewById(R.id.dividerInfo);
        dividerInfoGraph.setBackgroundColor(Color.TRANSPARENT);
        dividerInfoGraph.setColors(Color.RED, Color.RED);
        // Restores the label when the view is recreated with the divider already on.
        dividerInfoGraph.setVisibility(model.dividerShown ? View.VISIBLE : View.GONE);

        View.OnClickListener exportListener = new View.OnClickListener() {
            public void onClick(View v) {
                GpxKmlExporter.showExportDialog(getActivity(), "SailFreeGps_", false, 2);
            }
        };
        rootView.findViewById(R.id.exportGpxButton).setOnClickListener(exportListener);

        routeBackwardButton = (FloatingActionButton) rootView.findViewById(R.id.routeBackward);
        routeForwardButton = (FloatingActionButton) rootView.findViewById(R.id.routeForward);
        routeStopButton = (FloatingActionButton) rootView.findViewById(R.id.routeStopRoute);
        routeStartButton = (FloatingActionButton) rootView.findViewById(R.id.routeStartRoute);
        routeDeleteButton = (FloatingActionButton) rootView.findViewById(R.id.routeDeleteRoute);
        routeAddWaypointButton = (FloatingActionButton) rootView.findViewById(R.id.routeAddWaypoint);
        routeDeleteWaypointButton = (FloatingActionButton) rootView.findViewById(R.id.routeDeleteWaypoint);
        routeReverseButton = (FloatingActionButton) rootView.findViewById(R.id.routeReverse);
        // Hidden until setWaypointActionVisible shows it for a tapped waypoint.
        routeAddWaypointButton.setVisibility(View.GONE);

        routeInfoGraph = (FredGenericGraph) rootView.findViewById(R.id.routeInfo);
        routeInfoGraph.setColors(Color.RED, Color.RED);

        // Handles the route buttons by view id. After the switch, visibility and overlays are
        // refreshed at once. For the confirmation dialogs this happens before the user answers, so
        // the yes handlers refresh again after acting.
        View.OnClickListener routeControlListener = new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.routeAddWaypoint:
                        addRouteWaypoint();
                        break;
                    case R.id.routeBackward:
                        model.moveRouteSelection(false);
                        break;
                    case R.id.routeDeleteRoute:
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.route_removeQuestion)
                                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        model.deleteRouteById(model.activeRoute.getId());
                                        model.routeChanged = true;
                                        overlayManager.redrawAll();
                                        updateRouteVisibility();
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .show();
                        break;
                    case R.id.routeDeleteWaypoint:
                        model.removeLastRouteItem();
                        break;
                    case R.id.routeForward:
                        model.moveRouteSelection(true);
                        break;
                    case R.id.routeReverse:
                        model.toggleRouteDirection();
                        break;
                    // Starting a route first stops any active one, then collects from
                    // model.routeLinks the routes that contain the active waypoint and loads each
                    // name. One match loads directly. Otherwise the user picks from a list built
                    // in the same order as routeIds, so the chosen index maps back to an id.
                    case R.id.routeStartRoute:
                        if (model.activeRoute.hasId()) {
                            model.stopActiveRoute();
                        }
                        final ArrayList<Long> routeIds = new ArrayList<>();
                        ArrayList<String> routeNames = new ArrayList<>();
                        Cursor cursor;
                        RouteDatabase database = RouteDatabase.getInstance(getContext());
                        database.openDatabase();
                        for (NavigationManager.RouteEntryId routeEntry : model.routeLinks) {
                            if (routeEntry.waypointId == model.activeWaypoint.getId()) {
                                routeIds.add(routeEntry.routeId);
                                cursor = database.getRouteById(routeEntry.routeId);
                                Route route = new Route();
                                // isAfterLast guards the read when the query for this id returns
                                // no row.
                                if (!cursor.isAfterLast()) {
                                    database.loadRoute(cursor, route);
                                    routeNames.add(route.getName());
                                }
                                cursor.close();
                            }
                        }
                        database.closeDatabase();
                        if (routeIds.size() == 1) {
                            model.loadRoute(routeIds.get(0));
                            break;
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.route_select);
                            String[] names = new String[routeNames.size()];
                            for (int i = 0; i < routeNames.size(); i++) {
                                names[i] = routeNames.get(i);
                            }
                            builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    model.loadRoute(routeIds.get(which));
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.common_cancel, null);
                            builder.create().show();
                            break;
                        }
                    case R.id.routeStopRoute:
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.route_stopRoute)
                                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        model.stopActiveRoute();
                                        overlayManager.redrawAll();
                                        updateRouteVisibility();
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .show();
                        break;
                }
                updateRouteVisibility();
                overlayManager.redrawAll();
            }
        };
        routeBackwardButton.setOnClickListener(routeControlListener);
        routeForwardButton.setOnClickListener(routeControlListener);
        routeStartButton.setOnClickListener(routeControlListener);
        routeDeleteButton.setOnClickListener(routeControlListener);
        routeStopButton.setOnClickListener(routeControlListener);
        routeAddWaypointButton.setOnClickListener(routeControlListener);
        routeReverseButton.setOnClickListener(routeControlListener);
        routeDeleteWaypointButton.setOnClickListener(routeControlListener);
        // The eye button toggles the extra track. With recent samples, it clears them, updates the
        // icon and recomputes importedMaxSpeed. Otherwise it asks for a file and opens a content
        // picker for any file type through the activity's trackFileLauncher.
        extraTrackButton = (FloatingActionButton) rootView.findViewById(R.id.extraTrackButton);
        extraTrackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!model.recentSamples.isEmpty()) {
                    model.recentSamples.clear();
                    updateEyeIcon();
                    model.updateImportedMaxSpeed();
                    overlayManager.redrawAll();
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.map_selectExtraTrackFile)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("*/*");
                                    ((InfoActivity) requireActivity()).trackFileLauncher.launch(intent);
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ImmersiveMode.setImmersive(getActivity(), true);
                                }
                            })
                            .show();
                }
            }
        });
        updateEyeIcon();
        mapSearchButton = (FloatingActionButton) rootView.findViewById(R.id.mapSearch);
        mapSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PlaceActivity.class);
                // Stores the camera centre and visible bounds in the shared model before the place
                // search starts.
                model.lastLatLng = googleMap.getCameraPosition().target;
                model.bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                ((InfoActivity) requireActivity()).placeSearchLauncher.launch(intent);
            }
        });

        anchorButtonLayout = (ConstraintLayout) rootView.findViewById(R.id.anchorButtonLayout);
        anchorPolygonSwitch = (SwitchCompat) rootView.findViewById(R.id.anchorPolygonSwitch);
        // The switch starts from model.showRing, so it reflects the current ring state when the
        // view is rebuilt.
        anchorPolygonSwitch.setChecked(model.showRing);
        anchorPolygonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.showRing = isChecked;
                // Turning the polygon switch on regenerates the ring. Turning it off calls
                // clearRing.
                if (isChecked) {
                    model.generateRing(true);
                } else {
                    model.clearRing();
                }
                overlayManager.redrawAll();
            }
        });

        // Without an anchor, this button drops one, unless the course panel is open. With an
        // anchor, it asks before removing it. A new anchor goes at the boat when navigating and at
        // the map centre otherwise. It gets type 5 and a radius reset to 25 m, is stored to get
        // its id, and starts inactive.
        View.OnClickListener anchorControlListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (!model.anchorPoint.hasLocation()) {
                    if (model.courseAlarmPending) {
                        Toast.makeText(getContext(), R.string.anchor_mustCloseCourse, Toast.LENGTH_LONG).show();
                    } else {
                        if (model.navigating) {
                            model.anchorPoint.configure(
                                    0,
                                    getResources().getString(R.string.anchor_name),
                                    new LatLng(model.currentPosition.location.getLatitude(), model.currentPosition.location.getLongitude()),
                                    true,
                                    5,
                                    false
                            );
                        } else {
                            model.anchorPoint.configure(
                                    0,
                                    getResources().getString(R.string.anchor_name),
                                    new LatLng(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude),
                                    true,
                                    5,
                                    false
                            );
                        }
                        settings.setAnchorRadius(25);
                        anchorRadiusText.setText(String.format(Locale.US, "%dm", settings.getAnchorRadius()));
                        long id = model.insertWaypoint(model.anchorPoint);
                        model.anchorPoint.setId(id);
                        model.setAnchorActive(false);
                        updateRouteVisibility();
                        overlayManager.redrawAll();
                    }
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.anchor_removeQuestion)
                            .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    model.removeWaypoint(model.anchorPoint);
                                    overlayManager.redrawAll();
                                    updateRouteVisibility();
                                    ImmersiveMode.setImmersive(getActivity(), true);
                                }
                            })
                            .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ImmersiveMode.setImmersive(getActivity(), true);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    ImmersiveMode.setImmersive(getActivity(), true);
                                }
                            })
                            .show();
                }
            }
        };
        anchorButton = (FloatingActionButton) rootView.findViewById(R.id.anchorButton);
        anchorButton.setOnClickListener(anchorControlListener);

        anchorOnOffLayout = (LinearLayout) rootView.findViewById(R.id.anchorOnOffLayout);
        anchorOnOffButton = (FloatingActionButton) rootView.findViewById(R.id.anchorOnOffFloatingButton);
        updateAnchorIcon();
        // With the anchor alarm on, this stops it through stopAnchor. With it off, it opens
        // AnchorActivity, whose result returns through the activity's anchorLauncher.
        View.OnClickListener anchorOnOffListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (model.isAnchorAlarmOn()) {
                    stopAnchor();
                } else {
                    Intent intent = new Intent(getContext(), AnchorActivity.class);
                    ((InfoActivity) requireActivity()).anchorLauncher.launch(intent);
                }
            }
        };
        anchorOnOffButton.setOnClickListener(anchorOnOffListener);

        bottomScreenLayout = (ConstraintLayout) rootView.findViewById(R.id.layoutBottomScreen);
        topScreenLayout = (LinearLayout) rootView.findViewById(R.id.layoutTopScreen);

        anchorTextLayout = (FrameLayout) rootView.findViewById(R.id.anchorTextLayout);
        anchorRadiusText = (TextView) rootView.findViewById(R.id.anchorRadiusText);
        // Radius label in whole metres, for example 25m.
        anchorRadiusText.setText(String.format(Locale.US, "%dm", settings.getAnchorRadius()));
        anchorRadiusTitleText = (TextView) rootView.findViewById(R.id.anchorRadiusTitleText);

        anchorMinusButton = (FloatingActionButton) rootView.findViewById(R.id.anchorButtonMinus);
        anchorPlusButton = (FloatingActionButton) rootView.findViewById(R.id.anchorButtonPlus);
        setupStepButton(anchorMinusButton, "-1m");
        setupStepButton(anchorPlusButton, "+1m");

        anchorBorder1 = rootView.findViewById(R.id.anchor_textBorder1);
        anchorBorder2 = rootView.findViewById(R.id.anchor_textBorder2);
        anchorBorder3 = rootView.findViewById(R.id.anchor_textBorder3);
        anchorBorder4 = rootView.findViewById(R.id.anchor_textBorder4);

        courseSettingsLayout = (ConstraintLayout) rootView.findViewById(R.id.courseSettingsLayout);
        courseOnOffLayout = (LinearLayout) rootView.findViewById(R.id.courseOnOffLayout);
        courseRouteTitleText = (TextView) rootView.findViewById(R.id.courseRouteTitleText);
        courseRouteText = (TextView) rootView.findViewById(R.id.courseRouteText);
        courseThresholdTitleText = (TextView) rootView.findViewById(R.id.courseThresholdTitleText);
        courseThresholdText = (TextView) rootView.findViewById(R.id.courseThresholdText);
        courseTextLayout = (FrameLayout) rootView.findViewById(R.id.courseTextLayout);
        courseRouteMinusOneButton = (FloatingActionButton) rootView.findViewById(R.id.courseRouteMinusOne);
        courseRoutePlusOneButton = (FloatingActionButton) rootView.findViewById(R.id.courseRoutePlusOne);
        courseThresholdMinusOneButton = (FloatingActionButton) rootView.findViewById(R.id.courseThresholdMinusOne);
        courseThresholdPlusOneButton = (FloatingActionButton) rootView.findViewById(R.id.courseThresholdPlusOne);
        setupStepButton(courseRouteMinusOneButton, "-1°");
        setupStepButton(courseRoutePlusOneButton, "+1°");
        setupStepButton(courseThresholdMinusOneButton, "-1°");
        setupStepButton(courseThresholdPlusOneButton, "+1°");
        courseRouteMinusTenButton = (FloatingActionButton) rootView.findViewById(R.id.courseRouteMinusTen);
        courseRoutePlusTenButton = (FloatingActionButton) rootView.findViewById(R.id.courseRoutePlusTen);
        courseThresholdMinusTenButton = (FloatingActionButton) rootView.findViewById(R.id.courseThresholdMinusTen);
        courseThresholdPlusTenButton = (FloatingActionButton) rootView.findViewById(R.id.courseThresholdPlusTen);
        setupStepButton(courseRouteMinusTenButton, "-10°");
        setupStepButton(courseRoutePlusTenButton, "+10°");
        setupStepButton(courseThresholdMinusTenButton, "-10°");
        setupStepButton(courseThresholdPlusTenButton, "+10°");


        // Opens or closes the course panel. Opening is refused while an anchor exists. Otherwise
        // it seeds the reference bearing from the GPS bearing, truncated to whole degrees, and
        // shows the current threshold. Closing only clears courseAlarmPending.
        View.OnClickListener courseButtonListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (!model.courseAlarmPending) {
                    if (model.anchorPoint.hasLocation()) {
                        Toast.makeText(getContext(), R.string.anchor_mustCloseCourse, Toast.LENGTH_LONG).show();
                    } else {
                        model.courseAlarmPending = !model.courseAlarmPending;
                        model.courseBearingRef = (int) model.currentPosition.location.getBearing();
                        courseRouteText.setText(model.courseBearingRef + "°");
                        courseThresholdText.setText(model.angleDegrees + "°");
                    }
                } else {
                    model.courseAlarmPending = !model.courseAlarmPending;
                }
                updateRouteVisibility();
            }
        };
        courseButton = (FloatingActionButton) rootView.findViewById(R.id.courseButton);
        courseButton.setOnClickListener(courseButtonListener);

        courseOnOffButton = (FloatingActionButton) rootView.findViewById(R.id.courseOnOffFloatingButton);
        updateCourseIcon();
        // A locked course is unlocked through stopCourse. An unlocked one opens CourseActivity
        // through the activity's courseLauncher.
        View.OnClickListener courseOnOffListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (model.courseLocked) {
                    stopCourse();
                } else {
                    Intent intent = new Intent(getContext(), CourseActivity.class);
                    ((InfoActivity) requireActivity()).courseLauncher.launch(intent);
                }
            }
        };
        courseOnOffButton.setOnClickListener(courseOnOffListener);
        courseBorder1 = rootView.findViewById(R.id.course_textBorder1);
        courseBorder2 = rootView.findViewById(R.id.course_textBorder2);
        courseBorder3 = rootView.findViewById(R.id.course_textBorder3);
        courseBorder4 = rootView.findViewById(R.id.course_textBorder4);
        courseBorder5 = rootView.findViewById(R.id.course_textBorder5);

        rootView.findViewById(R.id.mapSelector).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMapSelector();
            }
        });
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.frgMapMap);
        // Runs once the map is ready. It stores the map, hands it to the renderer and installs the
        // camera, marker, long-click and info-window listeners. Then it draws everything,
        // positions the camera and replays any refresh or camera move requested before the map
        // existed.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                overlayManager.onMapReady(googleMap);
                // Non-premium users get no speed scale; for premium users it is cut into speedNb
                // slices.
                if (model.isPremium()) {
                    speedScaleGraph.setSlice(overlayManager.speedNb);
                } else {
                    speedScaleGraph.setVisibility(View.GONE);
                }

                // Both camera listeners keep the scale bar in step with zoom and latitude. The
                // idle listener also reapplies the renderer's zoom limits once movement ends.
                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    public void onCameraMove() {
                        CameraPosition position = googleMap.getCameraPosition();
                        scaleView.setZoom(position.zoom, position.target.latitude);
                    }
                });
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    public void onCameraIdle() {
                        CameraPosition position = googleMap.getCameraPosition();
                        scaleView.setZoom(position.zoom, position.target.latitude);
                        overlayManager.limitZoom();
                    }
                });

                // Marker tags hold their Waypoint. Each drag callback makes that waypoint active
                // and sets trackingPaused so that edits apply to it.
                googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    public void onMarkerDragStart(Marker marker) {
                        model.activeWaypoint = (Waypoint) marker.getTag();
                        model.trackingPaused = true;
                        setWaypointActionVisible(model.activeWaypoint.getType(), true);
                        if (model.activeWaypoint.getType() == 7 || model.activeWaypoint.getType() == 8) {
                            updateDistanceLabel(model.activeWaypoint.getType(), marker);
                        } else {
                            marker.showInfoWindow();
                        }
                    }

                    public void onMarkerDrag(Marker marker) {
                        model.activeWaypoint = (Waypoint) marker.getTag();
                        model.trackingPaused = true;
                        model.activeWaypoint.setLatLng(marker.getPosition());
                        marker.setTag(model.activeWaypoint);
                        // Types 2, 5, 6, 7 and 8 refresh the divider label during a drag;
                        // updateDistanceLabel moves divider ends only for 7 and 8, and only while
                        // the divider is on. Other waypoints show their info window instead.
                        if (model.activeWaypoint.getType() == 2 || model.activeWaypoint.getType() == 5 || model.activeWaypoint.getType() == 6 || model.activeWaypoint.getType() == 7 || model.activeWaypoint.getType() == 8) {
                            updateDistanceLabel(model.activeWaypoint.getType(), marker);
                        } else {
                            marker.showInfoWindow();
                        }
                    }

                    public void onMarkerDragEnd(Marker marker) {
                        model.activeWaypoint = (Waypoint) marker.getTag();
                        model.trackingPaused = true;
                        // Divider ends are saved as soon as a drag ends. Other waypoints ask
                        // first, and the dialog cannot be dismissed without an answer; no redraws
                        // the overlays and clears trackingPaused.
                        if (model.activeWaypoint.getType() == 7 || model.activeWaypoint.getType() == 8) {
                            overlayManager.saveSelectedWaypoint();
                        } else {
                            new AlertDialog.Builder(getContext())
                                    .setMessage(R.string.waypoint_saveMove)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            overlayManager.saveSelectedWaypoint();
                                            ImmersiveMode.setImmersive(getActivity(), true);
                                        }
                                    })
                                    .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            overlayManager.redrawAll();
                                            model.trackingPaused = false;
                                            ImmersiveMode.setImmersive(getActivity(), true);
                                        }
                                    })
                                    .show();
                        }
                    }
                });
                // Tapping a marker makes its waypoint active, pauses tracking and updates the
                // action buttons and goto icon. Waypoints outside types 2, 5, 6, 7 and 8 also show
                // a move tip. Returning false lets the map apply its default marker-click
                // behaviour as well.
                GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
                    public boolean onMarkerClick(Marker marker) {
                        model.activeWaypoint = (Waypoint) marker.getTag();
                        model.trackingPaused = true;
                        if (model.activeWaypoint.getType() == 2 || model.activeWaypoint.getType() == 5 || model.activeWaypoint.getType() ==
                                6 || model.activeWaypoint.getType() == 7 || model.activeWaypoint.getType() == 8) {
                            setWaypointActionVisible(model.activeWaypoint.getType(), true);
                            updateGotoIcon();
                            return false;
                        }
                        setWaypointActionVisible(model.activeWaypoint.getType(), true);
                        Toast.makeText(getContext(), R.string.waypointMoveTip, Toast.LENGTH_LONG).show();
                        marker.setTag(model.activeWaypoint);
                        updateGotoIcon();
                        return false;
                    }
                };
                googleMap.setOnMarkerClickListener(markerClickListener);
                // A long press clears the pause and any open actions, then opens the editor for a
                // new waypoint at the pressed point.
                GoogleMap.OnMapLongClickListener longClickListener = new GoogleMap.OnMapLongClickListener() {
                    public void onMapLongClick(LatLng latLng) {
                        model.trackingPaused = false;
                        setWaypointActionVisible(0, false);
                        openNewWaypointEditor(latLng);
                    }
                };
                googleMap.setOnMapLongClickListener(longClickListener);
                GoogleMap.OnInfoWindowCloseListener infoWindowCloseListener = new GoogleMap.OnInfoWindowCloseListener() {
                    public void onInfoWindowClose(Marker marker) {
                        // When the info window closes, tracking pauses are lifted unless a
                        // waypoint was just created, in which case waypointAdded is cleared
                        // instead.
                        if (!marker.isInfoWindowShown()) {
                            Waypoint waypoint = (Waypoint) marker.getTag();
                            if (waypoint != null) {
                                setWaypointActionVisible(waypoint.getType(), false);
                            }
                            if (waypointAdded) {
                                waypointAdded = false;
                            } else {
                                model.trackingPaused = false;
                            }
                        }
                    }
                };
                googleMap.setOnInfoWindowCloseListener(infoWindowCloseListener);
                // Info windows are built by the anchorSettings adapter.
                googleMap.setInfoWindowAdapter(anchorSettings);
                overlayManager.redrawAll();
                // The camera fits all content unless a map link point exists and a refresh is
                // pending. In that case it zooms to the map link point.
                if (!model.mapLinkPoint.hasLocation() || !model.pendingRefresh) {
                    overlayManager.fitCamera(false);
                } else {
                    zoomToMapLinkPoint();
                    model.pendingRefresh = false;
                }
                if (model.fixCount != 0) {
                    refresh();
                }
                // A camera target parked by moveCameraTo before the map was ready is applied now
                // and then cleared.
                if (model.lastTarget != null) {
                    moveCameraTo(model.lastTarget);
                    model.lastTarget = null;
                }
            }
        });
        // Delete asks for confirmation. On yes it removes the active waypoint, clears the pause,
        // hides the actions, updates visibility and redraws.
        View.OnClickListener deleteWaypointListener = new View.OnClickListener() {

            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.waypoint_deleteWaypoint)
                        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                model.removeWaypoint(model.activeWaypoint);
                                model.trackingPaused = false;
                                setWaypointActionVisible(model.activeWaypoint.getType(), false);
                                updateRouteVisibility();
                                overlayManager.redrawAll();
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .show();
            }
        };
        rootView.findViewById(R.id.waypointDelete).setOnClickListener(deleteWaypointListener);
        View.OnClickListener gotoListener = new View.OnClickListener() {
            public void onClick(View v) {
                toggleGoto();
            }
        };
        gotoButton = (FloatingActionButton) rootView.findViewById(R.id.waypointGoto);
        gotoButton.setOnClickListener(gotoListener);
        // Edit opens the editor with the active waypoint's name and position. The name is editable
        // only for type 1.
        View.OnClickListener editWaypointListener = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), EditWaypointActivity.class);
                intent.putExtra("NAME", model.activeWaypoint.getName());
                intent.putExtra("EDIT_NAME", model.activeWaypoint.getType() == 1);
                intent.putExtra("LAT", model.activeWaypoint.getLatLng().latitude);
                intent.putExtra("LONG", model.activeWaypoint.getLatLng().longitude);
                intent.putExtra("ADD_TO_ROUTE", true);
                ((InfoActivity) requireActivity()).waypointEditLauncher.launch(intent);
            }
        };
        rootView.findViewById(R.id.waypointEdit).setOnClickListener(editWaypointListener);
        // Initial sync of the panels and colours, and the premium-only speed/bearing graph.
        updateRouteVisibility();
        applyThemeColors();
        if (model.isPremium()) {
            sogCogGraph.setVisibility(View.VISIBLE);
        } else {
            sogCogGraph.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Both onDestroy and onDetach drop the map, so later refresh calls skip drawing and the next
     * ready map refits the camera.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearMapReference();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearMapReference();
        interactionListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the camera zoom and centre. Clearing liveViewFitted makes the camera refit on the next
        // update.
        if (googleMap != null) {
            model.liveZoom = googleMap.getCameraPosition().zoom;
            model.liveTarget = googleMap.getCameraPosition().target;
            model.liveViewFitted = false;
        }
        // The model's shared progress bar is hidden whenever this screen pauses, whether or not a
        // map exists.
        model.progressBar.setVisibility(View.GONE);
    }

    /**
     * Reloads waypoints, and redraws with zoom limits if a map is still held. It then restores
     * immersive mode, logs the screen and recomputes route distances when a route is active.
     */
    @Override
    public void onResume() {
        super.onResume();
        model.reloadWaypointList();
        if (googleMap != null) {
            overlayManager.limitZoom();
            overlayManager.redrawAll();
        }
        ImmersiveMode.setImmersive(getActivity(), true);
        logScreenView();
        if (model.activeRoute.hasId()) {
            model.updateRouteDistances(true);
        }
    }

    /**
     * Flips the anchor alarm in the model. The redraw, icon and analytics are updated only while a
     * map is attached.
     */
    public void stopAnchor() {
        model.toggleAnchorAlarm();
        if (googleMap != null) {
            overlayManager.redrawAll();
            updateAnchorIcon();
            logScreenView();
        }
    }

    /**
     * Flips the course lock in the same way: the model always changes, and the UI follows only
     * while a map is attached.
     */
    public void stopCourse() {
        model.toggleCourseLock();
        if (googleMap != null) {
            overlayManager.redrawAll();
            updateCourseIcon();
            logScreenView();
        }
    }

    /**
     * Host callback; toggleGoto calls it with action id 6 and both flags false.
     */
    public interface OnFragmentInteractionListener {
        void onActionRequested(int actionId, boolean swipe, boolean left);
    }

    /**
     * Runs a GPX import off the main thread, then posts the follow-up to the main handler, because
     * Android views and map objects must be changed on the main thread. The follow-up updates the
     * eye icon and importedMaxSpeed, fits the camera and redraws.
     */
    class TrackImportTask implements Runnable {
        final MapFragment fragment;
        final String importPath;

        TrackImportTask(final MapFragment fragment, final String path) {
            this.fragment = fragment;
            this.importPath = path;
        }

        public void run() {
            GpxImporter.importGpxTrack(this.importPath, this.fragment.getActivity());
            AppUtils.mainHandler().post(() -> {
                this.fragment.updateEyeIcon();
                this.fragment.model.updateImportedMaxSpeed();
                this.fragment.overlayManager.fitCamera(true);
                this.fragment.overlayManager.redrawAll();
            });
        }
    }

}
