package app.model;

/**
 *
 * One row of the import list: a parsed waypoint or a parsed route.
 *
 */

public class ImportItem
{
  public boolean isWaypoint;                               // true for a waypoint, false for a route
  public Waypoint waypoint;                                // set when isWaypoint
  public RouteEntry route;                                 // set when not isWaypoint

  /**
   * Nothing checks that the field that is set matches isWaypoint. Callers keep the two in step.
   */
  public ImportItem( boolean isWaypoint, Waypoint waypoint, RouteEntry route )
  {
    this.isWaypoint = isWaypoint;
    this.waypoint = waypoint;
    this.route = route;
  }
}
