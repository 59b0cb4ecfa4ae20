/*
 * Records one graph change for undo: nodes and edges added and removed, the styles of touched
 * nodes, and a focus node. Subclasses map a graph element to N through resolveNode and apply a
 * change set through computeStates. Undo passes the lists with added and removed swapped and
 * stores the returned styles. Redo passes them in their original order together with those stored
 * styles. hasNoChanges is true only when no node, edge or style was recorded.
 */
package com.zendeno.frontend.graph.view;

import c.c.r;
import app.canvas.gt;
import com.welneria.framework.gui.undo.BaseUndoableEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public abstract class GraphUndoEdit<N, E> extends BaseUndoableEdit {
   /**
    * Only the first style recorded for a node is kept, so the entry holds the style from before
    * this edit first touched it.
    */
   protected Map<N, GraphPanel.NodeStyle> nodeStates = new HashMap<>();
   protected List<N> addedNodes = new ArrayList<>();
   protected List<N> removedNodes = new ArrayList<>();
   /**
    * Set by undo and read by redo.
    */
   protected Map<N, GraphPanel.NodeStyle> previousStates;
   protected List<E> removedEdges = new ArrayList<>();
   protected List<E> addedEdges = new ArrayList<>();
   protected N focusNode;

   protected abstract N resolveNode(r graphNode);

   protected abstract Map<N, GraphPanel.NodeStyle> computeStates(List<N> nodesToRemove, List<N> nodesToAdd, List<E> edgesToRemove, List<E> edgesToAdd, Map<N, GraphPanel.NodeStyle> states);

   public void recordState(N node, GraphPanel.ExpandableNode expandableNode) {
      // computeIfAbsent keeps an existing entry, so recording the same node twice leaves the style
      // from the first call.
      this.nodeStates.computeIfAbsent(node, (key) -> {
         return expandableNode.getStyle();
      });
   }

   public void recordState(r graphNode, GraphPanel.ExpandableNode expandableNode) {
      N node = this.resolveNode(graphNode);
      // Elements that resolveNode maps to null are ignored.
      if (node != null) {
         this.recordState(node, expandableNode);
      }

   }

   // Undo reverses the recorded changes and keeps the resulting states for a later redo
   @Override
   public void undo() throws CannotUndoException {
      super.undo();
      this.previousStates = this.computeStates(this.removedNodes, this.addedNodes, this.addedEdges, this.removedEdges, this.nodeStates);
   }

   @Override
   public void redo() throws CannotRedoException {
      super.redo();
      this.computeStates(this.addedNodes, this.removedNodes, this.removedEdges, this.addedEdges, this.previousStates);
   }

   public void removeNode(N node, gt realizer) {
      this.removedNodes.add(node);
      // A style is recorded only when the realizer is an ExpandableNode. The node is listed as
      // removed either way.
      if (realizer instanceof GraphPanel.ExpandableNode) {
         this.recordState(node, (GraphPanel.ExpandableNode)realizer);
      }

   }

   public void addNode(N node) {
      this.addedNodes.add(node);
   }

   public void addEdge(E edge) {
      this.addedEdges.add(edge);
   }

   public void removeEdge(E edge) {
      this.removedEdges.add(edge);
   }

   public void setFocusNode(N focusNode) {
      this.focusNode = focusNode;
   }

   public void setFocusNode(r graphNode) {
      this.setFocusNode(this.resolveNode(graphNode));
   }

   public boolean hasNoChanges() {
      return this.nodeStates.isEmpty() && this.addedNodes.isEmpty() && this.removedNodes.isEmpty() && this.addedEdges.isEmpty() && this.removedEdges.isEmpty();
   }
}
