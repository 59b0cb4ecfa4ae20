/*
 * Holds GraphML listeners in a list and passes each write event to them in the order they were
 * added. Every fire method walks a copy of the list, so a listener may add or remove listeners
 * while an event is being dispatched. A listener that throws WriteException stops delivery of that
 * event to the rest and passes the exception to the writer.
 */
package com.welneria.obf.graphlib.io.graphml.output;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** Composite listener.
 */
class ListenerChain implements WriterListener {

    /**
     * Kept in order of addition and may hold the same listener more than once, in which case it is
     * called once per entry.
     */
    private List handlers = new LinkedList();

    /**
     * The loop runs over an ArrayList copy, so a change made by a listener during dispatch causes
     * no ConcurrentModificationException and applies from the next event on.
     */
    public void fireBeforeDocument(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).beforeDocument(event);
            }
        }
    }

    public void fireAfterDocument(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).afterDocument(event);
            }
        }
    }

    /**
     * Called once per node after its start element and id are written, before its data.
     */
    public void fireBeforeNode(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).beforeNode(event);
            }
        }
    }

    public void fireAfterNode(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).afterNode(event);
            }
        }
    }

    /**
     * Called after the edge's id, source, target and port attributes are written.
     */
    public void fireBeforeEdge(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).beforeEdge(event);
            }
        }
    }

    public void fireAfterEdge(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).afterEdge(event);
            }
        }
    }

    public void fireBeforePort(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).beforePort(event);
            }
        }
    }

    public void fireAfterPort(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).afterPort(event);
            }
        }
    }

    /**
     * Fires for the top-level graph and for every nested graph.
     */
    public void fireBeforeGraph(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).beforeGraph(event);
            }
        }
    }

    public void fireAfterGraph(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).afterGraph(event);
            }
        }
    }

    public void fireBeforeGraphML(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).beforeGraphML(event);
            }
        }
    }

    public void fireAfterGraphML(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).afterGraphML(event);
            }
        }
    }

    /**
     * Not called for items that omit data, because the writer skips those items entirely.
     */
    public void fireBeforeData(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).beforeData(event);
            }
        }
    }

    public void fireAfterData(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).afterData(event);
            }
        }
    }

    /**
     * Fires after the key's attributes are written and before the item writes its key content.
     */
    public void fireBeforeKey(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).beforeKey(event);
            }
        }
    }

    public void fireAfterKey(WriteEvent event) throws WriteException {
        if (handlers != null) {
            for (Iterator it = new ArrayList(handlers).iterator(); it.hasNext();) {
                ((GraphMLListener)it.next()).afterKey(event);
            }
        }
    }

    /**
     * Does not check for duplicates; adding a listener twice makes it receive each event twice.
     */
    public void addListener(GraphMLListener listener) {
        handlers.add(listener);
    }

    /**
     * List.remove drops only the first matching entry, so a listener added twice still gets events
     * once.
     */
    public void removeListener(GraphMLListener listener) {
        handlers.remove(listener);
    }
}
