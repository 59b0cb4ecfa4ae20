/*
 * Fits every FitType to the weighted points of a complexity chart and picks the best one.
 * fitAllTypes fits CONSTANT first. Its residual sum of squares, floored at 0.001, becomes the
 * baseline for every other type's adjusted R-squared. Each successful fit is stored in the chart
 * data's series map, and the type with the highest score is then selected. A single fit runs a
 * Levenberg-Marquardt CurveFitter over the points, using each point's Z as its weight. It then
 * samples the fitted function into a curve model and recomputes the weighted residual over the
 * same points.
 */
package com.zendeno.frontend.complexity;

import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Chartable3D;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.range.Range;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.CurveFitter;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;
import org.apache.commons.math.optimization.general.LevenbergMarquardtOptimizer;

public class ModelFitter {

    public static final int DEFAULT_DEGREE = 3;
    private static final int MAX_SAMPLES = 200;
    /**
     * Multiplied by the type's parameter count and subtracted from the point count to form the
     * residual's degrees of freedom.
     */
    public static final int DOF_PENALTY = 3;

    public static void fitAllTypes(ComplexityChartData chartData) {
        // A baseline of 0.0 makes fitModel give CONSTANT an R-squared of 0.
        fitType(FitType.CONSTANT, chartData, 0.0);
        // The floor keeps the baseline nonzero. If all points share one y value, CONSTANT's sum is
        // 0, and 0.001 is used instead.
        double baseSumOfSquares = Math.max(chartData.getSeriesFor(FitType.CONSTANT).getSumOfSquares(), 0.001);
        for (FitType fitType : FitType.values()) {
            if (fitType != FitType.CONSTANT) {
                fitType(fitType, chartData, baseSumOfSquares);
            }
        }
        chartData.setSelectedType(bestType(chartData));
    }

    public static void fitType(FitType fitType, ComplexityChartData chartData, double baseSumOfSquares) {
        FitResult series = fitModel(fitType, chartData.getChartModel(), baseSumOfSquares);
        // A failed fit returns null and leaves any earlier series for that type untouched in the
        // map.
        if (series != null) {
            chartData.getSeries().put(fitType, series);
        }
    }

    private static FitResult fitModel(FitType fitType, DefaultChartModel chartModel, double baseSumOfSquares) {
        double coefficients[] = fitCoefficients(fitType, chartModel);
        if (coefficients == null) {
            return null;
        }
        ParametricRealFunction function = fitType.getFunction();
        DefaultChartModel curve = buildCurve(function, coefficients, chartModel.getXRange(), MAX_SAMPLES);
        double sumOfSquares = 0.0;
        int count = 0;
        for (Chartable chartable : chartModel) {
            Chartable3D point = (Chartable3D) chartable;
            double xPos = point.getX().position();
            // Uses the same filter as fitCoefficients, so count matches the number of points the
            // fitter saw.
            if (!fitType.isValidPoint(xPos)) {
                continue;
            }
            count++;
            double yPos = point.getY().position();
            double modelValue = 0.0;
            try {
                modelValue = function.value(xPos, coefficients);
            } catch (FunctionEvaluationException ex) {
                // If evaluation fails, modelValue stays 0.0, so the point adds y*y*weight.
                ex.printStackTrace();
            }
            double diff = (modelValue - yPos);
            sumOfSquares += (diff * diff) * point.getZ().position();
        }
        // Computes 1 - (SS/(n - 3p)) / (base/(n - 1)). For example, n=20 and p=2 with SS=10 and
        // base=100 give 1 - (10/14)/(100/19), about 0.864. With n = 6 and p = 2, the first divisor
        // is 0.
        double rSquared = baseSumOfSquares == 0.0 ? 0.0 : (1.0 - (sumOfSquares / (count - DOF_PENALTY * fitType.getParamCount())) / (baseSumOfSquares / (count - 1)));
        return new FitResult(fitType, curve, sumOfSquares, rSquared, coefficients);
    }

    /**
     * Sampling starts at x = 1.0, not at the range minimum. This keeps log-based functions
     * defined. For example, with maxX=200 and 200 samples, the step is 199/199 = 1, giving x = 1,
     * 2, …, 200.
     */
    public static DefaultChartModel buildCurve(ParametricRealFunction function, double[] coefficients, Range<?> xRange, int maxSamples) {
        double minX = 1.0;
        double maxX = xRange.maximum();
        DefaultChartModel model = new DefaultChartModel("fit");
        double step = (maxX - minX) / (maxSamples - 1);
        for (int i = 0; i < maxSamples; i++) {
            double x = minX + i * step;
            double y = 0.0;
            try {
                y = function.value(x, coefficients);
            } catch (FunctionEvaluationException e) {
                e.printStackTrace();
            }
            model.addPoint(x, y);
        }
        return model;
    }

    private static double[] fitCoefficients(FitType fitType, DefaultChartModel chartModel) {
        CurveFitter curveFitter = new CurveFitter(new LevenbergMarquardtOptimizer());
        for (Chartable chartable : chartModel) {
            Chartable3D point = (Chartable3D) chartable;
            double xPos = chartable.getX().position();
            if (!fitType.isValidPoint(xPos)) {
                continue;
            }
            // CurveFitter takes the weight first, so the point's Z scales its influence on the
            // fit.
            curveFitter.addObservedPoint(point.getZ().position(), xPos, chartable.getY().position());
        }
        try {
            // Any exception from the optimizer, such as non-convergence, turns into null, and
            // fitType then stores nothing.
            return curveFitter.fit(fitType.getFunction(), fitType.getCoefficients());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static FitType bestType(ComplexityChartData chartData) {
        FitResult best = null;
        // Double.MIN_VALUE is the smallest positive double, so a score of zero or below never
        // wins. When nothing is positive, the method falls back to CONSTANT. Ties keep the first
        // series met in iteration order.
        double bestRSquared = Double.MIN_VALUE;
        for (FitResult series : chartData.getSeries().values()) {
            double rSquared = series.getRSquared();
            if (rSquared > bestRSquared) {
                bestRSquared = rSquared;
                best = series;
            }
        }
        return best != null ? best.getType() : FitType.CONSTANT;
    }
}
