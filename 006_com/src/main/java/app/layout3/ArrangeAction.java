/*
 * Sets the selection of every element in a graph from the kinds of elements that are already
 * selected. collectFlags reads the current selection of nodes, node parts, connectors, table model
 * items, edges, edge labels and bends into one bit set. adjustFlags narrows or widens that set,
 * and arrangeAll then selects each element whose kind bit survived and unselects all others. All
 * reads go through the protected is* hooks and all writes through the apply* hooks. Whenever
 * DiagramNode.debugFlag is set, most loops stop after their first element.
 */
package app.layout3;

import app.sort.EdgeItem;
import app.sort.EdgeParent;
import app.sort.GroupItem;
import app.sort.LayoutNode;
import app.sort.NodeItem;
import app.sort.RowItem;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;

/**
 * Action implementation that selects all graph elements of the kinds that
 * are currently selected and unselects all other elements.
 *
 * If nothing is selected, the kinds given by {@link #getMask2()} are used.
 */
public class ArrangeAction extends AbstractAction {

   /** Element kind flag for nodes. */
   public static final int FLAG_SELECT = 1;
   /** Element kind flag for edges. */
   public static final int FLAG_MOVE = 2;
   /** Element kind flag for bends. */
   public static final int FLAG_ALIGN_TOP = 8;
   /** Element kind flag for node labels. */
   public static final int FLAG_ALIGN_LEFT = 16;
   /** Element kind flag for edge labels. */
   public static final int FLAG_ALIGN_RIGHT = 32;
   /** Element kind flag for node ports. */
   public static final int FLAG_ALIGN_BOTTOM = 64;

   /** Element kind flag for the {@link EdgeItem}s of table nodes. */
   public static final int FLAG_EXTRA_A = 0x4000;
   /** Element kind flag for the {@link RowItem}s of table nodes. */
   public static final int FLAG_EXTRA_B = 0x8000;

   /**
    * Bits 1|2|8|16|32|64, giving 123. The two table item bits are left out, so a new action
    * ignores table items until setMask adds them.
    */
   private static final int DEFAULT_MASK = FLAG_SELECT | FLAG_MOVE
   | FLAG_ALIGN_TOP | FLAG_ALIGN_LEFT | FLAG_ALIGN_RIGHT | FLAG_ALIGN_BOTTOM;
   /**
    * Bits 1|8, giving 9. This pair is treated as one unit by adjustFlags.
    */
   private static final int DEFAULT_FLAG = FLAG_SELECT | FLAG_ALIGN_TOP;
   /**
    * Kinds found by scanning nodes. collectFlags walks the nodes only if the mask shares a bit
    * with this value.
    */
   private static final int MASK_PRIMARY = FLAG_SELECT | FLAG_ALIGN_LEFT
   | FLAG_ALIGN_BOTTOM | FLAG_EXTRA_A | FLAG_EXTRA_B;
   /**
    * Kinds found by scanning edges: the edge itself, its bends and its labels.
    */
   private static final int MASK_SECONDARY = FLAG_MOVE | FLAG_ALIGN_TOP | FLAG_ALIGN_RIGHT;
   private static final int MASK_EXTRA = FLAG_EXTRA_A | FLAG_EXTRA_B;
   /**
    * Both label bits, 16|32, giving 48. adjustFlags widens either label bit to this pair.
    */
   private static final int MASK_ALIGN = FLAG_ALIGN_LEFT | FLAG_ALIGN_RIGHT;
   /** All element kind flags. */
   public static final int FLAG_ALL = DEFAULT_MASK | MASK_EXTRA;

   /**
    * Reference to the editor instance for which this action was created or
    * <code>null</code> if this action was created without any reference to a
    * specific editor.
    */
   private final Canvas owner;
   /** The element kinds this action may handle. */
   private int mask;

   /** The element kinds used when nothing is selected. */
   private int mask2;

   /** Whether nodes and bends are kept together when both are selected. */
   private boolean flag;

   /**
    * With a null owner, the editor can only come from the event source.
    */
   public ArrangeAction() {
      this(null);
   }
   public ArrangeAction(Canvas owner) {
      // The action name comes from the ARRANGE id. Both masks start at their defaults, and flag
      // starts false.
      super(ActionIds.ARRANGE.toString());
      this.owner = owner;
      mask = ArrangeAction.DEFAULT_MASK;
      mask2 = ArrangeAction.DEFAULT_FLAG;
   }

   /** Returns the element kinds used when nothing is selected. */
   public int getMask2() {
      return mask2;
   }

   /** Sets the element kinds used when nothing is selected. */
   public void setMask2(int mask) {
      // Bits outside FLAG_ALL are dropped. For example, 0x10009 is stored as 9.
      this.mask2 = mask & FLAG_ALL;
   }

   /**
    * Returns the mask that defines which element kinds will be handled by
    * this action.
    */
   public int getMask() {
      return mask;
   }

   /**
    * Sets the mask that defines which element kinds will be handled by this
    * action.
    */
   public void setMask(int mask) {
      // Bits outside FLAG_ALL are dropped in the same way as for mask2.
      this.mask = mask & FLAG_ALL;
   }

   /** Returns whether nodes and bends are kept together when both are selected. */
   public boolean getFlag() {
      return flag;
   }

   /** Sets whether nodes and bends are kept together when both are selected. */
   public void setFlag(boolean flag) {
      // Chooses which branch adjustFlags takes.
      this.flag = flag;
   }

   /**
    * Updates the selection of the currently active editor. The actual
    * editor is obtained from the given event source.
    */
   public void actionPerformed(ActionEvent event) {
      Canvas editor = getEditorFromEvent(event);

      // With no editor, the action does nothing.
      if (editor != null) {
         arrangeSelection(editor);

         // Labels are refreshed only after the whole selection change.
         editor.getGraph().updateLabels();
      }
   }

   /**
    * Selects all elements in <code>editor</code>'s graph whose kind is
    * currently selected and unselects all others.
    */
   public void arrangeSelection(Canvas editor) {
      Graph g = editor.getGraph();
      // endBatch sits in a finally block, so the batch is closed even if arranging throws.
      g.beginBatch();
      try {
         arrangeGraph(g);
      } finally {
         g.endBatch();
      }
   }

   private void arrangeGraph(Graph g) {
      // Collecting must come first, because arrangeAll overwrites the very selection states that
      // collectFlags reads.
      int flags = adjustFlags(collectFlags(g));
      arrangeAll(g, flags);
   }

   /**
    * Reduces the collected kinds to the kinds that will stay selected. An empty set falls back to
    * mask2, and the result is always masked with getMask, so it may end up 0, which unselects
    * everything.
    */
   protected int adjustFlags(int flags) {
      final boolean limit = DiagramNode.debugFlag;

      if(getFlag()) {
         if(flags == 0) {
            flags = getMask2();

            if(!limit) return flags & getMask();
         }

         // A set that is only nodes, only bends or both is widened to both. For example, 1 becomes
         // 9, while 17 stays 17 because 17 & 9 is 1, not 17.
         if((flags & DEFAULT_FLAG) == flags) {
            flags = DEFAULT_FLAG;
         }

         return flags & getMask();
      }

      // Example without the flag: 80 (bits 16|64) has no FLAG_MOVE bit, and 80 & 9 is 0, so
      // lowestBit gives 16, and the label rule below turns that into 48.
      if(flags == 0) {
         flags = getMask2();
      }

      // Edges win over nodes and bends; otherwise only the lowest kind is kept.
      if((flags & FLAG_MOVE) == FLAG_MOVE) {
         flags = FLAG_MOVE;
      } else if((flags & DEFAULT_FLAG) != 0) {
         flags = DEFAULT_FLAG;
         if(limit) {
            // With debugFlag set, lowestBit(9) keeps only 1.
            flags = lowestBit(flags);
         }
      } else {
         flags = lowestBit(flags);
      }

      // Any label bit becomes both label bits. For example, 32 becomes 48.
      if((flags & MASK_ALIGN) != 0) {
         flags = MASK_ALIGN;
      }

      return flags & getMask();
   }

   /**
    * Two's complement isolates the lowest set bit: 80 & -80 is 16. An input of 0 gives 0.
    */
   private static int lowestBit(int value) {
      return value & -value;
   }

   /**
    * Every node and every edge is visited. Kinds missing from flags are passed as false, so those
    * elements are unselected. With debugFlag set, only the first node and the first edge are
    * visited.
    */
   protected void arrangeAll(Graph g, int flags) {
      final boolean limit = DiagramNode.debugFlag;
      for(NodeCursor nc = g.nodes(); nc.hasCurrent(); nc.advance()) {
         arrangeNode(g, nc.node(), flags);
         if(limit) break;
      }

      for(EdgeCursor ec = g.edges(); ec.hasCurrent(); ec.advance()) {
         arrangeEdge(g, ec.edge(), flags);
         if(limit) break;
      }
   }



   /**
    * FLAG_MOVE controls the edge, FLAG_ALIGN_RIGHT its labels and FLAG_ALIGN_TOP its bends.
    */
   protected void arrangeEdge(Graph graph, Edge edge, int flags) {
      final boolean limit = DiagramNode.debugFlag;
      boolean doSelect = (flags & FLAG_MOVE) == FLAG_MOVE;
      boolean doLabels = (flags & FLAG_ALIGN_RIGHT) == FLAG_ALIGN_RIGHT;
      boolean doBends = (flags & FLAG_ALIGN_TOP) == FLAG_ALIGN_TOP;

      applyToEdge(graph, edge, doSelect);
      EdgeRealizer er = graph.getEdgeRealizer(edge);
      if(er.labelCount() > 0 ) {
         for(int i = 0, n = er.labelCount(); i < n; i++) {
            applyToLabel(graph, er.getLabel(i), doLabels);
            // With debugFlag set, the method returns after the first label, so bends are not
            // visited.
            if(limit) return;
         }
      }
      if(er.getBendCount() > 0 ) {
         for(BendIterator bi = er.bends(); bi.hasCurrent(); bi.advance()) {
            applyToBend(graph, bi.bend(), doBends);
            if(limit) break;
         }
      }
   }

   /**
    * FLAG_SELECT controls the node, FLAG_ALIGN_LEFT its parts, FLAG_ALIGN_BOTTOM its connectors,
    * and the two table item bits the items of a NodeItem model.
    */
   protected void arrangeNode(Graph g, Node3 n, int flags) {
      final boolean limit = DiagramNode.debugFlag;
      boolean doSelect = (flags & FLAG_SELECT) == FLAG_SELECT;
      boolean doLabels = (flags & FLAG_ALIGN_LEFT) == FLAG_ALIGN_LEFT;
      boolean doPorts = (flags & FLAG_ALIGN_BOTTOM) == FLAG_ALIGN_BOTTOM;
      boolean doAlignExtraA = (flags & FLAG_EXTRA_A) == FLAG_EXTRA_A;
      boolean doAlignExtraB = (flags & FLAG_EXTRA_B) == FLAG_EXTRA_B;
      applyToNode(g, n, doSelect);
      DiagramNode realizer = g.getNodeRealizer(n);
      boolean unwrap = true;

      // The labeled block lets the first-part exit skip the connector loop while unwrap stays
      // true. Leaving from the connector loop sets unwrap to false, which skips the proxy step
      // below.
      parts:
      {
         if(realizer.getPartCount() > 0) {
            for(int i = 0, n1 = realizer.getPartCount(); i < n1; i++) {
               applyToLabel(g, realizer.getPart(i), doLabels);
               if(limit) break parts;
            }
         }
         if(realizer.getConnectorCount() > 0) {
            for(Iterator iter = realizer.connectorIterator(); iter.hasNext(); ) {
               applyToPort(g, (NodePort) iter.next(), doPorts);
               if(limit) {
                  unwrap = false;
                  break;
               }
            }
         }
      }

      // a proxy delegates to its current realizer
      if(unwrap && realizer instanceof ProxyDiagramNode) {
         realizer = ((ProxyDiagramNode) realizer).getCurrent();
      }
      DiagramNode t = realizer;
      // The model is cast to both EdgeParent and LayoutNode, so it must implement both.
      if(t instanceof NodeItem) {
         GroupItem gi = ((NodeItem) t).getModel();
         arrangeEdgeParent(g, (EdgeParent) gi, doAlignExtraA);
         arrangeLayoutNode(g, (LayoutNode) gi, doAlignExtraB);
      }
   }

   /**
    * Walks depth-first: each item is set, then its children when it has any. With debugFlag set,
    * only the first item on each level is set.
    */
   private void arrangeEdgeParent(Graph g, EdgeParent edgeParent, boolean doAlignExtraA) {
      boolean limit = DiagramNode.debugFlag;
      for(int i = 0, n = edgeParent.getItemCount(); i < n; i++) {
         EdgeItem e = edgeParent.getItem(i);
         applyToEdgeItem(g, e, doAlignExtraA);
         if(e.getItemCount() > 0) {
            arrangeEdgeParent(g, (EdgeParent) e, doAlignExtraA);
         }
         if(limit) break;
      }
   }

   /**
    * Uses the same depth-first walk as arrangeEdgeParent, but over rows and row children.
    */
   private void arrangeLayoutNode(Graph g, LayoutNode layoutNode, boolean doAlignExtraB) {
      boolean limit = DiagramNode.debugFlag;
      for(int i = 0, n = layoutNode.getRowCount(); i < n; i++) {
         RowItem e = layoutNode.getRow(i);
         applyToRowItem(g, e, doAlignExtraB);
         if(e.getRowCount() > 0) {
            arrangeLayoutNode(g, (LayoutNode) e, doAlignExtraB);
         }
         if(limit) break;
      }
   }

   /**
    * ORs the kinds found on nodes and edges. A whole pass is skipped when the mask has none of
    * that pass's kind bits.
    */
   protected int collectFlags(Graph g) {
      final boolean limit = DiagramNode.debugFlag;

      int flags = 0;
      int mask = getMask();
      if((mask & MASK_PRIMARY) != 0) {
         for(NodeCursor nc = g.nodes(); nc.hasCurrent(); nc.advance()) {
            flags |= collectNodeFlags(g, nc.node());

            if(limit) return flags & mask;
         }
      }
      if((mask & MASK_SECONDARY) != 0) {
         for(EdgeCursor ec = g.edges(); ec.hasCurrent(); ec.advance()) {
            flags |= collectEdgeFlags(g, ec.edge());
            if(limit) return flags;
         }
      }
      return flags & mask;
   }

   /**
    * Checks label and bend loops one by one and stops at the first selected one, since a single
    * hit is enough to set the bit.
    */
   protected int collectEdgeFlags(Graph g, Edge e) {
      final boolean limit = DiagramNode.debugFlag;

      int flags = 0;
      if(isEdgeLabelSelected(g, e)) {
         flags |= FLAG_MOVE;
      }
      EdgeRealizer er = g.getEdgeRealizer(e);
      if((flags & FLAG_ALIGN_RIGHT) != FLAG_ALIGN_RIGHT && er.getLabelCount() > 0) {
         for(int i = 0, n = er.getLabelCount(); i < n; i++) {
            boolean flagged = isLabelFlagged(g, er.getLabel(i));
            // With debugFlag set, the loop ends after the first label is checked but before any
            // result is recorded.
            if(limit) break;
            if(flagged) {
               flags |= FLAG_ALIGN_RIGHT;
               break;
            }
         }
      }
      if((flags & FLAG_ALIGN_TOP) != FLAG_ALIGN_TOP && er.getBendCount() > 0) {
         for(BendIterator bi = er.bends(); bi.hasCurrent(); bi.advance()) {
            boolean flagged = isBendFlagged(g, bi.bend());
            // With debugFlag set, the result is 1 if the first bend is selected and 0 otherwise,
            // and this replaces the flags gathered so far.
            if(limit) return flagged ? 1 : 0;
            if(flagged) {
               flags |= FLAG_ALIGN_TOP;
               break;
            }
         }
      }
      return flags;
   }

   /**
    * Unlike arrangeNode, a proxy here is always unwrapped before the table model is checked.
    */
   protected int collectNodeFlags(Graph g, Node3 n) {
      final boolean limit = DiagramNode.debugFlag;

      int flags = 0;
      if(isNodeFlagged(g, n)) {
         flags |= FLAG_SELECT;
      }
      DiagramNode realizer = g.getNodeRealizer(n);
      if((flags & FLAG_ALIGN_LEFT) != FLAG_ALIGN_LEFT) {
         if(realizer.getPartCount() > 0) {
            for(int i = 0, n1 = realizer.getPartCount(); i < n1; i++) {
               boolean flagged = isLabelFlagged(g, realizer.getPart(i));
               if(limit) break;
               if(flagged) {
                  flags |= FLAG_ALIGN_LEFT;
                  break;
               }
            }
         }
      }
      if((flags & FLAG_ALIGN_BOTTOM) != FLAG_ALIGN_BOTTOM) {
         if(realizer.getConnectorCount() > 0) {
            for(Iterator it = realizer.connectorIterator(); it.hasNext(); ) {
               if(isPortFlagged(g, (NodePort) it.next())) {
                  flags |= FLAG_ALIGN_BOTTOM;
                  if(limit) return flags;
                  break;
               }
            }
         }
      }
      // Table models are scanned only when the mask includes a table item bit, which DEFAULT_MASK
      // does not.
      if((getMask() & MASK_EXTRA) != 0) {
         if(realizer instanceof ProxyDiagramNode) {
            realizer = ((ProxyDiagramNode) realizer).getCurrent();
         }
         DiagramNode t = realizer;
         if(t instanceof NodeItem) {
            GroupItem gi = ((NodeItem) t).getModel();
            if((flags & FLAG_EXTRA_A) != FLAG_EXTRA_A && hasFlaggedEdgeParent(g, (EdgeParent) gi))
               flags |= FLAG_EXTRA_A;
            if((flags & FLAG_EXTRA_B) != FLAG_EXTRA_B && hasFlaggedLayoutNode(g, (LayoutNode) gi))
               flags |= FLAG_EXTRA_B;
         }
      }
      return flags;
   }

   /**
    * Returns true on the first selected item at any depth. With debugFlag set, only the first
    * top-level item is checked, and its children are never checked.
    */
   private boolean hasFlaggedEdgeParent(Graph g, EdgeParent edgeParent) {
      boolean limit = DiagramNode.debugFlag;
      for(int i = 0, n = edgeParent.getItemCount(); i < n; i++) {
         EdgeItem e = edgeParent.getItem(i);
         if(isEdgeItemFlagged(g, e))
            return true;
         if(limit) return false;
         if(e.getItemCount() > 0) {
            if(hasFlaggedEdgeParent(g, (EdgeParent) e))
               return true;
         }
         if(limit) return false;
      }
      return false;
   }

   /**
    * Searches rows in the same way as hasFlaggedEdgeParent.
    */
   private boolean hasFlaggedLayoutNode(Graph g, LayoutNode layoutNode) {
      boolean limit = DiagramNode.debugFlag;
      for(int i = 0, n = layoutNode.getRowCount(); i < n; i++) {
         RowItem r = layoutNode.getRow(i);
         if(isRowItemFlagged(g, r))
            return true;
         if(limit) return false;
         if(r.getRowCount() > 0) {
            if(hasFlaggedLayoutNode(g, (LayoutNode) r))
               return true;
         }
         if(limit) return false;
      }
      return false;
   }

   /**
    * The apply* hooks below are the only places that write selection state. A subclass can
    * override them to redirect or filter changes.
    */
   protected void applyToPort(Graph g, NodePort np, boolean doAlign) {
      np.setSelected(doAlign);
   }

   protected void applyToNode(Graph g, Node3 n, boolean doSelect) {
      g.setNodeSelected(n, doSelect);
   }

   protected void applyToEdge(Graph g, Edge e, boolean doSelect) {
      g.setEdgeSelected(e, doSelect);
   }

   protected void applyToLabel(Graph g, GraphLabel vol, boolean doSelect) {
      g.setLabelSelected(vol, doSelect);
   }

   protected void applyToBend(Graph g, Bend b, boolean doFlag) {
      b.setSelected(doFlag);
   }

   protected void applyToEdgeItem(Graph g, EdgeItem ei, boolean doFlag) {
      ei.setSelected(doFlag);
   }

   protected void applyToRowItem(Graph g, RowItem ri, boolean doFlag) {
      ri.setSelected(doFlag);
   }

   /**
    * The is* hooks below are the only places that read selection state during collection.
    */
   protected boolean isBendFlagged(Graph g, Bend b) {
      return b.isSelected();
   }

   protected boolean isLabelFlagged(Graph g, GraphLabel label) {
      return g.isLabelSelected(label);
   }

   /**
    * Returns the edge's own selection state, which collectEdgeFlags turns into FLAG_MOVE.
    */
   protected boolean isEdgeLabelSelected(Graph g, Edge edge) {
      return g.isEdgeSelected(edge);
   }

   protected boolean isNodeFlagged(Graph g, Node3 n) {
      return g.isNodeSelected(n);
   }

   protected boolean isPortFlagged(Graph g, NodePort portCandidate) {
      return portCandidate.isSelected();
   }

   protected boolean isEdgeItemFlagged(Graph g, EdgeItem gi) {
      return gi.isSelected();
   }

   protected boolean isRowItemFlagged(Graph g, RowItem ri) {
      return ri.isSelected();
   }

   /**
    * Returns the editor that contains the event's source or the editor this
    * action was created for.
    */
   protected Canvas getEditorFromEvent(ActionEvent event) {
      // A CanvasPanel source takes precedence over owner, and its parent must be a Canvas.
      // Otherwise owner is returned, which may be null.
      if (event.getSource() instanceof CanvasPanel) {
         return (Canvas) ((CanvasPanel) event.getSource()).getParent();
      }
      return owner;
   }

}
