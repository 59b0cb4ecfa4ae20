/*
 * Computes a factor k as the square root of stiffness divided by the view's minimum length over
 * its damping. It then turns the body's offset from the view center into a displacement: x is
 * scaled by k - 1 and y by 1/k - 1.
 */
package app.layout.force;

/**
 * Displaces a body relative to the view's center by a factor derived from the stiffness.
 */
class SpringForce implements Modifier2 {
    private double stiffness;

    SpringForce(double stiffness) {
        this.stiffness = stiffness;
    }

    SpringForce() {
        this(0.2);
    }

    public Point2 apply(Body body, LayoutContext ctx, Displacement vectorOut) {
        Point2 temp = body.getPosition();
        final double k = computeLength(ctx);

        // A k that is NaN, infinite or below 1e-07 returns vectorOut untouched, which also keeps
        // the y division away from near-zero divisors.
        if (Double.isNaN(k) || Double.isInfinite(k) || (k < 1e-07)) {
            return vectorOut;
        }

        // The offset from the view center is written into vectorOut, which the next line reads
        // back.
        temp.subtract(ctx.getView().getCenter(), vectorOut);

        // Example: k = 2 and an offset of (4, 4) give (4 * 2 - 4, 4 / 2 - 4) = (4, -2).
        vectorOut.set(vectorOut.getX() * k - vectorOut.getX(), vectorOut.getY() / k - vectorOut.getY(), 0);
        return vectorOut;
    }

    public void setStiffness(double stiffness) {
        this.stiffness = stiffness;
    }

    public double getStiffness() {
        return stiffness;
    }

    double computeLength(LayoutContext ctx) {
        // With stiffness 0.2, minimum length 10 and damping 2, mTotal is 5 and k is sqrt(0.04) =
        // 0.2.
        double mTotal = ctx.getView().getMinLength() / ctx.getView().getDamping();
        return Math.sqrt(stiffness / mTotal);
    }
}
