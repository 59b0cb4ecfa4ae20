package com.welneria.framework.gui.selection;

import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chain of expandable rows from a top-level row of a tree table down to a captured row. The
 * invisible root row of the table is not part of the chain.
 */
public class SelectionTracker {

    private final ExpandableRow[] rows;

    private SelectionTracker(ExpandableRow[] rows) {
        this.rows = rows;
    }

    /**
     * Captures the given row and its ancestors up to, but not including, the root row.
     */
    public static SelectionTracker capture(ExpandableRow row) {
        List chain = new ArrayList();
        for (Expandable current = row; current instanceof ExpandableRow && current.getParent() != null; current = current.getParent()) {
            chain.add(current);
        }
        Collections.reverse(chain);
        return new SelectionTracker((ExpandableRow[]) chain.toArray(new ExpandableRow[chain.size()]));
    }

    /**
     * Returns the rows of the chain, the top-level row first and the captured row last.
     */
    public ExpandableRow[] getRows() {
        return rows;
    }

    /**
     * Returns the chain of the captured row's parent, or null for a top-level row.
     */
    public SelectionTracker getSelection() {
        if (rows.length <= 1) {
            return null;
        }
        ExpandableRow[] parents = new ExpandableRow[rows.length - 1];
        System.arraycopy(rows, 0, parents, 0, parents.length);
        return new SelectionTracker(parents);
    }
}
