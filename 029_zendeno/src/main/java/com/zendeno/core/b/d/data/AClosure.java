/*
 * Extends ProbeStore so that every descriptor passed to addSize is first written to the stream,
 * after a tag byte, before the superclass records it.
 */
package com.zendeno.core.b.d.data;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.recording.EventRecorder.AbstractTempWriter;
import com.zendeno.agent.probe.recording.ProbeStore;

import java.io.DataOutputStream;
import java.io.IOException;

class AClosure extends ProbeStore {
    final DataOutputStream stream;

    AClosure(AbstractTempWriter writer, DataOutputStream stream) {
        super();
        this.stream = stream;
    }

    @Override
    protected void addSize(ProbeDescriptor descriptor) throws IOException {
        // tag preceding each serialized probe descriptor
        this.stream.writeByte(101);
        descriptor.write(this.stream);
        // The superclass bookkeeping runs only after both writes succeed, so an IOException from
        // the stream leaves this descriptor unrecorded.
        super.addSize(descriptor);
    }
}
