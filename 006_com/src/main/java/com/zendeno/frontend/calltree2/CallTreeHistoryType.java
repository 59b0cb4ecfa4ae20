/*
 * Registers call tree edits with the undo support under the name "call tree", using
 * CallTreeHistoryItem as the edit class.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.undo.UndoSupport;

public class CallTreeHistoryType extends UndoSupport {

  @Override
  public String getName() {
    return "call tree";
  }

  @Override
  protected Class getEditClass() {
    return CallTreeHistoryItem.class;
  }
}
