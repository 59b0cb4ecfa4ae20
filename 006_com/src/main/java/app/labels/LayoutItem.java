package app.labels;

import app.curve.segment.LayerInfo;
import app.curve.segment.NodeData;
import app.curve.segment.SortableItem;
import app.linked.Edge;
import app.linked.ListCell;
import app.linked.Node3;

/**
 * Layout data that layers update when nodes are added or reordered.
 */
interface LayoutItem extends NodeData
{
   void setLayer(LayerInfo layer);

   void setLayerIndex(int index);

   void setVertex(Node3 vertex);

   void setGroup(SortableItem group);

   /*
    * Adds the specified port to this cell.
    */
   ListCell addPort(Edge edge);

   /*
    * Removes the given port from this cell.
    */
   void removePort(ListCell port);
}
