package layout.force;

/*package*/ class SqrtNegFalloff implements Falloff {
  /**
   * Implements the evaluation of the falloff function. This performs the
   * calculation of the r value for the desired curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return value A value between 0.0 and 1.0.
   * @see #isOutOfRange(double)
   */
  public double evaluate(double f) {
    // At f = 1 the curve is 0 anyway, so the guard only matters above 1, where sqrt would give
    // NaN.
    if (isOutOfRange(f)) {
      return 0.0d;
    } else {
      return Math.sqrt(1.0d - f);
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
    // The curve reaches zero at f = 1 and stays zero beyond it, for example evaluate(0.75) = 0.5.
    return f >= 1.0d;
  }

  public String getName() {
    return "Sqrt Neg";
  }
}
