/*
 * Collects one probe's recorded data (traces, events, samples, metrics and trackers) and writes or
 * reads it as one record. writeTo puts the probe's meta data first, then writes each section as an
 * int count followed by its items. readFrom rebuilds that meta data as an EventDescriptor, passes
 * it to the trace, sample and metric readers, and reads the sections in the same order. The two
 * orders must stay aligned, and trackers are only read for version 32 and later.
 */
package com.zendeno.core.model2;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.TrackingInfo;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.core.stats.Event;
import com.zendeno.core.data.stats.TrackingResult;
import com.zendeno.core.stats.TrackerFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProbeData {

	/**
	 * readTraces and readEvents append to these lists rather than replace them.
	 */
	private List traces = new ArrayList();
	private List events = new ArrayList();
	private Probe3 probe;
	/**
	 * Null until set or read; a null list is written as count 0, and reading always leaves a list,
	 * never null.
	 */
	private ArrayList samples, metrics;
	/**
	 * Keeps insertion order, so trackers are written in the order they were added; TrackingInfo
	 * keys map to TrackingResult values.
	 */
	private LinkedHashMap trackers = new LinkedHashMap();

	public ProbeData() {
	}

	public ProbeData(Probe3 probe) {
		this.probe = probe;
	}

	public Probe3 getProbe() {
		return probe;
	}

	public List getTraces() {
		return traces;
	}

	public List getEvents() {
		return events;
	}

	public ArrayList getSamples() {
		return samples;
	}

	public void setSamples(ArrayList samples) {
		this.samples = samples;
	}

	public ArrayList getMetrics() {
		return metrics;
	}

	public void setMetrics(ArrayList metrics) {
		this.metrics = metrics;
	}

	/**
	 * A key already present gets the new value and keeps its original position.
	 */
	public void addTrackers(LinkedHashMap newTrackers) {
		trackers.putAll(newTrackers);
	}
	
	public LinkedHashMap getTrackers() {
		return trackers;
	}

	/**
	 * Needs a probe, which only the one-argument constructor sets; readFrom does not set it.
	 */
	public void writeTo(DataOutput out) throws IOException {
		if (probe == null) {
			throw new IllegalStateException("Meta data has not been set");
		}
		EventDescriptor.writeMetaData(probe, out);
		writeTraces(out);
		writeEvents(out);
		writeSamples(out);
		writeMetrics(out);
		writeTrackers(out);
	}

	private void writeTraces(DataOutput out) throws IOException {
		out.writeInt(traces.size());
		for (Iterator it = traces.iterator(); it.hasNext();) {
			TraceEntry traceEntry = (TraceEntry) it.next();
			traceEntry.writeTo(out);
		}
	}

	private void writeEvents(DataOutput out) throws IOException {
		out.writeInt(events.size());
		for (Iterator it = events.iterator(); it.hasNext();) {
			Event e = (Event) it.next();
			e.writeTo(out);
		}
	}

	private void writeSamples(DataOutput out) throws IOException {
		if (samples != null) {
			out.writeInt(samples.size());
			for (Iterator it = samples.iterator(); it.hasNext();) {
				SampleCounter sample = (SampleCounter) it.next();
				sample.write(out, probe, null, false);
			}
		} else {
			out.writeInt(0);
		}
	}

	private void writeMetrics(DataOutput out) throws IOException {
		if (metrics != null) {
			out.writeInt(metrics.size());
			for (Iterator it = metrics.iterator(); it.hasNext();) {
				BaseProbeEvent metric = (BaseProbeEvent) it.next();
				metric.write(out, null, probe, null);
			}
		} else {
			out.writeInt(0);
		}
	}

	/**
	 * Each entry writes its key, then the tracker's factory, then the tracker state; readTrackers
	 * uses the factory record to rebuild the tracker before loading its state.
	 */
	private void writeTrackers(DataOutput out) throws IOException {
		out.writeInt(trackers.size());
		for (Iterator it = trackers.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			
			TrackingInfo ti = (TrackingInfo) entry.getKey();
			ti.write(out);
			
			TrackingResult tracker = (TrackingResult) entry.getValue();
			tracker.getFactory().writeTo(out);
			tracker.save(out);
			
		}
	}

	/**
	 * dataContext reaches only the metric reader; connection goes to every reader except
	 * TrackingInfo.
	 */
	public void readFrom(DataInput in, int version, Long2LongMap dataContext, AbstractConnection connection)
			throws IOException {
		EventDescriptor format = new EventDescriptor(in, version);
		readTraces(in, version, connection, format);
		readEvents(in, version, connection);
		readSamples(in, version, connection, format);
		readMetrics(in, version, dataContext, connection, format);
		// Older streams end after the metrics and leave the tracker map as it was.
		if (version >= 32) {
			readTrackers(in, version, connection);
		}
	}

	private void readTraces(DataInput in, int version, AbstractConnection connection, EventDescriptor format)
			throws IOException {
		int size = in.readInt();
		for (int i = 0; i < size; ++i) {
			TraceEntry traceEntry = new TraceEntry();
			traceEntry.readSample(in, version, connection, format);
			traces.add(traceEntry);
		}
	}

	private void readEvents(DataInput in, int version, AbstractConnection connection) throws IOException {
		int size = in.readInt();
		for (int i = 0; i < size; ++i) {
			events.add(Event.read(in, version, connection));
		}
	}

	private void readSamples(DataInput in, int version, AbstractConnection connection, EventDescriptor format)
			throws IOException {
		int size = in.readInt();
		// Replaces any earlier list, so a count of 0 yields an empty list.
		samples = new ArrayList(size);
		for (int i = 0; i < size; ++i) {
			SampleCounter sample = new SampleCounter(0);
			sample.readFrom(in, connection, format, version);
			samples.add(sample);
		}
	}

	private void readMetrics(DataInput in, int version, Long2LongMap dataContext, AbstractConnection connection,
			EventDescriptor format) throws IOException {
		int size = in.readInt();
		metrics = new ArrayList(size);
		for (int i = 0; i < size; ++i) {
			BaseProbeEvent methodEvent = DurationProbeEvent.readEvent(in, dataContext, connection, format, version);
			metrics.add(methodEvent);
		}
	}

	private void readTrackers(DataInput in, int version, AbstractConnection connection) throws IOException {
		int size = in.readInt();
		for (int i = 0; i < size; ++i) {
			TrackingInfo ti = new TrackingInfo();
			ti.read(in, version);
			
			// The factory record written by writeTrackers decides which tracker is created, and
			// load then fills it.
			TrackingResult tracker = TrackerFactory.read(in, connection);
			tracker.load(in, version);
			// A key equal to an existing one overwrites that tracker.
			trackers.put(ti, tracker);
		}
	}

}
