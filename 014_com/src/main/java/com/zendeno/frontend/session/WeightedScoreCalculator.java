/*
 * Turns weighted yes/no checks and ratio checks, gathered by a subclass in accumulate, into a
 * percentage of the total absolute weight, with an optional logarithmic rescaling.
 */
package com.zendeno.frontend.session;

import java.util.Map;

public abstract class WeightedScoreCalculator {
    private final double offset;
    private final double logScale;
    private final Map<String, Integer> weights;
    private int total;
    protected int score;

    protected abstract void accumulate();

    public WeightedScoreCalculator(Map<String, Integer> weights, double offset) {
        this.weights = weights;
        this.offset = offset;
        total = sumAbsolute(weights);
        // With offset 10, logScale is 100 / ln(11), about 41.7, so a score of 100 maps to 100 and
        // a score of 0 maps to 0.
        logScale = 100.0 / (Math.log(100.0 + offset) - Math.log(offset));
    }

    public int getScore() {
        return score;
    }

    // logarithmic scaling that maps a score of 100 to 100
    public int getLogScore() {
        return (int) (logScale * (Math.log(score + offset) - Math.log(offset)));
    }

    // normalizes the accumulated score to a percentage of the total weight
    protected void computeScore() {
        score = 0;
        accumulate();
        // Example: with weights a=3 and b=-2 the total is 5. Counting a and not counting b adds 3
        // + 2 = 5, which gives 100. Every id passed in must be in the weights map.
        score = (int) (100.0f * score / total);
    }

    protected void addCount(String id) {
        addCounted(true, id);
    }

    protected void addCounted(boolean counted, String id) {
        int weight = weights.get(id);

        if (counted && weight > 0) score += weight;
        else if (!counted && weight < 0) score -= weight;
    }

    protected void addWeighted(int sum, int total, String id) {
        int weight = weights.get(id);
        // The full weight is added when sum is at most total; above that, the weight shrinks by
        // total/sum. For example, sum 10 over total 5 adds half the weight.
        float weigthedCount = 1.0f / Math.max(1.0f, (1.0f * sum) / total);
        score += weigthedCount * weight;
    }

    private static int sumAbsolute(Map<String, Integer> map) {
        int sum = 0;
        for (Integer value : map.values())
            sum += Math.abs(value);
        return sum;
    }

}
