/*
 * Undo history entry that holds the view states before and after a change. Undo runs the base
 * class step and then stores the before state; redo does the same with the after state.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.frontend.common.ui.undo.HistoryItem;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class UndoEntry extends HistoryItem {

  private ThreadTreeMemento before;
  private ThreadTreeMemento after;

  public UndoEntry(ThreadTreeMemento before, ThreadTreeMemento after) {
    this.before = before;
    this.after = after;
  }

  public ThreadTreeMemento getBefore() {
    return before;
  }

  public ThreadTreeMemento getAfter() {
    return after;
  }

  @Override
  public void undo() throws CannotUndoException {
    super.undo();
    // The base step runs first, so if it throws CannotUndoException the before state is not
    // stored.
    before.store();
  }

  @Override
  public void redo() throws CannotRedoException {
    super.redo();
    after.store();
  }

  @Override
  public String toString() {
    return "ThreadTreeHistoryItem{before: " + before + " / after: " + after + '}';
  }
}
