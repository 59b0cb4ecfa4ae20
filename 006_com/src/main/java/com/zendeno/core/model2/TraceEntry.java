/*
 * A ListItem over a SampleCounter plus the Probe3 it is written against. The counter is serialized
 * before the inherited state, and every sample change goes through replaceSample.
 */
package com.zendeno.core.model2;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.CounterSource;
import com.zendeno.core.model.SampleCounter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TraceEntry extends ListItem {

	private Probe3 probe;

	public TraceEntry(SampleCounter sample, Probe3 probe) {
		super(sample);
		this.probe = probe;
	}

	public TraceEntry() {
	}

	/**
	 * Same order as writeTo: counter first, then the inherited state through readFrom.
	 */
	public void readSample(DataInput in, int version, AbstractConnection connection, EventDescriptor format)
			throws IOException {
		SampleCounter sample = new SampleCounter(0);
		sample.readFrom(in, connection, format, version);
		replaceSample(sample);
		readFrom(in, version);
	}

	@Override
	public void writeTo(DataOutput out) throws IOException {
		SampleCounter sc = (SampleCounter) getSample();
		sc.write(out, probe, null, false);
		super.writeTo(out);
	}

	/**
	 * Example: the old last millis is 120 and the new one is 0, so the new counter gets value 120
	 * before it is stored.
	 */
	public synchronized void replaceSample(SampleCounter newSample) {
		// keep the old value when the new sample carries none
		SampleCounter oldSample = (SampleCounter) getSample();
		if (oldSample != null && oldSample.getLastMillis() > 0 && newSample.getLastMillis() == 0) {
			newSample.setValue(oldSample.getLastMillis());
		}
		super.setSample(newSample);
	}

	/**
	 * Also reached from the ListItem constructor; a sample that is not a SampleCounter fails the
	 * cast.
	 */
	@Override
	public void setSample(CounterSource sample) {
		replaceSample((SampleCounter) sample);
	}

}
