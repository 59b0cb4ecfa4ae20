/*
 * Holds a Frame, a done flag and an IdLookup of NodeInfo, all set from outside rather than read
 * from the packet. The inherited readFrom fills only the header fields.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.common.structure.lookup.IdLookup;
import com.zendeno.core.model.Frame;
import com.zendeno.core.model.NodeInfo;

public class RequestResponse extends BaseResponse {
    private Frame frame;
    private boolean done = false;
    private IdLookup<NodeInfo> source;

    /**
     * Leaves frame null; done stays false until setDone is called.
     */
    public RequestResponse(IdLookup<NodeInfo> source) {
        this.source = source;
    }

    public RequestResponse(Frame frame_, IdLookup<NodeInfo> source) {
        this.frame = frame_;
        this.source = source;
    }

    public Frame getFrame() {
        return frame;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }
}
