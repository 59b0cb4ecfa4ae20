package layout.force;

/*package*/ class CubicFalloff implements Falloff {
  /**
   * Implements the evaluation of the falloff function. This performs the
   * calculation of the r value for the desired curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return value A value between 0.0 and 1.0.
   * @see #isOutOfRange(double)
   */
  public double evaluate(double f) {
    // The guard clamps negative f to 0, because the cube of a negative number is negative.
    if (isOutOfRange(f)) {
      return 0.0d;
    } else {
      return f*f*f;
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
    // The cubic is zero at f = 0, so zero and all negative values count as out of range; example
    // evaluate(0.5) = 0.125.
    return f <= 0.0d;
  }

  public String getName() {
    return "Cubic";
  }
}
