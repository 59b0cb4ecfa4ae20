/*
 * Base for rows of a JIDE tree table, each wrapping one value together with the SortableTableModel
 * that formats it. Cell values come first from a subclass's computeCellValue hook. When that
 * returns null, the model computes the cell from this row's position under its parent and its
 * value. findRootModel climbs to the top-level row to reach its model, and copyWithoutChildren
 * makes a clone that has no children.
 */
package com.zendeno.frontend.table;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.RootExpandableRow;

public abstract class TreeRow extends DefaultExpandableRow implements Cloneable {

    private SortableTableModel model;
    private Object value;

    public TreeRow(Object value, SortableTableModel model) {
        this.value = value;
        this.model = model;
    }

    public boolean isSameRow(TreeRow treeRow) {
        return equals(treeRow);
    }

    public Object getValue() {
        return value;
    }

    public SortableTableModel getModel() {
        return model;
    }

    /**
     * Final, so every subclass gets the same fallback. The parent must be set, because the index
     * passed to the model is this row's position among its siblings.
     */
    @Override final public Object getValueAt(int column) {
        Object value = computeCellValue(model.getColumn2(column));
        if (value == null) {
            int index = getParent().getChildIndex(this);
            value = model.getCellValue(index, column, getValue());
        }
        return value;
    }

    protected Object computeCellValue(ColumnDefinition columnDefinition) {
        return null;
    }

    /**
     * Casts each parent above this row to TreeRow until it reaches the row whose parent is the
     * RootExpandableRow, then returns that row's model.
     */
    protected SortableTableModel findRootModel() {
        TreeRow row = this;
        while (true) {
            if (row.getParent() instanceof RootExpandableRow) {
                break;
            }
            row = (TreeRow) row.getParent();
        }
        return row.getModel();
    }

    public String getDisplayText() {
        return model.formatRow(getValue());
    }

    public String getTooltip() {
        return null;
    }

    public TreeRow copyWithoutChildren() {
        try {
            TreeRow cl = (TreeRow) clone();
            // The children list is cleared on the copy only, so the copy carries none of this
            // row's subtree.
            cl.setChildren(null);
            return cl;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public void refreshChildren() {
        // The updateModel flag lets only the first TreeRow child update its model's columns and
        // recurse; later children are passed over.
        if (hasChildren()) {
            boolean updateModel = true;
            for (Object child : getChildren()) {
                if (child instanceof TreeRow) {
                    TreeRow childRow = (TreeRow) child;
                    if (updateModel) {
                        childRow.model.updateColumns();
                        updateModel = false;
                        childRow.refreshChildren();
                    }
                }
            }
        }
    }

}
