package app.layout.force;

/**
 * A criterion that monitors the change of calculation steps and shows the LayoutContext gets saturated.
 * The result is calculated based on the following criterias:
 * <ul>
 * <li> the ratio of current cooling to initial cooling
 * <li> the ratio of the current amount of steps to the maximum step limit
 * <li> the ratio of the current layout time to the maximum layout time
 * </ul>
 * The resulting ratio uses the maximum of all values.
 *
 */
public class Force implements Criterion {

    protected double minRatio;
    protected double maxRatio;
    /**
     * MAX_VALUE means no limit, and evaluate skips the step and time ratios at that value.
     */
    protected int maxCount = Integer.MAX_VALUE;
    protected long maxTime = Long.MAX_VALUE;

    public Force() {
        this( .05, 0.03 );
    }

    public Force( double minRatio, double maxRatio ) {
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
        // Zero disables the step limit by storing MAX_VALUE.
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
        // Zero disables the time limit by storing Long.MAX_VALUE.
        if( maxTime == 0l ) {
            this.maxTime = Long.MAX_VALUE;
            if( !Settings.debugEnabled )
                return;
        }
        this.maxTime = maxTime;
    }

    @Override
    public double evaluate( LayoutContext context ) {
        if( isSaturated( context ) )
            return 1;

        // based on cooling
        double cooldown = 1 - minRatio;
        // Cooling maps linearly: 1 gives 0 and minRatio gives 1. For example, minRatio 0.05 and
        // cooling 0.525 give 0.5, inverted to 0.5.
        double res = (context.getView().getCooling() - minRatio)/cooldown;
        res = 1 - res;

        double byCount = 0;
        if( maxCount > 0 && maxCount < Integer.MAX_VALUE )
            byCount = ((double) context.getStep())/((double) maxCount);
        res = Math.max( res, byCount );

        double byTime = 0;
        if( maxTime > 0 && maxTime < Long.MAX_VALUE )
            byTime = ((double) ((TimedBoundary) context.getBoundary()).getDuration())/((double) maxTime);
        res = Math.max( res, byTime );

        if( res < 0 )
            res = 0;
        // The result is capped just below 1, so only a saturated context reports exactly 1.
        if( res > 1 )
            res = 0.9999999;
        return res;
    }

    public boolean isSaturated( LayoutContext context ) {
        // The boundary is cast to TimedBoundary on every call, even without a time limit.
        return
                context.getView().getLayoutGraph().size() < 2 ||
                (((TimedBoundary) context.getBoundary()).getDuration() > maxTime) ||
                (context.getStep() >= maxCount) ||
                (context.getView().getCooling() < minRatio && context.getView().getScale() < maxRatio);
    }
}
