package layout.force;

/*package*/ class CubicNegFalloff implements Falloff {
  /**
   * Implements the evaluation of the falloff function. This performs the
   * calculation of the r value for the desired curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return value A value between 0.0 and 1.0.
   * @see #isOutOfRange(double)
   */
  public double evaluate(double f) {
    // Without this guard f above 1 would give a negative cube.
    if (isOutOfRange(f)) {
      return 0.0d;
    } else {
      return (1.0d - f)*(1.0d - f)*(1.0d - f);
    }
  }

  /**
   * Returns whether the given argument is out of range of this curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return true iff the function value is always zero for the given values of
   *         argument.
   * @see #evaluate(double)
   */
  public boolean isOutOfRange(double f) {
    // The curve reaches zero at f = 1; example evaluate(0.5) = 0.125.
    return f >= 1.0d;
  }

  public String getName() {
    return "Cubic Neg";
  }
}
