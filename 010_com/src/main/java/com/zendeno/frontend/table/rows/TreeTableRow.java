/*
 * Base tree table row holding a value and the column model that supplies its cells. getValueAt
 * asks the subclass hook valueFor first and falls back to the column model, keyed by the row's
 * index among its parent's children. Rows can be copied without children, and cascadeRefresh
 * refreshes column models down the first-child chain.
 */
package com.zendeno.frontend.table.rows;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.RootExpandableRow;
import com.zendeno.frontend.view.table.format.CellFormat;

public abstract class TreeTableRow<T> extends DefaultExpandableRow implements Cloneable
{
    private ColumnModel<T> columnModel;
    private T value;

    public TreeTableRow(T value, ColumnModel<T> columnModel)
    {
        this.value = value;
        this.columnModel = columnModel;
    }

    public boolean isSameRow(TreeTableRow row)
    {
        return equals(row);
    }
    
    public T getValue()
    {
        return value;
    }

    public ColumnModel getColumnModel()
    {
        return columnModel;
    }

    /**
     * @param col the column idx.
     */
    @Override
    public final Object getValueAt(int col)
    {
        ColumnDefinition cd = columnModel.getColumn(col);
        Object value = valueFor(cd);
        
        if(value == null)
        {
            // A row without a parent uses index 0; e.g. the third child of its parent queries the
            // column model with index 2.
            int rowIdx = getParent() != null ? ((Expandable) getParent()).getChildIndex(this) : 0;
            value = columnModel.getValueAt(rowIdx, col, getValue());
        }
        
        return value;
    }

    /**
     * The default returns null so every column falls through to the column model.
     */
    protected Object valueFor(ColumnDefinition cd) 
    {
        return null;
    }

    protected ColumnModel findColumnModel()
    {
        TreeTableRow p = this;
        
        // Climbs until the parent is a RootExpandableRow and returns that top-level ancestor's
        // model; every row on the way up must be a TreeTableRow for the cast to hold.
        while(!(p.getParent() instanceof RootExpandableRow))
        {
            p = (TreeTableRow) p.getParent();
        }

        return p.getColumnModel();
    }

    public CellFormat getCellFormat()
    {
        return columnModel.getCellFormat(getValue());
    }

    public String getDisplayText()
    {
        return null;
    }
    
    public TreeTableRow copyWithoutChildren()
    {
        try
        {
            TreeTableRow copy = (TreeTableRow) clone();
            copy.setChildren(null);
            return copy;
        }
        catch(CloneNotSupportedException ex)
        {
            // A failed clone is rethrown unchecked, so callers handle no checked exception.
            throw new RuntimeException(ex);
        }
    }
    
    public void cascadeRefresh()
    {
        if(hasChildren())
        {
            // only the first child row is refreshed, continuing down its first-child path
            boolean pathToFirstHasBeenFound = false;
            for(Object child : getChildren())
            {
                if(child instanceof TreeTableRow)
                {
                    TreeTableRow childRow = (TreeTableRow) child;

                    if(!pathToFirstHasBeenFound)
                    {
                        childRow.columnModel.refresh();
                        pathToFirstHasBeenFound = true;
                        // Recursion depth equals the length of the first-child chain; later
                        // siblings at each level are skipped.
                        childRow.cascadeRefresh();
                    }
                }
            }
        }
    }
}
