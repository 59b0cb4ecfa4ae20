package com.zendeno.core.engine;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.messages.SnapshotIndex;
import com.zendeno.core.e.heapdump.AbstractHeapDumpReader;
import com.zendeno.core.snapshot.NullData;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.File;
import java.io.IOException;

/**
 * A heap snapshot that a snapshot session serves, read by the heap dump engine
 * (AbstractHeapAnalysis); the session's own requests get a reply without data.
 */
public class HeapSnapshotSource implements SnapshotSource {
    private final File file;
    private final AbstractHeapAnalysis analysis;

    public HeapSnapshotSource(File file, AbstractHeapAnalysis analysis) {
        this.file = file;
        this.analysis = analysis;
    }

    /**
     * The heap dump part of a snapshot file, from start to end, as the agent's loader wrote it.
     */
    public static HeapSnapshotSource openDump(File file, long start, long end, boolean deleteOnClose, int version,
                                              boolean sampling, File snapshotFile, boolean structureOnly) throws IOException {
        // Retained sizes need the native library, which is not part of this build.
        return new HeapSnapshotSource(file, AbstractHeapDumpReader.create(file, start, end - start, deleteOnClose,
                new FileSource(), null, version, sampling, new AnalysisOptions().setRetainedSizes(false), snapshotFile,
                structureOnly));
    }

    @Override
    public int getVersion() {
        return UNSET;
    }

    @Override
    public int getStatus() {
        return UNSET;
    }

    @Override
    public ProfilingData handleRequest(CommandType commandType, ObjectReadable input) throws IOException {
        return new NullData();
    }

    /**
     * There is no agent behind a loaded dump: the snapshot answers every request.
     */
    @Override
    public boolean isDirectRequest(CommandType commandType, ObjectReadable input) {
        return true;
    }

    @Override
    public ProfilingData transformResult(ProfilingData data) throws IOException {
        return data;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public SnapshotIndex getIndex() {
        return null;
    }

    @Override
    public AllocationSettings getHeader() {
        return null;
    }

    @Override
    public void close() throws IOException {
        analysis.dispose();
    }

    /**
     * The engine reads a dump for a connection; a file has no agent to connect to.
     */
    public static class FileSource extends BaseConnection {
        public FileSource() {
            super(null, true);
        }

        @Override
        protected boolean connectWithRetries() {
            return false;
        }

        @Override
        protected void closeSocket() {
        }

        @Override
        protected boolean isLocalLoopback() {
            return false;
        }

        @Override
        public int getPort() {
            return 0;
        }
    }
}
