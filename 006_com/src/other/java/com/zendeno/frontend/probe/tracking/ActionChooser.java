/*
 * Dialog that lets the user pick one ActionType from a tree grouped by each type's category
 * labels. Only the set passed to the constructor is shown, and ActionTreeCellRenderer draws the
 * entries.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.trees.TreeChooserBase;
import com.welneria.framework.gui.trees.TreeGroups;
import com.welneria.framework.gui.trees.TreeItemRenderer;
import com.zendeno.trigger.ActionType;

import java.util.Set;

public class ActionChooser
    extends TreeChooserBase
{
    private final static String PREFERENCE_KEY = "zendeno.sessions.triggers.actions";

    private Set actions;
    
    public ActionChooser(AppDialog owner, Set actions) {
        super(owner);
        this.actions = actions;
        // init runs after actions is set, because buildTree reads that set.
        init();
    }

    @Override
	protected String getItemName() {
        return "action";
    }

    @Override
	protected TreeGroups buildTree() {
        TreeGroups tree = new TreeGroups();
        // A null set gives an empty tree; types with the same category labels land in the same
        // group.
        if (actions != null) {
            for (ActionType action : (Set<ActionType>) actions) {
                tree.getGroup(action.getCategoryLabels()).add(new ActionNode(action));
            }
        }
        
        return tree;
    }

    @Override
	protected TreeItemRenderer createRenderer() {
        return new ActionTreeCellRenderer(this);
    }

    @Override
	protected String getPreferenceKey() {
        return PREFERENCE_KEY;
    }

    @Override
	protected String getDialogTitle() {
        return "Choose an Action";
    }

    /**
     * Any selection is accepted, and allowsEmptySelection also permits choosing none.
     */
    @Override
	protected boolean isValidSelection(String selection) {
        return true;
    }

    @Override
	protected boolean shouldInitOnCreate() {
        return false;
    }

    @Override
	protected boolean allowsEmptySelection() {
        return true;
    }
}
