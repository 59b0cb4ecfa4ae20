/*
 * Receives a heap dump through a file-transfer response and puts it at the path set by readBody.
 * Mode 0 does nothing. Modes 1 and 3 stream the dump bytes into that path, falling back to a temp
 * file if it cannot be opened. Any other mode names a file that has already been written, which is
 * then moved or copied to the path. status and error record the outcome, and any error is printed
 * at the end.
 */
package com.zendeno.core.data;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.agent.util.FileTracker;
import com.zendeno.core.comm.connection.AgentConnection;
import com.zendeno.core.comm.progress.ProgressStep;
import com.zendeno.core.util.io.FileUtil;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HeapDumpData extends FileTransferData {
    private String filePath;

    public HeapDumpData(AgentConnection agentConnection) {
        super(agentConnection);
    }

    @Override
    public void readFrom(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        super.readFrom(iStream, protocolVersion);
        if (mode != 0) {
            if (mode == 1 || mode == 3) {
                long sizeBytes = iStream.readLong();
                // Starts as a sink that discards bytes, so the transfer still consumes the stream
                // if no file can be opened.
                OutputStream outputStream = new NullOutputStream();
                try {
                    file = new File(filePath);
                    try {
                        outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    } catch (IOException ioe) {
                        file = File.createTempFile("jpro", ".hprof",
                                AgentEnvironment.getTempDir());
                        outputStream = new BufferedOutputStream(new FileOutputStream(file));
                        status = Status.LOCAL_RECOVERABLE;
                        error = ioe;
                    }
                    FileTracker.track(file);
                } catch (IOException ioe) {
                    status = Status.LOCAL;
                    error = ioe;
                }
                // Mode 3 uses the checked transfer. status becomes OK only if that transfer
                // reports success and nothing above set a different status.
                if (mode == 3) {
                    boolean bool = transferChecked(sizeBytes, iStream, outputStream, ProgressStep.TRANSFERRING_HEAP_DUMP);
                    if (bool && status == Status.GENERAL) {
                        status = Status.OK;
                    }
                } else {
                    transfer(sizeBytes, iStream, outputStream, ProgressStep.TRANSFERRING_HEAP_DUMP);
                    // Only GENERAL is raised to OK. A LOCAL or LOCAL_RECOVERABLE status set above
                    // is kept.
                    if (status == Status.GENERAL) {
                        status = Status.OK;
                    }
                }
                outputStream.close();
            } else {
                // Other modes: the dump already sits in a temp file, and its path is read from the
                // stream.
                String remoteTempFilePath = iStream.readUTF();
                file = new File(remoteTempFilePath);
                // If the file cannot be read, the method returns at once, without setting status
                // and without the error printout at the end.
                if (!FileHelper.isReadable(file)) {
                    System.err.println("cannot read temp file");
                    return;
                }
                status = Status.OK;
                try {
                    File oldFile = new File(filePath).getCanonicalFile();
                    File newFile = file.getCanonicalFile();
                    // Canonical forms are equal when both names refer to the same file, and then
                    // nothing moves. Otherwise the old file is deleted first so the rename can
                    // succeed, and if the rename still fails the content is copied.
                    if (!oldFile.equals(newFile)) {
                        oldFile.delete();
                        if (!newFile.renameTo(oldFile)) {
                            FileUtil.copyFile(newFile, oldFile);
                        }
                    }
                    // From here on, file points at the requested path whether or not the file was
                    // moved.
                    file = oldFile;
                } catch (IOException ioe) {
                    status = Status.LOCAL_RECOVERABLE;
                    error = ioe;
                }
                FileTracker.track(file);
            }
        }
        if (error != null) {
            error.printStackTrace();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    protected void readBody(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        filePath = iStream.readUTF();
    }

    @Override
    public boolean isSnapshot() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

}
