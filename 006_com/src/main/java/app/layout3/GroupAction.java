package app.layout3;

import app.layout3.grouping.GraphEditorHelper;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import java.awt.event.ActionEvent;

/**
 * Action that collects the nodes accepted by isGroupable, moves them into one new group node, and
 * then reselects the nodes that were selected before.
 */
public class GroupAction extends EditorAction {
   /** Creates an empty group node even if no group members could be found. */
   private boolean createIfEmpty = false;

   /**
    * Creates a group action, where the associated {@link Canvas} is taken from
    * the event passed to the {@link #actionPerformed(ActionEvent)} method.
    */
   public GroupAction() {
      this(null);
   }

   /**
    * Creates a group action for the specified {@link Canvas}. If you supply a
    * <code>non-null</code> {@link Canvas} instance to this constructor the
    * action's {@link #actionPerformed(ActionEvent)} method always uses the given
    * {@link Canvas} instance. This is for example useful if you want to integrate
    * the group action into an application which allows editing of multiple
    * {@link Canvas} instances.
    *
    * @param editor the {@link Canvas} to use in {@link #actionPerformed(ActionEvent)}
    *               or <code>null</code> to dynamically use the event's source.
    */
   public GroupAction(Canvas editor) {
      super(ActionIds.GROUP.toString(), editor);
   }

   /* (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent e) {
      // A null editor means the action was built without a Canvas and the event source gave none,
      // so nothing happens.
      final Canvas editor = getEditorFromEvent(e);
      if (editor != null) {
         groupSelection(editor);
         // Labels are refreshed after the whole grouping has finished.
         editor.getGraph().updateLabels();
      }
   }

   /**
    * Groups items which are currently selected.
    * This reads the current selection to find selected items and then groups all
    * items with a call to {@link #groupItems(ElementList, Canvas)}.
    * This also takes care of reselecting all previously selected items.
    * @see #groupItems(ElementList,Canvas)
    */
   public void groupSelection(Canvas ctrl) {
      final boolean limit = DiagramNode.debugFlag;
      final Graph g = ctrl.getGraph();
      // A null helper means grouping is not possible for this graph, so the selection is left
      // untouched.
      GraphEditorHelper sm = createSelection(g);
      if(sm == null) {
         return;
      }
      // We collect the nodes to group in an ElementList.
      final ElementList selected = new ElementList();
      // Candidates are gathered into a separate list first, so that grouping never changes the
      // graph while this cursor walks it.
      for (NodeCursor nc = g.nodes(); nc.valid(); nc.next()) {
         Node3 n = nc.node();
         if(limit) return;
         if(isGroupable(g, n)) {
            selected.add(n);
         }
      }
      // Collect selected elements so that we can restore the selection after grouping
      ElementList currentSelection = new ElementList(g.getSelectedNodes());
      groupItems(selected, ctrl);
      // Reselection happens only while the action is active; an inactive action keeps whatever
      // selection the grouping left.
      for (NodeCursor nc = currentSelection.cursor(); nc.valid(); nc.next()) {
         Node3 n = nc.node();
         if(isActive()) {
            g.setNodeSelected(n, true);
         }
         if(limit) break;
      }
   }

   /**
    * Groups the items specified by the <code>v</code> {@link ElementList}.
    * This is a convenient method for code which wants to provide a group
    * functionality.
    * This version calls {@link #createGroupFrom(ElementList, Canvas)} to create a
    * new group node from the given nodes.
    *
    * For an empty list a group node is only created if {@link #getCreateIfEmpty()}
    * returns <code>true</code>; otherwise <code>null</code> is returned.
    *
    * @param v a list of nodes to place inside a new group node.
    * @param ctrl the {@link Canvas} instance to work on.
    *
    * @return a new group node or <code>null</code> to indicate that no node
    *         has been created.
    */
   protected Node3 groupItems(ElementList v, Canvas ctrl) {
      final Graph g = ctrl.getGraph();
      // All group changes share one batch, so listeners see a single update; the finally block
      // closes the batch even when creation throws.
      g.beginBatch();
      try {
         Node3 groupNode = null;
         // An empty list yields a group only if createIfEmpty is set; otherwise null is returned
         // and nothing changes.
         if(v.isEmpty()) {
            if(getCreateIfEmpty()) {
               groupNode = createEmptyGroup(ctrl);
            }
         } else {
            groupNode = createGroupFrom(v, ctrl);
         }
         // Styles are applied only to a node that was really created, so a null result skips
         // styling.
         if(groupNode != null) {
            applyGroupStyle(groupNode, ctrl);
         }
         return groupNode;
      } finally {
         g.endBatch();
      }
   }

   /**
    * Assigns style names to a newly created group node.
    *
    * For a {@link ProxyDiagramNode} the first state gets the style from
    * {@link #getGroupStyle(Node3, Canvas)} and the second state the style from
    * {@link #getFolderStyle(Node3, Canvas)}.
    *
    * @param groupNode the node to assign styles to.
    * @param ctrl the {@link Canvas} instance to work on.
    */
   protected void applyGroupStyle(Node3 groupNode, Canvas ctrl) {
      final boolean limit = DiagramNode.debugFlag;
      Graph g = ctrl.getGraph();
      DiagramNode realizer = g.getNodeRealizer(groupNode);
      // A proxy carries two states: state 0 gets the group style and state 1 gets the folder
      // style.
      if (realizer instanceof ProxyDiagramNode) {
         ProxyDiagramNode gnr = (ProxyDiagramNode) realizer;
         gnr.getState(0).setStyle(getGroupStyle(groupNode, ctrl));
         gnr.getState(1).setStyle(getFolderStyle(groupNode, ctrl));
         if(!limit) return;
      }
      // Any other realizer gets the group style directly.
      realizer.setStyle(getGroupStyle(groupNode, ctrl));
   }

   /**
    * Returns a name identifying the style to use for folders.
    *
    * This superclass returns <code>Folder</code>.
    * @return the style name for folder node parts.
    */
   protected String getFolderStyle(Node3 groupNode, Canvas ctrl) {
      return "Folder";
   }

   /**
    * Returns a name identifying the style to use for group nodes.
    *
    * This superclass returns <code>Group</code>.
    * @return the style name for group nodes.
    */
   protected String getGroupStyle(Node3 groupNode, Canvas ctrl) {
      return "Group";
   }

   /**
    * Create an empty group node.
    *
    * @param ctrl the {@link Canvas} to place the group node into.
    * @return the newly created empty group node.
    */
   protected Node3 createEmptyGroup(Canvas ctrl) {
      Graph g = ctrl.getGraph();
      GraphEditorHelper sm = createSelection(g);
      // The new empty group is placed at the canvas centre, because it has no members whose
      // position it could take.
      Node3 groupNode = sm.createGroupNode(g);
      g.setNodeLocation(groupNode, ctrl.getCenter().getX(), ctrl.getCenter().getY());
      return groupNode;
   }

   /**
    * Creates a group node for the given <code>children</code> nodes.
    * @param children the node elements to place inside the new group node.
    *
    * @return a new group node which contains the specified <code>children</code>
    * members.
    */
   protected Node3 createGroupFrom(ElementList children, Canvas ctrl) {
      Graph g = ctrl.getGraph();
      // The new group is created under the common parent of all children, so moving them into it
      // keeps them at the same nesting level.
      Node3 parent = createSelection(g).getCommonParent(children);
      Node3 gn = createSelection(g).createGroupNode(parent);
      // The select and deselect hooks bracket moveToGroup, so subclasses can act on the group
      // while the children move into it.
      selectElement(gn, g);
      createSelection(g).moveToGroup(children, gn);
      deselectElement(gn, g);
      return gn;
   }

   /**
    * Callback to find out whether or not a node should be added to a group node.
    *
    * This version returns <code>true</code> for all selected nodes.
    * @param g the graph which may contain the node to group.
    * @param n the node that should be tested.
    * @return <code>true</code> if the specified node <code>n</code> should be
    *         grouped, <code>false</code> otherwise.
    */
   protected boolean isGroupable(Graph g, Node3 n) {
      // select only selected nodes
      return g.isNodeSelected(n);
   }

   /**
    * Callback invoked after a new group node has been created and before the
    * children are moved into it.
    *
    * This superclass does nothing.
    * @param gn the group node that has been newly created.
    * @param g the graph containing the <code>groupNode</code>.
    */
   protected void selectElement(Node3 gn, Graph g) {
   }

   /**
    * Callback invoked after the children have been moved into a newly created
    * group node.
    *
    * This superclass does nothing.
    * @param gn the group node that has been newly created.
    * @param g the graph containing the <code>groupNode</code>.
    */
   protected void deselectElement(Node3 gn, Graph g) {
   }

   /**
    * Returns whether or not a new group will be created even when the group
    * members cannot be found.
    * Subclasses may use this method in any overriding implementation of callback
    * methods to check if a new group node should be created.
    */
   public boolean getCreateIfEmpty() {
      // This flag is read by groupItems only when the candidate list is empty.
      return createIfEmpty;
   }

   /**
    * Specifies whether or not a new group will be created for empty selection.
    * This setting is used by the {@link #groupItems(ElementList,Canvas)} methods
    * to determine whether or not a new group node is to be created.
    *
    * @param createIfEmpty <code>true</code> if a new group node should be created
    *                      even for empty selections, <code>false</code> otherwise.
    */
   public void setCreateIfEmpty(boolean createIfEmpty) {
      this.createIfEmpty = createIfEmpty;
   }
}
