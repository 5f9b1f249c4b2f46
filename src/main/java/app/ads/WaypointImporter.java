/*
 * Stores imported routes and waypoints through RouteDatabase and the shared NavigationManager.
 * importGroup reuses any stored waypoint at the same position and inserts the rest. It then
 * creates a route from their ids unless a route with the same waypoints already exists, and writes
 * the resulting route id back into the entry. importWaypoint inserts ordinary points after a
 * duplicate-position check. For the man-overboard point and the four regatta marks, it updates the
 * single mark held by NavigationManager, or configures and inserts it the first time.
 */
package app.ads;

import android.content.Context;
import android.widget.Toast;

import com.telnodor.sailfreegps.R;

import app.db.RouteDatabase;
import app.model.NavigationManager;
import app.model.Route;
import app.model.RouteEntry;
import app.model.Waypoint;

public abstract class WaypointImporter {

	public static void importGroup(Context context, RouteEntry routeEntry, boolean toast, boolean select) {
		RouteDatabase routeDb = RouteDatabase.getInstance(context);
		NavigationManager nav = NavigationManager.getInstance(context);
		
		// The database stays open across the waypoint lookups and the route search, and is closed
		// only at the end, after nav.insertRoute.
		routeDb.openDatabase();

		Route route = new Route();
		route.setName(routeEntry.name);
		
		Waypoint waypointAtPosition;
		for(int i=0; i<routeEntry.waypoints.size(); i++) {
			waypointAtPosition = routeDb.findWaypointAt(routeEntry.waypoints.get(i).getLatLng());
			// Only positions not yet stored get a new row, and the returned id goes into the entry
			// so the route refers to it. An already stored point is instead updated from the
			// stored one.
			if(waypointAtPosition==null) {
				long id = routeDb.insertWaypoint(routeEntry.waypoints.get(i));
				routeEntry.waypoints.get(i).setId(id);
			} else {
				routeEntry.waypoints.get(i).update(waypointAtPosition);
			}
			// Ids are collected in the entry's order.
			route.getWaypointIds().add(routeEntry.waypoints.get(i).getId());
		}
		
		String routeName=""; // to toast the name of the imported route
		// When a matching route already exists, nothing is inserted, routeName stays empty so no
		// toast is shown, and the entry takes the existing id.
		Route existingRoute = routeDb.findRouteByWaypoints(routeEntry);
		if(existingRoute==null) {
			if(select) {
				if(nav.activeRoute.hasId()) {
					nav.stopActiveRoute(); // to save current active route before overwritting
				}
				route.setSelected(true);
				// Rank 0 is set only when the route has at least one waypoint.
				if(route.getWaypointIds().size()>=1) {
					route.setRank(0);
				}
			}
			nav.insertRoute(route);
			routeName = route.getName();
			routeEntry.id = route.getId();
		} else {
			routeEntry.id = existingRoute.getId();
		}
		
		routeDb.closeDatabase();

		if(toast && routeName!="") {
			Toast.makeText(context, 
					routeName+": "+
					context.getResources().getString(R.string.daldeTor_daldeTorSuccessful), 
					Toast.LENGTH_LONG).show();			
		}
	}

	public static void importWaypoint(Context context, Waypoint waypoint, boolean toast) {
		NavigationManager nav = NavigationManager.getInstance(context);
	
		if((waypoint.getType()==1)) { // refuse a point already stored at the same position
			RouteDatabase routeDb = RouteDatabase.getInstance(context);

			routeDb.openDatabase();
			// Only type 1 points are checked. The duplicate message is shown even when toast is
			// false, and nothing is stored.
			Waypoint waypointAtPosition = routeDb.findWaypointAt(waypoint.getLatLng());
			routeDb.closeDatabase();

			if(waypointAtPosition != null) {
				Toast.makeText(context,
						String.format(context.getString(R.string.daldeTor_waypointAlreadyExist), waypoint.getName(), waypointAtPosition.getName()),
						Toast.LENGTH_LONG).show();
				return;
			}
	
		}

		// Types 2, 3, 4, 10 and 11 each map to one mark object owned by NavigationManager. Any
		// other type stores nothing.
		switch(waypoint.getType()) {
			// Type 1 inserts without a toast, whatever the toast flag.
			case 1 : // intermediate point
				long id = nav.insertWaypoint(waypoint);
				waypoint.setId(id);
				break;
			case 2 : // man over board
				// For an existing mark, the imported point is given the mark's id before the mark
				// is updated from it and saved with updateWaypointInDb, so no second row is
				// inserted.
				if(nav.mobPoint.hasLocation()) {
					waypoint.setId(nav.mobPoint.getId());
					nav.mobPoint.update(waypoint);
					nav.updateWaypointInDb(nav.mobPoint);
				} else {
					// A first-time mark is configured with the localized label and the imported
					// position, not the imported name, then inserted to get its id.
					nav.mobPoint.configure(0, context.getResources().getString(R.string.mob_mobLabel), waypoint.getLatLng(), true, 2, false);
					id = nav.insertWaypoint(nav.mobPoint);
					nav.mobPoint.setId(id);	
				}
				if(toast) {
					Toast.makeText(context, 
							context.getResources().getString(R.string.mob_mobLabel)+": "+
							context.getResources().getString(R.string.daldeTor_daldeTorSuccessful), 
							Toast.LENGTH_LONG).show();
				}
				break;
			case 3 : // left mark
				if(nav.startLeftMark.hasLocation()) {
					waypoint.setId(nav.startLeftMark.getId());
					nav.startLeftMark.update(waypoint);
					nav.updateWaypointInDb(nav.startLeftMark);
				} else {
					nav.startLeftMark.configure(0, context.getResources().getString(R.string.regatta_leftMark), waypoint.getLatLng(), true, 3, false);
					id = nav.insertWaypoint(nav.startLeftMark);
					nav.startLeftMark.setId(id);	
				}

				if(toast) {
					Toast.makeText(context, 
							context.getResources().getString(R.string.regatta_leftMark)+": "+
							context.getResources().getString(R.string.daldeTor_daldeTorSuccessful), 
							Toast.LENGTH_LONG).show();
				}
				break;
			case 4 : // right mark
				if(nav.startRightMark.hasLocation()) {
					waypoint.setId(nav.startRightMark.getId());
					nav.startRightMark.update(waypoint);
					nav.updateWaypointInDb(nav.startRightMark);
				} else {
					nav.startRightMark.configure(0, context.getResources().getString(R.string.regatta_rightMark), waypoint.getLatLng(), true, 4, false);
					id = nav.insertWaypoint(nav.startRightMark);
					nav.startRightMark.setId(id);
				}

				if(toast) {
					Toast.makeText(context, 
							context.getResources().getString(R.string.regatta_rightMark)+": "+
							context.getResources().getString(R.string.daldeTor_daldeTorSuccessful), 
							Toast.LENGTH_LONG).show();
				}
				break;
			case 11 : // right AR mark
				if(nav.finishRightMark.hasLocation()) {
					waypoint.setId(nav.finishRightMark.getId());
					nav.finishRightMark.update(waypoint);
					nav.updateWaypointInDb(nav.finishRightMark);
				} else {
					nav.finishRightMark.configure(0, context.getResources().getString(R.string.regatta_rightArMark), waypoint.getLatLng(),  true, 11, false);
					id = nav.insertWaypoint(nav.finishRightMark);
					nav.finishRightMark.setId(id);
				}
				if(toast) {
					Toast.makeText(context, 
							context.getResources().getString(R.string.regatta_rightArMark)+": "+
							context.getResources().getString(R.string.daldeTor_daldeTorSuccessful), 
							Toast.LENGTH_LONG).show();
				}
				break;
			case 10 : // left AR mark
				if(nav.finishLeftMark.hasLocation()) {
					waypoint.setId(nav.finishLeftMark.getId());
					nav.finishLeftMark.update(waypoint);
					nav.updateWaypointInDb(nav.finishLeftMark);
				} else {
					nav.finishLeftMark.configure(0, context.getResources().getString(R.string.regatta_leftArMark), waypoint.getLatLng(),  true, 10, false);
					id = nav.insertWaypoint(nav.finishLeftMark);
					nav.finishLeftMark.setId(id);
				}

				if(toast) {
					Toast.makeText(context, 
							context.getResources().getString(R.string.regatta_leftArMark)+": "+
							context.getResources().getString(R.string.daldeTor_daldeTorSuccessful), 
							Toast.LENGTH_LONG).show();
				}
				break;
		}		
	}
}
