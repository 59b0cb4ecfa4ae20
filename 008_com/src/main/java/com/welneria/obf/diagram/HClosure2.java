/*
 * Drag-source listener that resets the support's activeListener when any drag ends, successful or
 * not.
 */
package com.welneria.obf.diagram;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

class HClosure2 extends DragSourceAdapter {
  private final MultiplexingDropSupport outer;

  HClosure2(MultiplexingDropSupport support) {
    this.outer = support;
  }
  
  public void dragDropEnd(final DragSourceDropEvent dsde) {
    outer.activeListener = null;
  }
}
