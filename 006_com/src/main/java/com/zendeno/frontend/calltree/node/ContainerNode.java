/*
 * Base for rows that hold a replaceable child list, which starts as an empty ArrayList.
 */
package com.zendeno.frontend.calltree.node;

import com.jidesoft.grid.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ContainerNode extends AbstractCallRow {
    protected List children = new ArrayList();

    protected ContainerNode(Long key) {
        super(key);
    }

    public List getChildren() {
        return children;
    }

    /**
     * Stores the given list as is and makes this node the parent of each row in it. A null list is
     * stored without iteration. Every element must be a Row, or the cast fails.
     */
    public void setChildren(List children) {
        this.children = children;
        if (this.children != null) {
            Iterator it = this.children.iterator();
            while (it.hasNext()) {
                Row row = (Row)it.next();
                row.setParent(this);
            }
        }
    }

    @Override
    public void compact() {
        super.compact();
        if (children instanceof ArrayList) ((ArrayList)children).trimToSize();
    }
}
