/*
 * Sets the mass of each selected node's layout node back to 1.0 on every apply call, leaving
 * unselected nodes as they are.
 */
package app.graph.layout;

import layout.force.ForceDirectedLayouter;
import layout.force.ForceUpdater;
import layout.force.LayoutContext;
import layout.force.LayoutNode;
import app.linked.Node3;
import app.linked.NodeCursor;

class UnitScaleReset implements ForceUpdater {

  private final RadialLayout2 owner;

  UnitScaleReset(final RadialLayout2 owner) {
    this.owner = owner;
  }

  public void apply(final LayoutContext context,
                    final ForceDirectedLayouter layouter) {
    // Read once on entry; when it is nonzero, only the first selected node has its mass reset.
    int break_ = CircularLayouter.stopFlag;

    final NodeCursor nc = RadialLayout2.selectionOf(this.owner).nodes();
    while (nc.ok()) {
      final Node3 node = nc.node();
      final LayoutNode ln = layouter.getLayoutNode(node);
      ln.setMass(1.0);

      nc.next();
      if (break_ != 0) {
        break;
      }
    }
  }

}
