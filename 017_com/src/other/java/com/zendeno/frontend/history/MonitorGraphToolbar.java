/*
 * Builds the monitor graph's own toolbar from the page's heap-walker action, the view's primary
 * action and the session's common action, with separators between them.
 */
package com.zendeno.frontend.history;

import com.zendeno.frontend.common.views.ToolbarPanel;

public class MonitorGraphToolbar extends ToolbarPanel {
    protected MonitorGraphView view;

    public MonitorGraphToolbar(MonitorGraphView view) {
        // Assigned before buildToolbar because addActions reads it.
        this.view = view;
        buildToolbar();
    }

    @Override
    protected void addActions(com.A.A.B.K.E toolbox) {
        toolbox.M(view.getPage().getToolbar(), com.A.A.B.K.E.I);
        toolbox.H(com.A.A.B.K.E.I);
        toolbox.M(view.getPrimaryAction(), com.A.A.B.K.E.I);
        toolbox.H(com.A.A.B.K.E.I);
        toolbox.M(view.getPage().getSession().getCommonAction(), com.A.A.B.K.E.I);
    }
}
