/*
 * Reads byte-flagged ThreadSnapshot records into a hash set exposed as ThreadInfo, and can shift
 * the times of every snapshot by a given amount.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.data.ThreadSnapshot;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ThreadInfoMessage extends MessagePayload {
	private Set<ThreadInfo> threads = new HashSet<ThreadInfo>();

	public Set<ThreadInfo> getThreads() {
		return this.threads;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);

		while (reader.readByte() == 1) {
			final ThreadSnapshot record = new ThreadSnapshot();
			record.readFrom(reader);
			// A snapshot equal to one already in the set, by ThreadSnapshot's equals, is not
			// added; the first one read is kept.
			this.threads.add(record);
		}
	}

	public boolean isPending() {
		return true;
	}

	public boolean isFinal() {
		return true;
	}

	/**
	 * Every element must be a ThreadSnapshot; readFrom adds only those, but the set is exposed
	 * through the getter.
	 */
	public void updateTimes(final long shiftBy) {
		// Works on the current set contents in place, so calling it twice applies the shift twice.
		for (ThreadInfo threadInfo : this.threads) {
			((ThreadSnapshot) threadInfo).adjustTimes(shiftBy);
		}
	}
}
