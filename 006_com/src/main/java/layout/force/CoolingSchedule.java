package layout.force;

/**
 * Rates the progress of a layout run from node weight and spread, the
 * iteration count and the elapsed time, smoothed over the iterations; a value
 * of 1 means finished.
 */
public class CoolingSchedule implements NodeMetric {

    /** First threshold for average node weight. */
    protected double minRatio;
    /** Second threshold for weight spread. */
    protected double minSpeed;
    /**
     * Carried across calls and reset only while the iteration is below 1.
     */
    private double smoothedEnergy;

    protected int maxIterations;

    protected long maxTime;

    public CoolingSchedule() {
        this(0.03, 0.02);
        maxTime = 30 * 1000;
    }

    public CoolingSchedule(double minRatio, double minSpeed) {
        this.maxIterations = Integer.MAX_VALUE;
        // Default time limit is 30 seconds, as elapsed time is measured in milliseconds.
        this.maxTime = 30 * 1000;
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
        if (layoutContext.getIteration() < 1) {
            smoothedEnergy = 0;
        }
        double ratioRange = 1 - minRatio;
        LayoutData layoutData = layoutContext.getGraphState();
        // Three weighted distances. Example: minRatio 0.03, minSpeed 0.02, weight 0.5 and spread
        // 0.1 give about 0.515, 0.421 and 0.918, which blend to 0.509.
        double rateDist = (1 - layoutData.getAverageWeight()) / ratioRange;
        double spreadRange = 1 - (minRatio + minSpeed);
        double spreadDist = (1 - (layoutData.getAverageWeight() + layoutData.getWeightSpread())) / spreadRange;
        double velocityRange = 1 - minSpeed;
        double velocityDist = (1 - layoutData.getWeightSpread()) / velocityRange;
        double heat = 0.40 * rateDist + 0.50 * spreadDist + 0.10 * velocityDist;
        // Squaring lowers values below 1, e.g. 0.509 becomes about 0.26.
        heat = heat * heat;
        double iterationDist = 0;
        // Only a finite positive limit contributes, and the largest share wins.
        if (maxIterations > 0 && maxIterations < Integer.MAX_VALUE) {
            iterationDist = (double) layoutContext.getIteration() / maxIterations;
        }
        heat = Math.max(heat, iterationDist);
        iterationDist = 0;
        if (maxTime > 0 && maxTime < Long.MAX_VALUE) {
            iterationDist = (double) layoutContext.getElapsedTime() / maxTime;
        }
        heat = Math.max(heat, iterationDist);
        // Each call keeps 60% of the previous value. Example: starting from 0, a constant 0.5
        // gives 0.2, then 0.32.
        smoothedEnergy = smoothedEnergy * 0.6 + 0.4 * heat;
        heat = smoothedEnergy;
        if (heat < 0) {
            heat = 0;
        }
        // Values above 1 are held just below 1, so an exact 1 comes only from isApplicable.
        if (heat > 1) {
            heat = 0.9999999;
        }
        return heat;
    }

    @Override
    public boolean isApplicable(LayoutContext layoutContext) {
        // Finished with fewer than two nodes, past the time or iteration limit, or when both
        // weight and spread are below their thresholds.
        return layoutContext.getGraphState().getGraph().getNodeCount() < 2 ||
                layoutContext.getElapsedTime() > maxTime ||
                layoutContext.getIteration() >= maxIterations ||
                (layoutContext.getGraphState().getAverageWeight() < minRatio &&
                    layoutContext.getGraphState().getWeightSpread() < minSpeed);
    }
}
