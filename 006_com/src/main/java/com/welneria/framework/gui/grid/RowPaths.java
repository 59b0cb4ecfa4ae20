package com.welneria.framework.gui.grid;

import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;

import java.util.LinkedList;

/**
 * The chain of rows of an expandable table from its top-level row (the child of the root) down to
 * a given row.
 */
public class RowPaths
{
    private final ExpandableRow[] rows;

    private RowPaths(ExpandableRow[] rows)
    {
        this.rows = rows;
    }

    public static RowPaths of(ExpandableRow row)
    {
        LinkedList path = new LinkedList();
        // the root row itself is not part of the path
        for (Expandable node = row; node instanceof ExpandableRow && !(node instanceof RootExpandableRow);
             node = node.getParent())
        {
            path.addFirst(node);
        }
        return new RowPaths((ExpandableRow[])path.toArray(new ExpandableRow[path.size()]));
    }

    /**
     * The rows of the path, the top-level row first and the given row last.
     */
    public ExpandableRow[] getRows()
    {
        return rows;
    }
}
