/*
 * Renders ResultTable cells through the tree-table renderer, but uses an indented expandable panel
 * and never draws a cell as focused.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.grid.editing.IndentedExpandablePanel;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

class ExpandableRenderer extends TreeTableCellRenderer {
    final ResultTable table;

    ExpandableRenderer(ResultTable table) {
        this.table = table;
    }

    /**
     * Ignores the treeTable argument; the panel is always bound to the owning ResultTable.
     */
    protected TreeExpandablePanel createTreeExpandablePanel(TreeTable treeTable) {
        return new IndentedExpandablePanel(table);
    }

    @Override
    public Component getTableCellRendererComponent(JTable jTable, Object o, boolean isSelected, boolean isFocusOwner, int row, int column) {
        // Passes false for focus so the focused cell looks like every other cell.
        return super.getTableCellRendererComponent(jTable, o, isSelected, false, row, column);
    }
}
