/*
 * Returns the inherited classesHint text as the hint for the CLASSES filter type and leaves every
 * other filter type to GlobalFilterView.
 */
package com.zendeno.frontend.calltree.legend;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.GlobalFilterView;
import com.zendeno.frontend.d.display.ViewFilterType;

public class ClassesFilterView extends GlobalFilterView {
    public ClassesFilterView(FrontendContext scope) {
        super(scope);
    }

    @Override
    protected String getHintFor(ViewFilterType filterType) {
        if (filterType == ViewFilterType.CLASSES) {
            return classesHint;
        }
        return super.getHintFor(filterType);
    }
}
