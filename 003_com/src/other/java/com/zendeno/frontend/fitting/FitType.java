/*
 * Lists the curve models for parametric fitting with Apache Commons Math. Each constant supplies a
 * ParametricRealFunction with its value and its gradient with respect to the parameters, and the
 * number of parameters it fits. Models that take the logarithm of x reject x = 0 through
 * isAcceptable. Each constant keys itself by its lower-case name for lookup with forKey and shows
 * a localized label.
 */
package com.zendeno.frontend.fitting;

import com.welneria.framework.selection.Keyed;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.optimization.fitting.ParametricRealFunction;

public enum FitType implements Keyed {

  /**
   * One parameter: the value is the parameter itself, so its derivative is 1.
   */
  CONSTANT(
      com.zendeno.frontend.cpu.graph.LocalMessages.get("fit.type.constant"),
      new ParametricRealFunction() {
        @Override
        public double value(double v, double[] doubles) throws FunctionEvaluationException {
          return doubles[0];
        }

        public double[] gradient(double v, double[] doubles) throws FunctionEvaluationException {
          return new double[]{1};
        }
      }, 1),
  /**
   * a·x + b; for a = 2, b = 1, x = 3 the value is 7 and the gradient {3, 1}.
   */
  LINEAR(
      com.zendeno.frontend.cpu.graph.LocalMessages.get("fit.type.linear"),
      new ParametricRealFunction() {
        @Override
        public double value(double v, double[] doubles) throws FunctionEvaluationException {
          return doubles[0] * v + doubles[1];
        }

        public double[] gradient(double v, double[] doubles) throws FunctionEvaluationException {
          return new double[]{v, 1};
        }
      }, 2),
  /**
   * The quadratic and cubic models have only the leading power and a constant, with no lower-order
   * terms.
   */
  QUADRATIC(
      com.zendeno.frontend.cpu.graph.LocalMessages.get("fit.type.quadratic"),
      new ParametricRealFunction() {
        @Override
        public double value(double v, double[] doubles) throws FunctionEvaluationException {
          return doubles[0] * v * v + doubles[1];
        }

        public double[] gradient(double v, double[] doubles) throws FunctionEvaluationException {
          return new double[]{v * v, 1};
        }
      }, 2),
  CUBIC(
      com.zendeno.frontend.cpu.graph.LocalMessages.get("fit.type.cubic"),
      new ParametricRealFunction() {
        @Override
        public double value(double v, double[] doubles) throws FunctionEvaluationException {
          return doubles[0] * v * v * v + doubles[1];
        }

        public double[] gradient(double v, double[] doubles) throws FunctionEvaluationException {
          return new double[]{v * v * v, 1};
        }
      }, 2),
  /**
   * exp(a·x) + b; the partial derivative for a is x·exp(a·x), and for b it is 1.
   */
  EXPONENTIAL(
      com.zendeno.frontend.cpu.graph.LocalMessages.get("fit.type.exponential"),
      new ParametricRealFunction() {
        @Override
        public double value(double v, double[] doubles) throws FunctionEvaluationException {
          return Math.exp(doubles[0] * v) + doubles[1];
        }

        public double[] gradient(double v, double[] doubles) throws FunctionEvaluationException {
          return new double[]{Math.exp(doubles[0] * v) * v, 1};
        }
      }, 2),
  /**
   * log(0) is negative infinity, so zero is excluded for this model and for N_LOG_N.
   */
  LOGARITHMIC(
      com.zendeno.frontend.cpu.graph.LocalMessages.get("fit.type.logarithmic"),
      new ParametricRealFunction() {
        @Override
        public double value(double v, double[] doubles) throws FunctionEvaluationException {
          return doubles[0] * Math.log(v) + doubles[1];
        }

        public double[] gradient(double v, double[] doubles) throws FunctionEvaluationException {
          return new double[]{Math.log(v), 1};
        }
      }, 2, true),
  N_LOG_N(
      com.zendeno.frontend.cpu.graph.LocalMessages.get("fit.type.n.log.n"),
      new ParametricRealFunction() {
        @Override
        public double value(double v, double[] doubles) throws FunctionEvaluationException {
          return doubles[0] * Math.log(v) * v + doubles[1];
        }

        public double[] gradient(double v, double[] doubles) throws FunctionEvaluationException {
          return new double[]{Math.log(v) * v, 1};
        }
      }, 2, true),

  ;

  private final String label;
  private final ParametricRealFunction function;
  private final int parameterCount;
  /**
   * Sized to parameterCount in the constructor. Because each constant is a single instance, every
   * caller of getParameterValues shares this same array.
   */
  private final double[] parameterValues;
  private final boolean zeroExcluded;

  /**
   * Matches the lower-case constant name, so "n_log_n" gives N_LOG_N. An unknown key returns null.
   */
  public static FitType forKey(String key) {
    for (FitType fitType : values()) {
      if (fitType.getKey().equals(key)) {
        return fitType;
      }
    }
    return null;
  }

  FitType(String label, ParametricRealFunction function, int parameterCount) {
    this(label, function, parameterCount, false);
  }

  FitType(String label, ParametricRealFunction function, int parameterCount, boolean zeroExcluded) {
    this.label = label;
    this.function = function;
    this.parameterCount = parameterCount;
    this.parameterValues = new double[parameterCount];
    this.zeroExcluded = zeroExcluded;
  }

  /**
   * Returns false only for x = 0 on models that exclude zero.
   */
  public boolean isAcceptable(double x) {
    return x != 0 || !zeroExcluded;
  }

  public ParametricRealFunction getFunction() {
    return function;
  }

  public int getParameterCount() {
    return parameterCount;
  }

  public double[] getParameterValues() {
    return parameterValues;
  }

  @Override
  public String getKey() {
    // Lower-case name, such as "linear", which forKey matches against.
    return name().toLowerCase();
  }

  @Override
  public String toString() {
    // Shows the localized label rather than the constant name.
    return label;
  }

}
