/*
 * Receives a snapshot from the agent stream and assembles one file from it: the snapshot body,
 * frontend data, the serialized session, an optional heap dump and a fixed tail of offsets and
 * compression flags. read does this in sequence, calling readFooter between the snapshot body and
 * the frontend data; readFooter may replace the heap dump with one the agent sends.
 * HeapDumpWriter, a HeapDumpSink, appends a heap dump either whole or in pieces through
 * HeapDumpFile.writeFiles. The file, status, checksum, connection and progress listener fields are
 * inherited from DataStreamReader.
 */
package com.zendeno.core.data;

import com.github.luben.zstd.ZstdOutputStreamNoFinalizer;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.io.ChunkOutputStream;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.core.config.DebugFlags;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.heapdump.HeapDumpFile;
import com.zendeno.core.model.SessionWriter;
import com.zendeno.core.util.fileio.FileUtils;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This combines a compressed snapshot data with some meta data.
 */
public class SnapshotFileData extends DataStreamReader {

    /**
     * When set, the snapshot and session sections are written without zstd; the tail records this
     * so a reader knows how to decode them.
     */
    private static final boolean noCompression = Boolean.getBoolean("zendeno.noSnapshotCompression");
    /**
     * Heap dump compression is off unless this property is set; its state is also recorded in the
     * tail.
     */
    private static final boolean heapDumpCompression = Boolean.getBoolean("zendeno.heapDumpCompression");

    /**
     * 128 KiB block size for copying temp snapshot files and heap dumps.
     */
    private static final int bufferSize = 128 * 1024;


    private SessionWriter sessionWriter;
    private File heapDump;
    private File outputFile;
    private boolean heapDumpStored;
    private boolean partial;
    private File reportFile;
    private boolean complete;

    /**
     * Starts with a progress listener that ignores every update until setCallback replaces it.
     */
    public SnapshotFileData(BaseConnection connection, File snapshotFile, SessionWriter sessionWriter, File heapDump) {
        super(connection, (progress, phase, estimated) -> {
        }, snapshotFile);
        this.sessionWriter = sessionWriter;
        this.heapDump = heapDump;
    }


    public void setCallback(ProgressListener callback) {
        progressListener = callback;
    }

    @Override
    public void read(DataReader in, int serialVersion) throws IOException {
        super.read(in, serialVersion);

        // Passed on to sessionWriter.write once the session section is written.
        boolean removeTemp = in.readBoolean();
        boolean initialTmp = false;
        BufferedFileStream fos;

        // If the target file cannot be opened, a temp file in the agent temp directory is used
        // instead, and status later becomes TEMP_FILE rather than OK.
        try {
            fos = new BufferedFileStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            initialTmp = true;
            file = File.createTempFile("zendeno", ".jps", AgentEnvironment.getTempDir());
            fos = new BufferedFileStream(new FileOutputStream(file));
        }

        try {
            // zstd level 1 unless compression is disabled, in which case bytes go straight to the
            // file stream.
            OutputStream tmpOut = noCompression ? fos : new ZstdOutputStreamNoFinalizer(fos, 1);
            if (DebugFlags.COMM_DEBUG) {
                System.err.println("storing snapshot type " + checksum);
            }

            int streamCount = 0;

            // With checksum 0 nothing is copied and streamCount stays 0, so every later section is
            // skipped; with 1 the snapshot bytes follow inline after a long length and are copied
            // in 20480-byte blocks; any other value means the agent sends a file path to read
            // from.
            if (checksum == 0) {
                System.err.println("native library snapshot error");
            } else if (checksum == 1) {
                streamCount = copyBlocks(
                        in.readLong(),
                        in,
                        tmpOut,
                        5 * 4096, true, ProgressState.TRANSFERRING_SNAPSHOT);
            } else {
                String snapshotFileName = in.readUTF();
                boolean keepTempFiles = in.readBoolean();

                File tmpFile = new File(snapshotFileName);
                // A missing, unreadable or empty temp file is reported and leaves streamCount at
                // 0.
                if (hasContent(tmpFile)) {
                    try (DataInputStream tmpIn = new DataInputStream(new BufferedReadStream(new FileInputStream(tmpFile)))) {
                        streamCount = copyBlocks(
                                tmpFile.length(),
                                tmpIn,
                                tmpOut,
                                bufferSize, true, ProgressState.TRANSFERRING_SNAPSHOT);
                    }
                } else {
                    System.err.println("cannot read temp file");
                }

                // The agent-side file is deleted unless the stream asks to keep it.
                if (!keepTempFiles) {
                    tmpFile.delete();
                }
            }

            // Closing ends the snapshot section and its compressed frame, so file.length() below
            // measures its full size; later sections reopen the file in append mode.
            tmpOut.close();

            // The footer and frontend entries are consumed whatever streamCount is, which keeps
            // the stream aligned for whatever follows.
            readFooter(in, serialVersion);

            List<FrontendDataReader.FrontendEntry> frontendEntries = new ArrayList<>();
            FrontendDataReader.read(in, frontendEntries);

            // The remaining sections and status are written only when copyBlocks reported at least
            // 6 streams; otherwise the file holds only the snapshot body.
            if (streamCount >= 6) {
                if (DebugFlags.COMM_DEBUG) {
                    System.err.println("storing frontend data");
                }

                // Offset at which the frontend section starts, stored first in the tail.
                long snapshotLength = file.length();

                fos = new BufferedFileStream(new FileOutputStream(file, true));

                ChunkOutputStream chunkOut = new ChunkOutputStream(fos);
                DataOutputStream frontendOut = new DataOutputStream(chunkOut);
                // Every entry is registered with the connection, but only entries with data or
                // extra bytes get a header and body in the file.
                for (FrontendDataReader.FrontendEntry entry : frontendEntries) {
                    connection.getFrontendData().register(entry.getName(), entry.getVersion(), entry.getContent());
                }
                List<FrontendDataReader.FrontendEntry> dataEntries = frontendEntries.stream().filter(e -> e.getExtraLength() > 0 || e.getDataLength() > 0).toList();
                // Header: a true flag, the entry count, then per entry its name, data length,
                // extra length and two false flags.
                frontendOut.writeBoolean(true);
                frontendOut.writeInt(dataEntries.size());
                for (FrontendDataReader.FrontendEntry entry : dataEntries) {
                    frontendOut.writeUTF(entry.getName());
                    frontendOut.writeLong(entry.getDataLength());
                    frontendOut.writeLong(entry.getExtraLength());
                    frontendOut.writeBoolean(false);
                    frontendOut.writeBoolean(false);
                }
                // Bodies are read from the stream in header order, data bytes before extra bytes,
                // so the lengths in the header locate them.
                for (FrontendDataReader.FrontendEntry entry : dataEntries) {
                    if (entry.getDataLength() > 0) {
                        FileUtils.copyStream((DataInput) in, (OutputStream) frontendOut, entry.getDataLength());
                    }
                    if (entry.getExtraLength() > 0) {
                        FileUtils.copyStream((DataInput) in, (OutputStream) frontendOut, entry.getExtraLength());
                    }
                }
                // Flushing before taking the length makes sessionLength include the registered
                // frontend data just written.
                connection.getFrontendData().write(frontendOut);
                fos.flush();

                long sessionLength = file.length();

                // The session is compressed as its own stream; closing it also ends this append
                // stream.
                DataOutputStream out = new DataOutputStream(noCompression ? fos : new ZstdOutputStreamNoFinalizer(fos, 1));
                sessionWriter.write(connection, out, removeTemp);
                out.close();

                long heapDumpOffset = 0;

                // The heap dump goes after the session only if a file exists; heapDumpOffset stays
                // 0 when there is none.
                if (heapDump != null && heapDump.exists()) {
                    heapDumpOffset = file.length();

                    if (DebugFlags.COMM_DEBUG) {
                        System.err.println("storing heap dump");
                    }

                    fos = new BufferedFileStream(new FileOutputStream(file, true));

                    try (DataOutputStream dumpOut = new DataOutputStream(heapDumpCompression ? new ZstdOutputStreamNoFinalizer(fos, 1) : fos)) {
                        HeapDumpWriter writer = new HeapDumpWriter(dumpOut);
                        // Written in pieces only when chunking is both enabled and supported;
                        // otherwise the whole file is copied with its length set first for
                        // progress.
                        if (connection.getHeapDumpSettings().isChunkingEnabled() && connection.getHeapDumpSettings().isChunkingSupported()) {
                            HeapDumpFile.writeFiles(heapDump, writer);
                        } else {
                            writer.setDumpLength(heapDump.length());
                            writer.writeFile(heapDump);
                        }
                    }
                }

                // The tail has a fixed 26 bytes (long, boolean, long, boolean, long), so a reader
                // can locate every section from the end of the file.
                fos = new BufferedFileStream(new FileOutputStream(file, true));
                DataOutputStream tail = new DataOutputStream(fos);

                // write tail
                tail.writeLong(snapshotLength);
                tail.writeBoolean(!noCompression);

                tail.writeLong(sessionLength);
                tail.writeBoolean(heapDumpCompression);

                tail.writeLong(heapDumpOffset);

                tail.flush();

                if (DebugFlags.COMM_DEBUG) {
                    System.err.println("snapshot stored");
                }

                if (initialTmp) {
                    status = Status.TEMP_FILE;
                } else {
                    status = Status.OK;
                }

                // Nulling fos keeps the finally block from closing it a second time.
                fos.close();
                fos = null;
            }
        } catch (Error e) {
            System.err.println("Error during snapshot saving");
            e.printStackTrace();
            throw e;
        } catch (RuntimeException e) {
            System.err.println("Error during snapshot saving");
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            if (BaseConnection.verbose) {
                System.err.println("Error during snapshot saving");
                e.printStackTrace();
            }
            throw e;
        } finally {
            // Close failures are printed, not thrown, so they cannot replace an exception already
            // propagating.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }


    /**
     * Reads the partial and complete flags, then an optional heap dump response.
     */
    public void readFooter(DataReader in, int serialVersion) throws IOException {
        partial = in.readBoolean();
        complete = in.readBoolean();

        if (in.readBoolean()) {
            HeapDumpResponse heapDumpResponse = new HeapDumpResponse(connection, progressListener);

            heapDumpResponse.read(in, serialVersion);
            // The received dump replaces the constructor's heap dump only when the response is OK
            // and its file is an existing regular file.
            if (heapDumpResponse.getStatus() == Status.OK && heapDumpResponse.getFile2() != null && heapDumpResponse.getFile2().isFile()) {
                heapDumpStored = true;
                heapDump = heapDumpResponse.getFile2();
            }
        }
    }

    public boolean isPartialSnapshot() {
        return partial;
    }

    public boolean isHeapDumpStored() {
        return heapDumpStored;
    }

    public boolean hasResult() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setReportFile(File reportFile) {
        this.reportFile = reportFile;
    }

    public File getReportFile() {
        return reportFile;
    }

    public boolean isComplete() {
        return complete;
    }


    /**
     * Keeps a running bytesWritten across writeFile and writeBytes calls and passes it with
     * dumpLength to copyBlocks, so progress covers the whole dump rather than each piece.
     */
    private class HeapDumpWriter implements HeapDumpSink {

        private long dumpLength;
        private long bytesWritten = 0;
        private final OutputStream out;


        public HeapDumpWriter(OutputStream out) {
            this.out = out;
        }


        @Override
        public void setDumpLength(long dumpLength) {
            this.dumpLength = dumpLength;
        }

        @Override
        public void writeFile(File file) throws IOException {
            long fileSize = file.length();
            try (DataInputStream in = new DataInputStream(new BufferedReadStream(new FileInputStream(file)))) {
                copyBlocks(
                        fileSize,
                        dumpLength,
                        bytesWritten,
                        in,
                        out,
                        bufferSize, false, ProgressState.TRANSFERRING_HEAP_DUMP);
            }
            // Counted after the copy so the next piece starts its progress where this one ended.
            bytesWritten += fileSize;
        }

        @Override
        public void writeBytes(byte[] bytes) throws IOException {
            out.write(bytes);
            bytesWritten += bytes.length;
        }
    }

    /**
     * Receives a heap dump either as whole files or as raw byte pieces; setDumpLength supplies the
     * total used for progress.
     */
    public interface HeapDumpSink {

        void setDumpLength(long dumpLength);
        void writeFile(File heapDump) throws IOException;
        void writeBytes(byte[] bytes) throws IOException;
    }

    /**
     * True only for a readable regular file that either reports no length or yields at least one
     * byte; any exception while opening or reading gives false.
     */
    public static boolean hasContent(File file) {
        if (file.isFile() && file.canRead()) {
            try (FileInputStream in = new FileInputStream(file)) {
                // a file reporting no length is accepted without reading from it
                return file.length() <= 0 || in.read() != -1;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
