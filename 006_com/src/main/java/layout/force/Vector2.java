/*
 * Read-only vector contract with x, y and z coordinates, plus distance, dot, cross and
 * interpolation.
 */
package layout.force;

public interface Vector2 {
    double distance(Vector2 v);

    double length();

    MutableVector3 interpolate(Vector2 v, MutableVector3 result);

    double dot(Vector2 v);

    double cross(Vector2 v);

    double getX();

    double getY();

    double getZ();

    boolean isZero();
}
