package com.telnodor.sailfreegps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.telnodor.sailfreegps.Service.MyLocationService;

import org.robolectric.Robolectric;

import app.model.CoreState;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as a phone runs it under Robolectric: started from its launcher intent with GPS on, each
 * permission request answered as a user tapping Allow, the location service started as the system
 * would, fixes given to the platform location provider.
 */
public final class AppRun {
    public final ActivityController<InfoActivity> controller;
    public final InfoActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    public MyLocationService service;

    private AppRun(boolean gpsOn, Intent intent) {
        try {
            // The reset comes before the activity is built, so its first getInstance calls create
            // fresh objects for this application.
            CoreState.reset();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        // GPS is switched on or off before the activity starts, so its first check already sees
        // the setting.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(gpsOn);
        // With no intent given, the app starts as the launcher would start it.
        Intent launch = intent != null ? intent : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(InfoActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    /** Starts the app and allows what it asks for. */
    public static AppRun start() {
        AppRun run = new AppRun(true, null);
        run.answerPermissions();
        return run;
    }

    /** Starts the app and leaves its first question open. */
    public static AppRun launch(boolean gpsOn) {
        return new AppRun(gpsOn, null);
    }

    /** Starts the app as another app would, with this intent (a link, a file). */
    public static AppRun open(Intent intent) {
        return new AppRun(true, intent);
    }

    /** Runs the action and tells whether it asked the JVM to exit, as InfoActivity.exitApp does. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        // Permission checks are let through, so the only thing this manager stops is exit, which
        // it turns into an exception that is caught here.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Work posted to the main looper may be what calls exit, so it runs while this manager
            // is still installed.
            idle();
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            // The previous manager is always put back, even when the action exits.
            System.setSecurityManager(previous);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The permission chain asks one thing per resume: location, notifications, battery. */
    private void answerPermissions() {
        // Each round taps the app's explanation dialog, then answers the system request. There are
        // at most three questions, and the loop stops as soon as no dialog is showing.
        for (int question = 0; question < 3 && tapOk(); question++) {
            if (!answerPermission(true)) {
                // The battery question opens no permission request, so the exemption is set
                // directly, as if the user had granted it in settings.
                shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
            }
            // The next question is only asked on the following resume.
            controller.pause().resume();
            idle();
        }
        // Robolectric records a started service without creating it, so it is built and started
        // here.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            this.service = Robolectric.buildService(MyLocationService.class, started).create().startCommand(0, 1).get();
            idle();
        }
    }

    /** Answers the system's permission request as a user tapping Allow or Deny; false when none is open. */
    public boolean answerPermission(boolean allow) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null || !"android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.intent.getAction())) {
            return false;
        }
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // When allowing, the array stays all zeros, and 0 is PERMISSION_GRANTED.
        int[] results = new int[names.length];
        if (allow) {
            // Granting in the package as well makes later checkSelfPermission calls agree with the
            // result.
            shadowOf(app).grantPermissions(names);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return true;
    }

    /** Taps OK on the dialog on screen, if any. */
    public static boolean tapOk() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed.
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return true;
    }

    /** One GPS fix: speed in m/s, course in degrees. */
    public void fix(double latitude, double longitude, float speed, float course) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setBearing(course);
        location.setAccuracy(5);
        // Both the wall clock and the elapsed-realtime clock are set, so the fix counts as current
        // whichever one the app compares against.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /** Opens a page through the drawer. */
    public void openPage(int navItemId) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(navItemId, 0);
        idle();
    }

    /** The toolbar title and the texts the visible views show, drawn ones included, one per line. */
    public String screen() {
        StringBuilder out = new StringBuilder(String.valueOf(activity.getSupportActionBar().getTitle()));
        collect(activity.findViewById(R.id.fragment), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append('\n').append(text);
            }
        } else if (view.getWidth() > 0 && view.getHeight() > 0) {
            TextRecorder recorder = new TextRecorder(view.getWidth(), view.getHeight());
            view.draw(recorder);
            for (String text : recorder.texts) {
                out.append('\n').append(text);
            }
        }
    }

    /** A canvas that keeps the texts drawn on it. */
    private static final class TextRecorder extends Canvas {
        final List<String> texts = new ArrayList<>();

        TextRecorder(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        private void keep(CharSequence text) {
            // Texts made only of whitespace are left out.
            if (text.toString().trim().length() > 0) {
                texts.add(text.toString());
            }
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            keep(text);
        }

        /**
         * Every drawText overload is recorded, since a view may use any of them.
         */
        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            keep(text.substring(start, end));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            keep(text.subSequence(start, end));
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            keep(new String(text, index, count));
        }
    }
}
