/*
 * History manager for call tree undo entries, shown under the name "call tree".
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.frontend.common.ui.undo.HistoryManager;

public class UndoManager extends HistoryManager<UndoEntry> {

  @Override
  public String getName() {
    return "call tree";
  }

  @Override
  protected Class<UndoEntry> getEntryClass() {
    return UndoEntry.class;
  }
}
