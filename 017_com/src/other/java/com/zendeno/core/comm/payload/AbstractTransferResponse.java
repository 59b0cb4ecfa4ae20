/*
 * Base for responses that copy a block of data into an output stream and report progress through a
 * TransferMonitor. readFrom adds a format int after the shared header. Subclasses set result,
 * which starts as ERROR_GENERAL, and may use outputFile.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.comm.internal.TransferMonitor;
import com.zendeno.core.comm.progress.Progress;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractTransferResponse extends BaseResponse {
    protected static final int STATUS_OK = 0;
    protected static final int STATUS_ERROR = 1;
    private static final int BUFFER_SIZE = 16 * 1024;

    public enum TransferResult {
        ERROR_OK, ERROR_GENERAL, ERROR_TEMP_FILE, ERROR_CRC
    }

    private final TransferMonitor monitor;

    protected File outputFile;
    protected int format;
    protected TransferResult result;

    protected AbstractTransferResponse(TransferMonitor monitor) {
        this.monitor = monitor;
        result = TransferResult.ERROR_GENERAL;
    }

    protected AbstractTransferResponse(TransferMonitor monitor, File outputFile) {
        this(monitor);
        this.outputFile = outputFile;
    }

    public TransferResult getResult() {
        return result;
    }

    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        format = reader.readInt();
    }

    /**
     * Copies exactly size bytes in chunks of at most 16 KB, and readFully throws if the input ends
     * early. With a caption, progress after each chunk is the percentage copied so far. For
     * example, a size of 40000 reports 40, 81 and 100 after chunks of 16384, 16384 and 7232 bytes.
     * A size of 0 or less copies and reports nothing, so the division never sees zero.
     */
    protected void copyBlocks(long size, DataInput input, OutputStream output, Progress caption)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long remaining = size;
        while (remaining > 0) {
            int bytesToRead = (int) Math.min(remaining, BUFFER_SIZE);
            input.readFully(buffer, 0, bytesToRead);
            output.write(buffer, 0, bytesToRead);
            remaining -= bytesToRead;
            if (caption != null) {
                monitor.reportProgress(caption, (int) ((size - remaining) * 100 / size), getVersion());
            }
        }
    }

    protected interface ProgressListener {
        void onProgress(int progress);
    }
}
