package app.layout;

/**
 * Measure for edge label candidates. The cost depends on the candidate's
 * position value and on the placement policy of the label.
 */

class SideLabelCost implements Measure
{
  /**
   * An anchor that is not a LabelLayoutInfo costs 1. A payload that is not a PositionValue costs
   * 0.9.
   */
  public double measure(Node2 node)
  {
    if (!(node.getAnchor() instanceof LabelLayoutInfo)) return 1;
    byte plc = ((LabelLayoutInfo) node.getAnchor()).getPlacementPolicy();
    Object payload = node.getPayload();
    if (payload instanceof PositionValue)
    {
      PositionValue pos = (PositionValue)payload;
      // Bit 1 is tested first, so a policy with both bits set acts like bit 1. With neither bit
      // set the result is 0.5 + |0.5 - v|: v = 0.2 gives 0.8.
      if ((plc & 1) != 0) return 1 - pos.value();
      if ((plc & 2) != 0) return pos.value();
      return Math.abs(0.5 - pos.value()) + 0.5;
    }

    return 0.9;
  }
}
