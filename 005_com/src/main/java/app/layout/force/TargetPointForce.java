/*
 * Pulls a body toward a target point on the getY and getZ components once the body lies beyond the
 * threshold idealLength - stiffness. That distance is measured with the getZ offset divided by
 * extent / idealLength. The pull is (distance - threshold) / stiffness along the direction to the
 * target, and the third component is set to 0.
 */
package app.layout.force;

public class TargetPointForce implements Modifier2 {
    private double stiffness;
    private double idealLength;
    private double extent;
    private Point2 target;


    /**
     * With all parameters zero, computeForce returns disp unchanged until stiffness and
     * idealLength are set.
     */
    public TargetPointForce() {
        this.stiffness = 0.0d;
        this.idealLength = 0.0d;
        this.extent = 0.0d;
        this.target = new Point3F();
    }


    public TargetPointForce(final Point2 target,
                            final double stiffness,
                            final double idealLength,
                            final double extent) {
        this.stiffness = stiffness;
        this.idealLength = idealLength;
        this.extent = extent;
        this.target = target;
    }


    public double getStiffness() {
        return stiffness;
    }


    public void setStiffness(final double stiffness) {
        this.stiffness = stiffness;
    }


    public double getIdealLength() {
        return idealLength;
    }


    public void setIdealLength(final double idealLength) {
        this.idealLength = idealLength;
    }


    public double getExtent() {
        return extent;
    }


    public void setExtent(final double extent) {
        this.extent = extent;
    }


    public Point2 getTarget() {
        return target;
    }


    public void setTarget(final Point2 target) {
        this.target = target;
    }


    public Point2 computeForce(final Body b, final LayoutContext ctx, final Displacement disp) {
        final Point2 layout = b.getLayout();
        final double r = extent / idealLength;
        final double dx = target.getY() - layout.getY();
        // Dividing by r stretches or squeezes the second axis, so the threshold region is an
        // ellipse; multiplying by r below maps the push back.
        final double dy = (target.getZ() - layout.getZ()) / r;
        final double dist = Math.sqrt(dx * dx + dy * dy);
        final double x = idealLength - stiffness;
        // When the parameters are unusable or the body is within the threshold, disp is returned
        // as received, not zeroed.
        if (stiffness <= 0.0d || x <= 0.0d || dist < x) {
            return disp;
        }
        // Example: target (0, 0), body at (-300, 0), extent = idealLength = 200 and stiffness 50
        // give r 1, dist 300, threshold 150, force 3 and a push of (3, 0, 0).
        final double force = (dist - x) / stiffness;
        final double dsx = dx / dist * force;
        final double dsy = dy / dist * force * r;
        disp.setOffset(dsx);
        disp.setMinimum(dsy);
        disp.setMaximum(0.0d);
        return disp;
    }
}
