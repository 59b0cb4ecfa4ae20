/*
 * Keeps a JIDE tree table's row selection among siblings of the anchor row, meaning rows whose
 * parent RowPath equals the anchor's. setSelectionInterval replaces the selection and silently
 * skips rows under other parents. addSelectionInterval extends the selection and clears it
 * whenever it meets a row under a different parent. Both paths go through selectRange, which maps
 * each view index to its row through the tree table.
 */
package com.welneria.framework.gui.tree3;

import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.TreeTable;

import javax.swing.DefaultListSelectionModel;

public class TreeTableSelectionModel extends DefaultListSelectionModel {
    private TreeTable treeTable;

    private enum SelectMode {
        CLEAR,
        SKIP
    }

    public TreeTableSelectionModel(TreeTable treeTable) {
        this.treeTable = treeTable;
    }

    @Override
    public void setSelectionInterval(int index0, int index1) {
        int min = Math.min(index0, index1);
        int max = Math.max(index0, index1);

        // Only the bounds are compared, so an existing selection with gaps between the same bounds
        // also counts as unchanged.
        if (getMinSelectionIndex()==min && getMaxSelectionIndex()==max) {
            return; // same exact selection - do nothing
        }

        clearSelection();

        // index0 is the anchor, so the row the user started from decides which parent group is
        // kept. The result is the last row actually selected, or -1 if none matched.
        int anchor = selectRange(index0, index1, index0, SelectMode.SKIP);
        setAnchorSelectionIndex(index0);
        if (anchor != -1) {
            moveLeadSelectionIndex(anchor);
        }
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        // The existing anchor decides the parent group. In CLEAR mode every row in the range ends
        // up selected.
        selectRange(index0, index1, getAnchorSelectionIndex(), SelectMode.CLEAR);
    }

    private int selectRange(int start, int end, int anchor, SelectMode mode) {
        if (start == -1 || end == -1) {
            return -1;
        }

        // With no anchor there is no parent to compare, so the whole range is selected unfiltered
        // and end becomes the lead.
        if (anchor==-1) {
            super.addSelectionInterval(start, end);
            return end;
        }

        RowPath anchorPath = RowPath.of((ExpandableRow)treeTable.getRowAt(anchor)).getParentPath();
        // Lets the loop walk from start toward end in either direction, so the lead is the
        // matching row nearest end. Example: start 7, end 3 visits 7, 6, 5, 4, 3.
        boolean reverse = end < start;
        int lead = -1;

        for (int r=start; (reverse ? r>=end : r<=end); r+= reverse ? -1 : 1) {

            RowPath path = RowPath.of((ExpandableRow)treeTable.getRowAt(r)).getParentPath();

            switch (mode) {
                case CLEAR:
                    // A row whose parent differs from the anchor's wipes everything selected so
                    // far, then is selected itself.
                    if (!matches(path, anchorPath)) {
                        clearSelection();
                    }
                    super.addSelectionInterval(r,r);
                    lead = r;
                    break;

                case SKIP:
                    if (matches(path, anchorPath)) {
                        super.addSelectionInterval(r,r);
                        lead = r;
                    }
                    break;
            }
        }

        return lead;
    }

    private boolean matches(RowPath a, RowPath b) {
        // Two top-level rows both have a null parent path, so null against null counts as a match.
        if (a==null || b==null) return a==b;
        return a.equals(b);
    }
}
