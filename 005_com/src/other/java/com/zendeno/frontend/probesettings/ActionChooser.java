/*
 * Tree dialog from which the user picks one TriggerAction to add. createModel groups the offered
 * actions under paths built from each action's parameter names. ActionTreeRenderer draws the
 * action leaves with their text and icon. The offered set must be stored before initialize2 runs,
 * because building the model reads it.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.tree2.PathTreeModel;
import com.welneria.framework.gui.tree2.TreeChooser;
import com.welneria.framework.gui.tree2.TreeNodeBase;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.trigger.TriggerAction;

import java.awt.Component;
import java.util.Set;

import javax.swing.JTree;

public class ActionChooser extends TreeChooser<TriggerAction> {

    /**
     * The actions offered for choice; null yields an empty tree.
     */
    private Set<TriggerAction> selectedActions;

    public ActionChooser(BaseDialog owner, Set<TriggerAction> selectedActions) {
        super(owner);
        this.selectedActions = selectedActions;
        initialize2();
    }

    @Override
    protected String getCredentials() {
        return "action";
    }

    @Override
    protected PathTreeModel createModel() {
        PathTreeModel model = new PathTreeModel();

        if (selectedActions != null) {
            for (TriggerAction type : selectedActions) {
                // getOrCreatePath reuses a node for a path it already built. Two actions with the
                // same parameter names therefore become siblings under one parent.
                TreeNodeBase parent = model.getOrCreatePath(type.getParameterNames());
                parent.add(new ActionNode(type));
            }
        }

        return model;
    }

    @Override
    protected NodeRenderer createRenderer() {
        return new ActionTreeRenderer();
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("choose.action.title");
    }

    @Override
    protected boolean isLeafSelectable(String parameterName) {
        // Every node is selectable, whatever its parameter name.
        return true;
    }

    @Override
    protected String getHeaderText() {
        return FrontendMessages.getMessage("available.actions.label");
    }

    @Override
    protected boolean hasFilter() {
        return false;
    }

    @Override
    protected boolean useRichDetail() {
        return true;
    }

    private static class ActionTreeRenderer extends NodeRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            TreeNodeBase node = (TreeNodeBase)value;
            // Only ActionNode entries get the action's text and icon; group nodes keep what the
            // superclass renderer set.
            if (node instanceof ActionNode) {
                TriggerAction type = ((ActionNode)node).getActionType();
                setText(type.toString());
                setIcon(ActionIcons.getIcon(type));
            }

            return this;
        }

    }

}
