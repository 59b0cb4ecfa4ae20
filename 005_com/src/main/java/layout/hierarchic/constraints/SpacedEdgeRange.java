package layout.hierarchic.constraints;

import app.layout.NodeBox;

/**
 * Stateful quantizer that wraps edge coordinate ranges
 * w.r.t. a fixed step width.
 */
class SpacedEdgeRange extends EdgeRange {
  private double step;
  private int remaining = -1;
  private int count = 0;
  private double last;

  /**
   * Creates a new spaced edge range.
   */
  public SpacedEdgeRange(final NodeBox dim,
                         final int quantity,
                         final boolean forward) {
    super(dim, quantity, forward);
  }

  /**
   * {@inheritDoc}
   */
  public double nextValue() {
    // Each base value is returned floor(quantity / step) times, and the first quantity % step
    // values get one extra. Example: quantity 7 and step 3 give counts 3, 2, 2.
    if ((quantity() > step) && (remaining > 0)) {
      remaining--;
    } else {
      last = super.nextValue();
      count++;
      final double remQuant =
          Math.floor(quantity() /  step) - 1;
      remaining = (int) remQuant +
          (count - 1 < quantity() % step ? 1 : 0);
      if (Options.FLAG) {
        remaining--;
      }
    }
    return last;
  }

  public double getMin() {
    // An empty range collapses to its origin.
    if (quantity() < 1) {
      return origin;
    }
    return origin + offset + (step - 1) * spacing;
  }

  public double getMax() {
    if (quantity() < 1) {
      return origin;
    }
    return origin + offset + (step - 1) * spacing +
      extent;
  }

  /**
   * Sets the step.
   * @param value the new step value
   */
  public void setStep(final double value) {
    this.step = value;
  }
}
