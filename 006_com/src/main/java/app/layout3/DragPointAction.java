/*
 * Handles a DragPointTimer's firing: if a press point is stored, it hit-tests that point and,
 * according to the mode's type, makes the hit node or edge the mode's only selection and runs an
 * edit. The stored point is then cleared so the same press is not handled again.
 */
package app.layout3;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DragPointAction implements ActionListener {
  private final DragPointTimer owner;
  
  DragPointAction(DragPointTimer owner) {
    this.owner = owner;
  }
  
  public void actionPerformed( ActionEvent evt) {
    // A null point means no press has happened since the last firing, so nothing is done.
    if (DragPointTimer.getLastPoint(owner) != null) {
      switch (DragPointTimer.getMode(owner).type) {
        case SelectionMode.NODE_TYPE:
          selectNodes( owner.hitTest( DragPointTimer.getLastPoint(owner).x, DragPointTimer.getLastPoint(owner).y));
          break;

        case SelectionMode.EDGE_TYPE:
          selectEdges( owner.hitTest( DragPointTimer.getLastPoint(owner).x, DragPointTimer.getLastPoint(owner).y));
          break;

        default:
      }

      DragPointTimer.setLastPoint(owner, null);
    }
  }

      private void selectEdges( Hit hit) {
        // A hit on anything other than an edge leaves the selection unchanged and runs no edit.
        if (hit.isEdgeHit()) {
          DragPointTimer.getMode(owner).clearEdges();
          DragPointTimer.getMode(owner).selectEdge( hit.getEdge());
          DragPointTimer.getMode(owner).runEdit();
        }
      }

      private void selectNodes( Hit hit) {
        if (hit.isNodeHit()) {
          DragPointTimer.getMode(owner).clearNodes();
          DragPointTimer.getMode(owner).selectNode( hit.getNode());
          DragPointTimer.getMode(owner).runEdit();
        }
      }

}
