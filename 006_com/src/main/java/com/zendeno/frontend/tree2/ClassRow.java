/*
 * Row for a class shown under a package group; it differs from its parent type only in always
 * using the class icon.
 */
package com.zendeno.frontend.tree2;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.tree.TreeIcons;
import com.zendeno.frontend.history.table.MonitorTableModel;

import javax.swing.Icon;

public class ClassRow extends AggregationRow
{
    public ClassRow(final HeapItemSummary item, final MonitorTableModel m)
    {
        super(item, m);
    }
    
    @Override
    protected Icon getIcon()
    {
        return TreeIcons.callClassIcon;
    }
}
