/*
 * Describes an extra metric (name, unit, description, index and a list of event type codes) and
 * round-trips it through DataInput/DataOutput. write emits the name, the unit code, the
 * description, the count of event types and then each code. The private reading constructor
 * consumes the same order and resolves the name through NameAliases. The index is never part of
 * the stream: the reader supplies it as nextId.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.NameAliases;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class AdditionalMetricDescriptor implements MetricInfo {

	private final String name;
	private final MetricUnit unit;
	private final String description;
	private final int id;
	private final int[] eventTypes;

	/**
	 * The id comes from the caller, not the stream; serializationVersion is accepted but not
	 * consulted.
	 */
	private AdditionalMetricDescriptor(DataInput dataInput, int nextId, int serializationVersion) throws IOException {
		id = nextId;
		name = NameAliases.resolveAlias(dataInput.readUTF());
		unit = MetricUnit.fromCode(dataInput.readInt());
		description = dataInput.readUTF();
		// The stored count sizes the array directly, so a negative value makes the array
		// allocation throw NegativeArraySizeException.
		final int eventTypeCount = dataInput.readInt();
		eventTypes = new int[eventTypeCount];
		for (int i = 0; i < eventTypeCount; i++) {
			eventTypes[i] = dataInput.readInt();
		}
	}

	public AdditionalMetricDescriptor(String name, MetricUnit unit, String description, int id, int[] eventTypes) {
		this.name = name;
		this.unit = unit;
		this.description = description;
		this.id = id;
		this.eventTypes = eventTypes;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getIndex() {
		return id;
	}

	@Override
	public boolean isEnabled() {
		// Always reports the metric as not enabled.
		return false;
	}

	@Override
	public MetricUnit getUnit(){
		return unit;
	}

	/**
	 * Returns the stored description, while the MetricInfo getDescription below returns an empty
	 * string.
	 */
	public String getDescription2() {
		return description;
	}

	@Override
	public String getDescription() {
		return "";
	}

	/**
	 * Returns the internal array itself, so changes by the caller show up in this descriptor and
	 * in later writes.
	 */
	public int[] getEventTypes() {
		return eventTypes;
	}

	public void write(DataOutput dataOutput) throws IOException {
		dataOutput.writeUTF(name);
		dataOutput.writeInt(unit.getCode());
		dataOutput.writeUTF(description);
		dataOutput.writeInt(eventTypes.length);
		for (final int eventType : eventTypes) {
			dataOutput.writeInt(eventType);
		}
	}

	public static AdditionalMetricDescriptor read(DataInput dataInput, int nextId, int serializationVersion) throws IOException {
		return new AdditionalMetricDescriptor(dataInput, nextId, serializationVersion);
	}

	@Override
	public String toString() {
		return "AdditionalMetricDescriptor{" +
						"name='" + name + '\'' +
						", metricUnit=" + unit +
						", description='" + description + '\'' +
						", id=" + id +
						", eventTypes=" + Arrays.toString(eventTypes) +
						'}';
	}
}
