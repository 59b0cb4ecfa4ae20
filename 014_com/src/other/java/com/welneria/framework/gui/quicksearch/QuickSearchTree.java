/*
 * A JTree that can hide its key bindings while quick search is disabled and reports each row's
 * searchable text. getRowText renders the path's last node through the tree's cell renderer and
 * strips styling to plain text.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.StyledLabelUtil;
import com.install4j.api.Util;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A Extended JTree that is capable of searching nodes based on text while the
 * user types.
 */
public class QuickSearchTree extends com.welneria.framework.gui.components.BaseTree implements SearchDisableable {

    private boolean searchDisabled = false;

    public QuickSearchTree(TreeModel model) {
        super(model);
        setMode(1);
        if (Util.isMacOS()) {
            // On macOS, the right arrow keys select the child node.
            InputMap map = getInputMap();
            map.put(KeyStroke.getKeyStroke("RIGHT"), "selectChild");
            map.put(KeyStroke.getKeyStroke("KP_RIGHT"), "selectChild");
        }
    }

    @Override
    public int getConditionForKeyStroke(KeyStroke stroke) {
        // Returning -1 reports the stroke as having no binding condition, so callers treat every
        // stroke as unbound while search is disabled.
        return searchDisabled ? -1 : super.getConditionForKeyStroke(stroke);
    }

    @Override
    public void setSearchDisabled(boolean searchDisabled) {
        this.searchDisabled = searchDisabled;
    }

    public String getRowText(TreePath path) {
        // The cast requires every node in the model to be a DefaultMutableTreeNode; any other node
        // type throws ClassCastException.
        return StyledLabelUtil.getPlainText(SearchMatcher.getStyledText((DefaultMutableTreeNode)path.getLastPathComponent(), getCellRenderer(), this));
    }

}
