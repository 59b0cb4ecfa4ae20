/*
 * Reads a run of ClassHeapStats records after the base payload and keeps them in a set. A later
 * record replaces an equal earlier one, and a record with no instances removes any equal entry.
 * readFrames is static so it can fill any set a caller passes in.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.data.ClassHeapStats;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractFrameMessage extends MessagePayload {
	private Set<ClassHeapStats> uniqueFrames = new HashSet<ClassHeapStats>();

	public Set<ClassHeapStats> getUniqueFrames() {
		return uniqueFrames;
	}

	// Replaces existing entries; entries without instances are dropped.
	protected static void readFrames(final DataReader reader, final Set<ClassHeapStats> recordSet) throws IOException {
		// Each record is preceded by a byte; a value of 1 means another record follows, and any
		// other value ends the list.
		while (reader.readByte() == 1) {
			final ClassHeapStats stats = new ClassHeapStats();
			stats.readFrom(reader);
			// Removing first lets the new record replace an equal one, because HashSet.add keeps
			// the element already present; a zero or negative count leaves only the removal.
			recordSet.remove(stats);
			if (stats.getInstanceCount() > 0L) {
				recordSet.add(stats);
			}
		}

	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		readFrames(reader, uniqueFrames);
	}

	public boolean isFinal() {
		return true;
	}

	public boolean isPending() {
		return false;
	}
}
