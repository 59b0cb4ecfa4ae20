/*
 * Time column whose cells show a probed object's end time in seconds, formatted by the renderer
 * that TimeColumn builds.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

public class EndTimeColumn extends TimeColumn
{
    public EndTimeColumn(FrontendContext frontEnd)
    {
        super(FrontendMessages.getMessage("end.time.column"), frontEnd);
    }

    @Override
    public Integer getValue(ProbedObject entry)
    {
        return entry.getEndSeconds();
    }
}
