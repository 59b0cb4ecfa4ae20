/*
 * Tree node model that is never collapsible and reports the flag value it was constructed with;
 * FlaggedTreeNode creates it.
 */
package com.zendeno.frontend.probecalltree;

import com.zendeno.frontend.treeview2.TreeNodeModelBase;

public class FlaggedTreeModel extends TreeNodeModelBase {
    private boolean flag;

    public FlaggedTreeModel(boolean expand, boolean flag) {
        super(expand);
        // The flag is assigned before initialize() is called, so isFlagged already returns the
        // given value during initialization.
        this.flag = flag;
        initialize();
    }


    @Override
    protected boolean isCollapsible() {
        return false;
    }

    @Override
    protected boolean isFlagged() {
        return flag;
    }
}
