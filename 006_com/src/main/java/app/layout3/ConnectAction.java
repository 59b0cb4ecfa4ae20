package app.layout3;

import app.layout3.grouping.GraphEditorHelper;
import app.linked.ElementList;
import app.linked.ItemList;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.event.ActionEvent;

/**
 * Action implementation which applies the helper's connect operation to the
 * selected nodes and restores the selection afterwards.
 */
public class ConnectAction extends EditorAction {

   public ConnectAction() {
      this(null);
   }

   /**
    * Creates a new action for the specified {@link Canvas}.
    * @param editor the {@link Canvas} to use in
    *               {@link #actionPerformed(ActionEvent)} or <code>null</code> if the
    *               {@link Canvas} from the event should be used.
    */
   public ConnectAction(Canvas editor) {
      super(ActionIds.CONNECT.toString(), editor);
   }

   public void actionPerformed(ActionEvent e) {
      Canvas editor = getEditorFromEvent(e);
      if (editor != null) {
         connectSelection(editor);
         editor.getGraph().updateLabels();
      }
   }

   /**
    * Applies the connect operation to the nodes accepted by
    * {@link #isConnectable(Graph, Node3)}.
    */
   public void connectSelection(Canvas ctrl) {
      final boolean limit = DiagramNode.debugFlag;
      final Graph g = ctrl.getGraph();
      // A null helper stops the action before the selection is touched.
      GraphEditorHelper sm = createSelection(g);
      if(sm == null) {
         return;
      }
      final ElementList selected = new ElementList();
      // Candidates are gathered first, so the helper never changes the graph while this cursor
      // walks it.
      for (NodeCursor nc = g.nodes(); nc.valid(); nc.next()) {
         Node3 n = nc.node();
         if(limit) return;
         if(isConnectable(g, n)) {
            selected.add(n);
         }
      }
      // Collect selected elements so that we can restore the selection afterwards
      ElementList currentSelection = new ElementList(g.getSelectedNodes());
      // Skipped for an empty list or a locked graph, so no empty batch and no hook calls happen.
      if(!selected.isEmpty() && !sm.isLocked(g)) {
         g.beginBatch();
         try {
            // The value from beforeChange is handed unchanged to afterChange, so subclasses can
            // carry state across the operation.
            ItemList state = beforeChange(selected, g);
            sm.connectNodes(g, selected);
            afterChange(state, g);
         } finally {
            g.endBatch();
         }
      }
      // Reselection runs even when nothing was connected, but only while the action is active.
      for (NodeCursor nc = currentSelection.cursor(); nc.valid(); nc.next()) {
         Node3 n = nc.node();
         if(isActive()) {
            g.setNodeSelected(n, true);
         }
         if(limit) break;
      }
   }

   /**
    * Callback to find out whether or not a node takes part in the operation.
    * This version returns <code>true</code> for all selected nodes.
    */
   protected boolean isConnectable(Graph g, Node3 n) {
      return g.isNodeSelected(n);
   }

   /** Called before the operation; this version returns a new empty list. */
   protected ItemList beforeChange(ElementList nodes, Graph g) {
      return new ItemList();
   }

   /** Called after the operation; this version does nothing. */
   protected void afterChange(ItemList state, Graph g) {
   }
}
