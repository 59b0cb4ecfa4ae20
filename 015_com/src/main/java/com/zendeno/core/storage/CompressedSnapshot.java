/*
 * Loads heap snapshots that may be gzip-compressed. When prepareFile meets such a file, it
 * decompresses it into a temporary file, and the snapshot is then loaded from that copy.
 * getSourceFile and getLength still report the compressed file and its size. After loading, the
 * data store's cache limit is raised to UNLIMITED. Requests first go to the superclass; probe and
 * thread description requests it does not answer are answered here. Every request is allowed, and
 * responses are passed back unchanged.
 */
package com.zendeno.core.storage;

import com.zendeno.agent.filter.ClassFilter;
import com.zendeno.agent.triggers.actions.TriggerUtil;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.data.PayloadMappingData;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.data.ThreadDescriptions;
import com.zendeno.core.comm.progress.ProgressStep;
import com.zendeno.core.comm.connection.AgentConnection;
import com.zendeno.core.config.LoadConfig;
import com.zendeno.core.util.io.CompressionUtil;
import com.zendeno.core.util.io.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public abstract class CompressedSnapshot extends HeapSnapshot {
    public static final long UNLIMITED = Long.MAX_VALUE;

    private File sourceFile;
    private Long originalLength;

    protected CompressedSnapshot(File dir, AgentConnection connection, SnapshotWriter writer, SnapshotReader reader, boolean install, LoadConfig loadConfig) {
        // The directory argument is passed in the file position, with its length() as the length;
        // the other numeric arguments are fixed at zero.
        super(dir, 0L, dir.length(), connection, writer, 0, reader, install, loadConfig);
    }

    @Override
    protected void afterLoad(SnapshotOutput writer, File reuseDir, boolean shouldStore) throws IOException {
        super.afterLoad(writer, reuseDir, shouldStore);

        // Both the data store and its cache may be absent, in which case no limit is changed.
        if (dataStore != null && dataStore.getCache() != null)
            dataStore.getCache().setLimit(UNLIMITED);
    }

    @Override
    protected File prepareFile(File file, boolean load) throws IOException {
        // A file counts as compressed by its extension or by CompressionUtil's check of the file
        // itself.
        if (file.getName().endsWith(".gz") || file.getName().endsWith(".hpz") || CompressionUtil.isCompressed(file)) {
            sourceFile = file;
            // The copy always has the same name in the temp directory, so each compressed load
            // writes to the same path.
            File uncompressedFile = new File(getTempDir(), "uncompressed.dat");
            // With load false, only the target path is returned; nothing is decompressed and the
            // lengths stay as they are.
            if (load) {
                final long length = file.length();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(uncompressedFile));
                     InputStream in = new GZIPInputStream(
                             new BufferedInputStream(
                                     new ProgressInputStream(new FileInputStream(file), value -> reportProgress(ProgressStep.DECOMPRESSING_SNAPSHOT, 100L * value / length)
                                     )))) {
                    TriggerUtil.pumpStream(in, out);
                } catch (Throwable t) {
                    uncompressedFile.delete();
                    throw t;
                }
                // The compressed length is saved before fileLength is switched to the decompressed
                // size; getLength then reports the saved length.
                this.originalLength = this.fileLength;
                this.fileLength = uncompressedFile.length();
            }
            return uncompressedFile;
        }

        return super.prepareFile(file, load);
    }

    @Override
    protected File getSourceFile() {
        // Falls back to the superclass when no compressed file was prepared.
        return sourceFile != null ? sourceFile : super.getSourceFile();
    }

    @Override
    protected long getLength() {
        return originalLength != null ? originalLength : super.getLength();
    }

    @Override
    public CommandResponse createResponse(CommandType commandType, ClassFilter instanceFilter) throws IOException {
        // An answer from the superclass takes precedence; only a null result reaches the switch.
        CommandResponse commandResponse = super.createResponse(commandType, instanceFilter);
        if (commandResponse != null)
            return commandResponse;
        switch (commandType) {
            case GET_PROBE_DESCRIPTIONS:
                return new PayloadMappingData(true);
            case THREAD_DESCRIPTIONS:
                return createThreadDescriptions();
            default:
                // Any other command type yields null.
                return null;
        }
    }

    protected ThreadDescriptions createThreadDescriptions() {
        return new ThreadDescriptions(getSnapshotInfo().getThreadInfos());
    }

    @Override
    public boolean allowsRequest(CommandType commandType, ClassFilter instanceFilter) {
        return true;
    }

    @Override
    public CommandResponse wrapResponse(CommandResponse resp) {
        return resp;
    }
}
