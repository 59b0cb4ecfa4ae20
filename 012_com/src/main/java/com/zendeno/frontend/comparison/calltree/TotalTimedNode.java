/*
 * Comparison context that also carries the total time of one snapshot's hotspot data.
 * HotspotComparison stores one per slot and divides by this total when it decides whether a row is
 * significant.
 */
package com.zendeno.frontend.comparison.calltree;

import com.zendeno.core.comm.messages.ContextHolder;
import com.zendeno.core.comm.messages.SessionInfo;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.frontend.comparison.model.ComparisonContext;
import com.zendeno.frontend.classpath.SessionConfig2;

public class TotalTimedNode extends ComparisonContext {
    private long totalTime;

    public TotalTimedNode(CallTreeNode tree, long time, ContextHolder context, SessionInfo pp, SessionConfig2 sessionConfig2) {
        super(tree, context, pp, sessionConfig2);

        this.totalTime = time;
    }

    public long getTotalTime() {
        return totalTime;
    }
}
