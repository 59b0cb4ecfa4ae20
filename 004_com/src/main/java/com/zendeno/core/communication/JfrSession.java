/*
 * Session for a JFR recording, filled by parsing the file into a CommandDispatcher through open,
 * which HprofLoader calls during loading. Commands that the base session does not handle go to
 * that dispatcher first. A response that has data is then published: its threads are registered
 * and a DATA_AVAILABLE event carries the dispatcher's snapshot. Until open succeeds, and after
 * closeReader, the reader is null and the start time, end time, length and index getters return
 * zero or null.
 */
package com.zendeno.core.communication;

import com.zendeno.core.mapping.Deobfuscator;
import com.zendeno.core.mapping.MappingSource;
import com.zendeno.core.config.AgentCapabilities;
import com.zendeno.core.config.RecordingOptions;
import com.zendeno.core.config.SnapshotFeature;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.config.data.DataRequest;
import com.zendeno.core.config.data.DataSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.config.session.CommandPayload;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.progress.ProgressMonitor;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.core.recording.CommandDispatcher;
import com.zendeno.core.recording.SnapshotBuilder;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

public class JfrSession extends BaseSnapshotSession {
	
	/**
	 * Null until open parses the file, and null again after closeReader; the getters below check
	 * it before use.
	 */
	private CommandDispatcher reader;

	public JfrSession(CommandPayload command, File snapshotFile, RecordingOptions filterConfig,
			ProgressMonitor progressMonitor, File databaseCacheDir, String offlineAnalysis, MappingSource remapper, File initialTempDir) {
		super(command, false, snapshotFile, filterConfig, progressMonitor, databaseCacheDir, offlineAnalysis, false,
				remapper, initialTempDir);
	}
	
	@Override
	public AgentCapabilities getType() {
		return new SessionCapabilities.JfrCapabilities();
	}
	
	@Override
	public boolean isStreaming() {
		return true;
	}

	@Override
	protected void initLimit() throws IOException {
		// A fixed limit of 8, where the base session takes its limit from the data source.
		limit = 8;
	}
	
	@Override
	protected ProfilingData dispatchOther(Command2 command) throws IOException {
		ProfilingData checkLicenseResponse = null;
		if (reader != null) {
			// The dispatcher answers first, and only when it gives null does the generic
			// createResponse for the command type supply the reply.
			checkLicenseResponse = reader.handleCommand(command.type, command.agent);
			publishData(checkLicenseResponse);
		}
		if (checkLicenseResponse == null) {
			checkLicenseResponse = createResponse(command.type);
		}
		if (checkLicenseResponse != null) {
			// The reply carries the command's id and the current wall-clock time in milliseconds.
			checkLicenseResponse.setId(command.id);
			checkLicenseResponse.setTimestamp(System.currentTimeMillis());
		}
		return checkLicenseResponse;
	}

	private void publishData(ProfilingData checkLicenseResponse) {
		// Responses without data publish nothing and fire no event.
		if (checkLicenseResponse == null || !checkLicenseResponse.hasData()) {
			return;
		}
		DataSnapshot dataSnapshot = reader.getSnapshot();
		for (ThreadInfo2 threadInfo: dataSnapshot.getThreads()) {
			// Each thread of the snapshot is registered under its id before listeners hear that
			// data is available.
			getThreadRegistry().register(threadInfo.getThreadId(), threadInfo);
		}
		fireEvent(new AgentComEvent(this, AgentComEvent.EventType.DATA_AVAILABLE, dataSnapshot));
	}
	
	@Override
	public SnapshotFormat getFormat() {
		return SnapshotFormat.JFR;
	}
	
	@Override
	public long getEndTime() {
		// The dispatcher's time is divided by 10^9 with truncation, so 2,500,000,000 gives 2.
		return reader != null ? reader.getEndTime() / 1000L / 1000L / 1000L : 0L;
	}
	
	@Override
	public long getStartTime() {
		return reader != null ? reader.getStartTime() / 1000L / 1000L / 1000L : 0L;
	}
	
	public ThresholdSettings getIndex() {
		return reader != null ? reader.getChunkReader() : null;
	}
	
	@Override
	public long getLength() {
		if (reader != null) {
			// Unlike the start and end getters, the difference is divided by 1000 only: start
			// 1,000,000,000 and end 4,000,000,000 give 3,000,000.
			return (reader.getEndTime() - reader.getStartTime()) / 1000L;
		} else {
			return 0L;
		}
	}
	
	@Override
	protected void closeReader(boolean ingoreExceptionOnClose) {
		if (reader != null) {
			// Nulling the reader makes a second call do nothing and sends later getters to their
			// zero or null results; the flag is not read.
			reader.close();
			reader = null;
		}
	}
	
	@Override
	public boolean isCompressed() {
		return false;
	}
	
	@Override
	protected DataRequest createDataResponse() {
		DataRequest dataResponse = super.createDataResponse();
		// Requires a reader from open, since both the metadata and the published snapshot come
		// from it.
		dataResponse.setMetadata(reader.getMetadata());
		publishData(dataResponse);
		return dataResponse;
	}
	
	public void open(File snapshotFile, EnumSet<SnapshotFeature> features, Deobfuscator deobfuscator) throws Exception {
		// Parses the file with the requested features into the dispatcher. Parse exceptions
		// propagate, and HprofLoader reports them as a failed load.
		reader = new SnapshotBuilder(this, features).parseSnapshot(snapshotFile, deobfuscator);
	}


	@Override
	public boolean isReady() {
		return super.isReady();
	}
}
