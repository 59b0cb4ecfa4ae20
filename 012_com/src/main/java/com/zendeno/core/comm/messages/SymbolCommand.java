/*
 * Reads three consecutive lists after the base payload: PayloadInfo records, then CountedValue
 * samples, then ObjectEntry details. Each entry is preceded by a true boolean and each list ends
 * with a false one. The lists are created with the object and only appended to, so the getters
 * return them filled after readFrom.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.ObjectEntry;
import com.zendeno.core.model.PayloadInfo;
import com.zendeno.core.data.CountedValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SymbolCommand extends MessagePayload {
	private List<PayloadInfo> records = new ArrayList<PayloadInfo>();
	private List<ProfilingValue> values = new ArrayList<ProfilingValue>();
	private List<ObjectEntry> details = new ArrayList<ObjectEntry>();

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);

		// A false boolean right away gives an empty list, and reading goes straight on to the next
		// section.
		while (reader.readBoolean()) {
			final PayloadInfo payloadInfo = new PayloadInfo();
			payloadInfo.readFrom(reader);
			this.records.add(payloadInfo);
		}

		while (reader.readBoolean()) {
			// Values are read as CountedValue and exposed through the ProfilingValue type.
			final CountedValue profilingSample = new CountedValue();
			profilingSample.readFrom(reader);
			this.values.add(profilingSample);
		}

		// The stream fixes the order of the three sections, so these loops must run in this
		// sequence; swapping them would misread every later field.
		while (reader.readBoolean()) {
			final ObjectEntry objectEntry = new ObjectEntry();
			objectEntry.readFrom(reader);
			this.details.add(objectEntry);
		}

	}

	public boolean isFinal() {
		return true;
	}

	public boolean isPending() {
		return true;
	}

	public List<PayloadInfo> getRecords() {
		return this.records;
	}

	public List<ProfilingValue> getValues() {
		return this.values;
	}

	public List<ObjectEntry> getDetails() {
		return this.details;
	}

}
