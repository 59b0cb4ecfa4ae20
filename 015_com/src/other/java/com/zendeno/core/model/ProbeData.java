/*
 * Per-probe container of probe series, entries, samples, events with a timestamp, and tracking
 * states keyed by tracking info. write2 emits the meta data reference, then probes, entries,
 * samples, events and tracking states, in that order. Samples and events add their probe
 * descriptors to a set the caller passes in. read takes the sections in the same order, first
 * building a MetaDataReference from the stream and handing it to probe series, samples and events.
 * Tracking states keep insertion order.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.event.ProbeEvents;
import com.zendeno.agent.probe.structures.MetaDataReference;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.collection.index.IdTranslator;
import com.zendeno.agent.util.collection.index.IndexedSet;
import com.zendeno.core.model.data.ProbeEntry;
import com.zendeno.core.model.data.TrackingState;
import com.zendeno.core.model.data.TrackingStateFactory;
import com.zendeno.core.recording.ClassControlObject;
import com.zendeno.core.server.agent.AgentConnection;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProbeData {
    private List<ProbeSeries> probes = new ArrayList<ProbeSeries>();
    private List<ProbeEntry> entries = new ArrayList<ProbeEntry>();
    /**
     * Null until set or read, and a null list is written as a count of 0.
     */
    private ArrayList<ClassControlObject> samples;
    private ArrayList<ProbeEvent> events;
    /**
     * Written just before the events but read back only from version 61.
     */
    private long timestamp;
    private FrontendProbeMetaData metaData;
    /**
     * A LinkedHashMap, so states are written in the order they were put.
     */
    private LinkedHashMap<TrackingInfo, TrackingState> trackingStates = new LinkedHashMap<TrackingInfo, TrackingState>();

    public ProbeData() {
    }

    public ProbeData(FrontendProbeMetaData metaData) {
        this.metaData = metaData;
    }

    public FrontendProbeMetaData getMetaData() {
        return metaData;
    }

    public List<ProbeSeries> getProbes() {
        return probes;
    }

    public List<ProbeEntry> getEntries() {
        return entries;
    }

    public ArrayList<ClassControlObject> getSamples() {
        return samples;
    }

    public void setSamples(ArrayList<ClassControlObject> samples) {
        this.samples = samples;
    }

    public ArrayList<ProbeEvent> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<ProbeEvent> events) {
        this.events = events;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public LinkedHashMap<TrackingInfo, TrackingState> getTrackingStates() {
        return trackingStates;
    }

    public void putAllStates(LinkedHashMap<TrackingInfo, TrackingState> states) {
        // States whose keys already exist are overwritten by the incoming ones.
        trackingStates.putAll(states);
    }

    public void write2(DataOutput stream, IndexedSet<ProbeDescriptor> container)
            throws IOException {
        // write2 needs meta data, which only the second constructor sets.
        if (metaData == null) {
            throw new IllegalStateException("Meta data has not been set");
        }
        // The reference comes first, matching read, which builds a MetaDataReference from the
        // stream before anything else.
        MetaDataReference.write(metaData, stream);
        writeProbes(stream);
        writeEntries(stream);
        writeSamples(stream, container);
        writeEvents(stream, container);
        writeTrackingStates(stream);
    }

    private void writeProbes(DataOutput stream) throws IOException {
        stream.writeInt(probes.size());
        for (ProbeSeries probe : probes) {
            probe.write(stream);
        }
    }

    private void writeEntries(DataOutput stream) throws IOException {
        stream.writeInt(entries.size());
        for (ProbeEntry entry : entries) {
            entry.write(stream);
        }
    }

    private void writeSamples(DataOutput stream, IndexedSet<ProbeDescriptor> container)
            throws IOException {
        if (samples != null) {
            stream.writeInt(samples.size());
            for (ClassControlObject sample : samples) {
                // Each sample adds its descriptors to the shared container that SessionData writes
                // afterwards.
                sample.write(stream, metaData, container, false);
            }
        } else {
            stream.writeInt(0);
        }
    }

    private void writeEvents(DataOutput stream, IndexedSet<ProbeDescriptor> container) throws IOException {
        // The timestamp is always written, while readers below version 61 do not consume it.
        stream.writeLong(timestamp);

        if (events != null) {
            stream.writeInt(events.size());
            for (ProbeEvent event : events) {
                event.write(stream, null, metaData != null ? metaData.getEventMetaData() : null, container);
            }
        } else {
            stream.writeInt(0);
        }
    }

    private void writeTrackingStates(DataOutput stream) throws IOException {
        stream.writeInt(trackingStates.size());
        for (Map.Entry<TrackingInfo, TrackingState> entry : trackingStates.entrySet()) {
            // write the key
            TrackingInfo info = entry.getKey();
            // Each entry is written as the key, then the state's target, then the state itself.
            info.write(stream);

            // write the value
            TrackingState state = entry.getValue();
            state.getTarget().write(stream);

            state.write(stream);
        }
    }

    /**
     * read appends to probes, entries and tracking states but replaces samples and events, so
     * reading twice accumulates the first three.
     */
    public void read(DataInput stream, int version, IdTranslator handler,
            AgentConnection serverConnection) throws IOException {
        MetaDataReference reference = new MetaDataReference(stream, version);

        readProbes(stream, version, serverConnection, reference);
        readEntries(stream, version, serverConnection);
        readSamples(stream, version, serverConnection, reference);
        readEvents(stream, version, handler, serverConnection, reference);
        // Tracking states exist only from version 32.
        if (version >= 32) {
            readTrackingStates(stream, version, serverConnection);
        }
    }

    private void readProbes(DataInput stream, int version,
            AgentConnection serverConnection, MetaDataReference reference) throws IOException {
        int size = stream.readInt();
        for (int i = 0; i < size; ++i) {
            ProbeSeries probe = new ProbeSeries();
            // Every series gets a fresh ProbeSeries and the shared reference.
            probe.read(stream, version, serverConnection, reference);
            probes.add(probe);
        }
    }

    private void readEntries(DataInput stream, int version,
            AgentConnection serverConnection)
            throws IOException {
        int size = stream.readInt();
        for (int i = 0; i < size; ++i) {
            entries
                    .add(ProbeEntry.read(stream, version, serverConnection));
        }
    }

    private void readSamples(DataInput stream, int version,
            AgentConnection serverConnection, MetaDataReference reference) throws IOException {
        int size = stream.readInt();
        // A new list replaces any earlier samples, even when the count is 0.
        samples = new ArrayList<ClassControlObject>();
        for (int i = 0; i < size; ++i) {
            ClassControlObject sample = new ClassControlObject(0);
            sample.read(stream, serverConnection, reference, version);
            samples.add(sample);
        }
    }

    private void readEvents(DataInput stream, int version, IdTranslator handler,
            AgentConnection serverConnection, MetaDataReference reference) throws IOException {
        // Before version 61 there is no timestamp, so the previous value stays.
        if (version >= 61) {
            timestamp = stream.readLong();
        }

        int size = stream.readInt();
        events = new ArrayList<ProbeEvent>();
        for (int i = 0; i < size; ++i) {
            events.add(ProbeEvents.read(stream, handler,
                    serverConnection, reference, version));
        }
    }

    private void readTrackingStates(DataInput stream, int version,
            AgentConnection serverConnection)
            throws IOException {
        int size = stream.readInt();
        for (int i = 0; i < size; ++i) {
            // read the key
            TrackingInfo info = new TrackingInfo();
            info.read(stream, version);

            // read the value
            TrackingState state = TrackingStateFactory.create(stream,
                    serverConnection);
            state.read(stream, version);

            // A key read twice keeps the later state.
            trackingStates.put(info, state);
        }
    }
}
