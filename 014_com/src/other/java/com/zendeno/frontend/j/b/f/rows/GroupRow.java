/*
 * Grid row that keeps its children in a list and makes itself the parent of each child given to
 * it.
 */
package com.zendeno.frontend.j.b.f.rows;

import com.jidesoft.grid.Row;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupRow extends RowNode {
    protected List children = new ArrayList();

    protected GroupRow(Long id) {
        super(id);
    }

    @Override
    public List getChildren() {
        return children;
    }

    public void setChildren(List children) {
        this.children = children;
        // A null list is allowed; it is stored as-is without setting any parents, and trim skips
        // it.
        if (this.children != null)
            for (Row row : (List<Row>) this.children)
                row.setParent(this);
    }

    @Override
    public void trim() {
        super.trim();
        // Trimming applies only to ArrayList instances; other list types are left unchanged.
        if (children instanceof ArrayList)
            ((ArrayList) children).trimToSize();
    }
}
