/*
 * Bar column for the model's primary value, with the primary exclusive value as the bar maximum
 * and the primary total in the aggregate row. Its default width comes from the model's secondary
 * column value, and its row height factor is -1.
 */
package com.zendeno.frontend.summaryview.columns;

import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.summaryview.CountSizeTableModel;

public class TimeColumn extends CostColumn
{
    public TimeColumn(String name, CountSizeTableModel model)
    {
        super(name, model);
    }

    @Override
    protected long getInclusiveValue(ObjectStats p)
    {
        return getModel().getPrimaryValue(p);
    }

    @Override
    protected long getExclusiveValue(ObjectStats p)
    {
        return getModel().getPrimaryExclusiveValue(p);
    }

    @Override
    protected long getTotalValue()
    {
        return getModel().getPrimaryTotal();
    }

    @Override
    protected int getRowHeightFactor()
    {
        return -1;
    }

    @Override
    protected int getDefaultWidth()
    {
        return getModel().getSecondaryColumn();
    }
}
