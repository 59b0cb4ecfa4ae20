/*
 * Adds to NodeInfo the setters that layers and sorters use to record a node's layer, position,
 * graph node and sortable item, plus adding and unlinking edge cells.
 */
package app.curve.segment;

import app.linked.Edge;
import app.linked.ListCell;
import app.linked.Node3;

interface PortLike extends NodeInfo
{
  void setLevel(LayerInfo layer);

  void setIndex(int index);

  ListCell addEdge(Edge aEdge);

  void removeLink(ListCell el);

  void setNode(Node3 node);

  void setItem(SortableItem sortableItem);
}
