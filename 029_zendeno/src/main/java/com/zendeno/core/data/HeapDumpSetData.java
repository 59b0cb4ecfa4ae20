/*
 * Describes one heap-dump object set. It holds counts and sizes copied from a DataPool, deep and
 * retained sizes that stay at -1 until set, an earlier analysis error, backup file and name, and a
 * group of boolean options set through chained setters. read fills only the allocation IDs and the
 * failed flag; every other field comes from constructors and setters.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.AnalysisError;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.heap2.ClassRecord;

import java.io.File;
import java.io.IOException;

public class HeapDumpSetData extends ProfilingData {

    private int setNumber;

    private int instanceCount;

    private long instanceSize;

    private int classCount;

    private ClassRecord singleClassDesc;

    /**
     * Set to -1 to indicate that this has not been computed yet.
     */
    private long deepSize = -1;

    /**
     * Uses -1 for not yet computed, like deepSize.
     */
    private long retainedSize = -1;

    /**
     * Filled from the pool's array count in copyFrom.
     */
    private int depth;

    /**
     * Filled from the pool's total size in copyFrom.
     */
    private long allocatedBytes;

    private AnalysisError existingAnalysisError;

    private File analysisBackupFile;

    /**
     * Null until read runs; each read replaces it with a new set.
     */
    private LongSet allocationIds;

    private String analysisName;

    private boolean retainedSizes;

    private boolean references;

    private boolean separateMarked;

    private boolean soft;

    private boolean weak;

    private boolean phantom;

    private boolean finalizer;


    public HeapDumpSetData() {
    }


    public HeapDumpSetData(boolean failed) {
        super(failed);
    }


    /**
     * A null pool leaves every pool-derived field at zero or null.
     */
    public HeapDumpSetData(DataPool source) {
        if (source != null) {
            copyFrom(source);
        }
    }


    public HeapDumpSetData(Throwable cause) {
        super(cause);
    }


    public HeapDumpSetData(String message) {
        super(message);
    }


    /**
     * Delegates to the pool constructor, so a null pool is accepted here too.
     */
    public HeapDumpSetData(DataPool source, AnalysisError existingAnalysisError, File analysisBackupFile, String analysisName) {
        this(source);
        this.existingAnalysisError = existingAnalysisError;
        this.analysisBackupFile = analysisBackupFile;
        this.analysisName = analysisName;
    }


    /**
     * Overwrites only the pool-derived fields. Deep size, retained size, allocation IDs and the
     * analysis fields keep their values, so a repeated copy refreshes counts without losing
     * computed sizes.
     */
    public void copyFrom(DataPool source) {
        setNumber = source.getSetNumber();
        instanceCount = source.getInstanceCount();
        instanceSize = source.getInstanceSize();
        singleClassDesc = source.getSingleClassDesc();
        classCount = source.getClassCount();
        depth = source.getArrayCount();
        allocatedBytes = source.getTotalSize();
    }


    public long getDeepSize() {
        return deepSize;
    }


    public void setDeepSize(long deepSize) {
        this.deepSize = deepSize;
    }


    public void setRetainedSize(long retainedSize) {
        this.retainedSize = retainedSize;
    }


    public long getRetainedSize() {
        return retainedSize;
    }


    public int getSetNumber() {
        return setNumber;
    }


    public int getInstanceCount() {
        return instanceCount;
    }


    public long getInstanceSize() {
        return instanceSize;
    }


    public int getDepth() {
        return depth;
    }


    public long getAllocatedBytes() {
        return allocatedBytes;
    }


    public int getClassCount() {
        return classCount;
    }


    public ClassRecord getSingleClassDesc() {
        return singleClassDesc;
    }


    public LongSet getAllocationIds() {
        return allocationIds;
    }


    public AnalysisError getExistingAnalysisError() {
        return existingAnalysisError;
    }


    public File getAnalysisBackupFile() {
        return analysisBackupFile;
    }


    public String getAnalysisName() {
        return analysisName;
    }

    /**
     * Each option setter returns this so calls can be chained, for example new
     * HeapDumpSetData(pool).setSoft(true).setWeak(true).
     */
    public HeapDumpSetData setRetainedSizes(boolean retainedSizes) {
        this.retainedSizes = retainedSizes;
        return this;
    }

    public HeapDumpSetData setReferences(boolean references) {
        this.references = references;
        return this;
    }

    public HeapDumpSetData setSeparateMarked(boolean separateMarked) {
        this.separateMarked = separateMarked;
        return this;
    }

    public HeapDumpSetData setSoft(boolean soft) {
        this.soft = soft;
        return this;
    }

    public HeapDumpSetData setWeak(boolean weak) {
        this.weak = weak;
        return this;
    }

    public HeapDumpSetData setPhantom(boolean phantom) {
        this.phantom = phantom;
        return this;
    }

    public HeapDumpSetData setFinalizer(boolean finalizer) {
        this.finalizer = finalizer;
        return this;
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        // IDs are flag-prefixed. An immediate false flag gives an empty set, not null.
        allocationIds = new LongOpenHashSet();
        while (dataReader.readBoolean()) {
            allocationIds.add(dataReader.readId());
        }

        // The trailing flag overwrites any failed state a constructor set.
        failed = dataReader.readBoolean();
    }


    @Override
    public boolean isReadOnly() {
        return false;
    }


    @Override
    public boolean hasResult() {
        return true;
    }


    @Override
    public String toString() {
        // Leaves out depth, allocated bytes, the analysis name and the option flags.
        return "HeapDumpSetData{" + "setNumber=" + setNumber + ", instanceCount=" + instanceCount + ", instanceSize=" + instanceSize
                + ", classCount=" + classCount + ", singleClassDesc=" + singleClassDesc + ", deepSize=" + deepSize + ", retainedSize="
                + retainedSize + ", error=" + failed + ", existingAnalysisError=" + existingAnalysisError + ", analysisBackupFile="
                + analysisBackupFile + ", allocationIds=" + allocationIds + "} " + super.toString();
    }
}
