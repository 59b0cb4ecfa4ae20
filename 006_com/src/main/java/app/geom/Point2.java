package app.geom;

/**
 * An immutable point in the plane.
 */
public class Point2 {
    public static final Point2 ORIGIN = new Point2(0, 0);

    public final double x;
    public final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double distance(Point2 p) {
        double dx = p.x - x;
        double dy = p.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Point2))
            return false;
        Point2 p = (Point2) o;
        return p.x == x && p.y == y;
    }

    public int hashCode() {
        long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
        return (int) (bits ^ (bits >>> 32));
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
