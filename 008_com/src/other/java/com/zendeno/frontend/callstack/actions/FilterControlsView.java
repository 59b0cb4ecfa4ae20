/*
 * A tree action, bound to the Delete key, that hides the selected call tree nodes through the
 * controller's hideSelectedNodes. Because supportsMultiple returns true, several selected paths
 * are passed in one call.
 */
package com.zendeno.frontend.callstack.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.framework.treeview.model.actions.TreeAction;
import com.zendeno.frontend.calltree.AbstractTreeView;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class FilterControlsView extends TreeAction {

    private static final Object SMALL_ICON = GuiHelper.loadIcon("element_delete_16.png");
    private static final Object LARGE_ICON = GuiHelper.loadIcon("element_delete_24.png");

    private AbstractTreeView controller;

    public FilterControlsView(AbstractTreeView controller) {
        this.controller = controller;
        putValue(NAME, "Hide Selected");
        putValue("SmallIcon", SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue(SHORT_DESCRIPTION, "Hide the selected nodes");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        putValue("toolbarText", new String[] { "Hide", "Selected" });
    }

    @Override
    public void performOn(TreePath path) {
        // A single path is wrapped in a one-element array, so the single and multiple cases share
        // the same controller method.
        controller.hideSelectedNodes(new TreePath[] { path });
    }

    @Override
    public boolean supportsMultiple() {
        return true;
    }

    @Override
    protected void performOnPaths(TreePath[] paths) {
        controller.hideSelectedNodes(paths);
    }
}
