/*
 * Extends the call tree column menu: after the base items it adds the view's settings, site filter
 * and data source actions, then a spacer, all at medium priority.
 */
package com.zendeno.frontend.callstack.view;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeColumns;

public class CallTreeDetails extends ThreadTreeColumns {
    public CallTreeDetails(AbstractCallTreeView view) {
        super(view);
    }


    @Override
    protected void populate(MenuBuilder builder) {
        super.populate(builder);
        // The cast relies on the constructor taking an AbstractCallTreeView.
        AbstractCallTreeView view = (AbstractCallTreeView) getView();
        builder.addAction(view.getSettings(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(view.getSiteFilter(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(view.getDataSource3().getAction(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    }
}
