/*
 * Records routing costs in the shared Flags for a pair of RadialForceRule objects, but only when
 * one of them has kind 2 and so is bound to a graphic. The other rule decides the cost: kind 0
 * adds a node cost, kind 2 creates a new work-graph edge between the two graphics' nodes, and any
 * other kind adds an edge-segment cost.
 */
package app.diagram.route;

import app.diagram.Graphic;
import app.geom.LineSegment;
import app.geom.Visitor;
import app.linked.Edge;
import app.linked.Node3;

class ConnectionMerger implements Visitor {
  ConnectionMerger(Flags flags) {
    this.flags = flags;
  }

  /**
   * Both arguments are cast to RadialForceRule, and the swap below makes the argument order
   * irrelevant; if neither has kind 2 nothing is recorded.
   */
  public void visit(Object a, Object b) {
    RadialForceRule gravity;
    RadialForceRule force;

    gravity = null;
    force = null;

    // kind 2 marks the rule bound to a graphic
    if (((RadialForceRule) a).kind() == 2) {
      gravity = (RadialForceRule) a;
      force = (RadialForceRule) b;
    } else if (((RadialForceRule) b).kind() == 2) {
      gravity = (RadialForceRule) b;
      force = (RadialForceRule) a;
    }

    if (gravity != null) {
      Graphic from;

      from = gravity.graphic();

      if (force.kind() == 0) {
        // Values are compared by identity, so a graphic whose rule has no value, or the same value
        // object, gets no node cost.
        if (gravity.value() == null || gravity.value() == force.value()) {
          return;
        }
        
        flags.addNodeCost(from, (Node3) force.value(), force.weight());
        return;
      }

      if (force.kind() == 2) {
        Graphic to;
        Node3 fromNode, toNode;
        Edge newEdge;

        to = force.graphic();
        fromNode = (Node3) flags.graphicToNode.get(from);
        toNode = (Node3) flags.graphicToNode.get(to);

        // Both endpoints are looked up through graphicToNode, and the edge is created in workGraph
        // before addEdgeCost receives it.
        newEdge = flags.workGraph.createEdge(fromNode, toNode);
        flags.addEdgeCost(from, to, newEdge);
        return;
      }

      flags.addEdgeSegmentCost(from, (Edge) force.value(), (LineSegment) force.segment());
    }
  }

  private final Flags flags;
}
