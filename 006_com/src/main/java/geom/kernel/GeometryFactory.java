/*
 * A KernelFactory that also acts as a Space. It builds Vector points and DefaultRegion rings that
 * are bound to itself.
 */
package geom.kernel;

public class GeometryFactory extends KernelFactory implements Space {

    public GeometryFactory() {
        super();
    }

    public Object pointFromDoubles(double x, double y) {
        Object obj = null;
        return obj;
    }

    /* non-homogeneous */
    public Object pointOf(Number x, Number y) {
        return new Vector(x, y, this);
    }
    /* homogeneous */
    public Object pointOf3D(Number x, Number y, Number w) {
        return new Vector(x, y, w, this);
    }
    public Object regionOf(Object[] points) {
        // syncOrientation is false, so the region is stored with SAME orientation, reversed if
        // needed.
        return new DefaultRegion(points, false, this);
    }
}
