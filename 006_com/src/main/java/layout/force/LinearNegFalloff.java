/*
 * Falloff 1 − f, falling from 1 at f = 0 to 0 at f = 1 and returning 0 for any f ≥ 1. Values below
 * 0 are not clamped, so f = −0.5 gives 1.5.
 */
package layout.force;

/*package*/ class LinearNegFalloff implements Falloff {
  public double evaluate(double f) {
    if (isOutOfRange(f)) {
      return 0.0d;
    } else {
      return 1.0d - f;
    }
  }

  public boolean isOutOfRange(double f) {
    return f >= 1.0d;
  }

  public String getName() {
    return "Linear Neg";
  }
}
