/*
 * Applies the same guard as GuardedSelectionModel on top of the tree-table selection model that
 * ConfigTreeTable uses for sortable panels. addSelectionInterval does nothing while the table's
 * clearSearchHighlights returns true.
 */
package com.welneria.framework.gui.grid.table;

import com.welneria.framework.gui.tree3.TreeTableSelectionModel;

public class GuardedTreeSelectionModel extends TreeTableSelectionModel
{
    private ConfigTreeTable table;

    public GuardedTreeSelectionModel(ConfigTreeTable table)
    {
        super(table);
        this.table = table;
    }

    @Override
    public void addSelectionInterval(int index0, int index1)
    {
        if (this.table.clearSearchHighlights()) {
            return;
        }

        super.addSelectionInterval(index0, index1);
    }
}
