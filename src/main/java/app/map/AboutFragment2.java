/*
 * Shows the speed-over-ground graph and the course/position graph, both fed from the shared
 * NavigationManager, and turns accelerometer and magnetometer readings into a compass heading
 * drawn on the course graph. The lifecycle order matters: onCreate looks up the two sensors, and
 * onCreateView wires the graphs, the share button and the touch handlers and captures the display
 * used for rotation. onResume and onPause then register and unregister the sensor listener. The
 * host calls refresh to redraw; while navigating with gpsStable still false, refresh also slides
 * the share button in. Left swipes on either graph are forwarded to the host through ModeListener.
 */
package app.map;

import app.ads.ImmersiveMode;
import app.ads.AppUtils;
import app.ads.SwipeGestureListener;
import app.model.AppSettings;
import app.model.NavigationManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.telnodor.sailfreegps.Graph.FredCogPosGraph;
import com.telnodor.sailfreegps.Graph.FredSogGraph;
import com.telnodor.sailfreegps.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Also the listener for its own sensor events; the same instance is registered for both sensors,
 * so onSensorChanged tells them apart by comparing event.sensor against the stored sensors.
 */
public class AboutFragment2 extends BaseFragment
        implements android.hardware.SensorEventListener {
    private FredSogGraph sogGraph;
    private FredCogPosGraph cogPosGraph;
    private ModeListener listener;
    private FloatingActionButton floatingButton;
    private AppSettings settings;
    /**
     * Shared navigation state read by both graphs and by the share button; taken in the
     * constructor and never reassigned.
     */
    private final NavigationManager state;
    /**
     * Set by a premium long press on the course graph while navigating, and cleared on the
     * following finger lift when the compass setting is on, which hides the compass again.
     */
    private boolean compassTouched;
    private android.hardware.SensorManager sensorManager;
    /**
     * Null when the device has no such sensor; registerSensors and stopSensors then do nothing, so
     * no heading is computed.
     */
    private android.hardware.Sensor accelerometer;
    private android.hardware.Sensor magnetometer;
    /**
     * Captured in onCreateView and read on each complete sensor update to correct the heading for
     * screen rotation.
     */
    private android.view.Display display;
    /**
     * Latest accelerometer and magnetometer readings, kept between events because each event
     * carries only one sensor's values.
     */
    private final float[] gravity = new float[3];
    private final float[] geomag = new float[3];
    /**
     * A heading is only computed once both sensors have reported at least once.
     */
    private boolean hasGravity = false;
    private boolean hasGeomag = false;
    /**
     * Buffers reused on every event: a 3x3 rotation matrix stored row by row, and the azimuth,
     * pitch and roll derived from it.
     */
    private final float[] r = new float[9];
    private final float[] orientation = new float[3];

    /**
     * Guards against registering the listener twice or unregistering it when it is not registered.
     */
    private boolean sensorsRegistered;

    public AboutFragment2() {
        super();

        state = NavigationManager.getInstance(getContext());
    }

    public static AboutFragment2 newInstance() {
        return new AboutFragment2();
    }

    /**
     * Builds a plain-text ACTION_SEND intent whose subject is the app name plus a share subject,
     * and always shows the system chooser (with no chooser title) rather than going to a default
     * app.
     */
    private void shareText(String sBody) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, sBody);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, requireActivity().getResources().getString(R.string.app_name) + " " + requireActivity().getResources().getString(R.string.pos_shareSubject));
        sharingIntent.putExtra(Intent.EXTRA_TITLE, requireActivity().getResources().getString(R.string.common_shareQuestion));
        sharingIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sharingIntent, null);
        startActivity(shareIntent);
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(android.hardware.SensorEvent event) {

        if (event.sensor == accelerometer) {
            // Both sensor types report three values, matching the three-element buffers.
            System.arraycopy(event.values, 0, gravity, 0, event.values.length);
            hasGravity = true;
        } else if (event.sensor == magnetometer) {
            System.arraycopy(event.values, 0, geomag, 0, event.values.length);
            hasGeomag = true;
        }

        if (hasGravity && hasGeomag) {
            // Compute rotation matrix
            android.hardware.SensorManager.getRotationMatrix(r, null, gravity, geomag);

            // Orientation angles in radians
            android.hardware.SensorManager.getOrientation(r, orientation);

            // Azimuth (yaw of the device) is the first value
            // Convert to degrees
            float azimuth = (float) Math.toDegrees(orientation[0]);
            // Math.toDegrees gives -180 to 180; adding 360 before the remainder maps negatives
            // into 0-360, e.g. -90 becomes 270.
            azimuth = (azimuth + 360) % 360;

            // Get display rotation (Surface.ROTATION_0, 90, 180, 270)
            int rotation = display.getRotation();

            // Adjust azimuth based on screen rotation
            switch (rotation) {
                // The offset can push the value to 360 or beyond, e.g. 270 with ROTATION_90 gives
                // 360, which the remainder below turns into 0; ROTATION_0 matches no case and
                // leaves the value unchanged.
                case Surface.ROTATION_90 -> azimuth += 90;
                case Surface.ROTATION_180 -> azimuth += 180;
                case Surface.ROTATION_270 -> azimuth += 270;
            }

            // Keep within 0-360
            azimuth = azimuth % 360;

            // Heading now matches the physical compass direction
            cogPosGraph.setCompasValue(azimuth);

        }
    }

    /**
     * Unregisters from each sensor only when both exist and registration happened, so calling it
     * repeatedly or before registering has no effect.
     */
    private void stopSensors() {
        if (accelerometer != null && magnetometer != null && sensorsRegistered) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, magnetometer);
            sensorsRegistered = false;
        }
    }

    /**
     * Registers for both sensors at the normal delay, only when both exist and they are not
     * already registered; called from onResume and from the compass long press.
     */
    private void registerSensors() {
        if (accelerometer != null && magnetometer != null && !sensorsRegistered) {
            sensorManager.registerListener(
                    this, accelerometer, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(
                    this, magnetometer, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
            sensorsRegistered = true;
        }
    }

    /**
     * Redraws both graphs; the null check skips everything before onCreateView has run. While
     * navigating with gpsStable still false, it shows the share button, sets gpsStable so later
     * refreshes do not repeat this, and slides the button in from one screen width to the left
     * over 500 ms, keeping the end position.
     */
    @Override
    public void refresh() {
        if (sogGraph != null) {
            sogGraph.invalidate();
            cogPosGraph.invalidate();
            if (state.navigating && !state.gpsStable) {
                floatingButton.setVisibility(View.VISIBLE);
                state.gpsStable = true;

                // isAdded guards requireContext, which throws when the fragment is not attached.
                if (isAdded()) {
                    Animation slideInAnimation = new TranslateAnimation(
                            -requireContext().getResources().getDisplayMetrics().widthPixels, 0, 0, 0);
                    slideInAnimation.setDuration(500);
                    slideInAnimation.setFillAfter(true);
                    floatingButton.startAnimation(slideInAnimation);
                }
            }
        }
    }

    /**
     * Throws a RuntimeException when the host activity does not implement ModeListener, so
     * listener is non-null between attach and detach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ModeListener) {
            listener = (ModeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener ICI");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        settings = AppSettings.getInstance(getActivity());
        super.onCreate(savedInstanceState);
        // The sensor service and the default accelerometer and magnetometer are looked up once per
        // fragment; either sensor may be null.
        sensorManager = (android.hardware.SensorManager) requireActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = AppSettings.getInstance(getActivity());
        // The app's chosen language is applied before inflating, so the labels set below come from
        // that locale's resources.
        AppUtils.applyLocale(settings.getApplicationLanguage(), getActivity(), false);
        View layout = inflater.inflate(R.layout.fragment_pos_sog_cog, container, false);
        sogGraph = layout.findViewById(R.id.fredSogGraph);
        cogPosGraph = layout.findViewById(R.id.fredCogPosGraph);
        floatingButton = layout.findViewById(R.id.floatingActionButton);
        sogGraph.setSOG(requireActivity().getResources().getString(R.string.pos_sogLabel));
        sogGraph.setNavigator(state);
        cogPosGraph.setCOG(requireActivity().getResources().getString(R.string.pos_cogLabel));
        cogPosGraph.setPOSITION(requireActivity().getResources().getString(R.string.pos_positionTimeLabel));
        cogPosGraph.setCOMPAS(requireActivity().getResources().getString(R.string.pos_compass));
        cogPosGraph.setNoGPSMessage1(requireActivity().getResources().getString(R.string.pos_NoGPSMessage1));
        cogPosGraph.setNoGPSMessage2(requireActivity().getResources().getString(R.string.pos_NoGPSMessage2));
        cogPosGraph.setGpsState(state);

        // Hidden until navigation starts; refresh reveals it later.
        if (!state.navigating)
            floatingButton.setVisibility(View.GONE);

        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing works only while navigating. The format receives, in this order, the
                // speed scaled to the user's unit, the unit label, the bearing, the position name
                // and description, the share URL, the latitude and the longitude; Locale.US keeps
                // '.' as the decimal separator.
                if (state.navigating)
                    shareText(String.format(Locale.US, requireActivity().getResources().getString(R.string.pos_SMS_PositionText),
                            state.currentPosition.location.getSpeed() * settings.getSpeedFactor(), settings.getSpeedLabel(), state.currentPosition.location.getBearing(), state.currentPosition.name, state.currentPosition.description, state.shareUrl, state.currentPosition.location.getLatitude(), state.currentPosition.location.getLongitude()));

            }
        });

        android.view.WindowManager wm = (android.view.WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE);
        // Context.getDisplay exists from API 30 (R); older versions fall back to the window
        // manager's default display.
        display = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? requireContext().getDisplay() : wm.getDefaultDisplay());

        // Restores the course/position choice kept in shared state, which the double tap on this
        // graph toggles.
        cogPosGraph.setMustDrawPosition(state.showCourse);

        // On the speed graph only the left swipe and the premium double tap act; the other
        // overrides just defer to the base gesture listener.
        sogGraph.setOnTouchListener(new SwipeGestureListener(getContext()) {
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                // A left swipe is passed to the host with page index 0.
                listener.onSwipe(0, true);
            }

            @Override
            public void onLongPressed() {
                super.onLongPressed();
            }

            @Override
            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                return super.onTouch(v, event);
            }

            @Override
            public void onDoubleTapped() {
                super.onDoubleTapped();
                if (state.isPremium()) {
                    // Asks before resetting the speed statistics. On yes, the stats are cleared
                    // and the graph is redrawn, and either answer puts the activity back into
                    // immersive mode.
                    AlertDialog resetDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.pos_resetMaxAvgTrip).setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            state.resetSpeedStats();
                            sogGraph.invalidate();
                            ImmersiveMode.setImmersive(getActivity(), true);
                        }
                    }).setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ImmersiveMode.setImmersive(getActivity(), true);
                        }
                    }).create();
                    resetDialog.show();
                }
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
            }

            @Override
            public void onTapUp() {
                super.onTapUp();
            }
        });

        // On the course graph, a premium long press while navigating shows the live compass and
        // the next finger lift hides it, while a premium double tap toggles the position display.
        cogPosGraph.setOnTouchListener(new SwipeGestureListener(getContext()) {
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                listener.onSwipe(0, true);
            }

            @Override
            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                // The lift is checked before the event is passed on, so gesture detection in the
                // base class still sees every event, including this one.
                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if (compassTouched) {
                        if (settings.isCompassEnabled()) {
                            cogPosGraph.setMustDrawCompas(false);
                            cogPosGraph.invalidate();
                            compassTouched = false;
                        }
                    }
                }
                return super.onTouch(v, event);
            }

            @Override
            public void onDoubleTapped() {
                super.onDoubleTapped();
                if (state.isPremium()) {
                    // The toggle is written to shared state, so a recreated view starts in the
                    // same mode.
                    state.showCourse = !state.showCourse;
                    cogPosGraph.setMustDrawPosition(state.showCourse);
                    cogPosGraph.invalidate();
                }
            }

            @Override
            public void onLongPressed() {
                super.onLongPressed();
                if (state.isPremium()) {
                    if (state.navigating) {
                        compassTouched = true;
                        if (settings.isCompassEnabled()) {
                            // Sensors stay registered after the compass is hidden, until onPause
                            // calls stopSensors.
                            registerSensors();
                            cogPosGraph.setMustDrawCompas(true);
                            cogPosGraph.invalidate();
                        }
                    }
                }
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
            }

            @Override
            public void onTapUp() {
                super.onTapUp();
            }
        });

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment no longer references the detached host.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor updates whenever the fragment leaves the foreground.
        stopSensors();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the compass setting off, sensors start right away on resume; with it on, they start
        // only on the compass long press.
        if (!settings.isCompassEnabled()) {
            registerSensors();
        }
        ImmersiveMode.setImmersive(getActivity(), true);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PosCogSogFragment");
        FirebaseAnalytics.getInstance(requireActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /**
     * Implemented by the host activity; this fragment always passes page 0 with left set to true.
     */
    public interface ModeListener {
        void onSwipe(int page, boolean left);
    }
}
