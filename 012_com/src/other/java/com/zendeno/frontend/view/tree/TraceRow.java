/*
 * Leaf row of the call trace tree built on a signed value record. It implements the table Row
 * interface with read-only cells, keeps a reference to its parent so level and sibling queries can
 * be answered through that parent, and creates a KeyFilter from its end value.
 */
package com.zendeno.frontend.view.tree;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Node;
import com.jidesoft.grid.Row;
import com.zendeno.core.model.SignedValueRecord;
import com.zendeno.frontend.view.filter.KeyFilter;
import com.zendeno.frontend.view.filter.TraceFilter;

/**
 * A leaf row of the call trace tree representing a single trace.
 */
public class TraceRow extends SignedValueRecord implements Row, ElementRow{
    private Expandable parent;

    public boolean isCellEditable(int columnIndex){
        return false;
    }

    /**
     * Column 0 is the row itself, column 1 is left empty for leaves, and column 2 shows the
     * magnitude; any other index throws.
     */
    public Object getValueAt(int columnIndex){
        switch (columnIndex){
            case 0:
                return this;
            case 1:
                return null;
            case 2:
                return Long.valueOf(getMagnitude());
            default:
                throw new RuntimeException(String.valueOf(columnIndex));
        }
    }

    public void setValueAt(Object value, int columnIndex){
        // Cells are not editable.
    }

    public int getLevel(){
        // Adds one per ancestor, recursing up to the root; for example, a row whose parent has no
        // parent gets level 1.
        return this.getParent() != null ? (this.getParent().getLevel() + 1) : 0;
    }

    public Expandable getParent(){
        return parent;
    }

    public void setParent(Expandable parent){
        this.parent = parent;
    }

    public Node getNextSibling(){
        if (this.getParent() == null){
            return null;
        }
        int index = this.getParent().getChildIndex(this);
        // The row's position comes from the parent's child index; at index 2 of 3 children, 2 + 1
        // is not below 3, so null is returned.
        return (index + 1 < this.getParent().getChildrenCount()) ? (Node)this.getParent().getChildAt(index + 1) : null;
    }

    public Node getPreviousSibling(){
        if (this.getParent() == null){
            return null;
        }
        int index = this.getParent().getChildIndex(this);
        return (index > 0) ? (Node)this.getParent().getChildAt(index - 1) : null;
    }

    public ConverterContext getConverterContextAt(int columnIndex){
        return null;
    }

    public EditorContext getEditorContextAt(int columnIndex){
        return null;
    }

    public Class getCellClassAt(int columnIndex){
        return null;
    }

    public TraceFilter createFilter(){
        return new KeyFilter(getEnd());
    }
}
