package app.model;

/**
 * Plain coordinate with a bearing.
 */
public class GeoPoint
{
  public double latitude = 0.0f;
  public double longitude = 0.0f;

  public float bearing = 0.0f;

  public GeoPoint(double latitude, double longitude, float bearing)
  {
    this.latitude = latitude;
    this.longitude = longitude;
    this.bearing = bearing;
  }
}
