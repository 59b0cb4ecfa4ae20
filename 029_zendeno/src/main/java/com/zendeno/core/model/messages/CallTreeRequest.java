package com.zendeno.core.model.messages;

import com.zendeno.agent.probe.structures.MetricInfo;
import com.zendeno.agent.protocol.Request;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.heap2.ViewFilter;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ViewMode;
import com.zendeno.core.model.messages.requests.TreeRequestBase;

import java.util.List;
import java.util.Set;

/**
 * Request for the call tree of one probe's payloads: the probe, the threads (null: all), the
 * metric, the thread states and the view filter.
 */
public class CallTreeRequest extends TreeRequestBase<CallTreeRequest> implements Request {

    private final String probeKey;
    private final Set<ThreadRecord> threads;
    private final MetricInfo metric;
    private final StateFilter stateFilter;
    private final ViewFilter viewFilter;

    public CallTreeRequest(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath, String probeKey,
                           Set<ThreadRecord> threads, MetricInfo metric, StateFilter stateFilter, ViewFilter viewFilter) {
        super(groupingMode, viewMode, framePath, null);
        this.probeKey = probeKey;
        this.threads = threads;
        this.metric = metric;
        this.stateFilter = stateFilter;
        this.viewFilter = viewFilter;
    }

    /**
     * Null when the request names no probe.
     */
    public String probeKey() {
        return probeKey;
    }

    public Set<ThreadRecord> getThreads() {
        return threads;
    }

    public MetricInfo getMetric() {
        return metric;
    }

    /**
     * Null shows all thread states.
     */
    public StateFilter getStateFilter() {
        return stateFilter;
    }

    public ViewFilter getViewFilter() {
        return viewFilter;
    }
}
