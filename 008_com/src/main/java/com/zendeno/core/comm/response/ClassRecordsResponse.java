/*
 * Reads a sequence of ThreadStateSeries records from the profiler stream after the base result
 * fields, keeping only those that report themselves valid, and exposes the live list to callers.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.model.ThreadStateSeries;

import java.io.IOException;
import java.util.ArrayList;

public class ClassRecordsResponse extends CommResult
{
    private ArrayList<ThreadStateSeries> classRecords = new ArrayList();

    public ClassRecordsResponse()
    {
    }

    public ArrayList<ThreadStateSeries> getClassRecords()
    {
        return classRecords;
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException
    {
        super.read(in);
        while (in.readBoolean())
        {
            ThreadStateSeries threadStateSeries = new ThreadStateSeries();
            threadStateSeries.read(in);
            // Each series is read in full before the validity check, so invalid ones are dropped
            // without leaving the stream out of step.
            if (threadStateSeries.isValid())
                classRecords.add(threadStateSeries);
        }
    }

    @Override
    public boolean isSelfContained()
    {
        return true;
    }

    @Override
    public boolean isStreamed()
    {
        return true;
    }

}
