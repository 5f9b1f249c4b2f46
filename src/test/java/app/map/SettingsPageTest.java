/*
 * Robolectric tests that change the settings page through a started app and check where each
 * choice shows up: units and coordinate format on the position page, colour and swipe modes on the
 * toolbar, drawer and swipe buttons, the antenna offset in the regatta distance, the
 * filtered-value switch on the speed readout, the language spinner through activity recreation,
 * and an MBTiles document copied into the app's database folder. Each test starts its own AppRun,
 * opens pages through the drawer, feeds positions with run.fix and reads back views or
 * run.screen(). The helpers click, doubleTap and nextFix idle the main looper after acting, so
 * queued work has run before the next assertion.
 */
package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.telnodor.sailfreegps.AppRun;
import com.telnodor.sailfreegps.InfoActivity;
import com.telnodor.sailfreegps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.time.Duration;

import app.model.AppSettings;
import app.model.NavigationManager;
import app.model.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    /**
     * Clicks the view with this id on the current activity, then idles so that anything the click
     * posted has finished before the caller asserts.
     */
    private static void click(AppRun run, int id) {
        run.activity.findViewById(id).performClick();
        AppRun.idle();
    }

    /**
     * Sends two down/up pairs at (10,10), 0, 50, 150 and 200 ms after one shared down time t. The
     * second tap starts 100 ms after the first ends, well inside the platform's usual double-tap
     * timeout.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        int[][] events = {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}};
        for (int[] event : events) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + event[0], event[1], 10, 10, 0));
        }
        AppRun.idle();
    }

    /** A fix one second after the last one: the location service takes one a second. */
    private static void nextFix(AppRun run, double latitude, double longitude, float speed, float course) {
        // Moves the main looper clock on by one second first, so time-based work such as the
        // averaging window sees readings one second apart rather than at the same instant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run.fix(latitude, longitude, speed, course);
    }

    @Test
    public void unitsAndCoordinateFormatChosenInSettingsShowOnTheHomePage() {
        AppRun run = AppRun.start();
        run.openPage(R.id.nav_settings);
        // Speed in km/h and coordinates in decimal degrees; the two clicks are checked together on
        // the position page below.
        click(run, R.id.kmHRadioButon);
        click(run, R.id.coord_dd);
        // The settings page is visible when the fix comes, so its refresh runs.
        run.fix(47.5, -3.25, 5f, 270f);
        run.openPage(R.id.nav_position);
        String screen = run.screen();
        // 5 m/s is 18 km/h.
        assertTrue(screen, screen.contains("\n18.0\n"));
        // Decimal degrees print six decimals, so 47.5 reads 47.500000.
        assertTrue(screen, screen.contains("47.500000"));
    }

    @Test
    public void colourAndSwipeModesReachTheToolbarAndTheSwipeButtons() {
        AppRun run = AppRun.start();
        run.openPage(R.id.nav_settings);
        // Without premium the reverse colour mode stays hidden; the filtered-values test shows it
        // visible once bought.
        assertEquals(View.GONE, run.activity.findViewById(R.id.colorModeReverse).getVisibility());
        click(run, R.id.colorModeNight);
        int night = ContextCompat.getColor(run.activity, R.color.backNight);
        // The cast holds only while the toolbar background is a plain ColorDrawable; toolbar and
        // drawer must both take the night colour.
        assertEquals(night, ((ColorDrawable) run.activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(night, ((ColorDrawable) run.activity.findViewById(R.id.nav_view).getBackground()).getColor());

        // The never-swipe mode must hide both swipe buttons, not only one of them.
        click(run, R.id.swipeNever);
        assertEquals(View.GONE, run.activity.findViewById(R.id.leftSwipe).getVisibility());
        assertEquals(View.GONE, run.activity.findViewById(R.id.rightSwipe).getVisibility());
    }

    @Test
    public void theGpsAntennaOffsetShortensTheDistanceToTheStartLine() {
        AppRun run = AppRun.start();
        // Same shared state the running app updates; distanceToLine is read from it after each
        // reading.
        NavigationManager state = NavigationManager.getInstance(null);
        state.insertWaypoint(new Waypoint(0, "Left", new LatLng(47.5, -3.25), true, 3, false));
        state.insertWaypoint(new Waypoint(0, "Right", new LatLng(47.5, -3.24), true, 4, false));
        run.openPage(R.id.nav_regatta);
        // 0.001° south of the line's midpoint is about 111 m, heading north at 2 m/s, so the
        // distance has a clear value to compare against.
        run.fix(47.499, -3.245, 2f, 0f);
        float fromAntenna = state.distanceToLine;
        // Rounded to no decimals and framed by newlines, so it must match a whole line of the
        // screen dump, not a digit run inside a longer number.
        assertTrue(run.screen().contains(String.format("\n%1.0f\n", fromAntenna)));

        run.openPage(R.id.nav_settings);
        // Five steps give 2.5 m, so each press adds 0.5 m.
        for (int i = 0; i < 5; i++) {
            click(run, R.id.gpsPositionOffsetPlus);
        }
        assertTrue(run.screen().contains("\n2.5 m\n"));
        run.openPage(R.id.nav_regatta);
        // Same position one second later, so the offset is the only change and the distance must
        // drop by exactly 2.5 m, within 0.01.
        nextFix(run, 47.499, -3.245, 2f, 0f);
        assertEquals(fromAntenna - 2.5f, state.distanceToLine, 0.01f);
        assertTrue(run.screen().contains(String.format("\n%1.0f\n", fromAntenna - 2.5f)));
    }

    @Test
    public void filteredValuesShowTheAverageOverTheGraphPagesWindow() {
        // Signs in, offers subscriptions, buys the month plan, then dismisses the confirmation
        // dialog, leaving the app premium.
        AppRun run = PremiumPageTest.startSignedIn();
        PremiumPageTest.offerSubscriptions();
        run.openPage(R.id.nav_premium);
        PremiumPageTest.buy(run, PremiumPageTest.MONTH, R.id.oneMonthButton, System.currentTimeMillis());
        AppRun.tapOk();
        // Premium opens the graph settings by a double tap: average over two fixes.
        run.openPage(R.id.nav_graphic);
        doubleTap(run.activity.findViewById(R.id.fredLinearGraph));
        ((SeekBar) run.activity.findViewById(R.id.averageBar)).setProgress(1);
        // 4 m/s then 6 m/s one second apart; averaged over two readings that is 5 m/s, about 9.72
        // knots, shown as 9.7.
        run.fix(47.5, -3.25, 4f, 90f);
        nextFix(run, 47.5001, -3.25, 6f, 90f);
        run.openPage(R.id.nav_position);
        // 5 m/s, the average, is 9.7 knots.
        assertTrue(run.screen(), run.screen().contains("\n9.7\n"));

        run.openPage(R.id.nav_settings);
        // With premium, the reverse colour mode and the premium block show on the settings page.
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.colorModeReverse).getVisibility());
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.premiumLayout).getVisibility());
        // Toggling this option makes the position page show the latest reading instead of the
        // average.
        click(run, R.id.displayFilteredValue);
        run.openPage(R.id.nav_position);
        // 6 m/s, the last fix, is 11.7 knots.
        assertTrue(run.screen(), run.screen().contains("\n11.7\n"));
    }

    @Test
    public void choosingFrenchRecreatesTheActivityInFrench() {
        AppRun run = AppRun.start();
        run.openPage(R.id.nav_settings);
        ((Spinner) run.activity.findViewById(R.id.applicationLanguageSpinner)).setSelection(3);
        // Idling lets the recreation run; controller.get() then returns the new instance, which
        // must differ from the old one.
        AppRun.idle();
        InfoActivity french = run.controller.get();
        assertNotSame(run.activity, french);
        assertEquals("SailFreeGPS: Réglages", french.getSupportActionBar().getTitle());
        Menu drawer = ((NavigationView) french.findViewById(R.id.nav_view)).getMenu();
        String[] titles = new String[drawer.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = drawer.getItem(i).getTitle().toString();
        }
        // Every drawer entry is translated except the last, which stays "Exit".
        assertArrayEquals(new String[]{"Position", "Graphique", "Homme à la mer", "Zoom", "Route", "Point de route",
                "Carte", "Régate", "Réglages", "À propos", "Premium", "Exit"}, titles);

        // The subscription messages show on the new activity.
        BillingClient.finishBillingFlowForTest(BillingClient.BillingResponseCode.USER_CANCELED, null);
        AppRun.idle();
        // The dialog's context can be a wrapper, so base contexts are unwrapped until an Activity
        // appears. It must be the French instance, so messages after recreation are not shown on
        // the old, destroyed activity.
        Context shownOn = ShadowDialog.getLatestDialog().getContext();
        while (!(shownOn instanceof Activity)) {
            shownOn = ((ContextWrapper) shownOn).getBaseContext();
        }
        assertSame(french, shownOn);
    }

    @Test
    public void aStoredLanguageStaysWhenTheSettingsPageIsShownAgain() {
        // As read back from the settings file, the stored code is a string of its own.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("APPLICATION_LANGUAGE_STRING", new String("en")).commit();
        // The app starts after the stored language is written, so the settings page reads it back
        // on first display.
        AppRun run = AppRun.start();
        run.openPage(R.id.nav_settings);
        run.openPage(R.id.nav_position);
        run.openPage(R.id.nav_settings);
        // Reopening settings must not recreate the activity. The stored code equals the current
        // language by content but not by reference, so this holds only if the page compares by
        // value.
        assertSame(run.activity, run.controller.get());
    }

    /** A document provider that tells the size of the one document it holds. */
    public static class OneFileProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Ignores the uri and projection and returns one row with the name and the 3000-byte size,
         * so a caller reading OpenableColumns sees a fixed document.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"chart.mbtiles", CHART.length});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * 3000 zero bytes; the copy test sets the last byte to 7, so the comparison also proves the
     * final byte was written.
     */
    private static final byte[] CHART = new byte[3000];

    @Test
    public void anMbTilesFileChosenInSettingsIsCopiedAndTheMapSwitchesToIt() throws Exception {
        AppRun run = AppRun.start();
        Uri document = Uri.parse("content://charts/chart.mbtiles");
        CHART[2999] = 7;
        // Authority "charts" matches the document uri, so size queries reach OneFileProvider.
        Robolectric.setupContentProvider(OneFileProvider.class, "charts");
        // The resolver returns this stream for the document; it can be read only once.
        shadowOf(run.activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(CHART));
        // Fakes the filesystem stats for the files directory's parent: 100,000 blocks in all and
        // 50,000 free and available, so a space check finds room.
        ShadowStatFs.registerStats(run.activity.getFilesDir().getParentFile(), 100_000, 50_000, 50_000);

        run.openPage(R.id.nav_settings);
        click(run, R.id.loadMbTiles);
        // A confirmation dialog comes before the picker and must be accepted for the picker to
        // start.
        AppRun.tapOk();
        Intent pick = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Hands the picker's answer back as the system would, carrying the document uri.
        shadowOf(run.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        AppSettings settings = AppSettings.getInstance(null);
        // The copy finishes asynchronously, so this polls up to 250 × 20 ms, about 5 s. It idles
        // the main looper each round so that posted completion work runs, and stops early once the
        // map mode switches.
        for (int i = 0; i < 250 && settings.getMapMode() != AppSettings.MapMode.MAP_MB_TILE; i++) {
            Thread.sleep(20);
            AppRun.idle();
        }
        assertEquals(AppSettings.MapMode.MAP_MB_TILE, settings.getMapMode());
        // The copy must land at this database path with identical bytes.
        assertArrayEquals(CHART, java.nio.file.Files.readAllBytes(run.activity.getDatabasePath("sailfreegps.mbtiles").toPath()));
        assertEquals(View.GONE, run.activity.findViewById(R.id.mbTilesProgressBar).getVisibility());
    }
}
