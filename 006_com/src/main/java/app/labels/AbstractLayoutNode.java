package app.labels;

import app.curve.segment.Attr2;
import app.curve.segment.LayerInfo;
import app.curve.segment.SegmentView;
import app.curve.segment.SortableItem;
import app.curve.segment.Style;
import app.geom.Interval;
import app.layout.NodeBounds;
import app.linked.Edge;
import app.linked.ListCell;
import app.linked.Node3;

/*
 * Base layout data of a node; most optional operations are unsupported.
 */
abstract class AbstractLayoutNode implements LayoutItem
{
   /*
    * The layer containing this node.
    */
   LayerInfo layer;

   /*
    * Position of this node within its layer.
    */
   int layerIndex;

   /*
    * The originating application entity.
    */
   final Attr2 owner;

   /*
    * Arbitrary marker.
    */
   SortableItem group;

   /*
    * The backing vertex.
    */
   Node3 vertex;

   AbstractLayoutNode(Attr2 owner, SortableItem group)
   {
      this.owner = owner;
      this.group = group;
   }

   /**
    * Default style; LayoutNode overrides this with its own.
    */
   public Style getStyle()
   {
      return Style.DEFAULT;
   }

   /*
    * Returns the group.
    */
   public final SortableItem getGroup()
   {
      return group;
   }

   public final Attr2 getOwner()
   {
      return owner;
   }

   /**
    * Edge and vertex traversal is not supported at this level and always throws.
    */
   public Edge firstEdge()
   {
      throw new UnsupportedOperationException();
   }

   public Node3 nextVertex()
   {
      throw new UnsupportedOperationException();
   }

   /*
    * Returns the index of the layer.
    */
   public int getIndex()
   {
      // Needs setLayer first; with no layer this throws NullPointerException. Via Layer.getIndex a
      // pending reindex runs first.
      return layer.getIndex();
   }

   /*
    * Always returns null.
    */
   public Node3 getVertex2()
   {
      // Separate from getVertex, which returns the backing vertex.
      return null;
   }

   /*
    * Returns the position within the layer.
    */
   public int getLayerIndex()
   {
      // 0 until setLayerIndex is called.
      return layerIndex;
   }

   public void addEdge(Edge edge)
   {
      throw new UnsupportedOperationException();
   }

   public void addVertex(Node3 vertex)
   {
      throw new UnsupportedOperationException();
   }

   /*
    * Sets the layer.
    */
   public void setLayer(LayerInfo layer)
   {
      this.layer = layer;
   }

   /*
    * Sets index.
    */
   public void setLayerIndex(int index)
   {
      this.layerIndex = index;
   }

   /*
    * Returns null as no ports exist.
    */
   public ListCell firstPort()
   {
      return null;
   }

   /*
    * Always throws.
    */
   public ListCell addPort(Edge edge)
   {
      throw new UnsupportedOperationException();
   }

   /*
    * Always throws.
    */
   public void removePort(ListCell cell)
   {
      throw new UnsupportedOperationException();
   }

   /*
    * Returns 0.
    */
   public int portCount()
   {
      return 0;
   }

   /*
    * Returns null.
    */
   public Interval getAnchor(int side)
   {
      return null;
   }

   /*
    * Always throws.
    */
   public Interval anchorFor(int side, NodeBounds constr)
   {
      throw new UnsupportedOperationException();
   }

   public void setGroup(SortableItem group)
   {
      this.group = group;
   }

   public Object getData()
   {
      // No payload at this level.
      return null;
   }

   /*
    * Returns the backing vertex.
    */
   public Node3 getVertex()
   {
      return vertex;
   }

   public void setVertex(Node3 vertex)
   {
      this.vertex = vertex;
   }

   public SegmentView getLayers()
   {
      // No layer list at this level.
      return null;
   }
}
