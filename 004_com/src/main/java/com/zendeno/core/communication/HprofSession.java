/*
 * Session for HPROF heap dumps that reports its format as HPROF. Once loading has produced an
 * HprofSnapshot, it takes its end time and compression state from it. Before that, or with another
 * data source, it falls back to the inherited end time and to uncompressed.
 */
package com.zendeno.core.communication;

import com.zendeno.core.analysis.SnapshotDataSource;
import com.zendeno.core.analysis.hprof.HprofSnapshot;
import com.zendeno.core.mapping.MappingSource;
import com.zendeno.core.config.RecordingOptions;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.config.session.CommandPayload;
import com.zendeno.core.progress.ProgressMonitor;

import java.io.File;

public class HprofSession extends BaseSnapshotSession {

	public HprofSession(CommandPayload command, boolean external, File snapshotFile, 
			RecordingOptions filterConfig, ProgressMonitor progressMonitor, File databaseCacheDir, 
			String fileName, boolean offlineAnalysis, MappingSource remapper, File initialTempDir) {
		super(command, external, snapshotFile, filterConfig, progressMonitor, databaseCacheDir, fileName,
				offlineAnalysis, remapper, initialTempDir);
	}
	
	@Override
	public SnapshotFormat getFormat() {
		return SnapshotFormat.HPROF;
	}
	
	@Override
	public long getEndTime() {
		SnapshotDataSource analysis = getDataSource();
		if (analysis instanceof HprofSnapshot) {
			// Milliseconds are turned into whole seconds by integer division, so 90500 ms gives
			// 90.
			return ((HprofSnapshot)analysis).getEndTimeMillis() / 1000L;
		}
		return super.getEndTime();
	}
	
	@Override
	public boolean isCompressed() {
		SnapshotDataSource analysis = getDataSource();
		if (analysis instanceof HprofSnapshot) {
			return ((HprofSnapshot) analysis).isCompressed();
		}
		return false;
	}

}
