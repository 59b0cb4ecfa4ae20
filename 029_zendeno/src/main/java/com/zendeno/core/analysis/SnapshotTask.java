package com.zendeno.core.analysis;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.mapping.NoopSink;
import com.zendeno.core.mapping.ProguardMapping;
import com.zendeno.core.mapping.YGuardMapping;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.data.FrontendDataReader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class SnapshotTask implements Runnable {
    protected final File snapshotFile;
    protected final LoadConnection connection;
    /**
     * Each task has its own collector, created over an empty HashMap; getCollector exposes it.
     */
    protected final JavaCollector collector = new JavaCollector(new HashMap<>(), true);
    private final Session session;
    protected final boolean recordingEnabled;
    private final ObfuscatorType deobfuscationMode;
    private final File mappingFile;
    protected final ExitCallback exitCallback;

    public interface ExitCallback {
        void run(int exitCode);
    }

    protected SnapshotTask(File snapshotFile, LoadConnection connection,
            Session session, boolean recordingEnabled, ObfuscatorType deobfuscationMode, File mappingFile,
            ExitCallback exitCallback) {

        this.snapshotFile = snapshotFile;
        this.connection = connection;
        this.session = session;
        this.recordingEnabled = recordingEnabled;
        // A null mode becomes NONE, so the switch in createMapper never sees null.
        this.deobfuscationMode = deobfuscationMode == null ? ObfuscatorType.NONE : deobfuscationMode;
        this.mappingFile = mappingFile;
        this.exitCallback = exitCallback;
    }

    public static boolean isLoadableSnapshot(File file) {
        return isLoadableOfType(file, SnapshotFormat.detect(file));
    }

    /**
     * Only ZendeNo snapshots have their content checked; any other known format counts as
     * loadable, and an unknown format does not.
     */
    public static boolean isLoadableOfType(File file, SnapshotFormat pk) {
        // A null format is never loadable.
        if (pk == null) {
            return false;
        }

        boolean loadable;
        switch (pk) {
        case ZENDENO:
            loadable = SnapshotLoader.isSnapshotFile(file);
            break;
        default:
            loadable = true;
            break;
        }
        return loadable;
    }

    protected File getMappingFile() {
        return mappingFile;
    }

    protected RecordingWriter createMapper() throws IOException {
        // A real mapper is built only when a mapping file is set and the mode is PROGUARD or
        // YGUARD. Every other case, NONE included, gets a NoopSink.
        if (mappingFile != null) {
            switch (deobfuscationMode) {
            case PROGUARD:
                return new ProguardMapping(mappingFile);
            case YGUARD:
                return new YGuardMapping(mappingFile);
            default:
            }
        }
        return new NoopSink();
    }

    public JavaCollector getCollector() {
        return collector;
    }

    public boolean canLoadFromFile() {
        // Uses the connection's product kind rather than detecting the file's format.
        return isLoadableOfType(snapshotFile, connection.getProductKind());
    }

    protected final void sendMessage(AbstractHeapAnalysis heapAnalysis) {
        connection.dispatchMessage(heapAnalysis);
    }

    public File getSnapshotFile() {
        return snapshotFile;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Subclasses process one data reader at a time and may throw IOException while doing so.
     */
    public abstract void handleChunk(FrontendDataReader dr) throws IOException;

}
