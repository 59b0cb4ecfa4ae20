package com.welneria.framework.gui.tree2;

import com.jidesoft.tree.QuickTreeFilterField;

import javax.swing.tree.TreeModel;

/**
 * overridden to enhance the expansion behaviour of the
 * parent tree.
 */
class FilterField extends QuickTreeFilterField
{
    final TreeBrowserPanel owner;
    
    FilterField(TreeBrowserPanel owner, TreeModel model) {
        super(model);
        this.owner = owner;
    }

    @Override
    public void applyFilter(String filterString) {
        super.applyFilter(filterString);
        // ensure filtered nodes are expanded.
        if (filterString.trim().length() > 0) {
            // Any visible node may hold a match, so every node is expanded.
            owner.expandNodes(true);
        }
        else {
            owner.collapseUnmatched(); // back to current selection's path.
        }
    }
}
