package com.zendeno.core.engine.hprof;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.analysis.data.DumpInfo;
import com.zendeno.core.analysis.request.heap.ClassesRequest;
import com.zendeno.core.analysis.request.heap.FilterStatsRequest;
import com.zendeno.core.analysis.results.HeapDumpResult;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.client.HprofConnection;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.engine.HeapSnapshotSource;
import com.zendeno.core.data.ClassDescResult;
import com.zendeno.core.heap2.ClassStats;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.snapshot.ItemListResult;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The heap snapshot of an HPROF dump that a snapshot session serves, read by the HPROF heap dump
 * engine (HprofHeapAnalysis). The dump's totals, its classes and the totals of a set of its classes
 * are answered from the engine's replies; retained sizes need the native library.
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

    @Override
    public ProfilingData handleRequest(CommandType commandType, ObjectReadable input) throws IOException {
        switch (commandType) {
            case HEAP_DUMP: {
                HeapDumpSetData totals = (HeapDumpSetData)analysis.handleRequest(com.zendeno.core.config.CommandType.HEAP_DUMP, null);
                // The set's class count counts every loaded class; the classes with instances are
                // those of the set's class list.
                ClassDescResult classes = (ClassDescResult)analysis.handleRequest(com.zendeno.core.config.CommandType.HEAP_DUMP_DATA_CLASSES,
                        new com.zendeno.core.comm.requests.heap.ClassesRequest(0, false));
                long classesWithInstances = classes.getList().stream().filter(stats -> stats.getInstanceCount() > 0).count();
                return new HeapDumpResult(totals.getInstanceSize(), totals.getInstanceCount(), classesWithInstances);
            }
            case HEAP_DUMP_DATA_CLASSES: {
                ClassesRequest request = (ClassesRequest)input;
                ClassDescResult classes = (ClassDescResult)analysis.handleRequest(com.zendeno.core.config.CommandType.HEAP_DUMP_DATA_CLASSES,
                        new com.zendeno.core.comm.requests.heap.ClassesRequest(request.getDatasetId(), request.isRetained()));
                ItemListResult result = new ItemListResult(request.isRetained());
                for (ClassStats stats : classes.getList()) {
                    ClassData data = new ClassData(HeapObjectType.INSTANCE, stats.getObjectId());
                    data.setName(stats.getHeap().getClassName());
                    data.setInstanceCount(stats.getInstanceCount());
                    data.setShallowSize(stats.getShallowSize());
                    result.getEntries().add(data);
                }
                return result;
            }
            case HEAP_DUMP_CREATE_DATASET: {
                // The totals of the objects of the given classes.
                FilterStatsRequest request = (FilterStatsRequest)input;
                long size = 0;
                long count = 0;
                long classesWithInstances = 0;
                for (ClassData data : request.getClasses()) {
                    size += data.getShallowSize();
                    count += data.getInstanceCount();
                    if (data.getInstanceCount() > 0) {
                        classesWithInstances++;
                    }
                }
                return new DumpInfo(request.getDatasetId(), size, count, classesWithInstances);
            }
            default:
                return super.handleRequest(commandType, input);
        }
    }
}
