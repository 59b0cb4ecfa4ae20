/*
 * Table model for the dominator view that links the presenter to a DominatorTreeModel and supplies
 * DominatorTableRows as its row model.
 */
package com.zendeno.frontend.biggestobjects.grouping;

import com.zendeno.frontend.display.base.table.ObjectTableModelBase;
import com.zendeno.frontend.display.base.table.TableRowModel;

public class DominatorTableModel extends ObjectTableModelBase
{
    public DominatorTableModel( HeapViewPresenter objectSet, DominatorTreeModel outgoingTreeModel )
    {
        super( objectSet, outgoingTreeModel );
    }

    @Override
    protected TableRowModel createRowModel()
    {
        return new DominatorTableRows( this );
    }
}
