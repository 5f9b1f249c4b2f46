package app.model;

/**
 * One recorded fix; the target coordinates and the averages are not set by either constructor.
 */
public class TrackPoint
{
  public double latitude = 0.0f;
  public double longitude = 0.0f;
  public double altitude = 0.0f;
  public float bearing = 0.0f;
  public float sog = 0.0f;
  public float averageSog = 0.0f;
  public float averageCog = 0.0f;
  public long timestamp = 0;

  public double targetLatitude = 0.0f;
  public double targetLongitude = 0.0f;

  public TrackPoint()
  {
  }

  /**
   * The averages and the target stay 0 unless set afterwards.
   */
  public TrackPoint(double latitude, double longitude, float sog, float bearing, double altitude, long timestamp)
  {
    this.latitude = latitude;
    this.longitude = longitude;
    this.sog = sog;
    this.bearing = bearing;
    this.altitude = altitude;
    this.timestamp = timestamp;
  }
}
