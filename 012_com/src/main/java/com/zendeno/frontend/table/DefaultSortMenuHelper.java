/*
 * Builds a sort menu for a sortable table panel, passing false upward and binding listeners at
 * construction.
 */
package com.zendeno.frontend.table;

public final class DefaultSortMenuHelper
    extends SortMenuBuilder {
  public DefaultSortMenuHelper(SortableTablePanel panel) {
    super(panel, false);
    bindListeners();
  }
}
