/*
 * Holds one name's first-side and second-side values for the allocation comparison table; rows are
 * built by AllocationModel.buildRows and read through the TimingRow getters.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.comparison.base.common.ColumnValue;
import com.zendeno.frontend.result.view.table.ResultRow;
import com.zendeno.frontend.timing.TimingRow;
import com.zendeno.model.SessionConfig;

/**
 *  An aggregated row of the allocation comparison.
 *
 */
public class AllocationRow implements ResultRow, TimingRow
{
    private String name;
    /**
     * Config of the side the row's record was taken from: the first side for rows that start from
     * it, the second side for unmatched second-side records.
     */
    private SessionConfig group;
    /**
     * Each ColumnValue pairs the first and second side's values, with zero where that side had no
     * record.
     */
    private ColumnValue countValue;
    private ColumnValue sizeValue;

    public AllocationRow(String name, SessionConfig group, ColumnValue countValue, ColumnValue sizeValue)
    {
        this.name = name;
        this.group = group;
        this.countValue = countValue;
        this.sizeValue = sizeValue;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ColumnValue getCountValue()
    {
        return countValue;
    }

    @Override
    public ColumnValue getSizeValue()
    {
        return sizeValue;
    }

    @Override
    public SessionConfig getGroup()
    {
        return group;
    }

    @Override
    public String getLabel()
    {
        // The label is the name itself; no subtitle or tooltip is provided.
        return name;
    }

    @Override
    public String getSubtitle()
    {
        return null;
    }

    @Override
    public String getTooltip()
    {
        return null;
    }
}
