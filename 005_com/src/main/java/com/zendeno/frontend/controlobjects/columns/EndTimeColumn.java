package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.model.HotspotSource;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

/**
 * Shows the end time, where 0 means the object has not finished.
 */
public class EndTimeColumn extends TimeColumn
{
    public EndTimeColumn(FrontendContext frontEnd)
    {
        super(FrontendMessages.getMessage("end.time.column"), frontEnd);
    }

    @Override
    public Integer getValue(HotspotSource entry)
    {
        return entry.getEndTime();
    }
}
