/*
 * Describes a sortable view to SortMenu: its title and options, sorting by index and direction,
 * and the selected and default index.
 */
package com.zendeno.frontend.widgets;

import com.zendeno.frontend.view.detail.action.MoveItemAction;

import java.util.List;

public interface SortSource {
   String getTitle();

   List<MoveItemAction> getSortOptions();

   void applySort(int index, boolean ascending);

   int getSelectedIndex();

   int getDefaultIndex();
}
