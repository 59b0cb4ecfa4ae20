/*
 * Button action that asks the call tree view to restore its removed sub-trees. It carries only the
 * label, icon, tooltip and shortcut, and it starts disabled.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RestoreRemovedSubTreesAction extends ButtonSpec {
    /**
     * Built with CTRL_DOWN_MASK and ALT_DOWN_MASK, so the shortcut is Ctrl+Alt+S on every
     * platform.
     */
    public final static KeyStroke ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.ALT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK);
    public final static Icon ICON = Resources.loadIcon("element_tree_add_16.png");

    private CallTreeView view;
    
    public RestoreRemovedSubTreesAction(CallTreeView view) {
        this.view = view;
        setActionName(CommonViewsMessages.getString("restore.removed.sub.trees.action"));
        putValue(Action.SMALL_ICON, ICON);
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("restore.removed.sub.trees.description"));
        putValue(Action.ACCELERATOR_KEY, ACCELERATOR);
        setEnabled(false);
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        // All of the restore work happens in the view, and this action keeps no state of its own.
        view.restoreRemovedSubTrees();
    }
}
