/*
 * Makes the selected call tree node the new root of the displayed tree. performOnPath works
 * through the target view's model and the model's owning context. While view filters are active it
 * refuses with a message. Otherwise it prepares the context, appends the node's path to the model,
 * stores the resulting path entries on a RemovalAware memento and enables the view's root state.
 * It then reloads the tree and refreshes actions. The action starts disabled.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ShortcutMenu;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeActionState;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.cpu.calltree.RemovalAware;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ThreadTreeView;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class SetRootAction extends PanelAction {
    public static final Icon rootIcon = CommonIcons.loadCommonIcon("root_set_16.png");
    public static final Icon rootLargeIcon = CommonIcons.loadCommonIcon("root_set_24.png");

    public static final KeyStroke rootKey = KeyStroke.getKeyStroke(82, 512 |
        ShortcutMenu.menuShortcutMask);

    public SetRootAction() {
        setName4(Messages2.getString("set.as.root.action"));
        putValue("SmallIcon", rootIcon);
        putValue("largeIcon", rootLargeIcon);
        putValue("AcceleratorKey", rootKey);
        putValue("ShortDescription", CommonMessages.getString("set.as.call.tree.root.description"));
        setEnabled(false);
    }

    @Override
    public void performOnPath(TreePath path) {
        ThreadTreeView treeView = getTarget();
        ThreadTreeModel model = treeView.getModel();
        CallTreeContext context = model.getOwner();

        if (context.hasViewFilters()) {
            DialogUtil.showMessage(context, CommonMessages.getString("remove.view.filters.alert"),
                    CommonMessages.getString("remove.view.filters.set.root.alert"), 2);
            return;
        }
        // Called before appendPath, so it runs while the model still holds the previous root path.
        context.prepareRootChange();
        model.appendPath((CallTreeNode)path.getLastPathComponent());
        ThreadTreeMemento memento = context.getMemento();
        // The memento keeps the model's full path entries; ResetRootAction later clears them by
        // setting null.
        if (memento instanceof RemovalAware) {
            ((RemovalAware) memento).setRootPath(model.getPathEntries());
        }
        if (treeView instanceof CallTreeActionState) {
            ((CallTreeActionState) treeView).setEnabled2(true);
        }
        // The reload follows the memento and state updates, so the rebuilt tree uses the new root.
        context.reloadTree();
        context.refreshActions();
    }
}
