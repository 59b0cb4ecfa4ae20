package app.layout3;

import app.layout3.hierarchy.GraphEditorHelper;
import app.layout3.hierarchy.Group;
import app.layout3.hierarchy.LockableRealizer;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.event.ActionEvent;
import java.util.HashSet;

/**
 Collects the selected group nodes below the root of the
 {@link GraphEditorHelper} hierarchy, unlinks them from the hierarchy
 and, if active, restores the previous node selection afterwards.
 */

public class SelectConnectedAction extends EditorAction {
   private boolean complete;
   private boolean deep = false;

   public boolean isDeep() {
      return deep;
   }

   public void setDeep(boolean b) {
      deep = b;
   }

   /**
    Convenience constructor.
    @see #SelectConnectedAction(EditorView)
    */
   public SelectConnectedAction() {
      // Without a view, only events whose source is an EditorView or EditorChild do anything.
      this(null);
   }

   public SelectConnectedAction(EditorView view) {
      super(GraphEditor.SELECT_CONNECTED.toString(), view);
   }

   /**
    Action callback.
    */
   public void actionPerformed(ActionEvent e) {
      EditorView view = getEditorFromEvent(e);
      if (view != null) {
         selectFrom(view);
      }
   }

   public void selectFrom(EditorView view) {
      boolean BREAK_TO_FINAL = NodeRealizer.debugFlag;
      Graph graph = view.getGraph();
      GraphEditorHelper helper = getHelper(graph);

      if (helper != null) {
         ElementList nl = new ElementList();

         collectChildren(helper, helper.getRoot(graph), nl, graph);
         // Copied before removal so the selection can be restored after the batch.
         ElementList selectedNodes = new ElementList(graph.getSelectedNodes());
         graph.beginBatch();
         try {
            // collect the parents of the collected nodes
            HashSet set = new HashSet(nl);
            ElementList parentsCollection = new ElementList(nl);

            Node3 node = null;
            NodeCursor nc = nl.cursor();

            while (nc.hasCurrent()) {
               node = helper.getParent(nc.current());
               if (node != null && set.add(node)) {
                  parentsCollection.add(node);
               }
               nc.advance();
            }
            // Parents are notified before unlinking, while the hierarchy still links them to their
            // children.
            graph.fireNodesChanged(parentsCollection.cursor());
            nc = nl.cursor();
            while (nc.hasCurrent()) {
               node = nc.current();

               if (graph.isNodeSelectable(node)) {
                  removeElement(node, graph);
               }
               nc.advance();
            }
         } finally {
            // Ending the batch in finally keeps the graph usable when an unlink throws.
            graph.endBatch();
         }
         // Restores only nodes still selectable after the unlinking.
         if (isActive()) {

            NodeCursor nc = selectedNodes.cursor();
            do {
               if (!nc.hasCurrent()) {
                  return;
               }
               Node3 node = nc.current();
               if (graph.isNodeSelectable(node)) {
                  graph.setNodeSelected(node, true);
               }
               nc.advance();
            } while (!BREAK_TO_FINAL);
         }
      }
   }

   protected boolean isSelectable(Graph graph, Node3 node) {
      GraphEditorHelper helper = getHelper(graph);
      // Assumes a helper exists; a null helper throws here.
      return (graph.isNodeSelected(node) && helper.isGroup(node));
   }

   /**
    Recursively collects the children of a parent node that pass
    {@link #isSelectable(Graph, Node3)}.
    */
   private void collectChildren(GraphEditorHelper helper, Node3 parent, ElementList nl, Graph graph) {
      boolean BREAK_TO_FINAL = NodeRealizer.debugFlag;
      NodeCursor nc = helper.children(parent);
      while (nc.hasCurrent()) {
         Node3 node = nc.current();
         if (isSelectable(graph, node)) {
            // Nested groups are added before their parent group, so inner ones are unlinked first.
            if (deep && helper.isGroup(node)) {
               // descend into nested groups as well
               collectChildren(helper, node, nl, graph);
            }
            nl.add(node);
         } else if (helper.isGroup(node)) {
            collectChildren(helper, node, nl, graph);
         }
         nc.advance();
         if (BREAK_TO_FINAL) {
            return;
         }
      }
   }

   /**
    Unlinks a node from the hierarchy inside a batch. The group of its
    parent is disabled while the node is being unlinked.
    */
   public void removeElement(Node3 node, Graph graph) {
      // Nested inside an outer batch when called from selectFrom; updates are held until the batch
      // ends.
      graph.beginBatch();
      try {
         GraphEditorHelper helper = getHelper(graph);
         Node3 parent = helper.getParent(node);
         Group group = null;
         boolean enabled = false;

         // The parent's group is disabled while unlinking and re-enabled in finally only if it was
         // enabled before, so a failure leaves it as it was.
         if (parent != null) {
            group = graph.getNodeRealizer(parent).asGroup();
            enabled = group != null ? group.isEnabled() : false;
            if (enabled) {
               group.setEnabled(false);
            }
         }
         try {
            selectElement(node, graph);
            unlinkElement(graph, node);
            deselectElement(node, graph);
         } finally {
            if (group != null) {
               if (enabled) {
                  group.setEnabled(true);
               }
            }
         }
      } finally {
         graph.endBatch();
      }
      // Runs after the batch closes, so labels see the final hierarchy.
      graph.updateLabels();
   }

   /**
    Removes the node from the hierarchy and then adjusts its realizer.
    */
   private void unlinkElement(Graph graph, Node3 node) {
      getHelper(graph).removeNode(node);
      adjustRealizer(graph.getNodeRealizer(node));
   }

   /**
    Makes the second child of a group realizer the active one and locks
    the resulting realizer if it is lockable.
    */
   protected void adjustRealizer(NodeRealizer nr) {
      // Expects at least two children; child 1 becomes active and moves to child 0's position.
      if (nr instanceof GroupNodeRealizer) {
         GroupNodeRealizer gr = (GroupNodeRealizer) nr;
         boolean closed = gr.isClosed();
         NodeRealizer child = gr.getChild(1);
         gr.setActiveChild(child);
         if (isComplete()) {
            gr.setClosed(closed);
         }

         child.setLocation(gr.getChild(0).getX(), gr.getChild(0).getY());
         if (child instanceof LockableRealizer) {
            LockableRealizer lockable = (LockableRealizer) child;
            if (!lockable.isLocked()) {
               lockable.setLocked(true);
            }
         }
         return;
      }
      if (nr instanceof LockableRealizer) {
         LockableRealizer lockable = (LockableRealizer) nr;
         if (!lockable.isLocked()) {
            lockable.setLocked(true);
         }
      }
   }

   /**
    If set, {@link #adjustRealizer(NodeRealizer)} restores the closed
    state of a group realizer after switching its active child.
    */
   public boolean isComplete() {
      return complete;
   }

   public void setComplete(boolean complete) {
      this.complete = complete;
   }

}
