package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.objects.AbstractObjectRoot;
import com.zendeno.frontend.tree.objects.ObjectNode;

public class ObjectTreeModel extends AbstractObjectRoot {
  /**
   * The heap dump's root object set; its total size is the 100% of the percentage footer.
   */
  private HeapDumpSetData heapInfo;
  /**
   * Largest retained offset among the top-level objects.
   */
  private long maxOffset;
  
  public ObjectTreeModel(BiggestObjectsView view, boolean showSizes) {
    super(view, showSizes);
  }

  public ObjectTreeModel(BiggestObjectsView view) {
    // Sizes are shown only when the view is in treemap mode.
    this(view, view.getViewMode() == TreeViewMode.TREE_MAP);
  }

  public void setHeapInfo(HeapDumpSetData heapInfo) {
    this.heapInfo = heapInfo;
  }

  /**
   * Total size of the heap dump, 0 while no heap information has been set.
   */
  public long getTotalSize() {
    return heapInfo != null ? heapInfo.getTotalSize() : 0;
  }

  public void setMaxOffset(long maxOffset) {
    this.maxOffset = maxOffset;
  }

  @Override
  protected ObjectNode createRootNode() {
    // The root node carries no object and so gets no size of its own.
    return new ObjectTreeNode(null, this);
  }
}
