/*
 * Builds and compares the chain of rows from just below the tree root down to one row of a JIDE
 * tree table. of walks parent links upward and reverses the list, so index 0 is the outermost row
 * and the last entry is the row itself. Equality and hashing compare the row arrays element by
 * element, so two paths built separately for the same row match. getParentPath drops the last row.
 */
package com.welneria.framework.gui.tree3;

import com.jidesoft.grid.ExpandableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RowPath {
    private ExpandableRow[] rows;

    public static RowPath of(ExpandableRow child) {
        List<ExpandableRow> rows = new ArrayList<>();

        // The loop stops at a row with no parent, so the root itself is never stored; a null or
        // root argument gives an empty path. Example: for root > A > B, of(B) collects B then A,
        // and the reverse gives [A, B].
        for (ExpandableRow row = child; row != null && row.getParent() != null; row = (ExpandableRow)row.getParent()) {
            rows.add(row);
        }

        Collections.reverse(rows);
        return new RowPath(rows.toArray(new ExpandableRow[0]));
    }

    public RowPath(ExpandableRow[] rows) {
        this.rows = rows;
    }

    public ExpandableRow[] getRows() {
        return rows;
    }

    public ExpandableRow getLastRow() {
        // An empty path has no last row and yields null.
        return rows.length == 0 ? null : rows[rows.length-1];
    }

    public int getDepth() {
        return rows.length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RowPath rowPath = (RowPath) o;
        return Arrays.equals(rows, rowPath.rows);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(rows);
    }

    public RowPath getParentPath() {
        // A one-row path, such as a top-level row, has no parent path and gives null rather than
        // an empty path. An empty path reaches the allocation with size -1 and throws.
        if (rows.length==1) return null;

        ExpandableRow[] parentRows = new ExpandableRow[rows.length-1];
        System.arraycopy(rows, 0, parentRows, 0, rows.length-1);
        return new RowPath(parentRows);
    }
}
