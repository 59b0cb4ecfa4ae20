package app.geom;

/**
 * A geometric object that can give its axis-aligned bounding rectangle.
 */
public interface Item {
  /**
   * Returns the smallest axis-aligned rectangle that contains this object.
   */
  Box2 asRectangle();
}
