package com.zendeno.frontend.curvefit;

import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Chartable3D;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.range.Range;

import java.util.Iterator;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.CurveFitter;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;
import org.apache.commons.math.optimization.general.LevenbergMarquardtOptimizer;

/**
 * Fits each FitType to the weighted points of a chart model and ranks the fits by adjusted R
 * squared; all methods are static.
 */
public class CurveFitting {

    /**
     * Each parameter of a type costs this many degrees of freedom in the adjusted R squared
     * denominator.
     */
    public static final int DOF_MULTIPLIER = 3;
    private static final int CURVE_SAMPLE_COUNT = 200;
    public static final int MIN_POINTS_PER_PARAM = 3;


    /**
     * Performs all curve fitting operations and store the result in the FitContext. Note, the
     * CONSTANT type has to be fitted first, because its sum of squares is needed by all other types.
     *
     * @param context the fit context- the source of all data
     */
    public static void fitAll(FitContext context) {
        // first, get the sum of squares for the CONSTANT line- the baseline.
        fitAndStore(FitType.CONSTANT, context, 0);
        // The floor of 0.001 keeps the R squared division finite when the constant fit leaves no
        // error, for example when all y values are equal.
        double totalSumOfSquares = Math.max(context.getResult(FitType.CONSTANT).getSumOfSquares(), 0.001);
        for (FitType type : FitType.values()) {
            // we did that one already
            if (type == FitType.CONSTANT) {
                continue;
            }
            // A type whose fit fails stores no result, so the context keeps any earlier result for
            // that type.
            fitAndStore(type, context, totalSumOfSquares);
        }
        // Runs last because bestType reads every stored result.
        context.setBestType(bestType(context));
    }


    /**
     * Executes the fit operation for the given FitType, and stores it into the provide FitContext.
     * THis is useful to update the results on known input.
     *
     * @param type                the type of curve to fit
     * @param context             the context, containing the data domain
     * @param totalSumOfSquares   the sum of squares- required to compute R^2 because this is a measure
     *                            of the error required by the given type to fit the data. This can be set
     *                            to ZERO, in which case the RSquared value will be zero because it can't be
     *                            computed.
     */
    public static void fitAndStore(FitType type, FitContext context, double totalSumOfSquares) {
        FitResult results = fitType(type, context.getModel(), totalSumOfSquares);
        if (results != null) {
            context.getResults().put(type, results);
        }
    }

    /**
     * Attempts to fit the given type, over the given data domain, to generate a FitResult.
     */
    private static FitResult fitType(FitType type, DefaultChartModel model, double totalSumOfSquares) {
        // Null means the optimizer threw, and the caller then stores nothing.
        double[] coefficients = fitCoefficients(type, model);
        if (coefficients == null) {
            return null;
        } else {
            // first we plot the curve to display
            ParametricRealFunction function = type.getFunction();
            DefaultChartModel fitModel = buildFitCurve(function, coefficients, model.getXRange(), CURVE_SAMPLE_COUNT);
            double sumOfSquares = 0;
            int validPointCount = 0;
            // we need to compute the total error; SUM the squares of all the differences.
            for (Iterator i = model.iterator(); i.hasNext();) {
                Chartable chartable = (Chartable) i.next();
                Chartable3D point = (Chartable3D) chartable;
                double rawX = point.getX().position();
                // Points at x == 0 are skipped for log types here too, so the error sum and the
                // count match the points that were fitted.
                if (type.isApplicable(rawX)) {
                    validPointCount++;
                    double rawY = point.getY().position();
                    double value = 0;
                    try {
                        // If evaluation throws, value stays 0, so the residual is the raw y.
                        value = function.value(rawX, coefficients);
                    } catch (FunctionEvaluationException e) {
                        e.printStackTrace();
                    }
                    double difference = value - rawY;
                    double squared = difference * difference;
                    // Each squared residual is weighted by the point's z value, the same weight
                    // given to the fitter.
                    sumOfSquares += squared * point.getZ().position();
                }
            }
            // this computes r^2 which is essentially, "how much error is gone", as a percentage. This is
            // the adjusted R2, which penalizes curve models with many parameters.
            double rSquared = totalSumOfSquares == 0 ? 0 : 1 - (sumOfSquares / (validPointCount - DOF_MULTIPLIER * type.getParamCount()) / (totalSumOfSquares / (validPointCount - 1)));
            // Worked example: 10 valid points, a 2-parameter type, error sum 4, total 9 gives 1 -
            // (4/4)/(9/9) = 0. At 6 or fewer points the first denominator is zero or negative, so
            // the value is infinite or of the wrong sign.
            return new FitResult(type, fitModel, sumOfSquares, rSquared, coefficients);

        }
    }

    /**
     * Computes a model for "rendering" the curve. The points are sampled evenly between a lower
     * bound of 1 and the maximum of the given range.
     *
     * @param function the function we need to use to compute values.
     * @param coefficients the values for parameters in the model
     * @param range only its maximum is used as the upper bound. Because the input range did not
     * consider the requirement for positive x values, the lower bound of the fit is 1.
     * @param sampleCount the number of points to sample.
     */
    public static DefaultChartModel buildFitCurve(ParametricRealFunction function, double[] coefficients, Range<?> range, int sampleCount) {
        // Starting at 1 keeps log(x) finite for the log types.
        double min = 1;
        double max = range.maximum();
        DefaultChartModel model = new DefaultChartModel(FitResult.FIT_NAME);
        // A sampleCount of 1 divides by zero; for 200 samples over 1..100 the step is 99/199.
        double delta = (max - min) / (sampleCount - 1);
        for (int i = 0; i < sampleCount; i++) {
            double x = min + i * delta;
            double y = 0;
            try {
                y = function.value(x, coefficients);
            } catch (FunctionEvaluationException e) {
                // A failed evaluation is plotted at y = 0.
                e.printStackTrace();
            }
            model.addPoint(x, y);
        }
        return model;
    }

    /**
     * Determines the coefficients for a given function such that it best models the given
     * data.
     * <p/>
     * The input data is a set of observed points (x, y), weighted by their z value. The curve fitter
     * solves the inverse problem of finding constants A, B, etc in a model y = f(x, A, B, ...) such that
     * the residuals between the observed y and the fitted y are minimized.
     * <p/>
     * For details on the F function, see ApacheMath's implementation. This uses the LevenbergMarquardtOptimizer.
     *
     * @param type the curve type
     * @param model the model, containing all observed values
     * @return the coefficients, or null if the points could not be fitted
     */
    private static double[] fitCoefficients(FitType type, DefaultChartModel model) {
        CurveFitter fitter = new CurveFitter(new LevenbergMarquardtOptimizer());
        // copy all the points in from the input , but make sure we only copy in the appropriate ones.
        for (Iterator i = model.iterator(); i.hasNext();) {
            Chartable chartable = (Chartable) i.next();
            Chartable3D point = (Chartable3D) chartable;
            double rawX = chartable.getX().position();
            if (type.isApplicable(rawX)) {
                // CurveFitter takes weight first, then x, then y; the z value is the weight.
                fitter.addObservedPoint(point.getZ().position(), rawX, chartable.getY().position());
            }
        }
        try {
            // The starting guess is the type's own coefficients array, which is shared by every
            // fit of that type and starts as all zeros.
            return fitter.fit(type.getFunction(), type.getCoefficients());
        } catch (Exception e) {
            // assume we can't fit the set of observed points here
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Identifies the best fit type for the given data.
    */
    private static FitType bestType(FitContext context) {
        FitResult best = null;
        // we start with the smallest positive value; if no R2 exceeds it, any curve is really bad
        // and CONSTANT is used.
        double bestRsq = Double.MIN_VALUE;
        for (FitResult result : context.getResults().values()) {
            double rsq = result.getRSquared();
            if (rsq > bestRsq) {
                bestRsq = rsq;
                best = result;
            }
        }
        // The fallback is CONSTANT when no result has a positive R squared.
        return best != null ? best.getType() : FitType.CONSTANT;
    }

}
