/*
 * Stores waypoints, routes and the ordered links between them in a local SQLite database, through
 * one shared instance that getInstance creates on first use. openDatabase must run before the
 * query and write methods, since they all use the database field it sets; closeDatabase closes
 * that handle again, and the two export methods open and close it themselves. Query methods return
 * cursors already moved to their first row, which the code here walks until isAfterLast and then
 * closes. The load and read methods turn the current row into Route or Waypoint objects. A route's
 * waypoints are rows of route id, waypoint id and zero-based rank in route_waypoint_table, and
 * updateRoute rewrites all of them together.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import app.model.Route;
import app.model.RouteEntry;
import app.model.Waypoint;

// class RouteDatabase :
// A database of waypoints and routes
// Managed as a singleton
// Waypoints data is written to a local SQLite database

public class RouteDatabase {
    // class attributes

    private static RouteDatabase instance;

    /**
     * Context passed to getInstance on the first call; the helper is built from it.
     */
    private Context context;
    /**
     * Null until openDatabase runs, so any query or write called before it throws a
     * NullPointerException.
     */
    private SQLiteDatabase database;
    /**
     * Creates or upgrades the schema to version 3 when openDatabase first asks it for a writable
     * database.
     */
    private RouteDatabaseHelper helper;
    /**
     * 10^7 gives seven decimal places, used when coordinates are stored and compared.
     */
    long coordinateScale = 10000000;

    //--------------------------------------------------------------------------------------------------------------------------------
    // private methods for internal uses
    //--------------------------------------------------------------------------------------------------------------------------------
    private void insertRouteWaypoint(long idRoute, long idWaypoint, int rank){
        // The caller passes the waypoint's index in the route's list as rank, so rank 0 always
        // marks a route's first waypoint, which getFirstWaypointPerRoute relies on.
        ContentValues values = new ContentValues();
        values.put("RT_ID", idRoute);
        values.put("WP_ID", idWaypoint);
        values.put("RANK", rank);
        database.insert("route_waypoint_table", null, values);
    }

    // latitude and longitude are rounded to the coordinate scale
    private void roundCoordinates(Waypoint w){
        // Both keep 7 decimals, e.g. 1.23456789 becomes 1.2345679.
        LatLng roundCoo = new LatLng((double)Math.round(w.getLatLng().latitude * coordinateScale)/coordinateScale, (double)Math.round(w.getLatLng().longitude * coordinateScale)/coordinateScale);
        // The rounded value is written back into the caller's waypoint, so after an insert or
        // update the object holds the same coordinates as the stored row.
        w.setLatLng(roundCoo);
    }

    /**
     * Returns the number of link rows removed; used both before a route's links are rewritten and
     * when the route itself is deleted.
     */
    private long deleteRouteWaypointsByRoute(long routeId){
        return database.delete("route_waypoint_table", "RT_ID="+routeId, null);
    }

    /**
     * Removes the waypoint from every route that lists it. The remaining ranks are not renumbered:
     * a route with ranks 0, 1, 2 that loses rank 1 keeps ranks 0 and 2, which still sort in the
     * right order.
     */
    private long deleteRouteWaypointsByWaypoint(long waypointId){
        return database.delete("route_waypoint_table", "WP_ID="+waypointId, null);
    }

    /**
     * The test outside the lock skips locking once the instance exists, and the second test inside
     * it stops two threads that both saw null from each creating an instance. Only the first
     * caller's context is kept.
     */
    public static RouteDatabase getInstance(Context context) {
        if (instance == null){
            synchronized (RouteDatabase.class){
                if (instance == null){
                    instance = new RouteDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
     * Building the helper does not open the database file; that waits until openDatabase.
     */
    private RouteDatabase(Context context) {
        // will hold app context :
        this.context = context;

        // create and run db helper
        // database is named "Waypoint.db"
        helper = new RouteDatabaseHelper(context, "Waypoint.db", null, 3);
    }

    /**
     * ID is the primary key, so the cursor holds at most one row; for an unknown id it is empty
     * and isAfterLast is already true.
     */
    public Cursor getRouteById(long id) {
        Cursor c = database.rawQuery("select * from route_table WHERE ID="+id+" ORDER BY NAME ASC", null);
        c.moveToFirst();
        return c;
    }

    /**
     * Used only for its row count, see countRoutes.
     */
    public Cursor getRouteIds() {
        Cursor c = database.rawQuery("select distinct ID from route_table", null);
        c.moveToFirst();
        return c;
    }

    /**
     * Link rows in rank order, which is the route's waypoint order; loadRoute reads WP_ID from
     * each.
     */
    public Cursor getRouteWaypoints(long idRoute) {
        Cursor c = database.rawQuery("select * from route_waypoint_table WHERE RT_ID="+idRoute+" ORDER BY RANK ASC", null);
        c.moveToFirst();
        return c;
    }

    /**
     * SELECTED is 1 exactly when insertRoute or updateRoute saw isSelected true.
     */
    public Cursor getSelectedRoutes() {
        Cursor c = database.rawQuery("select * from route_table WHERE SELECTED=1  ORDER BY name DESC", null);
        c.moveToFirst();
        return c;
    }

    /**
     * TYPE 1 is also the column's default; findWaypointAt and countSpecialWaypoints use only these
     * rows.
     */
    public Cursor getSpecialWaypoints() {
        Cursor c = database.rawQuery("select * from waypoint_table WHERE TYPE=1 ORDER BY name DESC", null);
        c.moveToFirst();
        return c;
    }

    /**
     * Every waypoint except TYPE 6; exportWaypointsText lists this set.
     */
    public Cursor getVisibleWaypoints() {
        Cursor c = database.rawQuery("select * from waypoint_table WHERE TYPE<>6 ORDER BY name DESC", null);
        c.moveToFirst();
        return c;
    }

    public Cursor getWaypointById(long id) {
        Cursor c = database.rawQuery("select * from waypoint_table WHERE ID="+id+" ORDER BY name DESC", null);
        c.moveToFirst();
        return c;
    }

    /**
     * The text is bound as a parameter and wrapped in % on both sides, so a match anywhere in the
     * name counts; a % or _ typed in the query still acts as a LIKE wildcard.
     */
    public Cursor searchWaypoints(String query) {
        Cursor c = database.rawQuery("select * from waypoint_table WHERE TYPE<>6 AND NAME LIKE ? ORDER BY name DESC ",
            new String[]{"%" + query + "%"});
        c.moveToFirst();
        return c;
    }

    public Cursor getSelectedWaypoints() {
        Cursor c = database.rawQuery("select * from waypoint_table WHERE SELECTED=1  ORDER BY name DESC", null);
        c.moveToFirst();
        return c;
    }

    public Cursor getWaypointsByType(int type) {
        Cursor c = database.rawQuery("select * from waypoint_table WHERE TYPE="+type+" ORDER BY name DESC", null);
        c.moveToFirst();
        return c;
    }

    /**
     * Since rank 0 is a route's first waypoint, each row pairs a route id with its starting
     * waypoint id.
     */
    public Cursor getFirstWaypointPerRoute() {
        Cursor c = database.rawQuery("select distinct WP_ID, RT_ID from route_waypoint_table where RANK=0", null);
        c.moveToFirst();
        return c;
        }

    /**
     * The route row and its links are written in one transaction; the id returned by the route
     * insert becomes RT_ID of every link and the list index becomes its rank, e.g. waypoint ids
     * [7, 3] give links (id, 7, 0) and (id, 3, 1).
     */
    public long insertRoute(Route r) {
        ContentValues values = new ContentValues();

        values.put("NAME", r.getName());
        values.put("SELECTED", r.isSelected() ? 1 : 0);
        values.put("SELECTED_RANK", r.getRank());
        values.put("REVERSE", r.isReverse() ? 1 : 0);

        database.beginTransaction();
        long rtId = database.insert("route_table", null, values);
        for (int i = 0; i < r.getWaypointIds().size(); i++){
            insertRouteWaypoint(rtId, r.getWaypointIds().get(i), i);
        }

        database.setTransactionSuccessful();
        database.endTransaction();

        // Storing the id in the object lets a later updateRoute or updateRouteSettings target this
        // row.
        r.setId(rtId);
        return rtId;
    }

    public long insertWaypoint(Waypoint w) {
        ContentValues values = new ContentValues();

        // Rounding before the values are put keeps stored coordinates at seven decimals, the
        // precision findWaypointAt compares.
        roundCoordinates(w);
        values.put("NAME", w.getName());
        values.put("LATITUDE", w.getLatLng().latitude);
        values.put("LONGITUDE", w.getLatLng().longitude);
        values.put("VISIBLE", w.isVisible() ? 1 : 0);
        values.put("TYPE", w.getType());
        values.put("SELECTED", w.isSelected() ? 1 : 0);

        database.beginTransaction();
        long wpId = database.insert("waypoint_table", null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
        // Unlike insertRoute, the new id is only returned and not set on the waypoint.
        return wpId;
    }

    /**
     * Each call fetches the handle again, so it can follow closeDatabase; after either export
     * method a caller must call it again before further queries.
     */
    public void openDatabase(){
        // this will throw an error if the database cannot be opened for writing
        database = helper.getWritableDatabase();
    }

    /**
     * Route links to the deleted waypoints are left in place; countTypeSixWaypoints counts the
     * same set.
     */
    public void deleteTypeSixWaypoints(){
        database.delete("waypoint_table", "TYPE=6", null);
    }

    /**
     * Links go first, then the route row, in one transaction; the result counts only route rows, 1
     * when the id existed and 0 otherwise.
     */
    public long deleteRoute(long id){
        database.beginTransaction();
        deleteRouteWaypointsByRoute(id);
        long rows = database.delete("route_table", "ID="+id, null);
        database.setTransactionSuccessful();
        database.endTransaction();
        return rows;
    }

    /**
     * Clearing the waypoint's links first means no route still lists its id; the result counts
     * only waypoint rows.
     */
    public long deleteWaypoint(long id){
        database.beginTransaction();
        deleteRouteWaypointsByWaypoint(id);
        long rows = database.delete("waypoint_table", "ID="+id, null);
        database.setTransactionSuccessful();
        database.endTransaction();
        return rows;
    }

    /**
     * Produces a text dump of all routes, one describe block each in descending name order,
     * followed by one line per link row, and leaves the database closed.
     */
    public String exportRoutesText(String indentStr) {
        String txt = "";
        openDatabase();

        // list the route table values
        Cursor c = getAllRoutes();
        // One Route object is reused for every row; loadRoute refills it each time.
        Route r = new Route();
        while ( !c.isAfterLast() ){
            loadRoute(c, r);
            txt += r.describe(indentStr);
            c.moveToNext();
        }
        c.close();
        // then the route-waypoint links
        c = getAllRouteWaypoints();
        while ( !c.isAfterLast() ){
            // Each link gives one line, e.g. route 2, rank 0, waypoint 5 becomes the indent
            // followed by " Rt ID : 2, rank: 0, wp Id 5".
            txt += String.format("%s Rt ID : %d, rank: %d, wp Id %d\n", indentStr, readRtId(c), readRank(c), readWpId(c) );
            c.moveToNext();
        }
        c.close();
        closeDatabase();
        return txt;
    }

    /**
     * Lists waypoints other than TYPE 6 in descending name order, reusing one Waypoint object, and
     * leaves the database closed like exportRoutesText.
     */
    public String exportWaypointsText(String indentStr) {
        String txt = "";
        openDatabase();

        // print the wp db table data
        // create and use cursor
        Cursor c = getVisibleWaypoints();
        Waypoint w = new Waypoint();
        while ( !c.isAfterLast() ){
            loadWaypoint(c, w);
            txt += w.describe(indentStr);
            c.moveToNext();
        }

        closeDatabase();
        return txt;}

    /**
     * In one transaction the route's links are deleted and rewritten from its current list with
     * ranks 0 to n-1, then its own fields are updated; returns the number of route rows updated, 0
     * when no route has that id.
     */
    public int updateRoute(Route r) {
        ContentValues values = new ContentValues();

        values.put("NAME", r.getName());
        values.put("SELECTED", r.isSelected() ? 1 : 0);
        values.put("SELECTED_RANK", r.getRank());
        values.put("REVERSE", r.isReverse() ? 1 : 0);

        database.beginTransaction();

        deleteRouteWaypointsByRoute(r.getId());
        for (int i = 0; i < r.getWaypointIds().size(); i++){
            insertRouteWaypoint(r.getId(), r.getWaypointIds().get(i), i);
        }
        int rowUpdate = database.update("route_table", values, "ID="+r.getId(), null);

        database.setTransactionSuccessful();
        database.endTransaction();

        return rowUpdate;
    }

    public int updateRouteSettings(Route r) {
        // update only the route's own fields, not its waypoints
        ContentValues values = new ContentValues();

        values.put("NAME", r.getName());
        values.put("SELECTED", r.isSelected() ? 1 : 0);
        values.put("SELECTED_RANK", r.getRank());
        values.put("REVERSE", r.isReverse() ? 1 : 0);

        database.beginTransaction();
        // ID is the primary key, so the result is 1 for an existing route and 0 otherwise.
        int rowUpdate = database.update("route_table", values, "ID="+r.getId(), null);

        database.setTransactionSuccessful();
        database.endTransaction();

        return rowUpdate;
    }

    public int updateWaypoint(Waypoint w) {
        ContentValues values = new ContentValues();

        // The waypoint must carry its row id, as set by loadWaypoint, because the WHERE clause
        // uses it.
        roundCoordinates(w);
        values.put("NAME", w.getName());
        values.put("LATITUDE", w.getLatLng().latitude);
        values.put("LONGITUDE", w.getLatLng().longitude);
        values.put("VISIBLE", w.isVisible() ? 1 : 0);
        values.put("TYPE", w.getType());
        values.put("SELECTED", w.isSelected() ? 1 : 0);

        database.beginTransaction();
        int rowUpdate = database.update("waypoint_table", values, "ID="+w.getId(), null);
        database.setTransactionSuccessful();
        database.endTransaction();

        return rowUpdate;
    }

    /**
     * The field keeps pointing at the closed handle, so queries need openDatabase again first.
     */
    public void closeDatabase(){database.close(); }

    public int countRoutes(){
        Cursor c = getRouteIds();
        // Only its count is used.
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * The count is the size of the same TYPE 1 cursor getSpecialWaypoints returns.
     */
    public int countSpecialWaypoints(){
        Cursor c = getSpecialWaypoints();
        int count = c.getCount();
        c.close();
        return count;
    }

    public int countTypeSixWaypoints(){
        Cursor c = getWaypointsByType(6);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Fills r from the cursor's current row, then runs a second query for the route's links and
     * adds their waypoint ids in rank order. The outer cursor is not moved, so the caller advances
     * it.
     */
    public void loadRoute(Cursor c, Route r){
        r.clear();
        r.setId(readRouteId(c));
        r.setName(readRouteName(c));
        r.setSelected(readRouteSelected(c));
        r.setRank(readRouteSelectedRank(c));
        r.setReverse(readRouteReverse(c));
        r.clearWaypoints();

        // Goes through the shared instance, which is this object, since the private constructor is
        // only called from getInstance.
        Cursor wc = instance.getRouteWaypoints(r.getId());
        while ( !wc.isAfterLast() ) {
            r.addWaypoint(readWpId(wc));
            wc.moveToNext();
        }
        wc.close();
    }

    public long readRouteId(Cursor c){return c.getLong(c.getColumnIndex("ID"));}

    public String readRouteName(Cursor c) {return c.getString(c.getColumnIndex("NAME")); }

    /**
     * Any stored value other than 1 reads as false; the other flag readers follow the same rule.
     */
    public boolean readRouteReverse(Cursor c) {
        int i = c.getInt(c.getColumnIndex("REVERSE")) ;
        return i == 1;
    }
    public boolean readRouteSelected(Cursor c) {
        int i = c.getInt(c.getColumnIndex("SELECTED")) ;
        return i == 1;
    }

    public int readRouteSelectedRank(Cursor c) {
        return c.getInt(c.getColumnIndex("SELECTED_RANK"));
    }

    public long readRtId(Cursor c){return c.getLong(c.getColumnIndex("RT_ID"));}

    public long readWpId(Cursor c){return c.getLong(c.getColumnIndex("WP_ID"));}

    public long readRank(Cursor c){return c.getLong(c.getColumnIndex("RANK"));}

    /**
     * Returns the first route, in descending name order, whose waypoint list has as many entries
     * as re.waypoints and whose waypoints match position by position after both coordinates are
     * scaled by 10^7 and rounded; otherwise null. The same points in reverse order do not match.
     */
    public Route findRouteByWaypoints(RouteEntry re) {
        Cursor c = getAllRoutes();
        if (c == null)
            return null;

        Route r = new Route();
        Waypoint w = new Waypoint();
        while ( !c.isAfterLast() ) {
            loadRoute(c, r);
            // A route of a different length is skipped without querying any of its waypoints.
            if (r.getWaypointIds().size() != re.waypoints.size()){
                c.moveToNext();
                continue;
            }

            boolean found = true;
            for (int i = 0; i < r.getWaypointIds().size(); i++){
                // Each stored waypoint is fetched by its own query, one per position.
                Cursor wc = getWaypointById(r.getWaypointIds().get(i));
                loadWaypoint(wc, w);
                wc.close();
                if (Math.round(w.getLatLng().latitude * coordinateScale) != Math.round((re.waypoints.get(i)).getLatLng().latitude * coordinateScale) ||
                        Math.round(w.getLatLng().longitude * coordinateScale) != Math.round((re.waypoints.get(i)).getLatLng().longitude * coordinateScale)){
                    // The loop keeps going after a mismatch; found only ever changes from true to
                    // false.
                    found = false;
                }
            }
            if (found) {
                c.close();
                return r;
            }
            c.moveToNext();
        }
        c.close();
        return null;
    }

    /**
     * Compares rounded integers rather than doubles, e.g. 48.85837009 and 48.8583701 both give
     * 488583701 and match. Only TYPE 1 waypoints are searched, and the first match in descending
     * name order is returned, or null.
     */
    public Waypoint findWaypointAt(LatLng coord) {
        long lat = Math.round(coord.latitude * coordinateScale);
        long lng = Math.round(coord.longitude * coordinateScale);

        Cursor c = getSpecialWaypoints();
        if (c == null)
            return null;

        // The returned Waypoint is a new object filled from the matching row.
        Waypoint w = new Waypoint();
        while ( !c.isAfterLast() ) {
            loadWaypoint(c, w);
            if (Math.round(w.getLatLng().latitude * coordinateScale) == lat &&
                    Math.round(w.getLatLng().longitude * coordinateScale) == lng){
                c.close();
                return w;
            }
            c.moveToNext();
        }
        c.close();
        return null;
    }

    /**
     * Copies every column of the current row into w without moving the cursor, so the cursor must
     * be on a row and not after the last.
     */
    public void loadWaypoint(Cursor c, Waypoint w){
        w.setId(readWaypointId(c));
        w.setLatLng(readLatLng(c));
        w.setName(readWaypointName(c));
        w.setType(readWaypointType(c));
        w.setVisible(readWaypointVisible(c));
        w.setSelected(readWaypointSelected(c));
    }

    public long readWaypointId(Cursor c){return c.getLong(c.getColumnIndex("ID"));}

    public LatLng readLatLng(Cursor c) {
        // return the coordinates of the cursor's current row
        double lat = c.getDouble(c.getColumnIndex("LATITUDE"));
        double lng = c.getDouble(c.getColumnIndex("LONGITUDE"));
        return new LatLng(lat, lng);
    }

    public String readWaypointName(Cursor c){return c.getString(c.getColumnIndex("NAME"));}

    public boolean readWaypointSelected(Cursor c) {
        int i = c.getInt(c.getColumnIndex("SELECTED")) ;
        return i == 1;
    }

    public int readWaypointType(Cursor c){
        return c.getInt(c.getColumnIndex("TYPE"));
    }

    public boolean readWaypointVisible(Cursor c) {
        int i = c.getInt(c.getColumnIndex("VISIBLE")) ;
        return i == 1;
    }

    /**
     * Descending name order, the order in which exportRoutesText and findRouteByWaypoints visit
     * routes.
     */
    public Cursor getAllRoutes(){
        Cursor c = database.rawQuery("select * from route_table ORDER BY name DESC", null);
        c.moveToFirst();
        return c;
    }

    /**
     * No ORDER BY, so link rows come in no defined order.
     */
    public Cursor getAllRouteWaypoints(){
        Cursor c = database.rawQuery("select * from route_waypoint_table", null);
        c.moveToFirst();
        return c;
    }

    /**
     * Same substring matching as searchWaypoints, applied to route names.
     */
    public Cursor searchRoutes(String query) {
        Cursor c = database.rawQuery("select * from route_table WHERE NAME LIKE ? ORDER BY name DESC ",
                new String[]{"%" + query + "%"});
        c.moveToFirst();
        return c;
    }
}
// class RouteDatabase
