/*
 * Analysis of HPROF heap snapshots. Recording end time, extended data and frame locations come
 * from the HprofHeapAnalysis that awaitResult returns, and thread lookups read threadsById under
 * its lock.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.hprof.HprofHeapAnalysis;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.model.events.EventSink;
import com.zendeno.core.model.SessionWriter;

import java.io.File;
import java.util.List;

public class HprofAnalysis extends AbstractAnalysis {
	public HprofAnalysis(EventSink listener, boolean isRebuild, File snapshotFile, Session runOptions,
			SessionWriter session, File sources,
			String sessionName, boolean errorPageSnapshot, ObfuscatorType profileSettings, File mappingFile) {
		super(listener, isRebuild, snapshotFile, runOptions, session, sources, sessionName, errorPageSnapshot,
				profileSettings, mappingFile);
	}

	@Override
	public SnapshotFormat getProductKind() {
		return SnapshotFormat.HPROF;
	}

	@Override
	public long getRecordingEndTime() {
		AbstractHeapAnalysis result = awaitResult();

		if (result instanceof HprofHeapAnalysis) {
			// The timestamp is divided by 1000, so 5000 gives 5.
			return ((HprofHeapAnalysis) result).getTimestamp() / 1000;
		}

		// Any other result type falls back to the superclass value.
		return super.getRecordingEndTime();
	}

	@Override
	public boolean hasExtendedData() {
		AbstractHeapAnalysis result = awaitResult();

		if (result instanceof HprofHeapAnalysis) {
			return ((HprofHeapAnalysis) result).hasExtendedData();
		}

		return false;
	}

	@Override
	public ThreadRecord getThread(long id) {
		synchronized (threadsById) {
			// A negative id names a synthetic thread: -7 looks up synthetic thread 7. A
			// non-negative id is read from threadsById and gives null when absent.
			if (id < 0) {
				return getSyntheticThread(-id);
			} else {
				return threadsById.get(id);
			}
		}
	}

	@Override
	public List<FrameLocation> getFrameLocations(long tls, int depth) {
		// The cast requires an HprofHeapAnalysis result; any other type throws ClassCastException.
		HprofHeapAnalysis analysis = (HprofHeapAnalysis) awaitResult();
		return analysis.getFrameLocations(tls, depth);
	}
}
