/*
 * Extends the base request with a maximum count that writeTo appends after the base fields. The
 * boolean constructor turns its flag into a count and delegates to the int constructor. The two
 * shorter constructors pass null threads, method and paths with scope ALL, and leave maxCount at
 * its initial 0.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class LimitedRequest extends AbstractRequest2<LimitedRequest> {
    private int maxCount = 0;

    public LimitedRequest(AggregationLevel context, List<ObjectLocation> path, Set<ThreadRecord> threads, CallTreeNode2 selectedMethod, List<CallTreeNode2> paths, CallTreeScope scope, boolean pathsReciprocal) {
        // pathsReciprocal true becomes maxCount 10000, false becomes 0.
        this(context, path, threads, selectedMethod, paths, scope, pathsReciprocal ? 10000 : 0);
    }

    public LimitedRequest(AggregationLevel context, List<ObjectLocation> path, Set<ThreadRecord> threads, CallTreeNode2 selectedMethod, List<CallTreeNode2> paths, CallTreeScope scope, int maxCount) {
        super(context, threads, selectedMethod, paths, scope, path);
        this.maxCount = maxCount;
    }

    public LimitedRequest(AggregationLevel context, List<ObjectLocation> path, int limit) {
        super(context, null, null, null, CallTreeScope.ALL, path);
        // Stores limit in the inherited limit field; maxCount keeps its initial 0.
        this.limit = limit;
    }

    public LimitedRequest(AggregationLevel context, List<ObjectLocation> path, ThreadRef threadId) {
        super(context, null, null, null, CallTreeScope.ALL, path);
        // Assigns threadId to the inherited scope field once the base constructor has run.
        this.scope = threadId;
    }

    @Override
    public void writeTo(DataCursor cursor, int version)
            throws IOException {
        // Base fields go first and the count is the last int, so the reader must take it after
        // everything AbstractRequest2 writes.
        super.writeTo(cursor, version);
        cursor.writeInt(this.maxCount);
    }
}
