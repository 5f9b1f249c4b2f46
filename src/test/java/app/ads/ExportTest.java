/*
 * Calls GpxKmlExporter.exportWithOptions directly on a bare activity holding one stored waypoint.
 * It checks that save-and-exit leaves the activity open both when no document Uri is given and
 * when the Uri cannot be opened, and that the second case shows the open-failure toast.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.model.CoreState;
import app.model.NavigationManager;
import app.model.Waypoint;

import com.telnodor.sailfreegps.R;

/**
 * The exports themselves run from the app's start in ExportFromAppTest; here the ways a save and
 * exit writes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void saveAndExitStaysOpenWhenNothingIsWritten() throws Exception {
        // Shared state is reset before the activity and the manager are created, so no earlier
        // test's waypoints take part.
        CoreState.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        NavigationManager.getInstance(activity).insertWaypoint(new Waypoint(0, "W", new LatLng(43.1, 5.1), true, 1, false));
        // no document chosen
        GpxKmlExporter.exportWithOptions(activity, false, null, null, null, true, activity);
        assertFalse(activity.isFinishing());
        // a document that cannot be opened
        Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing/save.gpx"));
        GpxKmlExporter.exportWithOptions(activity, false, missing, null, null, true, activity);
        assertEquals(activity.getString(R.string.daldeTor_impossibleToOpenFile), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
