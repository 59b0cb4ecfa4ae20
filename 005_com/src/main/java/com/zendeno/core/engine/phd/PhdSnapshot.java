package com.zendeno.core.engine.phd;

import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.analysis.PhdSession;
import com.zendeno.core.client.PhdConnection;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.engine.HeapSnapshotSource;
import com.zendeno.core.heap.phd.PhdHeapSnapshot;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.mapping.RecordingWriter;

import java.io.File;
import java.io.IOException;

/**
 * The heap snapshot of an IBM PHD dump that a snapshot session serves, read by the PHD heap dump
 * engine (PhdHeapSnapshot).
 */
public class PhdSnapshot extends HeapSnapshotSource {
    public PhdSnapshot(PhdConnection session, boolean storeAnalysis, HeapDumpOptions2 options, File file,
                       RecordingWriter mapper, boolean structureOnly) throws IOException {
        // Retained sizes need the native library, which is not part of this build.
        super(file, new PhdHeapSnapshot(new PhdSession(null, storeAnalysis, file, null, null, null, null, false,
                ObfuscatorType.NONE, null), storeAnalysis, new AnalysisOptions().setRetainedSizes(false), file, mapper,
                structureOnly));
    }
}
