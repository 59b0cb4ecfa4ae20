/*
 * Makes the selected call-tree node the new root of the view. The action starts disabled. While a
 * view filter is active it only shows a warning. Otherwise it marks the data as pending, appends
 * the node's frames to the model, copies the model's frames into a CallTreeSelection data source
 * and flags a CallTreePresenter context as root-changed, which ResetRootAction later clears.
 * Finally it refreshes the data and the tree structure.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.PopupMenuItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.common.calltree.CallTreePresenter;
import com.zendeno.frontend.calltree2.CallTreeSelection;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.NodeEntry;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class SetAsRootAction extends TreeContextAction
{
    public static final Icon setRootIcon = IconLoader.getIcon("root_set_16.png");
    public static final Icon setRootLargeIcon = IconLoader.getIcon("root_set_24.png");

    /**
     * Alt plus the platform shortcut mask on R; ResetRootAction adds Shift to the same key.
     */
    public static final KeyStroke setRootKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_R,
        InputEvent.ALT_MASK | PopupMenuItem.SHORTCUT_MASK);

    public SetAsRootAction()
    {
        putValue(NAME, Messages.getString("set.as.root.action"));
        putValue(SMALL_ICON, setRootIcon);
        putValue("largeIcon", setRootLargeIcon);
        putValue(ACCELERATOR_KEY, setRootKeyStroke);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("set.as.call.tree.root.description"));
        setEnabled(false);
    }

    @Override
    public void performOnPath(TreePath selectionPath)
    {
        // The view is reached through the context's model, so a context must be set before the
        // action runs.
        NodeEntry context = getContext();
        ThreadTreeModel model = context.getModel();
        CallTreeView view = model.getHost();
        if (view.hasFilter())
        {
            DialogUtil.showMessage(view, FrontendMessages.getMessage("remove.view.filters.alert"),
                FrontendMessages.getMessage("remove.view.filters.set.root.alert"), JOptionPane.WARNING_MESSAGE);
        }
        else
        {
            view.markDataPending();
            // The last path component is cast without a check, so the selected path must end in a
            // CallTreeNode.
            model.appendFrames((CallTreeNode)selectionPath.getLastPathComponent());
            ThreadTreeMemento memento = view.getDataSource();
            // Only a CallTreeSelection source receives the frames, and only a presenter context
            // receives the root-changed flag; other types skip these steps.
            if (memento instanceof CallTreeSelection)
            {
                ((CallTreeSelection)memento).convertFrames(model.getFrames());
            }
            if (context instanceof CallTreePresenter)
            {
                ((CallTreePresenter)context).setRootChanged(true);
            }
            // Data is refreshed before the structure-change notice, in the same order as in
            // RemoveSubTreeAction.
            view.refreshDataSource();
            view.onStructureChanged();
        }
    }
}
