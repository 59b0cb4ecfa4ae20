package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.comm.progress.ProgressPhase;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.comm.transfer.BlockChecksum;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.InflaterOutputStream;

/**
 * Reader for profiling data that is received in blocks, either raw or deflated.
 */
public abstract class CompressedDataReader extends ProfilingData {
    protected static final int BUFFER_SIZE = 20 * 1024;

    protected final AgentCommunication source;
    protected File file;
    protected int index;
    protected Status status;
    protected Throwable error;

    public enum Status {
        OK,
        NO_DATA,
        GENERAL,
        TEMP_FILE,
        CRC,
        LOCAL,
        LOCAL_RECOVERABLE
    }

    protected interface ProgressListener {
        void onProgress(int progress);
    }

    protected CompressedDataReader(AgentCommunication source) {
        this.source = source;
        // Status starts as GENERAL, so a reader must set it explicitly once it succeeds.
        status = Status.GENERAL;
    }

    protected CompressedDataReader(AgentCommunication source, File file) {
        this(source);
        this.file = file;
    }

    public Status getStatus() {
        return status;
    }

    public File getFile() {
        return file;
    }

    /**
     * Subclasses put their payload in readBody; the index always follows it in the stream.
     */
    @Override
    public void read(AgentEvent in, int modelVersion) throws IOException {
        super.read(in, modelVersion);
        readBody(in, modelVersion);
        index = in.readInt();
    }

    protected void readBody(AgentDataInput in, int modelVersion) throws IOException {
    }

    /**
     * This method loops over data and writes to the output stream.  If {@code phase} is
     * not null, progress is reported for it.
     *
     * @param size the length of data to copy, throws EOFException if data is still missing when EOF is reached
     * @param in the input
     * @param out the output
     * @param phase if this is not null, progress is reported to the source
     */
    protected void copyRaw(long size, DataInput in, OutputStream out, ProgressPhase phase) throws IOException {
        copyBlocks(size, in, out, BUFFER_SIZE, false, phase);
    }

    protected int copyBlocks(long size, DataInput in, OutputStream out, int blockSize,
                         boolean calculateCrc, ProgressPhase phase) throws IOException {
        // Data is written from offset 3, leaving three leading bytes free, so the buffer is three
        // bytes larger than a block.
        final byte[] buffer = new byte[blockSize + 3];
        int crc32 = 0;
        int offset = 3;
        long cumulative = 0;
        long remaining = size;
        while (remaining > 0) {
            // Each step reads at most one block; e.g. size 50,000 with 20,480-byte blocks gives
            // 20,480, 20,480, 9,040.
            int readCount = (int) Math.min(remaining, blockSize);
            // Input is always consumed fully even after a write failure, keeping the stream
            // aligned for later fields.
            in.readFully(buffer, offset, readCount);

            try {
                out.write(buffer, offset, readCount);
                if (calculateCrc) {
                    // Block checksums are summed with int overflow wrapping; the result is only
                    // meaningful when calculateCrc is true.
                    crc32 += BlockChecksum.compute(buffer, readCount);
                }
            } catch (IOException e) {
                // status changes, but all data is still received and no exception is thrown
                status = Status.LOCAL;
                error = e;
            }

            cumulative += readCount;
            remaining -= readCount;

            if (phase != null) {
                // Percent uses the long product before the cast to avoid overflow; a size of 0
                // never gets here because the loop does not run.
                source.reportProgress(phase, (int) (cumulative * 100 / size), getRequestId());
            }
        }

        return crc32;
    }

    /**
     * Size is the expected inflated length, used only for progress. Returns true only if the block
     * list ended with length 0; a negative length also ends it but yields false.
     */
    protected boolean inflateBlocks(long size, DataInput in, OutputStream out, ProgressPhase phase)
            throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        CountingOutputStream wrapper = new CountingOutputStream(new BufferedOutputStream(out));
        InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(wrapper);

        short blockSize = in.readShort();
        while (blockSize > 0) {
            in.readFully(buffer, 0, blockSize);
            try {
                inflaterOutputStream.write(buffer, 0, blockSize);
            } catch (IOException e) {
                // status changes, but all data is still received and no exception is thrown
                status = Status.LOCAL;
                error = e;
            }

            if (phase != null) {
                // Progress counts inflated bytes written so far, which can pass 100 percent if
                // size is too small; size 0 would divide by zero.
                source.reportProgress(phase, (int) (wrapper.getCount() * 100 / size), getRequestId());
            }
            blockSize = in.readShort();
        }
        // Flush order matters: the inflater first, then the buffered wrapper, so all bytes reach
        // out. The streams are not closed, so out stays open.
        inflaterOutputStream.flush();
        wrapper.flush();

        return blockSize == 0;
    }

    public Throwable getError() {
        return error;
    }
}
