package app.ads;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.telnodor.sailfreegps.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.model.GeoPoint;
import app.model.NavigationManager;
import app.model.RouteEntry;
import app.model.Waypoint;

import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Imports GPX / KML files
 * Tracks are read from <trkpt> and <gx:coord>, waypoints and routes from <wpt>, <rte> and <Placemark>
 */
public abstract class GpxImporter {

    /**
     * A LineString with more than this many tokens stops routes from being added for the rest of
     * its placemark.
     */
    static int maxRoutePoints = 50;

    /**
     * Replaces recentSamples with the track points of the file. Read errors give a toast and keep
     * the points read so far. The progress bar is switched through the main thread, so this can
     * run off the UI thread.
     */
    public static void importGpxTrack(String gpxFile, Activity activity) {

        NavigationManager navigationManager = NavigationManager.getInstance(activity);

        // Parse the file Uri
        Uri shareUri = Uri.parse(gpxFile);

        // Show the progress bar
        AppUtils.mainHandler().post(()-> { navigationManager.progressBar.setVisibility(View.VISIBLE); });

        // Cleared before parsing, so an import that fails leaves only the points read before the
        // error.
        navigationManager.recentSamples.clear();
        if (shareUri != null) {

            ContentResolver cr = activity.getContentResolver();
            try (InputStream stream = cr.openInputStream(shareUri)) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Parsers that do not support these features throw; that is ignored, and parsing
                // goes on with the defaults.
                try {
                    // Refuse external entities in imported files
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder builder = dbf.newDocumentBuilder();
                Document xmlDoc = builder.parse(stream);
                Element rootElement = xmlDoc.getDocumentElement();

                GeoPoint lastGeoPoint;
                float pointSpeed = 0;

                double previousLat = 0;
                double previousLon = 0;

                /**
                 * Read all specifications with <trkpt>
                 */
                double lat, lon;
                NodeList trackPoints = rootElement.getElementsByTagName("trkpt");
                for (int i = 0; i < trackPoints.getLength(); i++) {
                    Element child = (Element) trackPoints.item(i);
                    try {
                        // A point whose lat or lon cannot be read is skipped.
                        lat = Double.parseDouble(child.getAttribute("lat"));
                        lon = Double.parseDouble((child.getAttribute("lon")));
                    } catch (Exception exception) {
                        continue;
                    }

                    // The speed of the previous point is kept when there is no <speed>
                    NodeList speeds = child.getElementsByTagName("speed");
                    if(speeds.getLength()>0) {
                        Element speed = (Element) speeds.item(0);
                        // Reset only when a <speed> tag exists, so a point without one inherits
                        // the previous speed. An unreadable speed gives 0.
                        pointSpeed = 0;
                        try {
                            pointSpeed = Float.parseFloat(speed.getTextContent());
                        } catch(Exception exception) {
                            // keep 0 when the speed is unreadable
                        }
                    } //end if

                    //create the new geopoint
                    lastGeoPoint = new GeoPoint(lat, lon, pointSpeed);

                    //skip points jumping more than one degree on both coordinates
                    if(navigationManager.recentSamples.size()==0) {
                        navigationManager.recentSamples.add(lastGeoPoint);

                    } else if(Math.abs(lat-previousLat) < 1 ||Math.abs(lon-previousLon) < 1) {
                        navigationManager.recentSamples.add(lastGeoPoint);
                    } else {
                        continue;
                    } //end incrementing

                    previousLat = lat;
                    previousLon = lon;

                } //end for

                /**
                 * Read all <Placemark> (from Google Earth Pro)
                 */
                NodeList placemarks = rootElement.getElementsByTagName("Placemark");
                for (int i = 0; i < placemarks.getLength(); i++) {
                    Element placemark = (Element)placemarks.item(i);

                    /**
                     * ---------------------------------------------------------------
                     * Find route
                     */
                    NodeList lineStrings = placemark.getElementsByTagName("LineString");
                    for(int j = 0; j < lineStrings.getLength(); j++) {
                        Element lineString = (Element)lineStrings.item(j);

                        /**
                         * Read all important tracks
                         */
                        NodeList gxTracks = lineString.getElementsByTagName("gx:Track");
                        for (int t = 0; t < gxTracks.getLength(); t++) {

                            Element gxTrack = (Element)gxTracks.item(t);

                            NodeList gxCoords = gxTrack.getElementsByTagName("gx:coord");
                            double pointLat  = 0;
                            double pointLon  = 0;
                            for (int c = 0; c < gxCoords.getLength(); c++) {
                                Element point = (Element) gxCoords.item(c);
                                String value  = point.getTextContent();
                                // gx:coord holds space-separated longitude then latitude, so group
                                // 1 is lon. Each number needs a decimal point to match.
                                Pattern pattern = Pattern.compile("(\\-?\\d+\\.\\d+) +(\\-?\\d+\\.\\d+)");
                                Matcher matcher = pattern.matcher(value);
                                if(matcher.find()) {
                                    try {
                                        pointLon = Double.parseDouble(matcher.group(1));
                                        pointLat = Double.parseDouble(matcher.group(2));
                                    } catch(Exception exception) {
                                        pointLat = 0;
                                        pointLon = 0;
                                    }

                                    //create the new geopoint
                                    lastGeoPoint = new GeoPoint(pointLat, pointLon, 0);

                                    //skip points jumping more than one degree on both coordinates
                                    if (navigationManager.recentSamples.size() == 0) {
                                        navigationManager.recentSamples.add(lastGeoPoint);

                                    } else if (Math.abs(pointLat - previousLat) < 1 || Math.abs(pointLon - previousLon) < 1) {
                                        navigationManager.recentSamples.add(lastGeoPoint);
                                    } else {
                                        continue;
                                    } //end incrementing

                                    previousLon = pointLon;
                                    previousLat = pointLat;

                                } //end if - found

                            } //end for - all point

                        } //end for - gx:Track

                    } //end for - LineString

                    /**
                     * ---------------------------------------------------------------
                     * Add all important track to the list
                     */

                    /**
                     * Read all important tracks
                     */
                    NodeList gxTracks = placemark.getElementsByTagName("gx:Track");
                    // getElementsByTagName searches all descendants, so a gx:Track inside a
                    // LineString is read twice: once above and once here.
                    for (int t = 0; t < gxTracks.getLength(); t++) {

                        Element gxTrack = (Element)gxTracks.item(t);

                        NodeList gxCoords = gxTrack.getElementsByTagName("gx:coord");
                        double pointLat  = 0;
                        double pointLon  = 0;
                        for (int c = 0; c < gxCoords.getLength(); c++) {
                            Element point = (Element) gxCoords.item(c);
                            String value  = point.getTextContent();
                            Pattern pattern = Pattern.compile("(\\-?\\d+\\.\\d+) +(\\-?\\d+\\.\\d+)");
                            Matcher matcher = pattern.matcher(value);
                            if(matcher.find()) {
                                try {
                                    pointLon = Double.parseDouble(matcher.group(1));
                                    pointLat = Double.parseDouble(matcher.group(2));
                                } catch(Exception exception) {
                                    pointLat = 0;
                                    pointLon = 0;
                                }

                                //create the new geopoint
                                lastGeoPoint = new GeoPoint(pointLat, pointLon, 0);

                                //skip points jumping more than one degree on both coordinates
                                if (navigationManager.recentSamples.size() == 0) {
                                    navigationManager.recentSamples.add(lastGeoPoint);

                                } else if (Math.abs(pointLat - previousLat) < 1 || Math.abs(pointLon - previousLon) < 1) {
                                    navigationManager.recentSamples.add(lastGeoPoint);
                                } else {
                                    continue;
                                } //end incrementing

                                previousLat = pointLat;
                                previousLon = pointLon;

                            } //end if - found

                        } //end for - all point

                    } //end for - gx:Track

                } //end for - Placemark

                /**
                 * Read all important tracks <gx:track>
                 */
                NodeList trackList = rootElement.getElementsByTagName("gx:track");
                // The lower-case "gx:track" is a different tag from "gx:Track". The texts read in
                // this loop are discarded and add no points.
                for (int i = 0; i < trackList.getLength(); i++) {

                    Element importantTrack = (Element)trackList.item(i);
                    NodeList gxCoords = importantTrack.getElementsByTagName("gx:coord");
                    for (int j = 0; j < gxCoords.getLength(); j++) {
                        Element gxCoord = (Element) gxCoords.item(j);
                        gxCoord.getTextContent();
                    } //end for
                    NodeList whens = importantTrack.getElementsByTagName("when");
                    for (int j = 0; j < whens.getLength(); j++) {
                        Element when = (Element) whens.item(j);
                        when.getTextContent();
                    } //end for
                } //end for

            } catch (Exception exception) {
                // Catches parse and I/O errors on the whole file. The progress bar is still hidden
                // below.
                FirebaseCrashlytics.getInstance().recordException(exception);
                AppUtils.showToastOnMain(activity, R.string.daldeTor_impossibleToOpenFile, Toast.LENGTH_LONG);
            }

            /**
             * Hide the progress bar if displayed
             */
            AppUtils.mainHandler().post(()-> { navigationManager.progressBar.setVisibility(View.GONE); });

            /**
             * Update last speed
             */
            if(navigationManager.recentSamples.size()==0) {
                AppUtils.showToastOnMain(activity, R.string.gpx_trackNotImported, Toast.LENGTH_LONG);
            } else {

                /**
                 * ---------------------------------------------------------------
                 * Find out the greater speed
                 */
                navigationManager.importedMaxSpeed = 0;
                for(int i = 0; i < navigationManager.recentSamples.size(); i++) {
                    navigationManager.importedMaxSpeed = Math.max(
                        navigationManager.importedMaxSpeed, navigationManager.recentSamples.get(i).speed
                    );
                } //next i

                AppUtils.showToastOnMain(activity, R.string.gpx_trackImported, Toast.LENGTH_LONG);
            }

        } //end if

    } //end importGpxTrack

    /**
     * Appends to the given lists and never clears them. Waypoint and route ids start at 1 and go
     * up across <wpt>, <rte> and KML items. Route points get id -1.
     */
    public static void importWaypointsAndRoutes(Activity activity, InputStream inputStream, List<Waypoint> outputWaypoints, List<RouteEntry> outputRoutes) {
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Refuse external entities in imported files
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document xmlDoc = builder.parse(inputStream);
            Element rootElement = xmlDoc.getDocumentElement();

            /**
             * ---------------------------------------------------------------
             * Read all specifications with <wpt>
             */
            long nodeId = 1;
            double lat, lon;
            NodeList waypoints = rootElement.getElementsByTagName("wpt");
            for (int i = 0; i < waypoints.getLength(); i++) {
                Element child = (Element) waypoints.item(i);
                lat = 0;
                lon = 0;
                try {
                    lat = Double.parseDouble(child.getAttribute("lat"));
                    lon = Double.parseDouble((child.getAttribute("lon")));
                } catch (Exception exception) {
                    lat = 0;
                }

                // By default
                Integer type = 1;
                try {
                    // A missing or non-numeric attribute keeps type 1.
                    type = Integer.parseInt(child.getAttribute("sailFreeGpsType"));
                } catch(Exception exception) {
                    // keep the default type
                }

                String name = "";
                NodeList nodeList = child.getElementsByTagName("name");
                if(nodeList.getLength()>0) {
                    Element textContent = (Element) nodeList.item(0);
                    name = textContent.getTextContent();
                } //end if

                outputWaypoints.add(
                    new Waypoint(nodeId, name, new LatLng(lat, lon), true, type, false)
                );

                // Increment to avoid same node
                nodeId++;

            } //end for

            /**
             * ---------------------------------------------------------------
             * Read all routes
             */
            NodeList gpxRoutes = rootElement.getElementsByTagName("rte");
            for (int i = 0; i < gpxRoutes.getLength(); i++) {

                Element gpxRoute = (Element) gpxRoutes.item(i);

                RouteEntry route = new RouteEntry();
                // Temporary ids share one counter with the waypoints, so no two import items
                // have the same id.
                route.id = nodeId++; // Temporary id for this route

                /**
                 * Get the route name from <name>
                 */
                NodeList nameList = gpxRoute.getElementsByTagName("name");
                if(nameList.getLength()>0) {
                    Element textContent = (Element) nameList.item(0);
                    route.name = textContent.getTextContent();
                } else {
                    route.name = "";
                }

                /**
                 * ---------------------------------------------------------------
                 * Read all route points
                 */
                NodeList routePoints = gpxRoute.getElementsByTagName("rtept");
                for (int j = 0; j < routePoints.getLength(); j++) {
                    Element rtept = (Element) routePoints.item(j);
                    lat = 0;
                    lon = 0;
                    try {
                        lat = Double.parseDouble(rtept.getAttribute("lat"));
                        lon = Double.parseDouble((rtept.getAttribute("lon")));
                    } catch (Exception exception) {
                        lat = 0;
                    }

                    /**
                     * Get the route point name from <name>
                     */
                    String name = "";
                    NodeList nameListPoints = rtept.getElementsByTagName("name");
                    if (nameListPoints.getLength() > 0) {
                        Element textContent = (Element) nameListPoints.item(0);
                        name = textContent.getTextContent();
                    } //end if

                    /**
                     * Add the waypoint to a list for this route
                     * The ID is -1 as we create a set of "temporary" waypoints
                     */
                    Waypoint waypoint = new Waypoint(-1, name, new LatLng(lat, lon), true, 1, false);
                    route.waypoints.add(waypoint);

                } //end for - points

                /**
                 * Add this route to the list
                 */
                outputRoutes.add(route);

            } //end for - all routes

            /**
             * ---------------------------------------------------------------
             * Read all Google Earth routes
             */
            NodeList placemarks = rootElement.getElementsByTagName("Placemark");
            for (int i = 0; i < placemarks.getLength(); i++) {
                Element placemark = (Element)placemarks.item(i);

                /**
                 * Read the name of the route
                 */
                String routeName = "";
                // The first <name> anywhere in the placemark is used, which may belong to a nested
                // element.
                NodeList nameList = placemark.getElementsByTagName("name");
                if(nameList.getLength() > 0) {
                    Element name = (Element) nameList.item(0);
                    routeName = name.getTextContent();
                } //end if

                /**
                 * Read marker points
                 */
                NodeList pointsList = placemark.getElementsByTagName("Point");
                if(pointsList.getLength() > 0) {
                    Element point = (Element) pointsList.item(0);

                    /**
                     * Read coordinates (longitude first)
                     */
                    NodeList coordList = point.getElementsByTagName("coordinates");
                    lat = 0;
                    lon = 0;
                    if(coordList.getLength() > 0) {
                        Element coord = (Element) coordList.item(0);
                        String coordValue = coord.getTextContent();

                        // KML coordinates are "lon,lat[,alt]", so group 1 is longitude; the
                        // altitude is ignored.
                        Pattern pattern = Pattern.compile("(\\-?\\d+\\.\\d+),(\\-?\\d+\\.\\d+)");
                        Matcher matcher = pattern.matcher(coordValue);
                        if(matcher.find()) {
                            lon = Double.parseDouble(matcher.group(1));
                            lat = Double.parseDouble(matcher.group(2));
                        } //end if - found
                    } //end if

                    /**
                     * Read type
                     */
                    NodeList typeList = point.getElementsByTagName("sailFreeGpsType");
                    Integer type = 1;
                    if(typeList.getLength() > 0) {
                        Element t = (Element) typeList.item(0);
                        try {
                            type = Integer.parseInt(t.getTextContent());
                        } catch(Exception e) {
                            type = 1;
                        }
                    } //end if

                    /**
                     * Add marker point if available
                     */
                    if(lat!=0 && lon!=0) {
                        outputWaypoints.add(
                            new Waypoint(nodeId, routeName, new LatLng(lat, lon), true, type, false)
                        );
                        nodeId++;
                    } //end if

                } //end if

                /**
                 * Once a route of this placemark is too long, no further route of it is added
                 */
                boolean routeTooLong = false;

                NodeList lineStrings = placemark.getElementsByTagName("LineString");
                for(int j = 0; j < lineStrings.getLength(); j++) {
                    Element lineString = (Element) lineStrings.item(j);

                    RouteEntry route = new RouteEntry();
                    route.id = nodeId++; // Temporary id for this route

                    NodeList coordinatesList = lineString.getElementsByTagName("coordinates");
                    if(coordinatesList.getLength() > 0) {
                        Element coordinates = (Element) coordinatesList.item(0);
                        String rows = coordinates.getTextContent();
                        // Tabs and "\r" are not separators. Consecutive spaces give empty tokens;
                        // they count toward the limit but match nothing. For example, 60 tokens
                        // against a limit of 50 mark the route as too long.
                        String[] rowsArray = rows.split("[\n ]"); // By space and return*

                        if(rowsArray.length> maxRoutePoints) {
                            // Toast is called directly, so this method must run on a Looper thread
                            // when a long route is found.
                            Toast.makeText(activity, R.string.daldeTor_routeTooLong, Toast.LENGTH_LONG).show();
                            routeTooLong = true;
                        } //end if

                        for(int y = 0; y < rowsArray.length; y++) {

                            String cols = rowsArray[y];
                            Pattern pattern = Pattern.compile("(\\-?\\d+\\.\\d+),(\\-?\\d+\\.\\d+)");
                            Matcher matcher = pattern.matcher(cols);
                            if(matcher.find()) {
                                // This overwrites the lat and lon of the marker point above; it
                                // has no effect on them because that point is already added.
                                lon = Double.parseDouble(matcher.group(1));
                                lat = Double.parseDouble(matcher.group(2));

                                String name = activity.getString(R.string.waypointWaypoint);

                                /**
                                 * Add the waypoint to a list for this route
                                 * The ID is -1 as we create a set of "temporary" waypoints
                                 */
                                Waypoint waypoint = new Waypoint(-1, name, new LatLng(lat, lon), true, 1, false);
                                route.waypoints.add(waypoint);
                            } //end if

                        } //next y

                    } //end if

                    /**
                     * Add the route unless it was too long
                     */
                    if(!routeTooLong) {
                        // A placemark without a name takes the default route name. Every
                        // LineString of one placemark shares the name.
                        route.name = !routeName.isEmpty() ? routeName : activity.getString(R.string.route_defaultName);
                        outputRoutes.add(route);
                    } //end if

                } //end for

            } //next i

        } catch (Exception exception) {
            // A failure partway through leaves the entries already appended to the output lists.
            FirebaseCrashlytics.getInstance().recordException(exception);
            AppUtils.showToastOnMain(activity, R.string.daldeTor_impossibleToOpenFile, Toast.LENGTH_LONG);
        } //end try-catch

    } //end importWaypointsAndRoutes

} //end GpxImporter
