/*
 * Presents a heap link as a grid row that ignores edits, gets its parent from outside, and
 * supplies a filter on the link's from-id.
 */
package com.zendeno.frontend.calltree.node;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Node;
import com.jidesoft.grid.Row;
import com.zendeno.core.model.HeapLink;
import com.zendeno.frontend.calltree.filter.MethodIdFilter;
import com.zendeno.frontend.calltree.filter.NodeFilter;

public class CallRow extends HeapLink implements Row, FilterProvider {

    private Expandable parent;


    public boolean isCellEditable(int column) {
        return false;
    }

    @Override
    public Object getValueAt(int index) {
        switch (index) {
            case 0:
                return this;
            case 1:
                return null;
            case 2:
                return getSize();
            default:
                throw new RuntimeException(String.valueOf(index));
        }
    }

    public void setValueAt(Object value, int index) {
    }

    /**
     * Counts parents upward, so a row without a parent is at level 0 and the child of a level 2
     * parent is at level 3.
     */
    @Override
    public int getLevel() {
        return getParent() != null ? getParent().getLevel() + 1 : 0;
    }

    @Override
    public Expandable getParent() {
        return parent;
    }

    @Override
    public void setParent(Expandable expandable) {
        this.parent = expandable;
    }

    /**
     * Finds this row's index in its parent and returns the next child. It returns null when the
     * row is last or has no parent.
     */
    @Override
    public Node getNextSibling() {
        Expandable p = getParent();
        if (p == null) return null;
        int index = p.getChildIndex(this);
        if (index + 1 < p.getChildrenCount()) return (Node)p.getChildAt(index + 1);
        return null;
    }

    @Override
    public Node getPreviousSibling() {
        Expandable p = getParent();
        if (p == null) return null;
        int index = p.getChildIndex(this);
        if (index > 0) return (Node)p.getChildAt(index - 1);
        return null;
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

    public void cellUpdated(int column) {

    }

    public void rowUpdated() {

    }

    /**
     * Builds a new MethodIdFilter on each call, and equal from-ids give equal filters.
     */
    @Override
    public NodeFilter getFilter() {
        return new MethodIdFilter(getFromId());
    }
}
