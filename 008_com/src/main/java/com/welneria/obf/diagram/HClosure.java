/*
 * Drag-source listener that clears the support's activeListener when a drag ends, whatever the
 * drop result.
 */
package com.welneria.obf.diagram;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

class HClosure extends DragSourceAdapter {
  private final MultiplexingDropSupport outer;

  HClosure(MultiplexingDropSupport support) {
    this.outer = support;
  }
  
  public void dragDropEnd(DragSourceDropEvent dsde) {
    this.outer.activeListener = null;
  }
}
