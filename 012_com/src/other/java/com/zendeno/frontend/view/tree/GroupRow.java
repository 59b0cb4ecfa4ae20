package com.zendeno.frontend.view.tree;

import com.jidesoft.grid.AbstractExpandableRow;

import javax.swing.Icon;

/**
 * Base class for the expandable rows of the call trace tree.
 */
public abstract class GroupRow extends AbstractExpandableRow implements ElementRow{
    /**
     * The third column shows this ID as stored.
     */
    private Long rowId;

    /**
     * Constructor of this class simply sets the ID.
     *
     * @param rowId unique ID to assign
     */
    protected GroupRow(Long rowId){
        this.rowId = rowId;
    }

    /**
     * Returns the ID of this row.
     *
     * @return created rowID
     */
    public Long getRowId(){
        return rowId;
    }

    /**
     * Each subclass needs to provide its GUI text.
     *
     * @return the GUI text to display
     */
    public abstract String getLabel();

    /**
     * Each subclass must provide an icon apart from the text.
     *
     * @return the icon to display with the GUI text
     */
    public abstract Icon getIcon();

    /**
     * Returns the values of the row based on the column index. The first column is the row itself, the second column
     * is the count of a {@link Countable} row or else the number of children, and the third column is the row ID.
     *
     * @param columnIndex index ot column
     * @return value of row
     */
    public Object getValueAt(int columnIndex){
        switch (columnIndex){
            case 0:
                return this;
            case 1:
                // Countable rows report their own count, which is kept apart from the children
                // list.
                if (this instanceof Countable){
                    return Integer.valueOf(((Countable)this).getCount());
                }
                return Integer.valueOf(getChildrenCount());
            case 2:
                return rowId;
            default:
                // Only three columns exist; any other index fails at once.
                throw new RuntimeException(String.valueOf(columnIndex));
        }
    }

    /**
     * Releases unused capacity; nothing to do at this level.
     */
    public void compact(){
    }
}
