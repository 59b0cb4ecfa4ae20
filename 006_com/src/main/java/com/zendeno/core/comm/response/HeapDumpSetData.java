/*
 * Summary of one heap object set: counts and shallow sizes for instances and arrays, class
 * details, and optional error information. When built locally, it is filled from an ObjectSet
 * through populateFrom or marked as an error by a flag, a Throwable or a trace string. read
 * instead fills only the allocation ids and the error flag from the stream. Deep and retained
 * sizes start at -1 and change only through their setters. It reports itself as cacheable and not
 * blocking.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.AnalysisError;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.primitives.LongSetFactory;
import com.zendeno.core.collections.api.sets.LongSet;

import java.io.File;
import java.io.IOException;

public class HeapDumpSetData extends ProfilingData {
    private int setNumber;
    private int instanceCount;
    private long instanceSize;
    private int classCount;
    private Long singleClassId;
    private int arrayCount;
    private long arraySize;
    private HeapItemClass singleArrayClass;
    private boolean hasSingleAllocationSpot;
    private long deepSize;
    private long retainedSize;
    private boolean error;
    private AnalysisError existingAnalysisError;
    private File analysisBackupFile;
    private boolean dominatorCalcOOME;
    private LongSet allocationIds;
    private Throwable throwable;
    private String remoteThrowableTrace;

    public HeapDumpSetData() {
        // Both sizes start at -1, as in every constructor, until setDeepSize or setRetainedSize is
        // called.
        deepSize = -1L;
        retainedSize = -1L;
    }

    public HeapDumpSetData(boolean error) {
        deepSize = -1L;
        retainedSize = -1L;
        this.error = error;
    }

    public HeapDumpSetData(ObjectSet objectSet) {
        deepSize = -1L;
        retainedSize = -1L;
        // A null set leaves all counts at zero and the single class id null.
        if(objectSet != null) {
            populateFrom(objectSet);
        }
    }

    /**
     * Keeps the exception itself and sets the error flag.
     */
    public HeapDumpSetData(Throwable e) {
        deepSize = -1L;
        retainedSize = -1L;
        throwable = e;
        error = true;
    }

    /**
     * Holds a trace given as text rather than a Throwable. The error flag is set just as for an
     * exception.
     */
    public HeapDumpSetData(String s) {
        deepSize = -1L;
        retainedSize = -1L;
        remoteThrowableTrace = s;
        error = true;
    }

    public HeapDumpSetData(ObjectSet objectSet, AnalysisError analysisError, File backupFile, boolean dominatorCalcOOME) {
        // Counts are filled first through the ObjectSet constructor. Then the analysis error,
        // backup file and out-of-memory flag are attached; the first two may be null.
        this(objectSet);
        existingAnalysisError = analysisError;
        analysisBackupFile = backupFile;
        this.dominatorCalcOOME = dominatorCalcOOME;
    }

    /**
     * Concrete shallow size becomes instance size and other shallow size becomes array size, so
     * getTotalSize adds them, e.g. 1200 + 800 = 2000.
     */
    public void populateFrom(ObjectSet o1) {
        setNumber = o1.getMode();
        instanceCount = o1.getInstanceCount();
        instanceSize = o1.getConcreteShallowSize();
        arrayCount = o1.getArrayCount();
        arraySize = o1.getOtherShallowSize();
        singleClassId = o1.getSingleClassId();
        hasSingleAllocationSpot = o1.isUniformCallSite();
        singleArrayClass = o1.getUniformKey();
        classCount = o1.countNonArrayClasses();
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

    public int getTotalInstanceCount() {
        // Gives the same sum as getTotalObjectCount, instances plus arrays, e.g. 10 + 4 = 14.
        return instanceCount + arrayCount;
    }

    public long getTotalSize() {
        return instanceSize + arraySize;
    }

    public int getTotalObjectCount() {
        return arrayCount + instanceCount;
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
        // Unboxes singleClassId, so populateFrom must have set it first. An id of 0 counts as no
        // single class.
        return singleClassId.longValue() != 0L;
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

    public HeapItemClass getSingleArrayClass() {
        return singleArrayClass;
    }

    public boolean getHasSingleAllocationSpot() {
        return hasSingleAllocationSpot;
    }

    public boolean getError() {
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

    public AnalysisError getExistingAnalysisError() {
        return existingAnalysisError;
    }

    public File getAnalysisBackupFile() {
        return analysisBackupFile;
    }

    public boolean getDominatorCalcOOME() {
        return dominatorCalcOOME;
    }

    public void read(DataReader dataReader, int i) throws IOException {
        super.read(dataReader, i);
        // The int read first is passed to the factory that creates the set. Ids then follow, each
        // preceded by a true flag, until a false flag ends the list.
        allocationIds = LongSetFactory.createSetImpl(dataReader.readInt());
        for(; dataReader.readBoolean(); allocationIds.add(dataReader.readLongValue())) {
            ;
        }
        // The error flag comes last, after the id list. The counts and sizes are not part of the
        // stream and keep their constructed values.
        error = dataReader.readBoolean();
    }

    public boolean isBlocking() {
        return false;
    }

    public boolean isCacheable() {
        return true;
    }

    public String toString() {
        return (new StringBuilder()).append("HeapDumpSetData{setNumber=").append(setNumber).append(", instanceCount=").append(instanceCount).append(", instanceSize=").append(instanceSize).append(", classCount=").append(classCount).append(", singleClassId=").append(singleClassId).append(", arrayCount=").append(arrayCount).append(", arraySize=").append(arraySize).append(", singleArrayClass=").append(singleArrayClass).append(", hasSingleAllocationSpot=").append(hasSingleAllocationSpot).append(", deepSize=").append(deepSize).append(", retainedSize=").append(retainedSize).append(", error=").append(error).append(", existingAnalysisError=").append(existingAnalysisError).append(", analysisBackupFile=").append(analysisBackupFile).append(", dominatorCalcOOME=").append(dominatorCalcOOME).append(", allocationIds=").append(allocationIds).append(", throwable=").append(throwable).append(", remoteThrowableTrace='").append(remoteThrowableTrace).append('\'').append("} ").append(super.toString()).toString();
    }
}
