package app.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.telnodor.sailfreegps.InfoActivity;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.RouteManagement.RouteListActivity;
import com.telnodor.sailfreegps.WaypointManagement.WaypointListActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.db.RouteDatabase;
import app.model.NavigationManager;
import app.model.Route;
import app.model.RouteEntry;
import app.model.TrackPoint;
import app.model.Waypoint;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Exports GPX / KML files in the form GpxImporter reads back: waypoints carry their type in
 * sailFreeGpsType, routes keep their waypoint order, the track is written as <trkpt> or <gx:coord>.
 * showExportDialog asks for the format and a new document; the document comes back through the
 * caller's launcher, whose handler calls exportWithOptions or exportWithPrompt.
 */
public abstract class GpxKmlExporter {

    /**
     * Asks for GPX or KML, then for a new document named fileName, the date and the extension of
     * the format; the extension is how the chosen format reaches the writer. selection is true
     * when only chosen points are exported (marks, checked waypoints); the launcher's handler
     * passes that on itself.
     */
    public static void showExportDialog(final Activity activity, final String fileName, boolean selection, final int mode) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.export_chooseFormat)
                .setItems(new String[]{"GPX", "KML"}, (dialog, which) -> {
                    // The user picks where the new file goes. The result comes back to the
                    // launcher's handler, not to this dialog.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Only the MIME type and the name's extension carry the format. isKml later
                    // decides by the name, which the user may have edited.
                    intent.setType(which == 1 ? "application/vnd.google-earth.kml+xml" : "application/gpx+xml");
                    // The name is fileName directly followed by the local time as yyyyMMdd_HHmmss.
                    // Locale.US keeps the digits ASCII in every locale.
                    intent.putExtra(Intent.EXTRA_TITLE, fileName
                            + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                            + (which == 1 ? ".kml" : ".gpx"));
                    // The launcher is picked at click time, after the format is known. mode only
                    // matters on InfoActivity.
                    launcher(activity, mode).launch(intent);
                })
                .setNegativeButton(R.string.common_cancel, null)
                // The dialog can bring the system bars back
                .setOnDismissListener(dialog -> ImmersiveMode.setImmersive(activity, true))
                .show();
    }

    /**
     * The caller's launcher whose handler writes the document: the list screens' exportLauncher
     * (5, checked waypoints or routes), else InfoActivity's marksExportLauncher (1, regatta marks),
     * mapExportLauncher (2, map export) or saveAndExitLauncher (3, save and exit).
     */
    private static ActivityResultLauncher<Intent> launcher(Activity activity, int mode) {
        if (activity instanceof WaypointListActivity) {
            return ((WaypointListActivity) activity).exportLauncher;
        } else if (activity instanceof RouteListActivity) {
            return ((RouteListActivity) activity).exportLauncher;
        }
        // Any other activity must be an InfoActivity, or this cast throws.
        InfoActivity info = (InfoActivity) activity;
        // Any mode other than 1 and 2, such as 3, gets saveAndExitLauncher.
        return mode == 1 ? info.marksExportLauncher : mode == 2 ? info.mapExportLauncher : info.saveAndExitLauncher;
    }

    /**
     * Regatta marks: the marks of markIds and the routes of zoneIds, which the regatta page's
     * import reads back as marks.
     */
    public static void exportWithPrompt(Activity activity, Uri uri, List<Long> markIds, List<Long> zoneIds) {
        // Selection without close: only the listed marks and routes are written, with no track,
        // and the screen stays open.
        exportWithOptions(activity, true, uri, markIds, zoneIds, false, null);
    }

    /**
     * Writes KML when the document's name ends with .kml, GPX otherwise. Without selection the
     * recorded track, every waypoint and every route are written; with selection only the
     * waypoints of waypointIds and the routes of routeIds (null for none). A null uri (no document
     * chosen) writes nothing. With close set, activityToClose is finished once the file is
     * written; InfoActivity then exits in onDestroy.
     */
    public static void exportWithOptions(Activity activity, boolean selection, Uri uri, List<Long> waypointIds, List<Long> routeIds, boolean close, Activity activityToClose) {
        if (uri == null) {
            return;
        }
        // A selection never writes the track. Otherwise the shared trackSamples list itself is
        // iterated below, not a copy.
        List<TrackPoint> track = selection ? new ArrayList<>() : NavigationManager.getInstance(activity).trackSamples;
        List<Waypoint> waypoints = new ArrayList<>();
        List<RouteEntry> routes = new ArrayList<>();

        RouteDatabase database = RouteDatabase.getInstance(activity);
        // The database is opened once for every read below. The finally closes it before the file
        // is written, even when loading throws.
        database.openDatabase();
        try {
            if (!selection) {
                // Without selection the passed ids are ignored, and all visible waypoints and
                // every route replace them.
                waypointIds = readIds(database, database.getVisibleWaypoints());
                routeIds = readIds(database, database.getRouteIds());
            }
            if (waypointIds != null) {
                for (Long id : waypointIds) {
                    Waypoint waypoint = readWaypoint(database, id);
                    // Ids whose waypoint no longer exists are skipped without a message.
                    if (waypoint != null) {
                        waypoints.add(waypoint);
                    }
                }
            }
            if (routeIds != null) {
                for (Long id : routeIds) {
                    Cursor cursor = database.getRouteById(id);
                    // A route id with no row adds nothing, but its cursor is still closed.
                    if (!cursor.isAfterLast()) {
                        Route route = new Route();
                        database.loadRoute(cursor, route);
                        RouteEntry entry = new RouteEntry();
                        entry.name = route.getName();
                        // Waypoints that can no longer be loaded are left out
                        for (Long waypointId : route.getWaypointIds()) {
                            Waypoint waypoint = readWaypoint(database, waypointId);
                            if (waypoint != null) {
                                entry.waypoints.add(waypoint);
                            }
                        }
                        routes.add(entry);
                    }
                    cursor.close();
                }
            }
        } finally {
            database.closeDatabase();
        }

        // The writer and its stream close on every path. Any failure here ends in the error toast,
        // and a partly written document is left as it is.
        try (Writer writer = new OutputStreamWriter(activity.getContentResolver().openOutputStream(uri), StandardCharsets.UTF_8)) {
            if (isKml(activity, uri)) {
                writeKml(activity, writer, track, waypoints, routes);
            } else {
                writeGpx(activity, writer, track, waypoints, routes);
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            Toast.makeText(activity, R.string.daldeTor_impossibleToOpenFile, Toast.LENGTH_LONG).show();
            // After a failure there is no saved toast and no close.
            return;
        }
        Toast.makeText(activity, R.string.export_fileSaved, Toast.LENGTH_LONG).show();
        // Runs only after a successful write, so a failed export leaves the screen open.
        if (close) {
            activityToClose.finish();
        }
    }

    // The ID column of every row
    private static List<Long> readIds(RouteDatabase database, Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        // Reads from wherever the cursor stands; nothing here moves it to the first row.
        while (!cursor.isAfterLast()) {
            ids.add(database.readWaypointId(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }

    // null when no waypoint has this id
    private static Waypoint readWaypoint(RouteDatabase database, long id) {
        Cursor cursor = database.getWaypointById(id);
        Waypoint waypoint = null;
        // An empty cursor gives null instead of a blank waypoint.
        if (!cursor.isAfterLast()) {
            waypoint = new Waypoint();
            database.loadWaypoint(cursor, waypoint);
        }
        cursor.close();
        return waypoint;
    }

    // The document's display name, or the last segment of a file Uri
    private static boolean isKml(Activity activity, Uri uri) {
        // This name is used when the provider returns no cursor or no display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // The check ignores case, so a name ending in .KML also counts. Without any name the
        // export is GPX.
        return name != null && name.toLowerCase(Locale.US).endsWith(".kml");
    }

    private static String utcTime(long timestamp) {
        // A new format is built on each call, set to UTC with a literal Z, in the ISO 8601 form
        // GPX and KML times use.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestamp));
    }

    /**
     * GPX 1.0, whose <trkpt> holds a <speed> (m/s, the fix's SOG).
     */
    private static void writeGpx(Activity activity, Writer out, List<TrackPoint> track, List<Waypoint> waypoints, List<RouteEntry> routes) throws Exception {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // htmlEncode escapes quotes and ampersands, so the app name cannot break the attribute.
        out.write("<gpx version=\"1.0\" creator=\"" + TextUtils.htmlEncode(activity.getString(R.string.app_name))
                + "\" xmlns=\"http://www.topografix.com/GPX/1/0\">\n");
        for (Waypoint waypoint : waypoints) {
            // Locale.US keeps a decimal point in every locale. Seven decimals of a degree are
            // about 1 cm at the equator.
            out.write(String.format(Locale.US, "<wpt lat=\"%.7f\" lon=\"%.7f\" sailFreeGpsType=\"%d\"><name>%s</name></wpt>\n",
                    waypoint.getLatLng().latitude, waypoint.getLatLng().longitude, waypoint.getType(), TextUtils.htmlEncode(waypoint.getName())));
        }
        for (RouteEntry route : routes) {
            out.write("<rte><name>" + TextUtils.htmlEncode(route.name) + "</name>\n");
            for (Waypoint waypoint : route.waypoints) {
                out.write(String.format(Locale.US, "<rtept lat=\"%.7f\" lon=\"%.7f\"><name>%s</name></rtept>\n",
                        waypoint.getLatLng().latitude, waypoint.getLatLng().longitude, TextUtils.htmlEncode(waypoint.getName())));
            }
            out.write("</rte>\n");
        }
        // An empty track writes no <trk> element at all.
        if (!track.isEmpty()) {
            out.write("<trk><trkseg>\n");
            for (TrackPoint point : track) {
                // Speed is written with two decimals, e.g. 2.5 m/s as 2.50.
                out.write(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><time>%s</time><speed>%.2f</speed></trkpt>\n",
                        point.latitude, point.longitude, utcTime(point.timestamp), point.sog));
            }
            out.write("</trkseg></trk>\n");
        }
        out.write("</gpx>\n");
    }

    /**
     * KML: waypoints as Point placemarks (the type inside <Point>), routes as LineStrings, the
     * track as a gx:Track placemark (positions only).
     */
    private static void writeKml(Activity activity, Writer out, List<TrackPoint> track, List<Waypoint> waypoints, List<RouteEntry> routes) throws Exception {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>\n");
        for (Waypoint waypoint : waypoints) {
            // KML coordinates are longitude first, then latitude: the reverse of the GPX
            // attributes.
            out.write(String.format(Locale.US, "<Placemark><name>%s</name><Point><coordinates>%.7f,%.7f</coordinates><sailFreeGpsType>%d</sailFreeGpsType></Point></Placemark>\n",
                    TextUtils.htmlEncode(waypoint.getName()), waypoint.getLatLng().longitude, waypoint.getLatLng().latitude, waypoint.getType()));
        }
        for (RouteEntry route : routes) {
            out.write("<Placemark><name>" + TextUtils.htmlEncode(route.name) + "</name><LineString><coordinates>");
            // One space between points: GpxImporter counts the separators against its route limit
            for (int i = 0; i < route.waypoints.size(); i++) {
                Waypoint waypoint = route.waypoints.get(i);
                // Gives "lon,lat lon,lat ...", with no leading or trailing space.
                out.write(String.format(Locale.US, "%s%.7f,%.7f", i > 0 ? " " : "", waypoint.getLatLng().longitude, waypoint.getLatLng().latitude));
            }
            out.write("</coordinates></LineString></Placemark>\n");
        }
        if (!track.isEmpty()) {
            // Not inside a LineString, where GpxImporter would read it twice
            out.write("<Placemark><name>" + TextUtils.htmlEncode(activity.getString(R.string.gpx_track)) + "</name><gx:Track>\n");
            // gx:Track needs every <when> first and then every <gx:coord>, in the same order and
            // in equal numbers. Both loops walk the same list.
            for (TrackPoint point : track) {
                out.write("<when>" + utcTime(point.timestamp) + "</when>\n");
            }
            for (TrackPoint point : track) {
                // Longitude, latitude and altitude, separated by spaces; the altitude is in metres
                // with one decimal.
                out.write(String.format(Locale.US, "<gx:coord>%.7f %.7f %.1f</gx:coord>\n", point.longitude, point.latitude, point.altitude));
            }
            out.write("</gx:Track></Placemark>\n");
        }
        out.write("</Document></kml>\n");
    }
}
