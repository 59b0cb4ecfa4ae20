/*
 * Base for tasks that load a snapshot on their own thread and report the resulting HeapAnalysis to
 * the owning connection through setHeapDump. Each instance owns a JavaCollector that subclasses
 * pass to the native loadSnapshot, and the connection calls snapshotLoaded when the load data
 * response arrives.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.comm.response.LoadDataResponse;
import com.zendeno.core.heap.HeapAnalysis;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class LoadPerformer implements Runnable {

    protected final File file;
    protected final AbstractConnection agentCommunication;
    protected final JavaCollector javaCollector = new JavaCollector(new HashMap<>(), true);
    private int usedSections;

    protected final native boolean loadSnapshot(byte[] filename, int flags, int usedSections,
            JavaCollector javaCollector, byte[] heapDumpNamep, byte[] tempDumpFilep);

    public abstract void snapshotLoaded(LoadDataResponse loadDataResponse) throws IOException;

    protected LoadPerformer(File file, AbstractConnection agentCommunication, int usedSections) {
        this.file = file;
        this.agentCommunication = agentCommunication;
        this.usedSections = usedSections;
    }

    public static boolean checkSnapshot(File f) {
        // Files without the .jps suffix pass unchecked; .jps files must pass SnapshotFileLoader's
        // marker count.
        if (!SnapshotConnection.isSnapshotFile(f)) {
            // not a snapshot file, therefore nothing to do
            return true;
        }
        return SnapshotFileLoader.isValidSnapshot(f);
    }

    public JavaCollector getJavaCollector() {
        return javaCollector;
    }

    public boolean checkSnapshot() {
        return checkSnapshot(file);
    }

    protected final void setHeapDump(HeapAnalysis heapAnalysisExchanger) {
        // For a SnapshotConnection this also wakes threads blocked in its getHeapDump.
        agentCommunication.setHeapDump(heapAnalysisExchanger);
    }

    public File getFile() {
        return file;
    }

    public int getUsedSections() {
        return usedSections;
    }

}
