/*
 * Tree-column renderer for MethodTreeTable that supplies an IndentedExpandablePanel bound to the
 * table for the expand handle and indentation, and that draws every cell as unfocused.
 */
package com.zendeno.frontend.tracer;

import com.welneria.framework.gui.grid.editing.IndentedExpandablePanel;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

class TreeCellRenderer2 extends TreeTableCellRenderer {

    final MethodTreeTable owner;

    TreeCellRenderer2(MethodTreeTable owner) {
        this.owner = owner;
    }

    protected TreeExpandablePanel createTreeExpandablePanel(TreeTable treeTable) {
        return new IndentedExpandablePanel(owner);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // hasFocus is always passed as false, so the focused cell is drawn like any other cell and
        // only the selection state changes how a row looks.
        return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
    }
}
