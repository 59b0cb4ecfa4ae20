package app.layout;

/**
 * Measure for label candidates that compares a candidate's position with the
 * side preference given by the placement policy of its edge label. Node labels
 * always get the value 1.
 */
public class LabelPreferenceCost implements Measure
{
  public double measure(Node2 node)
  {
    Anchor anchor = node.getAnchor();
    if (anchor instanceof NodeLabel2) return 1;
    // Every anchor that is not a node label must be a LabelLayoutInfo, otherwise a
    // ClassCastException is thrown.
    LabelLayoutInfo label = (LabelLayoutInfo)anchor;

    byte plc = label.getPlacementPolicy();

    double prefix = 0;
    double middle;
    LabelPlacementModel model = label.getModel();
    // The low three bits pick the target: 1 gives 0, 2 gives 1, anything else 0.5.
    switch (plc & 7)
    {
      case 1:
        middle = 0;
        break;
      case 2:
        middle = 1;
        break;
      case 4:
      default:
        middle = 0.5;
        break;
    }

    if (model instanceof CostFunctionModel)
    {
      PositionValue pv = (PositionValue)node.getPayload();
      prefix = pv.value();
    }
    // An orientation payload other than the nine listed values leaves prefix at 0.
    if (model instanceof LabelOrientationModel)
    {
      switch (((Integer) node.getPayload()).intValue())
      {
        case 1:
        case 8:
        case 64:
          prefix = 0.05;
          break;
        case 2:
        case 16:
        case 128:
          prefix = 0.5;
          break;
        case 4:
        case 32:
        case 256:
          prefix = 0.95;
          break;
      }
    }

    // The result is 1 at an exact match and falls linearly from there. It can go negative: middle
    // 0 and prefix 0.95 give -0.9.
    return 1 - Math.abs((middle - prefix) * 2);
  }
}
