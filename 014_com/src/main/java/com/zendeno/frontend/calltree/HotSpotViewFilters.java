/*
 * Gives the hot spot view its filter UI, replacing the title shown for the class filter with "Hot
 * Spot View Filters" and keeping the superclass title otherwise.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ValueView;
import com.zendeno.frontend.widgets.ViewFilterType;

public class HotSpotViewFilters extends ValueView {

    public HotSpotViewFilters(SessionFrame sessionFrame) {
        super(sessionFrame);
    }

    @Override
    protected String getFilterTitle(ViewFilterType filterType) {
        if (filterType == ViewFilterType.CLASSES) {
            return "Hot Spot View Filters";
        }
        return super.getFilterTitle(filterType);
    }
}
