/*
 * Dialog that lets the user pick one action type from a tree grouped by category. The tree holds
 * only the types passed to the constructor, each placed under the category node for its category
 * arguments. The root is hidden, and any selection is accepted. A custom renderer shows each
 * action node with its type's text and icon.
 */
package com.zendeno.frontend.trigger.action;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.chooser.ChooserDialog;
import com.welneria.framework.gui.chooser.ChooserModel;
import com.welneria.framework.gui.chooser.ChooserNode;
import com.zendeno.trigger.ActionType;
import com.zendeno.frontend.FrontendMessages;

import java.util.Set;

import javax.swing.JTree;

public class ActionChooser extends ChooserDialog<ActionType> {
    /**
     * The set of types offered in the tree; it may be null.
     */
    private Set<ActionType> selectedActions;

    public ActionChooser(BaseDialog parent, Set<ActionType> selectedActions) {
        super(parent);
        this.selectedActions = selectedActions;
        initDialog();
    }

    @Override
    protected String getRootName() {
        return "action";
    }

    @Override
    protected ChooserModel createTreeModel() {
        ChooserModel root = new ChooserModel();
        // A null set leaves the root empty, so the dialog then offers nothing.
        if (selectedActions != null) {
            for (ActionType actionType : selectedActions) {
                // Each type is added as a leaf under the category node returned for its category
                // arguments.
                root.getCategory(actionType.getCategoryArguments()).add(new ActionTreeNode(actionType));
            }
        }
        return root;
    }

    @Override
    protected ChooserDialog.CellRenderer createCellRenderer() {
        return new ActionTreeCellRenderer();
    }

    @Override
    protected String getChooseTitle() {
        return FrontendMessages.getMessage("choose.action.title");
    }

    @Override
    protected boolean isValidSelection(String selectedPath) {
        return true;
    }

    @Override
    protected String getAvailableLabel() {
        return FrontendMessages.getMessage("available.actions.label");
    }

    @Override
    protected boolean isRootVisible() {
        return false;
    }

    @Override
    protected boolean isSelectionEnabled() {
        return true;
    }

    private static class ActionTreeCellRenderer extends ChooserDialog.CellRenderer {
        @Override
        protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
            ChooserNode user = (ChooserNode)value;
            // Category nodes are not ActionTreeNode instances, so they keep the text and icon set
            // by the base renderer.
            if (user instanceof ActionTreeNode) {
                ActionType actionType = ((ActionTreeNode)user).getActionType();
                setText(actionType.toString());
                setIcon(ActionIcons.getIcon(actionType));
            }
        }
    }
}
