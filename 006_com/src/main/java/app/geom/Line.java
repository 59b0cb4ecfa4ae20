package app.geom;

/**
* Represent a line in two dimensions by its implicit form.
*/
public class Line {
  /**
   * Coefficients or x differences within this tolerance count as zero, so nearly vertical or
   * nearly horizontal lines are treated as exactly so.
   */
  private static final double TOLERANCE = 0.00001;
	
  private double coefficientA;
  private double coefficientB;
  private double coefficientC;
  
  /**
   * Construct a line from an anchor point and direction.
   * @param p is the point
   * @param dir is the direction
   */
  public Line(Point2 p, DoublePair dir) {
    // The second point is p moved by dir; a dir whose x part is within TOLERANCE yields a vertical
    // line.
    this(p, DoublePair.translate(p, dir));
  }
  
  /**
   * Construct a line from two points.
   * @param p1 is one point
   * @param p2 is another point
   */
  public Line(Point2 p1, Point2 p2) {
    // vertical line
    if (nearlyEqual(p1.getX(), p2.getX())) {
      // Stored as 1*x + 0*y - x1 = 0. Two equal points also land here, giving a vertical line
      // through p1.
      coefficientA = 1.0;
      coefficientB = 0.0;
      coefficientC = -p1.getX();
    }
    else {
      // Non-vertical lines always have b = -1, so a*x - y + c = 0 means y = a*x + c. Example:
      // (0,1) and (2,5) give a = 2, c = 1.
      coefficientB = -1.0;

      double m = (p2.getY() - p1.getY()) / (p2.getX() - p1.getX());
      double b = p1.getY() - m * p1.getX();

      coefficientA = m;
      coefficientC = b;
    }
  }

  public double getCoefficientA() {
    return coefficientA;
  }
  
  public double getCoefficientB() {
    return coefficientB;
  }
  
  public double getCoefficientC() {
    return coefficientC;
  }

  public String toString() {
    return "a: " + coefficientA + " b: " + coefficientB + " c: " + coefficientC;
  }
  
  /**
   * Return a point on this line with the same x value as p.
   * @param p is a reference point
   * @return point on this line or null if vertical
   */
  public Point2 pointAtX(Point2 p) {
    if (isZero(coefficientB))
      return null;

      double y = (- coefficientA * p.getX() - coefficientC) / coefficientB;

      return new Point2(p.getX(), y);
  }

  /**
   * Return a point on this line with the same y value as p.
   * @param p is a reference point
   * @return point on this line with the same y coordinate as p or null if horizontal
   */
  public Point2 pointAtY(Point2 p) {
    if (isZero(coefficientA))
      return null;
    double x = (- coefficientB * p.getY() - coefficientC) / coefficientA;

    return new Point2(x, p.getY());
  }

  /**
   * Return the point at which two lines intersect.
   * @param a is one line
   * @param b is another line
   * @return intersection point of both lines or null if both are horizontal or both are vertical
   */
  public static Point2 intersect(Line a, Line b) {
    // both horizontal -> no intersection
    if (isZero(a.getCoefficientA()) && isZero(b.getCoefficientA()))
      return null;

    // both vertical -> no intersection
    if (isZero(a.getCoefficientB()) && isZero(b.getCoefficientB()))
      return null;

    // swap aliases to ensure the second is not vertical
    if (isZero(b.getCoefficientB())) {
      // After the swap only a can be vertical.
      Line temp = a;
      a = b; b = temp;
    }

    // Line a rewritten as m*x + l*y = r.
    double m = a.getCoefficientA();
    double l = a.getCoefficientB();
    double r = - a.getCoefficientC();

    if (!isZero(m)) {
      // Eliminates x by subtracting b's equation scaled by bA/m; n is the remaining y coefficient.
      double n = b.getCoefficientB() - (b.getCoefficientA() / m) * l;
      double p = (-b.getCoefficientC() - (b.getCoefficientA() / m) * r) / n;
      return new Point2((r - p * l) / m, p);
    }
    else {
      // Line a is horizontal here, so l is -1 from the constructor and y = -r; b cannot also be
      // horizontal, so dividing by its a coefficient is defined.
      double y = r / l;
      double x = (b.getCoefficientC() + b.getCoefficientB() * y) / (-b.getCoefficientA());
      return new Point2(x, y);
    }
  }
  
  private static boolean isZero(double d) {
    return nearlyEqual(d, 0);
  }
  
  private static boolean nearlyEqual(double d1, double d2) {
    return Math.abs(d1 - d2) < TOLERANCE;
  }
}
