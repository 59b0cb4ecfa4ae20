/*
 * Makes the selected call tree node the root of the view. While the view has active filters it
 * refuses and shows a warning. Otherwise it sets the new root on the model, copies the model's
 * items into the view state when that state keeps an item list, and refreshes the controller when
 * it supports refreshing. Finally it rebuilds the tree and updates the buttons.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Shortcuts;
import com.welneria.framework.gui.Messages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.ui.tree.CallTreeNode;
import com.zendeno.frontend.ui.tree.CallTreeView;
import com.zendeno.frontend.ui.views.tree.ItemListState;
import com.zendeno.frontend.ui.tree.Refreshable;
import com.zendeno.frontend.ui.tree.ThreadTreeController;
import com.zendeno.frontend.ui.tree.ViewModel;
import com.zendeno.frontend.ui.tree.ViewState;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class SetCallTreeRootAction extends NodeAction {
    /**
     * R combined with Alt and the modifier mask from Shortcuts.
     */
    public static final KeyStroke rootShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK | Shortcuts.modifierMask);

    public SetCallTreeRootAction() {
        setActionName(CommonMessages.getString("set.as.root.action"));
        Icons.treeRoot.applyTo(this);
        putValue(ACCELERATOR_KEY, rootShortcut);
        putValue(SHORT_DESCRIPTION, CommonMessages.getString("set.as.call.tree.root.description"));
        setEnabled(false);
    }

    @Override
    public void performForPath(TreePath contextPath) {
        ThreadTreeController controller = getController();
        ViewModel model = controller.getModel();
        CallTreeView view = model.getView();
        if (view.hasActiveFilters()) {
            DialogUtil.showMessage(view, CommonMessages.getString("remove.view.filters.alert"), CommonMessages.getString("remove.view.filters.set.root.alert"), JOptionPane.WARNING_MESSAGE);
        }
        else {
            view.clearFilters();
            // The last path component is cast to CallTreeNode, so the action expects paths that
            // end in a call tree node.
            model.setRoot((CallTreeNode) contextPath.getLastPathComponent());
            ViewState state = view.getState();
            if (state instanceof ItemListState) {
                ((ItemListState) state).setItems(model.getItems());
            }
            if (controller instanceof Refreshable) {
                ((Refreshable) controller).refresh(true);
            }
            // Rebuilding comes last so the tree reflects the new root, the updated item list and
            // the refreshed controller.
            view.rebuildTree();
            view.updateButtons();
        }
    }
}
