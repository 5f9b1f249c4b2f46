/*
 * Controls system-bar visibility for an activity, and separately renders a small circular text
 * badge as a bitmap. setImmersive uses the WindowInsetsController API on Android 11 (API level R)
 * and newer. On older releases it falls back to setImmersiveLegacy, which uses system-UI and
 * window flags. In both paths the navigation bar follows the app's navigation-bar setting and the
 * status bar follows the fullScreen argument. createTextBitmap shares no state with the other two
 * methods.
 */
package app.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import app.model.AppSettings;
import app.model.Offsets;

public abstract class ImmersiveMode {
	
    /**
     * A null activity is ignored. The navigation-bar preference is read from AppSettings on every
     * call, so a changed setting takes effect the next time this runs.
     */
    public static void setImmersive(Activity activity, boolean fullScreen) {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AppSettings settings = AppSettings.getInstance(activity.getApplicationContext());
                final View decorView = activity.getWindow().getDecorView();

                // Swipe-to-reveal behaviour is set in both branches, so whichever bars are hidden
                // can still be brought back briefly with an edge swipe.
                if (settings.isNavigationBar()) {
                    decorView.getWindowInsetsController().show(WindowInsets.Type.navigationBars());
                    decorView.getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
                else {
                    decorView.getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
                    decorView.getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }

                // Only the status bar depends on fullScreen; the navigation bar was already
                // decided above from the setting.
                if (fullScreen) {
                    decorView.getWindowInsetsController().hide(WindowInsets.Type.statusBars());
                } else {
                    decorView.getWindowInsetsController().show(WindowInsets.Type.statusBars());
                }
            }
            else {
                setImmersiveLegacy(activity, fullScreen);
            }
        }
    }



    private static void setImmersiveLegacy(Activity activity, boolean fullScreen) {
        AppSettings settings = AppSettings.getInstance(activity.getApplicationContext());
        // With the setting on, only the light navigation-bar flag is applied and the bar stays
        // visible; with it off, HIDE_NAVIGATION is used. IMMERSIVE_STICKY is OR'd in both cases.
        activity.getWindow().getDecorView().setSystemUiVisibility((settings.isNavigationBar() ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (fullScreen) {
            // The opposite flag is cleared before adding the new one, so FLAG_FULLSCREEN and
            // FLAG_FORCE_NOT_FULLSCREEN are never left set together after this call.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Draws the text centred on a fixed 256x256 ARGB bitmap inside a circle of radius 120, which
     * leaves an 8 px margin from the centre (128) to each edge.
     */
    public static Bitmap createTextBitmap(String text, int color) {
        int width = 256;
        int height = 256;
        Offsets offsets = new Offsets();
        ScreenScaler scaler = ScreenScaler.getInstance(width,height);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The paint is sized by the scaler before the colour and alignment are set. offsets.y is
        // filled here and read when placing the baseline below.
        scaler.fitTextAndMeasure(textPaint, 0.8f, 0.8f, text, offsets);

        textPaint.setStrokeWidth(5);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // x is 128 because the alignment is CENTER. The baseline is 128 + 256*offsets.y/2, that is
        // 128 + 128*offsets.y, so the vertical offset is scaled to half the bitmap height.
        canvas.drawText(text, width / 2, (height / 2) + (height * offsets.y / 2), textPaint);
        // Switching to STROKE after drawing the text keeps the text filled, while the circle is
        // only outlined with the same colour and 5 px stroke.
        textPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(width / 2, height / 2, 120, textPaint);

        return bitmap;
    }
}
