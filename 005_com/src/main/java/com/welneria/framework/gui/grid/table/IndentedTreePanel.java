/*
 * Computes a tree cell's left indent as node depth times the table's indent, plus 16 pixels when
 * root handles show; depth 2 with indent 10 and handles gives 36.
 */
package com.welneria.framework.gui.grid.table;

import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;

public class IndentedTreePanel extends TreeExpandablePanel
{
    public IndentedTreePanel(TreeTable table)
    {
        super(table);
    }

    public int getIndentPixels()
    {
        // The cast relies on the panel having been built with a TreeTable, which the constructor
        // requires.
        int indent = ((TreeTable)this._table).getIndent();
        int level = this._node.getLevel();
        int indentPixels = level * indent;
        if ((this._showRootHandles)) {
            indentPixels += 16;
        }
        return indentPixels;
    }
}
