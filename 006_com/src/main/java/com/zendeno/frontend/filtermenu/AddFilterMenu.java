/*
 * Offers a call-tree action whose submenu lists filter and ignore choices for the selected node.
 * The tree-action framework passes the current JTree to setTree, which records the selected
 * CallTreeNode in selectedNode. The JMenu built by getSizeMode carries two listeners: an
 * EnabledSyncListener that copies the action's enabled flag onto the menu, and a
 * MenuPopulateListener that rebuilds the items from selectedNode and context each time the menu
 * opens.
 */
package com.zendeno.frontend.filtermenu;

import com.welneria.framework.gui.EnabledSyncAction;
import com.welneria.framework.gui.MenuToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.action.TreeActionTarget;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeNode;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class AddFilterMenu extends MenuToolbarAction implements TreeActionTarget {
    private static final Icon filterIcon = FrontendUtil.loadImage("settings_filters_16.png");
    /**
     * Package-private so MenuPopulateListener can read it; null while there is no selected call
     * tree node.
     */
    CallTreeNode selectedNode;
    AbstractCallTreeView context;

    public AddFilterMenu(AbstractCallTreeView context) {
        this.context = context;
        init(getSizeMode(), 0);
        putValue(Action.NAME, "Add Filter From Selection");
        putValue(Action.SMALL_ICON, filterIcon);
        // Runs after getSizeMode has registered the EnabledSyncListener, so any "enabled" change
        // event this raises also reaches the menu.
        setEnabled(false);
    }

    @Override
    protected boolean shouldCopyIcons() {
        return false;
    }

    public JMenu getSizeMode() {
        JMenu menu = new EnabledSyncAction(this, (String) getValue(Action.NAME));
        menu.setIcon(filterIcon);
        addPropertyChangeListener(new EnabledSyncListener(this, menu));
        menu.addMenuListener(new MenuPopulateListener(this, menu));
        menu.setEnabled(isEnabled());
        return menu;
    }

    @Override
    public boolean isProcessing() {
        return false;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public void setTree(JTree tree) {
        // Cleared first so an earlier selection never survives a null tree, an empty selection or
        // a node of another type.
        selectedNode = null;
        if (tree == null) {
            return;
        }

        TreePath path = tree.getSelectionPath();
        if (path == null) {
            return;
        }
        Object obj = path.getLastPathComponent();

        if (obj instanceof CallTreeNode)
            selectedNode = (CallTreeNode) obj;
    }
}
