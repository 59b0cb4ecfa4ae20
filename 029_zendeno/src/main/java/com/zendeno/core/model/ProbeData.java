/*
 * Holds one probe's metadata, its statistics entries and one tracker per tracking key, and moves
 * them to and from a binary stream. writeTo writes the metadata, then a counted list of entries,
 * then a counted list of tracking pairs. readFrom reads an event descriptor and then version-gated
 * sections. Before version 69, probed objects and duration events are not kept here: they go to
 * the connection's object manager under the given key, and legacy objects are read only to advance
 * the stream. The statistics list and the tracking map are the only state both directions share.
 */
package com.zendeno.core.model;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.core.stats.ProbeTelemetryStatistics;
import com.zendeno.core.stats.TrackerBase;
import com.zendeno.core.model.stats.TrackerFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProbeData
{
    private FrontendProbeMetaData meta;
    /**
     * readStatistics only appends to this list and nothing clears it, so calling readFrom twice on
     * one instance accumulates entries from both streams.
     */
    private List<ProbeTelemetryStatistics> probeEntries = new ArrayList<ProbeTelemetryStatistics>();
    /**
     * Insertion order is kept, so writeTrackingData emits trackers in the order they were put or
     * read.
     */
    private LinkedHashMap<TrackingInfo,TrackerBase> trackingData = new LinkedHashMap<TrackingInfo, TrackerBase>();

    public ProbeData()
    {
    }

    public ProbeData(FrontendProbeMetaData meta)
    {
        this.meta = meta;
    }

    public FrontendProbeMetaData getMeta()
    {
        return meta;
    }

    /**
     * Returns the live list, so changes made through it appear in the next writeTo.
     */
    public List<ProbeTelemetryStatistics> getEntries()
    {
        return probeEntries;
    }

	/**
	 * Entries whose key is already present replace the existing tracker rather than adding a
	 * second one.
	 */
	public void putTrackingData(LinkedHashMap<TrackingInfo,TrackerBase> trackingData)
    {
		this.trackingData.putAll(trackingData);
	}
    
    public LinkedHashMap<TrackingInfo,TrackerBase> getTrackingData(){
        return trackingData;
    }

    public void writeTo(DataOutput out) throws IOException
    {
        // The metadata comes only from the one-argument constructor; an instance built with the
        // no-argument constructor throws here.
        if (meta == null) {
            throw new IllegalStateException("Meta data has not been set");
        }
        EventDescriptor.writeMetaData(meta, out);
        writeEntries(out);
        writeTrackingData(out);
    }
    
    private void writeEntries(DataOutput out) throws IOException
    {
        out.writeInt(probeEntries.size());
        for (ProbeTelemetryStatistics probeEntry : probeEntries) {
            probeEntry.write(out);
        }
    }
    
    private void writeTrackingData(DataOutput out) throws IOException
    {
    	out.writeInt(trackingData.size());
	    for( Map.Entry<TrackingInfo,TrackerBase> en :
	    		trackingData.entrySet() ) {
	    	en.getKey().write(out);
	    	TrackerBase tb = en.getValue();
			// The control type goes before the tracker's own data, matching readTrackingData,
			// where TrackerFactory.readTracker builds the tracker before base.read fills it.
			tb.getControlType().write(out);
			tb.write(out);
	    }
    
	}

    /**
     * Section order depends on the version. For 67 the order is probed objects, skipped legacy
     * items, statistics, legacy objects, duration events and tracking data. For 31 it is the same
     * minus the skipped items and tracking data. From 69 on only statistics and tracking data
     * follow the descriptor.
     */
    public void readFrom(DataInput in, int version, Long2LongMap remapper, BaseConnection conn, String key)
            throws IOException
    {
        EventDescriptor descriptor = new EventDescriptor(in, version);

        if (version < 69) {
            readProbedObjects(in, version, conn, descriptor, key);
        }
        if (version >= 66 && version < 69) {
            skipItems(in);
        }
        readStatistics(in, version, conn);
        if (version < 69) {
            readLegacyObjects(in, version, conn, descriptor);
            readDurationEvents(in, version, remapper, conn, descriptor, key);
        }
        if (version >= 32) {
            readTrackingData(in, version, conn);
        }
    }

    private void skipItems(DataInput in) throws IOException
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            LegacyItem.read(in);
        }
    }

    private void readProbedObjects(DataInput in, int version, BaseConnection conn, EventDescriptor descriptor,
            String key) throws IOException
    {
        int length = in.readInt();
        List<ProbedObject> itemsList = new ArrayList<ProbedObject>();

        for (int i = 0; i < length; i++) {
            // A fresh reader per object means no point buffer carries over between objects.
            ProbedObjectReader probedObjectParser = new ProbedObjectReader();
            probedObjectParser.read(in, version, conn, descriptor);

            ProbedObject probedObject = probedObjectParser.getObject();
            DataSeries.PointBuffer props = probedObjectParser.getPoints();

            // Objects without a point buffer, or with an empty one, are read but left out of the
            // stored list.
            if (probedObject != null && props != null && props.getSize() > 0) {
                IntArrayList timeList = new IntArrayList(props.getSize());
                ByteArrayList valueList = new ByteArrayList(props.getSize());
                for (int j = 0; j < props.getSize(); j++) {
                    timeList.add(props.getTimes().get(j));
                    // The value is unboxed to long and narrowed to byte, keeping only the low
                    // eight bits; a stored 300 becomes 44.
                    valueList.add((byte) (long) props.getValues().get(j));
                }
                probedObject.setContents(timeList, valueList);
                itemsList.add(probedObject);
            }
        }
        // Replaces whatever list the object manager held under this key, even when no object
        // qualified.
        conn.getObjectManager().setProbedObjects(key, itemsList);
    }
    
    private void readStatistics(DataInput in, int version, BaseConnection conn) throws IOException
    {
        int length = in.readInt();
        for (int i = 0; i < length; i++) {
            probeEntries.add(ProbeTelemetryStatistics.fromInput(in, version, conn));
        }
    }

    private void readLegacyObjects(DataInput in, int version, BaseConnection conn, EventDescriptor descriptor)
        throws IOException
    {
        int itemCount = in.readInt();
        for (int i = 0; i < itemCount; i++) {
            // Each object is constructed only to consume its bytes; the result is dropped.
            new ProbedObject(in, conn, descriptor, version);
        }
    }

    private void readDurationEvents(DataInput in, int version, Long2LongMap remapper, BaseConnection conn,
            EventDescriptor descriptor, String key) throws IOException
    {
        if (version >= 61) {
            // From version 61 a long precedes the count; it is read and discarded.
            in.readLong();
        }
        int itemCount = in.readInt();
        List<DurationProbeEvent> itemList = new ArrayList<DurationProbeEvent>();
        for (int i = 0; i < itemCount; i++) {
            DurationProbeEvent event = DurationProbeEvent.readEvent(in, remapper, conn, descriptor, version);
            itemList.add(event);
        }

        conn.getObjectManager().setDurationEvents(key, itemList);
    }

    private void readTrackingData(DataInput in, int version, BaseConnection conn) throws IOException {
		int size = in.readInt();
		for (int i = 0; i < size; i++ ) {
			
			TrackingInfo trackingInfo = new TrackingInfo();
			trackingInfo.read(in, version);
			
            TrackerBase base = TrackerFactory.readTracker(in, conn);
			// The factory reads the tracker's control type and picks its kind; read then fills it.
			base.read(in, version);
			
			// A repeated tracking key replaces the earlier tracker, so the map can end up smaller
			// than the stored count.
			trackingData.put(trackingInfo, base);
		}
	}
}
