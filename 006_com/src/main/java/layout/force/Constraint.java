package layout.force;

/**
 * Rates the progress of a layout run from the average node weight, the
 * iteration count and the elapsed time; a value of 1 means finished.
 */
public class Constraint implements NodeMetric {

    /** First threshold for average node weight. */
    protected double minRatio;
    /** Second threshold for weight spread. */
    protected double minSpeed;

    protected int maxIterations;

    protected long maxTime;

    public Constraint() {
        this(0.05, 0.03);
    }

    public Constraint(double minRatio, double minSpeed) {
        maxIterations = Integer.MAX_VALUE;
        maxTime = Long.MAX_VALUE;
        this.minRatio = minRatio;
        this.minSpeed = minSpeed;
    }

    /**
     * Returns the first threshold value for average node weight.
     */
    public double getMinRatio() {
        return minRatio;
    }

    /**
     * Sets the first threshold value for average node weight.
     */
    public void setMinRatio(double minRatio) {
        this.minRatio = minRatio;
    }

    /**
     * Returns the second threshold value for weight spread.
     */
    public double getMinSpeed() {
        return minSpeed;
    }

    /**
     * Sets the second threshold value for weight spread.
     */
    public void setMinSpeed(double minSpeed) {
        this.minSpeed = minSpeed;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    public void setMaxIterations(int maxIterations) {
        // Zero means no iteration limit.
        if (maxIterations == 0) {
            this.maxIterations = Integer.MAX_VALUE;
            return;
        }
        this.maxIterations = maxIterations;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        // Zero means no time limit.
        if (maxTime == 0) {
            this.maxTime = Long.MAX_VALUE;
            return;
        }
        this.maxTime = maxTime;
    }

    @Override
    public double computeMetric(LayoutContext layoutContext) {
        if (isApplicable(layoutContext)) {
            return 1;
        }
        // Maps average weight linearly, so weight 1 gives 0 and weight minRatio gives 1. Example:
        // minRatio 0.05 and weight 0.525 give 0.5.
        double ratioRange = 1 - minRatio;
        double ratioVal = layoutContext.getGraphState().getAverageWeight();
        double ratioDist = 1 - (ratioVal - minRatio) / ratioRange;
        double iterationDist = 0;
        // Only a finite positive limit contributes. The result is the largest of the weight,
        // iteration and time shares.
        if (maxIterations > 0 && maxIterations < Integer.MAX_VALUE) {
            iterationDist = (double) layoutContext.getIteration() / maxIterations;
        }
        ratioDist = Math.max(ratioDist, iterationDist);
        iterationDist = 0;
        if (maxTime > 0 && maxTime < Long.MAX_VALUE) {
            // The cast requires the layout graph to be a LayoutRunner, otherwise a
            // ClassCastException is thrown.
            iterationDist = (double) ((LayoutRunner) layoutContext.getLayoutGraph()).getElapsedTime() / maxTime;
        }
        ratioDist = Math.max(ratioDist, iterationDist);
        if (ratioDist < 0) {
            ratioDist = 0;
        }
        // Values above 1 are held just below 1, so an exact 1 comes only from isApplicable.
        if (ratioDist > 1) {
            ratioDist = 0.9999999;
        }
        return ratioDist;
    }

    @Override
    public boolean isApplicable(LayoutContext layoutContext) {
        // Finished with fewer than two nodes, past the time or iteration limit, or when both
        // weight and spread are below their thresholds.
        return layoutContext.getGraphState().getGraph().getNodeCount() < 2 ||
                ((LayoutRunner) layoutContext.getLayoutGraph()).getElapsedTime() > maxTime ||
                layoutContext.getIteration() >= maxIterations ||
                (layoutContext.getGraphState().getAverageWeight() < minRatio &&
                    layoutContext.getGraphState().getWeightSpread() < minSpeed);
    }
}
