/*
 * Drag-source listener bound to one edge. When a drag ends, it clears the support's current source
 * and active listener, but only if that edge is still the current source, compared by identity.
 */
package com.welneria.obf.diagram;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

class HClosure5 extends DragSourceAdapter {
  private final AbstractEdge edge;
  private final MultiplexingDropSupport outer;

  HClosure5(MultiplexingDropSupport support, AbstractEdge edge) {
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
