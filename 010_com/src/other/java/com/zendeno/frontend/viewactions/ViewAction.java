/*
 * Base for toolbar actions that operate on a GraphView, given to the constructor or later through
 * setView.
 */
package com.zendeno.frontend.viewactions;

import com.welneria.framework.gui.ToolbarAction;

public abstract class ViewAction extends ToolbarAction {

    protected GraphView view;

    public ViewAction(GraphView view) {
        this.view = view;
    }

    public ViewAction() {
    }

    public void setView(GraphView view) {
        this.view = view;
    }
}
