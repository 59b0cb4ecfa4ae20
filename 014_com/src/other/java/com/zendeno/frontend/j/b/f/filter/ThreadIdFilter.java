/*
 * Matches every call record made on one thread by comparing the record's thread id with a stored
 * id.
 */
package com.zendeno.frontend.j.b.f.filter;

import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.core.calltree.CallRecord;

public class ThreadIdFilter implements RecordFilter {
    private long threadId;

    public ThreadIdFilter(long threadId) {
        this.threadId = threadId;
    }

    public long getThreadId() {
        return threadId;
    }

    @Override
    public boolean matches(CallRecord rec, ProfileSource source) {
        // The source is not used; only the record's thread id counts.
        return rec.getThreadId() == threadId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ThreadIdFilter))
            return false;
        // Two filters are equal when they hold the same thread id.
        return threadId == ((ThreadIdFilter) obj).threadId;
    }
}
