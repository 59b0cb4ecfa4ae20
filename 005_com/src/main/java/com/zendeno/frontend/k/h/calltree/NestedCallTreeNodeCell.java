/*
 * Node text for nested call-tree entries that turns off both the timing and the count parts
 * inherited from CallTreeNodeText.
 */
package com.zendeno.frontend.k.h.calltree;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.callstack.view.CallTreeNodeText;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class NestedCallTreeNodeCell extends CallTreeNodeText {

  public NestedCallTreeNodeCell(CallTreeNode2 entry, ThreadTreeModel tree) {
    super(entry, tree);
  }

  @Override
  protected boolean showsTiming() {
    return false;
  }

  @Override
  protected boolean showsCount() {
    return false;
  }

}
