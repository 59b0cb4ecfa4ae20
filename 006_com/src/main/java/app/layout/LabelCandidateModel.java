/*
 * Adapts a CostFunctionModel to one edge and that edge's recorded Box2. Its candidates are the
 * cost model's candidates, filtered by the Box2 flags, plus one candidate at the recorded box.
 * LabelLayouter installs it as a label's model, calls createParameter, and then lets its solver
 * pick among getCandidates.
 */
package app.layout;

import app.geom.Outline;
import app.geom.Point2;
import app.geom.Size;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.ListCell;

class LabelCandidateModel implements LabelPlacementModel
{
  CostFunctionModel costModel;
  Box2 labelData;
  Edge element;

  LabelCandidateModel(Box2 labelData, Edge element)
  {
    this.element = element;
    this.labelData = labelData;
    // Pinned and unpinned labels build the cost model with different byte arguments.
    if (isPinned())
    {
      costModel = new CostFunctionModel((byte)0x01);
    }
    else
    {
      costModel = new CostFunctionModel((byte)0);
    }
  }

  /**
   * A label counts as pinned when either bit 0x10 or bit 0x20 of its flags is set.
   */
  boolean isPinned()
  {
    byte flags = labelData.flags();
    return (flags & 0x10) != 0 ||
           (flags & 0x20) != 0;
  }

  public Object getParameter(Outline label, BendList bends,
                             NodeBounds sourceBounds,NodeBounds targetBounds)
  {
    // Placement through this model goes through createParameter and getCandidates.
    throw new UnsupportedOperationException();
  }

  public Object createParameter()
  {
    // The cast requires the edge's graph to be a Diagram.
    Diagram g = (Diagram)element.getGraph();
    BendList bends = g.getEdgeLayout(element);
    NodeBounds sourceBounds = g.getNodeLayout(element.getSource());
    NodeBounds targetBounds = g.getNodeLayout(element.getTarget());

    return costModel.getParameter(
      labelData.getOutline(), bends, sourceBounds, targetBounds);
  }

  public ChainList getCandidates(LabelLayoutInfo labelInfo,
    BendList bends, NodeBounds sourceBounds, NodeBounds targetBounds)
  {
    PositionValue defaultPos =
      (PositionValue) costModel.getParameter(
        labelData.getOutline(), bends, sourceBounds, targetBounds);

    // The low three bits give a side restriction, and bits 0x38 gate certain candidate kinds.
    int srcSideFlags = labelData.flags() & 7;
    int typeFlags = labelData.flags() & 0x38;

    ChainList result = costModel.getCandidates(
      labelInfo, bends, sourceBounds, targetBounds);
    for (ListCell cur = result.firstNode(); cur != null; cur = cur.next())
    {
      PlacedLabel pd = (PlacedLabel) cur.value();
      PositionValue pv = (PositionValue) pd.getPayload();

      // With side flag 1 and a default value of 0.4, a candidate at 0.6 is removed and one at 0.3
      // is kept. Side flag 2 removes values at or below the default.
      boolean inFrontOfSource = srcSideFlags == 1 && pv.value() >= defaultPos.value();
      boolean inFrontOfTarget = srcSideFlags == 2 && pv.value() <= defaultPos.value();

      if (inFrontOfSource || inFrontOfTarget)
      {
        result.unlinkNode(cur);
      }
      else
        if ((typeFlags & 0x10) == 0 &&
            pv.kind() == 3)
        {
          // Kind-3 candidates survive only when typeFlags has bit 0x10; kind-4 candidates need bit
          // 0x20.
          result.unlinkNode(cur);
        }
        else
          if ((typeFlags & 0x20) == 0 &&
               pv.kind() == 4)
          {
            result.unlinkNode(cur);
          }
    }

    // Adds a candidate at the recorded box with the default parameter; its final argument is false
    // for pinned labels.
    PlacedLabel pd = new PlacedLabel(
      new Point2(labelData.getX(), labelData.getY()),
      new Size(labelData.getWidth(), labelData.getHeight()),
      defaultPos,
      labelInfo,
      !isPinned());

    result.add(pd);

    return result;
  }

  public Outline getLabelBox(Size size, BendList bends, NodeBounds sourceBounds,
                             NodeBounds targetBounds, Object data)
  {
    return costModel.getLabelBox(size, bends, sourceBounds, targetBounds, data);
  }
}
