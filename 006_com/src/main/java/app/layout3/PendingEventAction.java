/*
 * Handles a PendingEventTimer's firing: it takes the stored selection event, copies the model
 * graph's selection into the SelectionMode and runs an edit, then clears the stored event. In
 * replace mode it takes only the event's own item, and only if the graph still has it selected
 * when the timer fires. Otherwise it clears the mode's set and rebuilds it from every item the
 * graph has selected at that moment.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import app.linked.NodeCursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PendingEventAction implements ActionListener {
  private final PendingEventTimer owner;
  
  PendingEventAction(PendingEventTimer owner) {
    this.owner = owner;
  }
  
  public void actionPerformed( ActionEvent evt) {
    if (PendingEventTimer.getPending(owner) != null) {
      switch (PendingEventTimer.getMode(owner).type) {
        case SelectionMode.NODE_TYPE:
          applyNodeSelection( PendingEventTimer.getPending(owner));
          break;

        case SelectionMode.EDGE_TYPE:
          applyEdgeSelection( PendingEventTimer.getPending(owner));
          break;

        default:
      }

      // Cleared even when the apply method returned early, so a firing without a new event does
      // nothing.
      PendingEventTimer.setPending(owner, null);
    }
  }


      private void applyEdgeSelection( SelectionEvent pending) {			
        // An event for the other item type is ignored without touching the selection.
        if (!pending.isEdgeSelection()) {
          return;
        }

        Graph g = pending.getGraph();
                    
        if (PendingEventTimer.getMode(owner).isReplaceSelection()) {
          Edge e = (Edge) pending.getItem();
                        
          // The item may have been deselected during the delay; then nothing changes and no edit
          // runs. No clearEdges is needed before selectEdge, since replace mode makes selectEdge
          // clear the set itself.
          if (!g.hasSelectedLabel( e)) {
            return;
          }
                        
          PendingEventTimer.getMode(owner).selectEdge( e);
          PendingEventTimer.getMode(owner).runEdit();
        } else {
          // Outside replace mode selectEdge only adds, so the set is cleared first to mirror the
          // graph's current selection exactly.
          PendingEventTimer.getMode(owner).clearEdges();
                        
          for (EdgeCursor ec = g.getSelectedEdges(); ec.hasCurrent(); ec.advance()) {
            PendingEventTimer.getMode(owner).selectEdge( ec.currentEdge());
          }
                        
          PendingEventTimer.getMode(owner).runEdit();
        }
      }

      private void applyNodeSelection( SelectionEvent pending) {			
        if (!pending.isNodeSelection()) {
          return;
        }

        Graph g = pending.getGraph();
                    
        if (PendingEventTimer.getMode(owner).isReplaceSelection()) {
          Node3 n = (Node3) pending.getItem();
                        
          if (!g.isNodeSelected( n)) {
            return;
          }
                        
          PendingEventTimer.getMode(owner).selectNode( n);
          PendingEventTimer.getMode(owner).runEdit();
        } else {
          // Cleared first for the same reason as edges: selectNode only adds when replace mode is
          // off.
          PendingEventTimer.getMode(owner).clearNodes();
                        
          for (NodeCursor nc = g.getSelectedNodes(); nc.hasCurrent(); nc.advance()) {
            PendingEventTimer.getMode(owner).selectNode( nc.currentNode());
          }
                        
          PendingEventTimer.getMode(owner).runEdit();
        }
      }
}
