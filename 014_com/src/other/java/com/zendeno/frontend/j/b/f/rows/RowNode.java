/*
 * Base grid row with a fixed id, a label and an icon, whose three columns show the row, a count
 * and the id.
 */
package com.zendeno.frontend.j.b.f.rows;

import com.jidesoft.grid.AbstractExpandableRow;

import javax.swing.Icon;

public abstract class RowNode extends AbstractExpandableRow implements Filterable {
    private Long id;

    protected RowNode(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public abstract String getLabel();

    public abstract Icon getIcon();

    public Object getValueAt(int column) {
        switch (column) {
            case 0:
                return this;
            case 1:
                // Rows implementing HasCount show their own counter; all other rows show their
                // number of children.
                return this instanceof HasCount ? ((HasCount) this).getCount() : getChildrenCount();
            case 2:
                return id;
            default:
                // Any column outside 0 to 2 throws a RuntimeException naming the column.
                throw new RuntimeException(String.valueOf(column));
        }
    }

    /**
     * No-op hook that subclasses override to release spare list capacity.
     */
    public void trim() {
    }
}
