/*
 * Force parameters with no time limit, whose error and convergence thresholds both follow one
 * scale value and are recomputed on every setScale call.
 */
package app.layout.force;

public class ScalableForce extends ForceParameters {
    private double scale;


    public ScalableForce() {
        setTimeLimit(Long.MAX_VALUE);
        setScale(1.0);
    }


    public double getScale() {
        return scale;
    }


    public void setScale(double scale) {
        this.scale = scale;
        applyScale(scale);
    }


    // interpolates both thresholds from their maximum at scale 0 to their minimum at scale 1
    private void applyScale(double scale) {
        {
            double min = 0.02, max = 0.5;
            // At scale 0.5 the error threshold is 0.5 - 0.48 * 0.5 = 0.26, and the convergence
            // threshold is 0.2 - 0.18 * 0.5 = 0.11.
            setErrorThreshold(max - (max - min) * scale);
        }
        {
            double min = 0.02, max = 0.2;
            setConvergenceThreshold(max - (max - min) * scale);
        }
    }
}
