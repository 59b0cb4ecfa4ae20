/*
 * Writes a damping term into the z component of the displacement it is given and returns that same
 * object, leaving x and y as they were. The term is the body's z position, negated, times
 * MathUtil.power of the context temperature and the mode. The factory returns the nested subclass,
 * which runs the same computation and then scales the result by its factor for fixed bodies.
 */
package app.layout.force;

class DampedForce implements Modifier2 {
    private int mode = 1;


    public static DampedForce create(boolean clockwork) {
        return clockwork ? new ConditionalForce() : new DampedForce();
    }


    public Point2 apply(Body body, LayoutContext ctx, final Displacement body2) {
        final Point2 p = body.getPosition();
        double damping = -p.getZ() * MathUtil.power(ctx.getTemperature(), mode);
        body2.setZ(damping);
        return body2;
    }


    public void setMode(int mode) {
        this.mode = mode;
    }


    public int getMode() {
        return mode;
    }


    public static class ConditionalForce extends DampedForce {
        private double factor = 1.0;


        public double getFactor() {
            return factor;
        }


        public void setFactor(double factor) {
            this.factor = factor;
        }


        public Point2 apply(Body body, LayoutContext ctx, final Displacement body2) {
            // The parent writes into body2 in place, so its return value is not needed.
            super.apply(body, ctx, body2);
            if (body.isFixed()) {
                body2.scale(factor);
            }
            return body2;
        }
    }
}
