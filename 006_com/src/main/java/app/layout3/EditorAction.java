package app.layout3;

import app.layout3.hierarchy.GraphEditorHelper;
import app.linked.Node3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 Base class for editor actions. The target {@link EditorView} is
 resolved from the source of the action event.
 */
public abstract class EditorAction extends AbstractAction {
   /**
    The view used when the event source is neither an {@link EditorView}
    nor an {@link EditorChild}.*/
   protected final EditorView view;
   /**
    * Set to null, select and deselect calls become no-ops.
    */
   private SelectionHandler handler = new DefaultSelectionHandler();

   private boolean active = true;

   protected EditorAction(String label, EditorView view) {
      super(label);
      this.view = view;
   }

   public SelectionHandler getHandler() {
      return handler;
   }

   public void setHandler(SelectionHandler handler) {
      this.handler = handler;
   }

   protected GraphEditorHelper getHelper(Graph graph) {
      return GraphEditorHelper.forGraph(graph);
   }

   /**
    * An EditorChild's parent is assumed to be an EditorView; a different parent throws
    * ClassCastException.
    */
   protected EditorView getEditorFromEvent(ActionEvent e) {
      if  (e.getSource() instanceof EditorView) {
         return (EditorView) e.getSource();
      }
      if (e.getSource() instanceof EditorChild) {
         return (EditorView) ((EditorChild) e.getSource()).getParent();
      }
      // May be null when built without a view; callers check for that.
      return view;
   }

   public boolean isActive() {
      return active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   protected void selectElement(Node3 node, Graph graph) {
      SelectionHandler h = getHandler();
      if (h != null) {
         h.select(node);
      }
   }

   protected void deselectElement(Node3 node, Graph graph) {
      SelectionHandler h = getHandler();
      if (h != null) {
         h.deselect(node);
      }
   }

}
