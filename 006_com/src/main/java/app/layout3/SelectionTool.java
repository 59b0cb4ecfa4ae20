/*
 * Selects graph items that fall inside a rectangle. The applySelection method wraps the work in a
 * graph update. In selecting mode it first ORs together bit flags describing which kinds of items
 * are currently selected, narrows them with normalizeFlags, and then re-tests every node and edge
 * against the rectangle for just those kinds. Otherwise it selects nodes and bends, or only edges
 * when some edge is already selected. Selection state is kept by the graph and the items; the tool
 * itself holds just two mode booleans.
 */
package app.layout3;

import app.geom.Box2;
import app.tree.GraphEditorHelper;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import app.linked.NodeCursor;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public class SelectionTool extends BaseLayout {
   /**
    * In collectFlags and applyFlags, bit 1 stands for nodes, 2 for edges (set from
    * hasSelectedLabel), 8 for bends, 16 for node parts, 32 for edge labels and 64 for ports.
    */
   public static final int SHAPE_FLAG = 1;
   public static final int LINE_FLAG = 2;
   public static final int NODE_FLAG = 8;
   public static final int EDGE_FLAG = 16;
   public static final int PATH_FLAG = 32;
   public static final int GROUP_FLAG = 64;
   /**
    * The value 9 is 1|8 (nodes plus bends), the fallback set. The value 48 is 16|32 (node parts
    * plus edge labels).
    */
   private static final int DEFAULT_FLAGS = 9;
   private static final int EDGE_MASK = 48;
   private boolean selecting;
   private boolean hovering;

   public SelectionTool(Canvas2 canvas) {
      super(canvas);
   }

   public SelectionTool() {
   }

   public boolean isSelecting() {
      return this.selecting;
   }

   public void setSelecting(boolean flag) {
      this.selecting = flag;
   }

   public boolean isHovering() {
      return this.hovering;
   }

   public void setHovering(boolean flag) {
      this.hovering = flag;
   }

   /**
    * The endUpdate call sits in finally, so the update is closed even when selecting throws.
    * Labels are updated only after the update has closed.
    */
   protected void applySelection(Rectangle rectangle, boolean bExclusive) {
      Graph g = this.getGraph();
      g.beginUpdate();

      try {
         this.selectInRect(g, rectangle, bExclusive);
      } finally {
         g.endUpdate();
      }

      g.updateLabels();
   }

   private void selectInRect(Graph g, Rectangle rectangle, boolean bExclusive) {
      boolean f  = NodeRealizer.debugFlag;

      boolean filter = this.isSelecting();
      if(filter) {
         int flags = this.collectFlags(g);
         flags = this.normalizeFlags(flags);
         this.applyFlags(g, flags, rectangle, bExclusive);
         if(!f) return;
      }

      // When bExclusive is false, the existing selection is cleared before nodes and bends inside
      // the rectangle are selected.
      if(!bExclusive) {
         this.clearSelection(g);
         this.selectWithin(rectangle);
         if(!f) return;
      }

      // When bExclusive is true and some edge is already selected, only edges are added. Otherwise
      // nodes and bends are added to the current selection.
      if(g.getSelectedEdges().hasCurrent()) {
         this.selectEdgesWithin(rectangle);
         if(!f) return;
      }

      this.selectWithin(rectangle);
   }

   void selectWithin(Rectangle2D rect) {
      boolean f = NodeRealizer.debugFlag;
      Graph g = this.getGraph();

      NodeCursor nc = g.getNodeCursor();

      while(nc.hasCurrent()) {
         Node3 node = nc.node();
         if(this.hitsNode(node, rect)) {
            this.setNodeSelection(g, node, true);
         }

         nc.advance();
         if(f) break;
      }

      // Here getEdges yields bends. Each bend that intersects the rectangle is selected; nothing
      // is deselected in this pass.
      BendIterator nit = g.getEdges();

      while(nit.hasCurrent()) {
         Bend n = nit.bend();
         if(this.hitsBend(n, rect)) {
            this.setBendSelection(g, n, true);
         }

         nit.advance();
         if(f) break;
      }
   }

   void selectEdgesWithin(Rectangle2D rect) {
      boolean f = NodeRealizer.debugFlag;
      Graph g = this.getGraph();
      EdgeCursor ec = g.getEdgeCursor();

      while(ec.hasCurrent()) {
         Edge edge = ec.edge();
         if(this.hitsEdge(edge, rect)) {
            this.setEdgeSelection(g, edge, true);
         }

         ec.advance();
         if(f) break;
      }
   }

   /**
    * A node the GraphEditorHelper contains must lie fully inside the rectangle. Every other node
    * is judged by its realizer's isInside test.
    */
   protected boolean hitsNode(Node3 node, Rectangle2D rect) {
      Graph g = this.getGraph();
      NodeRealizer r = g.getNodeRealizer(node);
      GraphEditorHelper h = GraphEditorHelper.forGraph(g);
      return h != null && h.contains(node)?rect.contains(r.getX(), r.getY(),
                                          r.getWidth(), r.getHeight()):r.isInside(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
   }

   protected boolean hitsEdge(Edge edge, Rectangle2D rect) {
      Graph g = this.getGraph();
      EdgeRealizer er = g.getEdgeRealizer(edge);
      return er.intersects(rect, false);
   }

   protected boolean hitsBend(Bend b, Rectangle2D rect) {
      return b.intersects(rect.getX(), rect.getY(), rect.getWidth(),
                          rect.getHeight());
   }

   protected boolean hitsContext(ToolContext context, Rectangle2D rect) {
      return this.containsCenter(context.getBounds(), rect);
   }

   protected boolean hitsPort(NodePort port, Rectangle2D rect) {
      return this.containsCenter(port.getBounds(), rect);
   }

   /**
    * Labels and ports count as hit when the centre of their bounds lies in the rectangle, with the
    * edges included. A box at (0,0) of size 10x10 has centre (5,5), so any rectangle starting at
    * (5,5) hits it.
    */
   private boolean containsCenter(Box2 box, Rectangle2D rect) {
      double cx = box.getOriginX() + box.getWidth() * 0.5D;
      double cy = box.getOriginY() + box.getHeight() * 0.5D;
      return rect.getX() <= cx && cx <= rect.getX() + rect.getWidth() &&
             rect.getY() <= cy && cy <= rect.getY() + rect.getHeight();
   }

   // Reduces the collected flags to the kinds of items the selection applies to.
   protected int normalizeFlags(int flags) {
      boolean f = NodeRealizer.debugFlag;
      int newFlags;

      // In hover mode a mix that includes anything besides nodes and bends is kept as is; for
      // example, 17 (1|16) stays 17. An empty set, or one using only bits 1 and 8, becomes 9.
      if(this.isHovering()) {
         newFlags = flags;
         if(newFlags == 0) {
            newFlags = 9;
            if(!f) return newFlags;
         }

         if((newFlags & 9) == newFlags) {
            newFlags = 9;
         }

         return newFlags;
      } else {
         // Otherwise one group is chosen by priority: 0 becomes 9; any bit 2 gives 2; any bit 1 or
         // 8 gives 9; else the lowest bit is kept. For example, 96 (32|64) keeps 32, which widens
         // to 48, while 64 alone stays 64.
         newFlags = flags;
         if(newFlags == 0) {
            newFlags = 9;
         }

         if((newFlags & 2) == 2) {
            newFlags = 2;
            if(!f) return newFlags;
         }

         if((newFlags & 9) != 0) {
            newFlags = 9;
            if(!f) return newFlags;
         }

         newFlags = lowestBit(newFlags);
         if((newFlags & 48) != 0) {
            newFlags = 48;
         }

         return newFlags;
      }
   }

   /**
    * This keeps only the lowest set bit through two's complement, for example 96 & -96 = 32. Zero
    * stays zero.
    */
   private static int lowestBit(int flags) {
      return flags & -flags;
   }

   /**
    * Unions the flags of every node and edge. An empty graph or an empty selection gives 0, which
    * normalizeFlags maps to 9.
    */
   protected int collectFlags(Graph g) {
      boolean f = NodeRealizer.debugFlag;
      int flags = 0;
      NodeCursor nit = g.getNodeCursor();

      while(nit.hasCurrent()) {
         int ei = this.nodeFlags(g, nit.node());
         flags |= ei;
         nit.advance();
         if(f) break;
      }

      EdgeCursor nc = g.getEdgeCursor();

      while(nc.hasCurrent()) {
         flags |= this.edgeFlags(g, nc.edge());
         if(f) return flags;

         nc.advance();
         if(f) break;
      }

      return flags;
   }

   /**
    * Bit 2 is set when the graph reports a selected label for the edge, 32 when any of the edge's
    * labels is selected, and 8 when any bend is selected. The label and bend scans stop at the
    * first selected item.
    */
   protected int edgeFlags(Graph g, Edge edge) {
      boolean f = NodeRealizer.debugFlag;
      int flags = 0;
      if(this.hasSelectedLabel(g, edge)) {
         flags |= 2;
      }

      EdgeRealizer er = g.getEdgeRealizer(edge);
      boolean flag = false;
      if((flags & 32) != 32 && er.getLabelCount() > 0) {
         int i = 0;

         for(int max = er.getLabelCount(); i < max; ++i) {
            flag = this.isLabelSelected(g, er.getLabel(i));
            if(f) break;

            if(flag) {
               flags |= 32;
               if(!f) break;
            }
         }
      }

      if((flags & 8) != 8 && er.getBendCount() > 0) {
         BendIterator it = er.bends();

         while(it.hasCurrent()) {
            boolean e = this.isBendSelected(g, it.bend());
            if(f) return e ? 1 : 0;

            if(e) {
               flags |= 8;
               if(!f) break;
            }

            it.advance();
            if(f) break;
         }
      }

      return flags;
   }

   /**
    * Bit 1 is set for a selected node, 16 when any of its parts is selected, and 64 when any of
    * its ports is selected. Each scan stops at the first hit.
    */
   protected int nodeFlags(Graph g, Node3 node) {
      boolean f = NodeRealizer.debugFlag;
      int flags = 0;
      if(this.isNodeSelected(g, node)) {
         flags |= 1;
      }

      NodeRealizer nr = g.getNodeRealizer(node);
      boolean flag = false;
      if((flags & 16) != 16 && nr.getPartCount() > 0) {
         int i = 0;

         for(int max = nr.getPartCount(); i < max; ++i) {
            flag = this.isLabelSelected(g, nr.getPart(i));
            if(f) break;

            if(flag) {
               flags |= 16;
               if(!f) break;
            }
         }
      }

      if((flags & 64) != 64 && nr.getConnectorCount() > 0) {
         Iterator itor = nr.connectorIterator();

         while(itor.hasNext()) {
            if(this.isPortSelected(g, (NodePort)itor.next())) {
               flags |= 64;
               break;
            }
         }
      }

      return flags;
   }

   /**
    * All nodes are processed, then all edges, each with the same normalized flags. Items of kinds
    * outside the flags are left untouched.
    */
   protected void applyFlags(Graph g, int flags, Rectangle rect, boolean bExclusive) {
      boolean f = NodeRealizer.debugFlag;
      NodeCursor nsite = g.getNodeCursor();

      while(nsite.hasCurrent()) {
         this.applyNodeFlags(g, nsite.node(), flags, rect, bExclusive);
         nsite.advance();
         if(f) break;
      }

      EdgeCursor esite = g.getEdgeCursor();

      while(esite.hasCurrent()) {
         this.applyEdgeFlags(g, esite.edge(), flags, rect, bExclusive);
         esite.advance();
         if(f) break;
      }
   }

   protected void applyEdgeFlags(Graph g, Edge e, int flags, Rectangle rect, boolean bExclusive) {
      boolean f = NodeRealizer.debugFlag;
      // A false bExclusive makes each tested item that misses the rectangle deselected. A true
      // bExclusive only adds hits.
      boolean isExclusive = !bExclusive;
      boolean flag = (flags & 2) == 2;
      boolean flag2 = (flags & 32) == 32;
      boolean flag3 = (flags & 8) == 8;
      if(flag) {
         if(this.hitsEdge(e, rect)) {
            this.setEdgeSelection(g, e, true);
            if(f && isExclusive) {
               this.setEdgeSelection(g, e, false);
            }
         } else if(isExclusive) {
            this.setEdgeSelection(g, e, false);
         }
      }

      EdgeRealizer er = g.getEdgeRealizer(e);
      boolean withBends = flag3;
      if(flag2 && er.getLabelCount() > 0) {
         int i = 0;

         for(int max = er.getLabelCount(); i < max; ++i) {
            EdgeLabel lab = er.getLabel(i);
            boolean hits = this.hitsContext(lab, rect);
            if(f) {
               withBends = hits;
               break;
            }

            // The continue after a hit skips the deselect step, so a label that hits is never
            // cleared in the same pass.
            if(hits) {
               this.setLabelSelection(g, lab, true);
               if(!f) continue;
            }

            if(isExclusive) {
               this.setLabelSelection(g, lab, false);
            }
         }
      }

      // Bends are re-tested only when bit 8 is in the flags and the edge has bends.
      if(withBends && er.getBendCount() > 0) {
         BendIterator bit = er.bends();

         while(bit.hasCurrent()) {
            Bend b = bit.bend();
            if(this.hitsBend(b, rect)) {
               this.setBendSelection(g, b, true);
               if(f && isExclusive) {
                  this.setBendSelection(g, b, false);
               }
            } else if(isExclusive) {
               this.setBendSelection(g, b, false);
            }

            bit.advance();
            if(f) break;
         }
      }

   }

   protected void applyNodeFlags(Graph g, Node3 n, int flags, Rectangle rect, boolean bExclusive) {
      boolean f = NodeRealizer.debugFlag;
      boolean exclusive = !bExclusive;
      boolean flag = (flags & 1) == 1;
      // Under bit 16 the node's parts are tested by their centres. Under bit 64 its ports are
      // tested the same way, with the same hit and miss handling as edge labels.
      boolean flag2 = (flags & 16) == 16;
      boolean flag3 = (flags & 64) == 64;
      if(flag) {
         if(this.hitsNode(n, rect)) {
            this.setNodeSelection(g, n, true);
            if(f && exclusive) {
               this.setNodeSelection(g, n, false);
            }
         } else if(exclusive) {
            this.setNodeSelection(g, n, false);
         }
      }

      NodeRealizer nr = g.getNodeRealizer(n);
      boolean withPorts = flag3;
      if(flag2 && nr.getPartCount() > 0) {
         int i = 0;

         for(int max = nr.getPartCount(); i < max; ++i) {
            Part part = nr.getPart(i);
            boolean hits = this.hitsContext(part, rect);
            if(f) {
               withPorts = hits;
               break;
            }

            if(hits) {
               this.setLabelSelection(g, part, true);
               if(!f) continue;
            }

            if(exclusive) {
               this.setLabelSelection(g, part, false);
            }
         }
      }

      if(withPorts && nr.getConnectorCount() > 0) {
         Iterator ity = nr.connectorIterator();

         while(ity.hasNext()) {
            NodePort port = (NodePort)ity.next();
            if(this.hitsPort(port, rect)) {
               this.setPortSelection(g, port, true);
               // A hitting port is kept selected. A miss is deselected only when bExclusive is
               // false.
               if(!f) continue;
            }

            if(exclusive) {
               this.setPortSelection(g, port, false);
               if(f) return;
            }
         }
      }

   }

   protected void clearSelection(Graph g) {
      g.deselectAll();
   }

   /**
    * Node selection is delegated to EdgeRouter's selectNodeAndEdges and deselectNodeAndEdges
    * rather than set on the graph directly.
    */
   protected void setNodeSelection(Graph g, Node3 node, boolean sel) {
      if(sel) {
         EdgeRouter.selectNodeAndEdges(g, node);
         if(!NodeRealizer.debugFlag) return;
      }

      EdgeRouter.deselectNodeAndEdges(g, node);
   }

   /**
    * These hooks route each read or write of selection. Bends and ports keep their own flag, while
    * edges, labels and node queries go through the graph, so subclasses can override any one of
    * them.
    */
   protected void setBendSelection(Graph g, Bend bend, boolean sel) {
      bend.setSelected(sel);
   }

   protected void setEdgeSelection(Graph g, Edge edge, boolean sel) {
      g.setEdgeSelected(edge, sel);
   }

   protected void setLabelSelection(Graph g, ToolContext context, boolean sel) {
      g.setLabelSelected(context, sel);
   }

   protected void setPortSelection(Graph g, NodePort port, boolean sel) {
      port.setSelected(sel);
   }

   protected boolean isBendSelected(Graph g, Bend bend) {
      return bend.isSelected();
   }

   protected boolean isLabelSelected(Graph g, ToolContext context) {
      return g.isLabelSelected(context);
   }

   protected boolean hasSelectedLabel(Graph g, Edge edge) {
      return g.hasSelectedLabel(edge);
   }

   protected boolean isNodeSelected(Graph g, Node3 node) {
      return g.isNodeSelected(node);
   }

   protected boolean isPortSelected(Graph g, NodePort port) {
      return port.isSelected();
   }
}
