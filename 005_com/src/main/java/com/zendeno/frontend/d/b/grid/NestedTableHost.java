/*
 * Contract for a host of a table: its data filter, its JTable and a data refresh, plus total-line,
 * quick-search and sort-order hooks whose defaults do nothing or return false or null.
 */
package com.zendeno.frontend.d.b.grid;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.welneria.framework.gui.quicksearch.SearchController;

import javax.swing.JTable;

public interface NestedTableHost
{
  ActiveViewHolder getDataFilter();
  JTable getTable();
  void refreshData();

  default void repaintTotalLine()
  {
  }

  default boolean hasTotalLineTable()
  {
    return false;
  }

  default SearchController getQuickSearchManager()
  {
    return null;
  }

  default void sortOrderChanged()
  {
  }
}
