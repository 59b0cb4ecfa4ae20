/*
 * Receives a snapshot from the agent and writes it to a file as sections appended one after
 * another: the snapshot body, the frontend data set, an optional heap dump and a fixed trailer.
 * read takes the body either from the stream or from a temp file the agent names, then reads heap
 * dump details that can replace the heap dump file given to the constructor. The later sections
 * and the final status are written only when enough body blocks were copied. Two system properties
 * control compression: zendeno.noSnapshotCompression for the body and frontend data,
 * zendeno.heapDumpCompression for the heap dump.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.comm.ProfilingSession;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.comm.progress.ProgressPhase;
import com.zendeno.core.data.DataSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class SnapshotResponse extends CompressedDataReader {
    /**
     * When set, the body and frontend data are written raw instead of as gzip; the trailer's first
     * flag records which was used.
     */
    private static final boolean noSnapshotCompression = Boolean.getBoolean("zendeno.noSnapshotCompression");
    private static final boolean heapDumpCompression = Boolean.getBoolean("zendeno.heapDumpCompression");
    /**
     * 128 KiB, used when copying from local files; the copy straight from the stream uses 20480.
     */
    private static final int bufferSize = 128*1024;
    /**
     * Starts as the constructor's file and may be replaced by readHeapDumpInfo.
     */
    private File heapDumpFile;
    private boolean heapDumpAvailable;
    private File reportFile;
    private DataSet frontendData;
    private boolean compressed;
    private boolean archived;
    private File tempFile;

    public SnapshotResponse(AgentCommunication aSource, File aFile, DataSet someFrontendData, File heapDump) {
        super(aSource, aFile);
        frontendData = someFrontendData;
        heapDumpFile = heapDump;
    }

    @Override
    public void read(AgentEvent ois, int protocolVersion) throws IOException {
        super.read(ois, protocolVersion);
        // This flag is the first value on the wire after the base fields; it is later passed to
        // frontendData.write.
        boolean copyConfiguration = ois.readBoolean();
        BufferedOutputStream bufferedOutput;
        boolean fallbackToTemp = false;

        try {
            bufferedOutput = new BufferedOutputStream(new FileOutputStream(file2));
        } catch (FileNotFoundException aE) {
            fallbackToTemp = true;
            this.file2 = File.createTempFile("zendeno", ".jps", AgentEnvironment.getTempDir());
            bufferedOutput = new BufferedOutputStream(new FileOutputStream(this.file2));
        }

        // Errors and runtime exceptions from this block are always logged and rethrown,
        // IOExceptions are logged only when AgentCommunication.printCommExceptions is set, and in
        // every case finally closes the last opened buffered stream.
        try {
            OutputStream snapshotOutput = noSnapshotCompression ? bufferedOutput : new GZIPOutputStream(bufferedOutput);
            if (ProfilingSession.debug) {
                System.err.println("storing snapshot type " + index);
            }

            int copiedBlockCount = 0;
            // index chooses the body's source: 0 copies nothing, 1 reads a length and copies that
            // many bytes from the stream, and any other value reads a file path and a flag and
            // copies from that file.
            if (index == 0) {
                System.err.println("native library snapshot error");
            } else if (index == 1) {
                copiedBlockCount = this.copyBlocks(ois.readLong(), ois, snapshotOutput, 20480, true, ProgressPhase.TRANSFERRING_SNAPSHOT);
            } else {
                String tempFilePath = ois.readUTF();
                boolean deleteOnFailure = ois.readBoolean();
                File tempFileLocal = new File(tempFilePath);
                // If the named file is missing or unreadable, nothing is copied, copiedBlockCount
                // stays 0 and the later sections are skipped.
                if (tempFileLocal.exists() && tempFileLocal.canRead()) {
                    DataInputStream tempInput = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFileLocal)));
                    copiedBlockCount = this.copyBlocks(tempFileLocal.length(), tempInput, snapshotOutput, bufferSize, true, ProgressPhase.TRANSFERRING_SNAPSHOT);
                    tempInput.close();
                } else {
                    System.err.println("cannot read temp file");
                }

                // The local file is deleted only when the flag read above is false.
                if (!deleteOnFailure) {
                    tempFileLocal.delete();
                }
            }

            // Closing completes the gzip stream before file2's length is taken, so the next
            // section starts after the whole body.
            snapshotOutput.close();
            // Heap dump details follow the body on the wire and must be read before the heap dump
            // section is written, since they can replace heapDumpFile.
            this.readHeapDumpInfo(ois, protocolVersion);
            long heapDumpOffset;
            // With fewer than six copied blocks the file holds only the body, and this method
            // leaves status unchanged.
            if (copiedBlockCount >= 6) {
                if (ProfilingSession.debug) {
                    System.err.println("storing frontend data");
                }

                // Example: a 1000-byte body gives heapDumpOffset 1000, 200 bytes of frontend data
                // then make heapDumpOffsetStart 1200, and after a 5000-byte heap dump the trailer
                // starts at 6200 and the file ends at 6218.
                heapDumpOffset = this.file2.length();
                // Each section opens its own appending stream and closes it, so every gzip section
                // is complete and separate.
                bufferedOutput = new BufferedOutputStream(new FileOutputStream(this.file2, true));
                DataOutputStream dataOutput = new DataOutputStream(noSnapshotCompression ? bufferedOutput : new GZIPOutputStream(bufferedOutput));
                this.frontendData.write(this.source, dataOutput, copyConfiguration);
                dataOutput.close();
                // Stays 0 when there is no heap dump file.
                long heapDumpOffsetStart = 0L;
                if (this.heapDumpFile != null && this.heapDumpFile.exists()) {
                    heapDumpOffsetStart = this.file2.length();
                    if (ProfilingSession.debug) {
                        System.err.println("storing heap dump");
                    }

                    bufferedOutput = new BufferedOutputStream(new FileOutputStream(this.file2, true));
                    OutputStream heapDumpOutput = heapDumpCompression ? new GZIPOutputStream(bufferedOutput) : bufferedOutput;
                    DataInputStream heapDumpInput = new DataInputStream(new BufferedInputStream(new FileInputStream(this.heapDumpFile)));
                    this.copyBlocks(this.heapDumpFile.length(), heapDumpInput, heapDumpOutput, bufferSize, false, ProgressPhase.TRANSFERRING_HEAP_DUMP);
                    heapDumpInput.close();
                    heapDumpOutput.close();
                }

                // trailer: compression flags and start offsets of the frontend data and the heap dump
                bufferedOutput = new BufferedOutputStream(new FileOutputStream(this.file2, true));
                // The trailer is never compressed, is always 18 bytes (two booleans and two longs)
                // and is the last thing written.
                DataOutputStream trailerOutput = new DataOutputStream(bufferedOutput);
                trailerOutput.writeBoolean(!noSnapshotCompression);
                trailerOutput.writeLong(heapDumpOffset);
                trailerOutput.writeBoolean(heapDumpCompression);
                trailerOutput.writeLong(heapDumpOffsetStart);
                trailerOutput.flush();
                if (ProfilingSession.debug) {
                    System.err.println("snapshot stored");
                }

                if (fallbackToTemp) {
                    this.status = Status.TEMP_FILE;
                } else {
                    this.status = Status.OK;
                }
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
            if (AgentCommunication.printCommExceptions) {
                System.err.println("Error during snapshot saving");
                e.printStackTrace();
            }

            throw e;
        } finally {
            // On success this closes the trailer stream, whose data the flush above has already
            // written; close failures are printed, not thrown.
            try {
                bufferedOutput.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Reads the compressed and archived flags, then an optional embedded HeapDumpResponse; its
     * file is adopted only when its status is OK and it names an existing regular file.
     */
    public void readHeapDumpInfo(AgentDataInput ois, int protocolVersion) throws IOException {
        this.compressed = ois.readBoolean();
        this.archived = ois.readBoolean();
        boolean isHeapDumpInfoAvailable = ois.readBoolean();
        if (isHeapDumpInfoAvailable) {
            HeapDumpResponse tmp = new HeapDumpResponse(this.source);
            tmp.read(ois, protocolVersion);
            if (tmp.getStatus() == Status.OK && tmp.getFile2() != null && tmp.getFile2().isFile()) {
                this.heapDumpAvailable = true;
                this.heapDumpFile = tmp.getFile2();
            }
        }

    }

    public boolean getCompressed() {
        return this.compressed;
    }

    public boolean getHeapDumpAvailable() {
        return this.heapDumpAvailable;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    public File getReportFile() {
        return this.reportFile;
    }

    public void setReportFile(File aReportFile) {
        this.reportFile = aReportFile;
    }

    public void setTempFile(File aTempFile) {
        this.tempFile = aTempFile;
    }

    public File getTempFile() {
        return this.tempFile;
    }

    public boolean getArchived() {
        return this.archived;
    }
}
