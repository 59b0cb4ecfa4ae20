package layout.force;

/*package*/ class LinearDec05Falloff implements Falloff {
  /**
   * Implements the evaluation of the falloff function. This performs the
   * calculation of the r value for the desired curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return value A value between 0.0 and 1.0.
   * @see #isOutOfRange(double)
   */
  public double evaluate(double f) {
    // Over the documented 0..1 range the result stays between 1 and 0.5, for example f = 1 gives
    // 0.5.
    if (isOutOfRange(f)) {
      return 0.0d;
    } else {
      return 1.0d - f/2.0d;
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
    // The line 1-f/2 reaches zero only at f = 2, so no input from 0 to 1 is ever out of range.
    return f >= 2.0d;
  }

  public String getName() {
    return "Linear Dec 0.5";
  }
}
