/*
 * Opens heap snapshot files that may be gzip compressed. adjustDumpFile decompresses such a file
 * into uncompressed.dat in the analysis directory while reporting progress, and remembers the
 * compressed file as the source file. It also saves the previous endOffset for getEndOffset before
 * setting endOffset to the decompressed length. Requests are treated as direct. createResult adds
 * probe descriptions and thread data for commands the superclass does not answer, and results pass
 * through unchanged.
 */
package com.zendeno.core.engine;

import com.zendeno.agent.comm.ObjectReadable;
import com.zendeno.agent.triggers.actions.TriggerUtil;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.snapshot.ProbeConfigData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.ThreadData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.client.SessionConnection;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.util.collection.cache.Cache;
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

public abstract class CompressedSnapshot extends HeapAnalysis {
    public static final long NO_LIMIT = Long.MAX_VALUE;

    private File originalFile;
    private Long uncompressedLength;

    protected CompressedSnapshot(File file, SessionConnection sessionConnection, AnalysisOrigin source, AbstractObjectReader dumpReader, boolean verify, RecordingWriter recordingWriter) {
        super(file, 0L, file.length(), sessionConnection, source, 0, dumpReader, verify, recordingWriter);
    }

    @Override
    protected void openAnalysis(HeaderCodec codec, File codecFile, boolean verify) throws IOException {
        super.openAnalysis(codec, codecFile, verify);
        // After the superclass has opened the analysis, the input's read limit is raised to
        // Long.MAX_VALUE.
        dumpReader.getInput().setLimit(Long.MAX_VALUE);
    }

    @Override
    protected File adjustDumpFile(File dumpFile, boolean verify) throws IOException {
        // A file counts as compressed by its extension or when CompressionUtil detects compressed
        // content.
        if (dumpFile.getName().endsWith(".gz") || dumpFile.getName().endsWith(".hpz") || CompressionUtil.isCompressed(dumpFile)) {
            originalFile = dumpFile;
            File targetFile = new File(getAnalysisDir(), "uncompressed.dat");
            // Without verify, no decompression happens. The existing uncompressed.dat is returned
            // as is, and endOffset and uncompressedLength stay untouched.
            if (verify) {
                long originalSize = dumpFile.length();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                    try (InputStream in = new GZIPInputStream(new BufferedInputStream(new ProgressInputStream(new FileInputStream(dumpFile),
                        bytesRead -> reportProgress(ProgressState.DECOMPRESSING_SNAPSHOT, 100L * bytesRead / originalSize))))) {
                        TriggerUtil.pumpStream(in, out);
                    }
                } catch (Throwable ex) {
                    // A partial output file is deleted on any failure before the error is
                    // rethrown.
                    targetFile.delete();
                    throw ex;
                }
                // The old endOffset must be saved before it is replaced, because getEndOffset
                // returns the saved value from then on.
                uncompressedLength = endOffset;
                endOffset = targetFile.length();
            }
            return targetFile;
        }
        return super.adjustDumpFile(dumpFile, verify);
    }

    @Override
    protected File getSourceFile() {
        return originalFile != null ? originalFile : super.getSourceFile();
    }

    @Override
    protected long getEndOffset() {
        return uncompressedLength != null ? uncompressedLength : super.getEndOffset();
    }

    @Override
    public ProfilingData createResult(CommandType commandType, ObjectReadable input) throws IOException {
        ProfilingData data = super.createResult(commandType, input);
        if (data != null) {
            return data;
        }
        // Any other command falls through to null, since the switch has no default.
        switch (commandType) {
            case GET_PROBE_DESCRIPTIONS:
                return new ProbeConfigData(true);
            case THREAD_DESCRIPTIONS:
                return createThreadData();
        }
        return null;
    }

    protected ThreadData createThreadData() {
        return new ThreadData(dumpReader.getThreads());
    }

    @Override
    public boolean isDirectRequest(CommandType commandType, ObjectReadable input) {
        return true;
    }

    @Override
    public ProfilingData transformResult(ProfilingData data) {
        return data;
    }

    @Override
    public Cache<ClassInfo> getClassStore() {
        // This cast requires dumpReader to be a SessionConnection, or ClassCastException is
        // thrown.
        return ((SessionConnection) dumpReader).getClassCache();
    }
}
