/*
 * Tree chooser dialog that lets the user pick one action type from a given set. The tree groups
 * action types by their argument names and renders each action node with its toString text and
 * small icon. The dialog allows a single selection and supports search.
 */
package com.zendeno.frontend.probes.settings;

import com.welneria.framework.gui.BaseDialog;
import com.sylanex.ui.widgets.tree.ChooserNode;
import com.sylanex.ui.widgets.tree.NodeGroups;
import com.sylanex.ui.widgets.tree.TreeChooserDialog;

import java.awt.Component;
import java.util.Set;

import javax.swing.JTree;

import com.zendeno.trigger.ActionType;

public class TriggerActionPanel extends TreeChooserDialog<ActionType> {
    private static final String ACTIONS_KEY = "zendeno.sessions.triggers.actions";
    private Set<ActionType> actions;

    public TriggerActionPanel(BaseDialog owner, Set<ActionType> actions) {
        super(owner);
        // Assigned before initDialog() so that a tree built during dialog setup already sees the
        // set.
        this.actions = actions;
        initDialog();
    }

    @Override
    protected String getItemType() {
        return "action";
    }

    @Override
    protected NodeGroups buildTreeModel() {
        NodeGroups model = new NodeGroups();
        // A null set yields an empty model instead of failing.
        if (actions != null) {
            for (ActionType description : actions) {
                // Types with equal argument names land in the same group.
                model.getGroup(description.getArgumentNames()).add(new ActionNode(description));
            }
        }
        return model;
    }

    @Override
    protected NodeRenderer createCellRenderer() {
        return new ActionTreeRenderer();
    }

    @Override
    protected String getSettingsKey() {
        return ACTIONS_KEY;
    }

    @Override
    protected String getTitle() {
        return "Choose an Action";
    }

    @Override
    protected boolean isNodeVisible(String nodeType) {
        return true;
    }

    @Override
    protected boolean allowsMultipleSelection() {
        return false;
    }

    @Override
    protected boolean isSearchable() {
        return true;
    }

    private class ActionTreeRenderer extends NodeRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            ChooserNode node = (ChooserNode) value;
            // Group nodes and other non-action nodes keep the text and icon set by the superclass.
            if (node instanceof ActionNode) {
                ActionType action = ((ActionNode) node).getAction();
                setText(action.toString());
                setIcon(ActionIconCache.getSmallIcon(action));
            }
            return this;
        }
    }
}
