/*
 * Pairs an id and name with a radius and an Android Location created once and changed in place by
 * setCoordinates, so a Location taken from getLocation reflects later coordinate updates.
 */
package app.model;

import android.location.Location;

public class NamedLocation
{
  public static int microDegreesScale = 40000000;

  private float radius;
  private final Location location;
  private final String id, name;

  public NamedLocation( String id, String name, float radius )
  {
    this.id = id;
    this.name = name;
    this.radius = radius;
    this.location = new Location("");
  }

  public float getRadius()
  {
    return radius;
  }

  public Location getLocation()
  {
    return location;
  }

  public String getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public void setCoordinates( double latitude, double longitude )
  {
    location.setLatitude( latitude );
    location.setLongitude( longitude );
  }
}
