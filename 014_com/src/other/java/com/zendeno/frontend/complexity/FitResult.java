/*
 * Holds the outcome of one fit: its type, the sampled curve for drawing, the weighted squared
 * error, the R² score and the fitted parameters. All values are set in the constructor and only
 * read afterwards.
 */
package com.zendeno.frontend.complexity;

import com.jidesoft.chart.model.ChartModel;

public class FitResult {
    /**
     * Placeholder with a null type and model; the fit combo box renders a null type as a message
     * instead of a score.
     */
    public static final FitResult EMPTY = new FitResult(null, null, 0.0, 0.0, new double[0]);

    public static final String FIT_NAME = "fit";

    private FitType type;
    private ChartModel model;
    /**
     * The same array reference is stored and returned, so a change made through either side is
     * seen by both.
     */
    private double[] parameters;
    private double sumSquaredError;
    private double rSquared;

    public FitResult(FitType type, ChartModel model, double sumSquaredError, double rSquared, double[] parameters) {
        this.sumSquaredError = sumSquaredError;
        this.rSquared = rSquared;
        this.type = type;
        this.model = model;
        this.parameters = parameters;
    }

    public FitType getType() {
        return type;
    }

    public ChartModel getModel() {
        return model;
    }

    public double getSumSquaredError() {
        return sumSquaredError;
    }

    public double getRSquared() {
        return rSquared;
    }

    public double[] getParameters() {
        return parameters;
    }
}
