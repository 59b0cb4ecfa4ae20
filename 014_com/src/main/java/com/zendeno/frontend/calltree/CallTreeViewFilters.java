/*
 * Gives the call tree its filter popup menu, replacing the title shown for the class filter with
 * "Call Tree View Filters" and keeping the superclass title for every other filter type.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.stacktrace.FilterPopupMenu;
import com.zendeno.frontend.widgets.ViewFilterType;

public class CallTreeViewFilters extends FilterPopupMenu {

    public CallTreeViewFilters(SessionFrame sessionFrame) {
        super(sessionFrame);
    }

    @Override
    protected String getFilterTitle(ViewFilterType filterType) {
        if (filterType == ViewFilterType.CLASSES) {
            return "Call Tree View Filters";
        }
        return super.getFilterTitle(filterType);
    }
}
