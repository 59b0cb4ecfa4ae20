/*
 * Convenience constructors for RingRegion that default to the shared KernelFactory instance as
 * kernel. When no flag is given, the ring's own orientation is not kept.
 */
package geom.kernel;

public class DefaultRegion extends RingRegion {
    public DefaultRegion(final Object[] points) {
        super(points, false, KernelFactory.getInstance());
    }

    public DefaultRegion(final Object[] points, boolean syncOrientation) {
        super(points, syncOrientation, KernelFactory.getInstance());
    }

    public DefaultRegion(final Object[] points, boolean syncOrientation, GeometryKernel kernel) {
        super(points, syncOrientation, kernel);
    }

}
