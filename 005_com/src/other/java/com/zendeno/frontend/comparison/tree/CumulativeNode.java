/*
 * Node context that also carries a total time, next to the call tree root, lookups, session
 * config, filter level and recording type passed to the base class. The total is stored once at
 * construction and only read back.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.snapshot.MethodDescStore;
import com.zendeno.core.snapshot.ValueLookup;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.frontend.view.model.NodeContext;
import com.zendeno.settings.SessionConfig2;

public class CumulativeNode extends NodeContext {
    private long totalTime;

    public CumulativeNode(CallTreeNode2 root, long totalTime, ClassDescRegistry classRef, MethodDescStore methodRef, ValueLookup valueRef, SessionConfig2 sessionConfig, FilterLevel filterLevel, MethodCallRecordingType callRecordingType) {
        super(root, classRef, methodRef, valueRef, sessionConfig, filterLevel, callRecordingType);
        this.totalTime = totalTime;
    }

    public long getTotalTime() {
        return totalTime;
    }
}
