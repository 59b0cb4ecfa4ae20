/*
 * Base for tasks that read a snapshot file for a SnapshotSession on their own thread. Each task
 * keeps the data file, the owning session, the recording options and a callback that receives the
 * port the session should use. It also offers a shared JavaCollector, a mapping reader chosen by
 * mapping type, and sendResult, which forwards finished analyses to the session. Static checks
 * decide from the detected format whether a file can be loaded, and subclasses implement load,
 * which the session calls with the DataRequest it receives.
 */
package com.zendeno.core.communication;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.config.RecordingOptions;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.comm.message.DataRequest;
import com.zendeno.core.deobfuscation.Deobfuscator;
import com.zendeno.core.deobfuscation.IdentityDeobfuscator;
import com.zendeno.core.deobfuscation.MappingSource;
import com.zendeno.core.deobfuscation.ProguardDeobfuscator;
import com.zendeno.core.mapping.YGuardMapping;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** The base class for sources of snapshots. */
public abstract class SnapshotLoadTask implements Runnable {
    protected final JavaCollector collector = new JavaCollector(new HashMap(), true);
    protected final SnapshotSession session;
    private final MappingSource guardType;
    private final File mappingFile;
    protected final boolean compressed;
    protected final File dataFile;
    protected final LoadCallback progressListener;
    private final RecordingOptions callback;

    protected SnapshotLoadTask(File dataFile, SnapshotSession session, RecordingOptions callback, boolean compressed, MappingSource guardType, File mappingFile, LoadCallback progressListener) {
        this.dataFile = dataFile;
        this.session = session;
        this.callback = callback;
        this.compressed = compressed;
        // A null mapping type is stored as NONE, so createMappingReader never switches on null.
        this.guardType = guardType != null ? guardType : MappingSource.NONE;
        this.mappingFile = mappingFile;
        this.progressListener = progressListener;
    }

    public static boolean canLoad(File file) {
        // The format is detected from the file itself and then checked by isCompatible.
        return isCompatible(file, SnapshotFormat.detect(file));
    }

    /**
     * An undetected format cannot be loaded. ZENDENO files must also pass the snapshot validity
     * check, and every other detected format is accepted.
     */
    public static boolean isCompatible(File file, SnapshotFormat productType) {
        if (productType == null)
            return false;

        switch (productType) {
            case ZENDENO:
                return AgentSnapshotLoader.isValidSnapshot(file);
            default:
                return true;
        }
    }

    public abstract void load(DataRequest request) throws IOException;

    protected File getMappingFile() {
        return mappingFile;
    }

    protected Deobfuscator createMappingReader() throws IOException {
        // Only PROGUARD and YGUARD with a mapping file get a real reader; a missing file, NONE or
        // any other type falls back to the identity reader.
        if (mappingFile != null) {
            switch (guardType) {
                case PROGUARD:
                    return new ProguardDeobfuscator(mappingFile);
                case YGUARD:
                    return new YGuardMapping(mappingFile);
            }
        }

        return new IdentityDeobfuscator();
    }

    public JavaCollector getCollector() {
        return collector;
    }

    public boolean isProfilingEnabled() {
        // Uses the session's format rather than the file's detected one; e.g. a session reporting
        // PHD gets true for any file, while ZENDENO requires a valid snapshot.
        return isCompatible(dataFile, session.getProductType());
    }

    protected final void sendResult(AbstractHeapAnalysis result) {
        // Routes through the session's sendCommand, which also wakes threads waiting for the probe
        // backend.
        session.sendCommand(result);
    }

    public File getDataFile() {
        return dataFile;
    }

    public RecordingOptions getListener() {
        return callback;
    }

    /**
     * Called with the port the session should connect to; SnapshotSession sets that port and
     * starts itself.
     */
    public interface LoadCallback {
        void run(int port);
    }
}
