package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.BaseProbeEvent;

/**
 * A socket or file read/write taken from a JFR recording: type 10 is a read, 11 a write. The byte
 * count is the event's throughput; times are in microseconds.
 */
public class IoEvent extends BaseProbeEvent {
	private int id;
	private long time;
	private int byteCount;

	public IoEvent(int type) {
		super(type);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public void setName(ProbeDescriptor name) {
		setDescriptorObject(name);
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getByteCount() {
		return byteCount;
	}

	public void setByteCount(int byteCount) {
		this.byteCount = byteCount;
	}

	@Override
	public int getThroughput() {
		return byteCount;
	}
}
