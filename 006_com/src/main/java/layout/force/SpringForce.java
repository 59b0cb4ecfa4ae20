package layout.force;

/**
 * Force that stretches the layout towards a desired aspect ratio.
 */
class SpringForce implements ForceCalculator {

    /** Desired ratio of horizontal to vertical spread. */
    private double stiffness;

    SpringForce(double stiffness) {
        this.stiffness = stiffness;
    }

    SpringForce() {
        this(0.2);
    }

    @Override
    public Vector2 calculate(LayoutState state, LayoutContext layoutContext, MutableVector3 result) {
        Vector2 center = state.getCenter();
        double stretch = computeStep(layoutContext);
        // Nothing is added when the step is NaN, infinite or below 1e-7. For example, a zero
        // vertical spread makes the ratio infinite and the step 0.
        if (Double.isNaN(stretch) || Double.isInfinite(stretch) || stretch < 1e-7) {
            return result;
        }
        Vector2 graphCenter = layoutContext.getGraphState().getCenter();
        center.interpolate(graphCenter, result);
        // Multiplies x by the step and divides y by it, written as an addition to result. Example:
        // step 2 turns (3, 4) into (6, 2).
        result.add(
                result.getX() * stretch - result.getX(),
                    result.getY() / stretch - result.getY(), 0);
        return result;
    }

    public void setStiffness(double stiffness) {
        this.stiffness = stiffness;
    }

    public double getStiffness() {
        return stiffness;
    }

    /**
     * Example: stiffness 0.2 and spreads 2 by 5 give ratio 0.4 and a step of sqrt(0.5), about
     * 0.707.
     */
    double computeStep(LayoutContext layoutContext) {
        double ratio =
                (layoutContext.getGraphState().getSpreadX()) /
                    layoutContext.getGraphState().getSpreadY();
        return Math.sqrt(stiffness / ratio);
    }
}
