/*
 * Opens a saved snapshot file as a profiler connection. The constructor builds an Agent over the
 * file and then calls connect, and comEventRaised reports the result. When a SnapshotReader
 * delivers its data, connectFailed is set from its failure and load-error flags and the latch is
 * released. Connection-established events are consumed here, and other events go to the
 * superclass.
 */
package com.zendeno.core.connection;

import com.zendeno.core.base.Agent;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.profile.GcSnapshot;

import java.io.File;
import java.io.IOException;

public class SnapshotLoader extends ProfilerConnection
{
	public SnapshotLoader(File snapshotFile, File sessionFile) throws IOException {
		GcSnapshot gcSnapshot = new GcSnapshot(null, null);
		File propertyFile = resolveConfigFile(sessionFile);
		// agent must be set before connect() runs; a null result means the file could not be
		// opened as a snapshot, so construction fails with IOException.
		agent = Agent.create(this, false, snapshotFile, new TraceOptions(11, null), gcSnapshot, propertyFile, null, false, ObfuscatorType.NONE, null);
		if (agent == null)
			throw new IOException("The file + \"" + snapshotFile + "\" does not have a valid snapshot file format.");
		connect();
	}

	@Override
	public void recordCpuData(boolean localMode) {}

	@Override
	public void recordAllocations(boolean localMode) {}

	@Override
	public void comEventRaised(AgentComEvent e) {
		boolean handled = false;
		if (e.getType() == AgentComEvent.EventType.CONNECTION_ESTABLISHED) {
			handled = true;
		} else if (e.getType() == AgentComEvent.EventType.DATA_AVAILABLE) {
			ProfilingData data = e.getData();
			if (data instanceof SnapshotReader) {
				connectFailed = data.isFailed() || ((SnapshotReader) data).hasLoadError();
				handled = true;
				releaseLatch();
			}
		}
		if (!handled)
			super.comEventRaised(e);
	}
}
