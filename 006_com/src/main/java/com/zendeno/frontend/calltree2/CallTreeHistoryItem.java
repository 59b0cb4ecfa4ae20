/*
 * Undo entry for the call tree that pairs the mementos taken before and after a change. Undo
 * applies the before memento and redo applies the after memento.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.undo.UndoEdit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class CallTreeHistoryItem extends UndoEdit {
  
  private ThreadTreeMemento before, after;

  public CallTreeHistoryItem(ThreadTreeMemento before, ThreadTreeMemento after) {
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
    // The superclass call runs first, so if it throws, the memento is not applied.
    super.undo();
    before.applyMemento();
  }

  @Override
  public void redo() throws CannotRedoException {
    super.redo();
    after.applyMemento();
  }

  @Override
  public String toString() {
    return "ThreadTreeHistoryItem{" +
        "before: " + before +
        " / after: " + after +
        '}';
  }
}
