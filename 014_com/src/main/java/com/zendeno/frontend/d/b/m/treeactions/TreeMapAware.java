/*
 * Supplies the TreeNavigator that tree actions act on when fired.
 */
package com.zendeno.frontend.d.b.m.treeactions;

import com.zendeno.frontend.treeview.TreeNavigator;

public interface TreeMapAware {
  TreeNavigator getModel();
}
