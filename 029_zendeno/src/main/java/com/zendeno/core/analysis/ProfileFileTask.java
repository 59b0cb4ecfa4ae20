/*
 * Loads a snapshot file on the task's thread and routes it by analysis type. HPROF and PHD
 * sessions get a heap snapshot object, which is passed to sendMessage. A flight recording is
 * opened in place on its JfrAnalysis. Each path that gets past creating the mapper ends in a
 * single reportError call: a null error on success, the cancel flag on CancelException, or the
 * Throwable on any other failure.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.comm.connection.CancelException;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.hprof.HprofHeapAnalysis;
import com.zendeno.core.heap.phd.PhdHeapSnapshot;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.data.FrontendDataReader;

import java.io.File;
import java.io.IOException;

public class ProfileFileTask extends SnapshotTask {
	private boolean primary;

	public ProfileFileTask(File snapshotFile, AbstractAnalysis connection, Session runOptions, boolean isRebuild,
			boolean errorPageSnapshot, ObfuscatorType config, File sources, ExitCallback review) {
		super(snapshotFile, connection, runOptions, errorPageSnapshot, config, sources, review);
		// isRebuild is kept as primary and passed to both heap snapshot constructors.
		primary = isRebuild;
	}

	@Override
	public synchronized void run() {
		exitCallback.run(-1);

		// Stays true unless the recording path takes the mapper, and decides whether finally
		// closes it.
		boolean ignoreMapping = true;
		RecordingWriter mapper;

		try {
			mapper = createMapper();
		} catch (Throwable t) {
			t.printStackTrace();
			connection.reportError("Deobfuscation mapping file could not be loaded:\t\n" + getMappingFile(), t, false);
			// Without a mapper nothing is loaded, and the error is reported with the cancel flag
			// false.
			return;
		}

		try {
			switch (connection) {
				case HprofAnalysis hprofAnalysis -> sendMessage(new HprofHeapAnalysis(
						hprofAnalysis, primary, getSession().getSessionOptions(), snapshotFile, mapper,
						recordingEnabled));
				case PhdSession phdSession -> sendMessage(new PhdHeapSnapshot(
						phdSession, primary, getSession().getSessionOptions(), snapshotFile, mapper,
						recordingEnabled));
				case JfrAnalysis jfrAnalysis -> {
					jfrAnalysis.open(snapshotFile, getSession().getEventKinds(), mapper);
					// Clearing the flag leaves the mapper open after open returns.
					ignoreMapping = false;
				}
				default -> {}
			}
			// A null message and null error report success.
			connection.reportError(null, null, false);
		} catch (CancelException e) {
			// On cancel and on failure, a null analysis is sent in place of a result.
			sendMessage((AbstractHeapAnalysis) null);
			connection.reportError(null, null, true);
		} catch (Throwable t) {
			sendMessage((AbstractHeapAnalysis) null);
			connection.reportError(null, t, false);
		} finally {
			if (ignoreMapping) {
				mapper.close();
			}
		}
	}

	@Override
	public void handleChunk(FrontendDataReader data) throws IOException {

	}
}
