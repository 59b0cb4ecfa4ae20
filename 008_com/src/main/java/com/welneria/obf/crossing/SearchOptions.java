/*
 * Mutable holder of numeric and boolean search settings with fixed defaults. No setter validates
 * its argument, so negative, zero or very large numbers are stored exactly as given. The three
 * boolean settings all start false. The class only stores and returns values and computes nothing
 * from them.
 */
package com.welneria.obf.crossing;

public class SearchOptions {

    private double distanceLimit = 10d;

    private double stepLength = 15d;

    private double heuristicWeight = 20.0d;

    private boolean allowDiagonal = false;

    /**
     * Default 0.30, the only numeric default here that is not a whole number.
     */
    private double turnFactor = 0.30d;

    private double tolerance = 10d;

    private boolean trace = false;

    private boolean complete = false;

    /**
     * Stored without checks; for example, -5 is kept as -5.
     */
    public void setDistanceLimit(double distanceLimit) {
        this.distanceLimit = distanceLimit;
    }

    public double getDistanceLimit() {
        return distanceLimit;
    }

    public void setStepLength(double stepLength) {
        this.stepLength = stepLength;
    }

    public double getStepLength() {
        return stepLength;
    }

    public void setHeuristicWeight(double heuristicWeight) {
        this.heuristicWeight = heuristicWeight;
    }

    public double getHeuristicWeight() {
        return heuristicWeight;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public double getTolerance() {
        return tolerance;
    }

    /**
     * Any double is accepted, including values above 1 or below 0.
     */
    public void setTurnFactor(double turnFactor) {
        this.turnFactor = turnFactor;
    }

    public double getTurnFactor() {
        return turnFactor;
    }

    public boolean getTrace() {
        return trace;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    public boolean getComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setAllowDiagonal(boolean allowDiagonal) {
        this.allowDiagonal = allowDiagonal;
    }

    public boolean getAllowDiagonal() {
        return allowDiagonal;
    }
}
