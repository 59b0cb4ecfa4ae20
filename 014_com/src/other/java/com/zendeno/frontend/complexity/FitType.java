/*
 * Lists the curve shapes that can be fitted to complexity data. Each constant carries a display
 * label, a commons-math ParametricRealFunction giving the curve's value and its gradient with
 * respect to the parameters, the number of parameters, and whether x = 0 must be left out. Apart
 * from CONSTANT, each shape takes parameters [a, b]: EXPONENTIAL is exp(a·x) + b and the others
 * are a·g(x) + b. Keys are the lower-case constant names, and toString returns the label.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.util.Keyed;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;

public enum FitType implements Keyed {

    CONSTANT("Constant", new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            // One parameter, the level; its gradient is 1 whatever x is.
            return parameters[0];
        }

        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{1};
        }
    }, 1),

    LINEAR("Linear", new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameters) throws FunctionEvaluationException {
            // For example, parameters [2, 1] at x = 3 give 7, and the gradient is [3, 1].
            return parameters[0] * x + parameters[1];
        }

        // Gradient entries are partial derivatives in parameter order, which the
        // Levenberg-Marquardt fitter needs.
        public double[] gradient(double x, double[] parameters) throws FunctionEvaluationException {
            return new double[]{x, 1};
        }
    }, 2),

    QUADRATIC("Quadratic", new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameter) throws FunctionEvaluationException {
            // Only a squared term and an offset, with no linear term.
            return parameter[0] * x * x + parameter[1];
        }

        public double[] gradient(double x, double[] parameter) throws FunctionEvaluationException {
            return new double[]{x * x, 1};
        }
    }, 2),

    CUBIC("Cubic", new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameter) throws FunctionEvaluationException {
            // Only a cubed term and an offset, with no lower terms.
            return parameter[0] * x * x * x + parameter[1];
        }

        public double[] gradient(double x, double[] parameter) throws FunctionEvaluationException {
            return new double[]{x * x * x, 1};
        }
    }, 2),

    EXPONENTIAL("Exponential", new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameter) throws FunctionEvaluationException {
            return Math.exp(parameter[0] * x) + parameter[1];
        }

        public double[] gradient(double x, double[] parameter) throws FunctionEvaluationException {
            // The derivative of exp(a·x) with respect to a is x·exp(a·x); the offset contributes
            // 1.
            return new double[]{Math.exp(parameter[0] * x) * x, 1};
        }
    }, 2),

    /**
     * Excludes x = 0, where log gives negative infinity.
     */
    LOGARITHMIC("Logarithmic", new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameter) throws FunctionEvaluationException {
            return parameter[0] * Math.log(x) + parameter[1];
        }

        public double[] gradient(double x, double[] parameter) throws FunctionEvaluationException {
            return new double[]{Math.log(x), 1};
        }
    }, 2, true),

    /**
     * Also excludes x = 0, because log(0) times 0 is NaN in double arithmetic.
     */
    N_LOG_N("n*log(n)", new ParametricRealFunction() {
        @Override
        public double value(double x, double[] parameter) throws FunctionEvaluationException {
            return parameter[0] * Math.log(x) * x + parameter[1];
        }

        public double[] gradient(double x, double[] parameter) throws FunctionEvaluationException {
            return new double[]{Math.log(x) * x, 1};
        }
    }, 2, true);

    /**
     * Matches against getKey, so it needs the lower-case constant name, for example "n_log_n"; any
     * other spelling returns null.
     */
    public static FitType fromName(String name) {
        for (FitType type : values())
            if (type.getKey().equals(name))
                return type;
        return null;
    }

    private String label;
    private ParametricRealFunction function;
    private int paramCount;
    /**
     * Zero-filled array of paramCount entries; enum constants are singletons, so every caller of
     * getParameters shares one array per type.
     */
    private double[] parameters;
    private final boolean excludesZero;

    FitType(String label, ParametricRealFunction function, int paramCount) {
        this(label, function, paramCount, false);
    }

    FitType(String label, ParametricRealFunction function, int paramCount, boolean excludesZero) {
        this.label = label;
        this.function = function;
        this.paramCount = paramCount;
        parameters = new double[paramCount];
        this.excludesZero = excludesZero;
    }

    /**
     * True for any non-zero value, and for zero only when the type does not exclude it;
     * LOGARITHMIC rejects 0 and LINEAR accepts it.
     */
    public boolean isValid(double value) {
        return value != 0 || !excludesZero;
    }

    public ParametricRealFunction getFunction() {
        return function;
    }

    public int getParamCount() {
        return paramCount;
    }

    public double[] getParameters() {
        return parameters;
    }

    @Override
    public String getKey() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        // The label is what the fit combo box shows for each result.
        return label;
    }
}
