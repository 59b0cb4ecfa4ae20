/*
 * Holds the outcome of fitting one FitType to chart data: the sampled curve model, the fitted
 * coefficients, the weighted residual sum of squares and an adjusted R-squared score.
 */
package com.zendeno.frontend.complexity;

import com.jidesoft.chart.model.ChartModel;

public class FitResult {

    /**
     * EMPTY has a null type and null model, zero scores and an empty coefficient array, so code
     * reading it must cope with null from getType() and getModel().
     */
    public static final FitResult EMPTY = new FitResult(null, null, 0.0, 0.0, new double[0]);
    public static final String MODEL_NAME = "fit";

    private FitType type;
    private ChartModel model;
    private double coefficients[];
    private double sumOfSquares;
    private double rSquared;

    public FitResult(FitType type, ChartModel model, double sumOfSquares, double rSquared, double coefficients[]) {
        this.sumOfSquares = sumOfSquares;
        this.rSquared = rSquared;
        this.type = type;
        this.model = model;
        this.coefficients = coefficients;
    }

    public FitType getType() {
        return type;
    }

    public ChartModel getModel() {
        return model;
    }

    public double getSumOfSquares() {
        return sumOfSquares;
    }

    public double getRSquared() {
        return rSquared;
    }

    public double[] getCoefficients() {
        return coefficients;
    }
}
