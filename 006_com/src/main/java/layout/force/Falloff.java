package layout.force;

/**
 * Interface for falloff curves used by falloff implementations.
 */
public interface Falloff {
  /**
   * Implements the evaluation of the falloff function. This performs the
   * calculation of the r value for the desired curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return value A value between 0.0 and 1.0.
   * @see #isOutOfRange(double)
   */
  double evaluate(double f);

  /**
   * Returns the name of this falloff function.
   * @return a useful string identifying the falloff implementation
   */
  String getName();

  /**
   * Returns whether the given argument is out of range of this curve.
   *
   * @param f A value between 0.0 and 1.0.
   * @return <code>true</code> iff the function value is always zero for the given values of
   * argument.
   * @see #evaluate(double)
   */
  boolean isOutOfRange(double f);
}
