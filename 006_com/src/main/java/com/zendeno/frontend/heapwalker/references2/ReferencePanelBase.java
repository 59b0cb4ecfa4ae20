/*
 * Table view base for reference views that keeps its owner and adds show-source, show-bytecode and
 * a separator to the menu at normal priority. Subclasses call super.populate and then add their
 * own high-priority actions.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;

public class ReferencePanelBase extends BaseTableView {
    private ReferencesTreeView owner;

    public ReferencePanelBase(ReferencesTreeView owner) {
        super(owner);
        // Assigned before initialize() so that code run from it sees the owner through getOwner.
        this.owner = owner;
        initialize();
    }

    protected ReferencesTreeView getOwner() {
        return owner;
    }

    protected void populate(MenuBuilder mb) {
        super.populate(mb);
        mb.addAction(owner.getShowSourceAction(), MenuBuilder.PRIORITY_NORMAL);
        mb.addAction(owner.getShowBytecodeAction(), MenuBuilder.PRIORITY_NORMAL);
        mb.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
