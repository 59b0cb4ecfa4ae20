/*
 * Adapts the connection base class to analysing a snapshot file already on disk. The socket, port,
 * host and retry hooks do nothing and report success, and loading is handed to a ProfileFileTask.
 * Commands arrive through handleCommand: GET_STATE refreshes state, GET_LOAD_DATA attaches this
 * analysis to dataStore and returns the reader from tryConnect, and every other type goes to
 * handleDefaultCommand, which subclasses override. threadsById is shared with subclasses and is
 * locked on the map itself.
 */
package com.zendeno.core.analysis;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.data.FrontendDataReader;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.model.events.EventSink;
import com.zendeno.core.model.SessionWriter;

import java.io.File;
import java.io.IOException;

public abstract class AbstractAnalysis extends LoadConnection {

	public AbstractAnalysis(EventSink listener, boolean isRebuild, File snapshotFile, Session runOptions,
			SessionWriter session, File sources, String sessionName, boolean errorPageSnapshot,
			ObfuscatorType profileSettings, File outputDir) {
		super(listener, isRebuild, snapshotFile, runOptions, session, sources, sessionName, errorPageSnapshot,
				profileSettings, outputDir);
	}

	@Override
	protected void resolvePort() {

	}

	@Override
	protected void useLoopbackHost() {

	}

	/**
	 * No connection is made, so reporting success lets loading go on without retries.
	 */
	@Override
	protected boolean connectWithRetries() {
		return true;
	}

	@Override
	protected void closeSocket() {

	}

	@Override
	protected boolean isLocalLoopback() {
		return false;
	}

	@Override
	protected boolean acceptsCommand(Command cmd) {
		return true;
	}

	@Override
	protected boolean openConnection() throws IOException {
		return true;
	}

	@Override
	protected SnapshotTask createLoadPerformer(File destFile, Session options, boolean success,
			File path,
			String tab, boolean isPrimaryTimeline, ObfuscatorType profilerConfig, File error,
			SnapshotTask.ExitCallback review) {
		// Arguments are matched by position: success becomes isRebuild, isPrimaryTimeline becomes
		// errorPageSnapshot and error becomes sources in ProfileFileTask; path and tab are not
		// passed on.
		return new ProfileFileTask(destFile, this, options, success, isPrimaryTimeline, profilerConfig, error,
				review);
	}

	@Override
	protected void initProtocolVersion() throws IOException {
		// The protocol version is read from the analysis flags of the object awaitResult returns.
		protocolVersion = awaitResult().getAnalysisFlags();
	}

	@Override
	protected ProfilingData handleCommand(Command cmd) throws IOException {
		if (cmd.type == CommandType.GET_STATE) {
			refreshState();
			return null;
		} else if (cmd.type == CommandType.GET_LOAD_DATA) {
			// The analysis is attached before the reader is built, because the reader is handed
			// dataStore.
			dataStore.attach(this);
			return tryConnect();
		}
		return handleDefaultCommand(cmd);
	}

	/**
	 * Subclasses override this to add to the reader; JfrAnalysis sets a summary on it and
	 * publishes thread data.
	 */
	protected FrontendDataReader tryConnect() {
		return new FrontendDataReader(dataStore, loader, this);
	}

	/**
	 * Receives every command type handleCommand does not handle itself; by default the superclass
	 * answers it.
	 */
	protected ProfilingData handleDefaultCommand(Command cmd) throws IOException {
		return super.handleCommand(cmd);
	}

	@Override
	protected void onLoadFinished() {

	}

	public void addThread(ThreadRecord record) {
		// Locks on the map, as HprofAnalysis.getThread does when reading; a record whose id is
		// already present replaces the earlier one.
		synchronized (threadsById) {
			threadsById.put(record.getThreadId(), record);
		}
	}

	public Long2ObjectMap<ClassRecord> getEntries() {
		return getClassRegistry().getClassesById();
	}
}
