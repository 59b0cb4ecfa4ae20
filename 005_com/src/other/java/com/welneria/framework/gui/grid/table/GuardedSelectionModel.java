/*
 * List selection model that ignores addSelectionInterval while the table's clearSearchHighlights
 * returns true, which happens during a Ctrl-drag in a headerless grid; all other selection changes
 * pass through.
 */
package com.welneria.framework.gui.grid.table;

import javax.swing.DefaultListSelectionModel;

public class GuardedSelectionModel extends DefaultListSelectionModel
{
    private ConfigTreeTable table;

    public GuardedSelectionModel(ConfigTreeTable table)
    {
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
