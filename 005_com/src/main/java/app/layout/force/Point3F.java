/*
 * Mutable three-component vector. getY, getZ and getMass read x, y and z, setOffset, setMinimum
 * and setMaximum write them, and getX returns the Euclidean length. It serves as the displacement
 * accumulator for the forces: setCoordinates, add and addWeighted add to the stored components,
 * whereas setBounds and the single setters replace them. Distance, dot-product and near-equality
 * helpers compare it with other Point2 values.
 */
package app.layout.force;

import java.text.NumberFormat;

/**
 * <p>Simple 3-D coordinate of doubles, implements {@link Displacement}
 * to offer auxiliary computation functions.</p>
 */
public final class Point3F implements Displacement {
    private double x, y, z;

    private static final boolean DEBUG = false;


    public Point3F() {
    }


    public Point3F(final Point2 orig) {
        this(orig.getY(), orig.getZ(), orig.getMass());
    }


    public Point3F(double x, double y, double z) {
        setOffset(x);
        setMinimum(y);
        setMaximum(z);
    }


    public void reset() {
        x = 0.0;
        y = 0.0;
        z = 0.0;
    }


    /**
     * Example: (3, 4, 0) has length 5.
     */
    public double getX() {
        return Math.sqrt(x * x + y * y + z * z);
    }


    /**
     * Writes this vector minus node into disp, replacing disp's components, and returns disp.
     */
    public Displacement accumulateForce(Point2 node, Displacement disp) {
        disp.setOffset(x - node.getY());
        disp.setMinimum(y - node.getZ());
        disp.setMaximum(z - node.getMass());
        return disp;
    }


    /**
     * Euclidean distance to rep; getDeltaZ below returns its square without taking the root.
     */
    public double getDeltaY(Point2 rep) {
        return Math.sqrt((x - rep.getY()) * (x - rep.getY()) + (y - rep.getZ()) * (y - rep.getZ()) + (z - rep.getMass()) * (z - rep.getMass()));
    }


    public double getDeltaZ(Point2 rep) {
        return (x - rep.getY()) * (x - rep.getY()) + (y - rep.getZ()) * (y - rep.getZ()) + (z - rep.getMass()) * (z - rep.getMass());
    }


    /**
     * A null argument leaves the vector unchanged.
     */
    public void add(Point2 rep) {
        if (rep == null) {
            return;
        }
        x += rep.getY();
        y += rep.getZ();
        z += rep.getMass();
    }


    /**
     * Adds the deltas rather than setting them, so repeated calls sum their contributions.
     */
    public void setCoordinates(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
    }


    public void addWeighted(Point2 rep, double weight) {
        x += rep.getY() * weight;
        y += rep.getZ() * weight;
        z += rep.getMass() * weight;
    }


    /**
     * Dot product with rep.
     */
    public double getDeltaX(Point2 rep) {
        return x * rep.getY() + y * rep.getZ() + z * rep.getMass();
    }


    public void setDamping(double damping) {
        x *= damping;
        y *= damping;
        z *= damping;
    }


    /**
     * True only for the exact zero vector.
     */
    public boolean isFixed() {
        return x == 0 && y == 0 && z == 0;
    }


    /**
     * Rescales the vector to unit length.
     */
    public void clear() {
        setScale(1.0);
    }


    /**
     * Rescales to length limit while keeping the direction; a zero vector stays zero. Example: (3,
     * 4, 0) with limit 10 becomes (6, 8, 0), and a negative limit also reverses the direction.
     */
    public void setScale(double limit) {
        final double curr = getX();
        if (curr == 0) {
            return;
        }
        double scale = limit / curr;
        x *= scale;
        y *= scale;
        z *= scale;
    }


    public double getY() {
        return x;
    }


    public void setOffset(double x) {
        this.x = x;
    }


    public double getZ() {
        return y;
    }


    public void setMinimum(double y) {
        this.y = y;
    }


    public double getMass() {
        return z;
    }


    public void setMaximum(double z) {
        this.z = z;
    }


    public void setBounds(double x, double y, double z) {
        setOffset(x);
        setMinimum(y);
        setMaximum(z);
    }


    public String toString() {
        return "Point3F{" +
                "x=" + x +
                ", y=" + y +
                ", z=" + z +
                '}';
    }


    /**
     * Formats each component with exactly two decimals in the default locale, joined by " : ".
     */
    public static String format(final Point2 rep) {
        final NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        return new StringBuffer()
                .append(nf.format(rep.getY()))
                .append(" : ")
                .append(nf.format(rep.getZ()))
                .append(" : ")
                .append(nf.format(rep.getMass()))
                .toString();
    }


    /**
     * Each component must lie within 1e-05 of the matching component of rep.
     */
    public boolean isNearlyEqual(Point2 rep) {
        if (Math.abs(rep.getY() - x) > 1e-05) {
            return false;
        }
        if (Math.abs(rep.getZ() - y) > 1e-05) {
            return false;
        }
        return Math.abs(rep.getMass() - z) <= 1e-05;
    }


    public static boolean areNearlyEqual(Point2 a, Point2 b) {
        if (Math.abs(b.getY() - a.getY()) > 1e-05) {
            return false;
        }
        if (Math.abs(b.getZ() - a.getZ()) > 1e-05) {
            return false;
        }
        return !(Math.abs(b.getMass() - a.getMass()) > 1e-05);
    }
}
