/*
 * Base for undoable heap walker edits. It keeps the SelectionActions manager and the
 * ProfileViewPanel the edit acts on, and takes both the undo and the redo label from getEditName.
 */
package com.zendeno.frontend.heap.walker;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.framework.swing.undo.UndoableEditBase;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

public abstract class HeapWalkerEdit extends UndoableEditBase {

  private SelectionActions manager;
  private ProfileViewPanel context;

  public HeapWalkerEdit(SelectionActions manager, ProfileViewPanel context) {
    this.manager = manager;
    this.context = context;
  }

  /**
   * Subclasses supply the label and the object set that the edit stands for; ScreenChangeEdit
   * returns its newKey.
   */
  public abstract String getEditName();
  public abstract HeapDumpSetData getState();

  public SelectionActions getManager() {
    return manager;
  }

  public ProfileViewPanel getContext() {
    return context;
  }

  @Override
  public String getUndoPresentationName() {
    return getEditName();
  }

  @Override
  public String getRedoPresentationName() {
    return getEditName();
  }

}
