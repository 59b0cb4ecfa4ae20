/*
 * Base for messages that carry a byte-flagged list of DepthRecord entries, read in stream order
 * after the base payload; AllocationTree and PingCommand use it unchanged.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.DepthRecord;

import java.io.IOException;
import java.util.ArrayList;

public abstract class EntryListMessage2 extends MessagePayload {
	private ArrayList<DepthRecord> items = new ArrayList<DepthRecord>();

	public ArrayList<DepthRecord> getItems() {
		return this.items;
	}

	public void readFrom(final DataReader reader) throws IOException {
		super.readFrom(reader);

		// A byte of 1 precedes each record and any other byte ends the list. The list is never
		// cleared, so it keeps growing across repeated reads.
		while (reader.readByte() == 1) {
			final DepthRecord record = new DepthRecord();
			record.readFrom(reader);
			this.items.add(record);
		}

	}

	public boolean isPending() {
		return false;
	}

	public boolean isFinal() {
		return false;
	}
}
