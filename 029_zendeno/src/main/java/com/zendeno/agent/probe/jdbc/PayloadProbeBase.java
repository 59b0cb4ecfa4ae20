/*
 * Holds a list of probe events and stores it as a probe's special data. The format is the event
 * metadata, then each event preceded by true, then false as a terminator, and it is read back in
 * the same format. Subclasses such as ConnectionLeakProbe filter the list in clear.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.PoolIdProvider;
import com.zendeno.agent.probe.recording.ProbeStore;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.ProbeStructure;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Special data that holds a list of probe events.
 */
public class PayloadProbeBase implements ProbeBase.SpecialDataIo {

    protected List<BaseProbeEvent> payloads = new ArrayList<>();

    @Override
    public void readSpecial(DataInput in, Long2LongMap idRemapper, NodeRegistry nodeRegistry, int minorVersion) throws IOException {
        // Data from minor versions before 47 carries no list, so nothing is read and the list is
        // left unchanged. Events that are read are appended to any already held.
        if (minorVersion >= 47) {
            EventDescriptor eventDescriptor = new EventDescriptor(in, minorVersion);
            while (in.readBoolean()) {
                DurationProbeEvent payloadProbeEvent = DurationProbeEvent.readEvent(in, idRemapper, nodeRegistry, eventDescriptor, minorVersion);
                payloads.add(payloadProbeEvent);
            }
        }
    }

    @Override
    public void writeSpecial(DataOutputStream out, EventRecorder.EventConsumer eventConsumer, ProbeStructure probeStructure, ProbeStore probeStore, long timestamp) throws IOException {
        EventDescriptor.writeEventMetaData(probeStructure, out);
        for (BaseProbeEvent payloadProbeEvent: payloads) {
            // Each event is dispatched to the store before it is written. A null eventConsumer
            // only skips handing the event on.
            payloadProbeEvent.dispatch(probeStore);
            out.writeBoolean(true);
            payloadProbeEvent.writeTo(out, probeStructure, PoolIdProvider.NONE);
            if (eventConsumer != null) {
                eventConsumer.accept(payloadProbeEvent);
            }
        }
        out.writeBoolean(false);
    }

    @Override
    public void clear() {
    }


    /**
     * Returns the live list rather than a copy, so changes made by callers affect what
     * writeSpecial writes.
     */
    public List<BaseProbeEvent> getPayloads() {
        return payloads;
    }

}
