package layout.force;

/*package*/ class SqrtFalloff implements Falloff {
  /**
   * Implements the evaluation of the falloff function. This performs the
   * calculation of the r value for the desired curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return value A value between 0.0 and 1.0.
   * @see #isOutOfRange(double)
   */
  public double evaluate(double f) {
    // At f = 0 the sqrt curve is 0 anyway, so the guard only changes negative inputs, which would
    // otherwise give NaN.
    if (isOutOfRange(f)) {
      return 0.0d;
    } else {
      return Math.sqrt(f);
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
    // The curve starts at zero, so every f at or below 0 is treated as out of range.
    return f <= 0.0d;
  }

  public String getName() {
    return "Sqrt";
  }
}
