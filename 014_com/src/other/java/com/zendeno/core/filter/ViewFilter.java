/*
 * Declares one hook that turns a call tree node into a filtered tree.
 */
package com.zendeno.core.filter;

import com.zendeno.core.calltree.CallTreeNode;

public interface ViewFilter {
  CallTreeNode applyViewFilter(CallTreeNode node, NodeMapping mode, boolean merge, boolean flag);
}
