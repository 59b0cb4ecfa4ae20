/*
 * Places a node label centered in its box, then pushes it outward along the average vector from
 * the path node's neighbours to that node. getCandidates returns one candidate built from
 * getLabelPosition with a null value. getDefaultPlacement and getPlacementValue return null.
 */
package app.layout;

import app.geom.Outline;
import app.geom.Point2;
import app.geom.Size;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

public class EdgePathLabelModel implements LabelModel {

  private Diagram graph;
  private Node3 path;

  // guards against re-entrant calls of getLabelPosition
  private boolean active;

  /**
   * Creates a new EdgePathLabelModel instance.
   */
  public EdgePathLabelModel(Diagram graph, Node3 path) {
    this.graph = graph;
    this.path = path;
  }

  //
  // LabelModel interface
  //
  public Object getDefaultPlacement() {
    return null;
  }

  public Outline getLabelPosition(Size labelSize, NodeBounds box, Object value) {

    // These are the top-left coordinates that center the label in the box, and they are used
    // unchanged when no offset applies.
    double labelX = box.getX() + (box.getWidth() - labelSize.getWidth()) / 2;
    double labelY = box.getY() + (box.getHeight() - labelSize.getHeight()) / 2;

    Node3 n = path;
    // The active flag blocks re-entrant offset computation. A re-entrant call, a null path or a
    // node without edges gets the centered result.
    if (!active && n != null && n.degree() > 0) {
      active = true;
      try {
        double dx = 0;
        double dy = 0;

        EdgeCursor ec = n.edges();

        while (ec.valid()) {
          Edge ein = ec.current();
          Node3 s = ein.opposite(n);
          dx += graph.getX(n) - graph.getX(s);
          dy += graph.getY(n) - graph.getY(s);

          ec.next();
        }
        // The degree is positive here, so the average never divides by zero.
        dx /= n.degree();
        dy /= n.degree();

        // move the label away from the node along the average direction of its edges
        if (dx != 0 || dy != 0) {
          double edgeLength = Math.sqrt(dx * dx + dy * dy);
          double labelLengthCrude = Math.sqrt(graph.getWidth(n) * graph.getWidth(n) + graph.getHeight(n) * graph.getHeight(n));
          // The averaged vector is normalized and scaled to the node's diagonal plus 10. For
          // example, a vector of (3,4) with a 30x40 node moves the label by (36,48).
          labelX = labelX + dx * (labelLengthCrude + 10) / edgeLength;
          labelY = labelY + dy * (labelLengthCrude + 10) / edgeLength + labelSize.getHeight();

          Point2 anchor = new Point2(labelX, labelY);
          return new Outline(anchor, labelSize);
        }
      } finally {
        // Reset in finally so an exception cannot leave every later call stuck on the centered
        // result.
        active = false;
      }
    }
    return new Outline(new Point2(labelX, labelY + labelSize.getHeight()), labelSize);
  }

  public Object getPlacementValue(Outline label, NodeBounds box) {
    return null;
  }

  public ChainList getCandidates(NodeLabel2 label, NodeBounds dpk) {
    ChainList returnValue = new ChainList();
    Outline outline = getLabelPosition(label.getLabel().getSize(), dpk, null);
    returnValue.add(new NodeLabel(outline, null, label, false));
    return returnValue;
  }
}
