/*
 * Grows a shared step value as the layout settles and stretches the selected nodes' positions by
 * the same ratio. Each apply call averages an expansion figure over the nodes outside the fixed
 * mask and turns it into an increment scaled by rate and by one minus the context energy. It adds
 * the increment to cumulativeStep, pushes the new total to the spring system, and multiplies each
 * selected node's x and y by the new-to-old step ratio.
 */
package app.graph.layout;

import layout.force.ForceDirectedLayouter;
import layout.force.ForceUpdater;
import layout.force.LayoutContext;
import layout.force.LayoutNode;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;

class AreaScaler implements ForceUpdater {

  private double rate;
  private double cumulativeStep;

  private final RadialLayout2 graph;

  AreaScaler(final RadialLayout2 graph) {
    this.graph = graph;
  }

  public double getRate() {
    return this.rate;
  }

  public void setRate(final double rate) {
    this.rate = rate;
  }

  public double getCumulativeStep() {
    return this.cumulativeStep;
  }

  public void setCumulativeStep(final double cumulativeStep) {
    this.cumulativeStep = cumulativeStep;
  }

  public void apply(final LayoutContext context,
                    final ForceDirectedLayouter layouter) {
    // Read once per call; when it is nonzero, both loops below stop after their first node.
    int break_ = CircularLayouter.stopFlag;

    // sum layout radii
    final Graph g = layouter.getGraph();

    // This count is the divisor of the average below, so returning here keeps it positive; a graph
    // made only of selected nodes is left unchanged.
    if ((g.nodeCount() - RadialLayout2.selectionOf(this.graph).size()) <= 0) {
      return;
    }

    double avgExpansion = 0;

    final double inverseAverageWeight =
      (1.0 / layouter.getAverageWeight());

    final NodeCursor nc = g.nodes();
    while (nc.ok()) {
      final Node3 node = nc.node();
      if (!RadialLayout2.fixedMaskOf(this.graph).contains(node)) {
        // Radius relative to the layouter's average weight, times the value PositionUpdater stored
        // for this node; nodes in the fixed mask add nothing to the sum.
        final double proportionalExpansion =
          (layouter.getNodeLayout(node).getRadius() *
            inverseAverageWeight);

        final double nodeExpansion =
          (proportionalExpansion *
            RadialLayout2.fixedGraphStateOf(this.graph).
              getValue(node));

        avgExpansion += nodeExpansion;
      }

      nc.next();
      if (break_ != 0) {
        break;
      }
    }

    // average the sum output
    avgExpansion /= (g.nodeCount() - RadialLayout2.selectionOf(this.graph).size());

    // calculate unit stretch
    final double area0 = this.rate;
    final double areaIncrement =
      ((1.0 - context.getEnergy()) *
        (this.rate * avgExpansion));

    // Proceeds only when the increment reaches rate, and a NaN increment also returns: with rate
    // 2, energy 0.5 and average 3 the increment is 3, so it proceeds.
    if (avgExpansion == 0 || !(areaIncrement >= area0)) {
      return;
    }

    final double lastStep = this.cumulativeStep;

    this.cumulativeStep += areaIncrement;
    RadialLayout2.springSystemOf(this.graph).setStep(this.cumulativeStep);

    // In that example a step of 10 becomes 13, giving scale 1.3, so a selected node at (4, 2)
    // moves to (5.2, 2.6) with z set to 0.
    final double areaScale = (this.cumulativeStep / lastStep);

    // scale the selected nodes
    for (final NodeCursor scnc
      = RadialLayout2.selectionOf(this.graph).nodes();
         scnc.ok(); scnc.next()) {
      final LayoutNode ln = layouter.getLayoutNode(scnc.node());
      // scale coordinates
      ln.moveToCoordinates(
        ln.getX() * areaScale,
        ln.getY() * areaScale,
        0.0);

      if (break_ != 0) {
        break;
      }
    }
  }

}
