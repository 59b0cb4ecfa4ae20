/*
 * Toolbar action bound to Ctrl+Alt+S that starts disabled and, when fired, only asks the call-tree
 * view to reset its tree cache. RemoveSubTreeAction enables or disables it according to whether
 * any removal is recorded.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RestoreRemovedSubTreesAction extends ToolbarAction
{
    /**
     * Same key combination as the ShowHiddenAction keystroke.
     */
    public static final KeyStroke restoreKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S,
        InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
    public static final Icon restoreIcon = FrontendUtil.loadImage("element_tree_add_16.png");

    private CallTreeView view;

    public RestoreRemovedSubTreesAction(CallTreeView view)
    {
        this.view = view;
        putValue(NAME, FrontendMessages.getMessage("restore.removed.sub.trees.action"));
        putValue(SMALL_ICON, restoreIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("restore.removed.sub.trees.description"));
        putValue(ACCELERATOR_KEY, restoreKeyStroke);
        // Stays disabled until RemoveSubTreeAction calls setEnabled after recording a removal.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        view.resetTreeCache();
    }
}
