package layout.force;

/*package*/ class Linear075NegFalloff implements Falloff {
  /**
   * Implements the evaluation of the falloff function. This performs the
   * calculation of the r value for the desired curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return value A value between 0.0 and 1.0.
   * @see #isOutOfRange(double)
   */
  public double evaluate(double f) {
    // Without this guard the line would be negative past 0.75, for example f = 1 would give -1/3.
    if (isOutOfRange(f)) {
      return 0.0d;
    } else {
      return -4.0d*f/3.0d + 1.0d;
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
    // The line 1-4f/3 reaches zero at f = 0.75; example evaluate(0.375) = 0.5.
    return f >= 0.75d;
  }

  public String getName() {
    return "Linear 0.75 NEG";
  }
}
