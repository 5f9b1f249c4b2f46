/*
 * Holds the app's user settings as one lazily created instance backed by the private
 * SharedPreferences file "Settings", and turns raw meters and meters per second into display text
 * in the chosen units. getInstance stores the first context, fetches the NavigationManager, then
 * runs loadPreferences, which reads each key and passes most values through their setters. Those
 * setters set the field, write the value straight back to the file, and in some cases derive more
 * state: unit factors and labels, or a full color set. Enum settings are stored by their ordinal.
 * Changing a zoom choice or the coordinate format also calls NavigationManager so the screen
 * follows.
 */
package app.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.core.content.ContextCompat;

import com.telnodor.sailfreegps.R;
import com.google.ads.consent.ConsentStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppSettings {
    /**
     * Every enum here is saved and reloaded by ordinal, so reordering or inserting constants
     * changes what an already stored value means, and removing one can make loadPreferences index
     * past the end of values().
     */
    public enum MapMode {MAP_NORMAL, MAP_SATELLITE, MAP_HYBRID, MAP_TERRAIN, MAP_OSM_SEA, MAP_MB_TILE}

    public enum ColorMode {DAY, NIGHT, REVERSE}

    public enum ZoomChoice {SOG, COG, VMC, ETA, BRG, TRN, VMC_REGATTA, ETA_REGATTA}

    public enum DistanceUnit {NAUTIC_MILE, KM, MILE}

    public enum SpeedUnit {KNOT, KM_H, MI_H}

    public enum SpeedScaleMode {MIN_5, MIN_15, FULL_TRACK}

    public enum SwipeMode {NEVER, NECESSARY, ALWAYS}

    public enum CoordinateFormat {COORD_DD, COORD_DMS, COORD_DMM}

    private static AppSettings instance = null;

    /**
     * Only an index into this table is stored, not the size itself, so editing or reordering
     * entries changes the size existing users get. The 21 entries allow indices 0 to 20, and the
     * default index 4 gives 100.
     */
    public final int[] routeLateralSizes = {30, 40, 60, 80, 100, 125, 150, 200, 250, 300, 350, 450, 500, 600, 700, 800, 900, 1000, 1250, 1500, 2000};
    /**
     * Same scheme as routeLateralSizes: 10 entries allow indices 0 to 9, and the default index 2
     * gives 60.
     */
    public final int[] routeWaypointDetectionSizes = {30, 40, 60, 80, 100, 125, 150, 200, 250, 300};

    private MapMode mapMode;
    private Context context;
    private CoordinateFormat coordinateFormat;
    private ColorMode colorMode;
    private DistanceUnit distanceUnit;
    private SpeedUnit speedUnit;
    /**
     * Derived by setSpeedUnit and setDistanceUnit and never saved on their own. They are rebuilt
     * from the stored unit on each load; speedFactor multiplies a speed in m/s, and distanceFactor
     * divides a distance in meters.
     */
    private double speedFactor;
    private double distanceFactor;
    /**
     * Localized unit labels, resolved from string resources whenever the unit is set.
     */
    private String speedLabel;
    private String distanceLabel;
    private boolean navigationBar;
    private SwipeMode swipeMode;
    private boolean filtered;
    private SpeedScaleMode speedScaleMode;
    private int routeLateralSizeIndex;
    private int routeWaypointDetectionIndex;
    private float gpsPositionOffset;
    private ZoomChoice zoomChoice1;
    private ZoomChoice zoomChoice2;
    private int numberOfValuesInZoom;

    private int customTimer;

    private boolean sdCardForGpx;

    private long refreshTime;
    private long freeEndTime;
    private long monthEndTime;
    private long yearEndTime;
    private String monthToken;
    private String yearToken;
    private long acceptanceTime;
    private long numberOfStarts;
    private int changeLogNumber;

    private int anchorRadius;
    private boolean skipAppIntro;
    private int tackAngle;
    private NavigationManager navigationManager;
    private boolean hasMagneticSensor;

    private String applicationLanguage;
    private boolean compassEnabled;

    /**
     * Stored as an int code that getConsentStatus maps to a ConsentStatus; the code is read in
     * loadPreferences and has no setter in this class.
     */
    private int consentStatus;
    private String adsCommonFan;
    private String adsCommonAdmob;
    private boolean adsFailOverFan;

    private String excludedCountryList;

    /**
     * Resolved ARGB colors for the current ColorMode. setColorMode fills all nine together, so
     * they always belong to one mode.
     */
    private int rectColor;
    private int infoColor;
    private int backColor;
    private int boatColor;
    private int distanceColor;
    private int mobColor;
    private int buttonColor;
    private int directColor;
    private int averageColor;

    private AppSettings() {
    }

    /**
     * The context from the first call is kept for the life of the process, and later arguments are
     * ignored. context and navigationManager must be assigned before loadPreferences, because the setters
     * it calls use both.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings();
            instance.context = context;
            instance.navigationManager = NavigationManager.getInstance(context);
            instance.loadPreferences();
        }
        return instance;
    }

    private void setHasMagneticSensor(boolean state) {
        hasMagneticSensor = state;
    }

    public String getExcludedCountryString() {
        return excludedCountryList;
    }

    public void setFreeEndTime(long time) {
        freeEndTime = time;
        saveLong("FREE_END_TIME", freeEndTime);
    }

    public List getExcludedCountries() {
        // Splits the stored comma-separated text, so the default list gives 8 codes. The result is
        // a fixed-size list, and an empty setting gives a list with one empty string rather than
        // an empty list.
        return Arrays.asList(excludedCountryList.split(","));
    }

    public void setGpsPositionOffset(float offset) {
        gpsPositionOffset = offset;
        saveFloat("GPS_POSITION_OFFSET", offset);
    }

    public long getFreeEndTime() {
        return freeEndTime;
    }

    public void setMapMode(MapMode mode) {
        mapMode = mode;
        saveInt("MAP_MODE", mapMode.ordinal());
    }

    public float getGpsPositionOffset() {
        return gpsPositionOffset;
    }

    public void setMonthEndTime(long time) {
        monthEndTime = time;
        saveLong("MONTH_END_TIME", monthEndTime);
    }

    public void setMonthToken(String token) {
        monthToken = token;
        saveString("MONTH_TOKEN", monthToken);
    }

    public MapMode getMapMode() {
        return mapMode;
    }

    public void setNavigationBar(boolean state) {
        navigationBar = state;
        saveBoolean("NAVIGATION_BAR", navigationBar);
    }

    public long getMonthEndTime() {
        return monthEndTime;
    }

    public void setNumberOfStarts(long n) {
        numberOfStarts = n;
        saveLong("NUMBER_OF_START", numberOfStarts);
    }

    public void setNumberOfValuesInZoom(int n) {
        numberOfValuesInZoom = n;
        saveInt("NUMBER_OF_VALUE_IN_ZOOM", numberOfValuesInZoom);
    }

    public String getMonthToken() {
        return monthToken;
    }

    public int getNumberOfValuesInZoom() {
        return numberOfValuesInZoom;
    }

    public void setRefreshTime(long time) {
        refreshTime = time;
        saveLong("REFRESH_TIME", refreshTime);
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRouteLateralSizeIndex(int i) {
        routeLateralSizeIndex = i;
        saveInt("ROUTE_LATERAL_SIZE_INDEX", routeLateralSizeIndex);
    }

    public int getRouteLateralSize() {
        // setRouteLateralSizeIndex stores any int without checking it, so an index outside 0 to 20
        // only fails here, with ArrayIndexOutOfBoundsException.
        return routeLateralSizes[routeLateralSizeIndex];
    }

    public void setRouteWaypointDetectionIndex(int i) {
        routeWaypointDetectionIndex = i;
        saveInt("ROUTE_WAYPOINT_DETECTION_INDEX", routeWaypointDetectionIndex);
    }

    public int getRouteLateralSizeIndex() {
        return routeLateralSizeIndex;
    }

    public void setSwipeMode(SwipeMode mode) {
        swipeMode = mode;
        saveInt("SHOW_SWIPE", swipeMode.ordinal());
    }

    public int getRouteWaypointDetectionSize() {
        // Same rule as getRouteLateralSize, with the valid range 0 to 9.
        return routeWaypointDetectionSizes[routeWaypointDetectionIndex];
    }

    public void setSkipAppIntro(boolean state) {
        skipAppIntro = state;
        saveBoolean("SKIP_APP_INTRO", skipAppIntro);
    }

    public int getRouteWaypointDetectionIndex() {
        return routeWaypointDetectionIndex;
    }

    public void setSpeedUnit(SpeedUnit unit) {
        speedUnit = unit;
        saveInt("SPEED", speedUnit.ordinal());
        // factor from m/s to the selected unit
        switch (speedUnit) {
            case KNOT:
                speedFactor = 1.9438444924406046;
                speedLabel = context.getResources().getString(R.string.setting_knot);
                break;
            case KM_H:
                speedFactor = 3.6;
                speedLabel = context.getResources().getString(R.string.setting_kmh);
                break;
            case MI_H:
                speedFactor = 2.237414543194531;
                speedLabel = context.getResources().getString(R.string.setting_mileH);
                break;
        }
    }

    public SwipeMode getSwipeMode() {
        return swipeMode;
    }

    public void setSpeedScaleMode(SpeedScaleMode mode) {
        speedScaleMode = mode;
        saveInt("SPEED_SCALE_MODE", speedScaleMode.ordinal());
    }

    public void formatSpeedDisplay(double value, ValueDisplay speedInfo) {
        // Converts m/s into the selected unit, then picks a decimal count and a placeholder from
        // the magnitude. The display is sized to the placeholder's width, so the text and its
        // placeholder change together as the speed crosses a band.
        value *= speedFactor;
        if (value >= 0) {
            // The cutoff is 9.95 rather than 10 because one-decimal rounding already shows values
            // from there upward as "10.0". Those values go to the "99.9" band so the placeholder
            // has room for the extra digit. Example: 9.72 kn gives "9.7" with "9.9".
            if (value < 9.95) {
                speedInfo.setValueAndPlaceholder(String.format(Locale.US, "%1.1f", value), "9.9");
            } else if (value < 100) {
                speedInfo.setValueAndPlaceholder(String.format(Locale.US, "%1.1f", value), "99.9");
            } else if (value < 1000) {
                speedInfo.setValueAndPlaceholder(String.format(Locale.US, "%1.0f", value), "999");
            } else {
                speedInfo.setValueAndPlaceholder(String.format(Locale.US, "%1.0f", value), "9999");
            }
        } else {
            // Negative values mirror the positive bands, with a minus sign in the placeholder.
            // Example: -3 m/s in km/h is -10.8, which fails the -9.95 test and lands in the
            // "-99.9" band as "-10.8".
            if (value > -9.95) {
                speedInfo.setValueAndPlaceholder(String.format(Locale.US, "%1.1f", value), "-9.9");
            } else if (value > -100) {
                speedInfo.setValueAndPlaceholder(String.format(Locale.US, "%1.1f", value), "-99.9");
            } else if (value > -1000) {
                speedInfo.setValueAndPlaceholder(String.format(Locale.US, "%1.0f", value), "-999");
            } else {
                speedInfo.setValueAndPlaceholder(String.format(Locale.US, "%1.0f", value), "-9999");
            }
        }
    }

    public void setTackAngle(int angle) {
        tackAngle = angle;
        saveInt("TACK_ANGLE", tackAngle);
    }

    public double getSpeedFactor() {
        return speedFactor;
    }

    public void setYearEndTime(long time) {
        yearEndTime = time;
        saveLong("YEAR_END_TIME", yearEndTime);
    }

    public SpeedScaleMode getSpeedScaleMode() {
        return speedScaleMode;
    }

    public void setYearToken(String token) {
        yearToken = token;
        saveString("YEAR_TOKEN", yearToken);
    }

    public String getSpeedLabel() {
        return speedLabel;
    }

    public void setZoomChoice1(ZoomChoice choice) {
        zoomChoice1 = choice;
        saveInt("ZOOM_CHOICE_1", zoomChoice1.ordinal());
        // Each change asks NavigationManager to rebuild its display mode. loadPreferences calls
        // this setter too, which is why navigationManager must be assigned before loading.
        navigationManager.updateDisplayMode();
    }

    public SpeedUnit getSpeedUnit() {
        return speedUnit;
    }

    public void setZoomChoice2(ZoomChoice choice) {
        zoomChoice2 = choice;
        saveInt("ZOOM_CHOICE_2", zoomChoice2.ordinal());
        navigationManager.updateDisplayMode();
    }

    public int getTackAngle() {
        return tackAngle;
    }

    public long getYearEndTime() {
        return yearEndTime;
    }

    public String getYearToken() {
        return yearToken;
    }

    public ZoomChoice getZoomChoice1() {
        return zoomChoice1;
    }

    public ZoomChoice getZoomChoice2() {
        return zoomChoice2;
    }

    public void incrementNumberOfStarts() {
        // The pre-increment updates the field first, so the setter receives the new count and
        // saves it. Example: 4 becomes 5 and "NUMBER_OF_START" is written as 5.
        setNumberOfStarts(++numberOfStarts);
    }

    public String formatDistanceWithUnit(double distance) {
        // Joins value and unit with a space. Example: 3704 m in nautical miles gives "2.0" plus
        // the nMi label, and 500 m in KM gives "500 m".
        Measurement d = measureDistance(distance);
        return d.value + " " + d.unit;
    }

    public boolean isAdsFailOverFan() {
        return adsFailOverFan;
    }

    public Measurement measureInMetric(double distance) {
        Measurement m = new Measurement();
        // Always uses kilometers, whatever distanceUnit is set to. Example: 150000 m gives "150
        // Km", 1500 m gives "1.5 Km", and 250 m gives "250 m". Exactly 1000 m fails the > 1 test
        // and shows as "1000 m".
        distance /= 1000;
        if (distance > 100) {
            m.value = String.format(Locale.US, "%1.0f", distance);
            m.unit = "Km";
        } else if (distance > 1) {
            m.value = String.format(Locale.US, "%1.1f", distance);
            m.unit = "Km";
        } else {
            m.value = String.format(Locale.US, "%1.0f", distance * 1000);
            m.unit = "m";
        }
        return m;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public Measurement measureDistance(double distance) {
        Measurement m = new Measurement();
        // Converts meters into the selected unit. More than 100 units shows no decimals, and more
        // than 1 shows one decimal. Example: 3704 m in nautical miles gives 2.0.
        distance /= distanceFactor;
        if (distance > 100) {
            m.value = String.format(Locale.US, "%1.0f", distance);
            m.unit = distanceLabel;
        } else if (distance > 1) {
            m.value = String.format(Locale.US, "%1.1f", distance);
            m.unit = distanceLabel;
        } else {
            // At 1 unit or less, metric and imperial switch to a smaller unit, while nautical
            // miles stay in nMi with three decimals. Examples: 500 m in KM gives "500 m", 804.5 m
            // in MILE gives 0.5 × 1760 = "880 yd", and 926 m in NAUTIC_MILE gives "0.500".
            if (distanceUnit == DistanceUnit.KM) {
                m.value = String.format(Locale.US, "%1.0f", distance * 1000);
                m.unit = "m";
            } else if (distanceUnit == DistanceUnit.MILE) {
                m.value = String.format(Locale.US, "%1.0f", distance * 1760);
                m.unit = "yd";
            } else {
                m.value = String.format(Locale.US, "%1.3f", distance);
                m.unit = distanceLabel;
            }
        }
        return m;
    }

    public boolean hasMagneticSensor() {
        return hasMagneticSensor;
    }

    public long getAcceptanceTime() {
        return acceptanceTime;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public int getAverageColor() {
        return averageColor;
    }

    public boolean isNavigationBar() {
        return navigationBar;
    }

    public int getBackColor() {
        return backColor;
    }

    public void loadPreferences() {
        // Each setter called here writes its value straight back, so on first start every default
        // becomes a stored value. Call order matters: setColorMode, setDistanceUnit and
        // setSpeedUnit need context for resources, and setZoomChoice1, setZoomChoice2 and
        // setCoordinateFormat need navigationManager.
        SharedPreferences prefs = context.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
        // Stored ordinals are turned back into constants through values(). A stored number outside
        // the enum's range throws ArrayIndexOutOfBoundsException and stops the rest of loading.
        instance.setColorMode(ColorMode.values()[prefs.getInt("COLOR_MODE", ColorMode.DAY.ordinal())]);
        instance.setDistanceUnit(DistanceUnit.values()[prefs.getInt("DISTANCE", DistanceUnit.NAUTIC_MILE.ordinal())]);
        instance.setSpeedUnit(SpeedUnit.values()[prefs.getInt("SPEED", SpeedUnit.KNOT.ordinal())]);
        instance.setCoordinateFormat(CoordinateFormat.values()[prefs.getInt("COORDINATE", CoordinateFormat.COORD_DMM.ordinal())]);
        instance.setMapMode(MapMode.values()[prefs.getInt("MAP_MODE", MapMode.MAP_OSM_SEA.ordinal())]);
        instance.setSpeedScaleMode(SpeedScaleMode.values()[prefs.getInt("SPEED_SCALE_MODE", SpeedScaleMode.MIN_15.ordinal())]);
        // Assigned directly rather than through the setter, so this default of 2 is not written
        // back to the file until setNumberOfValuesInZoom is called.
        instance.numberOfValuesInZoom = prefs.getInt("NUMBER_OF_VALUE_IN_ZOOM", 2);
        instance.setZoomChoice1(ZoomChoice.values()[prefs.getInt("ZOOM_CHOICE_1", ZoomChoice.SOG.ordinal())]);
        instance.setZoomChoice2(ZoomChoice.values()[prefs.getInt("ZOOM_CHOICE_2", ZoomChoice.COG.ordinal())]);
        instance.setFiltered(prefs.getBoolean("FILTERED", true));

        instance.setAdsCommonAdmob(prefs.getString("ADS_COMMON_ADMOB", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"));
        instance.setAdsCommonFan(prefs.getString("ADS_COMMON_FAN", "YOUR_FAN_PLACEMENT_ID"));
        instance.setAdsFailOverFan(prefs.getBoolean("ADS_FAIL_OVER_FAN", false));

        instance.setApplicationLanguage(prefs.getString("APPLICATION_LANGUAGE_STRING", "system"));
        instance.setNavigationBar(prefs.getBoolean("NAVIGATION_BAR", false));

        // The setting is kept as an int: 1, which is also the default, means true, and any other
        // number means false. It is read here but not written back.
        if (prefs.getInt("SD_FOR_GPX_LOCATION", 1) == 1)
            sdCardForGpx = true;
        else
            sdCardForGpx = false;


        // The route indices are restored without range checks; the size getters are where a bad
        // index would fail.
        instance.setGpsPositionOffset(prefs.getFloat("GPS_POSITION_OFFSET", 0.0f));
        instance.setRouteLateralSizeIndex(prefs.getInt("ROUTE_LATERAL_SIZE_INDEX", 4));
        instance.setRouteWaypointDetectionIndex(prefs.getInt("ROUTE_WAYPOINT_DETECTION_INDEX", 2));

        instance.setCustomTimer(prefs.getInt("CUSTOM_TIMER", 3));

        instance.setSwipeMode(SwipeMode.values()[prefs.getInt("SHOW_SWIPE", SwipeMode.ALWAYS.ordinal())]);

        instance.setCompassEnabled(prefs.getBoolean("COMPASS", true));
        // Detects the compass hardware on each load rather than storing it. hasMagneticSensor is
        // true only when the device reports a default magnetic field sensor.
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        setHasMagneticSensor(mSensor != null);

        // A missing key yields an empty token and a time of 0, and each value is passed through
        // its setter, so it is saved again.
        String token = prefs.getString("MONTH_TOKEN", "");
        instance.setMonthToken(token);
        long time = prefs.getLong("MONTH_END_TIME", 0);
        instance.setMonthEndTime(time);

        token = prefs.getString("YEAR_TOKEN", "");
        instance.setYearToken(token);
        time = prefs.getLong("YEAR_END_TIME", 0);
        instance.setYearEndTime(time);

        time = prefs.getLong("FREE_END_TIME", 0);
        instance.setFreeEndTime(time);


        time = prefs.getLong("REFRESH_TIME", 0);
        instance.setRefreshTime(time);
        time = prefs.getLong("ACCEPTANCE_TIME", 0);
        instance.setAcceptanceTime(time);

        long nos = prefs.getLong("NUMBER_OF_START", 0);
        instance.setNumberOfStarts(nos);


        // These fields are assigned directly, not through setters, so their defaults stay unsaved.
        // The tack angle default comes from an integer resource rather than a constant.
        tackAngle = prefs.getInt("TACK_ANGLE", context.getResources().getInteger(R.integer.setting_tackDefaultValue));
        skipAppIntro = prefs.getBoolean("SKIP_APP_INTRO", false);

        // The default code 2 maps to ConsentStatus.UNKNOWN in getConsentStatus.
        consentStatus = prefs.getInt("CONSENT_STATUS", 2);

        anchorRadius = prefs.getInt("ANCHOR_RADIUS", 25);

        changeLogNumber = prefs.getInt("CHANGE_LOG_NUMBER", 0);

        // The default is a comma-separated list of eight country codes that getExcludedCountries
        // splits.
        instance.setExcludedCountryList(prefs.getString("EXIT_ADS_EXCLUDED_COUNTRY_LIST", "CAN,ITA,FRA,ESP,USA,DEU,IRL,GBR"));
    }

    public void saveFloat(String key, float value) {
        // Every save helper opens the same "Settings" file. commit writes to disk synchronously on
        // the calling thread and its boolean result is dropped, so each setter, and the many
        // setters in loadPreferences, blocks until its write ends.
        SharedPreferences prefs = context.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public int getBoatColor() {
        return boatColor;
    }

    public void saveInt(String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public void saveLong(String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public int getDirectColor() {
        return directColor;
    }

    public void saveString(String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public int getDistanceColor() {
        return distanceColor;
    }

    public void saveBoolean(String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public int getInfoColor() {
        return infoColor;
    }

    public String getInfoColorHex() {
        // toHexString of an ARGB int gives eight hex digits when the alpha byte is at least 0x10.
        // Dropping the first two removes alpha, so 0xFF336699 becomes "#336699".
        return "#" + Integer.toHexString(getInfoColor()).substring(2);
    }

    public void setAcceptanceTime(long time) {
        acceptanceTime = time;
        saveLong("ACCEPTANCE_TIME", acceptanceTime);
    }

    public int getMobColor() {
        return mobColor;
    }

    public void setAdsCommonAdmob(String token) {
        adsCommonAdmob = token;
        saveString("ADS_COMMON_ADMOB", adsCommonAdmob);
    }

    public int getRectColor() {
        return rectColor;
    }

    public void setAdsCommonFan(String token) {
        adsCommonFan = token;
        saveString("ADS_COMMON_FAN", adsCommonFan);
    }

    public String getAdsCommonAdmob() {
        return adsCommonAdmob;
    }

    public void setAdsFailOverFan(boolean mode) {
        adsFailOverFan = mode;
        saveBoolean("ADS_FAIL_OVER_FAN", adsFailOverFan);
    }

    public String getAdsCommonFan() {
        return adsCommonFan;
    }

    public void setAnchorRadius(int r) {
        anchorRadius = r;
        saveInt("ANCHOR_RADIUS", r);
    }

    public int getAnchorRadius() {
        return anchorRadius;
    }

    public void setApplicationLanguage(String lang) {
        applicationLanguage = lang;
        saveString("APPLICATION_LANGUAGE_STRING", lang);
    }

    public String getApplicationLanguage() {
        return applicationLanguage;
    }

    public void setChangeLogNumber(int n) {
        changeLogNumber = n;
        saveInt("CHANGE_LOG_NUMBER", changeLogNumber);
    }

    public int getChangeLogNumber() {
        return changeLogNumber;
    }

    public void setColorMode(ColorMode mode) {
        colorMode = mode;
        saveInt("COLOR_MODE", colorMode.ordinal());
        // Each mode resolves the same nine color resources with its own suffix, so a new mode
        // needs all nine resource colors and a new case here.
        switch (colorMode) {
            case DAY:
                rectColor = ContextCompat.getColor(context, R.color.rectDay);
                infoColor = ContextCompat.getColor(context, R.color.infoDay);
                backColor = ContextCompat.getColor(context, R.color.backDay);
                boatColor = ContextCompat.getColor(context, R.color.boatDay);
                distanceColor = ContextCompat.getColor(context, R.color.distanceDay);
                mobColor = ContextCompat.getColor(context, R.color.mobDay);
                buttonColor = ContextCompat.getColor(context, R.color.buttonDay);
                directColor = ContextCompat.getColor(context, R.color.directDay);
                averageColor = ContextCompat.getColor(context, R.color.averageDay);
                break;
            case NIGHT:
                rectColor = ContextCompat.getColor(context, R.color.rectNight);
                infoColor = ContextCompat.getColor(context, R.color.infoNight);
                backColor = ContextCompat.getColor(context, R.color.backNight);
                boatColor = ContextCompat.getColor(context, R.color.boatNight);
                distanceColor = ContextCompat.getColor(context, R.color.distanceNight);
                mobColor = ContextCompat.getColor(context, R.color.mobNight);
                buttonColor = ContextCompat.getColor(context, R.color.buttonNight);
                directColor = ContextCompat.getColor(context, R.color.directNight);
                averageColor = ContextCompat.getColor(context, R.color.averageNight);
                break;
            case REVERSE:
                rectColor = ContextCompat.getColor(context, R.color.rectReverse);
                infoColor = ContextCompat.getColor(context, R.color.infoReverse);
                backColor = ContextCompat.getColor(context, R.color.backReverse);
                boatColor = ContextCompat.getColor(context, R.color.boatReverse);
                distanceColor = ContextCompat.getColor(context, R.color.distanceReverse);
                mobColor = ContextCompat.getColor(context, R.color.mobReverse);
                buttonColor = ContextCompat.getColor(context, R.color.buttonReverse);
                directColor = ContextCompat.getColor(context, R.color.directReverse);
                averageColor = ContextCompat.getColor(context, R.color.averageReverse);
                break;
        }
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public void setCompassEnabled(boolean state) {
        compassEnabled = state;
        saveBoolean("COMPASS", compassEnabled);
    }

    public ConsentStatus getConsentStatus() {
        // Maps the stored code: 0 is personalized, 1 is non-personalized and 2 is unknown. Any
        // other number falls through to UNKNOWN after the switch.
        switch (consentStatus) {
            case 0:
                return ConsentStatus.PERSONALIZED;
            case 1:
                return ConsentStatus.NON_PERSONALIZED;
            case 2:
                return ConsentStatus.UNKNOWN;

        }
        return ConsentStatus.UNKNOWN;
    }

    /**
     * The version name of the installed app, shown on the about page.
     */
    public String getAboutInfo() {
        try {
            // Falls back to an empty string if the package manager cannot find this app's own
            // package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            return "";
        }
    }

    public CoordinateFormat getCoordinateFormat() {
        return coordinateFormat;
    }

    public void setCoordinateFormat(CoordinateFormat format) {
        coordinateFormat = format;
        saveInt("COORDINATE", coordinateFormat.ordinal());
        // The grid position is refreshed after each format change, including the one made during
        // loadPreferences.
        navigationManager.updateGridPosition();
    }

    public int getCustomTimer() {
        return customTimer;
    }

    public void setCustomTimer(int t) {
        customTimer = t;
        saveInt("CUSTOM_TIMER", t);
    }

    @SuppressLint("DefaultLocale")
    public void formatDistanceDisplay(double distance, boolean withUnit, ValueDisplay distanceInfo) {
        // Meters are divided into the selected unit, and the bands are fixed at two, one and zero
        // decimals. Example: 9260 m in nautical miles is 5.0, shown as "5.00" with placeholder
        // "9.99", and 150 nMi gives "150" with "999".
        distance /= distanceFactor;
        String unit = "";
        if (withUnit)
            unit = String.format(" %s", distanceLabel);
        if (distance < 10.0) {
            distanceInfo.value = String.format(Locale.US, "%1.2f%s", distance, unit);
            // The placeholders hold literal digits and only insert the unit string, so leaving out
            // a Locale cannot change the digits; the value lines pin Locale.US so the decimal
            // point is always a dot.
            distanceInfo.placeholder = String.format("9.99%s", unit);
        } else if (distance < 100.0) {
            distanceInfo.value = String.format(Locale.US, "%1.1f%s", distance, unit);
            distanceInfo.placeholder = String.format("99.9%s", unit);
        } else if (distance < 1000.0) {
            distanceInfo.value = String.format(Locale.US, "%1.0f%s", distance, unit);
            distanceInfo.placeholder = String.format("999%s", unit);
        } else {
            distanceInfo.value = String.format(Locale.US, "%1.0f%s", distance, unit);
            distanceInfo.placeholder = String.format("9999%s", unit);
        }
    }

    public void setDistanceUnit(DistanceUnit unit) {
        distanceUnit = unit;
        saveInt("DISTANCE", unit.ordinal());
        // meters per selected unit
        switch (distanceUnit) {
            case NAUTIC_MILE:
                distanceFactor = 1852.0;
                distanceLabel = context.getResources().getString(R.string.setting_nMi);
                break;
            case KM:
                distanceFactor = 1000.0;
                distanceLabel = context.getResources().getString(R.string.setting_km);
                break;
            case MILE:
                distanceFactor = 1609.0;
                distanceLabel = context.getResources().getString(R.string.setting_mi);
                break;
            default:
                break;
        }
    }

    public String getDistanceLabel() {
        return distanceLabel;
    }

    public void setExcludedCountryList(String list) {
        excludedCountryList = list;
        saveString("EXIT_ADS_EXCLUDED_COUNTRY_LIST", excludedCountryList);
    }

    public DistanceUnit getDistanceUnit() {
        return distanceUnit;
    }

    public void setFiltered(boolean state) {
        filtered = state;
        saveBoolean("FILTERED", filtered);
    }

    /**
     * A formatted distance split into number text and unit text; both start empty rather than
     * null.
     */
    public static class Measurement {
        public String value = "";
        public String unit = "";

        public void setValueAndUnit(String v, String u) {
            value = v;
            unit = u;
        }
    }

    /**
     * Formatted text paired with its placeholder. Both default to "0.0" until a format method
     * fills them.
     */
    public static class ValueDisplay {
        public String value = "0.0";
        // widest expected text, used to size the display
        public String placeholder = "0.0";

        public void setValueAndPlaceholder(String v, String p) {
            value = v;
            placeholder = p;
        }
    }
}
