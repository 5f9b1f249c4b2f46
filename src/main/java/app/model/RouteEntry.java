package app.model;

import java.util.ArrayList;

/**
 *
 * A route's id, name and waypoints.
 *
 */

public class RouteEntry
{
  public long id;                                          // id
  public String name;                                      // name
  public ArrayList<Waypoint> waypoints = new ArrayList<>();    // list of all waypoints related to this route
}
