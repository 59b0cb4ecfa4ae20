package app.layout.force;

/**
 * A criterion that monitors the change of calculation steps and shows the LayoutContext gets saturated.
 * The result is calculated based on the following criterias:
 * <ul>
 * <li> the ratio of current cooling and scale to their limits
 * <li> the ratio of the current amount of steps to the maximum step limit
 * <li> the ratio of the current layout time to the maximum layout time
 * </ul>
 * The resulting ratio uses the maximum of all values.
 * <p/>
 * The ratio is smoothed over consecutive evaluations.
 */
public class SmoothedCriterion implements Criterion {

    protected double minRatio;
    protected double maxRatio;
    protected int maxCount = Integer.MAX_VALUE;
    /**
     * The default time limit is 30000, measured in the units of getElapsedTime.
     */
    protected long maxTime = 30000l;
    /**
     * State carried between evaluate calls, so one instance serves one layout run at a time.
     */
    private double smoothed;

    public SmoothedCriterion() {
        this( 0.03, 0.02 );
        maxTime = 30000l;
    }

    public SmoothedCriterion( double minRatio, double maxRatio ) {
        this.minRatio = minRatio;
        this.maxRatio = maxRatio;
    }

    public double getMinRatio() {
        return minRatio;
    }

    public void setMinRatio( double value ) {
        minRatio = value;
    }

    public double getMaxRatio() {
        return maxRatio;
    }

    public void setMaxRatio( double value ) {
        maxRatio = value;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount( int maxCount ) {
        if( maxCount == 0 ) {
            this.maxCount = Integer.MAX_VALUE;
            if( !Settings.debugEnabled )
                return;
        }
        this.maxCount = maxCount;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime( long maxTime ) {
        if( maxTime == 0l ) {
            this.maxTime = Long.MAX_VALUE;
            if( !Settings.debugEnabled )
                return;
        }
        this.maxTime = maxTime;
    }

    @Override
    public double evaluate( LayoutContext context ) {
        if( isSaturated( context ) ) {
            return 1;
        }
        // At step 0 the smoothing restarts, so an earlier run leaves no trace.
        if( context.getStep() < 1 ) {
            smoothed = 0;
        }

        double res;
        // based on cooling and scale
        double cooldown = 1 - minRatio;
        LayoutView pd = context.getView();
        // c1 is 0 at cooling 1 and reaches 1 at cooling minRatio.
        double c1 = (1 - pd.getCooling())/cooldown;

        double scaledown = 1 - (minRatio + maxRatio);
        // c2 is the combined cooling and scale ratio against the sum of both thresholds.
        double c2 = (1 - (pd.getCooling() + pd.getScale()))/scaledown;

        scaledown = 1 - maxRatio;
        double c3 = (1 - pd.getScale())/scaledown;

        // The weights sum to 1, and squaring keeps early progress low. For example, all terms at
        // 0.5 give 0.5, then 0.25.
        res = 0.4*c1 + 0.5*c2 + 0.1*c3;
        res = res*res;

        double byCount = 0;
        if( maxCount > 0 && maxCount < Integer.MAX_VALUE )
            byCount = ((double) context.getStep())/((double) maxCount);
        res = Math.max( res, byCount );

        double byTime = 0;
        if( maxTime > 0 && maxTime < Long.MAX_VALUE )
            byTime = ((double) context.getElapsedTime())/((double) maxTime);
        res = Math.max( res, byTime );

        // slowly approach a saturated state
        smoothed = 0.6*smoothed + 0.4*res;

        // Exponential smoothing: a constant 1 from 0 yields 0.4, 0.64, 0.784 and so on.
        res = smoothed;

        if( res < 0 )
            res = 0;
        // The result is capped just below 1, so only saturation reports exactly 1.
        if( res > 1 )
            res = 0.9999999;
        return res;
    }

    /**
     * A saturated evaluate returns 1 without updating the smoothed value.
     */
    public boolean isSaturated( LayoutContext context ) {
        return context.getView().getLayoutGraph().size() < 2 ||
                context.getElapsedTime() > maxTime ||
                context.getStep() >= maxCount ||
                (context.getView().getCooling() < minRatio && context.getView().getScale() < maxRatio);
    }
}
