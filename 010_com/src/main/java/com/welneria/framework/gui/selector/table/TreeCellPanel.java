/*
 * Computes a tree-table cell's indent width: the node level times the table's indent, plus a
 * scaled 16 when root handles are shown.
 */
package com.welneria.framework.gui.selector.table;

import com.welneria.framework.gui.GuiUtils;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;

public class TreeCellPanel extends TreeExpandablePanel {

    public TreeCellPanel(TreeTable table) {
        super(table);
    }

    /**
     * Gets the indent width for the node.
     *
     * @return the indent width.
     */
    public int getIndentWidth() {
        int indent = ((TreeTable) _table).getIndent();
        int w = _node.getLevel() * indent;
        if (_showRootHandles) {
            // For example, level 3 with indent 10 gives 30, plus 16 from scaleInt(16) = 46.
            w += GuiUtils.scaleInt(16);
        }
        return w;
    }

}
