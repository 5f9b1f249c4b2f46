package app.model;

import java.util.ArrayList;

/**
 *
 * A route's id, name and waypoint ids.
 *
 */

public class RouteEntry
{
  public long id;                                          // id
  public String name;                                      // name
  public ArrayList<Long> waypointIds = new ArrayList<>();  // list of all waypoint ids related to this route
}
