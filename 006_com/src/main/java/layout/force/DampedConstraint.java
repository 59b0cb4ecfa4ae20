/*
 * Extends Constraint so that one damping value sets both stop thresholds. It starts with no time
 * limit and a damping of 1.
 */
package layout.force;

/**
 * A Constraint whose thresholds follow a damping value.
 */
public class DampedConstraint extends Constraint {

    private double damping;

    public DampedConstraint() {
        setMaxTime(Long.MAX_VALUE);
        setDamping(1);
    }

    public double getDamping() {
        return damping;
    }

    public void setDamping(double damping) {
        this.damping = damping;
        updateThresholds(damping);
    }

    /**
     * Moves each threshold linearly from its upper bound at damping 0 down to 0.02 at damping 1.
     * Damping 0.5 gives minRatio 0.26 and minSpeed 0.11.
     */
    private void updateThresholds(double damping) {
        double lb = 0.02;
        double ubRatio = 0.5;
        double ratioVal = (ubRatio - lb) * damping;
        setMinRatio(ubRatio - ratioVal);

        lb = 0.02;
        double ubSpeed = 0.2;
        double range = (ubSpeed - lb) * damping;
        setMinSpeed(ubSpeed - range);
    }

}
