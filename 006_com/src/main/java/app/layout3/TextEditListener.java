/*
 * Applies a finished label edit to a connector part or edge label. It puts the old text back,
 * fires a change for the owning node or edge, and then sets the new text.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Node3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TextEditListener implements PropertyChangeListener {
   private final Label target;
   private final AttachAction owner;
   private final Graph document;

   TextEditListener(AttachAction owner, Label target, Graph document) {
      this.owner = owner;
      this.target = target;
      this.document = document;
   }

   public void propertyChange(PropertyChangeEvent e) {
      if (target instanceof EdgeRealizer2) {
         Node3 node = ((EdgeRealizer2) target).getNode();
         // The change event fires while the label still shows the event's old value, and the new
         // value is written only afterwards.
         target.setText((String) e.getOldValue());
         document.fireNodesChanged(new ElementList(node).cursor());
         target.setText((String) e.getNewValue());
         if (!NodeRealizer.debugFlag) return;
      }
      if (target instanceof EdgeLabel) {
         Edge edge = ((EdgeLabel) target).getEdge();
         target.setText((String) e.getOldValue());
         document.fireEdgesChanged(new EdgeList(edge).cursor());
         target.setText((String) e.getNewValue());
      }
   }
}
