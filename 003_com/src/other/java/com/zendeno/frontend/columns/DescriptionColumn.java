/*
 * Highlighted string column that shows each record's description; the showTotals flag sets both
 * its preferred width and whether it is grouped.
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.data.ProbeRecord;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.controlobjects.base.AbstractDataView;
import com.zendeno.frontend.data.model.grid.ColumnKey;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.probeview2.AbstractEventsView;

public class DescriptionColumn extends BaseColumn
{
    private final boolean showTotals;

    public DescriptionColumn(boolean showTotals, AbstractEventsView<?,?> view)
    {
        super(Messages.get("description.column"), view);

        this.showTotals = showTotals;
        setHighlighted(true);
        initialize();
    }

    @Override
    protected boolean isHidden()
    {
        return false;
    }

    @Override
    public String getValue(ProbeRecord bean)
    {
        Object description = bean.getDescription();
        // A null description is shown as the literal text "<null>"; any other value uses its
        // toString.
        return description == null ? "<null>" : description.toString();
    }

    @Override
    public int getPreferredWidth()
    {
        // The width is taken from the data view's row height for the same showTotals setting.
        return AbstractDataView.getRowHeight(showTotals);
    }

    @Override
    protected int getSortPriority()
    {
        return -1;
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.STRING;
    }

    @Override
    public String getColumnKey(ColumnKey key)
    {
        return "description";
    }

    @Override
    public boolean isGrouped()
    {
        // Grouped only when totals are not shown, the reverse of showTotals.
        return !showTotals;
    }
}
