/*
 * Time column whose cells show a probed object's start time in seconds, formatted by the renderer
 * that TimeColumn builds.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

public class StartTimeColumn extends TimeColumn
{

    public StartTimeColumn(FrontendContext frontEnd)
    {
        super(FrontendMessages.getMessage("start.time.column"), frontEnd);
    }

    @Override
    public Integer getValue(ProbedObject entry)
    {
        return entry.getStartSeconds();
    }
}
