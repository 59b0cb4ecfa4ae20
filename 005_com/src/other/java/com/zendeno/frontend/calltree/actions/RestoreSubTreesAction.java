/*
 * Toolbar action that opens the view's dialog of removed sub-trees. It starts disabled.
 * RemoveSubTreeAction enables it while any removal rule is recorded and disables it once they are
 * all cleared.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RestoreSubTreesAction extends ToolbarAction {
    public static final KeyStroke restoreKey =
        KeyStroke.getKeyStroke(83, 640);
    public static final Icon restoreIcon = DialogUtil.loadIcon("element_tree_add_16.png");
    private CallTreeContext view;

    public RestoreSubTreesAction(CallTreeContext view) {
        this.view = view;
        setName4(CommonMessages.getString("restore.removed.sub.trees.action"));
        putValue("SmallIcon", restoreIcon);
        putValue("ShortDescription", CommonMessages.getString("restore.removed.sub.trees.description"));
        putValue("AcceleratorKey", restoreKey);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The view shows the dialog; this action keeps no removal state of its own.
        this.view.showRemovedSubTrees();
    }
}
