/*
 * Writes a snapshot file after the FileResponse part of the message has been read. It opens the
 * target, falling back to a temp file, and wraps it in GZIP unless a system property disables
 * compression. It then copies the snapshot bytes, either inline from the reader or from a file the
 * agent names. The session's frontend data and any heap dump are appended to the same stream, and
 * the stream is finished. Last, it checks the written file and sets the result code only when that
 * check passes.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.FileFormat;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.comm.internal.SnapshotLoadPerformer;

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

public class SnapshotStoreTask extends FileResponse {
    /**
     * Read once when the class loads; set the system property to true to write without GZIP.
     */
    private static final boolean noCompression = Boolean
            .getBoolean("zendeno.noSnapshotCompression");
    private ProfileData session;
    private File outputFile;
    private File heapDumpFile;

    public SnapshotStoreTask(AbstractConnection dataStore, File outputFile,
            ProfileData session, File heapDumpFile) {
        super(dataStore, outputFile);
        this.session = session;
        this.heapDumpFile = heapDumpFile;
    }

    public void read(DataReader reader, int protocolVersion)
            throws IOException {
        super.read(reader, protocolVersion);

        // Records the fallback so the result code can tell callers the snapshot went to a temp
        // file.
        boolean tempFileUsed = false;
        FileOutputStream fout;
        try {
            fout = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            tempFileUsed = true; // file not writable, save in temp
            // Reassigns the inherited file field, so the final check, and anyone reading it later,
            // see the temp path.
            fout = new FileOutputStream(file = File.createTempFile("zendeno",
                    ".jps"));
        }

        try {
            OutputStream out = noCompression ? (OutputStream) new BufferedOutputStream(
                    fout) : (OutputStream) new GZIPOutputStream(fout);

            if (BaseConnection.verbose)
                System.err.println("storing snapshot type " + code);

            // Code 0 ends without writing; the finally block still closes the file, and the result
            // code is not set.
            if (code == 0) {
                System.err
                        .println("native library snapshot error");
                return;
            }

            if (code == 1) {
                // Inline form: a long length, then that many snapshot bytes from the reader.
                long lengthOfFile = reader.readLong();
                copy(lengthOfFile, reader, out,
                        ProgressState.TRANSFERRING_SNAPSHOT);
            } else {
                // File form: the agent names its own file and says whether to keep it after
                // copying.
                String tempFileName = reader.readUTF();
                boolean keepFile = reader.readBoolean();

                File tempFile = new File(tempFileName);
                // A missing or unreadable file ends the read with the result code unchanged.
                if (!tempFile.exists() || !tempFile.canRead()) {
                    System.err.println("cannot read temp file");
                    return;
                }

                DataInputStream fin = new DataInputStream(
                        new BufferedInputStream(
                                new FileInputStream(tempFile)));

                copy(tempFile.length(), fin, out,
                        ProgressState.TRANSFERRING_SNAPSHOT);
                fin.close();

                if (keepFile == false) {
                    tempFile.delete();
                }
            }

            // Store frontend data
            if (BaseConnection.verbose)
                System.err.println("storing frontend data");
            // The wrappers are flushed but not closed, because closing them would close out before
            // the heap dump is appended.
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                    out);
            DataOutputStream dataOutputStream = new DataOutputStream(
                    bufferedOutputStream);
            session.writeTo(dataOutputStream);
            dataOutputStream.flush();
            bufferedOutputStream.flush();

            // Join the heap dump
            if (heapDumpFile != null && heapDumpFile.exists()) {
                if (BaseConnection.verbose)
                    System.err.println("storing heap dump");
                DataInputStream fin = new DataInputStream(
                        new BufferedInputStream(new FileInputStream(
                                heapDumpFile)));
                copy(heapDumpFile.length(), fin, out,
                        ProgressState.TRANSFERRING_HEAP_DUMP);
                fin.close();
            }

            if (BaseConnection.verbose)
                System.err.println("snapshot stored");

            // Finish the compressed stream
            if (out instanceof GZIPOutputStream) {
                ((GZIPOutputStream) out).finish();
            } else {
                out.flush();
            }
            fout.flush();
        } catch (Error e) {
            System.err.println("Error during snapshot saving");
            e.printStackTrace();
            throw e;
        } catch (RuntimeException e) {
            System.err.println("Error during snapshot saving");
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            if (AbstractConnection.printAllCommExceptions) {
                System.err.println("Error during snapshot saving");
                e.printStackTrace();
            }
            throw e;
        } finally {
            fout.close();
        }

        // Runs after fout is closed so the whole file can be checked.
        if (SnapshotLoadPerformer.checkSnapshot(file, FileFormat.detect(file))) {
            if (tempFileUsed) {
                resultCode = ResultCode.ERROR_TEMP_FILE;
            } else {
                resultCode = ResultCode.ERROR_OK;
            }
        }
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean isBlocking() {
        return false;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }
}
