/*
 * Drag-source listener for one edge. At drag end, it resets currentSource and activeListener only
 * while the support's currentSource is that same edge instance.
 */
package com.welneria.obf.diagram;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

class HClosure6 extends DragSourceAdapter {
  private final AbstractEdge edge;
  private final MultiplexingDropSupport outer;

  HClosure6(MultiplexingDropSupport support, AbstractEdge edge) {
    this.outer = support;
    this.edge = edge;
  }
  
  public void dragDropEnd(final DragSourceDropEvent dsde) {
    if (outer.currentSource == this.edge) {
      outer.currentSource = null;
      outer.activeListener = null;
    }
  }
}
