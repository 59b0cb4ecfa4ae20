/*
 * Base for expandable grid rows keyed by a Long, each exposing three columns and a filter through
 * FilterProvider.
 */
package com.zendeno.frontend.calltree.node;

import com.jidesoft.grid.AbstractExpandableRow;

import javax.swing.Icon;

public abstract class AbstractCallRow extends AbstractExpandableRow implements FilterProvider {
    private Long key;

    protected AbstractCallRow(Long key) {
        this.key = key;
    }

    public Long getKey() {
        return key;
    }

    public abstract String getLabel();

    public abstract Icon getIcon();

    /**
     * Column 0 is the row itself. Column 1 is the count for CountedNode rows and the number of
     * children otherwise, and column 2 is the key. Any other index throws with the index as the
     * message.
     */
    public Object getValueAt(int index) {
        switch (index) {
            case 0:
                return this;
            case 1:
                if (this instanceof CountedNode) return ((CountedNode)this).getCount();
                return getChildrenCount();
            case 2:
                return key;
            default:
                throw new RuntimeException(String.valueOf(index));
        }
    }

    /**
     * Does nothing here; subclasses trim their child lists.
     */
    public void compact() {
    }
}
