/*
 * Extends the single-record message with one long value, read after the record section.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;

import java.io.IOException;

public class AllocationBatch extends SingleRecordMessage {
	private long value;

	public long getValue() {
		return this.value;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		// The long is read only after super.readFrom, so it must follow the optional record in the
		// stream.
		this.value = reader.readLong();
	}

	public boolean isFinal() {
		return true;
	}

	public boolean isPending() {
		return true;
	}
}
