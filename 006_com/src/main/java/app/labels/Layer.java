package app.labels;

import app.curve.segment.LayerInfo;
import app.curve.segment.NodeInfo;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.ListCell;
import app.linked.Node3;

/**
 * One layer of nodes and edges, owned by a LayerList.
 */
final class Layer implements LayerInfo
{
   /*
    * Layer's index in layer-list.
    */
   int index;

   /*
    * List with nodes.
    */
   ElementList nodes;

   /*
    * The segment's kind.
    */
   byte kind;

   /*
    * The edges of this layer.
    */
   EdgeList edges;

   /*
    * Reference to owning segment view.
    */
   private final LayerList owner;

   /*
    * Removes the layer.
    */
   public void remove()
   {
      // A detached layer cannot be removed again.
      if (index < 0)
         throw new IllegalStateException();

      // getIndex first applies any pending reindex, so the right position is removed.
      owner.advance(getIndex());
   }

   /*
    * Creates a layer with the given kind and index.
    */
   public Layer(LayerList owner2, byte kind2, int index2)
   {
      owner = owner2;
      nodes = new ElementList();
      edges = new EdgeList();

      index = index2;
      kind = kind2;
   }

   /*
    * Adds the given node.
    */
   public void addNode(Node3 node)
   {
      // Node data must be a LayoutItem; the index is the position before appending, so a third
      // node gets 2.
      LayoutItem data = (LayoutItem) owner.owner.getNodeInfo(node);
      data.setLayer(this);
      data.setLayerIndex(nodes.size());

      nodes.add(node);
   }

   /*
    * Returns the layer's index and reindexes all layers if the dirty flag is set for the owner.
    */
   public int getIndex()
   {
      // Indices are refreshed only when read.
      if (owner.dirty)
         owner.reindex();

      return index;
   }

   /*
    * Always returns null.
    */
   public NodeInfo getBounds()
   {
      // Layers keep no bounds; setBounds ignores its argument.
      return null;
   }

   /*
    * Does nothing.
    */
   public void setBounds(NodeInfo bounds)
   {
   }

   /*
    * Returns the nodes of this layer.
    */
   public ElementList getNodes()
   {
      return nodes;
   }

   /*
    * Returns the kind of this segment.
    */
   public byte getKind()
   {
      return kind;
   }

   /*
    * Resets the nodes in this order.
    * 
    * @param order The order for the nodes.
    */
   public void reorder(ChainList order)
   {
      boolean debug = LayoutBase.debugFlag;

      // The order must hold exactly the layer's nodes; cells are kept and only their values
      // replaced, so [a,b] with order [b,a] gives b 0 and a 1.
      if (order.size() == nodes.size())
      {
         ListCell second = order.firstNode();
         ListCell first = nodes.firstNode();
         int index = 0;

         while (second != null)
         {
            Node3 node = (Node3) second.value();
            first.setValue(node);
            LayoutItem data = (LayoutItem) owner.owner.getNodeInfo(node);
            data.setLayerIndex(index++);

            second = second.next();
            first = first.next();

            if (debug)
               break;
         }
      }
      else
      {
         // A size mismatch leaves the layer unchanged.
         throw new IllegalArgumentException();
      }
   }

   /*
    * Removes the given node from nodes.
    */
   public void removeNode(Node3 node)
   {
      boolean debug = LayoutBase.debugFlag;

      int index = 0;
      ListCell cell = nodes.firstNode();

      while (cell != null)
      {
         Node3 current = (Node3) cell.value();

         // Nodes after the removed one get shifted indices: removing b from [a,b,c] gives a 0 and
         // c 1. The removed node keeps its old index.
         if (current == node)
         {
            nodes.unlinkNode(cell);

            if (debug)
            {
               LayoutItem data = (LayoutItem) owner.owner.getNodeInfo(current);
               data.setLayerIndex(index++);
            }
         }
         else
         {
            LayoutItem data = (LayoutItem) owner.owner.getNodeInfo(current);
            data.setLayerIndex(index++);
         }

         cell = cell.next();

         if (debug)
            break;
      }
   }

   /*
    * Returns the edges of this layer.
    */
   public ChainList getEdges()
   {
      return this.edges;
   }

   /*
    * Appends edge at end of edge-list.
    */
   public void addEdge(Edge edge)
   {
      edges.add(edge);
   }

}
