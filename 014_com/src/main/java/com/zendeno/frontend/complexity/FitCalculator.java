/*
 * Fits each FitType curve to the weighted points of a complexity chart and stores the results on a
 * ComplexityChartData. fitAll runs the constant fit first and uses its squared error as the
 * baseline for scoring every other type, then selects the type with the highest positive R². For
 * each type, fitParameters runs a Levenberg-Marquardt curve fit over the points that type accepts,
 * and computeFit samples the fitted curve for drawing and scores it against the same points. Each
 * point's Z position is its weight in both the fit and the score.
 */
package com.zendeno.frontend.complexity;

import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Chartable3D;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.range.Range;

import java.util.Collection;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.CurveFitter;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;
import org.apache.commons.math.optimization.general.LevenbergMarquardtOptimizer;

public class FitCalculator {

    public static final int MIN_DATA_POINTS = 3;
    /**
     * Number of evenly spaced x values at which a fitted curve is sampled for drawing; sampleCurve
     * needs at least two.
     */
    private static final int CURVE_SAMPLES = 200;
    public static final int MIN_FIT_POINTS = 3;

    /**
     * Calculates all possible fits (i.e. trend lines). Note that unsuccessful fits will not be contained in the fit
     * list.
     *
     * @param data the data to use for the calculation of various fits.
     */
    public static void fitAll(ComplexityChartData data) {
        // A zero baseline makes computeFit give the constant fit an R² of 0, so it can never beat
        // a positive score in findBestType and wins only as the fallback.
        fitType(FitType.CONSTANT, data, 0);
        // The floor of 0.001 keeps the baseline non-zero when the constant fit matches the data
        // exactly, since a zero baseline would force every R² to 0.
        double baseline = Math.max(data.getSeriesFor(FitType.CONSTANT).getSumOfSquares(), .001); // 0.001 for constant line
        for (FitType type : FitType.values()) {
            if (type != FitType.CONSTANT)
                fitType(type, data, baseline);
        }
        // Must run after all fits are stored, because findBestType reads the series map.
        data.setSelectedType(findBestType(data));
    }

    /**
     * Fits the specified type to the data specified and adds the result thus produced to the given data object.
     *
     * @param type the type of fit to apply.
     * @param data the data object to add the fit result to.
     */
    public static void fitType(FitType type, ComplexityChartData data, double baseline) {
        FitResult result = computeFit(type, data.getChartModel(), baseline);
        // A failed fit leaves any earlier entry for this type in the series map as it was.
        if (result != null)
            data.getSeries().put(type, result);
    }

    private static FitResult computeFit(FitType type, DefaultChartModel data, double baseline) {
        double[] parameters = fitParameters(type, data);

        if (parameters == null) return null;

        ParametricRealFunction function = type.getFunction();
        DefaultChartModel curve = sampleCurve(function, parameters, data.getXRange(), CURVE_SAMPLES);

        double error = 0;
        int count = 0;
        for (Object o : data) {
            Chartable chartable = (Chartable) o;
            Chartable3D data3d = (Chartable3D) chartable;
            double x = data3d.getX().position();
            // Only points the type accepts are counted, so count can be smaller than the number of
            // chart points.
            if (type.isValidPoint(x)) {
                count++;
                double y = data3d.getY().position();
                double value = 0;
                try {
                    value = function.value(x, parameters);
                }
                catch (FunctionEvaluationException e) {
                    // On an evaluation failure the prediction stays 0, so the point is still
                    // counted and adds its weighted y² to the error.
                    e.printStackTrace();
                }
                double diff = value - y;
                // Z is the weight here, matching the weight given to the fitter.
                error += diff * diff * data3d.getZ().position();
            }
        }
        // Residual variance is compared with variance around the constant baseline. For example,
        // count 10, two parameters, error 4 and baseline 40 give 1 - (4 / (10 - 6)) / (40 / 9) ≈ 1
        // - 0.225 = 0.775. When count equals MIN_DATA_POINTS times the parameter count, the double
        // division gives an infinite or NaN score instead of throwing.
        double rSquared = baseline == 0
                ? 0
                : 1 - (error / (count - MIN_DATA_POINTS * type.getParamCount())) / (baseline / (count - 1));
        return new FitResult(type, curve, error, rSquared , parameters);
    }

    public static DefaultChartModel sampleCurve(ParametricRealFunction function, double[] parameters, Range<?> range, int points) {

        // The curve starts at x = 1, not at the range minimum, and ends at the range maximum; with
        // 200 points and a maximum of 200 the step is 199 / 199 = 1.
        double start = 1;
        double end = range.maximum();

        DefaultChartModel curve = new DefaultChartModel("fit");
        double step = (end - start) / (points - 1);
        for (int i = 0; i < points; i++) {
            double x = start + step * i;
            double y = 0;
            try {
                y = function.value(x, parameters);
            }
            catch (FunctionEvaluationException e) {
                // A failed evaluation is plotted as y = 0 instead of dropping the point.
                e.printStackTrace();
            }
            curve.addPoint(x, y);
        }
        return curve;
    }

    private static double[] fitParameters(FitType type, DefaultChartModel data) {
        CurveFitter fitter = new CurveFitter(new LevenbergMarquardtOptimizer());
        for (Object o : data) {
            Chartable chartable = (Chartable) o;
            Chartable3D data3d = (Chartable3D) chartable;
            double x = chartable.getX().position();
            // The fitter takes weight, x and y in that order, so Z goes first as the weight.
            if (type.isValidPoint(x))
                fitter.addObservedPoint(data3d.getZ().position(), x, chartable.getY().position());
        }
        try {
            // The type's coefficients are the starting guess; any exception is printed and turned
            // into null, so the caller skips this type.
            return fitter.fit(type.getFunction(), type.getCoefficients());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static FitType findBestType(ComplexityChartData data) {
        Collection<FitResult> fits = data.getSeries().values();
        // Double.MIN_VALUE is the smallest positive double, not the most negative, so only an R²
        // strictly above it can win; zero or negative scores never win, and on a tie the earlier
        // result in the map's iteration order is kept.
        double minRSquared = Double.MIN_VALUE;
        FitResult bestFit = null;
        for (FitResult result : fits) {
            double rSquared = result.getRSquared();
            if (rSquared > minRSquared) {
                minRSquared = rSquared;
                bestFit = result;
            }
        }
        // With no positive score the constant fit is selected.
        return bestFit != null ? bestFit.getType() : FitType.CONSTANT;
    }


}
