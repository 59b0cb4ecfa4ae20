/*
 * Base for Runnable loaders that read a snapshot file on behalf of a SnapshotCommunication. A
 * loader publishes the loaded analysis to that connection with setHeapDump. It is told of the load
 * response through snapshotLoaded. The static checkSnapshot methods validate a file against a
 * detected or given FileFormat.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.response.SnapshotLoadResponse;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class SnapshotLoadPerformer implements Runnable {
    protected final File file;
    protected final SnapshotCommunication agentCommunication;
    /**
     * Each performer owns its own collector, created with an empty map and true.
     */
    protected final JavaCollector javaCollector = new JavaCollector(new HashMap<>(), true);
    private int usedSections;

    protected SnapshotLoadPerformer(File file, SnapshotCommunication agentCommunication, int usedSections) {
        this.file = file;
        this.agentCommunication = agentCommunication;
        this.usedSections = usedSections;
    }

    public static boolean checkSnapshot(File file) {
        // The format is detected from the file itself; the instance method below uses the
        // connection's negotiated format instead.
        return checkSnapshot(file, FileFormat.detect(file));
    }

    /**
     * A null format means the file is not recognized. ZendeNo snapshots must also have their
     * config file resolved; every other format passes.
     */
    public static boolean checkSnapshot(File file, FileFormat format) {
        if (format == null) {
            return false;
        } else {
            switch (format) {
                case ZENDENO:
                    return JpsLoadPerformer.resolveConfigFile(file);
                default:
                    return true;
            }
        }
    }

    public JavaCollector getJavaCollector() {
        return this.javaCollector;
    }

    public boolean checkSnapshot() {
        return checkSnapshot(this.file, this.agentCommunication.negotiate());
    }

    protected final void setHeapDump(HeapAnalysis heapDump) {
        // Forwards to setBackend, which wakes any thread blocked in getBackend.
        this.agentCommunication.setBackend(heapDump);
    }

    public File getFile() {
        return this.file;
    }

    public int getUsedSections() {
        return this.usedSections;
    }

    /**
     * Called from SnapshotCommunication.processResponse when a SnapshotLoadResponse arrives.
     */
    public abstract void snapshotLoaded(SnapshotLoadResponse response) throws IOException;
}
