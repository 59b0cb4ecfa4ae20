package com.zendeno.core.communication;

import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.hprof.HprofSnapshot;
import com.zendeno.core.analysis.phd.HeapInput;
import com.zendeno.core.mapping.Deobfuscator;
import com.zendeno.core.mapping.MappingSource;
import com.zendeno.core.config.RecordingOptions;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.config.data.DataRequest;

import java.io.File;
import java.io.IOException;

public class HprofLoader extends SnapshotLoadTask {

	private boolean verbose;

	public HprofLoader(File snapshotFile, SnapshotSession snapshot, RecordingOptions filterConfig, boolean verbose, boolean anonymize, MappingSource remapper, File databaseCacheDir, LoadCallback callback) {
		super(snapshotFile, snapshot, filterConfig, anonymize, remapper, databaseCacheDir, callback);
		this.verbose = verbose;
	}

	@Override
	public void fillData(DataRequest dataResponse) throws IOException { }

	@Override
	public synchronized void run() {
		progressListener.run(-1);
		Deobfuscator deobfuscator = null;
		try {
			deobfuscator = loadDeobfuscator();
		} catch (Throwable e) {
			e.printStackTrace();
			session.loadingFinished("Deobfuscation mapping file could not be loaded:\t\n" + getMappingDescription(), e, false);
			return;
		}
		try {
			if (session.getFormat() == SnapshotFormat.HPROF) {
				setAnalysis(new HprofSnapshot(session, verbose, getRecordingOptions().getFilter(), inputFile, deobfuscator, databaseCacheDir));
			} else if (session.getFormat() == SnapshotFormat.PHD) {
				setAnalysis(new HeapInput(session, verbose, getRecordingOptions().getFilter(), inputFile, deobfuscator, databaseCacheDir));
			} else if (session instanceof JfrSession) {
				((JfrSession)session).open(inputFile, getRecordingOptions().getFeatures(), deobfuscator);
			}
			// Also reached when the format matches none of the branches, so such a session is
			// reported as loaded with no analysis set.
			session.loadingFinished(null, null, false);
		} catch (AbortException ex) {
			// Clears any analysis, so a partly built one is not kept. The true third argument
			// separates an abort from the failure case below.
			setAnalysis((AbstractHeapAnalysis) null);
			session.loadingFinished(null, null, true);
		} catch (Throwable e) {
			setAnalysis((AbstractHeapAnalysis) null);
			session.loadingFinished(null, e, false);
		} finally {
			// Releases the mapping whether loading succeeded, aborted or failed.
			deobfuscator.close();
		}

	}


}
