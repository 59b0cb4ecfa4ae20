package com.zendeno.core.engine.hprof;

import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.client.HprofConnection;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.engine.HeapSnapshotSource;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.model.ObjectLocation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The heap snapshot of an HPROF dump that a snapshot session serves, read by the HPROF heap dump
 * engine (HprofHeapAnalysis).
 */
public class HprofSnapshot extends HeapSnapshotSource {
    private final HprofHeapAnalysis analysis;

    public HprofSnapshot(HprofConnection session, boolean storeAnalysis, HeapDumpOptions2 options, File file,
                         RecordingWriter mapper, boolean structureOnly) throws IOException {
        this(file, new HprofHeapAnalysis(new FileSource(), storeAnalysis, new AnalysisOptions().setRetainedSizes(false),
                file, mapper, structureOnly));
    }

    private HprofSnapshot(File file, HprofHeapAnalysis analysis) {
        super(file, analysis);
        this.analysis = analysis;
    }

    /**
     * The time the dump was written, in milliseconds.
     */
    public long getTimestamp() {
        return analysis.getTimestamp();
    }

    public boolean hasObjects() {
        return analysis.getHeapItemCount() > 0;
    }

    /**
     * The stack of the thread with the given serial number from the given frame on.
     */
    public List<ObjectLocation> getFramesFrom(long threadSerial, int startFrame) {
        List<ObjectLocation> frames = new ArrayList<>();
        for (FrameLocation frame : analysis.getFrameLocations(threadSerial, startFrame)) {
            frames.add(new ObjectLocation(frame.getMethodId(), frame.getLineNumber()));
        }
        return frames;
    }
}
