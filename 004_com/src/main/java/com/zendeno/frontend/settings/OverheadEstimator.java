/*
 * Base for overhead estimates that add named weights into a raw score, normalize it to a
 * percentage of all absolute weights, and map that onto a logarithmic 0 to 100 scale. Subclasses
 * implement accumulate with addWeight and addScaledWeight calls, and compute must run before
 * getScore or getEstimate return anything but zero.
 */
package com.zendeno.frontend.settings;

import java.util.Map;

public abstract class OverheadEstimator {
    private final Map<String, Integer> weights;
    private final double offset;
    private int totalWeight;
    protected int score;
    private final double scale;

    protected abstract void accumulate();

    public OverheadEstimator(Map<String, Integer> weights, double offset) {
        this.weights = weights;
        this.offset = offset;
        this.totalWeight = sumAbsWeights(weights);
        // maps a score of 100 to an estimate of 100 on a logarithmic scale
        scale = 100 / (Math.log(100 + offset) - Math.log(offset));
    }

    public int getScore() {
        return score;
    }

    public int getEstimate() {
        // With offset 30, scale is about 68.2, so a score of 10 gives 68.2 × ln(40/30) ≈ 19.6,
        // cast down to 19; 0 gives 0 and 100 gives 100.
        double estimate = scale * (Math.log(score + offset) - Math.log(offset));
        return (int) estimate;
    }

    protected void compute() {
        score = 0;
        accumulate();
        // normalize to a percentage of the total weight
        score = (int) (100f * score / totalWeight);
    }

    protected void addWeight(String name) {
        addWeight(true, name);
    }

    protected void addWeight(boolean activated, String name) {
        // The name must be a key of the weights map. A positive weight counts when activated, and
        // a negative one counts by its magnitude when not activated.
        int w = weights.get(name);
        if (activated && w > 0)
            score += w;
        else if (!activated && w < 0)
            score += -w;
    }

    protected void addScaledWeight(int num, int base, String name) {
        int w = weights.get(name);
        // Dividing by num/base, floored at 1, shrinks the weight as num grows: with base 1 and
        // weight 100, num 0 or 1 adds 100 and num 4 adds 25.
        float scaleFactor = 1f / Math.max(1, 1f * num / base);
        score += scaleFactor * w;
    }

    private static int sumAbsWeights(Map<String, Integer> weights) {
        int totalWeight = 0;
        for (Integer weight : weights.values())
            totalWeight += Math.abs(weight);
        return totalWeight;
    }
}
