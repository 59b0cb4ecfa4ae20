package com.zendeno.core.model.messages;

import com.zendeno.agent.protocol.Request;
import com.zendeno.core.heap2.FrameLocation;

import java.util.Collections;
import java.util.List;

/**
 * A request naming one node of the last allocation tree by its path of frames from the root.
 */
public class PathRequest implements Request {

    private final List<FrameLocation> path;

    public PathRequest(List<FrameLocation> path) {
        this.path = path == null ? Collections.<FrameLocation>emptyList() : path;
    }

    public List<FrameLocation> path() {
        return path;
    }
}
