/*
 * Summarises one heap object set: its number, instance count and size, class count, single class
 * description, flags and analysis size, copied from a HeapObjectSet, plus a deep size and a
 * retained size set separately. When built with them, it also carries an earlier analysis status
 * and a backup file. When read from an agent event, it holds a set of allocation ids and the
 * inherited flag. HeapDumpSetCollection entries and HeapDumpOptions2 both build on it.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.comm.CacheStatus;
import com.zendeno.core.util.collections.LongKeySetFactory;
import com.zendeno.core.util.primitive.set.LongKeySet;

import java.io.File;
import java.io.IOException;

public class HeapDumpSetData extends ProfilingData {
    private int setNumber;
    private int instanceCount;
    private long instanceSize;
    private int classCount;
    private ClassData singleClassDesc;
    private int flags;
    private long analysisSize;
    /**
     * Both start at -1 and change only through their setters. copyFrom leaves them as they are.
     */
    private long deepSize = -1;
    private long retainedSize = -1;
    private CacheStatus existingAnalysisError;
    private File analysisBackupFile;
    private LongKeySet allocationIds;

    public HeapDumpSetData() {
    }

    public HeapDumpSetData(boolean flag) {
        super(flag);
    }

    /**
     * A null set leaves every figure at its default: zeros, a null class description, and -1 for
     * the deep and retained sizes.
     */
    public HeapDumpSetData(HeapObjectSet o) {
        if (o != null) {
            copyFrom(o);
        }
    }

    public HeapDumpSetData(Throwable th) {
        super(th);
    }

    public HeapDumpSetData(String message) {
        super(message);
    }

    public HeapDumpSetData(HeapObjectSet o, CacheStatus existingAnalysisError, File analysisBackupFile) {
        this(o);
        this.existingAnalysisError = existingAnalysisError;
        this.analysisBackupFile = analysisBackupFile;
    }

    /**
     * Overwrites seven figures from the set. Allocation ids, the deep and retained sizes, the
     * analysis status and the backup file keep their values, so a refresh from a new analysis
     * keeps them. o must not be null.
     */
    public void copyFrom(HeapObjectSet o) {
        setNumber = o.getNumber();
        instanceCount = o.getInstanceCount();
        instanceSize = o.getInstanceSize();
        singleClassDesc = o.getSingleClassDesc();
        classCount = o.getClassCount();
        flags = o.getFlags();
        analysisSize = o.getAnalysisSize();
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

    public int getFlags() {
        return flags;
    }

    public long getAnalysisSize() {
        return analysisSize;
    }

    public int getClassCount() {
        return classCount;
    }

    public ClassData getSingleClassDesc() {
        return singleClassDesc;
    }

    public LongKeySet getAllocationIds() {
        return allocationIds;
    }

    public CacheStatus getExistingAnalysisError() {
        return existingAnalysisError;
    }

    public File getAnalysisBackupFile() {
        return analysisBackupFile;
    }

    @Override
    public void read(AgentEvent in, int firstSnapshot) throws IOException {
        // After the shared data it reads a capacity that sizes a new id set. Then come ids, each
        // preceded by a true boolean, until a false, and then one boolean stored in the inherited
        // flag. Any earlier allocation ids are replaced.
        super.read(in, firstSnapshot);
        allocationIds = LongKeySetFactory.create(in.readCapacity());
        while (in.readBoolean()) {
            allocationIds.add(in.readId());
        }
        flag = in.readBoolean();
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public String toString() {
        // The inherited flag is printed under the name error.
        return "HeapDumpSetData{" +
                "setNumber=" + setNumber +
                ", instanceCount=" + instanceCount +
                ", instanceSize=" + instanceSize +
                ", classCount=" + classCount +
                ", singleClassDesc=" + singleClassDesc +
                ", deepSize=" + deepSize +
                ", retainedSize=" + retainedSize +
                ", error=" + flag +
                ", existingAnalysisError=" + existingAnalysisError +
                ", analysisBackupFile=" + analysisBackupFile +
                ", allocationIds=" + allocationIds +
                "} " + super.toString();
    }
}
