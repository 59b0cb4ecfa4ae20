/*
 * Abstract base for grid columns whose rows are PhasePause records.
 */
package com.zendeno.frontend.phase.column;

import com.zendeno.agent.gc.records.PhasePause;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public abstract class PhaseColumn extends ColumnBase<PhasePause>
{

    public PhaseColumn(String name)
    {
        super(name);
    }

}
