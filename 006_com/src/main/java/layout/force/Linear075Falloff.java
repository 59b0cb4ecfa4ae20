package layout.force;

/*package*/ class Linear075Falloff implements Falloff {
  /**
   * Implements the evaluation of the falloff function. This performs the
   * calculation of the r value for the desired curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return value A value between 0.0 and 1.0.
   * @see #isOutOfRange(double)
   */
  public double evaluate(double f) {
    // Without this guard the line would be negative below 0.75, for example f = 0.5 would give -1.
    if (isOutOfRange(f)) {
      return 0.0d;
    } else {
      return 4.0d*f - 3.0d;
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
    // The line 4f-3 reaches zero at f = 0.75; example evaluate(0.875) = 0.5, evaluate(1.0) = 1.
    return f <= 0.75d;
  }

  public String getName() {
    return "Linear 0.75";
  }
}
