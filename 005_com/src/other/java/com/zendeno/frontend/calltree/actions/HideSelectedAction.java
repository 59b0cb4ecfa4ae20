/*
 * Hides the selected call tree nodes together with their sub trees by passing their paths to the
 * owning CallTreeContext. It is bound to the Delete key without modifiers and carries small and
 * large icons plus toolbar text.
 */
package com.zendeno.frontend.calltree.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tree.action.AbstractTreeAction;
import com.zendeno.frontend.calltree2.CallTreeContext;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * An action to hide selected nodes and their sub trees.
 */
public class HideSelectedAction extends AbstractTreeAction {
    private static final Icon smallIcon = DialogUtil.loadIcon("element_delete_16.png");
    private static final Icon largeIcon = DialogUtil.loadIcon("element_delete_24.png");
    private CallTreeContext owner;

    public HideSelectedAction(CallTreeContext owner) {
        this.owner = owner;
        setActionName(FrontendMessages.getMessage("hide.selected.action"));
        putValue("largeIcon", largeIcon);
        putValue(SMALL_ICON, smallIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("hide.selected.description"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        setToolbarText(FrontendMessages.getMessage("hide.selected.toolbar"));
    }

    @Override
    public void performOnPath(TreePath path) {
        owner.hideSubTrees(new TreePath[] { path });
    }

    /**
     * Declares multi-selection support. performOnPaths hides all given paths with a single
     * hideSubTrees call, and performOnPath wraps its one path in an array for the same call.
     */
    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    protected void performOnPaths(TreePath[] paths) {
        owner.hideSubTrees(paths);
    }
}
