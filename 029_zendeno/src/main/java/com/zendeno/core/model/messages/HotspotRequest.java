package com.zendeno.core.model.messages;

import com.zendeno.agent.probe.structures.MetricInfo;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.heap2.ViewFilter;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ViewMode;

import java.util.List;
import java.util.Set;

/**
 * Request for the hot spots of one probe's payloads; it carries the same selection as a payload
 * call tree request.
 */
public class HotspotRequest extends CallTreeRequest {

    public HotspotRequest(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath, String probeKey,
                          Set<ThreadRecord> threads, MetricInfo metric, StateFilter stateFilter, ViewFilter viewFilter) {
        super(groupingMode, viewMode, framePath, probeKey, threads, metric, stateFilter, viewFilter);
    }
}
