package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.ThreadDump;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The thread dumps of a recording, answer to THREAD_DUMP. The JFR reader adds the dumps as it
 * parses them and sorts them by time at the end; the session hands the response out once and
 * starts a new, empty one for the next request.
 */
public class ThreadDumpResponse extends ProfilingData {
	private final List<ThreadDump> threadDumps = new ArrayList<>();

	public ThreadDumpResponse() {
	}

	/**
	 * The live list: callers add to it and sort it in place.
	 */
	public List<ThreadDump> threadDumps() {
		return threadDumps;
	}

	public List<ThreadDump> entries() {
		return threadDumps;
	}

	public List<ThreadDump> getThreadDumps() {
		return threadDumps;
	}

	/**
	 * Nothing comes over the wire: the response is built from the recording.
	 */
	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
	}

	@Override
	public boolean hasResult() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
