/*
 * Rates each body with a value clamped to [0, 1]. The value is the body's getHeight plus a term
 * that is larger when the body's getBounds vector keeps pointing the same way between calls and
 * smaller when it turns back. A NodeState per body, kept in a map for the damper's lifetime, holds
 * the last two vectors and cosines. Each evaluate call advances that state one step, so the cosine
 * compares consecutive calls for the same body.
 */
package app.layout.force;

import java.util.HashMap;
import java.util.Map;

class OscillationDamper implements Evaluator {
    private static final double EPSILON = 1.0E-7d;
    private static final double DEFAULT_FLIP_FACTOR_A = 0.01d;
    private static final double DEFAULT_SAME_FACTOR_A = 0.04d;
    private static final double DEFAULT_FLIP_FACTOR_B = 0.01d;
    private static final double DEFAULT_SAME_FACTOR_B = 0.04d;
    public static final double ONE = 1.0d;
    public static final double ZERO = 0.0d;

    double sameFactorPositive;
    double flipFactorPositive;
    double sameFactorNegative;
    double flipFactorNegative;
    private Map states = new HashMap();


    /**
     * The argument order is flip-positive, same-positive, flip-negative, same-negative.
     */
    OscillationDamper() {
        this(0.0099999d,
                0.0399999d,
                DEFAULT_FLIP_FACTOR_B,
                DEFAULT_SAME_FACTOR_B);
    }


    OscillationDamper(final double flipPositiveFactor,
                        final double samePositiveFactor,
                        final double flipNegativeFactor,
                        final double sameNegativeFactor) {
        this.flipFactorNegative = flipNegativeFactor;
        this.sameFactorPositive = samePositiveFactor;
        this.flipFactorPositive = flipPositiveFactor;
        this.sameFactorNegative = sameNegativeFactor;
    }


    public double evaluate(final Body b, final LayoutContext ctx) {
        // Bodies with density exactly 1 get 0, and their state is not advanced.
        if (b.getDensity() == ONE) {
            return ZERO;
        }
        final double osc = oscillationFactor(b);
        // Example: height 0.5 plus 0.03 gives 0.53, and height 0.99 plus 0.04 is clamped to 1.
        double r = Math.max(ZERO, Math.min(b.getHeight() + osc, ONE));
        return r;
    }


    /**
     * Uses the "same" factors when the current and prior cosines share a sign (a zero counts as
     * shared) and the "flip" factors when the signs differ. The sign of the current cosine then
     * picks the positive or negative variant. With the default factors, cosine 0.8 after 0.5 gives
     * about 0.032, while 0.8 after -0.5 gives about 0.008.
     */
    double oscillationFactor(final Body b) {
        final NodeState state = stateOf(b);
        state.update(b.getBounds());
        double f = ZERO;
        double cosa = state.getCosine();
        final double lastCosa = state.getPriorCosine();
        if (lastCosa * cosa >= 0) {
            if (cosa > 0) {
                f = sameFactorPositive * cosa;
            } else {
                f = sameFactorNegative * cosa;
            }
        } else {
            if (cosa > 0) {
                f = flipFactorPositive * cosa;
            } else {
                f = flipFactorNegative * cosa;
            }
        }
        return f;
    }


    /**
     * Creates the state lazily the first time a body is seen; entries are keyed by the Body's
     * equals and hashCode.
     */
    NodeState stateOf(final Body b) {
        NodeState state = (NodeState) states.get(b);
        if (state == null) {
            state = new NodeState();
            states.put(b, state);
        }
        return state;
    }


    static class NodeState {
        private Displacement currentVector = new Point3F();
        private Displacement previousVector = new Point3F();
        private double cosine;
        private double previousCosine;


        /**
         * Returns the same value as getPriorCosine.
         */
        public double getLastCosine() {
            return previousCosine;
        }


        public Point2 getPreviousVector() {
            return previousVector;
        }


        /**
         * Shifts the current vector into the previous slot before copying in the new one, so the
         * cosine always spans the last two updates.
         */
        public void update(final Point2 point) {
            previousVector.setOffset(currentVector.getY());
            previousVector.setMinimum(currentVector.getZ());
            previousVector.setMaximum(currentVector.getMass());
            currentVector.setOffset(point.getY());
            currentVector.setMinimum(point.getZ());
            currentVector.setMaximum(point.getMass());
            computeCosine();
        }


        private void computeCosine() {
            previousCosine = cosine;
            // getX on Point3F is the vector length. On the first update the previous vector is
            // zero, so the cosine is 0.
            final double n1 = currentVector.getX();
            final double n2 = previousVector.getX();
            if (n1 == ZERO || n2 == ZERO) {
                cosine = ZERO;
                return;
            }
            cosine = (currentVector.getY() * previousVector.getY() + currentVector.getZ() * previousVector.getZ() + currentVector.getMass() * previousVector.getMass()) / (n1 * n2);
        }


        public Point2 getVector() {
            return currentVector;
        }


        public double getCosine() {
            return cosine;
        }


        public double getPriorCosine() {
            return previousCosine;
        }
    }
}
