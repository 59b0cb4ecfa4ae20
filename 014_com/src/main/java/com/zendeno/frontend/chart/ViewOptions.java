/*
 * Filter state with two switches, one for showing leaf rows and one for showing parent rows in a
 * timeline list.
 */
package com.zendeno.frontend.chart;

import com.zendeno.frontend.ui.FilterItem;

public interface ViewOptions extends FilterItem
{
    boolean isShowLeafRows();
    boolean isShowParentRows();
}
