package app.geom;

/**
 * Represents an axis-aligned rectangle in two dimensions.
 */
public class Box2 extends Size implements Item {
  public final double originX;

  public final double originY;

  /**
   * Filled lazily by getOrigin; only the Point2 constructor sets it up front, keeping the given
   * point itself.
   */
  private Point2 origin;
  
  /**
   * Construct an empty bounding box.
   */
  public Box2() {
    super(0, 0);
    originY = 0;
    originX = 0;
  }

  /**
   * Construct a bounding box with given location and size
   * @param o is the location of the lower-left corner
   * @param s is the size of the box
   */
  public Box2(Point2 o, Size s) {
    super(s.width, s.height);
    originX = o.x;
    originY = o.y;
    origin = o;
  }

  /**
   * Construct a bounding box with given location, width, and height.
   * @param ox is the x position
   * @param oy is the y position
   * @param width is the width
   * @param height is the height
   */
  public Box2(double ox, double oy, double width, double height) {
    super(width, height);
    originX = ox;
    originY = oy;
  }
  
  /**
   * Return the x position of this rectangle's lower-left corner.
   * @return the x position
   */
  public final double getOriginX() {
    return originX;
  }

  /**
   * Return the y position of this rectangle's lower-left corner.
   * @return the y position
   */
  public final double getOriginY() {
    return originY;
  }

  /**
   * Return the origin point of this rectangle.
   * @return the lower-left corner
   */
  public final Point2 getOrigin() {
    if (origin == null)
      origin = new Point2(originX, originY);
    return origin;
  }

  /**
   * Implement Item.
   * @see Item
   */
  public Box2 asRectangle() {
    return this;
  }
  
  /**
   * Determine whether this rectangle contains a point.
   * @param px is the x-value of the point
   * @param py is the y-value of the point
   * @return <code>true</code> if and only if the rectangle contains the given point
   */
  public boolean containsPoint(double px, double py) {
    // Half-open: the left and bottom edges belong to the box, the right and top do not. Box
    // [0,0,10,10] contains (0,0) but not (10,10).
    return Box2.containsPointInBox(originX, originY, width, height, px, py, false);
  }
  
  /**
   * Determine whether a point is contained in a rectangle.
   * @param ox is the x-position of the box's origin
   * @param oy is the y-position of the box's origin
   * @param w is the box's width
   * @param h is the box's height
   * @param px is the given x-position
   * @param py is the given y-position
   * @return <code>true</code> if and only if the point is contained by the box
   */
  public static boolean containsPointInBoxHalfOpen(
      double ox, double oy, double w, double h, double px, double py) {
    return Box2.containsPointInBox(ox, oy, w, h, px, py, false);
  }
  
  /**
   * Determine whether a point is inside a rectangle.
   * @param ox is the x-position of the box's origin
   * @param oy is the y-position of the box's origin
   * @param w is the box's width
   * @param h is the box's height
   * @param px is the given x-position
   * @param py is the given y-position
   * @param endpointsInclusive is <code>true</code> if the endpoints are part of the box
   * @return <code>true</code> if and only if the point is contained in the box
   */
  public static boolean containsPointInBox(
      double ox, double oy, double w, double h, double px, double py, boolean endpointsInclusive) {
    // A negative w or h makes the box contain no point.
    return endpointsInclusive
      ? px >= ox && px - ox <= w && py >= oy && py - oy <= h
      : px >= ox && px - ox <  w && py >= oy && py - oy <  h;
  }
  
  /**
   * Determine whether a given point is contained in this rectangle.
   * @param p is the point
   * @return <code>true</code> if and only if the point is inside the rectangle
   */
  public boolean containsPoint(Point2 p) {
    return containsPoint(p.x, p.y);
  }
  
  /**
   * Determine whether a given rectangle is contained within this one.
   * @param other is the given rectangle
   * @return <code>true</code> if and only if the given rectangle is contained within this one
   */
  public boolean containsRectangle(Box2 other) {
    return containsBox(other.originX, other.originY, other.width, other.height);
  }
  
  /**
   * Determine whether this rectangle contains a bounding box with given (x,y) pos, width, and height.
   * @param ux is the minimum x value of the bounding box
   * @param uy is the minimum y value of the bounding box
   * @param wu is the width of the bounding box
   * @param hu is the bounding box's height.
   * @return <code>true</code> if and only if the given bounding box is entirely contained in this rectangle
   */
  public boolean containsBox(double ux, double uy, double wu, double hu) {
    // The far corner is tested half-open too, so any box reaching this box's right or top edge,
    // including an equal box of nonzero size, is not contained.
    return containsPoint(ux, uy) && containsPoint(ux + wu, uy + hu);
  }

  /**
   * Determine whether two rectangles overlap.
   * Two rectangles overlap if they contain the same value of any point in the plane.
   * @param a is the first rectangle
   * @param b is the second rectangle
   * @return <code>true</code> if and only if the rectangles overlap
   */
  public static boolean intersects(Box2 a, Box2 b) {
    // Strict comparisons: boxes that only share an edge, such as [0,0,1,1] and [1,0,1,1], do not
    // overlap.
    return  a.originX + a.width  > b.originX &&
            a.originY + a.height > b.originY &&
            a.originX < b.originX + b.width  &&
            a.originY < b.originY + b.height;
  }
  
  public String toString() {
    return "[" + originX + ',' + originY + ',' + width + ',' + height + ']';
  }
  
  public int hashCode() {
    // Folds both origin coordinates into the Size hash; equals compares the same four values.
    long v = Double.doubleToLongBits(originX) >> 1 ^ Double.doubleToLongBits(originY);
    return super.hashCode() << 1 ^ (int)(v ^ v >> 32);
  }
  
  public boolean equals(Object obj) {
    if(this == obj)
      return true;
    if(!(obj instanceof Box2))
      return false;
    Box2 other = (Box2)obj;
    return other.originX == originX
           && other.originY == originY
           && other.width   == width
           && other.height  == height;
  }

  /**
   * Orders by originX, then originY, then by the Size ordering; a non-Box2 argument throws
   * ClassCastException.
   */
  public int compareTo(Object obj) {
    Box2 other = (Box2)obj;
    if(originX < other.originX)
      return -1;
    if(originX > other.originX)
      return 1;
    if(originY < other.originY)
      return -1;
    if(originY > other.originY)
      return 1;
    else
      return super.compareTo(obj);
  }
}
