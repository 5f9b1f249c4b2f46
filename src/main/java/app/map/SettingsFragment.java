/*
 * Shows the settings screen and keeps its controls in step with the shared AppSettings object.
 * onAttach requires the host activity to implement SettingsListener, and onCreate fetches the
 * settings and the premium state. onCreateView finds the views and attaches listeners that write
 * user changes into the settings; onResume then sets the controls from the stored values. Color
 * mode and swipe mode changes are also reported to the host through onActionRequested with code 8.
 * Premium-only controls are hidden or refused when NavigationManager reports no premium access,
 * and a spacer layout is grown after layout so the panel can scroll far enough.
 */
package app.map;

import app.ads.AppUtils;
import app.ads.ConsentManager;
import app.ads.ImmersiveMode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.model.AppSettings;
import app.model.NavigationManager;

import com.telnodor.sailfreegps.ChangeLogActivity;
import com.telnodor.sailfreegps.InfoActivity;
import com.telnodor.sailfreegps.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Setting menu.
 */
public class SettingsFragment extends BaseFragment {
    // Listener
    private SettingsListener listener;

    // Main layout (to apply the theme)
    private FrameLayout mainLayout;

    /**
     * UI elements
     */
    // Distance unit
    private RadioButton nauticMileButton;
    private RadioButton kilometerButton;
    private RadioButton mileButton;

    // Speed unit
    private RadioButton knotButton;
    private RadioButton kmhButton;
    private RadioButton miHButton;

    // GPS coordonnees format
    private RadioButton dmsButton;
    private RadioButton dmmButton;
    private RadioButton ddButton;

    // Color mode
    private RadioButton dayButton;
    private RadioButton nightButton;
    private RadioButton reverseButton;

    // Hide the compass
    private SwitchCompat hideCompassSwitch;

    // Display filtered or raw value
    private SwitchCompat filteredValueSwitch;

    // Selection of the button navigation bar
    private SwitchCompat navigationBarSwitch;

    // Speed scale mode
    private RadioButton fiveMinuteButton;
    private RadioButton fifteenMinuteButton;
    private RadioButton fullTrackButton;

    // Swipe mode (multi panes mode)
    private RadioButton neverSwipeButton;
    private RadioButton necessarySwipeButton;
    private RadioButton alwaysSwipeButton;

    // Tack Angle
    private TextView tackAngleText;
    private SeekBar tackSeekBar;
    /**
     * Smallest tack angle, read from an integer resource in onCreateView. The tack seek bar's
     * progress is the angle minus this value, so progress 0 stands for this minimum.
     */
    private int tackMinValue;

    // Route lateral size
    private TextView lateralSizeText;
    private SeekBar lateralSizeSeekBar;

    // Route waypoint detection size
    private TextView waypointText;
    private SeekBar waypointSeekBar;

    // GPS position offset
    private TextView gpsOffsetText;
    /**
     * These two buttons step the offset down and up by 0.5 m. Their icons are text bitmaps drawn
     * in setButtonIcons instead of images.
     */
    private FloatingActionButton gpsMinusButton;
    private FloatingActionButton gpsPlusButton;

    // Application language
    private Spinner languageSpinner;
    /**
     * Display names for the language spinner, loaded from a string array. Entry N here labels
     * languageCodes entry N, so both must list languages in the same order, and the array needs at
     * least as many entries as there are codes.
     */
    private String[] languageNames;
    /**
     * Language codes as stored in the settings, in spinner order. The list is filled once in
     * onCreate and is used both ways: to find the spinner position of the saved language, and to
     * read the code of a picked position.
     */
    private ArrayList languageCodes = new ArrayList();
    /**
     * Counts onItemSelected calls so that the first one can be told apart. It starts at -1 and
     * becomes 0 on the first call, which only restores the saved language. It reaches 1 or more on
     * later calls, which may change the language.
     */
    private int selectionCount = -1;

    // "Dummy" layout (resized to allow scrolling)
    private LinearLayout dummyLayout;
    /**
     * Viewport whose height is compared with the main layout's height to size the spacer layout in
     * the global layout listener.
     */
    private ScrollView scrollView;

    /**
     * Others
     */
    // Settings
    private AppSettings preferences;

    // Premium features
    private NavigationManager premium;

    // Set while the views are filled from the preferences
    private boolean suppressChanges = false;

    /**
     * Takes no arguments. Everything the fragment shows is read from the settings singleton in
     * onCreate, onCreateView and onResume.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Updates the GPS position offset text.
     */
    private void updateGpsOffsetText() {
        // Rewrites the offset label from the stored value with one decimal and a dot separator
        // whatever the device locale, e.g. 2.5 becomes "2.5 m". Called once at view creation and
        // after every plus or minus press.
        gpsOffsetText.setText(String.format(Locale.US,"%1.1f m", preferences.getGpsPositionOffset()));
    }

    /**
     * Applies the theme and sets the button icons.
     */
    private void setButtonIcons(Context context, ViewGroup mainView) {
        // Applies the current theme to the whole panel, then redraws the two offset buttons as
        // text bitmaps in the current info color, so their labels follow a color mode change. The
        // labels match the 0.5 m step used by the click handler.
        AppUtils.applyThemeToViews(context, mainView);

        // Reset the text of the icons
        gpsMinusButton.setImageBitmap(ImmersiveMode.createTextBitmap("-0.5", preferences.getInfoColor()));
        gpsPlusButton.setImageBitmap(ImmersiveMode.createTextBitmap("+0.5", preferences.getInfoColor()));
    }

    /**
     * Synchronizes the views from preferences.
     */
    private void syncSettingsToViews() {
        // Check the correct button
        switch (preferences.getDistanceUnit()) {
            // Each switch checks the button that matches the stored value. Because this runs from
            // onResume, after onCreateView attached the group listeners, checking a button here
            // also runs its group's listener, which stores the same value again.
            case NAUTIC_MILE:
                nauticMileButton.setChecked(true);
                break;
            case KM:
                kilometerButton.setChecked(true);
                break;
            case MILE:
                mileButton.setChecked(true);
                break;
        }
        switch (preferences.getSpeedUnit()) {
            case KNOT:
                knotButton.setChecked(true);
                break;
            case KM_H:
                kmhButton.setChecked(true);
                break;
            case MI_H:
                miHButton.setChecked(true);
                break;
        }
        switch (preferences.getCoordinateFormat()) {
            case COORD_DMS:
                dmsButton.setChecked(true);
                break;
            case COORD_DMM:
                dmmButton.setChecked(true);
                break;
            case COORD_DD:
                ddButton.setChecked(true);
                break;
        }
        switch (preferences.getColorMode()) {
            case DAY:
                dayButton.setChecked(true);
                break;
            case NIGHT:
                nightButton.setChecked(true);
                break;
            case REVERSE:
                reverseButton.setChecked(true);
                break;
        }
        switch (preferences.getSwipeMode()) {
            case NEVER:
                neverSwipeButton.setChecked(true);
                break;
            case NECESSARY:
                necessarySwipeButton.setChecked(true);
                break;
            case ALWAYS:
                alwaysSwipeButton.setChecked(true);
                break;
        }

        // Set the switch states
        hideCompassSwitch.setChecked(preferences.isCompassEnabled());
        filteredValueSwitch.setChecked(preferences.isFiltered());
        navigationBarSwitch.setChecked(preferences.isNavigationBar());

        // Set the application language
        languageSpinner.setSelection(languageCodes.indexOf(preferences.getApplicationLanguage()), false);

        switch (preferences.getSpeedScaleMode()) {
            case MIN_5:
                fiveMinuteButton.setChecked(true);
                break;
            case MIN_15:
                fifteenMinuteButton.setChecked(true);
                break;
            case FULL_TRACK:
                fullTrackButton.setChecked(true);
                break;
        }

        // Tack angle
        tackSeekBar.setProgress(preferences.getTackAngle() - tackMinValue);
        // The seek bar holds the angle shifted by the minimum, and the label adds the minimum
        // back. E.g. with a minimum of 30, a stored angle of 45 gives progress 15, and the label
        // shows "45 °".
        tackAngleText.setText(String.format(Locale.US, "%d ", tackSeekBar.getProgress() + tackMinValue) + "\u00B0");

        // Size of the lateral danger area
        lateralSizeSeekBar.setMax(preferences.routeLateralSizes.length - 1);
        // The maximum is set before the progress because setProgress clamps to the current
        // maximum. With N lateral sizes the bar runs from 0 to N - 1, and its progress is an index
        // into routeLateralSizes.
        lateralSizeSeekBar.setProgress(preferences.getRouteLateralSizeIndex());
        lateralSizeText.setText(String.format(Locale.US, "%d m", preferences.getRouteLateralSize()));

        // Estimated distance to detect the waypoints on the route
        waypointSeekBar.setMax(preferences.routeWaypointDetectionSizes.length - 1);
        // Same index scheme as the lateral size: progress selects an entry of
        // routeWaypointDetectionSizes, and the label shows that entry in metres.
        waypointSeekBar.setProgress(preferences.getRouteWaypointDetectionIndex());
        waypointText.setText(String.format(Locale.US, "%d m", preferences.routeWaypointDetectionSizes[waypointSeekBar.getProgress()]));
    }

    /**
     * Nothing is refreshed here; the controls are refilled from the settings in onResume.
     */
    @Override
    public void refresh() {}

    /**
     * Interface used to send commands to the main activity.
     */
    public interface SettingsListener {
        /**
         * action is a command code for the host. This fragment sends 8, with both flags false,
         * after a color mode or swipe mode change.
         */
        void onActionRequested(int action, boolean swipe, boolean left);
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement SettingsListener. Any other host makes attaching fail
        // with a RuntimeException, so the fragment can only live inside an activity that accepts
        // its commands.
        super.onAttach(context);

        // Check that the listener is implemented
        if (context instanceof SettingsListener) {
            listener = (SettingsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the languages of the application
        if(languageCodes.size() == 0)
        {
            // The guard keeps the list free of duplicate entries if onCreate runs again on this
            // instance. The order here fixes the spinner positions and must match the language
            // name array, with "system" at position 0.
            languageCodes.add("system");
            languageCodes.add("ar");
            languageCodes.add("en");
            languageCodes.add("fr");
            languageCodes.add("in");
            languageCodes.add("it");
            languageCodes.add("es");
            languageCodes.add("pt");
            languageCodes.add("vi");
        }

        // Get the settings
        preferences = AppSettings.getInstance(getActivity());

        // Get the premium state
        premium = NavigationManager.getInstance(getContext());
    }

    /**
     * Builds the panel in this order: apply the saved locale before inflating and reading
     * resources, look up the views, hide premium-only parts when needed, attach the listeners,
     * theme the panel, and register the spacer resize. The choice controls are not set to the
     * saved values here; onResume does that through syncSettingsToViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Apply the application language
        AppUtils.applyLocale(preferences.getApplicationLanguage(), getActivity(),false);

        // Inflate the view
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // Get resources
        tackMinValue = getContext().getResources().getInteger(R.integer.setting_tackMinValue);
        // Both resource values are read after the locale call above. languageNames must have the
        // same order as languageCodes.
        languageNames = getResources().getStringArray(R.array.setting_applicationLanguageChoiceTextList);

        // Get the main layout and the scroll view
        mainLayout = v.findViewById(R.id.mainLayout);
        scrollView = v.findViewById(R.id.scrollView);

        /*
         * Get the UI elements
         */
        // Distance unit
        RadioGroup distanceUnitRadioGroup = v.findViewById(R.id.distanceUnit);
        kilometerButton = v.findViewById(R.id.kilometer);
        nauticMileButton = v.findViewById(R.id.nauticMile);
        mileButton = v.findViewById(R.id.mile);

        // Speed unit
        knotButton = v.findViewById(R.id.knotRadioButon);
        RadioGroup speedUnitRadioGroup = v.findViewById(R.id.speedUnitRadioGroup);
        kmhButton = v.findViewById(R.id.kmHRadioButon);
        miHButton = v.findViewById(R.id.miHRadioButon);

        // Coordinate format
        TextView coordSystemTextView = v.findViewById(R.id.coordinateLabel);
        RadioGroup coordinateRadioGroup = v.findViewById(R.id.coordSystem);
        dmsButton = v.findViewById(R.id.coord_dms);
        // The DMS choice is always hidden, so only DMM and DD can be picked on this screen. A
        // stored DMS value still checks the hidden button in syncSettingsToViews.
        dmsButton.setVisibility(View.GONE);
        dmmButton = v.findViewById(R.id.coord_dmm);
        ddButton = v.findViewById(R.id.coord_dd);

        // Color mode
        TextView colorModeTextView = v.findViewById(R.id.colorModeLabel);
        RadioGroup colorModeRadioGroup = v.findViewById(R.id.colorMode);
        dayButton = v.findViewById(R.id.colorModeDay);
        nightButton = v.findViewById(R.id.colorModeNight);
        reverseButton = v.findViewById(R.id.colorModeReverse);

        // Hide the compass
        hideCompassSwitch = v.findViewById(R.id.hideCompass);

        // Display the filtered or raw value
        filteredValueSwitch = v.findViewById(R.id.displayFilteredValue);

        // Show the icon in the navigation bar
        navigationBarSwitch = v.findViewById(R.id.displayNavigationBar);

        // Speed scale mode
        TextView speedScaleTextView = v.findViewById(R.id.speedScaleLabel);
        RadioGroup speedScaleRadioGroup = v.findViewById(R.id.radioSpeedScale);
        fiveMinuteButton = v.findViewById(R.id.speedScale5min);
        fifteenMinuteButton = v.findViewById(R.id.speedScale15min);
        fullTrackButton = v.findViewById(R.id.speedScaleFullTrack);

        // Swipe mode
        TextView swipeModeTextView = v.findViewById(R.id.swipeLabel);
        neverSwipeButton = v.findViewById(R.id.swipeNever);
        necessarySwipeButton = v.findViewById(R.id.swipeNecessary);
        alwaysSwipeButton = v.findViewById(R.id.swipeAlways);

        // Tack angle
        TextView tackAngleTextView = v.findViewById(R.id.tackLabel);
        tackSeekBar = v.findViewById(R.id.tackSeekBar);
        tackAngleText = v.findViewById(R.id.tackAngleText);

        // Premium features
        LinearLayout premiumLinearLayout = v.findViewById(R.id.premiumLayout);

        // Lateral size
        TextView lateralSizeTextView = v.findViewById(R.id.routeLateralSizeLabel);
        lateralSizeSeekBar = v.findViewById(R.id.routeLateralSizeSeekBar);
        lateralSizeText = v.findViewById(R.id.routeLateralSizeText);

        // Waypoint detection size
        TextView waypointTextView = v.findViewById(R.id.routeWaypointDetectionLabel);
        waypointSeekBar = v.findViewById(R.id.routeWaypointDetectionSeekBar);
        waypointText = v.findViewById(R.id.routeWaypointDetectionText);

        // GPS position offset
        TextView gpsOffsetTitleText = v.findViewById(R.id.gpsPositionOffsetPositionLabel);
        gpsOffsetText = v.findViewById(R.id.gpsPositionOffsetValue);
        gpsMinusButton = v.findViewById(R.id.gpsPositionOffsetMinus);
        gpsPlusButton = v.findViewById(R.id.gpsPositionOffsetPlus);

        // Application language
        TextView applicationLanguageTextView = v.findViewById(R.id.applicationLanguageLabel);
        languageSpinner = v.findViewById(R.id.applicationLanguageSpinner);

        /*
         * Hide premium feature if necessary
         */
        if (premium.isPremium()) {
            // The premium features are available
            premiumLinearLayout.setVisibility(View.VISIBLE);

        } else {
            // The premium features are not available
            premiumLinearLayout.setVisibility(View.GONE);
        }

        /*
         * Add the callbacks on the events
         */
        // Distance unit
        distanceUnitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Each radio group below maps the checked button id to one enum value and stores it at
            // once. Ids without a case, such as -1 when a group is cleared, leave the setting
            // unchanged.
            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                switch (id) {
                    case R.id.kilometer:
                        // Kilometer
                        preferences.setDistanceUnit(AppSettings.DistanceUnit.KM);
                        break;

                    case R.id.nauticMile:
                        // Nautic mile
                        preferences.setDistanceUnit(AppSettings.DistanceUnit.NAUTIC_MILE);
                        break;

                    case R.id.mile:
                        // Mile
                        preferences.setDistanceUnit(AppSettings.DistanceUnit.MILE);
                        break;
                }
            }
        });

        // Speed unit
        speedUnitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                switch (id) {
                    case R.id.knotRadioButon:
                        // Knot
                        preferences.setSpeedUnit(AppSettings.SpeedUnit.KNOT);
                        break;

                    case R.id.kmHRadioButon:
                        // km/h
                        preferences.setSpeedUnit(AppSettings.SpeedUnit.KM_H);
                        break;

                    case R.id.miHRadioButon:
                        // mph
                        preferences.setSpeedUnit(AppSettings.SpeedUnit.MI_H);
                        break;
                }
            }
        });

        // Coordinate system
        coordinateRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                switch (id) {
                    case R.id.coord_dms:
                        // DMS
                        preferences.setCoordinateFormat(AppSettings.CoordinateFormat.COORD_DMS);
                        break;

                    case R.id.coord_dmm:
                        // DMM
                        preferences.setCoordinateFormat(AppSettings.CoordinateFormat.COORD_DMM);
                        break;

                    case R.id.coord_dd:
                        // DD
                        preferences.setCoordinateFormat(AppSettings.CoordinateFormat.COORD_DD);
                        break;
                }
            }
        });

        // Color mode (day, night or reverse)
        colorModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Stores the mode, then, while attached, asks the host to apply it to the map with
            // code 8. It then repaints this panel: setButtonIcons reapplies the theme and redraws
            // the offset button labels in the new info color. The listener field is null after
            // onDetach, so the host is only called while attached.
            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                // Update the background
                switch (id) {
                    case R.id.colorModeDay:
                        // Apply day colors
                        preferences.setColorMode(AppSettings.ColorMode.DAY);
                        break;

                    case R.id.colorModeNight:
                        preferences.setColorMode(AppSettings.ColorMode.NIGHT);
                        break;

                    case R.id.colorModeReverse:
                        preferences.setColorMode(AppSettings.ColorMode.REVERSE);
                        break;
                }

                // Apply the changes to the map
                if(listener != null) listener.onActionRequested(8, false, false);

                // Update the background of the buttons
                setButtonIcons(getContext(), mainLayout);

                // Update the colors of the panel
                AppUtils.applyThemeToViews(getContext(), mainLayout);
            }
        });

        // Swipe mode (multi panes mode)
        RadioGroup swipeModeGroup = v.findViewById(R.id.swipeMode);
        swipeModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Stores the swipe mode and reports it to the host with the same code 8 used for color
            // changes, but only while the fragment is attached.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Update the swipe mode
                switch (checkedId) {
                    case R.id.swipeNever:
                        preferences.setSwipeMode(AppSettings.SwipeMode.NEVER);
                        break;
                    case R.id.swipeNecessary:
                        preferences.setSwipeMode(AppSettings.SwipeMode.NECESSARY);
                        break;
                    case R.id.swipeAlways:
                        preferences.setSwipeMode(AppSettings.SwipeMode.ALWAYS);
                        break;
                }

                // Inform the parent
                if(listener != null) listener.onActionRequested(8, false, false);
            }
        });

        // Hide the reverse color button if necessary
        if(!premium.isPremium()) reverseButton.setVisibility(View.GONE);

        // Display the compass
        if (preferences.hasMagneticSensor()) {
            // Only devices with a magnetic sensor get a working switch, and a checked switch means
            // the compass is enabled. Without the sensor the switch is hidden and has no listener,
            // though syncSettingsToViews still sets its hidden state.
            hideCompassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.setCompassEnabled(isChecked);
                }
            });
        } else {
            // No compass -> hide the switch
            hideCompassSwitch.setVisibility(View.GONE);
        }

        // Display the filtered or raw value
        filteredValueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked stores the filtered setting as true, unchecked as false.
                preferences.setFiltered(isChecked);
            }
        });

        // Display the navigation bar
        navigationBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Immersive mode is set again right after the choice is stored, as it is after
                // each dialog or activity this screen opens.
                preferences.setNavigationBar(isChecked);
                ImmersiveMode.setImmersive(getActivity(), true);
            }
        });

        // Select the speed scale mode
        speedScaleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(RadioGroup arg0, int id) {
                                                                // Maps the checked button to the span of the speed
                                                                // scale: 5 minutes, 15 minutes or the full track.
                                                                switch (id) {
                                                                    case R.id.speedScale5min:
                                                                        preferences.setSpeedScaleMode(AppSettings.SpeedScaleMode.MIN_5);
                                                                        break;

                                                                    case R.id.speedScale15min:
                                                                        preferences.setSpeedScaleMode(AppSettings.SpeedScaleMode.MIN_15);
                                                                        break;

                                                                    case R.id.speedScaleFullTrack:
                                                                        preferences.setSpeedScaleMode(AppSettings.SpeedScaleMode.FULL_TRACK);
                                                                        break;
                                                                }
                                                            }
                                                        }
        );

        // Tack angle
        tackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs for each step while dragging and also for setProgress calls, so the label
            // follows both the user and syncSettingsToViews. E.g. with a minimum of 30, progress
            // 15 shows "45 °".
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Update the information "on progress"
                tackAngleText.setText(String.format("%d ", progress + tackMinValue) + "\u00B0");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only the final position is stored, when the drag ends, so the setting is written
            // once per drag rather than on every step. setProgress calls from code do not reach
            // this method, so syncSettingsToViews does not write the angle back.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Update the value only at the end of the slider movement
                preferences.setTackAngle(tackSeekBar.getProgress() + tackMinValue);
            }
        });

        // Lateral size
        lateralSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // progress indexes routeLateralSizes directly, so it relies on the maximum being
            // length - 1, as set in syncSettingsToViews. While dragging, the label shows the
            // matching size in metres.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Update the information "on progress"
                lateralSizeText.setText(String.format("%d m", preferences.routeLateralSizes[progress]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Stores the index of the chosen size, not the size itself, once the drag ends.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Update the value only at the end of the move of the slider
                preferences.setRouteLateralSizeIndex(lateralSizeSeekBar.getProgress());
            }
        });

        // Waypoint detection size
        waypointSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Same scheme as the lateral size bar: progress indexes routeWaypointDetectionSizes,
            // and the label shows that distance in metres.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Update the information "on progress"
                waypointText.setText(String.format("%d m", preferences.routeWaypointDetectionSizes[progress]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Without premium the drag is refused: a toast says the feature is premium-only, and
            // the bar jumps back to the stored index. That setProgress also resets the label
            // through onProgressChanged. With premium, the new index is stored.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Update the value only at the end of the move of the slider
                if (premium.isPremium()){
                    // The premium features are available
                    preferences.setRouteWaypointDetectionIndex(waypointSeekBar.getProgress());

                } else {
                    // The premium features are not available
                    Toast.makeText(getActivity(), R.string.common_availableInPremium, Toast.LENGTH_LONG).show();

                    // Reset previous value
                    waypointSeekBar.setProgress(preferences.getRouteWaypointDetectionIndex());
                }
            }
        });

        // Reset the ad choices to add a new user consent
        v.findViewById(R.id.resetPrivacyConsent).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new ConsentManager is built on each press to reset the stored consent.
                new ConsentManager(getActivity()).reset();
            }
        });

        // Load the MbTiles files
        v.findViewById(R.id.loadMbTiles).setOnClickListener(new View.OnClickListener() {
            // Asks for confirmation first, and only Yes opens the system document picker.
            // Immersive mode is set again after the dialog is shown and again when either button
            // is pressed.
            public void onClick(View v) {

                // Ask to confirm
                AlertDialog dialog=new AlertDialog.Builder(getActivity())
                        .setMessage(requireActivity().getResources().getString(R.string.setting_selectMbTiles))
                        .setCancelable(true)
                        .setPositiveButton(requireActivity().getResources().getString(R.string.common_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        // The picker accepts any openable file type. It is
                                        // launched through the host's mbTilesPickLauncher, so this
                                        // branch needs the host to be an InfoActivity or the cast
                                        // fails.
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        intent.setType("*/*");
                                        ((InfoActivity) requireActivity()).mbTilesPickLauncher.launch(intent);
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                        .setNegativeButton(requireActivity().getResources().getString(R.string.common_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }})
                        .create();
                dialog.show();
                ImmersiveMode.setImmersive(getActivity(), true);
            }
        });

        // Show the latest changes
        v.findViewById(R.id.showChangeLog).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the change log as a separate activity, then sets immersive mode again.
                startActivity(new Intent(getContext(), ChangeLogActivity.class));
                ImmersiveMode.setImmersive(getActivity(), true);
            }
        });

        // Calculate the text width of the offset
        float textWidth = gpsOffsetText.getPaint().measureText("mmmm");

        // Update the size of the text
        gpsOffsetText.setWidth(gpsOffsetText.getPaddingLeft() + gpsOffsetText.getPaddingRight() + (int)(textWidth));

        // Update the text
        updateGpsOffsetText();

        // Add the callback when a button is pressed
        View.OnClickListener onClickListener = new View.OnClickListener() {
            // One handler serves both offset buttons, told apart by view id. Minus lowers the
            // offset by 0.5 m while it is above 0, otherwise it sets 0; plus raises it by 0.5 m
            // while it is below 30, otherwise it sets 30. E.g. minus from 0.5 gives 0.0 and a
            // second minus stays at 0.0; plus from 29.5 gives 30.0 and a second plus stays at
            // 30.0.
            public void onClick(View view) {
                switch(view.getId())
                {
                    case R.id.gpsPositionOffsetMinus:
                        if(preferences.getGpsPositionOffset() > 0) {
                            preferences.setGpsPositionOffset(preferences.getGpsPositionOffset() - 0.5f);

                        } else {
                            preferences.setGpsPositionOffset(0f);
                        }
                        break;

                    case R.id.gpsPositionOffsetPlus:
                        if(preferences.getGpsPositionOffset() < 30f) {
                            preferences.setGpsPositionOffset(preferences.getGpsPositionOffset() + 0.5f);

                        } else {
                            preferences.setGpsPositionOffset(30f);
                        }
                        break;
                }

                // Update the text
                updateGpsOffsetText();
            }
        };
        gpsMinusButton.setOnClickListener(onClickListener);
        gpsPlusButton.setOnClickListener(onClickListener);

        // Add the callback when the application language is changed
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // The first call (count 0) is treated as the initial selection and only puts the
                // saved language back. From count 1 on, a pick that differs from the saved code is
                // stored and applied, and picking the current language does nothing. E.g. saved
                // "fr" and the user picks position 2: "en" differs, so it is saved and applyLocale
                // runs with true.
                selectionCount ++;
                if(selectionCount > 0) {
                    // Update the options if a different value has been selected
                    if (!languageCodes.get(position).equals(preferences.getApplicationLanguage())) {
                        // Save into the preferences
                        preferences.setApplicationLanguage((String) languageCodes.get(position));

                        // Apply the locale
                        AppUtils.applyLocale((String) languageCodes.get(position), getActivity(), true);
                    }
                } else {
                    // indexOf maps the saved code back to its spinner position, e.g. "fr" gives
                    // position 3. The second argument is false, so the selection is set without
                    // animation.
                    languageSpinner.setSelection(languageCodes.indexOf(preferences.getApplicationLanguage()), false);
                }

                // view may be null. Otherwise it is the view built by the adapter's getView,
                // recolored with the current theme, and the cast relies on that view being a
                // TextView.
                if(view != null) {
                    // Change the selected value colors
                    ((TextView) view).setTextColor(preferences.getInfoColor());
                    view.setBackgroundColor(preferences.getBackColor());
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // Apply theme for each language string
        languageSpinner.setAdapter(new SpinnerAdapter() {
            // A custom adapter over languageCodes so that each row can be painted in the theme
            // colors. getCount and getItem come from languageCodes, while the shown text comes
            // from languageNames at the same position. isEmpty always answers false.
            @Override
            public boolean isEmpty(){return false;}

            @Override
            public Object getItem(int position){return languageCodes.get(position);}

            @Override
            public View getView(int position, View layoutView, ViewGroup parent) {
                // Show the language
                View v = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item,null);
                // Builds the collapsed spinner view from a newly inflated platform layout, with
                // the background color, size and centering set here. Its text color is applied in
                // onItemSelected.
                TextView textView = (TextView) v.findViewById(android.R.id.text1);
                textView.setBackgroundColor(preferences.getBackColor());
                textView.setTextSize(20);
                textView.setText(languageNames[position]);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                return v;
            }

            @Override
            public View getDropDownView(int position, View layoutView, ViewGroup parent) {
                // Show the language
                TextView textView = new TextView(getContext());
                // Each drop-down row is a new TextView painted in the info and background colors,
                // so the open list follows the color mode.
                textView.setTextColor(preferences.getInfoColor());
                textView.setText(languageNames[position]);
                textView.setBackgroundColor(preferences.getBackColor());
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setTextSize(20);

                return textView;
            }

            // Ids are plain positions and are not declared stable, and every row shares a single
            // view type.
            @Override
            public long getItemId(int position){return position;}

            @Override
            public int getItemViewType(int position){return 0;}

            @Override
            public int getViewTypeCount(){return 1;}

            @Override
            public boolean hasStableIds(){return false;}

            @Override
            public int getCount(){ return languageCodes.size();}

            // Observers are not kept. languageCodes is only filled in onCreate, before this
            // adapter is set.
            @Override
            public void registerDataSetObserver(DataSetObserver dataSetObserver) {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

            }
        });

        /*
         * Apply the theme
         */
        setButtonIcons(getContext(), mainLayout);

        /*
         * Resize the "dummy" view
         */
        dummyLayout = v.findViewById(R.id.dummyLinearLayout);

        // Get the layout observer
        ViewTreeObserver vto = mainLayout.getViewTreeObserver();
        // The listener can only be added while the observer is alive. It stays registered, so the
        // height check runs on every layout pass.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // When the main layout is more than 1.2 times the scroll view's height, the spacer
                // gets main - scroll + 0.2 × main. E.g. main 2000 px and scroll 1000 px: 2000 >
                // 1200, so the spacer becomes 1000 + 400 = 1400 px. With a main height of 1100 px
                // nothing changes.
                @Override
                public void onGlobalLayout() {
                    // The main layout is more than 20% taller than the scroll view
                    if(mainLayout.getHeight() > scrollView.getHeight() * 1.2) {
                        // Modify the size of the dummy view to scroll correctly
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dummyLayout.getLayoutParams();

                        // Set the height from the layout heights
                        params.height = (int) (mainLayout.getHeight() - scrollView.getHeight() + 0.2f * mainLayout.getHeight());
                        dummyLayout.setLayoutParams(params);
                    }
                }
            });
        }

        return v;
    }

    @Override
    public void onDetach() {
        // Clearing the listener stops the color and swipe callbacks from calling the host after
        // detaching, since both check it for null.
        super.onDetach();

        // Reset the listener
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        suppressChanges = true;
    }

    /**
     * Each time the screen becomes visible, the controls are refilled from the settings, so values
     * changed elsewhere show up. Immersive mode is then set again, and a screen-view event named
     * SettingFragment is logged to Firebase Analytics.
     */
    @Override
    public void onResume() {
        super.onResume();

        suppressChanges = true;

        // Fill the views with user preferences
        syncSettingsToViews();

        // Set immersive mode
        ImmersiveMode.setImmersive(getActivity(), true);

        // Log info
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SettingFragment");
        FirebaseAnalytics.getInstance(requireActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        suppressChanges = false;
    }
}
