/*
 * Drag-source listener bound to one node realizer. When a drag ends, it clears the support's
 * current source and active listener, but only if that node is still the current source, compared
 * by identity.
 */
package com.welneria.obf.diagram;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

class HClosure3 extends DragSourceAdapter {
  private final NodeRealizer node;
  private final MultiplexingDropSupport outer;

  HClosure3(MultiplexingDropSupport support, NodeRealizer node) {
    this.outer = support;
    this.node = node;
  }
  
  public void dragDropEnd(final DragSourceDropEvent dsde) {
    if (outer.currentSource == this.node) {
      outer.currentSource = null;
      outer.activeListener = null;
    }
  }
}
