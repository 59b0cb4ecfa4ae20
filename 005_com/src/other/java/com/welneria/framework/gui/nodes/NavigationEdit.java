/*
 * An undo entry for one move in the tree: undo selects the node that was left, and redo selects
 * the node that was reached, both through the owning history. Nodes are held weakly, so if a node
 * has been collected the step selects nothing.
 */
package com.welneria.framework.gui.nodes;

import com.welneria.framework.gui.history.HistoryEdit;

import java.lang.ref.WeakReference;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undo edit for remembering where we navigated from/to
 */
public class NavigationEdit extends HistoryEdit {

  public NavigationEdit(NavigationHistory owner, Node2 from, Node2 to) {
    this.owner = owner;
    previous = new WeakReference<Node2>(from);
    next = new WeakReference<Node2>(to);
  }

  @Override
  public void undo() throws CannotUndoException {
    super.undo();
    restore(previous);
  }

  @Override
  public void redo() throws CannotRedoException {
    super.redo();
    restore(next);
  }

  /**
   * owner.select sets the history's navigating flag, so this selection is not recorded as a new
   * edit.
   */
  private void restore(WeakReference<Node2> nodeRef) {
    Node2 node = nodeRef.get();
    if (node != null) {
      owner.select(node);
    }
  }

  private NavigationHistory owner;
  private WeakReference<Node2> previous;
  private WeakReference<Node2> next;

}
