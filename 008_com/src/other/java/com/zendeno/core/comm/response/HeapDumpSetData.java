/*
 * Holds summary figures for one heap-dump object set, plus error details when the set could not be
 * analysed. Counts and sizes are copied from a CallStats by copyFrom or the CallStats
 * constructors. Deep and retained sizes are set separately and stay -1 until then. read takes only
 * the allocation ID list and the error flag from the stream. Several constructors mark error
 * results directly, either with a local Throwable or with a trace string received as text.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.AnalysisError;
import com.zendeno.core.model.TypedRef;
import com.zendeno.core.ids.collections.lists.AllocationIdList;
import com.zendeno.core.ids.factory.ClassIdSetFactory;
import com.zendeno.core.stats.CallStats;

import java.io.File;
import java.io.IOException;

public class HeapDumpSetData extends CommResult
{
    private int setNumber;
    private int instanceCount;
    private long instanceSize;
    private int classCount;
    private Long singleClassId;
    private int arrayCount;
    private long arraySize;
    private TypedRef singleArrayClass;
    private boolean hasSingleAllocationSpot;
    /**
     * -1 is the value until setDeepSize is called; the same holds for retainedSize.
     */
    private long deepSize = -1;

    private long retainedSize = -1;

    private boolean error;
    private AnalysisError existingAnalysisError;
    private File analysisBackupFile;
    private boolean dominatorCalcOOME;
    private AllocationIdList allocationIds;
    private Throwable throwable;
    private String remoteThrowableTrace;

    public HeapDumpSetData()
    {
    }

    /**
     * Creates an otherwise empty result whose only content is the given error flag.
     */
    public HeapDumpSetData(boolean error)
    {
        this.error = error;
    }

    /**
     * A null CallStats leaves every count and size at zero.
     */
    public HeapDumpSetData(CallStats callStats)
    {
        if (callStats != null)
            copyFrom(callStats);
    }

    public HeapDumpSetData(Throwable throwable)
    {
        this.throwable = throwable;
        error = true;
    }

    public HeapDumpSetData(String remoteThrowableTrace)
    {
        this.remoteThrowableTrace = remoteThrowableTrace;
        error = true;
    }

    /**
     * Chains to the CallStats constructor first, so the stats copy happens before the analysis
     * error, backup file and out-of-memory flag are stored.
     */
    public HeapDumpSetData(CallStats callStats, AnalysisError existingAnalysisError, File analysisBackupFile, boolean dominatorCalcOOME) {
        this(callStats);
        this.existingAnalysisError = existingAnalysisError;
        this.analysisBackupFile = analysisBackupFile;
        this.dominatorCalcOOME = dominatorCalcOOME;
    }

    /**
     * Overwrites the set number, the instance and array counts and sizes, and the single-class,
     * single-array-class, allocation-spot and class-count fields. Deep size, retained size and
     * error state are left untouched.
     */
    public void copyFrom(CallStats callStats)
    {
        setNumber = callStats.getSetNumber();

        instanceCount = callStats.getInstanceCount();
        instanceSize = callStats.getInstanceSize();
        arrayCount = callStats.getArrayCount();
        arraySize = callStats.getArraySize();

        singleClassId = callStats.getSingleClassId();
        hasSingleAllocationSpot = callStats.hasSingleAllocationSpot();
        singleArrayClass = callStats.getSingleArrayClass();
        classCount = callStats.getClassCount();
    }

    public long getDeepSize()
    {
        return deepSize;
    }

    public void setDeepSize(long deepSize)
    {
        this.deepSize = deepSize;
    }

    public void setRetainedSize(long retainedSize)
    {
        this.retainedSize = retainedSize;
    }

    public long getRetainedSize()
    {
        return retainedSize;
    }

    public int getSetNumber()
    {
        return setNumber;
    }

    /**
     * Sum of instances and arrays, for example 10 instances and 3 arrays give 13; both are ints,
     * so the sum is an int.
     */
    public int getObjectCount()
    {
        return instanceCount + arrayCount;
    }

    /**
     * Sum of instance and array bytes, for example 400 + 96 = 496.
     */
    public long getTotalSize()
    {
        return instanceSize + arraySize;
    }

    public int getInstanceCount()
    {
        return instanceCount;
    }

    public long getInstanceSize()
    {
        return instanceSize;
    }

    public int getClassCount()
    {
        return classCount;
    }

    public boolean hasSingleClass()
    {
        return singleClassId != 0;
    }

    public Long getSingleClassId()
    {
        return singleClassId;
    }

    public int getArrayCount()
    {
        return arrayCount;
    }

    public long getArraySize()
    {
        return arraySize;
    }

    /**
     * True whenever copyFrom stored a non-null array class.
     */
    public boolean hasSingleArrayClass()
    {
        return singleArrayClass != null;
    }

    public TypedRef getSingleArrayClass()
    {
        return singleArrayClass;
    }

    public boolean hasSingleAllocationSpot()
    {
        return hasSingleAllocationSpot;
    }

    public boolean isError()
    {
        return error;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    public String getRemoteThrowableTrace()
    {
        return remoteThrowableTrace;
    }

    public AllocationIdList getAllocationIds()
    {
        return allocationIds;
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException
    {
        // The base fields come first, then a count used to create the allocation ID list, then IDs
        // each preceded by a true flag until a false flag ends the list.
        super.read(in);
        allocationIds = ClassIdSetFactory.createAllocationIdList(in.readCount());
        while (in.readBoolean())
            allocationIds.add(in.readId());

        // This trailing flag replaces whatever error state a constructor set.
        error = in.readBoolean();
    }

    @Override
    public boolean isStreamed()
    {
        return false;
    }

    @Override
    public boolean isSelfContained()
    {
        return true;
    }

    public AnalysisError getExistingAnalysisError()
    {
        return existingAnalysisError;
    }

    public File getAnalysisBackupFile()
    {
        return analysisBackupFile;
    }

    public boolean isDominatorCalcOOME()
    {
        return dominatorCalcOOME;
    }

    @Override
    public String toString()
    {
        // Lists every field, followed by the base class's own string form.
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
