package com.zendeno.core.b.connection;

import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.heap2.FrameRef;

/**
 * The descriptor of a frame of a cumulated class: such frames stand for what they cumulate, which
 * their method name carries.
 */
public class CumulatedDescriptor implements Descriptor {

    private final FrameRef frameRef;

    public CumulatedDescriptor(FrameRef frameRef) {
        this.frameRef = frameRef;
    }

    @Override
    public String getDescription() {
        return frameRef.getMethodName();
    }
}
