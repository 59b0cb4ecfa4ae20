/*
 * Column showing the additional value stored at a fixed index of each probed object, described by
 * a ValueDescriptor. The header comes from the descriptor's name and the column type comes from
 * AbstractProbeView.toValueKind. The column cannot be sorted.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.agent.probe.structures.ValueDescriptor;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.k.h.probe.AbstractProbeView;

public class ValueColumn extends ObjectColumn
{
    private int index;
    private ValueDescriptor probe;

    public ValueColumn(int index, ValueDescriptor probe)
    {
        super(probe.getName());
        this.index = index;
        this.probe = probe;
        // Only string values start in ascending order.
        setAscending(probe.isString());
        initialize();
    }

    @Override
    public boolean isSortable()
    {
        return false;
    }

    @Override
    public Object getValue(ProbedObject entry)
    {
        // Objects without a value at this index show an empty cell instead of failing.
        return entry.getAdditionalDataAt(index);
    }

    @Override
    public ColumnType getType()
    {
        return AbstractProbeView.toValueKind(probe);
    }

    @Override
    protected int getDefaultWidth()
    {
        return 150;
    }

    @Override
    protected int getDisplayPriority()
    {
        // String values get priority -1, the same as TextColumn; every other value kind gets 5.
        return probe.isString() ? -1 : 5;
    }
}
