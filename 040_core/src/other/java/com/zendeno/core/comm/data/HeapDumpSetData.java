/*
 * Summarizes one heap object set, with instance and array counts and sizes copied from a
 * SortedNodeList analyzer, deep and retained sizes set separately, and an error state. Which
 * fields are filled depends on the constructor: an analyzer, a bare error flag, a local throwable
 * or a remote trace string. The four-argument form also records a saved analysis error, a backup
 * file and a dominator OOME flag. read adds allocation ids and the error flag from the agent
 * stream. Totals add the instance and array figures together.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.util.factory.AllocationIdFactory;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.SavedAnalysisError;
import com.zendeno.core.heap.ArrayClassInfo;
import com.zendeno.agent.util.CommandReader;

import java.io.File;
import java.io.IOException;

public class HeapDumpSetData extends AgentCommand {
    private int setNumber;
    private int instanceCount;
    private long instanceSize;
    private int classCount;
    /**
     * Stays null unless populate runs, and hasSingleClass unboxes it, so that method needs an
     * analyzer-built instance.
     */
    private Long singleClassId;
    private int arrayCount;
    private long arraySize;
    private ArrayClassInfo singleArrayClass;
    private boolean hasSingleAllocationSpot;
    /**
     * -1 marks a deep or retained size that has not been set.
     */
    private long deepSize = -1;
    private long retainedSize = -1;
    private boolean error;
    private SavedAnalysisError existingAnalysisError;
    private File analysisBackupFile;
    private boolean dominatorCalcOOME;
    private LongSet allocationIds;
    private Throwable throwable;
    private String remoteThrowableTrace;

    public HeapDumpSetData() {
    }

    public HeapDumpSetData(boolean error) {
        this.error = error;
    }

    public HeapDumpSetData(SortedNodeList analyzer) {
        // A null analyzer leaves every count at zero and singleClassId null.
        if (analyzer != null) {
            populate(analyzer);
        }
    }

    public HeapDumpSetData(Throwable throwable) {
        this.throwable = throwable;
        error = true;
    }

    public HeapDumpSetData(String remoteThrowableTrace) {
        this.remoteThrowableTrace = remoteThrowableTrace;
        error = true;
    }

    public HeapDumpSetData(SortedNodeList analyzer, SavedAnalysisError existingAnalysisError, File analysisBackupFile,
                           boolean dominatorCalcOOME) {
        this(analyzer);
        this.existingAnalysisError = existingAnalysisError;
        this.analysisBackupFile = analysisBackupFile;
        this.dominatorCalcOOME = dominatorCalcOOME;
    }

    public void populate(SortedNodeList analyzer) {
        // The analyzer getters map onto fields as follows: depth to set number, leaf count to
        // instances, other time to instance size, call count to arrays, total time to array size,
        // and countNamed to class count.
        setNumber = analyzer.getDepth();
        instanceCount = analyzer.getLeafCount();
        instanceSize = analyzer.getOtherTime();
        arrayCount = analyzer.getCallCount();
        arraySize = analyzer.getTotalTime();
        singleClassId = analyzer.getSingleId();
        hasSingleAllocationSpot = analyzer.isUniform();
        singleArrayClass = analyzer.getTopKey();
        classCount = analyzer.countNamed();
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

    public int getTotalCount() {
        // Instances plus arrays, e.g. 10 instances and 3 arrays give 13; getTotalSize adds the two
        // sizes the same way.
        return instanceCount + arrayCount;
    }

    public long getTotalSize() {
        return instanceSize + arraySize;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public long getInstanceSize() {
        return instanceSize;
    }

    public int getClassCount() {
        return classCount;
    }

    public boolean hasSingleClass() {
        // A single class id of 0 means the set spans more than one class.
        return singleClassId.longValue() != 0;
    }

    public Long getSingleClassId() {
        return singleClassId;
    }

    public int getArrayCount() {
        return arrayCount;
    }

    public long getArraySize() {
        return arraySize;
    }

    public boolean hasSingleArrayClass() {
        return singleArrayClass != null;
    }

    public ArrayClassInfo getSingleArrayClass() {
        return singleArrayClass;
    }

    public boolean hasSingleAllocationSpot() {
        return hasSingleAllocationSpot;
    }

    public boolean isError() {
        return error;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getRemoteThrowableTrace() {
        return remoteThrowableTrace;
    }

    public LongSet getAllocationIds() {
        return allocationIds;
    }

    public void read(CommandReader reader) throws IOException {
        super.read(reader);
        // The set is pre-sized from the stream, then ids follow, one per true boolean, until a
        // false; the error flag comes last and overwrites any constructor value.
        allocationIds = AllocationIdFactory.create(reader.readSize());
        while (reader.readBoolean()) {
            allocationIds.add(reader.readId());
        }
        error = reader.readBoolean();
    }
    
    public boolean isCompressed() {
        return false;
    }
    
    public boolean isMultiPart() {
        return true;
    }

    public SavedAnalysisError getExistingAnalysisError() {
        return existingAnalysisError;
    }

    public File getAnalysisBackupFile() {
        return analysisBackupFile;
    }

    public boolean isDominatorCalcOOME() {
        return dominatorCalcOOME;
    }

    public String toString() {
        // Lists every field plus the base command's text, including nulls for fields the chosen
        // constructor did not set.
        return "HeapDumpSetData{" +
                "setNumber=" + setNumber +
                ", instanceCount=" + instanceCount +
                ", instanceSize=" + instanceSize +
                ", classCount=" + classCount +
                ", singleClassId=" + singleClassId +
                ", arrayCount=" + arrayCount +
                ", arraySize=" + arraySize +
                ", singleArrayClass=" + singleArrayClass +
                ", hasSingleAllocationSpot=" + hasSingleAllocationSpot +
                ", deepSize=" + deepSize +
                ", retainedSize=" + retainedSize +
                ", error=" + error +
                ", existingAnalysisError=" + existingAnalysisError +
                ", analysisBackupFile=" + analysisBackupFile +
                ", dominatorCalcOOME=" + dominatorCalcOOME +
                ", allocationIds=" + allocationIds +
                ", throwable=" + throwable +
                ", remoteThrowableTrace='" + remoteThrowableTrace + '\'' +
                "} " + super.toString();
    }
}
