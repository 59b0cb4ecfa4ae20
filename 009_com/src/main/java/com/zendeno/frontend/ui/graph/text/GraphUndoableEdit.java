/*
 * Records one graph edit as lists of added and removed nodes and edges, plus a map of the action
 * taken per node, so the edit can be undone and redone. Subclasses turn elements into nodes and
 * replay changes through computeNodeActions. Undo replays the change with additions and removals
 * swapped and keeps the map that comes back. Redo feeds that stored map back in, so redo depends
 * on a preceding undo.
 */
package com.zendeno.frontend.ui.graph.text;

import a.c.r;
import a.j.gt;
import com.welneria.framework.gui.undo.BaseUndoableEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public abstract class GraphUndoableEdit<N, E> extends BaseUndoableEdit {
    protected Map<N, GraphView.NodeAction> nodeActions = new HashMap<>();
    protected List<N> addedNodes = new ArrayList<>();
    protected List<N> removedNodes = new ArrayList<>();
    /**
     * Null until the first undo, then holds the map that computeNodeActions returned for it.
     */
    protected Map<N, GraphView.NodeAction> nodeActionsAfterUndo;
    protected List<E> addedEdges = new ArrayList<>();
    protected List<E> removedEdges = new ArrayList<>();
    protected N focusNode;

    protected abstract N getNode(r element);

    protected abstract Map<N, GraphView.NodeAction> computeNodeActions(List<N> nodesToAdd, List<N> nodesToRemove, List<E> edgesToAdd, List<E> edgesToRemove, Map<N, GraphView.NodeAction> actions);

    public void putNodeAction(N node, GraphView.EditAction editAction) {
        // only the first action recorded for a node is kept
        this.nodeActions.computeIfAbsent(node, (key) -> {
            return editAction.getNodeAction();
        });
    }

    /**
     * Elements for which getNode yields null are skipped, so no action is recorded for them.
     */
    public void putElementAction(r e, GraphView.EditAction editAction) {
        Object n = this.getNode(e);
        if (n != null) {
            this.putNodeAction((N) n, editAction);
        }

    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        this.nodeActionsAfterUndo = this.computeNodeActions(this.removedNodes, this.addedNodes, this.removedEdges, this.addedEdges, this.nodeActions);
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        // The returned map is discarded; the one saved by the last undo stays until the next undo
        // replaces it.
        this.computeNodeActions(this.addedNodes, this.removedNodes, this.addedEdges, this.removedEdges, this.nodeActionsAfterUndo);
    }

    public void removeNode(N node, gt action) {
        this.removedNodes.add(node);
        // Only an EditAction supplies a node action; with any other action the node is still
        // listed as removed, but no action is recorded for it.
        if (action instanceof GraphView.EditAction) {
            this.putNodeAction(node, (GraphView.EditAction) action);
        }

    }

    public void addNode(N node) {
        this.addedNodes.add(node);
    }

    public void removeEdge(E edge) {
        this.removedEdges.add(edge);
    }

    public void addEdge(E edge) {
        this.addedEdges.add(edge);
    }

    public void setFocusNode(N focusNode) {
        this.focusNode = focusNode;
    }

    public void setFocusElement(r e) {
        this.setFocusNode(this.getNode(e));
    }

    public boolean isEmpty() {
        // The focus node is not checked, so an edit that only sets focus still counts as empty.
        return this.nodeActions.isEmpty() && this.addedNodes.isEmpty() && this.removedNodes.isEmpty() && this.addedEdges.isEmpty() && this.removedEdges.isEmpty();
    }
}
