/*
 * Turns graph edit events and state changes of a Diagram into undoable edits kept on a bounded
 * stack, and exposes Swing undo and redo actions whose enabled state follows that stack.
 * processEvent maps each event type to a small Edit class, and the record methods capture node or
 * edge states either per cell or as one snapshot; all of them go through addEdit. Between an
 * opening and a closing post event, edits collect in a pending list that flushEdits then pushes as
 * one entry. undo and redo first flush that list and raise updateDepth, so edits fired by the
 * graph while replaying are not recorded.
 */
package com.welneria.obf.editor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import com.welneria.obf.graph.model.CellIterator;
import com.welneria.obf.graph.model.Edge;
import com.welneria.obf.graph.model.Edit;
import com.welneria.obf.graph.model.EditEvent;
import com.welneria.obf.graph.model.EditList;
import com.welneria.obf.graph.model.EditStack;
import com.welneria.obf.graph.model.EdgeCursor;
import com.welneria.obf.graph.model.Graph;
import com.welneria.obf.graph.model.Group;
import com.welneria.obf.graph.model.ListCursor;
import com.welneria.obf.graph.model.Node;
import com.welneria.obf.graph.model.Undoable;

/**
*  Handles editing and edit history on a Diagram.
*
*/
public class UndoSupport implements Undoable, Diagram.UndoAware {

    /**
     * Thin wrapper over EditStack that starts with a limit of 40 and, on undo or redo, applies the
     * edit the stack pops.
     */
    static class CommandQueue {

        EditStack stack;

        /**
         * Construct a new CommandQueue.
         */
        public CommandQueue () {
            stack = new EditStack ();
            stack.setLimit(40);
        }

        public void setLimit (int l) {
            stack.setLimit(l);
        }

        public int size () {
            return stack.size();
        }

        public void push (Edit e) {
            stack.push(e);
        }

        public boolean canUndo () {
            return stack.canUndo();
        }

        public boolean canRedo () {
            return stack.canRedo();
        }

        /**
         * When popUndo returns null there is nothing to undo, and the call does nothing.
         */
        public void undo () {

            Edit e = stack.popUndo();

            if (e != null) {
                e.undo();
            }

        }

        public void redo () {

            Edit e = stack.popRedo();

            if (e != null) {
                e.redo();
            }

        }

        public Object peek () {
            return stack.peek();
        }

        public boolean contains (Object o) {
            return stack.contains(o);
        }

    }

    /**
     * Called by notifyListeners with every edit that reaches the queue, either directly or as a
     * flushed compound edit.
     */
    public interface EditListener {
        void edited (Edit e);
    }

    /**
     * Starts disabled, and updateActions enables it once canUndo holds. After undoing, it
     * refreshes the owner's view.
     */
    private static final class UndoAction extends AbstractAction {

        private final UndoSupport support;

        UndoAction (UndoSupport support) {
            super ("Undo");
            this.support = support;
            this.setEnabled(false);
        }

        public void actionPerformed (ActionEvent e) {
            this.support.undo();
            this.support.notifyOwner();
        }

    }

    /**
     * Starts disabled like UndoAction and is enabled by updateActions from canRedo; it also
     * refreshes the owner's view afterwards.
     */
    private static final class RedoAction extends AbstractAction {

        private final UndoSupport support;

        RedoAction (UndoSupport support) {
            super ("Redo");
            this.support = support;
            this.setEnabled(false);
        }

        public void actionPerformed (ActionEvent e) {
            this.support.redo();
            this.support.notifyOwner();
        }

    }

    /**
     * dispose does nothing here, and no subclass in this file overrides it.
     */
    abstract static class BaseEdit implements Edit {

        public void dispose () {}
    }

    /**
     * Records an edge's ends at construction and swaps them on each call: undo writes the saved
     * ends and keeps the ones it replaced. Example: with saved (A,B) and the edge now at (C,D),
     * undo sets (A,B) and saves (C,D); redo, which is the same swap, sets (C,D) again.
     */
    private static class BoundsEdit extends BaseEdit {

        Edge edge;

        Node savedSource;

        Node savedTarget;

        Graph graph;

        BoundsEdit (Graph g, Edge e) {
            graph = g;
            edge = e;

            savedSource = e.getSource();

            savedTarget = e.getTarget();
        }

        public void undo () {

            Node oldSource = edge.getSource();

            Node oldTarget = edge.getTarget();

            graph.setEdgeEnds(edge, savedSource, savedTarget);

            savedSource = oldSource;

            savedTarget = oldTarget;

        }

        public void redo () {
            undo();
        }
    }

    /**
     * Switches a node between two ItemView objects; the cell is read from the view being replaced,
     * and the Diagram from that cell's graph.
     */
    private static class CellEdit extends BaseEdit {

        ItemView before;

        ItemView after;

        CellEdit (ItemView before, ItemView after) {
            this.before = before;
            this.after = after;

        }

        public void undo () {

            Node cell = after.getCell();

            ((Diagram) cell.getGraph()).setState(cell, before);
        }

        public void redo () {

            Node cell = before.getCell();

            ((Diagram) cell.getGraph()).setState(cell, after);
        }

    }

    /**
     * Replays a list of edits as one. undo walks from the last edit back to the first, so later
     * edits are reverted before the ones they built on, and redo walks forward.
     */
    private static class CompoundEdit2 extends BaseEdit {

        EditList list;

        CompoundEdit2 (EditList list) {
            this.list = list;
        }

        public void undo () {

            ListCursor i = list.iterator();

            // Starts at the end; previous() moves backwards until hasNext() is false.
            i.toEnd();

            while (i.hasNext()) {
                Edit e = (Edit) i.current();

                e.undo();

                i.previous();
            }

        }

        public void redo () {

            ListCursor i = list.iterator();

            while (i.hasNext()) {
                Edit e = (Edit) i.current();

                e.redo();

                i.next();
            }

        }

    }

    /**
     * Inverse of LinkEdit: undo puts the node back into the graph and redo removes it again.
     */
    private static class DeleteEdit extends BaseEdit {

        Node node;

        Graph graph;

        DeleteEdit (Graph g, Node n) {
            node = n;
            graph = g;
        }

        public void undo () {
            graph.addNode(node);
        }

        public void redo () {
            graph.removeNode(node);
        }

    }

    /**
     * Moves a group between two graphs and swaps which one is stored each time, so undo and redo
     * are the same operation. An empty group has no first node from which to find its current
     * graph, and then nothing happens.
     */
    private static class GroupEdit extends BaseEdit {

        Group group;

        Graph graph;

        GroupEdit (Graph g, Group gr) {
            graph = g;
            group = gr;
        }

        public void undo () {

            if (group.size() > 0) {
                // save the current graph
                Graph graph2 = group.firstNode().getGraph();

                // hand the group over to the saved graph
                graph2.setParent(group, graph);

                // backup the graph
                graph = graph2;
            }

        }

        public void redo () {
            undo();
        }

    }

    /**
     * undo removes the edge and redo adds it back; SelectEdit behaves the same, and RemoveEdit is
     * the inverse.
     */
    private static class InsertEdit extends BaseEdit {

        Edge edge;

        Graph graph;

        InsertEdit (Graph g, Edge e) {
            edge = e;
            graph = g;
        }

        public void undo () {
            graph.removeEdge(edge);
        }

        public void redo () {
            graph.addEdge(edge);
        }

    }

    /**
     * undo removes the node and redo re-adds it; ReplaceEdit behaves the same way.
     */
    private static class LinkEdit extends BaseEdit {

        Node node;

        Graph graph;

        LinkEdit (Graph g, Node n) {
            node = n;
            graph = g;
        }

        public void undo () {
            graph.removeNode(node);
        }

        public void redo () {
            graph.addNode(node);
        }

    }

    /**
     * Edge counterpart of CellEdit: switches an edge between two BaseEdge states through
     * setLinkState.
     */
    private static class NodeEdit extends BaseEdit {

        BaseEdge before;

        BaseEdge after;

        NodeEdit (BaseEdge before, BaseEdge after) {
            this.before = before;
            this.after = after;

        }

        public void undo () {
            Edge e = after.getEdge();

            ((Diagram) e.getGraph()).setLinkState(e, before);
        }

        public void redo () {
            Edge e = before.getEdge();

            ((Diagram) e.getGraph()).setLinkState(e, after);
        }

    }

    /**
     * undo re-adds a removed edge and redo removes it again.
     */
    private static class RemoveEdit extends BaseEdit {

        Edge edge;

        Graph graph;

        RemoveEdit (Graph g, Edge e) {
            edge = e;
            graph = g;
        }

        public void undo () {
            graph.addEdge(edge);
        }

        public void redo () {
            graph.removeEdge(edge);
        }

    }

    private static class ReplaceEdit extends BaseEdit {

        Node node;

        Graph graph;

        ReplaceEdit (Graph g, Node n) {
            node = n;
            graph = g;
        }

        public void undo () {
            graph.removeNode(node);
        }

        public void redo () {
            graph.addNode(node);
        }

    }

    private static class SelectEdit extends BaseEdit {

        Edge edge;

        Graph graph;

        SelectEdit (Graph g, Edge e) {
            edge = e;
            graph = g;
        }

        public void undo () {
            graph.removeEdge(edge);
        }

        public void redo () {
            graph.addEdge(edge);
        }

    }

    /**
     * Snapshot of node and edge states taken at construction and restored on undo. The first undo
     * creates applied and stores there the states it replaces, so redo can put them back.
     */
    private static class StateSnapshotEdit extends BaseEdit {

        Hashtable applied;

        Hashtable saved;

        Diagram diagram;

        StateSnapshotEdit (Diagram d, CellIterator i, EdgeCursor c) {
            diagram = d;

            // Either iterator may be null and then adds nothing. The table is sized to twice the
            // total count, so 3 cells and 2 edges give 10.
            int sizeA = (i == null) ? 0 : i.size();

            int sizeB = (c == null) ? 0 : c.size();

            saved = new Hashtable(2 * (sizeA + sizeB));

            if (i != null) {
                while (i.hasNext()) {
                    // next() is read twice before advance(), so it returns the current cell. Its
                    // state is copied so that later changes to the live state don't reach the
                    // snapshot.
                    saved.put(i.next(), d.getState(i.next()).copy());

                    i.advance();
                }
            }

            if (c != null) {
                while (c.hasNext()) {
                    saved.put(c.next(), d.getLinkState(c.next()).copy());

                    c.advance();
                }
            }

        }

        public void undo () {
            if (applied == null) {
                applied = new Hashtable(saved.size());
            }

            Enumeration i = saved.keys();

            while (i.hasMoreElements()) {
                Object element = i.nextElement();

                // Keys are Nodes or Edges: a Node goes through setState and an Edge through
                // setLinkState.
                if (element instanceof Node) {
                    applied.put(element, diagram.getState((Node) element));

                    diagram.setState((Node) element, (ItemView) saved
                            .get(element));
                } else if (element instanceof Edge) {
                    applied.put(element, diagram.getLinkState((Edge) element));

                    diagram.setLinkState((Edge) element, (BaseEdge) saved
                            .get(element));
                }
            }

        }

        /**
         * Restores the states that the last undo replaced.
         */
        public void redo () {
            Enumeration i = applied.keys();

            while (i.hasMoreElements()) {
                Object element = i.nextElement();

                if (element instanceof Node) {
                    diagram.setState((Node) element, (ItemView) applied
                            .get(element));
                } else if (element instanceof Edge) {
                    diagram.setLinkState((Edge) element, (BaseEdge) applied
                            .get(element));
                }
            }

        }

    }

    /**
     * Toggling the edge is its own inverse, so undo and redo make the same call.
     */
    private static class ToggleEdit extends BaseEdit {

        Edge edge;

        Graph graph;

        ToggleEdit (Graph g, Edge e) {
            edge = e;
            graph = g;
        }

        public void undo () {
            graph.toggleEdge(edge);
        }

        public void redo () {
            graph.toggleEdge(edge);
        }

    }

    /**
     * Placed first in a flushed compound edit. Its undo is the last step of the compound's reverse
     * walk, so it closes the update that EndEdit's undo opened.
     */
    private static class BeginEdit extends BaseEdit {

        private Graph graph;

        BeginEdit (Graph graph) {
            this.graph = graph;
        }

        public void undo () {
            this.graph.endUpdate();
        }

        public void redo () {
            this.graph.beginUpdate();
        }

    }


    /**
     * Placed last in a flushed compound edit; it mirrors BeginEdit, so both undo and redo run
     * inside one beginUpdate/endUpdate pair.
     */
    private static class EndEdit extends BaseEdit {

        private Graph graph;

        EndEdit (Graph graph) {
            this.graph = graph;
        }

        public void undo () {
            this.graph.beginUpdate();
        }

        public void redo () {
            this.graph.endUpdate();
        }

    }

    private boolean capturing = false;

    /*
     *  Variables
     */
    private EditList pending;
    /**
     * Nesting depth of open post blocks: event type 12 raises it and 13 lowers it. While it is
     * above zero, addEdit collects edits in pending instead of pushing them.
     */
    private int postDepth;

    /**
     * Above zero only while undo or redo runs, so addEdit drops the edits the graph reports during
     * the replay.
     */
    private int updateDepth;

    private CommandQueue queue;

    private List listeners;

    private Action undoAction;

    private Action redoAction;

    /**
     * When set, the Undo and Redo actions refresh its context's view after running.
     */
    private Editor owner;

    /**
     * Creates a new instance of UndoSupport
     */
    public UndoSupport () {
        pending = new EditList();
        queue = new CommandQueue();
        undoAction = new UndoAction(this);
        redoAction = new RedoAction(this);
        listeners = new ArrayList();
    }

    /**
     * Specifies whether each changed cell is
     * recorded as its own edit (true) or whether
     * the changes are captured in one snapshot edit.
     *
     */
    public void setCapturing (boolean s) {
        capturing = s;
    }

    /**
     * Returns whether each changed cell is
     * recorded as its own edit.
     *
     * @return true if per cell, false for one snapshot.
     */
    public boolean isCapturing () {
        return capturing;
    }

    public boolean canUndo () {
        return queue.canUndo();
    }

    public boolean canRedo () {
        return queue.canRedo();
    }

    /**
     * Tells the support to add an edit
     * to the undo/redo queue.
     *
     * @param e
     *                  the edit added.
     */
    public void addEdit (Edit e) {

        // Same gate as processEvent and the record methods: nothing is recorded while size()
        // reports zero.
        if (size() < 1) {
            return;
        }

        // edits made while undoing or redoing are not recorded
        if (this.updateDepth != 0) {
            return;
        }

        // while posting, edits are collected and flushed later
        if (this.postDepth == 0) {

            // Outside a post block the edit goes straight onto the queue, listeners hear of it,
            // and the actions' enabled state is refreshed.
            queue.push(e);
            this.notifyListeners(e);
            this.updateActions();

        } else {
            this.pending.add(e);
        }

    }

    /**
     * Specifies the size of the Undo queue. You may set
     * the limit to 0 to disable edit tracking, or exceed
     * 0 to enabled.
     * <p>
     * Default is 40.
     *
     * @param size
     *                  the size of the undo queue.
     */
    public void setLimit (int size) {
        queue.setLimit(size);
        this.updateActions();
    }

    /**
     * Reloads the queue by setting its
     * limit to zero and then back to
     * its current size.
     */
    public void reloadLimit () {
        // Read before zeroing so the limit can be set back to the same value; updateActions then
        // re-reads canUndo and canRedo.
        int i = queue.size();
        queue.setLimit(0);
        queue.setLimit(i);
        this.updateActions();
    }

    /**
     * Returns the size of the undo stack.
     *
     * @return the size of the undo stack
     */
    public int size () {
        return queue.size();
    }

    /**
     * Undoes the last operation.
     */
    public void undo () {
        // Flushing first turns a half-collected post block into one queue entry, so this undo
        // reverts that block as a whole.
        this.flushPostEdit();
        // Raised around the replay so that addEdit ignores the graph events fired by the undone
        // edit instead of pushing them as new edits.
        this.updateDepth++;
        queue.undo();
        this.updateDepth--;
        this.updateActions();

    }

    /**
     * Performs a redo.
     */
    public void redo () {
        // Same order as undo: flush, guard with updateDepth, replay, then refresh the actions.
        this.flushPostEdit();
        this.updateDepth++;
        this.queue.redo();
        this.updateDepth--;
        this.updateActions();
    }

    /**
     * Flushes all pending edits.
     */
    protected void flushPostEdit () {
        // Forcing the depth to zero closes any open post block, and passing null means no
        // BeginEdit/EndEdit wrapper is added.
        this.postDepth = 0;
        this.flushEdits(null);
        this.updateActions();
    }

    /**
     * Returns the next object that will be undone.
     */
    public Object peekEdit () {
        return queue.peek();
    }

    /**
     * Returns whether the given edit object
     * is in the undo queue.
     *
     * @param e
     *                  the edit object.
     *
     * @see #peekEdit
     */
    public boolean containsEdit (Object e) {
        return queue.contains(e);
    }

    /**
     * Tells whether we are in an undo or redo operation.
     */
    public boolean isUpdating () {
        return this.updateDepth > 0;
    }


    /**
     * Turns a graph edit event into an undoable edit.
     */
    public void processEvent (EditEvent e) {

        if (size() < 1) {
            return;
        }

        // Each event type creates one edit class from the event's diagram and cell; types not
        // listed, such as 2, 4, 9 and 10, record nothing.
        switch (e.getType()) {

        case 0: {
            this.addEdit(new LinkEdit(e.getDiagram(), (Node) e.getCell()));
            break;
        }
        case 1: {
            this.addEdit(new InsertEdit(e.getDiagram(), (Edge) e.getCell()));
            break;
        }
        case 3: {
            this.addEdit(new DeleteEdit(e.getDiagram(), (Node) e.getCell()));
            break;
        }
        case 5: {
            this.addEdit(new RemoveEdit(e.getDiagram(), (Edge) e.getCell()));
            break;
        }
        case 6: {
            this.addEdit(new ReplaceEdit(e.getDiagram(), (Node) e.getCell()));
            break;
        }
        case 7: {
            this.addEdit(new SelectEdit(e.getDiagram(), (Edge) e.getCell()));
            break;
        }
        case 8: {
            this.addEdit(new BoundsEdit(e.getDiagram(), (Edge) e.getCell()));
            break;
        }
        case 11: {
            this.addEdit(new GroupEdit(e.getDiagram(), (Group) e.getCell()));
            break;
        }
        // Types 12 and 13 open and close a post block and may nest; the edits in between are
        // pushed once the outermost block closes.
        case 12: {
            this.postDepth++;
            break;
        }
        case 13: {

            this.postDepth--;

            // Only the outermost close flushes, wrapping the collected edits in update calls on
            // the event's diagram. A close without a matching open drives the depth below zero and
            // throws.
            if (this.postDepth == 0) {
                this.flushEdits(e.getDiagram());
            } else if (this.postDepth < 0) {
                throw new IllegalStateException("Too many POST_EVENTs!");
            }

            break;
        }

        default:
            break;
        }

    }

    public Action getUndoAction () {
        return this.undoAction;
    }

    public Action getRedoAction () {
        return this.redoAction;
    }

    public void addListener (EditListener l) {
        this.listeners.add(l);
    }

    public void removeListener (EditListener l) {
        this.listeners.remove(l);
    }

    /**
     * Listeners are called in the order they were added.
     */
    protected void notifyListeners (Edit e) {

        for (int i = 0; i < this.listeners.size(); i++) {
            ((EditListener) this.listeners.get(i)).edited(e);
        }

    }

    private void updateActions () {
        this.undoAction.setEnabled(this.canUndo());
        this.redoAction.setEnabled(this.canRedo());
    }

    /**
     * Turns pending into one queue entry. Example: pending [A, B] with a graph becomes [Begin, A,
     * B, End]; redo then runs beginUpdate, A, B, endUpdate, and undo runs beginUpdate, B, A,
     * endUpdate.
     */
    private void flushEdits (Graph graph) {

        Edit atom = null;

        // A single edit is pushed as it is, without update wrappers.
        if (this.pending.size() == 1) {

            // a lowly single edit
            atom = (Edit) this.pending.first();

        } else if (this.pending.size() > 1) {

            // wrap the edits in a begin and end update edit
            if (graph != null) {
                this.pending.addFirst(new BeginEdit(graph));
                this.pending.addLast(new EndEdit(graph));
            }

            atom = new CompoundEdit2(this.pending);
            // The old list now belongs to the compound edit, so collecting continues in a fresh
            // one.
            this.pending = new EditList();

        } else if (this.pending.size() == 0) {
            // ignore
            return;
        }

        this.queue.push(atom);
        this.notifyListeners(atom);
        this.updateActions();
    }

    /**
     * Without an owner the actions still undo or redo, but no view is refreshed.
     */
    private void notifyOwner () {
        if (this.owner != null) {
            this.owner.getContext().getView().refresh();
        }
    }

    public void setOwner (Editor e) {
        owner = e;
    }

    public Editor getOwner () {
        return owner;
    }

    /**
     * Records the states of the cells under the iterator.
     * When capturing, each state is replaced by a copy and
     * recorded as its own edit; otherwise one snapshot edit
     * is recorded.
     *
     * @param it
     *                  the cells to record.
     */
    public void recordTransfer (Diagram d, CellIterator it) {

        if (this.size() == 0) {
            return;
        }

        // Per-cell path: each cell's live state v1 is swapped for a copy v2, which becomes the
        // live state, and CellEdit(v1, v2) lets undo put v1 back.
        if (this.capturing) {

            // An empty iterator records nothing and is left as it is.
            if (!it.hasNext()) {
                return;
            }

            // next() returns the current cell without moving, so first marks the start position to
            // come back to.
            Node first = it.next();

            Edit e;

            while (it.hasNext()) {

                Node node = it.next();

                ItemView v1 = d.getState(it.next());

                ItemView v2 = v1.copy();

                d.setState(node, v2);

                e = new CellEdit(v1, v2);

                this.addEdit(e);

                it.advance();
            }

            // Rewinds, then advances until next() is first again, leaving the iterator at the
            // element it held on entry.
            it.rewind();

            while (it.hasNext() && it.next() != first) {
                it.advance();
            }

        } else {

            // Snapshot path: the snapshot constructor walks the iterator to its end and does not
            // rewind it.
            this.addEdit(new StateSnapshotEdit(d, it, null));
        }

    }

    /**
     * Records the states of the edges under the cursor.
     * When capturing, each state is replaced by a copy and
     * recorded as its own edit; otherwise one snapshot edit
     * is recorded.
     *
     * @param it
     *                  the edges to record.
     */
    public void recordLinkChange (Diagram d, EdgeCursor it) {

        if (this.size() == 0) {
            return;
        }

        // Same scheme as recordTransfer, for edges: each live BaseEdge is swapped for a copy and
        // recorded as a NodeEdit, then the cursor is returned to its starting edge.
        if (this.capturing) {

            if (!it.hasNext()) {
                return;
            }

            Edge first = it.next();

            Edit e;

            while (it.hasNext()) {

                Edge edge = it.next();

                BaseEdge p1 = d.getLinkState(it.next());

                BaseEdge p2 = p1.copy();

                d.setLinkState(edge, p2);

                e = new NodeEdit(p1, p2);

                this.addEdit(e);

                it.advance();
            }

            it.rewind();

            while (it.hasNext() && it.next() != first) {
                it.advance();
            }

        } else {

            // Records one StateSnapshotEdit over the edges, which walks the cursor to its end.
            this.addEdit(new StateSnapshotEdit(d, null, it));
        }

    }


}
