/*
 * Reads MonitorUsageStatsEntry records after the base payload for as long as each one is preceded
 * by a true boolean.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.MonitorUsageStatsEntry;

import java.io.IOException;
import java.util.ArrayList;

public class MonitorUsageStatsMessage extends MessagePayload {
	private ArrayList<MonitorUsageStatsEntry> entries = new ArrayList<MonitorUsageStatsEntry>();

	public ArrayList<MonitorUsageStatsEntry> getEntries() {
		return this.entries;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);

		// This list uses a boolean marker rather than the byte of 1 used by several other messages
		// here. Entries accumulate in the list created with the object.
		while (reader.readBoolean()) {
			final MonitorUsageStatsEntry entry = new MonitorUsageStatsEntry();
			entry.readFrom(reader);
			this.entries.add(entry);
		}

	}

	public boolean isFinal() {
		return true;
	}

	public boolean isPending() {
		return false;
	}
}
