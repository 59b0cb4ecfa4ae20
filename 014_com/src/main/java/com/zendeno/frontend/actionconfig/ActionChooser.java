/*
 * Shows a tree dialog from which the user picks one action type out of the given set. createModel
 * places each type as a leaf under the tree path built from its toRow value. The inner renderer
 * gives each leaf the type's text and a 16-pixel icon. Every filter text matches, and quick search
 * is turned off.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.tree.NodeTreeModel;
import com.welneria.framework.gui.tree.SortableNode;
import com.welneria.framework.gui.tree.TreeSelectionDialog;
import com.zendeno.trigger.ActionType;

import java.awt.Component;
import java.util.Set;

import javax.swing.JTree;

public class ActionChooser extends TreeSelectionDialog<ActionType> {
    private Set<ActionType> actions;

    public ActionChooser(StackedDialog stackedDialog, Set<ActionType> actions) {
        super(stackedDialog);
        // createModel reads this field, so it is assigned before initialize2 runs.
        this.actions = actions;
        initialize2();
    }

    @Override
    protected String getLayoutConstraints() {
        return "action";
    }

    @Override
    protected NodeTreeModel createModel() {
        NodeTreeModel model = new NodeTreeModel();
        // A null set gives an empty model instead of a NullPointerException.
        if (actions != null) {
            for (ActionType a : actions) {
                // Each leaf wraps its ActionType, so the renderer can get it back from the node.
                model.getOrCreatePath(a.toRow()).add(new ActionTypeChoice(a));
            }
        }
        return model;
    }

    @Override
    protected IconRenderer createRenderer() {
        return new ActionTreeCellRenderer();
    }

    @Override
    protected String getDialogTitle() {
        return "Choose an Action";
    }

    @Override
    protected boolean matchesFilter(String text) {
        // Returning true for any text means filtering never hides an action.
        return true;
    }

    @Override
    protected boolean isQuickSearchEnabled() {
        return false;
    }

    @Override
    protected boolean usesHtmlDescription() {
        return true;
    }

    private class ActionTreeCellRenderer extends IconRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                      int row, boolean hasFocus) {
            // The base renderer runs first, so nodes that are not ActionTypeChoice keep the text
            // and icon it set.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            SortableNode n = (SortableNode) value;
            // Only action leaves get custom text and an icon, and the group nodes created by
            // getOrCreatePath are left as the base rendered them.
            if (n instanceof ActionTypeChoice) {
                ActionType a = ((ActionTypeChoice) n).getActionType();
                setText(a.toString());
                setIcon(ActionIcons.getIcon16(a));
            }
            return this;
        }
    }
}
