package app.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * A stored or temporary point: database id, name, position, visibility, type and the selected
 * (go-to target) flag. Type codes: 1 waypoint, 2 MOB, 3/4 departure marks, 5 anchor, 6 anchor
 * ring vertex, 7 divider FROM, 8 divider TO, 9 map link point, 10/11 arrival marks.
 * An id of 0 means the waypoint holds no point; a cleared waypoint sits at 0,0.
 */
public class Waypoint
{
  private long id = 0;
  private String name = "";
  private LatLng coordinates = new LatLng(0, 0);
  private boolean visible = true;
  private int type = 1;
  private boolean selected = false;

  public Waypoint()
  {
  }

  public Waypoint( long id, String name, LatLng coordinates, boolean visible, int type, boolean selected )
  {
    configure( id, name, coordinates, visible, type, selected );
  }

  public Waypoint( Waypoint from )
  {
    // The copy keeps the same id, so both objects refer to the same stored point.
    update( from );
  }

  public void configure( long id, String name, LatLng coordinates, boolean visible, int type, boolean selected )
  {
    this.id = id;
    this.name = name;
    this.coordinates = coordinates;
    this.visible = visible;
    this.type = type;
    this.selected = selected;
  }

  /**
   * Copies every field of the other waypoint, id included.
   */
  public void update( Waypoint from )
  {
    configure( from.id, from.name, from.coordinates, from.visible, from.type, from.selected );
  }

  public void clear()
  {
    // Resets every field to its initial value, so a cleared waypoint matches one from the empty
    // constructor, and its id of 0 makes hasLocation false.
    configure( 0, "", new LatLng(0, 0), true, 1, false );
  }

  /**
   * True once the waypoint holds a point: an id given by configure or by the database.
   */
  public boolean hasLocation()
  {
    return id != 0;
  }

  public long getId()
  {
    return id;
  }

  public void setId( long id )
  {
    // The id alone decides hasLocation, so a nonzero id counts as a point even while the position
    // is still 0,0.
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public LatLng getLatLng()
  {
    return coordinates;
  }

  public void setLatLng( LatLng coordinates )
  {
    // Leaves the id unchanged, so setting a position alone does not make hasLocation true.
    this.coordinates = coordinates;
  }

  /**
   * A new Location at the waypoint's position, for distances and bearings.
   */
  public Location getLocation()
  {
    // A new Location is built on every call, so callers can change it without moving the waypoint.
    Location location = new Location("");
    location.setLatitude( coordinates.latitude );
    location.setLongitude( coordinates.longitude );
    return location;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible( boolean visible )
  {
    this.visible = visible;
  }

  public int getType()
  {
    return type;
  }

  public void setType( int type )
  {
    this.type = type;
  }

  /**
   * Selected means the waypoint is the go-to target.
   */
  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected( boolean selected )
  {
    this.selected = selected;
  }

  /**
   * Debug text, in the style of Route.describe.
   */
  public String describe( String padding )
  {
    return padding + " WP ID : " + id + ", TYPE : " + type + ", VISIBLE : " + visible + ", SELECTED : " + selected + "\n"
        + padding + "    NAME : " + name + ", LAT : " + coordinates.latitude + ", LON : " + coordinates.longitude + "\n";
  }
}
