/*
 * Tests the about page, the help slideshows and the change log by starting the app through AppRun
 * and opening pages from the drawer. Each test reads the intents the activity has started from
 * Robolectric's shadow, then builds the target activity from that intent to check what it shows
 * and that its closing button finishes it. The helpers find controls by their visible label text.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telnodor.sailfreegps.AppRun;
import com.telnodor.sailfreegps.ChangeLogActivity;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.Util.AppIntroUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {

    /** The visible text views under this one, buttons included. */
    private static List<View> shown(View view, List<View> out) {
        // An invisible view's whole subtree is skipped, so a label inside a hidden group is never
        // found. Buttons extend TextView and are collected as leaves.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    shown(((ViewGroup) view).getChildAt(i), out);
                }
            } else if (view instanceof TextView) {
                out.add(view);
            }
        }
        return out;
    }

    /**
     * Returns the first visible text view whose text matches exactly, or null. Callers click the
     * result directly, so a missing label fails the test with a NullPointerException.
     */
    private static View find(Activity activity, String text) {
        for (View view : shown(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    private static Intent nextStarted(Activity activity) {
        // Each call removes one recorded intent from the shadow's queue and returns null once the
        // queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theAboutPageShowsTheInstalledVersion() {
        AppRun run = AppRun.start();
        run.openPage(R.id.nav_about);
        WebView about = run.activity.findViewById(R.id.aboutWebView);
        // Checks the HTML handed to loadDataWithBaseURL, because the page is loaded as a string
        // rather than from a URL.
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("<p>2.64</p>"));
    }

    @Test
    public void eachHelpButtonOpensTheSlideshowOfItsTopicWithSkipNextAndDone() {
        AppRun run = AppRun.start();
        run.openPage(R.id.nav_about);
        // Drains the intents started at launch and on opening the page, so that the intent read
        // after each click is the one that click started.
        while (nextStarted(run.activity) != null) { }
        int[] buttons = {R.id.button00, R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8};
        for (int button : buttons) {
            View help = run.activity.findViewById(button);
            help.performClick();
            Intent intent = nextStarted(run.activity);
            assertEquals(AppIntroUtil.class.getName(), intent.getComponent().getClassName());
            // The button's tag names its topic and also selects the title array: for example,
            // topic "map" reads intro_title_map. The number of slides walked is that array's
            // length.
            String topic = help.getTag().toString();
            assertEquals(topic, intent.getStringExtra("FRAGMENT_ID"));
            String[] titles = run.activity.getResources().getStringArray(
                    run.activity.getResources().getIdentifier("intro_title_" + topic, "array", run.activity.getPackageName()));
            Activity slideshow = Robolectric.buildActivity(AppIntroUtil.class, intent).setup().get();
            for (int slide = 0; slide < titles.length; slide++) {
                assertTrue(topic + " " + slide, find(slideshow, titles[slide]) != null);
                // The arrow is pressed on every slide except the last, where DONE must end the
                // slideshow.
                if (slide < titles.length - 1) {
                    find(slideshow, "\u2192").performClick();
                    // Lets queued work run so the next slide's title is visible before it is
                    // looked up.
                    AppRun.idle();
                }
            }
            find(slideshow, "DONE").performClick();
            assertTrue(slideshow.isFinishing());
        }
        // SKIP is tested on a fresh "map" slideshow because each earlier slideshow had already
        // been closed with DONE.
        Activity skipped = Robolectric.buildActivity(AppIntroUtil.class,
                new Intent().putExtra("FRAGMENT_ID", "map")).setup().get();
        find(skipped, "SKIP").performClick();
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void theChangeLogOpensAtTheFirstStartAndFromSettingsAndOkClosesIt() {
        AppRun run = AppRun.start();
        Intent intent;
        boolean shownAtStart = false;
        // Drains every intent started at launch and records whether any of them targets the change
        // log. The null check covers intents that carry no component.
        while ((intent = nextStarted(run.activity)) != null) {
            shownAtStart |= intent.getComponent() != null && intent.getComponent().getClassName().equals(ChangeLogActivity.class.getName());
        }
        assertTrue(shownAtStart);

        run.openPage(R.id.nav_settings);
        run.activity.findViewById(R.id.showChangeLog).performClick();
        intent = nextStarted(run.activity);
        assertEquals(ChangeLogActivity.class.getName(), intent.getComponent().getClassName());
        Activity changeLog = Robolectric.buildActivity(ChangeLogActivity.class, intent).setup().get();
        WebView page = changeLog.findViewById(R.id.webView_changeLog);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>Version 2.64</h3>"));
        // The change log must render with JavaScript disabled.
        assertFalse(page.getSettings().getJavaScriptEnabled());
        changeLog.findViewById(R.id.button_ok).performClick();
        assertTrue(changeLog.isFinishing());
    }
}
