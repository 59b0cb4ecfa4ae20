/*
 * Call record that can act as a leaf row in a grid tree. It keeps its parent, derives its level
 * and siblings from that parent, exposes three read-only columns, and filters on its own record
 * id.
 */
package com.zendeno.frontend.j.b.f.rows;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Node;
import com.jidesoft.grid.Row;
import com.zendeno.core.calltree.CallRecord;
import com.zendeno.frontend.j.b.f.filter.RecordFilter;
import com.zendeno.frontend.j.b.f.filter.RecordIdFilter;

public class RecordRow extends CallRecord implements Row, Filterable {
    private Expandable parent;

    public boolean isCellEditable(int column) {
        return false;
    }

    @Override
    public Object getValueAt(int column) {
        // Column 0 is the row itself, column 1 is always empty and column 2 is the record's time;
        // any other column throws with the column number as the message.
        switch (column) {
            case 0:
                return this;
            case 1:
                return null;
            case 2:
                return getTime();
            default:
                throw new RuntimeException(String.valueOf(column));
        }
    }

    /**
     * Edits are discarded, matching isCellEditable always returning false.
     */
    public void setValueAt(Object aValue, int column) {
    }

    @Override
    public int getLevel() {
        // The level is found by walking up the parents: no parent gives 0, and a child of a root
        // group gives 1.
        return getParent() != null ? getParent().getLevel() + 1 : 0;
    }

    @Override
    public Expandable getParent() {
        return parent;
    }

    @Override
    public void setParent(Expandable parent) {
        this.parent = parent;
    }

    @Override
    public Node getNextSibling() {
        if (getParent() == null)
            return null;
        // The position is looked up in the parent on each call. Example: at index 2 of 3 children,
        // i+1 is 3, which is not below 3, so the result is null.
        int i = getParent().getChildIndex(this);
        return i + 1 < getParent().getChildrenCount() ? (Node) getParent().getChildAt(i + 1) : null;
    }

    @Override
    public Node getPreviousSibling() {
        if (getParent() == null)
            return null;
        int i = getParent().getChildIndex(this);
        // Index 0 has no previous sibling, and neither does a row without a parent.
        return i > 0 ? (Node) getParent().getChildAt(i - 1) : null;
    }

    public void cellUpdated(int column) {
    }

    public void rowUpdated() {
    }

    public ConverterContext getConverterContextAt(int column) {
        return null;
    }

    public EditorContext getEditorContextAt(int column) {
        return null;
    }

    public Class getCellClassAt(int column) {
        return null;
    }

    @Override
    public RecordFilter createFilter() {
        return new RecordIdFilter(getId());
    }
}
