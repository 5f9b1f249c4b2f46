/*
 * Runs the app's main screen: a drawer, buttons and swipes move between eleven page fragments, and
 * the list index of each page equals appState.navMode and its position in navItemIds. While the
 * activity is resumed, ServiceEventReceiver turns location and timer-tick broadcasts into page
 * refreshes and countdown beeps. onCreate wires the views, builds the pages, handles any link or
 * file the activity was opened with, and registers the result launchers. Each launcher's callback
 * passes its returned data to MapFragment, RegattaFragment, an import screen or this activity. An
 * .mbtiles file is copied on a worker thread while CopyProgressPoller reports progress on the main
 * thread.
 */
package com.telnodor.sailfreegps;

import config.RemoteConfigLoader;
import app.map.AboutFragment;
import app.map.AboutFragment2;
import app.map.BaseFragment;
import app.map.GraphFragment;
import app.map.MapFragment;
import app.map.MobFragment;
import app.map.MobRouteFragment;
import app.map.PositionFragment;
import app.map.RegattaFragment;
import app.map.RegattaFragment2;
import app.map.SettingsFragment;
import app.map.ZoomFragment;
import app.model.AppSettings;
import app.model.NavigationManager;
import app.ads.AdManager;
import app.ads.AppUtils;
import app.ads.ConsentManager;
import app.ads.CoordinateFormatter;
import app.ads.GpxImporter;
import app.ads.GpxKmlExporter;
import app.ads.ImmersiveMode;
import app.ads.MbTilesTileProvider;
import app.ads.SubscriptionManager;
import app.ads.SwipeGestureListener;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.telnodor.sailfreegps.Service.MyLocationService;
import com.telnodor.sailfreegps.Service.TimerService;
import com.telnodor.sailfreegps.WaypointManagement.DaldeTorActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener
        , AboutFragment2.ModeListener
        , GraphFragment.GraphListener
        , ZoomFragment.OnWaypointActionListener
        , MapFragment.OnFragmentInteractionListener
        , MobFragment.MobListener
        , RegattaFragment.RegattaFragmentListener, AboutFragment.AboutListener
        , PositionFragment.FragmentListener
        , SettingsFragment.SettingsListener {
    /**
     * Drawer item ids in page order. An id's index is its navMode value and its index in the
     * fragments list: 0 to 10 are pages and 11 is exit. selectNavItem also reads the drawer menu
     * item at that same index, so the menu must list its items in this order.
     */
    private static final int[] navItemIds = new int[]{
            R.id.nav_position
            , R.id.nav_graphic
            , R.id.nav_mob
            , R.id.nav_zoom
            , R.id.nav_route
            , R.id.nav_waypoint
            , R.id.nav_map
            , R.id.nav_regatta
            , R.id.nav_settings
            , R.id.nav_about
            , R.id.nav_premium
            , R.id.nav_exit
    };
    /**
     * Each launcher is registered by registerActivityLaunchers at the end of onCreate, and its
     * callback passes the result on to a fragment, an import screen or this activity.
     */
    public ActivityResultLauncher<Intent> placeSearchLauncher, trackFileLauncher, waypointEditLauncher, markEditLauncher, locationSettingsLauncher, importFileLauncher, daldeTorLauncher, anchorLauncher, courseLauncher, batteryOptimizationLauncher, mbTilesPickLauncher, saveAndExitLauncher, mapExportLauncher, marksExportLauncher;
    /**
     * Pages indexed by navMode. onCreate adds AboutFragment2 first, then buildFragmentList appends
     * the other ten, so the list holds eleven entries once both have run.
     */
    private final ArrayList fragments = new ArrayList();
    private final AdManager adManager = AdManager.getInstance();
    private final ServiceEventReceiver serviceEventReceiver = new ServiceEventReceiver();
    /**
     * Bound to the main looper, so the copy thread, the delayed tone cleanup and
     * CopyProgressPoller can all post view work that must run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FrameLayout adContainer;
    private FloatingActionButton leftSwipeButton;
    private FloatingActionButton rightSwipeButton;
    private LinearLayout waitingLayout;
    private TextView waitingText;
    private AppSettings preferences;
    private NavigationManager appState;
    /**
     * Countdown beep targets read from R.array.timeBip in onCreate. Index i pairs with
     * appState.pendingFlags[i].
     */
    private int[] timeBipTimes;
    // Tones still sounding, and the alarm volume to put back when the last one has ended
    private int tonesPlaying;
    private int alarmVolume;
    private GraphFragment graphFragment;
    private MobFragment mobFragment;
    private MapFragment mapFragment;
    private RegattaFragment regattaFragment;
    private MenuItem globalMobMenuItem;
    /**
     * Shows copy progress as a percentage. onCreate sets its maximum to 100, which matches the 0
     * to 100 value that CopyProgressPoller computes.
     */
    private ProgressBar mbTilesProgressBar;
    /**
     * These four fields are package-visible so CopyProgressPoller can read the destination file,
     * its expected size and the in-progress flag, and can clear the flag once the size is reached.
     */
    File mbTilesFile;
    String databasePath;
    long mbTilesFileSize;
    boolean copyInProgress;
    private LinearLayout fbContainer;
    /**
     * The poller last posted to mainHandler, kept so that stopProgressPolling can remove its
     * pending run.
     */
    private Runnable progressRunnable;

    /**
     * Asks only when the GPS provider is off. Yes opens the system location settings through
     * locationSettingsLauncher, and that launcher's callback calls this method again. The question
     * therefore repeats until GPS is on or the user declines and the app exits.
     */
    private void promptEnableGps() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = Objects.requireNonNull(lm).isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.common_locationNotEnabled)
                    .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // A click can only come after onCreate has returned, and by then
                            // registerActivityLaunchers has set locationSettingsLauncher.
                            locationSettingsLauncher.launch(myIntent);
                        }
                    }).setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    exitApp();
                }
            }).show();
        }
    }

    /**
     * Copies a picked or opened .mbtiles file into the app's database directory on a new thread.
     * Every toast and progress-bar change is posted to mainHandler because views may only be
     * touched on the main thread. The steps run in order: size check, space check, copy with
     * progress polling, then a switch of the map to MB tiles.
     */
    private void copyMbTilesFromUri(Uri uri) {
        new Thread(() -> {
            try {
                mbTilesFileSize = AppUtils.queryFileSize(InfoActivity.this, uri);
                // A size of -1 means the size query failed, so the copy is dropped before anything
                // is shown or written.
                if (mbTilesFileSize == -1) {
                    mainHandler.post(() -> Toast.makeText(
                            InfoActivity.this, getResources().getString(R.string.main_impossibleToCalculateFileSize), Toast.LENGTH_LONG).show()
                    );
                    return;
                }
                // Checked against the full expected size before any byte is copied.
                if (!AppUtils.hasFreeSpace(InfoActivity.this, mbTilesFileSize)) {
                    mainHandler.post(() -> Toast.makeText(
                            InfoActivity.this, getResources().getString(R.string.main_insufficientStorageSpace), Toast.LENGTH_LONG).show()
                    );
                    return;
                }
                mainHandler.post(() -> {
                    Toast.makeText(InfoActivity.this, getResources().getString(R.string.main_mbtilesMessageStartingCopy), Toast.LENGTH_LONG).show();
                    mbTilesProgressBar.setVisibility(View.VISIBLE);
                    mbTilesProgressBar.setProgress(0);
                });
                startProgressPolling();
                // The copy always targets the same file name in the database directory.
                databasePath = getDatabasePath("sailfreegps.mbtiles").getPath();
                // routeLoaded stays true only while the copy runs.
                appState.routeLoaded = true;
                mbTilesFile = new File(databasePath);
                // Blocks this worker thread until the whole file is written. An IOException jumps
                // to the catch block, which still clears routeLoaded and stops polling.
                AppUtils.copyUriToFile(InfoActivity.this, uri, mbTilesFile);
                appState.routeLoaded = false;
                stopProgressPolling();
                mainHandler.post(() -> {
                    Toast.makeText(InfoActivity.this, getResources().getString(R.string.main_mbtilesCopySuccess), Toast.LENGTH_LONG).show();
                    mbTilesProgressBar.setVisibility(View.GONE);
                });
                mainHandler.post(() -> {
                    // Index 6 is the map page. If it is the page showing, MapFragment switches at
                    // once; otherwise only the saved map mode is changed.
                    if (appState.navMode == 6) {
                        mapFragment.setMapType(AppSettings.MapMode.MAP_MB_TILE);
                    } else {
                        preferences.setMapMode(AppSettings.MapMode.MAP_MB_TILE);
                    }
                });
            } catch (IOException e) {
                appState.routeLoaded = false;
                mainHandler.post(() -> {
                    Toast.makeText(InfoActivity.this, getResources().getString(R.string.main_mbtilesCopyFailed), Toast.LENGTH_LONG).show();
                    mbTilesProgressBar.setVisibility(View.GONE);
                    stopProgressPolling();
                });
            }
        }).start();
    }

    /**
     * Builds the page fragments once; graphFragment == null is the "not built" marker. The list is
     * built at once, so a caller can index it right after this call.
     */
    private void initFragmentsIfNeeded() {
        if (graphFragment == null) {
            buildFragmentList();
        }
    }

    /**
     * The add order must match navItemIds after the AboutFragment2 that onCreate puts at index 0:
     * graph=1, mob=2, zoom=3, route=4, waypoint=5, map=6, regatta=7, settings=8, about=9,
     * premium=10.
     */
    private void buildFragmentList()
    {
        graphFragment = GraphFragment.newInstance();
        fragments.add(graphFragment);
        mobFragment = MobFragment.newInstance();
        fragments.add(mobFragment);
        fragments.add(RegattaFragment2.newInstance());
        fragments.add(MobRouteFragment.newInstance());
        fragments.add(ZoomFragment.newInstance());
        mapFragment = MapFragment.newInstance();
        fragments.add(mapFragment);
        regattaFragment = RegattaFragment.newInstance();
        fragments.add(regattaFragment);
        fragments.add(SettingsFragment.newInstance());
        fragments.add(AboutFragment.newInstance());
        fragments.add(PositionFragment.newInstance());
    }

    /**
     * Toolbar title picked by navMode 0 to 10; any other value gives only the bare app prefix.
     * setNotification may put countdown text in front of it.
     */
    private String getPageTitle() {
        switch (appState.navMode) {
            case (0):
                return "SailFreeGPS: " + getResources().getString(R.string.title_home);
            case (1):
                return "SailFreeGPS: " + getResources().getString(R.string.title_graph);
            case (2):
                return "SailFreeGPS: " + getResources().getString(R.string.title_mob);
            case (3):
                return "SailFreeGPS: " + getResources().getString(R.string.title_zoom);
            case (4):
                return "SailFreeGPS: " + getResources().getString(R.string.title_route);
            case (5):
                return "SailFreeGPS: " + getResources().getString(R.string.title_waypoint);
            case (6):
                return "SailFreeGPS: " + getResources().getString(R.string.title_map);
            case (7):
                return "SailFreeGPS: " + getResources().getString(R.string.title_regatta);
            case (8):
                return "SailFreeGPS: " + getResources().getString(R.string.title_settings);
            case (9):
                return "SailFreeGPS: " + getResources().getString(R.string.title_about);
            case (10):
                return "SailFreeGPS: " + getResources().getString(R.string.title_premium);
            default:
                return "SailFreeGPS: ";
        }
    }

    /**
     * Only one timer service is started at a time; timerServiceIntent != null means it is running.
     * countdownEnd stores the absolute end time, now + duration.
     */
    private void startTimerService(long duration) {
        if (appState.timerServiceIntent == null) {
            appState.countdownEnd = System.currentTimeMillis() + duration;
            appState.timerServiceIntent = new Intent(InfoActivity.this, TimerService.class);
            startService(appState.timerServiceIntent);
        }
    }

    /**
     * Clearing the intent even when no service was running lets the next startTimerService start a
     * new one.
     */
    private void stopTimerService() {
        if (appState.timerServiceIntent != null) {
            stopService(appState.timerServiceIntent);
        }
        appState.timerServiceIntent = null;
    }

    /**
     * Asks the system for this process's importance. Any importance other than
     * IMPORTANCE_FOREGROUND counts as background.
     */
    private boolean isAppInBackground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    /**
     * Starts from the page bounds: the left button is hidden on page 0 and the right one on page
     * 10. The swipe mode below can only hide more buttons; it never shows a button hidden here.
     */
    private void updateSwipeButtons() {
        leftSwipeButton.setVisibility(appState.navMode == 0 ? View.GONE : View.VISIBLE);
        rightSwipeButton.setVisibility(appState.navMode == 10 ? View.GONE : View.VISIBLE);

        switch (preferences.getSwipeMode()) {
            case NEVER:
                leftSwipeButton.setVisibility(View.GONE);
                rightSwipeButton.setVisibility(View.GONE);
                break;
            // NECESSARY hides both buttons on pages 0 to 5 and 7, so only pages 6, 8, 9 and 10
            // keep the bound-based result. Example: NECESSARY on page 10 leaves the left button
            // shown and the right one hidden. Any other mode keeps the bound-based result as it
            // is.
            case NECESSARY:
                switch (appState.navMode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7: {
                        leftSwipeButton.setVisibility(View.GONE);
                        rightSwipeButton.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Must run during onCreate, before the activity starts, as registerForActivityResult requires.
     * Most callbacks call initFragmentsIfNeeded first so that mapFragment and regattaFragment are
     * set before use. Most act only on RESULT_OK, and most of those also need non-null data.
     */
    private void registerActivityLaunchers() {
        placeSearchLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK) {
                            Intent intent = result.getData();
                        if (intent != null) {
                            // Missing LAT or LONG extras fall back to 0.0, so a result without
                            // them moves the camera to 0°, 0°.
                            mapFragment.moveCameraTo(new LatLng(intent.getDoubleExtra("LAT", 0.), intent.getDoubleExtra("LONG", 0.)));
                        }
                    }
                }
        );

        trackFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            mapFragment.importTrackFile(intent.getDataString());
                        }
                    }
                }
        );

        waypointEditLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            // The edit screen returns a name, a position (0.0 when an extra is
                            // absent) and whether to append the waypoint to the route (false when
                            // absent).
                            mapFragment.createOrUpdateWaypoint(
                                    intent.getStringExtra("NAME").toString(),
                                    intent.getDoubleExtra("LAT", 0.),
                                    intent.getDoubleExtra("LONG", 0.),
                                    intent.getBooleanExtra("ADD_TO_ROUTE", false));
                        }
                    }
                }
        );

        markEditLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            // EDIT_CODE defaults to 0 when the extra is missing. The position is
                            // passed on as returned.
                            regattaFragment.placeMark(
                                    intent.getIntExtra("EDIT_CODE", 0),
                                    intent.getDoubleExtra("LAT", 0.),
                                    intent.getDoubleExtra("LONG", 0.));
                        }
                    }
                }
        );

        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The settings screen returns no result of its own, so GPS is checked again
                    // whatever it returns.
                    promptEnableGps();
                }
        );

        daldeTorLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            String uriString = intent.getDataString();
                            if (uriString != null) {
                                // The chosen file is not read here; only its URI string is passed
                                // to DaldeTorActivity.
                                Intent i = new Intent(this, DaldeTorActivity.class);
                                // send the URI of the file
                                i.putExtra("URI", uriString);
                                // and launch the import activity
                                startActivity(i);
                            } else {
                                Toast.makeText(this, R.string.daldeTor_fileNotSelected, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );

        importFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            String uriString = intent.getDataString();
                            if (uriString != null) {
                                // The waypoint import runs in RegattaFragment with this activity
                                // as context. A result with no data string only shows a toast.
                                regattaFragment.importWaypoints(this, uriString);
                            } else {
                                Toast.makeText(this, R.string.daldeTor_fileNotSelected, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );

        anchorLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK) {
                        if (result.getData() != null) {
                            // The returned data is checked for null but never read. An OK result
                            // with data just calls stopAnchor, and courseLauncher below does the
                            // same with stopCourse.
                            mapFragment.stopAnchor();
                        }
                    }
                }
        );

        courseLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK) {
                        if (result.getData() != null) {
                            mapFragment.stopCourse();
                        }
                    }
                }
        );

        batteryOptimizationLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // An OK result from this screen shuts the whole app down through exitApp.
                    if (result.getResultCode() == RESULT_OK) {
                        exitApp();
                    }
                });

        mbTilesPickLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null){
                        // The picked URI is kept in appState.shareUri, and then the copy starts on
                        // its own thread.
                        appState.shareUri = result.getData().getData();
                        copyMbTilesFromUri(result.getData().getData());
                    }
                });

        saveAndExitLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        saveAndExit(result.getData().getData());
                    }
                });

        mapExportLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        // Both export launchers pass the returned destination URI to the fragment
                        // that writes the track or the marks to it.
                        mapFragment.exportTrackToFile(result.getData().getData());
                    }
                }
        );

        marksExportLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    initFragmentsIfNeeded();
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        regattaFragment.exportMarks(result.getData().getData());
                    }
                }
        );
    }

    /**
     * globalMobMenuItem stays null until onCreateOptionsMenu runs, and applyTheme can call this
     * earlier, from onCreate. The span runs from 0 to the title's length, so the whole item text
     * takes the info colour.
     */
    private void updateMenuTitleColor() {
        if (globalMobMenuItem != null) {
            SpannableString s = new SpannableString(globalMobMenuItem.getTitle());
            s.setSpan(new ForegroundColorSpan(preferences.getInfoColor()), 0, s.length(), 0);
            globalMobMenuItem.setTitle(s);
        }
    }

    /**
     * onCreate calls this only when the activity is recreated from saved state, not on a fresh
     * launch.
     */
    public void initAds() {
        adManager.showAdMobBanner(adContainer, fbContainer, this);
    }

    /**
     * Called on each TimerService tick. A beep fires at most once per entry in R.array.timeBip,
     * tracked in pendingFlags. An entry fires when remainingMs is inside the window from target −
     * 1.5×countDownPeriod up to the target. For example, with a period of 1000 and a target of
     * 10000, the window runs from 8500 to 10000.
     */
    private void playTimeBeeps() {
        // Make sure the fragments are initialized
        initFragmentsIfNeeded();
        // formatElapsed fills appState.elapsedText, and the toolbar title then shows that text on
        // every tick, before any beep check.
        appState.formatElapsed(appState.remainingMs);
        setNotification(true, appState.elapsedText);
        regattaFragment.refreshTimerText(appState.remainingMs);
        for (int i = 0; i < timeBipTimes.length; i++) {
            if (timeBipTimes[i] - getResources().getInteger(R.integer.countDownPeriod) * 1.5 < appState.remainingMs &&
                    appState.remainingMs < timeBipTimes[i] && !appState.pendingFlags[i]) {
                // The flag is set before the tone is tried, so a target is used up even if the
                // tone fails and the catch block runs.
                appState.pendingFlags[i] = true;
                regattaFragment.clearTimerView();
                //  Obtaining a ringtone
                try {
                    // Remember the current volume
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // The alarm volume is raised to its maximum while tones play and put back when
                    // the last one has ended, or at once if no tone could be played.
                    if (tonesPlaying == 0) alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    // Set the stream volume to the maximum
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                    // Generate the tone
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                    // A target of 0 marks the start and gets a 1000 ms tone; every other target
                    // gets a 100 ms tone. The delayed cleanup below uses the same duration.
                    if (timeBipTimes[i] == 0)         // Beep for the start
                        toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 1000);
                    else            // Short beep for the countdown
                        toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 100);
                    // Reset the volume when the tone has ended: startTone returns while it plays
                    tonesPlaying++;
                    // After the tone's duration the generator is released and the counter drops.
                    // Only the last tone to end restores the saved volume. Example: with two tones
                    // overlapping, the first cleanup takes the count from 2 to 1 and leaves the
                    // volume at maximum.
                    mainHandler.postDelayed(() -> {
                        toneGenerator.release();
                        if (--tonesPlaying == 0) audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, 0);
                    }, timeBipTimes[i] == 0 ? 1000 : 100);
                }
                // In case we can't access the ringtone
                catch (Exception ignored) {
                    // The volume is restored here only when no earlier tone is still playing. If
                    // one is, that tone's cleanup restores it later.
                    if (tonesPlaying == 0) ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, 0);
                }
            }
        }
    }

    /**
     * Runs for each location broadcast: it hides the waiting overlay and refreshes only the page
     * at index navMode. Every entry in fragments must extend BaseFragment for this cast to work.
     */
    public void onLocationUpdate() {
        if (graphFragment == null) {
            initFragmentsIfNeeded();
        }
        waitingLayout.setVisibility(View.GONE);
        ((BaseFragment) fragments.get(appState.navMode)).refresh();
    }

    /**
     * Yes exits the app. No and cancel both restore immersive mode and show the exit ad. Premium
     * users also get a save-and-exit button that opens the export dialog. For non-premium users
     * with a loaded template, appState.rootView becomes the dialog body.
     */
    public void showQuitDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(InfoActivity.this)
                .setMessage(getApplicationContext().getResources().getString(R.string.wantToQuit))
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        exitApp();
                    }
                })
                .setNegativeButton(getApplicationContext().getResources().getString(R.string.common_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        ImmersiveMode.setImmersive(InfoActivity.this, true);
                        adManager.showExitAd(InfoActivity.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface paramDialogInterface) {
                        ImmersiveMode.setImmersive(InfoActivity.this, true);
                        adManager.showExitAd(InfoActivity.this);
                    }
                });
        if (appState.isPremium()) {
            adb.setNeutralButton(getApplicationContext().getResources().getString(R.string.common_saveAndExit),
                    (dialog, which) -> GpxKmlExporter.showExportDialog(InfoActivity.this
                            , "SailFreeGps_"
                            , false
                            , 3));
        }

        // A view can have only one parent, so rootView is first detached from any earlier quit
        // dialog; adding a view that still has a parent throws.
        if (!appState.isPremium() && appState.templateView != null) {
            if (appState.rootView.getParent() != null) {
                ((ViewGroup) appState.rootView.getParent()).removeView(appState.rootView);
            }
            adb.setView(appState.rootView);
        }

        adb.create().show();
    }

    /**
     * Checks the drawer item and runs the same handler a tap would, using the menu item at the
     * id's navItemIds index. An unknown id maps to index 0.
     */
    void selectNavItem(int resId) {
        navigationView.setCheckedItem(resId);
        onNavigationItemSelected(navigationView.getMenu().getItem(getNavIndex(resId)));
    }

    /**
     * Swipe requests from a page go through the same bound-checked navigation as the buttons;
     * currentPage is not used.
     */
    @Override
    public void onSwipe(int currentPage, boolean swipeLeft) {
        navigateSwipe(swipeLeft);
    }

    /**
     * Linear search that keeps the last match. An id not in navItemIds gives 0, the first page.
     */
    int getNavIndex(int resId) {
        int iNavMode = 0;
        for (int i = 0; i < navItemIds.length; i++) {
            if (resId == navItemIds[i])
                iNavMode = i;
        }
        return iNavMode;
    }

    @Override
    public void onActionRequested(int currentPage, boolean bAction, boolean bLeft) {
        // Pages 6 and 8 (settings: colour and swipe modes) request a retheme, so colours and swipe
        // buttons are refreshed before any navigation.
        if (currentPage == 6 || currentPage == 8) {
            applyTheme();
            updateSwipeButtons();
        }
        if (bAction) {
            navigateSwipe(bLeft);
        }
    }

    /**
     * Replaces the shown fragment and records the new navMode. The slide direction follows the
     * index: a move to a higher index enters from the right, any other move from the left.
     * Example: going from page 2 to page 6 uses enter_right and exit_left.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        initFragmentsIfNeeded();
        try {
            int iNavMode = getNavIndex(id);
            // The last entry, 11, is exit and not a page. It opens the quit dialog and returns
            // false, so the drawer does not mark it as checked.
            if (iNavMode == navItemIds.length - 1) {
                showQuitDialog();
                return false;
            }
            if (appState.navMode < iNavMode) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.enter_right, R.anim.exit_left)
                        .replace(R.id.fragment, (Fragment) fragments.get(iNavMode))
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.enter_left, R.anim.exit_right)
                        .replace(R.id.fragment, (Fragment) fragments.get(iNavMode))
                        .commit();
            }
            appState.navMode = iNavMode;
            appState.updateDisplayMode();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        updateSwipeButtons();
        drawerLayout.closeDrawer(GravityCompat.START);
        // Resets the toolbar to the plain title of the new page, dropping any countdown text.
        setNotification(false, "");
        return true;
    }

    /**
     * Pages call this to start or stop the countdown. duration is used only when starting, and
     * startTimerService ignores a second start while one is running.
     */
    @Override
    public void scheduleAlarm(int currentPage, boolean bSchedule, long duration) {
        if (bSchedule) {
            startTimerService(duration);
        } else {
            stopTimerService();
        }
    }

    /**
     * When bActive is true, the text goes in front of the page title with a space between.
     * Example: text X on page 7 gives X, a space, then the regatta page title.
     */
    @Override
    public void setNotification(boolean bActive, String sNotif) {
        if (bActive) {
            toolbar.setTitle(sNotif + " " + getPageTitle());
        } else {
            toolbar.setTitle(getPageTitle());
        }
    }

    /**
     * Applies the user's colour settings to the drawer, toolbar, waiting overlay, progress bar and
     * swipe buttons. SRC_ATOP tints keep each drawable's shape and replace its colour.
     */
    public void applyTheme() {
        // A negative state attribute matches when that state is off. Unchecked drawer items
        // therefore use the distance colour, and the checked item uses the info colour.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // not checked
                new int[]{android.R.attr.state_checked}  // checked
        };
        int[] colors = new int[]{
                preferences.getDistanceColor(),
                preferences.getInfoColor()
        };
        ColorStateList navigationViewColorStateList = new ColorStateList(states, colors);
        navigationView.setBackgroundColor(preferences.getBackColor());
        navigationView.setItemTextColor(navigationViewColorStateList);
        toolbar.setBackgroundColor(preferences.getBackColor());
        toolbar.setTitleTextColor(preferences.getInfoColor());
        drawerToggle.getDrawerArrowDrawable().setColor(preferences.getInfoColor());
        // The waiting overlay uses the two colours swapped: info as its background and the back
        // colour for its text.
        waitingLayout.setBackgroundColor(preferences.getInfoColor());
        waitingText.setTextColor(preferences.getBackColor());
        mbTilesProgressBar.setBackgroundColor(preferences.getBackColor());
        mbTilesProgressBar.getProgressDrawable().setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(preferences.getInfoColor(), BlendModeCompat.SRC_ATOP));
        leftSwipeButton.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(preferences.getRectColor(), BlendModeCompat.SRC_ATOP));
        rightSwipeButton.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(preferences.getRectColor(), BlendModeCompat.SRC_ATOP));
        updateMenuTitleColor();
    }

    /**
     * Runs on every resume and deals with at most one step per call, in a fixed order. The order
     * is: location permission, notification permission, exemption from battery optimisation, and
     * only when all three are in place, the start of the location service. A denied permission
     * comes back through onRequestPermissionsResult and exits the app.
     */
    public void requestPermissions() {
        int hasLocationPermission = ContextCompat.checkSelfPermission(InfoActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        int hasNotificationPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(InfoActivity.this)
                    .setMessage(String.format("%s %s", getApplicationContext().getResources().getString(R.string.app_name), getApplicationContext().getResources().getString(R.string.requestLocationPermission)))
                    .setCancelable(false)
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(InfoActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    100);
                        }
                    }).create().show();

        } else if (hasNotificationPermission != PackageManager.PERMISSION_GRANTED) {
            // Permission de notification (Android 13+)
            new AlertDialog.Builder(InfoActivity.this)
                    .setMessage(String.format("%s %s", getApplicationContext().getResources().getString(R.string.app_name), getApplicationContext().getResources().getString(R.string.requestNotificationPermission)))
                    .setCancelable(false)
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(InfoActivity.this,
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    101);
                        }
                    }).create().show();

        } else if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
            // If the lower-cased manufacturer name contains any of the listed names, a different
            // battery message is shown.
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            boolean isOppoFamily = manufacturer.contains("oppo") ||
                    manufacturer.contains("realme") ||
                    manufacturer.contains("vivo") ||
                    manufacturer.contains("xiaomi") ||
                    manufacturer.contains("meizu");

            new AlertDialog.Builder(InfoActivity.this)
                    .setMessage(getApplicationContext().getResources().getString(
                            isOppoFamily ?
                                    R.string.requestBatteryPermissionOppo :
                                    R.string.requestBatteryPermission))
                    .setCancelable(false)
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent();
                            myIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            myIntent.setData(Uri.parse("package:" + InfoActivity.this.getPackageName()));
                            startActivity(myIntent);
                        }
                    }).create().show();

        } else {

            // The service is started at most once while appState holds its intent, and never while
            // the process is in the background.
            if (appState.locationServiceIntent == null) {
                if (!isAppInBackground()) {
                    appState.locationServiceIntent = new Intent(this, MyLocationService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(appState.locationServiceIntent);
                    } else {
                        this.startService(appState.locationServiceIntent);
                    }
                }
            }
        }
    }

    /**
     * swipeLeft moves to the next page and false moves to the previous one. The move is skipped
     * when going back from page 0 or forward from page 10. Example: on page 6, swipeLeft selects
     * navItemIds[7].
     */
    public void navigateSwipe(boolean swipeLeft) {
        if (!(appState.navMode == 0 && !swipeLeft)
                && !(appState.navMode == 10 && swipeLeft)) {
            initFragmentsIfNeeded();
            selectNavItem(navItemIds[appState.navMode + (swipeLeft ? 1 : -1)]);
            navigationView.performClick();
            updateSwipeButtons();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings, premium status and the locale are set before super.onCreate and
        // setContentView, so the views below are inflated after the language is applied.
        preferences = AppSettings.getInstance(this);
        appState = NavigationManager.getInstance(InfoActivity.this);
        // Initialize the subscription manager
        SubscriptionManager.getInstance(this);
        appState.updatePremiumStatus();
        AppUtils.applyLocale(preferences.getApplicationLanguage(), InfoActivity.this, false);
        super.onCreate(savedInstanceState);
        // savedInstanceState is null only on a fresh launch, not when the activity is recreated.
        // The data reload, the premium text and the start counter run only in that case.
        if (savedInstanceState == null) {
            // Both jobs run on plain background threads that are never joined; nothing below waits
            // for them.
            Runnable reloadAll = new Runnable() {
                @Override
                public void run() {
                    appState.reloadAll();
                }
            };
            Thread threadReload = new Thread(reloadAll);
            threadReload.start();
            Runnable updatePremiumText = new Runnable() {
                @Override
                public void run() {
                    appState.updatePremiumText();
                }
            };
            Thread threadText = new Thread(updatePremiumText);
            threadText.start();
            // Increment the number of starting - only if relaunch from scratch
            preferences.incrementNumberOfStarts();
        }
        setContentView(R.layout.activity_info);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return false;
            }
        });
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close));
        drawerToggle.syncState();
        ImmersiveMode.setImmersive(this, true);
        FrameLayout fragFrameLayout = findViewById(R.id.fragment);
        leftSwipeButton = findViewById(R.id.leftSwipe);
        leftSwipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateSwipe(false);
            }
        });
        rightSwipeButton = findViewById(R.id.rightSwipe);
        rightSwipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateSwipe(true);
            }
        });
        appState.progressBar = findViewById(R.id.infoProgressBar);
        mbTilesProgressBar = findViewById(R.id.mbTilesProgressBar);
        mbTilesProgressBar.setVisibility(View.GONE);
        mbTilesProgressBar.setMax(100);
        updateSwipeButtons();
        // Added before initFragmentsIfNeeded builds the rest, so AboutFragment2 sits at index 0
        // and the built pages follow at 1 to 10.
        AboutFragment2 aboutFragment2 = AboutFragment2.newInstance();
        fragments.add(aboutFragment2);
        CoordinateFormatter.getInstance()
                .setHemisphereLetters(getResources().getString(R.string.common_north),
                        getResources().getString(R.string.common_south),
                        getResources().getString(R.string.common_est),
                        getResources().getString(R.string.common_west));
        timeBipTimes = getResources().getIntArray(R.array.timeBip);
        // One flag per beep target, all false at first. Recreating the activity replaces the array
        // and so re-arms every beep.
        appState.pendingFlags = new boolean[timeBipTimes.length];
        waitingLayout = findViewById(R.id.waitingLayout);
        // The waiting overlay shows until navigation has started or the subscription check is
        // done. Its button marks the check as done by hand.
        waitingLayout.setVisibility(
                (appState.navigating || appState.subscriptionChecked) ?
                        View.GONE : View.VISIBLE);
        waitingText = findViewById(R.id.waitingText);
        Button waitingButton = findViewById(R.id.waitingButton);
        waitingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appState.subscriptionChecked = true;
                waitingLayout.setVisibility(View.GONE);
            }
        });
        adContainer = findViewById(R.id.adMobContainer);
        fbContainer = findViewById(R.id.fb_container);
        applyTheme();
        // A right swipe goes back one page and a left swipe goes forward one. The other gestures
        // only run the base handler.
        fragFrameLayout.setOnTouchListener(new SwipeGestureListener(InfoActivity.this) {
            @Override
            public void onTapUp() {
                super.onTapUp();
            }

            @Override
            public void onDoubleTapped() {
                super.onDoubleTapped();
            }

            @Override
            public void onLongPressed() {
                super.onLongPressed();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                navigateSwipe(false);
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                navigateSwipe(true);
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
            }
        });
        initFragmentsIfNeeded();
        // The first page comes from appState.navMode, which lives in NavigationManager and not in
        // this activity, so a recreated activity reopens the same page.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, (Fragment) fragments.get(appState.navMode)).commit();
        navigationView.setCheckedItem(navItemIds[appState.navMode]);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Passing null turns off tinting, so drawer icons keep their own colours.
        navigationView.setItemIconTintList(null);
        // bring the get GPS signal dialog box to ask user to switch on GPS services
        promptEnableGps();
        adManager.init(this);
        adManager.scheduleRefresh(this);
        if (appState.isPremium()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        final Intent callingIntent = getIntent();
        if (callingIntent != null) {
            final Uri data = callingIntent.getData();
            if (data != null) {
                final String scheme = data.getScheme();
                // We check here if the app is called from a google maps link.
                // As all name conventions are possible, use a Regex pattern.
                Pattern pattern = Pattern.compile("(.*\\.google\\.com|.*sites\\.google\\.com|.*www\\.chartplotter\\.example|.*sailfreegps).*");
                // The first pattern only checks that the link contains one of the accepted
                // patterns. The second also requires a query of the form key=lat,lon. Example:
                // ...sailfreegps?q=48.5,-4.25 gives group 2 q, group 3 48.5 and group 4 -4.25.
                Matcher matcher = pattern.matcher(data.toString());
                if (matcher.find()) {
                    // Both coordinates need a decimal point. A link ending ?q=48,-4 matches the
                    // first pattern but not this one, so nothing happens.
                    pattern = Pattern.compile("(.*\\.google\\.com|.*sites\\.google\\.com|.*www\\.chartplotter\\.example|.*sailfreegps).*\\?(.*)=(\\-?\\d+\\.\\d+),(\\-?\\d+\\.\\d+)");
                    matcher = pattern.matcher(data.toString());
                    // So make sure the URI is as expected.
                    if (matcher.find()) {
                        // Save active route before adding new one
                        appState.stopActiveRoute();
                        // A q key creates or moves the single map-link waypoint and opens the map
                        // page. Any other key does the same for the MOB point and opens the MOB
                        // page.
                        if ("q".equals(matcher.group(2))) {
                            // An existing point is moved and updated in the database. Otherwise
                            // the point is configured with id 0 and inserted, and the id returned
                            // by the insert is stored back on it.
                            if (appState.mapLinkPoint.hasLocation()) {
                                appState.mapLinkPoint.setLatLng(new LatLng(
                                        Double.parseDouble(matcher.group(3))
                                        , Double.parseDouble(matcher.group(4))));
                                appState.updateWaypointInDb(appState.mapLinkPoint);
                            } else {
                                appState.mapLinkPoint.configure(0L
                                        , getResources().getString(R.string.waypoint_googleMapsWaypointName)
                                        , new LatLng(Double.parseDouble(matcher.group(3))
                                                , Double.parseDouble(matcher.group(4)))
                                        , true
                                        , 9
                                        , false);
                                long id = appState.insertWaypoint(appState.mapLinkPoint);
                                appState.mapLinkPoint.setId(id);
                            }
                            appState.pendingRefresh = true;
                            // Display the map tab
                            initFragmentsIfNeeded();
                            selectNavItem(R.id.nav_map);
                        } else {
                            if (appState.mobPoint.hasLocation()) {
                                appState.mobPoint.setLatLng(new LatLng(
                                        Double.parseDouble(matcher.group(3))
                                        , Double.parseDouble(matcher.group(4))));
                                appState.updateWaypointInDb(appState.mobPoint);
                            } else {
                                appState.mobPoint.configure(0L
                                        , getResources().getString(R.string.mob_mobLabel)
                                        , new LatLng(Double.parseDouble(matcher.group(3))
                                                , Double.parseDouble(matcher.group(4)))
                                        , true
                                        , 2
                                        , false);
                                long id = appState.insertWaypoint(appState.mobPoint);
                                appState.mobPoint.setId(id);
                            }
                            // Display the mob Tab
                            initFragmentsIfNeeded();
                            selectNavItem(R.id.nav_mob);
                        }
                    }
                } else if (MbTilesTileProvider.isMbTiles(this, data)) {
                    initFragmentsIfNeeded();
                    // Start the copy process with progress bar update.
                    copyMbTilesFromUri(data);
                } else {
                    // In other cases
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    // Any other data opens a choice of what to import from it. Waypoints and
                    // routes and track start checked; the regatta import starts unchecked.
                    adb.setTitle(R.string.gpx_chooseElemToImport);
                    final String[] options = {getApplicationContext().getResources().getString(R.string.regatta_import)
                            , getApplicationContext().getResources().getString(R.string.title_waypoint) + " & " + getResources().getString(R.string.title_route)
                            , getApplicationContext().getResources().getString(R.string.gpx_track)};
                    final boolean[] checked = {false, true, true};
                    adb.setMultiChoiceItems(options, checked, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialogInterface, int item, boolean isChecked) {
                            // Updates the clicked item's status
                            checked[item] = isChecked;
                            // The regatta import and the waypoint/route import exclude each other
                            if (item == 0 && isChecked)
                                checked[1] = false;
                            if (item == 1 && isChecked)
                                checked[0] = false;
                            // Update the check state for all items
                            ListView lv = ((AlertDialog) dialogInterface).getListView();
                            // Every row is set from the array again, so an option cleared by the
                            // rule above also shows as cleared.
                            for (int i = 0; i < checked.length; i++)
                                lv.setItemChecked(i, checked[i]);
                        }
                    });

                    adb.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int item) {
                            // Each checked import runs on its own with the same URI string, so for
                            // example a regatta import and a track import can both come from one
                            // file.
                            String name = data.toString();
                            // Import the regatta
                            if (checked[0]) {
                                initFragmentsIfNeeded();
                                regattaFragment.importWaypoints(InfoActivity.this, name);
                            }
                            // Import waypoints and routes
                            if (checked[1]) {
                                Intent i = new Intent(getApplicationContext(), DaldeTorActivity.class);
                                // send the URI of the file
                                i.putExtra("URI", name);
                                // launch the import activity
                                startActivity(i);
                            }
                            // Import track
                            if (checked[2])
                                GpxImporter.importGpxTrack(name, InfoActivity.this);
                        }
                    });
                    adb.setNegativeButton(R.string.common_cancel, null);
                    adb.create().show();
                }
            }
        }
        // At first start only
        if (savedInstanceState == null) {
            // Only on a fresh launch: remote config is fetched on a background thread, and
            // ConsentManager is created for non-premium users. The change log shows when the
            // stored number is below 262; 264 is then stored, so it does not show again.
            Runnable fetchRemoteConfig = new Runnable() {
                @Override
                public void run() {
                    RemoteConfigLoader.fetch(InfoActivity.this);
                }
            };
            Thread threadConfig = new Thread(fetchRemoteConfig);
            threadConfig.start();
            if (!appState.isPremium()) {
                new ConsentManager(InfoActivity.this);
            }
            // Show the changeLog
            if (preferences.getChangeLogNumber() < 262) {
                startActivity(new Intent(this, ChangeLogActivity.class));
                preferences.setChangeLogNumber(264);
            }
        } else {
            // On recreation, ads are set up here directly.
            initAds();
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first closes an open drawer. Only when the drawer is closed does it ask
                // whether to quit.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    showQuitDialog();
                    ImmersiveMode.setImmersive(InfoActivity.this, true);
                }
            }
        });

        // Registered last in onCreate, still before the activity starts. The dialogs built above
        // can only use the launchers after onCreate has returned.
        registerActivityLaunchers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu of the actionbar
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);

        // Get the menu item from the menu
        globalMobMenuItem = menu.findItem(R.id.globalMobButton);

        // Change the color of the menu item title
        updateMenuTitleColor();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed to be recreated, so only a real
        // finish shuts the app down.
        if (isFinishing()) {
            exitApp();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The MOB action jumps straight to page 2 without the slide animation or
            // onNavigationItemSelected. It sets navMode itself and starts the MOB with the default
            // label.
            if (item.getItemId() == R.id.globalMobButton) {
                initFragmentsIfNeeded();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, mobFragment).commit();
                navigationView.setCheckedItem(R.id.nav_mob);
                appState.navMode = 2;
                appState.updateDisplayMode();
                mobFragment.startMob(getResources().getString(R.string.mob_mobLabel));
                updateSwipeButtons();
                setNotification(false, "");
            }
        } catch (IllegalStateException e) {
            // A refused commit is recorded instead of crashing, and the MOB steps after it are
            // skipped.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so location and timer broadcasts reach this
        // activity only while it is resumed.
        unregisterReceiver(serviceEventReceiver);
        adManager.pauseAds(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the location request and 101 the notification request. Denying either one, or a
        // cancelled request with empty results, exits the app.
        if (requestCode == 100 || requestCode == 101) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                exitApp();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImmersiveMode.setImmersive(this, true);

        // Listens for the two actions ServiceEventReceiver handles. On API 26 and above the
        // receiver is registered as not exported.
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("SailFreeGPSLocationNotification");
        intentToReceiveFilter.addAction("TimerServiceTick");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(serviceEventReceiver, intentToReceiveFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serviceEventReceiver, intentToReceiveFilter);
        }
        adManager.resumeAds(this);
        requestPermissions();
        setNotification(false, "");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        try {
            // An exception from saving state is recorded instead of crashing the activity.
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Stops the location service, finishes this activity and those below it in the task, stops the
     * timer service, then ends the process with System.exit.
     */
    public void exitApp() {
        if (appState.locationServiceIntent != null)
            stopService(appState.locationServiceIntent);
        finishAffinity();
        stopTimerService();
        System.exit(0);
    }

    private void saveAndExit(Uri uri) {
        // Passes the returned export URI and fixed options to GpxKmlExporter, with this activity
        // as both the first and the last argument.
        GpxKmlExporter.exportWithOptions(InfoActivity.this
                , false
                , uri
                , null
                , null
                , true
                , this);
    }

    private void startProgressPolling() {
        // The flag is set before the first post; otherwise CopyProgressPoller would return on its
        // very first run.
        copyInProgress = true;
        progressRunnable = new CopyProgressPoller(InfoActivity.this);
        mainHandler.post(progressRunnable);
    }

    /**
     * Clears the flag and removes any queued poll. It is called from the copy thread on success
     * and on the main thread on failure.
     */
    private void stopProgressPolling() {
        copyInProgress = false;
        mainHandler.removeCallbacks(progressRunnable);
    }

    /**
     * Static accessors that give CopyProgressPoller, in the same package, access to the private
     * handler and progress bar.
     */
    static Handler getMainHandler(InfoActivity activity) {
        return activity.mainHandler;
    }

    static ProgressBar getMbTilesProgressBar(InfoActivity activity) {
        return activity.mbTilesProgressBar;
    }

    /**
     * Registered only while the activity is resumed. Each broadcast is dispatched by its action; a
     * timer tick drives the countdown title and beeps through playTimeBeeps.
     */
    private class ServiceEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A new location is available: refresh the displayed page
            if ("SailFreeGPSLocationNotification".equals(intent.getAction())) {
                onLocationUpdate();
            } else if ("TimerServiceTick".equals(intent.getAction())) {
                playTimeBeeps();
            }
        }
    }
}
