/*
 * Adds a start value, an end value and a count to the entry list held by ClassInfoList. The error
 * form leaves all three at 0.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.calltree.BaseTreeModel;

import java.util.List;

public class SampleResponse extends ClassInfoList {
    private long start;
    private long end;
    private int count;

    public SampleResponse(List<BaseTreeModel> entries, long start, long end, int count) {
        super(entries);
        this.start = start;
        this.end = end;
        this.count = count;
    }

    public SampleResponse(Throwable th) {
        super(th);
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getCount() {
        return count;
    }
}
