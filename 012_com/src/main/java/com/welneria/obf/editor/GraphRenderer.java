/*
 * Paints a Diagram's node views and edge views into a Graphics2D, testing each against the clip
 * bounds widened by margin on every side. paint chooses an order. With batching and a
 * TraversalEngine, a visitor walks the traversal and draws edges in between the nodes. Otherwise
 * edges go before the nodes in fast mode and after them in normal mode, and nodes follow traversal
 * order when there is one and iterator order when there is not. When an overlay is set, paint
 * first refreshes it from the edges in view. It then publishes the overlay through a private
 * rendering hint, restored afterwards, so edge views can fetch it with getOverlayFromHint.
 */
package com.welneria.obf.editor;

import com.welneria.obf.editor.TraversalEngine;
import com.welneria.obf.graph.model.CellIterator;
import com.welneria.obf.graph.model.Edge;
import com.welneria.obf.graph.model.EdgeCursor;
import com.welneria.obf.graph.model.Node;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Paints a graph.
 */
public class GraphRenderer implements Renderer {
   /**
    * In paint, fast mode puts edges before nodes when not batched. When batched, it selects the
    * visitor that draws edges at boundary nodes over the one that buffers them.
    */
   private boolean fastMode = false;
   /**
    * Pixels added to each side of the clip: a 100x50 clip at (0,0) with margin 10 is tested as
    * 120x70 at (-10,-10).
    */
   private int margin = 10;
   /**
    * Read only by paintNodes, where it decides whether node outlines are drawn in traversal order;
    * paint does not consult it.
    */
   private boolean edgesEnabled = true;
   private boolean batched = false;
   /**
    * When non-null, paint refreshes this selection and exposes it through HintKey for the duration
    * of the call.
    */
   private SelectionState overlay;
   
   /**
    * Sets whether painting follows the graph's traversal order when a
    * traversal is available.
    */
   public void setBatched(boolean batched) { this.batched = batched; }
   
   public SelectionState getOverlay() { return overlay; }
   public void setOverlay(SelectionState overlay) { this.overlay = overlay; }
   
   public boolean getBatched() {
      return batched;
   }
   
   public void setFastMode(boolean enabled) {
      fastMode = enabled;
   }
   
   public boolean isFastMode() {
      return fastMode;
   }
   
   public void setMargin(int margin) {
      this.margin = margin;
   }
   
   public int getMargin() {
      return margin;
   }
   
   public void setEdgesEnabled(boolean edgesEnabled) {
      this.edgesEnabled = edgesEnabled;
   }
   
   public boolean isEdgesEnabled() {
      return edgesEnabled;
   }
   
   /**
    * Paint the expanded clip bounds.
    */
   public void paint(Graphics2D g, Diagram graph) {
      // Assumes g has a clip; getClipBounds returns a new Rectangle, so widening it leaves the
      // Graphics clip itself unchanged.
      Rectangle clip = g.getClipBounds();
      clip.x -= margin;
      clip.y -= margin;
      clip.width += 2 * margin;
      clip.height += 2 * margin;
      // Saved so the hint can be put back at the end and the overlay does not stay attached to g
      // for later painting.
      Object oldHint = null;
      // The field is read once, so the setup here and the restore at the end use the same value
      // even if setOverlay runs during painting.
      SelectionState sel = overlay;
      if (sel != null) {
         updateOverlayBounds(sel, graph, clip);
         oldHint = g.getRenderingHint(HintKey.KEY);
         g.setRenderingHint(HintKey.KEY, HintKey.createHintValue(graph, sel));
      }
      // Only used by the branches that have no traversal.
      CellIterator iter = graph.nodeIterator();
      double x = clip.x;
      double y = clip.y;
      double w = clip.width;
      double h = clip.height;
      // May be null; every branch below checks for that before using it.
      TraversalEngine traversal = TraversalEngine.of(graph);
      if (traversal != null && batched) {
         if (fastMode) {
            // draw edges around each boundary node as it is visited
            ConnectedEdgeVisitor vis = new ConnectedEdgeVisitor(graph, this, g, clip, x, y, w, h);
            // seed draws the edges around the root's neighbors before the traversal starts; the
            // visitor then handles boundary nodes as they come.
            vis.seed(traversal.root(graph));
            traversal.traverse(traversal.root(graph), vis);
         }
         else {
            // buffer edges and flush them at boundary nodes
            BufferedEdgeVisitor vis = new BufferedEdgeVisitor(graph, this, g, clip, x, y, w, h);
            traversal.traverse(traversal.root(graph), vis);
            // Draws whatever edges were queued after the last boundary node; without this, those
            // edges would never be painted.
            vis.flush();
         }
      }
      else if (fastMode) {
         // draw the edges first
         EdgeCursor edgeIter = graph.edgeCursor();
         while (edgeIter.hasNext()) {
            BaseEdge eview = graph.edgeView(edgeIter.current());
            if (eview.intersectsClip(clip))
               drawNode(g, eview);
            edgeIter.advance();
         }
         if (traversal != null) {
            // then draw all the nodes thru a visitor
            NodeVisitor vis = new NodeVisitor(graph, this, g, x, y, w, h);
            traversal.traverse(traversal.root(graph), vis);
         }
         else {
            // no traversal; process iterator with no ordering
            while (iter.hasNext()) {
               ItemView rview = graph.nodeView(iter.current());
               if (intersectsClip(rview, x, y, w, h))
                  drawEdge(g, rview);
               iter.advance();
            }
         }
      }
      else {
         if (traversal != null) {
            // first draw all the nodes thru a visitor
            NodeVisitor vis = new NodeVisitor(graph, this, g, x, y, w, h);
            traversal.traverse(traversal.root(graph), vis);
         }
         else {
            // no traversal; process iterator with no ordering
            while (iter.hasNext()) {
               ItemView rview = graph.nodeView(iter.current());
               if (intersectsClip(rview, x, y, w, h))
                  drawEdge(g, rview);
               iter.advance();
            }
         }
         // then draw the edges
         EdgeCursor edgeIter = graph.edgeCursor();
         while (edgeIter.hasNext()) {
            BaseEdge eview = graph.edgeView(edgeIter.current());
            if (eview.intersectsClip(clip))
               drawNode(g, eview);
            edgeIter.advance();
         }
      }
      if (sel != null) {
         // Runs only when the hint was replaced above; a null oldHint is accepted because HintKey
         // allows null values.
         g.setRenderingHint(HintKey.KEY, oldHint);
      }
   }

   /**
    * Clears sel and gives it the bounds widened by margin again, as min and max corners rather
    * than width and height. From a 100x50 clip at (0,0) with margin 10, paint passes
    * (-10,-10,120,70) and this sets (-20,-20,120,70). If sel then reports a count of zero, no
    * edges are scanned. Otherwise each edge view meeting the bounds updates it.
    */
   protected void updateOverlayBounds(SelectionState sel, Diagram graph, Rectangle2D bounds) {
      sel.clear();
      sel.setBounds(
         bounds.getMinX()-margin,
         bounds.getMinY()-margin,
         bounds.getMaxX()+margin,
         bounds.getMaxY()+margin
      );
      if (sel.getCount() == 0)
         return;
      EdgeCursor ec = graph.edgeCursor();
      while (ec.hasNext()) {
         BaseEdge eview = graph.edgeView(ec.current());
         if (eview.intersectsClip(bounds))
            eview.updateOverlay(sel);
         ec.advance();
      }
   }
   
   /**
    * Returns the overlay only when the hint on g was made for the very same diagram object as the
    * edge's context. It returns null when there is no edge, no context or no hint, or when the
    * hint belongs to another diagram.
    */
   public static SelectionState getOverlayFromHint(BaseEdge edge, Graphics2D g) {
      if (edge == null || edge.getContext() == null)
         return null;
      // The cast holds because HintKey accepts only HintValue or null under KEY.
      HintKey.HintValue val = (HintKey.HintValue) g.getRenderingHint(HintKey.KEY);
      if (val == null || val.getContext() != edge.getContext().getDiagram())
         return null;
      return val.getOverlay();
   }
   
   /**
    * Uses a scratch rectangle shared through RenderRegistry, so its contents are valid only until
    * the next call. Width and height are set to -1 first, so a view that fills in nothing leaves
    * an empty rectangle, and Rectangle2D.intersects returns false for empty rectangles.
    */
   boolean intersectsClip(ItemView rview, double x, double y, double w, double h) {
      Rectangle2D.Double bounds = RenderRegistry.getInstance().scratchBounds;
      bounds.height = -1;
      bounds.width = -1;
      rview.fillBounds(bounds);
      return bounds.intersects(x, y, w, h);
   }
   
   /**
    * Paints the outlines of the edges and then of the nodes within the
    * expanded clip bounds.
    */
   public void paintNodes(Graphics2D g, Diagram graph) {
      Rectangle clip = g.getClipBounds();
      clip.x -= margin;
      clip.y -= margin;
      clip.width += 2 * margin;
      clip.height += 2 * margin;
      
      double x = clip.x;
      double y = clip.y;
      double w = clip.width;
      double h = clip.height;
      
      // Edge outlines go first, so node outlines drawn afterwards sit on top.
      EdgeCursor ec = graph.edgeCursor();
      while (ec.hasNext()) {
         BaseEdge eview = graph.edgeView(ec.current());
         if (eview.intersectsClip(clip)) {
            drawNodeOutline(g, eview);
         }
         ec.advance();
      }
      TraversalEngine traversal = TraversalEngine.of(graph);
      // Traversal order is used only when edgesEnabled is set and an engine exists; otherwise
      // nodes come in iterator order.
      if (traversal != null && edgesEnabled) {
         // then draw all the nodes thru a visitor
         BoundsVisitor vis = new BoundsVisitor(graph, this, g, x, y, w, h);
         traversal.traverse(traversal.root(graph), vis);
      }
      else {
         CellIterator iter = graph.nodeIterator();
         while (iter.hasNext()) {
            ItemView rview = graph.nodeView(iter.current());
            // Tests with the view's own intersectsClip rather than the scratch-bounds test used by
            // paint.
            if (rview.intersectsClip(x, y, w, h)) {
               drawEdgeOutline(g, rview);
            }
            iter.advance();
         }
      }
   }
   
   protected void drawEdge(Graphics2D g, ItemView rview) {
      rview.paint(g);
   }
   
   protected void drawNode(Graphics2D g, BaseEdge eview) {
      eview.paint(g);
   }
   
   protected void drawEdgeOutline(Graphics2D g, ItemView rview) {
      rview.paintOutline(g);
   }
   
   protected void drawNodeOutline(Graphics2D g, BaseEdge eview) {
      eview.paintOutline(g);
   }
   
   /**
    * Special key for passing the overlay selection to the renderer.  Ensures
    * that it is only active for the graph it was created for.
    */
   static final class HintKey extends RenderingHints.Key {
      /**
       * The single key instance. RenderingHints.Key refuses a second instance of this subclass
       * with the same private key, so the constructor must not run again.
       */
      public static final RenderingHints.Key KEY = new HintKey();
      protected HintKey() {
         super(0x6E4);
      }
      
      /**
       * Allowing null is what lets paint restore an absent previous hint.
       */
      public boolean isCompatibleValue(Object o) {
         return (o instanceof HintValue) || o == null;
      }
      
      public static Object createHintValue(Diagram graph, SelectionState overlay) {
         return new HintValue(graph, overlay);
      }
      
      /**
       * Pairs the overlay with the diagram it was built for, so getOverlayFromHint can reject an
       * overlay when a different diagram is being painted.
       */
      static final class HintValue {
         private final Diagram context;
         private final SelectionState overlay;
         public HintValue(Diagram context, SelectionState sel) {
            this.context = context;
            this.overlay = sel;
         }
         public Diagram getContext() { return context; }
         public SelectionState getOverlay() { return overlay; }
      }
   }
   
   /**
    * Batched fast-mode visitor. It paints each visited node that meets the clip and records it as
    * seen. Only at boundary nodes does it scan the node's neighbors and draw their edges whose
    * other end resolves to null, is already seen, or is dangling.
    */
   static final class ConnectedEdgeVisitor implements TraversalEngine.TraversalVisitor {
      final Diagram graph;
      final GraphRenderer renderer;
      final double clipX, clipY, clipWidth, clipHeight;
      final Graphics2D g;
      /**
       * One bit per node index, sized from the node count.
       */
      final BitSet seen;
      final Rectangle clip;
      final TraversalEngine et;
      
      public ConnectedEdgeVisitor(Diagram graph, GraphRenderer renderer, Graphics2D g, Rectangle clip, double x, double y, double w, double h) {
         et = TraversalEngine.of(graph);
         this.g = g;
         this.graph = graph;
         this.renderer = renderer;
         this.clipX = x;
         this.clipY = y;
         this.clipWidth = w;
         this.clipHeight = h;
         this.clip = clip;
         seen = new BitSet(graph.nodeCount());
      }
      
      public void seed(Node bfsRoot) {
         if (bfsRoot != null)
            seen.set(bfsRoot.index());
         CellIterator it = et.neighbors(bfsRoot);
         while (it.hasNext()) {
            Node visitee = it.current();
            for (Edge e = visitee.firstOutEdge(); e != null; e = e.nextOutEdge()) {
               Node n = et.resolve(e.target());
               if (n == null || seen.get(n.index()) || e.isDangling())
                  drawConnected(e);
            }
            for (Edge e = visitee.firstInEdge(); e != null; e = e.nextInEdge()) {
               Node n = et.resolve(e.source());
               // In-edges whose source resolves to the root are skipped here, even though the root
               // is marked seen.
               if ((n == null || seen.get(n.index()) || e.isDangling()) && n != bfsRoot)
                  drawConnected(e);
            }
            it.advance();
         }
      }

      public void visit(Node visitee) {
         ItemView rview = graph.nodeView(visitee);
         // Marking the node first lets a neighbor's out-edge back to it pass the seen test in the
         // scan below.
         seen.set(visitee.index());
         if (renderer.intersectsClip(rview, clipX, clipY, clipWidth, clipHeight)) {
            renderer.drawEdge(g, rview);
         }
         // Non-boundary nodes add only their own view.
         if (!et.isBoundary(visitee))
            return;
         CellIterator it = et.neighbors(visitee);
         while (it.hasNext()) {
            Node visitee2 = it.current();
            for (Edge e = visitee2.firstOutEdge(); e != null; e = e.nextOutEdge()) {
               Node n = et.resolve(e.target());
               if (n == null || seen.get(n.index()) || e.isDangling())
                  drawConnected(e);
            }
            for (Edge e = visitee2.firstInEdge(); e != null; e = e.nextInEdge()) {
               Node n = et.resolve(e.source());
               // In-edges coming from the visited node itself are left out.
               if ((n == null || seen.get(n.index()) || e.isDangling()) && n != visitee)
                  drawConnected(e);
            }
            it.advance();
         }
      }
      
      private final void drawConnected(Edge e) {
         BaseEdge eview = graph.edgeView(e);
         if (eview.intersectsClip(clip))
            renderer.drawNode(g, eview);
      }
   }
   
   /**
    * Batched normal-mode visitor. Edges are queued in buf once their other end has been seen, or,
    * for out-edges, when they are dangling. The queue is drawn each time a boundary node is
    * reached, and once more by paint after the traversal ends.
    */
   static final class BufferedEdgeVisitor implements TraversalEngine.TraversalVisitor {
      final Diagram graph;
      final GraphRenderer renderer;
      final double clipX, clipY, clipWidth, clipHeight;
      final Graphics2D g;
      final BitSet seen;
      final Rectangle clip;
      final ArrayList buf;
      final TraversalEngine et;
      
      public BufferedEdgeVisitor(Diagram graph, GraphRenderer renderer, Graphics2D g, Rectangle clip, double x, double y, double w, double h) {
         et = TraversalEngine.of(graph);
         this.g = g;
         this.graph = graph;
         this.renderer = renderer;
         this.clipX = x;
         this.clipY = y;
         this.clipWidth = w;
         this.clipHeight = h;
         this.clip = clip;
         seen = new BitSet(graph.nodeCount());
         // Capacity is the edge count, but never below 60.
         buf = new ArrayList(Math.max(60, graph.edgeCount()));
      }
      
      void flush() {
         for (int i = 0; i < buf.size(); i++) {
            Edge e = (Edge)buf.get(i);
            BaseEdge eview = graph.edgeView(e);
            if (eview.intersectsClip(clip))
               renderer.drawNode(g, eview);
         }
         buf.clear();
      }
      
      public void visit(Node visitee) {
         ItemView rview = graph.nodeView(visitee);
         // Flushing happens before this node's own edges are queued and before its view is
         // painted, so the flushed edges end up beneath it.
         if (et.isBoundary(visitee) && !buf.isEmpty())
            flush();
         for (Edge e = visitee.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            if (seen.get(e.target().index()) || e.isDangling())
               buf.add(e);
         }
         for (Edge e = visitee.firstInEdge(); e != null; e = e.nextInEdge()) {
            if (seen.get(e.source().index()))
               buf.add(e);
         }
         // Marked after both scans. If each node is visited once, an edge joining two different
         // non-dangling nodes is queued exactly once, when its second end is visited. A self-loop
         // is not queued unless it is dangling.
         seen.set(visitee.index());
         if (renderer.intersectsClip(rview, clipX, clipY, clipWidth, clipHeight)) {
            renderer.drawEdge(g, rview);
         }
      }
   }
   
   /**
    * Paints each visited node view that meets the clip, using the renderer's scratch-bounds test.
    */
   static final class NodeVisitor implements TraversalEngine.TraversalVisitor {
        final Diagram graph;
        final GraphRenderer renderer;
        final double clipX, clipY, clipWidth, clipHeight;
        final Graphics2D g;
        
        public NodeVisitor(Diagram graph, GraphRenderer renderer, Graphics2D g, double x, double y, double w, double h) {
           this.g = g;
           this.graph = graph;
           this.renderer = renderer;
           this.clipX = x;
           this.clipY = y;
           this.clipWidth = w;
           this.clipHeight = h;
        }

        public void visit(Node visitee) {
           ItemView rview = graph.nodeView(visitee);
           if (renderer.intersectsClip(rview, clipX, clipY, clipWidth, clipHeight)) {
              renderer.drawEdge(g, rview);
           }
        }
     }
   
   /**
    * Outlines each visited node view that meets the clip, testing with the view's own
    * intersectsClip.
    */
   static final class BoundsVisitor implements TraversalEngine.TraversalVisitor {
        final Diagram graph;
        final GraphRenderer renderer;
        final double clipX, clipY, clipWidth, clipHeight;
        final Graphics2D g;
        
        public BoundsVisitor(Diagram graph, GraphRenderer renderer, Graphics2D g, double x, double y, double w, double h) {
           this.g = g;
           this.graph = graph;
           this.renderer = renderer;
           this.clipX = x;
           this.clipY = y;
           this.clipWidth = w;
           this.clipHeight = h;
        }

        public void visit(Node visitee) {
           ItemView rview = graph.nodeView(visitee);
           if (rview.intersectsClip(clipX, clipY, clipWidth, clipHeight)) {
              renderer.drawEdgeOutline(g, rview);
           }
        }
     }
}
