/*
 * Dialog for picking one ActionType to add to a trigger, showing the allowed types as a category
 * tree. The allowed set is fixed at construction, and createRootNode files each type under its
 * category as an ActionNode. ActionNodeRenderer draws those leaves with the type's text and small
 * icon. Every filter string is accepted, and sorting is off while expanding is on.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.chooser.CategoryTree;
import com.welneria.framework.gui.chooser.ChooserTreeNode;
import com.welneria.framework.gui.chooser.ItemChooserDialog;
import com.zendeno.trigger.ActionType;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;
import java.util.Set;

import javax.swing.JTree;

public class ActionChooser extends ItemChooserDialog<ActionType> {
    private Set<ActionType> allowedActions;

    public ActionChooser(StackedDialog owner, Set<ActionType> allowedActions) {
        super(owner);

        this.allowedActions = allowedActions;

        // init is called last, after allowedActions is assigned, because createRootNode reads that
        // field.
        init();
    }

    @Override
    protected String getTypeKey() {
        return "action";
    }

    @Override
    protected CategoryTree createRootNode() {
        CategoryTree root = new CategoryTree();

        // A null set yields an empty root; otherwise nodes are added in the set's iteration order,
        // one per type, under that type's category.
        if (allowedActions != null) {
            for (ActionType actionType : allowedActions) {
                root.getCategory(actionType.getCategory()).add(new ActionNode(actionType));
            }
        }

        return root;
    }

    @Override
    protected ItemChooserDialog.NodeRenderer createTreeRenderer() {
        return new ActionNodeRenderer();
    }

    @Override
    protected String getChooserTitle() {
        return FrontendMessages.getMessage("choose.action.title");
    }

    @Override
    protected boolean acceptsFilter(String s) {
        return true;
    }

    @Override
    protected String getListLabel() {
        return FrontendMessages.getMessage("available.actions.label");
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    protected boolean isExpandAllowed() {
        return true;
    }

    private static class ActionNodeRenderer extends ItemChooserDialog.NodeRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            ChooserTreeNode node = (ChooserTreeNode) value;
            // Category nodes keep the base rendering; only ActionNode leaves get the type's text
            // and small icon.
            if (node instanceof ActionNode) {
                ActionType action = ((ActionNode) node).getAction();
                setText(action.toString());
                setIcon(ActionIcons.getSmallIcon(action));
            }
            return this;
        }
    }
}
