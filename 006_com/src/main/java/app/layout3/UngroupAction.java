package app.layout3;

import app.geom.Point2;
import app.layout.EdgeRouter;
import app.layout3.grouping.GraphEditorHelper;
import app.layout3.grouping.Group;
import app.layout3.grouping.GroupNodePart;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;

/**
 * Action implementation for an <em>ungroup</em> operation.
 */
public class UngroupAction extends EditorAction {
   /** Whether the previous state flag of a proxy group node is kept when ungrouping. */
   private boolean createIfEmpty;

   /**
    * Creates an ungroup action, where the associated {@link Canvas} is
    * taken from the event passed to the {@link #actionPerformed(ActionEvent)} method.
    */
   public UngroupAction() {
      this(null);
   }

   /**
    * Creates an ungroup action for the specified {@link Canvas}. If you supply a
    * <code>non-null</code> {@link Canvas} instance to this constructor the
    * action's {@link #actionPerformed(ActionEvent)} method always uses the given
    * {@link Canvas} instance. This is for example useful if you want to integrate
    * the ungroup action into an application which allows editing of multiple
    * {@link Canvas} instances.
    *
    * @param editor the {@link Canvas} to use in {@link #actionPerformed(ActionEvent)}
    *               or <code>null</code> to dynamically use the event's source.
    */
   public UngroupAction(Canvas editor) {
      super(ActionIds.UNGROUP.toString(), editor);
   }

   /* (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent e) {
      final Canvas editor = getEditorFromEvent(e);
      if (editor != null) {
         ungroupSelection(editor);
      }
   }

   /**
    * Ungroups the selected node items.
    */
   public void ungroupSelection(Canvas ctrl) {
      final boolean limit = DiagramNode.debugFlag;
      Graph sgraph = ctrl.getGraph();
      // A null helper means ungrouping is not possible here, and the selection stays as it is.
      GraphEditorHelper sm = createSelection(sgraph);
      if(sm == null) {
         return;
      }
      final ElementList selected = new ElementList();
      // Candidates are collected first, because ungrouping changes the node set while this cursor
      // would be walking it.
      for (NodeCursor nc = sgraph.nodes(); nc.valid(); nc.next()) {
         Node3 n = nc.node();
         if(limit) return;
         if(isUngroupable(sgraph, n)) {
            selected.add(n);
         }
      }

      // Collect selected elements so that we can restore the selection after ungrouping
      ElementList currentSelection = new ElementList(sgraph.getSelectedNodes());

      sgraph.beginBatch();
      try {
         // Listeners are told about every affected node once, at the start of the batch.
         sgraph.fireNodesChanged(selected.cursor());
         for (NodeCursor nc = selected.cursor(); nc.valid(); nc.next()) {
            Node3 node = nc.node();
            Node3 parent = sm.getParentNode(node);

            if(limit) break;
            // The parent's group feature is switched off while a child group is dissolved and
            // switched back on in finally. It is restored only if it was enabled before, so a
            // disabled group stays disabled.
            if (parent != null) {
                // Disable the parent's group feature while the node is ungrouped.
                final Group g = sgraph.getNodeRealizer(
                      parent).getGroup();
                final boolean lefs = g != null && g
                      .isEnabled();
                if(lefs) {
                   g.setEnabled(false);
                }
                try{
                   ungroupItem(node, sgraph);
                } finally {
                   if(lefs) {
                      g.setEnabled(true);
                   }
                }
            } else {
               ungroupItem(node, sgraph);
            }
         }
      } finally {
         sgraph.endBatch();
      }
      // The earlier selection is restored only while the action is active.
      if(isActive()) {
         for (NodeCursor nc = currentSelection.cursor(); nc.valid(); nc.next()) {
            Node3 n = nc.node();
            sgraph.setNodeSelected(n, true);
            if(limit) break;
         }
      }
   }

   /**
    * Callback to find out whether or not a node is ungroupable.
    *
    * This version returns <code>true</code> for selected group nodes.
    * @param g the graph which may contain the node to ungroup.
    * @param n the node that should be tested.
    * @return <code>true</code> if the specified node <code>n</code> is selected
    *         and is a group node, <code>false</code> otherwise.
    */
   protected boolean isUngroupable(Graph g, Node3 n) {
      GraphEditorHelper sm = createSelection(g);
      // select only selected nodes
      return g.isNodeSelected(n) && sm.isGroupNode(n);
   }


   /**
    * Ungroups the specified group node and moves its former contents to the
    * node's location.
    * @param groupNode Ungrouping is performed on this group node.
    * @param g the graph containing the group node.
    */
   public void ungroupItem(Node3 groupNode, Graph g) {
      // Labels are updated after the batch closes, so they see the final layout.
      g.beginBatch();
      try {
         selectElement(groupNode, g);
         restoreGroupContents(g, groupNode);
         deselectElement(groupNode, g);

      } finally {
         g.endBatch();
      }
      g.updateLabels();
   }

   private void restoreGroupContents(Graph g, Node3 groupNode) {
      GraphEditorHelper sm = createSelection(g);
      // The inner node list is copied before the group is converted into a normal node, because
      // the conversion can change its inner graph.
      Graph group = (Graph) sm.getInnerGraph(groupNode);
      // The old location is saved, because the conversion and the bounds reset below move the
      // node's box.
      Point2 p = g.getLocation(groupNode);
      ElementList nodes = new ElementList(group.nodes());

      sm.convertToNormalNode(groupNode);

      DiagramNode parent = g.getNodeRealizer(groupNode);
      detachGroupChildren(parent);
      // The bounds are reset from an empty rectangle. The offset p minus the new top-left then
      // moves the content back to where the group was, for example p=(100,50) and rec=(0,0) gives
      // a shift of (100,50).
      parent.expandBounds(new Rectangle2D.Double());
      Rectangle2D.Double rec = parent.getBounds();
      // With content present, the node and its former children move by the same offset, so they
      // stay in place relative to each other.
      if (nodes.size() > 0) {
         nodes.add(groupNode);
         /* Move the former contents together with the node. */
         EdgeRouter.moveNodes(g, nodes.cursor(), p.x - rec.x,
               p.y - rec.y);
         if (!DiagramNode.debugFlag) {
            return;
         }
      }
      // move the node
      EdgeRouter.moveNode(g, groupNode, p.x - rec.x, p.y - rec.y);
   }

   /**
    * Switches a proxy to its first state and opens that state if it was closed. A plain group part
    * is opened directly.
    */
   protected void detachGroupChildren(DiagramNode groupNode) {

      if (groupNode instanceof ProxyDiagramNode) {
         ProxyDiagramNode gnr = (ProxyDiagramNode) groupNode;
         boolean closed = gnr.isClosed();
         groupNode = gnr.getState(0);
         gnr.setCurrent(groupNode);
         // When createIfEmpty is set, the proxy keeps the closed flag it had before the switch.
         if(getCreateIfEmpty()) {
            gnr.setClosed(closed);
         }
         if (!(groupNode instanceof GroupNodePart)
               || !((GroupNodePart) groupNode).isGroupClosed()) {
            return;
         }
         ((GroupNodePart) groupNode).setGroupClosed(false);
         if (!DiagramNode.debugFlag) {
            return;
         }
      }
      if (groupNode instanceof GroupNodePart) {
         if (((GroupNodePart) groupNode).isGroupClosed()) {
            ((GroupNodePart) groupNode).setGroupClosed(false);
         }
      }
   }

   /**
    * Returns whether or not the previous state flag of a proxy group node is
    * kept when the node is ungrouped.
    */
   public boolean getCreateIfEmpty() {
      return createIfEmpty;
   }

   /**
    * Specifies whether or not the previous state flag of a proxy group node is
    * kept when the node is ungrouped.
    * This setting is used by {@link #detachGroupChildren(DiagramNode)}.
    *
    * @param createIfEmpty <code>true</code> if the state flag should be kept,
    *                      <code>false</code> otherwise.
    */
   public void setCreateIfEmpty(boolean createIfEmpty) {
      this.createIfEmpty = createIfEmpty;
   }
}
