/*
 * Turns a node's label boxes into anchor intervals on the node's four sides. applyToNodes selects
 * nodes by the kind of their attributes and passes each one to applyToNode. applyToNode reads the
 * boxes from the graph's node label data provider, moves the node to the origin while drawBorders
 * maps each box, and then restores the node's location. drawBorders writes one interval per side
 * into the node info; it creates missing intervals when keepOld is set and otherwise updates only
 * intervals that already exist.
 */
package app.curve.segment;

import app.layout.Box2;
import app.layout.LabelLayoutKeys;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.geom.Interval;
import app.linked.DataProvider;
import app.linked.Node3;
import app.linked.NodeCursor;

class PortRenderer
{

  public PortRenderer()
  {
  }

  /**
   * Applies the label borders to every node whose attributes have the given
   * kind, or that has no attributes if <code>nokind</code> is set.
   */
  public void applyToNodes(LayoutGraph graph, ElementLookup lookup,
                           byte kind, boolean nokind)
  {
    boolean halt = Config.halt;
    NodeCursor cursor = graph.nodeCursor();
    while (cursor.hasNext())
    {
      Node3 node = cursor.current();
      NodeInfo nI = lookup.getNodeInfo(node);
      Attr2 attrs = nI.getAttributes();
      // Because && binds tighter than ||, a node qualifies if its attributes have the requested
      // kind, or if it has no attributes and nokind is set.
      if (attrs != null && attrs.getKind() == kind ||
        attrs == null && nokind)
      {
        applyToNode(graph, node, lookup);
      }
      cursor.advance();
      if (halt)
      {
        break;
      }
    }
  }

  public void applyToNode(LayoutGraph graph,
                          Node3 node,
                          ElementLookup lookup)
  {
    boolean halt = Config.halt;
    NodeInfo NNodeInfo
      = lookup.getNodeInfo(node);
    // Only nodes whose info reports kind 0 get label borders.
    if (NNodeInfo.getKind() == 0)
    {
      Box2[] labels = getBoxes(graph, node);
      if (labels != null && labels.length > 0)
      {
        NodeBounds bounds = graph.boundsOf(node);
        final double nx = bounds.getX();
        final double ny = bounds.getY();
        // Working in node-local coordinates, box positions are offset only by half the node size.
        // For example, a 40 by 20 node and a box at (-5, 3) give a border origin of (15, 13).
        bounds.setLocation(0.0, 0.0);
        for (int i = 0; i < labels.length; ++i)
        {
          Box2 data = labels[i];
          double offsetX = 0.5 * bounds.getWidth();
          double offsetY = 0.5 * bounds.getHeight();
          double width = data.getWidth();
          double height = data.getHeight();

          drawBorders(NNodeInfo, bounds,
            data.getX() + offsetX, data.getY() + offsetY,
            width, height, true);

          if (halt)
          {
            return;
          }
        }
        // Restores the location saved in nx and ny, so only the anchors change.
        bounds.setLocation(nx, ny);
      }
    }
  }

  /**
   * Returns the label boxes registered for the given node, or null.
   */
  protected Box2[] getBoxes(LayoutGraph graph,
                                    Node3 node)
  {
    // Returns null when the graph has no provider for the node label key.
    DataProvider labelDpKey = graph.getDataProvider(LabelLayoutKeys.nodeLabelLayoutKey);
    if (labelDpKey != null)
    {
      return (Box2[])labelDpKey.get(node);
    }
    return null;
  }


  /**
   * Maps the given boundaries to the anchor intervals of the four sides of
   * the passed in node info.
   */
  public void drawBorders(NodeInfo data, NodeBounds bounds,
                                 double xx,
                                 double yy, double width, double height,
                                 boolean keepOld)
  {
    Interval anchors;

    // With keepOld, getAnchor supplies the interval and creates it if it is missing. Without
    // keepOld, findAnchor can return null, and that side is then skipped.
    anchors = keepOld ? data.getAnchor(0, bounds) : data.findAnchor(0);
    if (anchors != null)
    {
      // For example, a box at x 15, y 13 with width 10 gives side 0 a span from 15 to 25 at 13.
      anchors.setHorizontal(xx, xx + width, yy);
    }
    anchors = keepOld ? data.getAnchor(1, bounds) : data.findAnchor(1);
    if (anchors != null)
    {
      anchors.setVertical(yy, yy + height, xx + width);
    }
    anchors = keepOld ? data.getAnchor(2, bounds) : data.findAnchor(2);
    if (anchors != null)
    {
      anchors.setVertical(xx, xx + width, yy + height);
    }
    anchors = keepOld ? data.getAnchor(3, bounds) : data.findAnchor(3);
    if (anchors != null)
    {
      anchors.setHorizontal(yy, yy + height, xx);
    }
  }

}
