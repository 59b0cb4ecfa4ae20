/*
 * Plain mutable pair of x and y doubles with no behaviour.
 */
package app.bus.router;

class Vector2 {

    public double x;
    public double y;
}
