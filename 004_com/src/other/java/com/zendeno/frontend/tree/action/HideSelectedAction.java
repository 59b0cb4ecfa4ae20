/*
 * Hides the call tree nodes at the chosen paths by passing them to the view. Single and multiple
 * selections end in the same view call, with a single path wrapped in a one-element array.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.common.tree.legend.actions.TreeAction;
import com.zendeno.frontend.calltree2.CallTreeView;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class HideSelectedAction extends TreeAction {

    private static final Object deleteSmallIcon = FrontendUtil.loadImage("element_delete_16.png");
    private static final Object deleteLargeIcon = FrontendUtil.loadImage("element_delete_24.png");
    private CallTreeView host;

    public HideSelectedAction(CallTreeView host) {
        super();
        this.host = host;
        putValue(Action.NAME, FrontendMessages.getMessage("hide.selected.action"));
        putValue(Action.SMALL_ICON, deleteSmallIcon);
        // Stored under a plain string key rather than a standard Action key, so whatever reads the
        // large icon must use the same key.
        putValue("largeIcon", deleteLargeIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("hide.selected.description"));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(127, 0));
        setToolbarText(FrontendMessages.getMessage("hide.selected.toolbar"));
    }

    @Override
    public void performOnPath(TreePath path) {
        host.hideSelectedNodes(new TreePath[]{path});
    }

    @Override
    public boolean allowsMultiple() {
        // Declares support for several paths, and performOnPaths passes them all to the view in
        // one call.
        return true;
    }

    @Override
    protected void performOnPaths(TreePath[] paths) {
        host.hideSelectedNodes(paths);
    }
}
