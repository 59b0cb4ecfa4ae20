package com.zendeno.core.comm.request;

import com.zendeno.agent.protocol.Request;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.messages.CollectRequest;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ViewMode;

import java.util.List;
import java.util.Set;

/**
 * Request for the call tree of the selected threads (null: all) in the selected thread state.
 */
public class CallTreeRequest implements CollectRequest<CallTreeRequest>, Request {

    private final GroupingMode groupingMode;
    private final ViewMode viewMode;
    private final List<FrameLocation> framePath;
    private final Set<ThreadRecord> threads;
    private final ThreadState selection;

    public CallTreeRequest(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath,
                           Set<ThreadRecord> threads, ThreadState selection) {
        this.groupingMode = groupingMode == null ? GroupingMode.METHOD : groupingMode;
        this.viewMode = viewMode;
        this.framePath = framePath;
        this.threads = threads;
        this.selection = selection == null ? ThreadState.RUNNING : selection;
    }

    @Override
    public GroupingMode groupingMode() {
        return groupingMode;
    }

    @Override
    public ViewMode viewMode() {
        return viewMode;
    }

    @Override
    public List<FrameLocation> framePath() {
        return framePath;
    }

    @Override
    public Set<ThreadRecord> threads() {
        return threads;
    }

    @Override
    public ThreadState selection() {
        return selection;
    }
}
