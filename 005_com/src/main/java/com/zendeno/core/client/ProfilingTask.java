/*
 * Base for a runnable job that processes one snapshot file for a ProfilerLoader session. It keeps
 * the file, trace options, mapping settings and a progress listener, and each task gets its own
 * JavaCollector built over a new empty map. Subclasses implement process(SnapshotReader) and hand
 * their result to the session through setAnalysis. acceptsFile and matches both go through
 * acceptsType, using the type detected from the file or the session's type.
 */
package com.zendeno.core.client;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.engine.SnapshotSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class ProfilingTask implements Runnable {

    /** A listener for task progress reporting by a single integer. */
    public interface ProgressListener {
        void run(int progress);
    }

    protected final File file;
    protected final ProfilerLoader session;
    protected final JavaCollector collector = new JavaCollector(new HashMap<>(), true);

    private final com.zendeno.core.base.TraceOptions traceOptions;
    protected final boolean enabled;
    private final com.zendeno.core.mapping.ObfuscatorType mappingType;
    private final File mappingFile;
    protected final ProgressListener progressListener;

    protected ProfilingTask(File file,
                            ProfilerLoader session,
                            com.zendeno.core.base.TraceOptions traceOptions,
                            boolean enabled,
                            com.zendeno.core.mapping.ObfuscatorType mappingType,
                            File mappingFile,
                            ProgressListener progressListener) {
        this.file = file;
        this.session = session;
        this.traceOptions = traceOptions;
        this.enabled = enabled;
        // A null mapping type becomes NONE, so the enum switch in createMapper never sees null,
        // which would throw a NullPointerException.
        this.mappingType = mappingType == null ? com.zendeno.core.mapping.ObfuscatorType.NONE : mappingType;
        this.mappingFile = mappingFile;
        this.progressListener = progressListener;
    }

    public static boolean acceptsFile(File file) {
        return acceptsType(file, com.zendeno.core.base.AgentType.detect(file));
    }

    public static boolean acceptsType(File file, com.zendeno.core.base.AgentType type) {
        // A null type is rejected. ZENDENO files must also pass the snapshot file check, and
        // every other type is accepted.
        if (type == null) return false;
        switch (type) {
            case ZENDENO:
                return LocalLoadPerformer.isCompatibleFile(file);
        }
        return true;
    }

    protected File getMappingFile() {
        return mappingFile;
    }

    /**
     * A mapping reader is built only when a mapping file is set and the type is PROGUARD or
     * YGUARD; for example, a file with type NONE, or any type without a file, yields a NoopSink.
     */
    protected com.zendeno.core.mapping.RecordingWriter createMapper() throws IOException {
        if (mappingFile != null) {
            switch (mappingType) {
                case PROGUARD:
                    return new com.zendeno.core.mapping.ProguardMapping(mappingFile);
                case YGUARD:
                    return new com.zendeno.core.mapping.YGuardMapping(mappingFile);
            }
        }

        return new com.zendeno.core.mapping.NoopSink();
    }

    public JavaCollector getCollector() {
        return collector;
    }

    /**
     * Returns {@code true} if this context is valid for the file to process,
     * {@code false} otherwise.
     */
    public boolean matches() {
        // Uses the session's type rather than detecting it from the file, so a ZENDENO session
        // still requires a compatible file.
        return acceptsType(file, session.getProfilerType());
    }

    protected final void setAnalysis(SnapshotSource analysis) {
        session.setHeapAnalysis(analysis);
    }

    public abstract void process(SnapshotReader reader) throws IOException;

    public File getFile() {
        return file;
    }

    public com.zendeno.core.base.TraceOptions getTraceOptions() {
        return traceOptions;
    }
}
