/*
 * Lists the curve shapes that curve fitting tries, each pairing a localized label with a
 * parametric function, its gradient and a parameter count. CurveFitting passes the function and
 * the zero-filled coefficients array to the optimizer as the starting guess, and it calls
 * isApplicable to drop points a shape cannot evaluate. Every shape except CONSTANT ends in the
 * additive offset parameters[1], and each gradient lists the partial derivatives in parameter
 * order.
 */
package com.zendeno.frontend.curvefit;

import com.welneria.framework.util.KeyProvider;
import com.zendeno.frontend.FrontendMessages;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;

/**
 * The types of curve fitting algorithms.
 */
public enum FitType implements KeyProvider {
    /**
     * With one parameter the fitted value is the same at every x, and its sum of squares becomes
     * the R-squared baseline in CurveFitting.
     */
    CONSTANT(FrontendMessages.getMessage("fit.type.constant"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0];
        }

        @Override
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{1.0};
        }
    }, 1),

    LINEAR(FrontendMessages.getMessage("fit.type.linear"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0] * x + parameters[1];
        }

        @Override
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{x, 1.0};
        }
    }, 2),

    /**
     * QUADRATIC and CUBIC have no lower-order terms: only the x squared or x cubed coefficient and
     * an offset are fitted.
     */
    QUADRATIC(FrontendMessages.getMessage("fit.type.quadratic"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0] * x * x + parameters[1];
        }

        @Override
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{x * x, 1.0};
        }
    }, 2),

    CUBIC(FrontendMessages.getMessage("fit.type.cubic"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0] * x * x * x + parameters[1];
        }

        @Override
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{x * x * x, 1.0};
        }
    }, 2),

    EXPONENTIAL(FrontendMessages.getMessage("fit.type.exponential"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return Math.exp(parameters[0] * x) + parameters[1];
        }

        @Override
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            // Here parameters[0] sits in the exponent, so its partial derivative is x times
            // exp(a*x), not exp(a*x) alone.
            return new double[]{Math.exp(parameters[0] * x) * x, 1.0};
        }
    }, 2),

    LOGARITHMIC(FrontendMessages.getMessage("fit.type.logarithmic"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0] * Math.log(x) + parameters[1];
        }

        @Override
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{Math.log(x), 1.0};
        }
    }, 2, true),

    N_LOG_N(FrontendMessages.getMessage("fit.type.n.log.n"), new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            return parameters[0] * Math.log(x) * x + parameters[1];
        }

        @Override
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{Math.log(x) * x, 1.0};
        }
    }, 2, true);


    private String label;
    private ParametricRealFunction function;
    private int paramCount;
    /**
     * Its length equals paramCount and it starts zero-filled, and CurveFitting hands it to the
     * optimizer as the initial guess.
     */
    private double[] coefficients;

    /**
     * True only for LOGARITHMIC and N_LOG_N, the two shapes whose functions call Math.log(x).
     */
    private final boolean excludesZero;

    /**
     * Inverse of getKey, matched case-sensitively: "n_log_n" gives N_LOG_N, while "N_LOG_N",
     * unknown strings and null all give null.
     */
    public static FitType fromKey(String key){
        for (FitType type : FitType.values()){
            if (type.getKey().equals(key)){
                return type;
            }
        }
        return null;
    }

    FitType(String label, ParametricRealFunction function, int paramCount) {
        this(label, function, paramCount, false);
    }

    FitType(String label, ParametricRealFunction function, int paramCount, boolean excludesZero) {
        this.label = label;
        this.function = function;
        this.paramCount = paramCount;
        this.coefficients = new double[paramCount];
        this.excludesZero = excludesZero;
    }

    /**
     * A given type might not be applicable at the time- we don't care about
     * log(n) or n*log(n) when x == 0 because log(0) is -infinity.
     */
    public boolean isApplicable(double xValue) {
        // For LOGARITHMIC, x = 0 gives false and x = 2 gives true; for LINEAR, any x, including 0,
        // gives true.
        return xValue != 0 || !excludesZero;
    }

    public ParametricRealFunction getFunction() {
        return function;
    }

    /**
     * CurveFitting uses this in the adjusted R-squared denominator validPointCount - 3 *
     * paramCount; for example, 10 points and 2 parameters leave 4.
     */
    public int getParamCount() {
        return paramCount;
    }

    public double[] getCoefficients() {
        return coefficients;
    }

    @Override
    public String getKey() {
        // For example, N_LOG_N yields "n_log_n", which is not localized, unlike toString.
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        // Returns the localized label, so anything that displays a constant through toString shows
        // translated text.
        return label;
    }
}
