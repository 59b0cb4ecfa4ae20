/*
 * Supplies the sort title and the sort actions that SortMenu rebuilds its items from on every
 * opening.
 */
package com.zendeno.frontend.d.display;

import com.zendeno.frontend.view.display.actions.ZoomStepAction;

import java.util.List;

public interface SortOptionsSource
{
    String getSortTitle();
    List<ZoomStepAction> getSortOptions();
    boolean applySort(int column, boolean forward);
    int getSortedColumn();
    int getCurrentSort();
}
