/*
 * Mutable three-component double vector that serves as both a force result and an accumulator;
 * callers reset one instance and add into it instead of allocating new ones. The arithmetic
 * methods change this object in place. The distance and difference methods read the other Point3
 * without changing it. The two equality checks compare each axis separately against 0.00001.
 */
package layout.force;

import java.text.NumberFormat;

public final class Point3F implements AbstractOverheadPage {
  private double x;
  private double y;
  private double z;
  private static final boolean DEBUG_ENABLED = false;

  public Point3F() {}

  public Point3F(Point3 v) {
    this(v.getX(), v.getY(), v.getZ());
  }

  public Point3F(double x, double y, double z) {
    setX(x);
    setY(y);
    setZ(z);
  }

  public void reset() {
    x = 0.0;
    y = 0.0;
    z = 0.0;
  }
  
  public double length() {
    return Math.sqrt(x * x + y * y + z * z);
  }

  /**
   * diffResult may be this object itself, since each coordinate is computed only from its own
   * components.
   */
  public AbstractOverheadPage differenceInto(Point3 v, AbstractOverheadPage diffResult) {
    diffResult.setX(this.x - v.getX());
    diffResult.setY(this.y - v.getY());
    diffResult.setZ(this.z - v.getZ());
    return diffResult;
  }

  public double distanceTo(Point3 v) {
    return Math.sqrt(
        (this.x - v.getX()) * (this.x - v.getX()) +
        (this.y - v.getY()) * (this.y - v.getY()) +
        (this.z - v.getZ()) * (this.z - v.getZ()));
  }

  /**
   * Skips the square root, which is enough when distances are only compared.
   */
  public double squaredDistanceTo(Point3 v) {
      return
          (this.x - v.getX()) * (this.x - v.getX()) +
          (this.y - v.getY()) * (this.y - v.getY()) +
          (this.z - v.getZ()) * (this.z - v.getZ());
  }

  /**
   * A null argument is ignored, so a force that returns null adds nothing.
   */
  public void add(Point3 v) {
    if (v == null) {
      return;
    }
    x += v.getX();
    y += v.getY();
    z += v.getZ();
  }

  public void add(double x1, double y1, double z1) {
    this.x += x1;
    this.y += y1;
    this.z += z1;
  }

  /**
   * For example, (1,2,0) with v = (2,0,0) and s = 0.5 becomes (2,2,0).
   */
  public void addScaled(Point3 v, double s) {
    this.x += v.getX() * s;
    this.y += v.getY() * s;
    this.z += v.getZ() * s;
  }

  public double dot(Point3 v) {
    return (this.x * v.getX() + this.y * v.getY() + this.z * v.getZ());
  }

  public void scale(double s) {
    x *= s;
    y *= s;
    z *= s;
  }

  public boolean isZero() {
    return (x == 0.0) && (y == 0.0) && (z == 0.0);
  }
  
  public void normalize() {
    setLength(1.0);
  }

  /**
   * A zero vector is left as it is, so normalize on zero yields zero rather than NaN. For example,
   * (3,4,0) with l = 10 has length 5, giving s = 2 and the result (6,8,0).
   */
  public void setLength(double l) {
    double len = length();
    if (len == 0.0) {
      return;
    }

    double s = l / len;
    x *= s;
    y *= s;
    z *= s;
  }

  public double getX() {
    return x;
  }

  public void setX(double x) {
    this.x = x;
  }

  public double getY() {
    return y;
  }

  public void setY(double y) {
    this.y = y;
  }

  public double getZ() {
    return z;
  }

  public void setZ(double z) {
    this.z = z;
  }

  public void set(double x, double y, double z) {
    setX(x);
    setY(y);
    setZ(z);
  }

  public String toString() {
    return "Point3F{"
           + "x=" + x
           + ", y=" + y
           + ", z=" + z
           + '}';
  }

  /**
   * Always prints exactly two fraction digits, using the default locale's separators. For example,
   * (1.5, 2, 0) prints as "1.50 : 2.00 : 0.00" where the decimal mark is a dot.
   */
  public static String format(Point3 c) {
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMaximumFractionDigits(2);
    nf.setMinimumFractionDigits(2);   
    return nf.format(c.getX()) + " : " + nf.format(c.getY()) + " : " + nf.format(c.getZ());
  }

  /**
   * The tolerance applies to each axis, not to the Euclidean distance. For example, differences of
   * 0.000008 on every axis pass even though the distance is about 0.0000139.
   */
  public boolean approximatelyEquals(Point3 other) {
    final double delta = 0.00001d;
    if (Math.abs(other.getX() - this.getX()) > delta) {
      return false;
    }
    if (Math.abs(other.getY() - this.getY()) > delta) {
      return false;
    }
    if (Math.abs(other.getZ() - this.getZ()) > delta) {
      return false;
    }
    return true;
  }

  public static boolean approximatelyEqual(Point3 a, Point3 b) {
    final double delta = 0.00001d;
    if (Math.abs(b.getX() - a.getX()) > delta) {
      return false;
    }
    if (Math.abs(b.getY() - a.getY()) > delta) {
      return false;
    }
    if (Math.abs(b.getZ() - a.getZ()) > delta) {
      return false;
    }
    return true;
  }
}
