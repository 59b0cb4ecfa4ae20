/*
 * Gives the CLASSES filter type the localized message stored under the key
 * "hot.spot.view.filters.hint.label" as its hint, and passes every other filter type on to
 * FilteredTreeView.
 */
package com.zendeno.frontend.calltree.legend;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.FilteredTreeView;
import com.zendeno.frontend.d.display.ViewFilterType;

public class HotSpotFilterView extends FilteredTreeView {
    public HotSpotFilterView(FrontendContext scope) {
        super(scope);
    }

    @Override
    protected String getHintFor(ViewFilterType filterType) {
        if (filterType == ViewFilterType.CLASSES) {
            return FrontendMessages.getMessage("hot.spot.view.filters.hint.label");
        }
        return super.getHintFor(filterType);
    }
}
