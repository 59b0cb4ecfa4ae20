/*
 * After the base fields, reads an int count followed by that many thread snapshots.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.data.ThreadSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadListResponse extends ResponseBase {

	private List<ThreadSnapshot> threads;

	@Override
	public boolean usesMapping() {
		return true;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		int threadCount = in.readInt();
		// With a count of zero or less the list is never created, so getThreads returns null
		// rather than an empty list. Each read with a positive count replaces the previous list.
		if (threadCount > 0) {
			threads = new ArrayList<ThreadSnapshot>(threadCount);
			for (int i = 0; i < threadCount; i++) {
				ThreadSnapshot threadInfo = new ThreadSnapshot();
				threadInfo.readFrom(in);
				threads.add(threadInfo);
			}
		}
	}

	public List<ThreadSnapshot> getThreads() {
		return threads;
	}
}
