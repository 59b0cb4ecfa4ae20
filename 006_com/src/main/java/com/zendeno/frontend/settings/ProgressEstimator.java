/*
 * Turns a set of weighted settings into a progress value from 0 to 100 and a logarithmic overhead
 * figure. Subclasses add weights in computeProgress, and updateProgress resets the sum, runs that
 * method and divides by the total absolute weight.
 */
package com.zendeno.frontend.settings;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class ProgressEstimator {
    private final Map weights;
    private final double offset;
    private final double scale;
    private int totalWeight;
    protected int progress;

    protected abstract void computeProgress();

    public ProgressEstimator(Map weights, double offset) {
        this.weights = weights;
        this.offset = offset;

        totalWeight = totalAbsWeight(weights);
        // With offset 30, scale is 100/ln(130/30), about 68.2, so progress 100 maps to overhead
        // 100 and progress 32 maps to about 49.
        scale = 100d / ((Math.log(100d + offset) - Math.log(offset)));
    }

    public int getProgress() {
        return progress;
    }

    public int getEstimatedOverhead() {
        return (int) (scale * (Math.log(progress + offset) - Math.log(offset)));
    }

    protected void updateProgress() {
        progress = 0;
        computeProgress();
        this.progress = (int) (progress * 100f / totalWeight);
    }

    protected void addEntry(String name) {
        addSignedEntry(true, name);
    }

    protected void addSignedEntry(boolean enabled, String name) {
        // The name must be a key of the weights map. A positive weight counts when enabled, and a
        // negative one counts by its absolute value when disabled.
        int weight = ((Integer) weights.get(name)).intValue();
        if (enabled && weight > 0)
            progress += weight;
        else if (!enabled && weight < 0)
            progress += -weight;
    }

    protected void addScaledEntry(int explicitScale, int implicitScale, String name) {
        int weight = ((Integer) weights.get(name)).intValue();
        float scale = 1f / Math.max(1f, explicitScale * 1f / implicitScale);
        progress += scale * weight;
    }

    private static int totalAbsWeight(Map weights) {
        int result = 0;
        Collection values = weights.values();
        for (Iterator it = values.iterator(); it.hasNext();) {
            int weight = ((Integer) it.next()).intValue();
            result += Math.abs(weight);
        }
        return result;
    }
}
