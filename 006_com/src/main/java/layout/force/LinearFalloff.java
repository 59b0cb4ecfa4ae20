package layout.force;

/*package*/ class LinearFalloff implements Falloff {
  /**
   * Implements the evaluation of the falloff function. This performs the
   * calculation of the r value for the desired curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return value A value between 0.0 and 1.0.
   * @see #isOutOfRange(double)
   */
  public double evaluate(double f) {
    // The guard maps negative f to 0 instead of passing it through, keeping results from going
    // below zero.
    if (isOutOfRange(f)) {
      return 0.0d;
    } else {
      return f;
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
    // The identity curve is zero at f = 0, so zero and every negative value count as out of range.
    return f <= 0.0d;
  }

  public String getName() {
    return "Linear";
  }
}
