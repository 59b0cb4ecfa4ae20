/*
 * Lists the curve shapes that can be fitted to complexity measurements, each pairing a localized
 * label with a parametric function and its gradient. Apart from CONSTANT, every shape has two
 * coefficients, a and b. EXPONENTIAL computes exp(a*x)+b, and the others compute a*g(x)+b.
 * ModelFitter gives getFunction() and getCoefficients(), the starting guess, to a
 * Levenberg-Marquardt CurveFitter. It skips points rejected by isValidPoint and uses
 * getParamCount() to reduce the degrees of freedom. Keys are lower-case constant names, and
 * fromKey maps them back.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.filedialog.Keyed;
import com.zendeno.frontend.cpu.view.CpuMessages;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;

public enum FitType implements Keyed {

    /**
     * The value is coefficients[0] whatever x is, so its gradient with respect to that one
     * parameter is always 1.
     */
    CONSTANT(CpuMessages.getString("fit.type.constant"), new ParametricRealFunction() { //$NON-NLS-1$
        public double value(double x, double[] coefficients) throws FunctionEvaluationException {
            return coefficients[0];
        }

        public double[] gradient(double x, double[] coefficients) throws FunctionEvaluationException {
            return new double[]{1.0};
        }
    }, 1),

    LINEAR(CpuMessages.getString("fit.type.linear"), new ParametricRealFunction() { //$NON-NLS-1$
        public double value(double x, double[] coefficients) throws FunctionEvaluationException {
            return coefficients[0] * x + coefficients[1];
        }

        public double[] gradient(double x, double[] coefficients) throws FunctionEvaluationException {
            return new double[]{x, 1.0};
        }
    }, 2),

    QUADRATIC(CpuMessages.getString("fit.type.quadratic"), new ParametricRealFunction() { //$NON-NLS-1$
        public double value(double x, double[] coefficients) throws FunctionEvaluationException {
            // There is no linear term, only a*x*x + b. For example, a=2, b=1, x=3 gives 19. The
            // gradient [x*x, 1] holds the partial derivatives with respect to a and b.
            return coefficients[0] * x * x + coefficients[1];
        }

        public double[] gradient(double x, double[] coefficients) throws FunctionEvaluationException {
            return new double[]{x * x, 1.0};
        }
    }, 2),

    CUBIC(CpuMessages.getString("fit.type.cubic"), new ParametricRealFunction() { //$NON-NLS-1$
        public double value(double x, double[] coefficients) throws FunctionEvaluationException {
            return coefficients[0] * x * x * x + coefficients[1];
        }

        public double[] gradient(double x, double[] coefficients) throws FunctionEvaluationException {
            return new double[]{x * x * x, 1.0};
        }
    }, 2),

    EXPONENTIAL(CpuMessages.getString("fit.type.exponential"), new ParametricRealFunction() { //$NON-NLS-1$
        public double value(double x, double[] coefficients) throws FunctionEvaluationException {
            return Math.exp(coefficients[0] * x) + coefficients[1];
        }

        public double[] gradient(double x, double[] coefficients) throws FunctionEvaluationException {
            // The derivative of exp(a*x) with respect to a is x*exp(a*x), and the derivative with
            // respect to b is 1.
            return new double[]{Math.exp(coefficients[0] * x) * x, 1.0};
        }
    }, 2),

    /**
     * The trailing true makes isValidPoint reject x == 0, where log would give negative infinity.
     */
    LOGARITHMIC(CpuMessages.getString("fit.type.logarithmic"), new ParametricRealFunction() { //$NON-NLS-1$
        public double value(double x, double[] coefficients) throws FunctionEvaluationException {
            return coefficients[0] * Math.log(x) + coefficients[1];
        }

        public double[] gradient(double x, double[] coefficients) throws FunctionEvaluationException {
            return new double[]{Math.log(x), 1.0};
        }
    }, 2, true),

    N_LOG_N(CpuMessages.getString("fit.type.n.log.n"), new ParametricRealFunction() { //$NON-NLS-1$
        public double value(double x, double[] coefficients) throws FunctionEvaluationException {
            return coefficients[0] * Math.log(x) * x + coefficients[1];
        }

        public double[] gradient(double x, double[] coefficients) throws FunctionEvaluationException {
            return new double[]{Math.log(x) * x, 1.0};
        }
    }, 2, true);

    /**
     * Does a linear, case-sensitive scan against getKey(). An unknown key returns null, and so
     * does a null key, because String.equals(null) is false.
     */
    public static FitType fromKey(String key) {
        for (FitType type : values()) {
            if (type.getKey().equals(key))
                return type;
        }
        return null;
    }

    private final String label;
    private final ParametricRealFunction function;
    private final int paramCount;
    /**
     * Allocated once per constant and returned directly by getCoefficients, so every caller shares
     * the same array as the fitter's starting guess.
     */
    private final double[] coefficientArray;
    private final boolean requiresPositiveX;

    FitType(String label, ParametricRealFunction function, int paramCount) {
        this(label, function, paramCount, false);
    }

    FitType(String label, ParametricRealFunction function, int paramCount, boolean requiresPositiveX) {
        this.label = label;
        this.function = function;
        this.paramCount = paramCount;
        // A new double[] starts as zeros. For EXPONENTIAL, the first guess is therefore exp(0*x)+0
        // = 1 everywhere.
        this.coefficientArray = new double[paramCount];
        this.requiresPositiveX = requiresPositiveX;
    }

    public boolean isValidPoint(double x) {
        // When requiresPositiveX is false, this is true for every x. Otherwise only x == 0 is
        // rejected. For example, LOGARITHMIC gives false for 0 and true for 5.
        return x != 0 || !requiresPositiveX;
    }

    public ParametricRealFunction getFunction() {
        return function;
    }

    public int getParamCount() {
        return paramCount;
    }

    public double[] getCoefficients() {
        return coefficientArray;
    }

    @Override
    public String getKey() {
        // For example, N_LOG_N gives "n_log_n".
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        // Returns the localized label, so converting a constant to a string shows the label rather
        // than the constant name.
        return label;
    }
}
