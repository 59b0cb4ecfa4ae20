/*
 * Button action that drops a chosen call tree root and shows the full tree again. It clears the
 * roots of filter-based tree content, turns root mode off on the host, rebuilds the view and then
 * calls the subclass's onReset hook. It starts disabled, and setTree must be called before it
 * fires, otherwise tree is null.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.TitledMenu;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.frontend.calltree.node.RootAwareHost;
import com.zendeno.frontend.calltree.node.TreeContent;
import com.zendeno.frontend.calltree.node.TreeFilterContent;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class ResetCallTreeRootAction extends ButtonSpec {
    public final static Icon SMALL_ICON = Icons.load("root_reset_16.png");
    public final static Icon LARGE_ICON = Icons.load("root_reset_24.png");
    public final static KeyStroke ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.ALT_DOWN_MASK | TitledMenu.SHORTCUT_MASK | KeyEvent.SHIFT_DOWN_MASK);
    private RootAwareHost tree;
    
    public ResetCallTreeRootAction() {
        setActionName(ActionLabels.getLabel("reset.root.action"));
        putValue(Action.SMALL_ICON, SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue(Action.ACCELERATOR_KEY, ACCELERATOR);
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("reset.call.tree.root.description"));
        setToolbarTitle(ActionLabels.getLabel("reset.root.toolbar"));
        setEnabled(false);
    }
    
    public void setTree(RootAwareHost tree) {
        this.tree = tree;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        CallTreeView view = tree.getHost().getView();
        TreeContent content = view.getContent();
        // Other content types keep their roots, and only the root mode change and the rebuild
        // apply to them.
        if (content instanceof TreeFilterContent) {
            TreeFilterContent treeContent = (TreeFilterContent) content;
            // The cast to the raw List type fixes the compile-time type of the null argument for
            // overload resolution.
            treeContent.setRoots((List) null);
        }
        tree.setRootMode(false);
        view.rebuild();
        // Called last, after the view has been rebuilt.
        onReset();
    }

    protected abstract void onReset();
}
