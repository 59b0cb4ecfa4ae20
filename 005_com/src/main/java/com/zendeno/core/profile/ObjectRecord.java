/*
 * Thread state series that stops at the first dead state and records the thread's end time from
 * it.
 */
package com.zendeno.core.profile;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadStatus2;

public class ObjectRecord extends ValueHolder<ThreadRecord>
{
    private boolean done;

    public ObjectRecord(ThreadRecord record)
    {
        super(record);
    }

    public ObjectRecord(long threadId)
    {
        // Placeholder record for a thread known only by its id.
        this(new ThreadRecord(threadId, "unknown", ""));
    }

    @Override
    protected boolean shouldKeep(long state, long stateTime, int time)
    {
        // There can only exist one dead record for a thread.
        if (done) return false;

        if (state == ThreadStatus2.DEAD.getId())
        {
            done = true;
            // Casting before multiplying avoids int overflow: time 300000 becomes 3000000000.
            getRecord().setEndTime((long) time * 10000L);
            return false;
        }

        // Skip redundant records.
        if (state == stateTime) return false;

        return true;
    }

    public ThreadRecord getRecord()
    {
        return getValue();
    }
}
