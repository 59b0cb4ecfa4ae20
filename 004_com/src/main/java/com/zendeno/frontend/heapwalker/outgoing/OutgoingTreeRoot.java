/*
 * A root node tied to a Walker. The walker is returned as the node's tree model, and its host
 * supplies the view context.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import javax.swing.tree.TreeModel;

import com.zendeno.core.events.HeapItem;
import com.zendeno.frontend.views.heapwalker.model.ViewContext;
import com.zendeno.frontend.treeview.ObjectTreeNodeBase;

public class OutgoingTreeRoot extends ObjectTreeNodeBase {

  private Walker walker;

  public OutgoingTreeRoot(HeapItem n, Walker walker) {
    super(n);
    this.walker = walker;
  }

  public Walker getWalker() {
    return walker;
  }

  @Override
  protected ViewContext getViewContext() {
    return walker.getHost().getViewContext();
  }

  @Override
  public TreeModel getModel() {
    return getWalker();
  }
}
