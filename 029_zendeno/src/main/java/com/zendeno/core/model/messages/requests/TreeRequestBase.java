package com.zendeno.core.model.messages.requests;

import com.zendeno.agent.protocol.Request;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.TreeRequest;
import com.zendeno.core.messages.ViewMode;
import com.zendeno.core.model.messages.ClassFilter;

import java.util.List;

/**
 * What every allocation tree request carries: how frames are grouped, the view mode, the frame
 * path the view starts at and the class filter.
 */
public abstract class TreeRequestBase<T extends TreeRequestBase<T>> implements TreeRequest<T>, Request {

    private final GroupingMode groupingMode;
    private final ViewMode viewMode;
    private final List<FrameLocation> framePath;
    private final ClassFilter classFilter;

    protected TreeRequestBase(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath, ClassFilter classFilter) {
        this.groupingMode = groupingMode == null ? GroupingMode.METHOD : groupingMode;
        this.viewMode = viewMode;
        this.framePath = framePath;
        this.classFilter = classFilter;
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

    /**
     * Null, like a disabled filter, counts all classes.
     */
    public ClassFilter classFilter() {
        return classFilter;
    }
}
