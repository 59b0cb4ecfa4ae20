/*
 * Bundles a probe's front-end metadata with its probe records, legacy entries, telemetry items,
 * probed objects, events, a timestamp and tracker statistics, and serializes them as one block.
 * write2 emits the event descriptor and then the sections in a fixed order. read parses the
 * descriptor, hands it to the sections that decode probed objects and events, and reads the same
 * sections, skipping parts that older file versions lack. The lists and the tracking map are
 * shared live through the getters, so changes made by callers show up in the next write.
 */
package com.zendeno.core.profile;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.model.LegacyItem;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.core.d.telemetry.ProbeTelemetry;
import com.zendeno.core.d.telemetry.TrackerKind;
import com.zendeno.core.d.telemetry.TrackerStatistics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetaData
{
    /**
     * Set only by the constructor; read does not fill it, so write2 on an instance built with the
     * no-argument constructor throws.
     */
    private FrontendProbeMetaData probe;
    private List<ProbeRecord>  probes = new ArrayList<>();
    private List<LegacyItem>  entries = new ArrayList<>();
    private List<ProbeTelemetry> namedItems = new ArrayList<>();
    /**
     * dataItems and eventData may be null until set or read; the writers then emit a zero count,
     * and read replaces them with fresh lists.
     */
    private List<ProbedObject> dataItems;
    private List<ProbeEvent> eventData;
    private long timestamp;
    /**
     * Insertion order is kept, so tracker entries are written in the order they were put.
     */
    private LinkedHashMap<TrackingInfo, TrackerStatistics> trackingMap = new LinkedHashMap<>();


    public MetaData()
    {
    }

    public MetaData(FrontendProbeMetaData probe)
    {
        this.probe = probe;
    }

    public FrontendProbeMetaData getProbe()
    {
        return probe;
    }

    public List<ProbeRecord> getProbes()
    {
        return probes;
    }

    public List<LegacyItem> getEntries()
    {
        return entries;
    }

    public List<ProbeTelemetry> getNamedItems()
    {
        return namedItems;
    }

    public List<ProbedObject> getDataItems()
    {
        return dataItems;
    }

    public void setDataItems(List<ProbedObject> dataItems)
    {
        this.dataItems = dataItems;
    }

    public List<ProbeEvent> getEventData()
    {
        return eventData;
    }

    public void setEventData(List<ProbeEvent> eventData)
    {
        this.eventData = eventData;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Keys equal to ones already present replace their statistics but keep their original
     * position.
     */
    public void putAllTracking(LinkedHashMap<TrackingInfo, TrackerStatistics> map)
    {
        trackingMap.putAll(map);
    }

    public LinkedHashMap<TrackingInfo, TrackerStatistics> getTrackingMap()
    {
        return trackingMap;
    }

    public void write2(DataOutput output, Set<ProbeDescriptor> probeMap)
            throws IOException
    {
        // Checked first so that nothing is written for an instance without metadata.
        if(probe == null)
        {
            throw new IllegalStateException("Meta data has not been set");
        }

        // The descriptor goes first because read builds its EventDescriptor from the leading bytes
        // before any section.
        EventDescriptor.writeMetaData(this.probe, output);

        writeProbes(output);

        writeNamedItems(output);

        writeDataItems(output, probeMap);

        writeEventData(output, probeMap);

        writeTrackingMap(output);
    }

    private void writeProbes(DataOutput output)
            throws IOException
    {
        // Each list is prefixed by its size as an int, which the reader uses as its loop count.
        output.writeInt(this.probes.size());
        for(ProbeRecord probe : this.probes)
        {
            probe.write(output);
        }

        // Entries are always written, but read only expects them from version 66.
        output.writeInt(this.entries.size());
        for(LegacyItem entry : this.entries)
        {
            entry.write(output);
        }
    }

    private void writeNamedItems(DataOutput output)
            throws IOException
    {
        output.writeInt(this.namedItems.size());
        for(ProbeTelemetry probe : this.namedItems)
        {
            probe.write(output);
        }
    }

    private void writeDataItems(DataOutput output, Set<ProbeDescriptor> probeMap)
            throws IOException
    {
        if(this.dataItems != null)
        {
            output.writeInt(this.dataItems.size());
            for(ProbedObject item : this.dataItems)
            {
                // Each item is written with this instance's probe metadata.
                item.write(output, this.probe, false);
            }
        }
        else
        {
            output.writeInt(0);
        }
    }

    private void writeEventData(DataOutput output, Set<ProbeDescriptor> probeMap)
            throws IOException
    {
        // The timestamp precedes the count; read only expects it from version 61.
        output.writeLong(this.timestamp);
        if(this.eventData != null)
        {
            output.writeInt(this.eventData.size());
            // Every event must be a BaseProbeEvent or the cast throws ClassCastException; the
            // probe's event metadata and probeMap are passed along for encoding.
            for(ProbeEvent eventData : this.eventData)
            {
                ((BaseProbeEvent)eventData).write(output, null, this.probe != null ? this.probe.getEventMetaData() : null, probeMap);
            }
        }
        else
        {
            output.writeInt(0);
        }
    }

    private void writeTrackingMap(DataOutput output)
            throws IOException
    {
        output.writeInt(this.trackingMap.size());
        for( Map.Entry<TrackingInfo, TrackerStatistics> entry : this.trackingMap.entrySet())
        {
            // Per entry: key, then the statistics kind, then the statistics body, the order
            // readTrackingMap needs to pick the statistics type before reading it.
            entry.getKey().write(output);
            TrackerStatistics statistics = entry.getValue();
            statistics.getKind().write(output);
            statistics.write(output);
        }
    }

    /**
     * The EventDescriptor read here is passed on to the later sections that need it.
     */
    public void read(DataInput input, int fileVersion, Long2LongMap map, ClientBase client)
            throws IOException
    {
        // Consumes the bytes EventDescriptor.writeMetaData wrote; the same object is passed to the
        // probe, data item and event readers.
        EventDescriptor info = new EventDescriptor(input, fileVersion);

        readProbes(input, fileVersion, client, info);

        readNamedItems(input, fileVersion, client);

        readDataItems(input, fileVersion, client, info);

        readEventData(input, fileVersion, map, client, info);

        // Files older than version 32 have no tracking section.
        if(fileVersion >= 32)
        {
            readTrackingMap(input, fileVersion, client);
        }

    }

    private void readProbes(DataInput input, int fileVersion, ClientBase client, EventDescriptor trackingInfo)
            throws IOException
    {
        // Read appends to probes, entries, namedItems and the tracking map without clearing them,
        // so earlier contents stay.
        int probeCount = input.readInt();
        for(int i = 0; i < probeCount; i++)
        {
            ProbeRecord metaData = new ProbeRecord();
            metaData.readRecord(input, fileVersion, client, trackingInfo);
            this.probes.add(metaData);
        }

        // Files older than version 66 carry no legacy entries.
        if(fileVersion >= 66)
        {
            int markerCount = input.readInt();
            for(int i = 0; i < markerCount; ++i)
            {
                this.entries.add(LegacyItem.read(input));
            }
        }
    }

    private void readNamedItems(DataInput input, int fileVersion, ClientBase client)
            throws IOException
    {
        int namedItemCount = input.readInt();
        for(int i = 0; i < namedItemCount; i++)
        {
            this.namedItems.add(ProbeTelemetry.readFrom(input, fileVersion, client));
        }
    }

    private void readDataItems(DataInput input, int fileVersion, ClientBase client, EventDescriptor trackingInfo)
            throws IOException
    {
        int count = input.readInt();
        // The count from the stream sizes the list up front; a negative count makes ArrayList
        // throw IllegalArgumentException.
        this.dataItems = new ArrayList<>(count);
        for(int i = 0; i < count; i++)
        {
            ProbedObject item = new ProbedObject(input, client, trackingInfo, fileVersion);
            this.dataItems.add(item);
        }
    }

    private void readEventData(DataInput input, int fileVersion, Long2LongMap map, ClientBase client, EventDescriptor trackingInfo)
            throws IOException
    {
        // Before version 61 no timestamp is stored and the field keeps its previous value.
        if(fileVersion >= 61)
        {
            this.timestamp = input.readLong();
        }
        int count = input.readInt();
        this.eventData = new ArrayList<>(count);
        for(int i = 0; i < count; i++)
        {
            // Each event is decoded as a duration event, using the given map and the shared
            // descriptor.
            this.eventData.add(DurationProbeEvent.readEvent(input, map, client, trackingInfo, fileVersion));
        }
    }

    private void readTrackingMap(DataInput input, int fileVersion, ClientBase client)
            throws IOException
    {
        int count = input.readInt();
        for(int i = 0; i < count; i++)
        {
            TrackingInfo info = new TrackingInfo();
            info.read(input, fileVersion);
            // TrackerKind.read picks the statistics object from the kind written before the body,
            // and that object then reads its own data.
            TrackerStatistics statistics = TrackerKind.read(input, client);
            statistics.read(input, fileVersion);
            this.trackingMap.put(info, statistics);
        }
    }
}
