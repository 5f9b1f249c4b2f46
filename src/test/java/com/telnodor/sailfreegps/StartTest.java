/*
 * Drives the whole app under Robolectric through the AppRun helper: launch, a GPS fix, drawer
 * navigation, the location permission and GPS-settings prompts, and opening a map link. Each test
 * starts its own run. It reads the outcome from the fragment filling R.id.fragment, the screen
 * text, the waiting overlay and the NavigationManager singleton. Tests that end the app pass the
 * user's answer to AppRun.exits, then check that the activity is finishing.
 */
package com.telnodor.sailfreegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.map.AboutFragment;
import app.map.AboutFragment2;
import app.map.GraphFragment;
import app.map.MapFragment;
import app.map.MobFragment;
import app.map.MobRouteFragment;
import app.map.PositionFragment;
import app.map.RegattaFragment;
import app.map.RegattaFragment2;
import app.map.SettingsFragment;
import app.map.ZoomFragment;
import app.model.NavigationManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheHomePageAndStartsTheLocationService() {
        AppRun run = AppRun.start();
        assertTrue(run.screen().startsWith("SailFreeGPS: Position"));
        assertTrue(visible(run) instanceof AboutFragment2);
        assertNotNull(run.service);
        // With no fix yet, the waiting overlay is still shown; the next test checks that a fix
        // hides it.
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.waitingLayout).getVisibility());
    }

    @Test
    public void aFixReachesTheStateHidesTheOverlayAndShowsOnTheHomePage() {
        AppRun run = AppRun.start();
        run.fix(47.5, -3.25, 5f, 270f);

        // The fix is checked on the NavigationManager singleton rather than through the activity.
        NavigationManager state = NavigationManager.getInstance(null);
        assertEquals(47.5, state.currentPosition.location.getLatitude(), 1e-9);
        assertEquals(View.GONE, run.activity.findViewById(R.id.waitingLayout).getVisibility());
        String screen = run.screen();
        // 5 m/s is 9.7 knots.
        assertTrue(screen, screen.contains("\n9.7\n"));
        // 47.5 degrees is 47 degrees plus 0.5 × 60 = 30.000 minutes, north; -3.25 gives 3 degrees
        // 15.000 minutes, west.
        assertTrue(screen, screen.contains("47°30.000' N"));
        assertTrue(screen, screen.contains("3°15.000' W"));
    }

    @Test
    public void eachDrawerItemOpensItsPage() {
        AppRun run = AppRun.start();
        // items and pages are parallel arrays: pages[i] is the page expected after opening
        // items[i], so both must change together.
        int[] items = {R.id.nav_graphic, R.id.nav_mob, R.id.nav_zoom, R.id.nav_route, R.id.nav_waypoint,
                R.id.nav_map, R.id.nav_regatta, R.id.nav_settings, R.id.nav_about, R.id.nav_premium, R.id.nav_position};
        Class<?>[] pages = {GraphFragment.class, MobFragment.class, RegattaFragment2.class, MobRouteFragment.class,
                ZoomFragment.class, MapFragment.class, RegattaFragment.class, SettingsFragment.class,
                AboutFragment.class, PositionFragment.class, AboutFragment2.class};
        // All pages open one after another on the same run, so each open starts from the page the
        // previous item left.
        for (int i = 0; i < items.length; i++) {
            run.openPage(items[i]);
            assertEquals(pages[i], visible(run).getClass());
        }
    }

    @Test
    public void aDeniedLocationPermissionEndsTheApp() {
        // launch takes a flag: with true this test goes on to a dialog and a permission answer,
        // while with false the next tests find the GPS prompt as the first shown dialog.
        AppRun run = AppRun.launch(true);
        AppRun.tapOk();
        assertTrue(AppRun.exits(() -> run.answerPermission(false)));
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void noToTheGpsPromptEndsTheApp() {
        AppRun run = AppRun.launch(false);
        // get(0) takes the GPS prompt as the first dialog recorded in this test.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(AppRun.exits(() -> prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void yesToTheGpsPromptOpensTheSettingsAndAsksAgainOnReturn() {
        AppRun run = AppRun.launch(false);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // The intent is read after AppRun.idle(), and getNextStartedActivityForResult takes it off
        // Robolectric's queue of started activities.
        Intent settings = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Counting the dialogs before the result lets the check require exactly one new prompt
        // after returning with RESULT_CANCELED.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(run.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppRun.idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aMapLinkMakesTheLinkWaypointAndOpensTheMapPage() {
        // The link's q value holds latitude,longitude, so 47.25 and -3.5 are expected back on
        // mapLinkPoint.
        AppRun run = AppRun.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=47.25,-3.5")));
        NavigationManager state = NavigationManager.getInstance(null);
        assertTrue(state.mapLinkPoint.hasLocation());
        assertEquals(47.25, state.mapLinkPoint.getLatLng().latitude, 1e-9);
        assertEquals(-3.5, state.mapLinkPoint.getLatLng().longitude, 1e-9);
        assertTrue(visible(run) instanceof MapFragment);
        // The link's point is stored.
        assertEquals(state.mapLinkPoint.getId(), state.loadWaypoint(state.mapLinkPoint.getId()).getId());
    }

    /**
     * The page on show is whatever fragment the support fragment manager holds in R.id.fragment.
     */
    private static Fragment visible(AppRun run) {
        return run.activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }
}
