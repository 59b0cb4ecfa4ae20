/*
 * Reads a byte-flagged list of ClassHeapStats records in stream order. Unlike the set in
 * AbstractFrameMessage, it keeps duplicates and zero-instance entries.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.data.ClassHeapStats;

import java.io.IOException;
import java.util.ArrayList;

public class ClassUpdate extends MessagePayload {
	private ArrayList<ClassHeapStats> frames = new ArrayList<ClassHeapStats>();

	public ArrayList<ClassHeapStats> getFrames() {
		return this.frames;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);

		while (reader.readByte() == 1) {
			final ClassHeapStats stats = new ClassHeapStats();
			stats.readFrom(reader);
			// The list is created with the object and never cleared, so repeated reads accumulate
			// entries.
			this.frames.add(stats);
		}

	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}
}
