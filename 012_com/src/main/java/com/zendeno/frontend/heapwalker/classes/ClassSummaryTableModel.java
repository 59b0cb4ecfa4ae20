/*
 * Adapts class heap statistics to the object table. Each row is a ClassHeapStats, and the name,
 * instance count and size columns read straight from it. Names are resolved through the names
 * source of the owning frontend window's main panel, and no row is treated as a summary row.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.core.data.ClassHeapStats;

import javax.swing.table.TableCellRenderer;

public class ClassSummaryTableModel extends ObjectTableModel
{

    private boolean showsTotals;

    private ClassesView.ClassesPanel owner;

    public ClassSummaryTableModel(ClassesView.ClassesPanel view, boolean showNumbers)
    {
        super(view);
        owner = view;
        showsTotals = showNumbers;
    }

    public TableCellRenderer getColumnRenderer(int columnIndex)
    {
        // When totals are shown, column 0 gets null here instead of the inherited renderer; every
        // other column keeps the inherited one.
        if (showsTotals && columnIndex == 0)
        {
            return null;
        }

        return super.getColumnRenderer(columnIndex);
    }

    protected boolean isSummaryRow(Object row)
    {
        return false;
    }

    protected String getClassName(Object row)
    {
        // The cast chain assumes the panel's context is a FrontendWindow; any other context throws
        // ClassCastException.
        return ((ClassHeapStats)row).getName(
            ((com.zendeno.frontend.FrontendWindow)(owner.getContext())).getMainPanel().getNames());
    }

    protected long getInstanceTotal(Object row)
    {
        return ((ClassHeapStats)row).getInstanceCount();
    }

    protected long getSizeTotal(Object row)
    {
        return ((ClassHeapStats)row).getSize();
    }

    protected String getColumnName()
    {
        return "Name";
    }
}
