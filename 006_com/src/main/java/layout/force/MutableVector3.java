/*
 * Mutable vector contract that extends Vector2 with in-place setters and arithmetic, usable as an
 * output buffer for calculate and interpolate.
 */
package layout.force;

public interface MutableVector3 extends Vector2 {

    void zero();

    void set(Vector2 v);

    void setCoords(double x, double y, double z);

    void addScaled(Vector2 v, double factor);

    void negate();

    void scale(double factor);

    void setX(double x);

    void setY(double y);

    void setZ(double z);

    void add(double x, double y, double z);

    void setLength(double maxLength);


}
