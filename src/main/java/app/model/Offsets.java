package app.model;

/**
 *
 * Position offsets along the x, y and z axes.
 */
public class Offsets
{

  public float x;   // offset from the left to the right
  public float y;   // offset from the front to the back
  public float z;   // offset from the bottom up
  
  // constructor
  public Offsets()
  {
      // Every offset starts at zero.
      x = 0.0f;
      z = 0.0f;
      y = 0.0f;
  }  
}
