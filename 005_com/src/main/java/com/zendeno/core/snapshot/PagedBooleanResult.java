/*
 * Result carrying a boolean flag, a tree of heap entries, or an exception. Each constructor sets
 * just one of these, so otherwise the flag stays false and the tree null.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.TreeNode2;

public class PagedBooleanResult extends NoDataRecord {
  private TreeNode2<HeapEntry> items;
  private boolean flag;

  public PagedBooleanResult(boolean flag) {
    this.flag = flag;
  }

  public PagedBooleanResult(TreeNode2<HeapEntry> items) {
    this.items = items;
  }

  public PagedBooleanResult(Throwable exception) {
    super(exception);
  }

  public boolean isFlag() {
    return flag;
  }

  public TreeNode2<HeapEntry> getItems() {
    return items;
  }
}
