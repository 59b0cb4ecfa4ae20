/*
 * Width callback given to the Grid: it looks up each node's NodeData in the layout context and
 * returns its width, or 0.0 when the node has no data.
 */
package layout.force;

import app.linked.Node3;
import graph.layout.organic.force.grid.WidthFunction;

class NodeWidthProvider implements WidthFunction
{
  private final LayoutGraphData context;
  private final NodeGridInstaller owner;

  NodeWidthProvider(NodeGridInstaller owner, LayoutGraphData context)
  {
    this.owner = owner;
    this.context = context;
  }

  public double width(Node3 node)
  {
    NodeData nodeData = context.getNodeData(node);
    return nodeData == null ? 0.0 : nodeData.getWidth();
  }
}
