/*
 * Supplies the hierarchical cell renderer for a NestedTable, keeping a reference to that table and
 * passing it, with the categorized table, to IClosure2x1 to build the margin expandable panel.
 */
package com.zendeno.frontend.grid;

import com.jidesoft.grid.CategorizedTable;
import com.jidesoft.grid.HierarchicalTableCellRenderer;
import com.jidesoft.grid.MarginExpandablePanel;

class NestedCellRenderer extends HierarchicalTableCellRenderer {
    final NestedTable nestedTable;

    NestedCellRenderer(NestedTable nestedTable) {
        this.nestedTable = nestedTable;
    }

    protected MarginExpandablePanel createMarginExpandablePanel(final CategorizedTable table) {
        return new IClosure2x1(this, table);
    }
}
