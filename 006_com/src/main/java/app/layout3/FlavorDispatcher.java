/*
 * Routes drag-and-drop events to one of several DropTargetListeners, chosen by data flavor. The
 * listener for the current drag is stored on the DropSupport controller rather than here.
 * dragEnter picks it from the offered flavors when none is set, the other events are forwarded to
 * it, and drop clears it. Events that arrive with no active listener reject the drag or fail the
 * drop.
 */
package app.layout3;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.HashMap;
import java.util.Map;

final class FlavorDispatcher implements DropTargetListener
{
    /**
     * Maps each DataFlavor to its listener. HashMap lookups use DataFlavor's equals and hashCode,
     * so an equal flavor finds the entry.
     */
    private final Map listeners;
    private final DropSupport controller;
    
    private FlavorDispatcher(final DropSupport controller) {
        this.controller = controller;
        this.listeners = new HashMap();
    }
    
    /**
     * Registering null for a flavor removes its entry instead of storing null.
     */
    public void registerListener(final DataFlavor dataFlavor, final DropTargetListener dropTargetListener) {
        if (dropTargetListener != null) {
            this.listeners.put(dataFlavor, dropTargetListener);
            if (!DiagramNode.debugFlag) {
                return;
            }
        }
        this.listeners.remove(dataFlavor);
    }
    
    public void clearListeners() {
        this.listeners.clear();
    }
    
    @Override
    public void dragEnter(final DropTargetDragEvent dropTargetDragEvent) {
        final boolean debug = DiagramNode.debugFlag;
        DropTargetListener dropTargetListener;
        lookup: {
            // An already active listener is reused without looking at the flavors again.
            if (DropSupport.getDropListenerOf(this.controller) == null) {
                // pick the listener registered for the first offered flavor that has one
                final DataFlavor[] currentDataFlavors = dropTargetDragEvent.getCurrentDataFlavors();
                int n = 0;
                // Scanning stops at the first match, so the flavor order in the event decides
                // between listeners. For example, with listeners for flavors B and C and an offer
                // of [A, C, B], the one for C is chosen.
                do {
                    if (n >= currentDataFlavors.length) {
                        break;
                    }
                    final DataFlavor dataFlavor = currentDataFlavors[n];
                    final DropTargetListener dropTargetListener2 = (DropTargetListener) this.listeners.get(dataFlavor);
                    dropTargetListener = dropTargetListener2;
                    if (debug) {
                        break lookup;
                    }
                    if (dropTargetListener != null) {
                        DropSupport.setDropListenerOf(this.controller, dropTargetListener2);
                        if (!debug) {
                            break;
                        }
                    }
                    ++n;
                } while (!debug);
            }
            dropTargetListener = DropSupport.getDropListenerOf(this.controller);
        }
        if (dropTargetListener != null) {
            DropSupport.getDropListenerOf(this.controller).dragEnter(dropTargetDragEvent);
            if (!debug) {
                return;
            }
        }
        // No offered flavor had a listener, so the drag is refused.
        dropTargetDragEvent.rejectDrag();
    }
    
    @Override
    public void dragExit(final DropTargetEvent dropTargetEvent) {
        if (DropSupport.getDropListenerOf(this.controller) != null) {
            DropSupport.getDropListenerOf(this.controller).dragExit(dropTargetEvent);
        }
    }
    
    @Override
    public void dragOver(final DropTargetDragEvent dropTargetDragEvent) {
        if (DropSupport.getDropListenerOf(this.controller) != null) {
            DropSupport.getDropListenerOf(this.controller).dragOver(dropTargetDragEvent);
        }
    }
    
    @Override
    public void drop(final DropTargetDropEvent dropTargetDropEvent) {
        final boolean debug = DiagramNode.debugFlag;
        if (DropSupport.getDropListenerOf(this.controller) != null) {
            DropSupport.getDropListenerOf(this.controller).drop(dropTargetDropEvent);
            // Clearing after forwarding lets the next drag choose its listener from its own
            // flavors.
            DropSupport.setDropListenerOf(this.controller, null);
            if (!debug) {
                return;
            }
        }
        // Without an active listener, the drop is reported as failed.
        dropTargetDropEvent.dropComplete(false);
    }
    
    @Override
    public void dropActionChanged(final DropTargetDragEvent dropTargetDragEvent) {
        if (DropSupport.getDropListenerOf(this.controller) != null) {
            DropSupport.getDropListenerOf(this.controller).dropActionChanged(dropTargetDragEvent);
            if (!DiagramNode.debugFlag) {
                return;
            }
        }
        // With no active listener, a change of drop action is refused.
        dropTargetDragEvent.rejectDrag();
    }
    
    FlavorDispatcher(final DropSupport dropSupport, final DropEndClearer dropListenerDropEndClearer) {
        this(dropSupport);
    }
}
