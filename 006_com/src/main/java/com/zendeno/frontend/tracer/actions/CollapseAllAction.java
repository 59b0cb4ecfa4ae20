/*
 * Collapses every node of the method tree table in one call, whatever is selected.
 */
package com.zendeno.frontend.tracer.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tracer.MethodTreeTable;

import java.awt.event.ActionEvent;

public class CollapseAllAction extends ToolbarAction {
    private MethodTreeTable view;

    public CollapseAllAction(MethodTreeTable view) {
        this.view = view;
        putValue(NAME, "Collapse All");
        // Uses the shared spacer icon instead of an image of its own.
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(SHORT_DESCRIPTION, "Collapse all nodes");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.collapseAll();
    }
}
