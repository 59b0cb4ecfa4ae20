/*
 * Undoable graph edit that records added and removed nodes and edges, plus the view state of each
 * affected node, and hands them to the subclass's computeStates on undo and redo. Subclasses
 * supply findNode, which maps an r to their node type, and computeStates, which applies the
 * change. Undo passes the lists in their recorded roles with the saved node states and keeps the
 * states it gets back. Redo swaps the added and removed roles and passes those kept states.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.undo.ManagedEdit;

import d.c.r;
import d.j.gt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public abstract class GraphEdit <N,E> extends ManagedEdit
{
  protected Map<N, GraphComponent.NodeState> nodeStates = new HashMap<N, GraphComponent.NodeState>();
  protected List<N> addedNodes = new ArrayList<N>();
  protected List<N> removedNodes = new ArrayList<N>();
  /**
   * Set by undo from what computeStates returns; redo passes it back, so redo depends on an
   * earlier undo having filled it.
   */
  protected Map<N, GraphComponent.NodeState> restoredStates;

  protected List<E> addedEdges = new ArrayList<E>();
  protected List<E> removedEdges = new ArrayList<E>();

  protected N rootNode;

  protected abstract N findNode(r node);
  protected abstract Map<N, GraphComponent.NodeState> computeStates(List<N> removedNodes, List<N> addedNodes, List<E> removedEdges, List<E> addedEdges, Map<N, GraphComponent.NodeState> nodeStates);

  public void putNodeState(N node, GraphComponent.NodeView state)
  {
    // computeIfAbsent keeps the first state recorded for a node, so later calls for the same node
    // cannot overwrite the state captured before the change.
    nodeStates.computeIfAbsent(node, k -> state.getState());
  }

  public void putNodeStateFor(r node, GraphComponent.NodeView state)
  {
    N n = findNode(node);
    // Nodes that findNode cannot map are skipped without recording anything.
    if (n != null)
    {
      putNodeState(n, state);
    }
  }


  public void undo() throws CannotUndoException
  {
    super.undo();
    restoredStates = computeStates(removedNodes, addedNodes, removedEdges, addedEdges, nodeStates);
  }

  public void redo() throws CannotRedoException
  {
    super.redo();
    // The result is discarded, and restoredStates stays as the last undo set it.
    computeStates(addedNodes, removedNodes, addedEdges, removedEdges, restoredStates);
  }

  public void recordNodeRemoval (N node, gt state)
  {
    removedNodes.add(node);

    // Only NodeView states are stored; any other gt leaves the removal recorded without a state.
    if (state instanceof GraphComponent.NodeView)
    {
      putNodeState(node, (GraphComponent.NodeView)state);
    }
  }

  public void addNode (N node)
  {
    addedNodes.add(node);
  }

  public void recordEdgeRemoval (E edge)
  {
    removedEdges.add(edge);
  }

  public void recordEdgeAddition (E edge)
  {
    addedEdges.add(edge);
  }

  public void setRoot (N root)
  {
    this.rootNode = root;
  }

  public void setRootFor(r node)
  {
    // If findNode returns null, the root is cleared.
    setRoot(findNode(node));
  }

  public boolean isUnchanged()
  {
    // True when nothing was recorded; rootNode is not considered.
    return nodeStates.isEmpty() && addedNodes.isEmpty() && removedNodes.isEmpty() && addedEdges.isEmpty() && removedEdges.isEmpty();
  }
}
