/*
 * Summarizes a probe's event layout in five values: the event type, the count of additional data
 * descriptors, the count of control object data entries, the secondary payload flag and the
 * structure layout. An instance is built either from a stream or from a ProbeMetaData. write and
 * the static writeMetaData and writeEventMetaData methods all emit the same int, int, int,
 * boolean, int sequence, so the stream constructor can read what any of them wrote. Reading is
 * version-gated, defaulting to false and FULL for older streams.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.EventType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventDescriptor {

	private final EventType eventType;
	private final int typeCount;
	private final StructureLayout detailLevel;
	private final int additionalControlObjectCount;
	private final boolean secondaryPayloads;

	/**
	 * Consumes the fields in the same order that write and the static writers produce them.
	 */
	public EventDescriptor(DataInput dataInput, int serializationVersion) throws IOException {
		eventType = EventType.fromCode(dataInput.readInt());
		typeCount = dataInput.readInt();
		additionalControlObjectCount = dataInput.readInt();
		// The secondary payload flag exists only from version 32, and the layout code only from
		// 67; older streams get false and FULL.
		if (serializationVersion>=32) {
			secondaryPayloads = dataInput.readBoolean();
		}
		else
			secondaryPayloads = false;
		if (serializationVersion >= 67) {
			detailLevel = StructureLayout.fromCode(dataInput.readInt());
		}
		else {
			detailLevel = StructureLayout.FULL;
		}
	}

	/**
	 * typeCount is the number of descriptors in the probe's main event structure, not the number
	 * of event types.
	 */
	public EventDescriptor(ProbeMetaData metaData) {
		eventType = metaData.getEventMetaData().getMode();
		typeCount = metaData.getEventMetaData().getDescriptors().size();
		additionalControlObjectCount = metaData.getAdditionalControlObjectData().size();
		secondaryPayloads = metaData.isSecondaryPayloads();
		detailLevel = metaData.getEventMetaData().getLayout();
	}



	public boolean isSecondaryPayloads() {
		return secondaryPayloads;
	}

	public EventType getEventType() {
		return eventType;
	}

	public int getTypeCount() {
		return typeCount;
	}

	public int getAdditionalControlObjectCount() {
		return additionalControlObjectCount;
	}

	public StructureLayout getDetailLevel() {
		return detailLevel;
	}

	public void write(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(eventType.getCode());
		dataOutput.writeInt(typeCount);
		dataOutput.writeInt(additionalControlObjectCount);
		dataOutput.writeBoolean(secondaryPayloads);
		dataOutput.writeInt(detailLevel.getCode());
	}

	/**
	 * A null meta data still writes a complete five-field record: DURATION_ONLY, two zero counts,
	 * false and FULL. This lets a reader consume the record without knowing it was empty.
	 */
	public static void writeMetaData(ProbeMetaData metaData, DataOutput dataOutput) throws IOException {
		if (metaData == null) {
			dataOutput.writeInt(EventType.DURATION_ONLY.getCode());
			dataOutput.writeInt(0);
			dataOutput.writeInt(0);
			dataOutput.writeBoolean(false);
			dataOutput.writeInt(StructureLayout.FULL.getCode());
		} else {
			dataOutput.writeInt(metaData.getEventMetaData().getMode().getCode());
			dataOutput.writeInt(metaData.getEventMetaData().getDescriptors().size());
			dataOutput.writeInt(metaData.getAdditionalControlObjectData().size());
			dataOutput.writeBoolean(metaData.isSecondaryPayloads());
			dataOutput.writeInt(metaData.getEventMetaData().getLayout().getCode());
		}
	}

	/**
	 * The same five fields for the meta data a frontend keeps of a probe (MetaDataImpl): its event
	 * type, the count of its additional data, of its control object data and the secondary payload
	 * flag. That meta data has no structure layout, so FULL is written, which reads back into
	 * events that hold every additional value.
	 */
	public static void writeMetaData(MetaDataImpl metaData, DataOutput dataOutput) throws IOException {
		// The cast selects the ProbeMetaData overload, because a bare null would be ambiguous
		// between the two writeMetaData methods.
		if (metaData == null) {
			writeMetaData((ProbeMetaData) null, dataOutput);
		} else {
			dataOutput.writeInt(metaData.getEventType().getCode());
			dataOutput.writeInt(metaData.getAdditionalData().size());
			dataOutput.writeInt(metaData.getAdditionalControlObjectData().size());
			dataOutput.writeBoolean(metaData.isSecondaryPayloads());
			dataOutput.writeInt(StructureLayout.FULL.getCode());
		}
	}

	/**
	 * A lone ProbeStructure carries no control object data or secondary payloads, so zero and
	 * false are written in those slots to keep the five-field layout.
	 */
	public static void writeEventMetaData(final ProbeStructure eventMetaData, final DataOutput dataOutput) throws IOException {
		if (eventMetaData == null) {
			dataOutput.writeInt(EventType.DURATION_ONLY.getCode());
			dataOutput.writeInt(0);
			dataOutput.writeInt(0);
			dataOutput.writeBoolean(false);
			dataOutput.writeInt(StructureLayout.FULL.getCode());
		} else {
			dataOutput.writeInt(eventMetaData.getMode().getCode());
			dataOutput.writeInt(eventMetaData.getDescriptors().size());
			dataOutput.writeInt(0);
			dataOutput.writeBoolean(false);
			dataOutput.writeInt(eventMetaData.getLayout().getCode());
		}
	}
}
