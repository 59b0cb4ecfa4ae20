package layout.force;

/*package*/ class ConstantFalloff implements Falloff {
  /**
   * Implements the evaluation of the falloff function. This performs the
   * calculation of the r value for the desired curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return value A value between 0.0 and 1.0.
   * @see #isOutOfRange(double)
   */
  public double evaluate(double f) {
    // The result ignores f completely, so even inputs outside 0..1 give 1.
    return 1.0d;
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
    // A constant curve is never zero, so no argument is out of range, not even a negative or very
    // large one.
    return false;
  }

  public String getName() {
    return "Constant";
  }
}
