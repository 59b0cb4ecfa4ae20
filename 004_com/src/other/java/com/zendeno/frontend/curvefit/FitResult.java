/*
 * Holds the outcome of fitting one curve type. That outcome is the type, a sampled chart model of
 * the fitted curve, the weighted sum of squared errors, the R-squared score and the fitted
 * coefficients, all set once at construction.
 */
package com.zendeno.frontend.curvefit;

import com.jidesoft.chart.model.ChartModel;

/**
 * The results of curve fitting.
 */
public class FitResult {

    /**
     * Has a null type and model, zero error and score, and an empty coefficient array.
     */
    public static final FitResult EMPTY = new FitResult(null, null, 0.0, 0.0, new double[0]);
    public static final String FIT_NAME = "fit";

    private FitType type;
    private ChartModel model;
    private double[] coefficients;
    private double sumOfSquares;
    private double rSquared;

    public FitResult(FitType type, ChartModel model, double sumOfSquares, double rSquared, double[] coefficients) {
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
