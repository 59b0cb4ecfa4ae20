/*
 * Adapts one TopLevelViewType into a ViewItem, taking the type's title and panel class for the
 * item and forwarding data key lookups to the type.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.factory.ViewFactory;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ViewContract;
import com.zendeno.frontend.stacktrace.ViewPanel;

public class TopLevelView extends ViewItem implements ViewContract {
    private TopLevelViewType viewType;

    public TopLevelView(TopLevelViewType type, ViewFactory<? extends ViewPanel<FrontendFrame>> factory) {
        super(type.getTitle(), type.getViewClass(), factory);
        this.viewType = type;
    }

    /**
     * @return the data key of the view type
     */
    @Override
    public String getDataKey() {
        // May return null, since several view types are declared without a data key.
        return viewType.getDataKey();
    }
}
