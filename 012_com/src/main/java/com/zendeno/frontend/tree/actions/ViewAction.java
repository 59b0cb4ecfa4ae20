/*
 * Context action that, when fired, tells its tree view to sort by the column it was built with.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.ui.detail.actions.ContextAction;
import com.zendeno.frontend.detail.tree.AbstractTreeView;

import java.awt.event.ActionEvent;

public class ViewAction extends ContextAction {

    private AbstractTreeView view;

    public ViewAction(AbstractTreeView view, String label, int column) {
        super(label, column);
        this.view = view;
    }

    public void actionPerformed(ActionEvent e) {
        view.setSortColumn(getColumn());
    }

}
