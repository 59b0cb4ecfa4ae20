/*
 * Makes the selected call tree node the new root of the call tree model. The action refuses to run
 * while the view has view filters. Otherwise it lets the view prepare, swaps the root, and keeps a
 * filtered tree content and a root-aware host in step. Finally it notifies and refreshes the view.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.FrameworkIcons;
import com.welneria.framework.gui.TitledMenu;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.ActionContext;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.toplevel.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.frontend.calltree.node.RootAwareHost;
import com.zendeno.frontend.calltree.node.TreeContent;
import com.zendeno.frontend.calltree.node.TreeFilterContent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class SetAsRootAction extends ModelAwareAction {
    public static final Icon rootSetSmallIcon = FrameworkIcons.load("root_set_16.png");
    public static final Icon rootSetLargeIcon = FrameworkIcons.load("root_set_24.png");
    // R with Alt and the platform menu shortcut modifier
    public static final KeyStroke rootSetKeyStroke = KeyStroke.getKeyStroke(82, 0x200 | TitledMenu.MENU_SHORTCUT_MASK);
    
    public SetAsRootAction() {
        setActionName(ActionLabels.getString("set.as.root.action"));
        putValue(Action.SMALL_ICON, rootSetSmallIcon);
        putValue("largeIcon", rootSetLargeIcon);
        putValue(Action.ACCELERATOR_KEY, rootSetKeyStroke);
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("set.as.call.tree.root.description"));

        // Starts disabled, and nothing in this class enables it.
        setEnabled(false);
    }

    @Override
    public void performAction(TreePath selectedPath) {
        ActionContext model = getModel();
        CallTreeModel treeModel = model.getTreeModel();
        CallTreeView view = treeModel.getView();

        if (view.hasViewFilters()) {
            // Shows an alert and leaves the current root untouched while any view filter is
            // active.
            Resources.showMessage(view, CommonViewsMessages.getString("remove.view.filters.alert"), CommonViewsMessages.getString("remove.view.filters.set.root.alert"), 2);
            return;
        }

        // Runs before setRoot, so the view still sees the old root when it prepares.
        view.prepareRootChange();
            
        // The last component of the selected path becomes the root, and the cast requires it to be
        // a CallTreeNode.
        CallTreeNode newRoot = (CallTreeNode)selectedPath.getLastPathComponent();
        treeModel.setRoot(newRoot);
            
        TreeContent content = view.getTreeContent();
        if (content instanceof TreeFilterContent) {
            TreeFilterContent filterTreeContent = (TreeFilterContent)content;
            // Passes the root the model reports after setRoot rather than newRoot itself, so the
            // filter content follows whatever the model actually holds.
            filterTreeContent.updateRoot(treeModel.getRoot());
        }
        if (model instanceof RootAwareHost) {
            ((RootAwareHost)model).setRootChanged(true);
        }
            
        // Notification and refresh come last, after the model, the filter content and the host
        // flag all reflect the new root.
        view.rootChanged();
        view.refreshView();
    }
}
