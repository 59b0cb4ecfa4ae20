package com.zendeno.frontend.chart;

import com.zendeno.frontend.widgets.FilterState;

/**
 * Filter state deciding whether rows with children and rows without children are listed.
 */
public interface ViewOptions extends FilterState
{
    boolean isShowLeafRows();
    boolean isShowParentRows();
}
