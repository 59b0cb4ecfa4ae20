/*
 * Reads the state of a named recording, hands it to a RecordingSession opened through the store's
 * recording manager, and keeps the options that the session returns. read consumes an event
 * descriptor, counters, side-request objects, events and descriptors in a fixed order, then lets
 * the session finish the recording. sendQuery later asks the same manager for this recording by
 * name, so name must be set by a constructor or by read.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.welneria.framework.task.TaskHandler;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.analysis.ProbeSession;
import com.zendeno.core.client.analysis.data.RecordingSession;
import com.zendeno.core.client.analysis.data.options.RecordingOptions;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.heap2.IoConsumer;
import com.zendeno.core.heap2.ProbedObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

public class RecordingSection extends ProfilingData {
    private final BaseConnection store;
    private String name;
    private RecordingOptions state;
    /**
     * Set only by read, and false until then.
     */
    private boolean hasRecord;

    public RecordingSection(final BaseConnection store) {
        this.store = store;
        // All three option flags start false until read replaces the options.
        this.state = new RecordingOptions(false, false, false);
    }

    public RecordingSection(final BaseConnection store, final String name, final RecordingOptions state) {
        this.store = store;
        this.name = name;
        this.state = state;
    }

    public void sendQuery(final boolean initialSideRequest, final ProgressListener progressListener, final TaskHandler handler, final IoConsumer<ProbedObject> manualSampleConsumer, final IoConsumer<ProbedObject> pointcutConsumer, final IntConsumer objectSink) throws IOException {
        this.store.getRecordingManager().queryRecording(this.name, initialSideRequest, progressListener, handler, manualSampleConsumer, pointcutConsumer, objectSink);
    }

    public boolean hasRecord() {
        return this.hasRecord;
    }

    public boolean isStored() {
        return this.state.isStored();
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void read(final DataReader reader, final int proxyVersion) throws IOException {
        this.name = reader.readUTF();
        // When the flag is false, only the name is consumed and state keeps its previous value.
        if (reader.readBoolean()) {
            // This read and the other entry reads in this method pass Integer.MAX_VALUE as the
            // version rather than proxyVersion.
            final EventDescriptor eventDescriptor = new EventDescriptor(reader, Integer.MAX_VALUE);
            this.hasRecord = reader.readBoolean();
            // offset goes to readEvents, while finishRecording receives only whether it is zero or
            // more.
            final long offset = reader.readLong();
            final long highestIndex = reader.readLong();
            final long manualSampleHash = reader.readLong();
            final long flushCounter = reader.readLong();
            final NodeRegistry.NodeRegistryImpl probeObjectRegistry = new NodeRegistry.NodeRegistryImpl();
            final List<ProbedObject> sideRequestObjects = new ArrayList<ProbedObject>();
            // Side-request objects and the trailing event objects are read with one shared
            // NodeRegistryImpl and the same descriptor.
            while (reader.readBoolean()) {
                sideRequestObjects.add(new ProbedObject(reader, probeObjectRegistry, eventDescriptor, Integer.MAX_VALUE));
            }
            final long lastTimestamp = reader.readLong();
            final List<ProbeEvent> events = new ArrayList<ProbeEvent>();
            final IntList additionalProbeData = new IntArrayList();
            // readEvents fills events and additionalProbeData, and the flag-prefixed objects that
            // follow are appended to the same events list.
            ProbeSession.readEvents(events, additionalProbeData, reader, eventDescriptor, Integer.MAX_VALUE, offset);
            while (reader.readBoolean()) {
                events.add(new ProbedObject(reader, probeObjectRegistry, eventDescriptor, Integer.MAX_VALUE));
            }
            // Descriptors go into the local registry, not into the store.
            ProbeHandler.readDescriptors(reader, probeObjectRegistry);
            final FrontendProbeMetaData recordingProbe = (FrontendProbeMetaData) this.store.getProbeMetaData().get(this.name);
            // The session is opened with highestIndex. The probe metadata comes from a lookup by
            // the recording name and is cast to FrontendProbeMetaData.
            final RecordingSession session = this.store.getRecordingManager().openSession(this.name, eventDescriptor, recordingProbe, highestIndex);
            // When a record is present, the recording state is set before any pending data is
            // read.
            if (this.hasRecord) {
                session.setRecordingState(false, true);
            }
            final long pendingCheckpoint = reader.readLong();
            // A checkpoint of zero or below means no pending data follows. Otherwise the session
            // reads that data from the reader, which is cast to InputStream.
            if (pendingCheckpoint > 0L) {
                session.readPendingData((InputStream) reader, pendingCheckpoint, lastTimestamp);
            }
            // The options returned by finishRecording replace state, and isStored reports from
            // them.
            this.state = session.finishRecording(sideRequestObjects, events, additionalProbeData, lastTimestamp, offset > -1L, manualSampleHash, flushCounter);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean hasResult() {
        return true;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }
}
