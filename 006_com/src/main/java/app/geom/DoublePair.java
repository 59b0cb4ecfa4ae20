package app.geom;

/**
 * Store two doubles where the meaning depends on context.
 */
public class DoublePair {

  private double dx, dy;

  /**
   * Construct a pair with given x and y components.
   * @param dx is the x dimension
   * @param dy is the y dimension
   */
  public DoublePair(double dx, double dy) {
    this.dx = dx;
    this.dy = dy;
  }

  /**
   * Copy constructor.
   * @param other is the element to copy
   */
  public DoublePair(DoublePair other) {
    dx = other.getDx();
    dy = other.getDy();
  }

  /**
   * Construct a pair with the difference between two points.
   * @param p1 is one point
   * @param p2 is another point
   */
  public DoublePair(Point2 p1, Point2 p2) {
    // Holds p1 - p2, the vector from p2 to p1.
    dx = p1.getX() - p2.getX();
    dy = p1.getY() - p2.getY();
  }

  /**
   * Construct a pair from a point.
   * @param p is the source.
   */
  public DoublePair(Point2 p) {
    dx = p.getX();
    dy = p.getY();
  }

  /**
   * Construct a pair representing a difference between doubles.
   * @param x1 is the x minuend
   * @param y1 is the y minuend
   * @param x2 is the x subtrahend
   * @param y2 is the y subtrahend
   */
  public DoublePair(double x1, double y1, double x2, double y2) {
    this.dx = x1 - x2;
    this.dy = y1 - y2;
  }

  /**
   * Return the x dimension.
   * @return the x dimension
   */
  public double getDx() {
    return dx;
  }

 /**
  * Return the y dimension.
  * @return the y dimension
  */
 public double getDy() {
    return dy;
  }

 /**
  * Normalize the vector.
  */
 public void normalize() {
   // The zero vector is left as is, since dividing by its zero length would give NaN.
   if (dx == 0 && dy == 0)
     return;
   double len = length();
   dx /= len;
   dy /= len;
 }
 
 /**
  * Rotate a pair about the origin. Negates y component.
  * @param radians is the angle to rotate in radians
  * @return the pair rotated about the origin
  */
 public DoublePair rotate(double radians) {
   // Standard rotation, then y is negated: (1,0) rotated by pi/2 gives (0,1), returned as (0,-1).
   double x = Math.cos(radians) * dx - Math.sin(radians) * dy;
   double y = Math.sin(radians) * dx + Math.cos(radians) * dy;
   return new DoublePair(x, -y);
 }
 
 /**
  * Add to this pair.
  * @param other is the pair to add
  */
 public void add(DoublePair other) {
   dx = dx + other.getDx();
   dy = dy + other.getDy();
 }

 /**
  * Return a pair with the sum of two others.
  * @param a is one summand
  * @param b is another summand
  * @return  a DoublePair with the sum of a + b
  */
 public static DoublePair sum(DoublePair a, DoublePair b) {
   // Copies a first so neither argument changes.
   DoublePair res = new DoublePair(a);
   res.add(b);
   return res;
 }

 /**
  * Translate a point by a pair.
  * @param a is the point to translate
  * @param b pair to add to <b>a</b>
  * @return a new point, the result
  */
 public static Point2 translate(Point2 a, DoublePair b) {
   return new Point2(a.getX() + b.getDx(), a.getY() + b.getDy());
 }

 /**
  * Multiply this pair by <b>a</b>
  * @param a is a scalar
  */
 public void scale(double a) {
   dx *= a;
   dy *= a;
 }

 /**
  * Return the length of the this pair
  * @return length of this pair
  */
 public double length() {
   return Math.sqrt(dx*dx + dy*dy);
 }

 /**
  * Return whether two pairs are oriented counter clockwise.
  * @param a is one pair
  * @param b is another pair
  * @return true when the cross product of a and b is greater than zero
  */
 public static boolean isCounterClockwise(DoublePair a, DoublePair b) {
   // Collinear pairs, with a zero cross product, count as not counter-clockwise.
   return a.getDx() * b.getDy() - a.getDy() * b.getDx() > 0;
 }

 /**
 * Return a clone of a pair as an unit length vector.
 * @param v is a pair of doubles
 * @return unit length copy of v
 */
 public static DoublePair normalized(DoublePair v) {
   DoublePair clone = new DoublePair(v.getDx(), v.getDy());
   clone.normalize();
   return clone;
 }
 
 /**
 * Return a clone of this pair as 90 degrees anti-clockwise.
 * @param v is a pair of doubles
 * @return unit length pair anti clockwise 90 degrees to this pair
 */
 public static DoublePair perpendicular(DoublePair v) {
   double len = v.length();
   // A zero-length v gives NaN components, as 0/0 does.
   return new DoublePair(-v.getDy() / len, +v.getDx() / len);
 }

 /**
  * Return the dot product of two vectors.
  * @param a is one pair of doubles
  * @param b is another pair of doubles
  * @return the dot product of <b>a</b> and <b>b</b>,
  * which may be zero if perpendicular.
  */
 public static double dot(DoublePair a, DoublePair b) {
   return a.getDx() * b.getDx() + a.getDy() * b.getDy();
 }

 /**
  * Return the angle between two direction vectors.
  * @param v1 is a vector from the origin to a point
  * @param v2 is a vector from the origin to another point
  * @return the angle between them in the range [0..2pi]
  */
 public static double angleBetween(DoublePair v1, DoublePair v2) {
   // Rounding can push the cosine slightly past 1 or -1, where acos returns NaN, so it is clamped
   // first.
   double angle = Math.acos(Math.max(-1, Math.min(1, dot(v1,v2) / (v1.length() * v2.length()))));
   // The angle runs counter-clockwise from v1 to v2. Collinear vectors take this branch, so equal
   // directions give 2pi rather than 0. Example: (1,0) to (0,-1) gives acos 0 = pi/2, then 3pi/2.
   if (!isCounterClockwise(v1, v2))
     return 2 * Math.PI - angle;
   return angle;
 }

 public String toString() {
   return "X: " + getDx() + " Y: " + getDy();
 }
}
