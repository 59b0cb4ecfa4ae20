/*
 * Hands the text of the selected tree node to the owning view's showSearchDialog. The action's
 * label and description offer this as showing the node's details in a separate window.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.detail.tree.ExportableTreeView;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowNodeDetailsAction extends TreeNodeAction {

    private static final Icon nodeIcon = FrontendUtil.loadImage("window_view_16.png");

    private ExportableTreeView view;

    public ShowNodeDetailsAction(ExportableTreeView view) {
        this.view = view;
        putValue(NAME, "Show Node Details");
        putValue(SMALL_ICON, nodeIcon);
        putValue(SHORT_DESCRIPTION, "Show node details in a separate window");
    }

    public void perform(TreePath selPath) {
        // Only the toString text of the last path component is passed on, so the view gets a
        // string and not the node object.
        String nodeString = selPath.getLastPathComponent().toString();
        view.showSearchDialog(nodeString);
    }

}
