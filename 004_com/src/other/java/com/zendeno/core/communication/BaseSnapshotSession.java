/*
 * Common base for sessions that read a snapshot file: it reports a local snapshot, accepts every
 * command, leaves the lifecycle hooks empty and loads files with HprofLoader. dispatch answers the
 * state and load-data commands itself. It hands other commands to dispatchOther, which JfrSession
 * overrides and which here defers to the inherited dispatcher.
 */
package com.zendeno.core.communication;

import com.zendeno.core.mapping.MappingSource;
import com.zendeno.core.config.AgentCapabilities;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.RecordingOptions;
import com.zendeno.core.config.data.DataRequest;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.config.session.CommandPayload;
import com.zendeno.core.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;

public abstract class BaseSnapshotSession extends SnapshotSession {

	public BaseSnapshotSession(CommandPayload command, boolean external, File snapshotFile, 
			RecordingOptions filterConfig, ProgressMonitor progressMonitor, File databaseCacheDir, 
			String fileName, boolean offlineAnalysis, MappingSource remapper, File initialTempDir) {
		super(command, external, snapshotFile, filterConfig, progressMonitor, databaseCacheDir, fileName,
				offlineAnalysis, remapper, initialTempDir);
	}
	
	@Override
	public AgentCapabilities getType() {
		return AgentCapabilities.DEFAULT;
	}
	
	@Override
	protected boolean isSnapshot() {
		return true;
	}


	@Override 
	protected void onStart() {}


	@Override
	protected void onStop() {}


	@Override
	protected boolean isRemote() {
		return false;
	}


	@Override
	protected boolean accepts(Command2 command) {
		return true;
	}


	@Override
	protected boolean shouldReconnect() throws IOException {
		return true;
	}


	@Override
	protected SnapshotLoadTask createLoader(File f, RecordingOptions filterConfig, boolean verbose,
			File databaseCacheDir, String offlineAnalysis, boolean metadata, MappingSource remapper, File initialTempDir, SnapshotLoadTask.LoadCallback callback) {
		// HprofLoader picks the analysis from getFormat. Here the metadata flag becomes its
		// anonymize argument and initialTempDir its cache directory.
		return new HprofLoader(f, this, filterConfig, verbose, metadata, remapper, initialTempDir, callback);
	}

	@Override 
	protected void onFinish() {}


	@Override
	protected void onReset() {}


	@Override
	protected void initLimit() throws IOException {
		// Requires loading to have produced a data source; JfrSession overrides this with a
		// constant.
		limit = getDataSource().getLimit();
	}


	@Override
	protected ProfilingData dispatch(Command2 command) throws IOException {
		if (command.type == CommandType.GET_STATE) {
			// No response object is returned, since sendState sends the state itself.
			sendState();
			return null;
		}
		if (command.type == CommandType.GET_LOAD_DATA) {
			// The data store is prepared before a DataRequest is built over it, and subclasses may
			// extend that request through createDataResponse.
			dataStore.prepare(this);
			return createDataResponse();
		}
		return dispatchOther(command);
	}
	
	protected DataRequest createDataResponse() {
		DataRequest dataRequest = new DataRequest(dataStore, loadOptions, this);
		return dataRequest;
	}
	
	protected ProfilingData dispatchOther(Command2 command) throws IOException {
		return super.dispatch(command);
	}

}
