/*
 * Drag-source listener for one node realizer. At drag end, it resets currentSource and
 * activeListener only while the support's currentSource is that same realizer instance.
 */
package com.welneria.obf.diagram;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

class HClosure4 extends DragSourceAdapter {
  private final NodeRealizer node;
  private final MultiplexingDropSupport outer;

  HClosure4(MultiplexingDropSupport support, NodeRealizer node) {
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
