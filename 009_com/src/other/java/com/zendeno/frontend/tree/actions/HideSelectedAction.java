/*
 * Hides the selected call tree nodes in the view. Because isMultiSelect returns true, whole
 * selections are supported. perform wraps a single path in a one-element array, and performAll
 * passes the array unchanged, so both end in one hideNodes call.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.stacktrace.view.tree.actions.BaseAction;
import com.zendeno.frontend.calltree.node.CallTreeView;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class HideSelectedAction extends BaseAction {
    private final static Icon SMALL_ICON = Resources.loadIcon("element_delete_16.png");
    private final static Icon LARGE_ICON = Resources.loadIcon("element_delete_24.png");
    private CallTreeView view;
    
    public HideSelectedAction(CallTreeView owner) {
        view = owner;
        setActionName(FrontendMessages.getMessage("hide.selected.action"));
        putValue(Action.SMALL_ICON, SMALL_ICON);
        // Stored under the plain key largeIcon, as ResetCallTreeRootAction also does.
        putValue("largeIcon", LARGE_ICON);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("hide.selected.description"));
        // Modifier 0 means the plain Delete key, with no other keys held, triggers the action.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        setToolbarTitle(FrontendMessages.getMessage("hide.selected.toolbar"));
    }
    
    @Override
    public void perform(TreePath selectionPath) {
        view.hideNodes(new TreePath[] { selectionPath });
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    protected void performAll(TreePath[] selectionPath) {
        view.hideNodes(selectionPath);
    }
}
