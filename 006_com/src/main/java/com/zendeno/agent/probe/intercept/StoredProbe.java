package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.agent.probe.payload.DeferrablePayloadInfo;
import com.zendeno.agent.probe.recording.PayloadList;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.ProbeAccumulator;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.ProbeSession;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.heap2.ProbedObject;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Recorder of a probe whose recorded state comes from a snapshot file rather than from recording:
 * read takes it from the snapshot stream of an agent connection in the layout a snapshot session
 * reads (control objects, events, timings, telemetry, trackers and payloads). Placeholder contexts
 * for probes the frontend does not know carry no probe, so no probe-specific data follows.
 */
public class StoredProbe extends ProbeSession {

    private final Int2LongOpenHashMap storedTimings = new Int2LongOpenHashMap();
    private boolean archivedPayloads;

    public StoredProbe(ProbeBase probe, ProbeMetaData metaData, int index, ProbeContext context) {
        super(probe, metaData, index, context);
    }

    /**
     * Reads the fields in the order they were written; every version check must match the writer.
     * Before version 69 state times are shifted by the connection's start time (in 10000ths).
     */
    public EventDescriptor read(DataReader in, Long2LongMap remapper, AbstractConnection connection, int protocolVersion)
            throws IOException {
        EventDescriptor descriptor = new EventDescriptor(in, protocolVersion);
        if (protocolVersion >= 69) {
            in.readBoolean();
            in.readBoolean();
            lastSnapshotOffset = in.readLong();
            hasPendingEvents = in.readBoolean();
            in.readLong();
            startCounter = in.readLong();
            stopCounter = in.readLong();
        }

        int startShift = (int) (connection.getStartTime() / 10000L);
        while (in.readBoolean()) {
            ControlObjectInfo info = new ControlObjectInfo(in, connection, descriptor, protocolVersion);
            if (protocolVersion < 69) {
                info.addToStateTimes(startShift);
            }
            descriptors.put(info.getId(), info);
        }

        pendingRemovals = new ArrayList();
        if (protocolVersion < 69) {
            currentBatch = PayloadList.create(this);
            while (in.readBoolean()) {
                ProbedObject probedObject = new ProbedObject(in, connection, descriptor, protocolVersion);
                probedObject.addToStateTimes(startShift);
                pendingRemovals.add(probedObject);
            }
            while (in.readBoolean()) {
                currentBatch.add(DurationProbeEvent.readEvent(in, remapper, connection, descriptor, protocolVersion));
            }
            if (protocolVersion >= 61) {
                in.readLong();
            }
        } else {
            readEvents(pendingRemovals, new IntArrayList(), in, descriptor, protocolVersion, lastSnapshotOffset);
        }

        if (protocolVersion >= 38) {
            if (in.readBoolean()) {
                while (in.readBoolean()) {
                    int handleId = in.readInt();
                    storedTimings.put(handleId, in.readLong());
                }
            }
        }

        pendingTelemetryTag = in.readInt();
        telemetry = readTelemetry(in);
        if (protocolVersion >= 32) {
            while (in.readBoolean()) {
                finishedTrackers.add(new ProbeAccumulator(in, protocolVersion));
            }
        }

        // A zero tag ends the payloads; before version 69 payloads of a secondary-payload
        // descriptor are always read with tag 2.
        byte payloadTag;
        while ((payloadTag = in.readByte()) != 0) {
            if (protocolVersion < 69 && descriptor.isSecondaryPayloads()) {
                payloadTag = 2;
            }
            DeferrablePayloadInfo payloadInfo = DeferrablePayloadInfo.create(payloadTag);
            payloadInfo.readFields(in, connection, protocolVersion, false);
            recordPayload(null, payloadInfo);
        }

        if (protocolVersion >= 55) {
            archivedPayloads = in.readBoolean();
        }
        if (protocolVersion >= 68) {
            setSnapshotPending(in.readBoolean());
        }
        return descriptor;
    }

    @Override
    public long getTagByHandleId(int handleId) {
        return storedTimings.get(handleId);
    }

    @Override
    public boolean hasArchivedPayloads() {
        return archivedPayloads;
    }
}
