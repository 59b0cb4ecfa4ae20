package com.zendeno.core.b.connection;

import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.heap2.FrameRef;

/**
 * Stands for the cumulation class of a frame when the class registry has no entry for it: the
 * frame is described by its class.
 */
public class CumulationClassDescriptor implements Descriptor {

    private final FrameRef frameRef;

    public CumulationClassDescriptor(FrameRef frameRef) {
        this.frameRef = frameRef;
    }

    @Override
    public String getDescription() {
        return frameRef.getClassName();
    }
}
