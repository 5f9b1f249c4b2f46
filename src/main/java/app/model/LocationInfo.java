/*
 * Public, mutable record of a place: name, description, Android Location and radius.
 */
package app.model;

import android.location.Location;

public class LocationInfo
{
  public String name = new String();
  public String description = new String();
  public Location location = new Location("");
  public float radius;
}
