/*
 * Static helpers for the app's screens: posting toasts to the main thread, switching the
 * activity's locale, copying and sizing content behind a Uri, checking free storage, and
 * recolouring a view tree from the colours held in AppSettings. The theming walk pairs the shared
 * stateList with colour arrays for both switch types, recurses into every nested container and
 * paints the root's background last. Callers on background threads reach the UI only through
 * mainHandler, as showToastOnMain does. No state is kept between calls besides the fixed
 * stateList.
 */
package app.ads;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Declared abstract with only static members, so it is used without instances.
 */
public abstract class AppUtils {

    /**
     * Index 0 matches an unchecked view and index 1 a checked one; each colour array passed with
     * it must keep that order, so a switch thumb gets the button colour when off and the info
     * colour when on.
     */
    static int[][] stateList = {
        new int[] { - android.R.attr.state_checked }, //0
        new int[] {   android.R.attr.state_checked }  //1
    };

    public static Handler mainHandler() {
        // Creates a new Handler on every call; work posted through it runs on the UI thread
        // whatever thread the caller is on.
        return new Handler(Looper.getMainLooper());
    }


    public static boolean isFeatureEnabled() {
        // Always returns false, so any branch guarded by it is skipped.
        return false;
    }

    public static void applyLocale(String toLanguage, Activity activity, Boolean reload) {

        try {
            // The literal "system" is first turned into a Locale of that name and then replaced by
            // the device default, so passing "system" follows the phone's language.
            Locale next = new Locale(toLanguage);
            if(toLanguage.equals("system")) {
                next = Locale.getDefault();
            } //end if

            // Works on a copy of the current configuration so that only the locale changes.
            Configuration config = new Configuration(activity.getResources().getConfiguration());
            // From Android N the locale is set as a one-entry LocaleList; older releases take the
            // single-locale setter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocales(new LocaleList(next));
            } else {
                config.setLocale(next);
            }
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
            // Comparing the Boolean with true unboxes it, so a null reload throws inside the try
            // and is swallowed after the configuration has already been updated; false applies the
            // new resources without restarting, so views already built keep their old strings.
            if(reload==true) {
                activity.recreate();
            }
        } catch(Exception e) {
        }

    } //end applyLocale

    public static void showToastOnMain(Context ctx, int text, int duration) {
        // text is a string resource id; posting lets callers on background threads, such as the
        // GPX import, show a toast.
        mainHandler().post(()-> { Toast.makeText(ctx, text, duration).show(); });
    } //end showToastOnMain

    /**
     * <p>Copies the content pointed at by a Uri to a file</p>
     *
     * @param context The context used to get the content resolver
     * @param uri The Uri to be copied (must be a file)
     * @param dest the file that will contain the copy
     */
    public static void copyUriToFile(Context context, Uri uri, File dest) throws IOException {
        // Both streams are closed also when reading or writing throws halfway.
        ContentResolver contentResolver = context.getContentResolver();
        // openInputStream can return null, which becomes an IOException before the try, so no
        // output file is created in that case.
        InputStream inputStream = contentResolver.openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("Failed to open input stream from URI.");
        }
        // FileOutputStream truncates dest if it already exists, so the copy replaces its previous
        // content.
        try (inputStream; OutputStream outputStream = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns -1 at end of stream; each pass writes only the bytes
            // actually read, so a final partial chunk of 300 bytes writes 300 and not 1024.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        }
    } //end copyUriToFile

    /**
     * Queries the file size in bytes. If its value cannot be determined, a negative number is returned.
     *
     * @param context The context used to get the content resolver
     * @param uri The Uri to be queried
     */
    public static long queryFileSize(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();

        // Queries all columns; only OpenableColumns.SIZE of the first row is used.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor == null) {
            return -1;
        }

        // -1 is kept when the cursor has no row or lacks the SIZE column, giving the negative
        // result promised above.
        long fileSize = -1;
        try {
            if (cursor.moveToFirst()) {

                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex != -1) {
                    fileSize = cursor.getLong(sizeIndex);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading the column throws.
            cursor.close();
        }
        return fileSize;
    } //end queryFileSize

    /**
     * Whether 'minimumSpaceLeft' bytes are available while keeping 10MB free
     */
    public static boolean hasFreeSpace(Context context, long minimumSpaceLeft) {

        // Read the available space left
        File filesDir = context.getFilesDir();
        // The parent of the files directory is the app's data directory, whose file system is
        // measured; a null parent is reported as not enough space.
        File dataDir = filesDir.getParentFile();
        if(dataDir==null) {
            return false;
        }
        StatFs dataDirStats = new StatFs(dataDir.getAbsolutePath());
        // Free bytes are available blocks times block size, e.g. 12,800 blocks of 4,096 bytes give
        // 52,428,800 bytes (50 MB).
        long available = dataDirStats.getAvailableBlocksLong() * dataDirStats.getBlockSizeLong();

        // Always leave at least '10MB' free on the Android file system
        if(available-minimumSpaceLeft < 10 * 1024 * 1024) {
            // With 50 MB free and 45 MB requested only 5 MB would remain, below the
            // 10,485,760-byte margin, so false is returned; requesting exactly 40 MB leaves
            // exactly 10 MB and passes.
            return false;
        }
        return true;
    } //end hasFreeSpace

    /**
     * Recolours each direct child of baseScreen by type and recurses into nested containers, so
     * one call on a screen's root themes the whole tree. Only the first matching branch applies,
     * so subclasses must stay above their parents: Switch, SwitchCompat and AppCompatRadioButton
     * above Button, FloatingActionButton above ImageButton, and AppCompatEditText and the buttons
     * above TextView.
     */
    public static void applyThemeToViews(Context ctx, ViewGroup baseScreen) {

        AppSettings appSettings = AppSettings.getInstance(ctx);

        final int viewCount = baseScreen.getChildCount();
        for(int i = 0; i < viewCount; i++) {
            View aChild = baseScreen.getChildAt(i);
            Object tag = aChild.getTag();
            if(tag!=null) {
                tag.toString().equals("toto");
            }

            /**
             * <RadioGroup>
             */
            if(aChild instanceof RadioGroup) {
                aChild.setBackgroundColor(appSettings.getBackColor());
                // Nested groups get the background here and again at the end of their own call,
                // with the same colour.
                applyThemeToViews(ctx, (ViewGroup)aChild); //recursive call
            }

            /**
             * Other containers
             */
            else if(aChild instanceof ViewGroup) {
                aChild.setBackgroundColor(appSettings.getBackColor());
                applyThemeToViews(ctx, (ViewGroup)aChild); //recursive call
            }

            /**
             * Switch
             */
            else if(aChild instanceof Switch) {
                // Paired with stateList by index: unchecked uses the button colour, checked the
                // info colour.
                int[] idColors = new int[]{
                    appSettings.getButtonColor(),
                    appSettings.getInfoColor()
                };

                //used for custom theme
                aChild.setBackgroundColor(appSettings.getBackColor());

                ((Switch) aChild).setTextColor(appSettings.getInfoColor());

                Drawable thumbDrawable = DrawableCompat.wrap(((Switch) aChild).getThumbDrawable());
                DrawableCompat.setTintList(
                    thumbDrawable,
                    new ColorStateList(
                        stateList,
                        idColors
                    )
                );
            }

            /**
             * Switch compat
             */
            else if(aChild instanceof SwitchCompat) {
                // Handled separately because SwitchCompat is not a subclass of Switch; colours and
                // pairing are the same as above.
                int[] idColors = new int[]{
                    appSettings.getButtonColor(),
                    appSettings.getInfoColor()
                };

                //used for custom theme
                aChild.setBackgroundColor(appSettings.getBackColor());
                ((SwitchCompat) aChild).setTextColor(appSettings.getInfoColor());

                Drawable thumbDrawable = DrawableCompat.wrap(((SwitchCompat) aChild).getThumbDrawable());
                DrawableCompat.setTintList(
                    thumbDrawable,
                    new ColorStateList(
                        stateList,
                        idColors
                    )
                );
            }

            /**
             * Floating action buttons has their own managed colors
             */
            else if(aChild instanceof FloatingActionButton) {
                // Skips the rest of this iteration, leaving the button's own colours; this branch
                // must stay above ImageButton, which FloatingActionButton extends.
                continue;
            }

            /**
             * ImageButton
             */
            else if(aChild instanceof ImageButton) {
                ((ImageButton)aChild).getBackground().setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(appSettings.getButtonColor(), BlendModeCompat.SRC_ATOP)
                );
            }

            /**
             * Other AppCompat widget
             */
            else if(aChild instanceof AppCompatEditText) {
                // SRC_ATOP paints the button colour only where the background drawable is opaque,
                // keeping its shape.
                aChild.getBackground().setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(appSettings.getButtonColor(), BlendModeCompat.SRC_ATOP)
                );
            }

            /**
             * <SeekBar>
             */
            else if(aChild instanceof SeekBar) {
                Drawable seekBarThumb = ((SeekBar)aChild).getThumb();
                seekBarThumb.setColorFilter(
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(appSettings.getInfoColor(), BlendModeCompat.SRC_ATOP)
                );

                Drawable seekBarProgress = ((SeekBar)aChild).getProgressDrawable();
                seekBarProgress.setColorFilter(
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(appSettings.getInfoColor(), BlendModeCompat.SRC_ATOP)
                );
            }

            /**
             * <RadioButton>
             */
            else if(aChild instanceof androidx.appcompat.widget.AppCompatRadioButton) {
                    ((RadioButton)aChild).setTextColor(appSettings.getInfoColor());

                    //used for custom theme
                    aChild.setBackgroundColor(appSettings.getBackColor());



                // Unchecked radio buttons show the distance colour and checked ones the info
                // colour.
                int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked }, // unchecked
                    new int[] { android.R.attr.state_checked } // checked
                };

                int[] colors = new int[] {
                    appSettings.getDistanceColor(),
                    appSettings.getInfoColor()
                };

                ColorStateList colorStateList = new ColorStateList(states, colors);

                ((RadioButton)aChild).setButtonTintList(
                    colorStateList
                );

            }

            /**
             * <AppCompatButton>
             */
            else if(aChild instanceof AppCompatButton) {
                aChild.getBackground().setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(appSettings.getButtonColor(), BlendModeCompat.SRC_ATOP)
                );
            }

            /**
             * <Button>
             */
            else if(aChild instanceof Button) {
                aChild.getBackground().setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(appSettings.getButtonColor(), BlendModeCompat.SRC_ATOP)
                );
            }

            /**
             * Text
             */
            else if(aChild instanceof TextView) {
                ((TextView)aChild).setTextColor(appSettings.getInfoColor());
            }

            /**
             * divider
             */
            else if(aChild.getTag()!=null && aChild.getTag().toString().equals("divider")) {
                // Reached only by views matching none of the types above, such as a plain View
                // tagged "divider", which takes the info colour as its background.
                aChild.setBackgroundColor(appSettings.getInfoColor());
            }

        } //end for

        /**
         * Apply the background color
         */
        baseScreen.setBackgroundColor(appSettings.getBackColor());

    } //end applyThemeToViews

} //end AppUtils
