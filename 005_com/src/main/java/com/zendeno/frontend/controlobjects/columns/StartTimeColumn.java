package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.model.HotspotSource;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.Messages2;

/**
 * Shows the time at which the object started.
 */
public class StartTimeColumn extends TimeColumn
{

    public StartTimeColumn(FrontendContext frontEnd)
    {
        super(Messages2.getString("start.time.column"), frontEnd);
    }

    @Override
    public Integer getValue(HotspotSource entry)
    {
        return entry.getStartTime();
    }
}
