/*
 * Base for columns that read one entry of a probed object's per-statistic sums, picked by the
 * index given at construction, and whose totals the grid calculates.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public abstract class StatColumn extends ObjectColumn
{
    private int statIndex;

    protected StatColumn(int statIndex, String displayName, String base)
    {
        // The header joins the display text of the statistic name and the column label; trim
        // removes the edge space left when either part is blank.
        super((ListUtil.toDisplayText(displayName) + " " + base).trim());
        this.statIndex = statIndex;
    }

    protected ControlObjectInfo.Sums getStat(ProbedObject object)
    {
        return object.getSums(statIndex);
    }

    @Override
    public ColumnBase.TotalMode getKind()
    {
        return ColumnBase.TotalMode.CALCULATE;
    }
}
