/*
 * Tests of AppSettings unit formatting and of whether its units persist, CoordinateFormatter
 * output in each coordinate format, MarkerIconCache's icon choice for each waypoint type, and
 * AssetLoader's success and failure results. Each test starts from CoreState.reset, so every
 * singleton is built afresh.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.telnodor.sailfreegps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.AssetLoader;
import app.ads.CoordinateFormatter;

@RunWith(RobolectricTestRunner.class)
public class SettingsFormatsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshState() throws Exception {
        CoreState.reset();
    }

    @Test
    public void speedsAndDistancesFollowTheUnitAndTheUnitIsKept() throws Exception {
        AppSettings settings = AppSettings.getInstance(context);
        AppSettings.ValueDisplay shown = new AppSettings.ValueDisplay();
        String[] speeds = new String[3];
        // Results are stored by ordinal, so they follow the enum's declared order. The expected
        // texts are 5 m/s as 9.72 kn, 18.0 km/h and 11.18 mph, each shown to one decimal.
        for (AppSettings.SpeedUnit unit : AppSettings.SpeedUnit.values()) {
            settings.setSpeedUnit(unit);
            settings.formatSpeedDisplay(5, shown);
            speeds[unit.ordinal()] = shown.value;
        }
        assertEquals("9.7 18.0 11.2", String.join(" ", speeds));

        settings.setDistanceUnit(AppSettings.DistanceUnit.NAUTIC_MILE);
        // 3704 m is exactly 2 NM of 1852 m.
        assertEquals("2.0 " + settings.getDistanceLabel(), settings.formatDistanceWithUnit(3704));
        settings.setDistanceUnit(AppSettings.DistanceUnit.MILE);
        // In miles, 800 m is 874.9 yd, which is shown rounded as 875 yd.
        assertEquals("875 yd", settings.formatDistanceWithUnit(800));
        settings.setDistanceUnit(AppSettings.DistanceUnit.KM);
        // In kilometres, 800 m is shown in metres, while 3704 m is shown as 3.7 with the distance
        // label.
        assertEquals("800 m", settings.formatDistanceWithUnit(800));
        assertEquals("3.7 " + settings.getDistanceLabel(), settings.formatDistanceWithUnit(3704));

        settings.setSpeedUnit(AppSettings.SpeedUnit.KM_H);
        // A new start reads the stored choice.
        CoreState.reset();
        // After the reset, a new AppSettings reads the stored choices back, both the last speed
        // unit and the distance unit.
        assertEquals(AppSettings.SpeedUnit.KM_H, AppSettings.getInstance(context).getSpeedUnit());
        assertEquals(AppSettings.DistanceUnit.KM, AppSettings.getInstance(context).getDistanceUnit());
    }

    @Test
    public void aPositionIsWrittenInEachFormat() {
        CoordinateFormatter formatter = CoordinateFormatter.getInstance();
        StringBuilder out = new StringBuilder();
        for (AppSettings.CoordinateFormat format : AppSettings.CoordinateFormat.values()) {
            // 47.5125° is 47° 30.75', which is 30' 45.0". -3.25° is 3° 15.000' and comes out with
            // W in place of the minus sign in the degree-minute formats.
            out.append(formatter.formatLatitude(47.5125, format)).append('|').append(formatter.formatLongitude(-3.25, format)).append('\n');
        }
        assertEquals("47.512500 °|-3.250000 °\n"
                + " 47°30'45.0\" N|  3°15'0.0\" W\n"
                + " 47°30.750' N|  3°15.000' W\n", out.toString());
    }

    @Test
    public void eachMarkerTypeHasItsIconAndRouteOrGotoWaypointsTheirs() {
        MarkerIconCache icons = MarkerIconCache.getInstance(context);
        Waypoint plain = new Waypoint(1, "A", new LatLng(47, -3), true, 1, false);
        BitmapDescriptor green = icons.getIcon(plain);
        // Types 2 to 11 must each differ from the type 1 icon.
        for (int type : new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11}) {
            assertNotSame("type " + type, green, icons.getIcon(new Waypoint(1, "A", new LatLng(47, -3), true, type, false)));
        }
        // A type 1 waypoint with its last flag true also gets an icon of its own.
        assertNotSame(green, icons.getIcon(new Waypoint(1, "A", new LatLng(47, -3), true, 1, true)));
        // Type 12 gets back the very same object as type 1.
        assertSame(green, icons.getIcon(new Waypoint(1, "A", new LatLng(47, -3), true, 12, false)));
    }

    @Test
    public void anAssetNamedByAStringLoadsAndAMissingOneIsReported() {
        // A string resource that names an asset loads it.
        AssetLoader.LoadResult anchor = AssetLoader.loadAsset(context, R.string.anchor_textFile);
        assertTrue(anchor.success);
        assertTrue(anchor.html.length() > 0);
        // app_name names no asset, so loading fails and the html holds a message containing
        // "problem".
        AssetLoader.LoadResult missing = AssetLoader.loadAsset(context, R.string.app_name);
        assertFalse(missing.success);
        assertTrue(missing.html.contains("problem"));
    }
}
