// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/** Helpers to reach the tree rows behind any table model that shows them. */
public final class TreeTableUtils {
    private TreeTableUtils() {
    }

    /** The row shown at rowIndex of the model, looking through wrapping models; null if none. */
    public static Row getRow(TableModel model, int rowIndex) {
        TableModel m = model;
        int index = rowIndex;
        while (m != null) {
            if (m instanceof ITreeTableModel) {
                return ((ITreeTableModel<?>) m).getRowAt(index);
            }
            if (m instanceof WrapperOfIndexdRowTableModelWrapper) {
                IndexedRowTableModelWrapper w = ((WrapperOfIndexdRowTableModelWrapper) m).getIndexedRowTableModelWrapper();
                if (w == null) {
                    return null;
                }
                index = w.getActualRowAt(index);
                m = w.getActualModel();
            } else if (m instanceof IndexedRowTableModelWrapper) {
                IndexedRowTableModelWrapper w = (IndexedRowTableModelWrapper) m;
                index = w.getActualRowAt(index);
                m = w.getActualModel();
            } else {
                return null;
            }
            if (index < 0) {
                return null;
            }
        }
        return null;
    }

    /** Number of visible children of the row, or 0. */
    public static int getChildrenCount(TableModel model, Row row) {
        if (!(row instanceof Expandable)) {
            return 0;
        }
        Expandable e = (Expandable) row;
        return e.isExpanded() ? e.getChildrenCount() : 0;
    }

    /**
     * Number of rows below the row in its subtree. With visibleOnly false the children of collapsed
     * rows are counted too; with includeSelf the row itself is counted.
     */
    public static int getDescendantCount(TableModel model, Row row, boolean visibleOnly, boolean includeSelf) {
        int count = includeSelf ? 1 : 0;
        if (row instanceof Expandable) {
            Expandable e = (Expandable) row;
            if (!visibleOnly || e.isExpanded()) {
                for (Object child : e.getChildren()) {
                    if (child instanceof Row) {
                        count += getDescendantCount(model, (Row) child, visibleOnly, true);
                    }
                }
            }
        }
        return count;
    }
}
