/*
 * Picks one label from the event's view and opens an inline editor on it through
 * EditorView.beginEdit. actionPerformed tries the selection first, then scans every node, using
 * findOrCreateConnector to get or add a connector part on NodeItem nodes. The editor opens only
 * when the label is at least partly in the visible area. A TextEditListener for the label receives
 * the edit result, alone or chained with a listener stored on the action. The action values
 * "PROPERTY_CHANGE_LISTENER" and "SINGLE_LINE_MODE" let callers change that listener and the
 * editor mode without subclassing.
 */
package app.layout3;

import app.linked.Cursor2;
import app.linked.EdgeCursor;
import app.linked.NodeCursor;
import app.layout3.sort.EdgeConnector;
import app.sort.EdgeItem;
import app.sort.NodeItem;
import app.layout3.sort.RowConnector;
import app.sort.RowItem;
import app.geometry.Box2;
import app.geometry.Point2;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.AbstractAction;

/**
 Starts inline text editing of the selected label, the label of the
 selected node or the label of the selected edge. Without a selection
 the first node item that yields a connector part is used.
 */
class AttachAction extends AbstractAction {
   private final GraphEditor editor;

   AttachAction(GraphEditor editor, String name) {
      super(name);
      this.editor = editor;
   }

   public void actionPerformed(ActionEvent e) {
      boolean BREAK_TO_LABEL = NodeRealizer.debugFlag;

      EditorView view = editor.getEditorFromEvent(e);
      Graph graph = view.getGraph();
      Label label = null;
      // The selection is read only when canDelete() returns false; otherwise label stays null and
      // the node scan below chooses one.
      if (!graph.canDelete()) {
         NodeRealizer node;
         Cursor2 lh = graph.getSelectedLabels();
         // Order of preference is the first selected label, then the first selected node, then the
         // first selected edge; only each cursor's current element is used.
         if (lh.hasCurrent()) {
            label = (Label) lh.current();
         } else {
            NodeCursor cnc = graph.getSelectedNodes();
            if (cnc.hasCurrent()){
               node = GraphEditor.nodeRealizer(graph, cnc.current());
               if (node instanceof NodeItem) {
                  // On a NodeItem a connector part is preferred, and the node's default label is
                  // used only when no connector can be found or created.
                  label = findOrCreateConnector((NodeItem) node);
               }
               if (label == null) {
                  label = node.getDefaultLabel();
               }
            } else {
               EdgeCursor cec = graph.getSelectedEdges();
               if (cec.hasCurrent()) {
                  EdgeLabel nx = graph.getEdgeRealizer(cec.current()).getLabel();
                  label = nx;
               }
            }
         }
      }
      // The scan walks the nodes in cursor order and returns without editing if no NodeItem yields
      // a connector, for example in a graph of plain nodes only.
      if (label == null) {
         NodeCursor cnc = graph.getNodeCursor();
         do {
            if (!cnc.hasCurrent()) {
               return;
            }
            NodeRealizer node = GraphEditor.nodeRealizer(graph, cnc.current());
            if (BREAK_TO_LABEL) {
               break;
            }
            if (node instanceof NodeItem) {
               label = findOrCreateConnector((NodeItem) node);
               if (label != null) {
                  break;
               }
            }
            cnc.advance();
            if (BREAK_TO_LABEL) {
               return;
            }
         } while (true);
      }
      Rectangle visibleRect = view.getVisibleRect();

      // Editing is skipped when the label's bounds do not intersect the view's visible rectangle,
      // converted here to a Box2.
      if (!Box2.intersects(label.getBounds(), new Box2(visibleRect.x,  visibleRect.y, visibleRect.width, visibleRect.height))) {
         return;
      }
      // The editor is placed at the location of the slot that belongs to the label's own key.
      Point2 location = label.getSlot(label.getKey()).getLocation();

      PropertyChangeListener editListener = new TextEditListener(this, label, graph);
      PropertyChangeListener listener = editListener;

      // When another listener is stored under this key, both receive the edit through a
      // CompositeListener, with the edit listener added first.
      PropertyChangeListener pcl = (PropertyChangeListener) getValue("PROPERTY_CHANGE_LISTENER");
      if (pcl != null) {
         CompositeListener cl = new CompositeListener();
         cl.add(editListener);
         cl.add(pcl);
         listener = cl;
         if (BREAK_TO_LABEL)  {
            listener = editListener;
         }
      }

      // A Boolean under "SINGLE_LINE_MODE" sets the editor mode; any other value, including none,
      // falls through to single-line mode true.
      Object value = getValue("SINGLE_LINE_MODE");
      if (value instanceof Boolean) {
         view.beginEdit(label, location.x, location.y, listener, ((Boolean) value).booleanValue());
         if (!BREAK_TO_LABEL) return;
      }

      view.beginEdit(label, location.x, location.y, listener, true);
   }

   /**
    * Returns an existing part whose connector is in the node's rows or edges; otherwise it adds a
    * new part attached to the first row, or to the first edge if there are no rows. It returns
    * null when the node has no rows and no edges. For example, a node with two rows, one edge and
    * no parts leaves the loop with rs = 2, so it gets a connector on its first row.
    */
   private EdgeRealizer2 findOrCreateConnector(NodeItem node) {
      boolean BREAK_TO_CONNECTOR = NodeRealizer.debugFlag;
      Collection rows = node.getLinkInfo().getRows();
      Collection edges = node.getLinkInfo().getEdges();

      if (rows.size() + edges.size() > 0) {

         int rs;
         int i = 0;

         while (true) {
            // Once the parts run out, rs is reused to hold rows.size(), so creation prefers a row
            // to an edge.
            if (i >= node.getPartCount()) {
               rs = rows.size();
               break;
            }
            EdgeRealizer2 part = node.getPart(i);
            // rs is 1 for a RowConnector part and 0 otherwise; only EdgeConnector parts are
            // matched against edges.
            rs = part.getValue() instanceof RowConnector ? 1 : 0;
            if (BREAK_TO_CONNECTOR) {
               break;
            }
            if (rs != 0) {
               if (rows.contains(RowConnector.of(part))) {
                  return part;
               }
            } else if (part.getValue() instanceof EdgeConnector) {
               if (edges.contains(EdgeConnector.of(part))) {
                  return part;
               }
            }
            i++;
            if (BREAK_TO_CONNECTOR) {
               return null;
            }
         }

         // no existing part matched: create a connector for the first row or edge
         if (rs > 0) {
            RowItem row = (RowItem) rows.iterator().next();
            EdgeRealizer2 conn = new EdgeRealizer2();
            // The part is added to the node before attachRow links it, and true and 0.0 are passed
            // through unchanged.
            node.addPart(conn);
            node.attachRow(conn, row, true, .0);
            return conn;
         } else if (edges.size() > 0) {
            EdgeItem edge = (EdgeItem) edges.iterator().next();
            EdgeRealizer2 conn = new EdgeRealizer2();
            node.addPart(conn);
            node.attachEdge(conn, edge, true, .0);
            return conn;
         }
      }
      return null;
   }
}
