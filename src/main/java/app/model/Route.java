/*
 * Holds a route's id, name, selection flag, rank, direction flag and ordered waypoint ids.
 * Positions are not stored here: computeDistance loads each id through NavigationManager and sums
 * the legs, asking removeRouteItem to drop ids whose load fails.
 */
package app.model;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

public class Route
{
  /**
   * 0 means no id; hasId tests for it and clear restores it, as it restores rank to -1.
   */
  private long id = 0;
  private String name = "";
  private boolean selected = false;
  private int rank = -1;
  private boolean reverse = false;

  private final ArrayList<Long> waypointIds = new ArrayList<>();

  public void addWaypoint( long waypointId )
  {
    waypointIds.add( waypointId );
  }

  /**
   * Resets every field to its initial value, whereas clearWaypoints empties only the list.
   */
  public void clear()
  {
    id = 0;
    name = "";
    selected = false;
    rank = -1;
    reverse = false;
    waypointIds.clear();
  }
  public void clearWaypoints()
  {
    waypointIds.clear();
  }

  public long getId()
  {
    return id;
  }
  public String getName()
  {
    return name;
  }

  public int getRank()
  {
    return rank;
  }

  /**
   * Returns the internal list itself, so changes a caller makes to it alter this route.
   */
  public ArrayList<Long> getWaypointIds()
  {
    return waypointIds;
  }

  public boolean hasId()
  {
    return id != 0;
  }

  public boolean isReverse()
  {
    return reverse;
  }
  public boolean isSelected()
  {
    return selected;
  }

  // Distance from the waypoint at the given index towards the end (forward) or the start of the route.
  // Waypoints that fail to load are removed from the route.
  public float computeDistance( int currentPositionIndex,  boolean forward, Context context)
  {
    float distance = 0.0f;

    NavigationManager dataStore = NavigationManager.getInstance(context);

    // Check data sanity
    if ( waypointIds.size() < 2 ||  currentPositionIndex >= waypointIds.size() ||  currentPositionIndex < 0 )
      return distance;

    try
    {
      // One Location is moved along as each waypoint loads, so it holds the last good waypoint; a
      // waypoint that fails is skipped and the next leg is measured from the previous good one.
      Location location = new Location("");
      Waypoint waypoint;

      waypoint = dataStore.loadWaypoint(waypointIds.get( currentPositionIndex ));

      location.setLatitude( waypoint.getLatLng().latitude );
      location.setLongitude( waypoint.getLatLng().longitude );

      // For ids [a, b, c], index 0 forward sums a to b and b to c, and index 2 backward sums c to
      // b and b to a, each leg in metres from Location.distanceTo.
      if ( forward )
      {
        for ( int i = currentPositionIndex + 1; i < waypointIds.size(); ++i )
        {
          try
          {
            waypoint = dataStore.loadWaypoint(waypointIds.get( i ));
            distance += location.distanceTo( waypoint.getLocation() );
            location.setLatitude( waypoint.getLatLng().latitude );
            location.setLongitude( waypoint.getLatLng().longitude );
          }
          catch ( Exception e )
          {
            dataStore.removeRouteItem( this, waypointIds.get(i) );
          }
        }
      }
      else
      {
        for ( int i = currentPositionIndex - 1; i >= 0; --i )
        {
          try
          {
            waypoint = dataStore.loadWaypoint(waypointIds.get( i ));
            distance += location.distanceTo( waypoint.getLocation() );
            location.setLatitude( waypoint.getLatLng().latitude );
            location.setLongitude( waypoint.getLatLng().longitude );
          }
          catch ( Exception e )
          {
            dataStore.removeRouteItem( this, waypointIds.get(i) );
          }
        }

      }
    }
    catch ( Exception exception )
    {
      // If loading the start waypoint fails, it is removed here and 0 is returned, since nothing
      // was added yet.
      dataStore.removeRouteItem( this, waypointIds.get( currentPositionIndex ) );
    }

    return distance;
  }

  /**
   * Builds multi-line debug text, each line prefixed with padding; ids 4 and 7 print as "4, 7, "
   * with a trailing separator.
   */
  public String describe( String padding )
  {
    String result = "";

    result += padding + " RT ID : " + id + ",  SELECTED : " + selected + ", RANK: " + rank + ", REVERSE: " + reverse + "\n";
    result += padding + "    NAME : " + name + "\n";

    String buffer = "";
    for ( Long waypointId : waypointIds )
    {
      buffer += waypointId + ", ";
    }

    result += padding + "    WP ID     : " + buffer + "\n";

    return result;
  }

  public void update( long id, String name, boolean selected, int rank, boolean reverse, ArrayList<Long> waypointIds )
  {
    this.id = id;
    this.name = name;
    this.selected = selected;
    this.rank = rank;
    this.reverse = reverse;

    // Skips the clear when the caller passes this route's own list, since clearing first would
    // leave nothing to copy back.
    if ( waypointIds != this.waypointIds )
    {
      this.waypointIds.clear();
      this.waypointIds.addAll( waypointIds );
    }
  }

  public void copyFrom( final Route from )
  {
    this.id = from.id;
    this.name = from.name;
    this.selected = from.selected;
    this.rank = from.rank;
    this.reverse = from.reverse;

    // The same guard as in update, needed when from is this route; elements are copied, so later
    // edits to from's list do not reach this one.
    if ( from.waypointIds != waypointIds )
    {
      this.waypointIds.clear();
      this.waypointIds.addAll( from.waypointIds );
    }
  }

  public void setId( long id )
  {
    this.id = id;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public void setReverse( boolean reverse )
  {
    this.reverse = reverse;
  }

  public void setSelected( boolean selected )
  {
    this.selected = selected;
  }

  public void setRank( int rank )
  {
    this.rank = rank;
  }

}
