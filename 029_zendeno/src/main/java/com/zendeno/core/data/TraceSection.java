/*
 * Reads a named trace: an event descriptor, flags and counters, a byte-tagged event stream, probe
 * descriptors and a call tree. It then hands the events to a RecordingSession opened through the
 * store's recording manager and keeps the options that the session returns. collect later queries
 * that manager by the same name, passing each event to the consumer. hasEvents and hasTimestamps
 * report from those options, which start with every flag false.
 */
package com.zendeno.core.data;

import com.welneria.framework.task.TaskHandler;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.client.analysis.data.RecordingSession;
import com.zendeno.core.client.analysis.data.options.RecordingOptions;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.heap2.CallTreeBuilder;
import com.zendeno.core.heap2.IoConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TraceSection extends ProfilingData {
    private final BaseConnection store;
    private String name;
    private RecordingOptions state;
    private boolean recording;

    public TraceSection(final BaseConnection store) {
        this.store = store;
        this.state = new RecordingOptions(false, false, false);
    }

    public TraceSection(final BaseConnection store, final String name, final RecordingOptions state) {
        this.store = store;
        this.name = name;
        this.state = state;
    }

    /**
     * Events are fetched by name, so name must be set by a constructor or by read first.
     */
    public void collect(final ProgressListener progressListener, final TaskHandler handler, final IoConsumer<ProbeEvent> consumer) throws IOException {
        this.store.getRecordingManager().queryEvents(this.name, progressListener, handler, true, consumer);
    }

    public boolean isRecording() {
        return this.recording;
    }

    public boolean hasEvents() {
        return this.state.hasEvents();
    }

    public boolean hasTimestamps() {
        return this.state.hasTimestamps();
    }

    public String getName() {
        return this.name;
    }

    public CallTreeBuilder getContext() {
        return this.store.getCallTreeBuilder();
    }

    @Override
    public void read(final DataReader reader, final int proxyVersion) throws IOException {
        this.name = reader.readUTF();
        // When the flag is false, only the name is consumed and the previous state stays.
        if (reader.readBoolean()) {
            final EventDescriptor eventDescriptor = new EventDescriptor(reader, Integer.MAX_VALUE);
            this.recording = reader.readBoolean();
            // Read here only to be passed on to finishTrace.
            final boolean hasCallTree = reader.readBoolean();
            final long offset = reader.readLong();
            final long highestIndex = reader.readLong();
            final long manualSampleHash = reader.readLong();
            final long flushCounter = reader.readLong();
            final FrontendProbeMetaData recordingProbe = (FrontendProbeMetaData) this.store.getProbeMetaData().get(this.name);
            // The session is opened with offset, while highestIndex and manualSampleHash go to
            // finishTrace.
            final RecordingSession session = this.store.getRecordingManager().openSession(this.name, eventDescriptor, recordingProbe, offset);
            final NodeRegistry.NodeRegistryImpl probeObjectRegistry = new NodeRegistry.NodeRegistryImpl();
            // Events are read with this registry, which holds whatever the 103 and 104 records
            // before them left in it.
            final NodeRegistry.AdditionalDataRegistry additionalDataRegistry = new NodeRegistry.AdditionalDataRegistry(probeObjectRegistry);
            final List<ProbeEvent> probeEvents = new ArrayList<ProbeEvent>();
            byte eventType;
            // 0 ends the stream, 1 is an event, 103 registers an additional value, 104 resets the registry
            while ((eventType = reader.readByte()) != 0) {
                if (eventType == 1) {
                    // Events use the shared descriptor and Integer.MAX_VALUE as the version, not
                    // proxyVersion.
                    final ProbeEvent event = DurationProbeEvent.readEvent(reader, null, additionalDataRegistry, eventDescriptor, Integer.MAX_VALUE);
                    probeEvents.add(event);
                } else if (eventType == 103) {
                    final int id = reader.readInt();
                    final String value = reader.readUTF();
                    // The string is resolved through the session before it is stored under its id.
                    additionalDataRegistry.put(id, session.resolveValue(value));
                } else {
                    // Any other tag stops the read with an IOException, because the stream cannot
                    // be parsed past it.
                    if (eventType != 104) {
                        throw new IOException("unknown event store type: " + eventType);
                    }
                    additionalDataRegistry.clear();
                }
            }
            // Descriptors go to the local registry. The call tree after them goes into the store's
            // shared CallTreeBuilder and is read with the real proxyVersion.
            ProbeHandler.readDescriptors(reader, probeObjectRegistry);
            this.getContext().readTree(reader, proxyVersion, null);
            // The recording state is set before pending events are read and the trace is finished.
            if (this.recording) {
                session.setRecordingState(true, false);
            }
            final long pendingCheckpoint = reader.readLong();
            // Pending events follow only for a positive checkpoint. They are read from the reader
            // cast to InputStream, together with flushCounter.
            if (pendingCheckpoint > 0L) {
                session.readPendingEvents((InputStream) reader, pendingCheckpoint, flushCounter);
            }
            // The options from finishTrace replace state, and hasEvents and hasTimestamps report
            // from them.
            this.state = session.finishTrace(probeEvents, flushCounter, hasCallTree, highestIndex, manualSampleHash);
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
