/*
 * Holds a latitude and longitude with a speed, all public fields that the constructor sets
 * together.
 */
package app.model;

/**
 * Plain coordinate with a speed (m/s).
 */
public class GeoPoint
{
  public double latitude = 0.0f;
  public double longitude = 0.0f;

  public float speed = 0.0f;

  public GeoPoint(double latitude, double longitude, float speed)
  {
    this.latitude = latitude;
    this.longitude = longitude;
    this.speed = speed;
  }
}
